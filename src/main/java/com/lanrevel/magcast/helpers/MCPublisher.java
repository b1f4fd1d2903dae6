/*
 * Holds the app-wide magazine catalogue behind a lazily created singleton: the magazine details,
 * the available issues, the subscription products and the resources. requestProductsFromServer
 * fetches the catalogue on a background thread. It tries the new products URL, then the older one,
 * and finally the cached copy of the last successful reply. Each path parses the JSON into the
 * shared lists and reports progress through local broadcasts; the server paths also pass issues
 * and subscriptions to the billing helper. setBroadCastManager must be called first, or a request
 * returns without doing anything. The issue and subscription count and index accessors report
 * nothing until ready is true.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.MCResource;
import com.lanrevel.magcast.models.MCSubscriptionProduct;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publisher Singleton Class. Used for representing a Magazine object with all its contents and properties and providing a public layer for accessing this data.
 */
public final class MCPublisher {

    /**
     * Broadcast action sent after a reply from either server URL has been parsed, sent to the
     * store and cached.
     */
    public static final String PUBLISHER_DID_UPDATE = "PublisherDidUpdate";
    /**
     * Broadcast when both URLs fail or a JSON error occurs, after falling back to the cache; ready
     * is still set true.
     */
    public static final String PUBLISHER_FAILED_TO_UPDATE = "PublisherFailedToUpdate";
    /**
     * Broadcast before the background fetch begins.
     */
    public static final String PUBLISHER_STARTED_TO_UPDATE = "PublisherStartedToUpdate";
    /**
     * Private app-storage file holding the JSON text of the last successful "result" object.
     * saveDataInCache writes it; getDataFromCache and getIssuesFromCache read it.
     */
    private static final String CACHE_FILENAME = "cacheData.txt";

    public ArrayList<MCProduct> getProducts() {
        return products;
    }

    public ArrayList<MCSubscriptionProduct> getSubscriptionProducts() {
        return subscriptionProducts;
    }

    /**
     * Becomes true once any parse adds an issue number not held before or updates an existing
     * issue; nothing in this class sets it back to false.
     */
    public boolean isIssuesListChanged() {
        return issuesListChanged;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * False while a fetch runs. It becomes true after a successful parse and also on the failure
     * path, so true alone does not tell whether the data came from the server.
     */
    public boolean isReady() {
        return ready;
    }


    private LocalBroadcastManager broadCastManager;
    private boolean ready;
    /**
     * Set true after a successful server fetch; nothing in this class sets it back to false.
     */
    private boolean online;
    private MCMagazine magazine;
    private ArrayList<MCProduct> products;
    private ArrayList<MCSubscriptionProduct> subscriptionProducts;
    private ArrayList<MCResource> resourcesList;
    private Context context;
    /**
     * The JSON currently being parsed: first the whole server reply, then its "result" object, or
     * the cached copy. Every parse method reads this shared field, so it must be set before
     * parseData runs.
     */
    private JSONObject parsedResponseResult;
    private boolean firstLoad;

    public boolean hasSubscribersOnlyIssues() {
        return hasSubscribersOnlyIssues;
    }

    public boolean hasSpecialIssues() {
        return hasSpecialIssues;
    }

    private boolean hasSubscribersOnlyIssues;
    private boolean hasSpecialIssues;

    private boolean issuesListChanged;


    /**
     * Registers the device for push messaging through GCMHelper as soon as the singleton is built,
     * so the first sharedPublisher call triggers registration.
     */
    private MCPublisher(Context context)
    {
        this.context = context;
        this.firstLoad = true;
        GCMHelper.getSharedHelper().registerDevice(context.getApplicationContext());
    }

    public void setBroadCastManager(LocalBroadcastManager broadCastManager) {
        this.broadCastManager = broadCastManager;
    }

    private static MCPublisher sharedPublisher;

    /**
     * Creates the instance on first use and returns the same one afterwards. Contexts passed in
     * later calls are ignored, so the stored context is the first caller's.
     */
    public static MCPublisher sharedPublisher(Context context)
    {
        if (sharedPublisher == null)
        {
            sharedPublisher = new MCPublisher(context);
        }
        return sharedPublisher;
    }

    public MCMagazine getMagazine() {
        return magazine;
    }

    public String getDeviceToken()
    {
        GCMHelper helper = GCMHelper.getSharedHelper();
        Calendar c = Calendar.getInstance();
        int minute = c.get(Calendar.MINUTE);
        Log.i("GCMDemo", "~~~~~~~~~ getDeviceToken: " + minute);

        // Returns GCMHelper's registration id; the minute read above is only written to the log.
        return helper.getRegistrationId();

    }

    public String getDeviceId()
    {
        String androidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String uniqueID = "android_" + androidID;
        return uniqueID;
    }

    /**
     * Sets ready to false, broadcasts the start, then does all network, parsing and caching work
     * on a new thread. The older URL is tried only when the first reply is null or its status is
     * not "success". The cache is used only when that second request also fails, or when a
     * JSONException is thrown anywhere in the thread.
     */
    public void requestProductsFromServer(final PlayStoreBillingHelper billingHelper)
    {
        ready = false;


        // With no broadcast manager, nothing is fetched and ready stays false.
        if(broadCastManager == null)
        {
            return;
        }

        // Notify the UI that we have started
        Intent intent = new Intent(PUBLISHER_STARTED_TO_UPDATE);
        broadCastManager.sendBroadcast(intent);

        // JSON Request is executed in a new Thread since we are waiting for response
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {

                    parsedResponseResult = HttpRequestHelper.makePostRequest(Constants.NEW_SERVER_PRODUCTS_URL, null, context);

                    // getString throws JSONException if "status" is missing, which jumps to the
                    // cache fallback in the catch below and skips the older URL.
                    if(parsedResponseResult != null && parsedResponseResult.getString("status").equals("success"))
                    {
                        // Only the inner "result" object is kept, and saveDataInCache writes this
                        // object, so the cache file has the same shape parseData expects.
                        parsedResponseResult = parsedResponseResult.getJSONObject("result");
                        // Going to parsse the data
                        parseData();
                        // Purchases are restored and the store is queried after parsing, so the
                        // billing helper receives the freshly built products and
                        // subscriptionProducts lists.
                        billingHelper.restorePurchases();
                        // Going to retrieve the products from the store
                        retrieveProductsFromStore(billingHelper);
                        // setup caching for the response
                        saveDataInCache();
                        // Subscriptions without a price are dropped on the main thread 100 ms
                        // later, after the store query has had that time. Listeners receiving the
                        // broadcast below may still see the unfiltered subscription list.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clean the subscriptions that were not able to be retrieved from the store
                                cleanNotRetrievedSubscriptions();
                            }
                        }, 100);
                        // ready is set before the broadcast, so listeners see isReady() as true;
                        // online and firstLoad change only afterwards.
                        ready = true;
                        Intent intent = new Intent(PUBLISHER_DID_UPDATE);
                        broadCastManager.sendBroadcast(intent);
                        online = true;
                        firstLoad = false;
                    }
                    else{
                        // Fallback to the older products URL, handled exactly like the first one.
                        parsedResponseResult = HttpRequestHelper.makePostRequest(Constants.SERVER_PRODUCTS_URL, null, context);

                        if(parsedResponseResult != null && parsedResponseResult.getString("status").equals("success"))
                        {
                            parsedResponseResult = parsedResponseResult.getJSONObject("result");
                            // Going to parsse the data
                            parseData();
                            billingHelper.restorePurchases();
                            // Going to retrieve the products from the store
                            retrieveProductsFromStore(billingHelper);
                            // setup caching for the response
                            saveDataInCache();
                            Handler h = new Handler(Looper.getMainLooper());
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Clean the subscriptions that were not able to be retrieved from the store
                                    cleanNotRetrievedSubscriptions();

                                }
                            }, 100);
                            ready = true;
                            Intent intent = new Intent(PUBLISHER_DID_UPDATE);
                            broadCastManager.sendBroadcast(intent);
                            online = true;
                            firstLoad = false;
                        }
                        else{
                            // Getting Data from the Cache
                            getDataFromCache();
                            // Clean the subscriptions that were not able to be retrieved from the store
                            cleanNotRetrievedSubscriptions();
                            // Runs even when the cache is missing or unreadable; in that case the
                            // lists held before are kept, apart from the subscription filtering.
                            failedToRetrieveDataFromServer();
                        }

                    }


                } catch (JSONException e) {
                    // Getting Data from the Cache
                    getDataFromCache();
                    // Clean the subscriptions that were not able to be retrieved from the store
                    cleanNotRetrievedSubscriptions();
                    failedToRetrieveDataFromServer();
                }
            }
        });
        t.start();
    }

    /**
     * Posts the code to the validate action on a background thread. On a "success" status it
     * stores the isUsingNewURL preference and shows a confirmation dialog on the main thread.
     * Either way it then calls requestProductsFromServer, which starts another thread and
     * broadcasts the start a second time.
     */
    public void requestProductsFromServerWithVerificationCode(final PlayStoreBillingHelper billingHelper, final String verificationCode)
    {

        ready = false;


        if(broadCastManager == null)
        {
            return;
        }

        // Notify the UI that we have started
        Intent intent = new Intent(PUBLISHER_STARTED_TO_UPDATE);
        broadCastManager.sendBroadcast(intent);

        // JSON Request is executed in a new Thread since we are waiting for response
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {

                    String url = Constants.NEW_SERVER_URL + "&a=validate";
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("validationCode",verificationCode));

                    parsedResponseResult = HttpRequestHelper.makePostRequest(url, params, context);

                    if(parsedResponseResult != null)
                    {
                        // toString(2) can throw JSONException, which skips the product request and
                        // runs the cache fallback in the catch below.
                        Log.i("GCMDemo", "JSON: " + parsedResponseResult.toString(2));
                    }

                    // optString returns "" when "status" is missing, so an incomplete reply falls
                    // to the else branch instead of throwing.
                    if(parsedResponseResult != null && parsedResponseResult.optString("status").equals("success"))
                    {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putBoolean("isUsingNewURL",true);
                        editor.apply();

                        Log.i("GCMDemo", "run: ~~~~~~~~ SUCCESS!");

                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MCAlertDialog.showErrorWithText("Purchase Successfully Unlocked", context);
                            }
                        });

                        requestProductsFromServer(billingHelper);

                    }
                    else{

                        requestProductsFromServer(billingHelper);

                    }


                } catch (JSONException e) {
                    // Getting Data from the Cache
                    getDataFromCache();
                    // Clean the subscriptions that were not able to be retrieved from the store
                    cleanNotRetrievedSubscriptions();
                    failedToRetrieveDataFromServer();
                }
            }
        });
        t.start();
    }


    /**
     * True when the default preferences hold any value under Constants.EVENT_USER_CODE, whatever
     * that value is.
     */
    public boolean isHasBranchUserCode(Context mContext){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(pref.contains(Constants.EVENT_USER_CODE)){
            return true;
        }
        return false;
    }


    /**
     * Each step reads parsedResponseResult and catches its own JSON errors, so one missing section
     * does not stop the others. A missing "details" keeps the old magazine and empties the
     * subscriptions; a missing "issues" or "resources" keeps the old list.
     */
    private void parseData()
    {
        // Parse the response into magazine, issues, subscriptions and resources
        getMagazineInfoFromResponse();
        getProductsInfoFromResponse();
        getSubscriptionProductsInfoFromResponse();
        getResourcesInfoFromResponse();
    }

    private void getMagazineInfoFromResponse()
    {
        try {
            JSONObject details = parsedResponseResult.getJSONObject("details");
            magazine = new MCMagazine(details,context);
        }
        catch (JSONException e){}
    }

    /**
     * Rebuilds the issue list from "issues", keeping only available issues. An issue number
     * already held updates the existing object, which is reused, and a new number marks the list
     * changed; issues absent from the reply drop out. E.g. held issues 10 and 11 and a reply with
     * 11 and 12 give the old 11 object, updated, plus a new 12, and issuesListChanged becomes
     * true.
     */
    private void getProductsInfoFromResponse()
    {

        // Reset before parsing so the flags describe only the new list. If "issues" is missing
        // they stay false, even though the old products remain.
        hasSpecialIssues = false;
        hasSubscribersOnlyIssues = false;
        // Reading the issues
        try {
            JSONArray issues = parsedResponseResult.getJSONArray("issues");

            if(products == null)
            {
                products = new ArrayList<>();
            }

            int issuesLength = issues.length();
            // issueWithIssueNo searches the list held before this parse, so the new list is built
            // apart and swapped in only after the loop.
            ArrayList<MCProduct> newProductsList = new ArrayList<>();
            for (int k = 0 ; k < issuesLength ; k++)
            {
                JSONObject issueObject = issues.getJSONObject(k);
                MCProduct p = new MCProduct(issueObject,context);
                if (p.isAvailable()){
                    MCProduct oldIssue = issueWithIssueNo(p.getIssueNo());
                    if (oldIssue == null){
                        issuesListChanged = true;
                    }else {
                        boolean isIssueChanged = oldIssue.updateProduct(issueObject);
                        if (isIssueChanged) {
                            this.issuesListChanged = true;
                        }
                        // The existing object is kept so its state carries over; updateProduct has
                        // already applied the new JSON to it.
                        p = oldIssue;
                    }
                    newProductsList.add(p);
                    if (p.isSpecial())
                        hasSpecialIssues = true;
                    if (p.isSubscribersOnly())
                        hasSubscribersOnlyIssues = true;

                }

            }
            this.products = newProductsList;
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
    }

    /**
     * Adds a product id to the "CachedProducts" string set in the default preferences. A duplicate
     * id is not added twice, and a new HashSet is written rather than the set getStringSet
     * returned.
     */
    public void addToLocalCache(String productID){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> products = prefs.getStringSet("CachedProducts", null);
        ArrayList<String> productsArray = new ArrayList<>();
        if (products != null) {
           productsArray = new ArrayList<String>(products);
        }
        if (!productsArray.contains(productID)){
            productsArray.add(productID);
        }
        Set<String> myProducts = new HashSet<>(productsArray);
        prefs.edit().putStringSet("CachedProducts", myProducts).apply();

    }

    public ArrayList<String> getProductsArray() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> products = prefs.getStringSet("CachedProducts", null);
        if (products != null) {
            return new ArrayList<String>(products);
        }else{
            return new ArrayList<>();
        }
    }

    public boolean doesCacheContainProductId(String productID){
        ArrayList<String> productsArray = getProductsArray();
        if (productsArray.contains(productID)){
            return true;
        }
        return false;
    }

    /**
     * Maps a term label to a fixed number, e.g. "Monthly" gives 32 and "Annual" gives 366.
     * Matching is exact and case-sensitive, so any other label, including "monthly", falls back to
     * 32; a null term throws NullPointerException.
     */
    public int getLengthForTerm(String term) {

        if(term.equals("Weekly")) {
            return 8;
        }

        if(term.equals("Monthly")) {
            return 32;
        }

        if(term.equals("Bi-Monthly")) {
            return 63;
        }

        if(term.equals("Quarterly")) {
            return 94;
        }

        if(term.equals("Semi-Annual") || term.equals("Semi-Annually")) {
            return 187;
        }

        if(term.equals("Annual")) {
            return 366;
        }

        if(term.equals("Two-Year")) {
            return 731;
        }

        if(term.equals("Three-Year")) {
            return 1096;
        }

        return 32;

    }

    /**
     * Starts from an empty list each time, so a missing "details" or "androidMagproducts" leaves
     * no subscriptions; an error at element i keeps the entries read before it.
     */
    private void getSubscriptionProductsInfoFromResponse()
    {
        subscriptionProducts = new ArrayList<>();
        // Reading the subscription details
        try {
            JSONObject details = parsedResponseResult.getJSONObject("details");
            JSONArray subscriptions = details.getJSONArray("androidMagproducts");

            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject subscriptionObject = subscriptions.getJSONObject(i);
                MCSubscriptionProduct sub = new MCSubscriptionProduct(subscriptionObject,context);
                subscriptionProducts.add(sub);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void getResourcesInfoFromResponse()
    {
        // Setting up Resources
        try {
            // getJSONArray throws rather than returning null, so a missing "resources" skips the
            // block and keeps the previous list. An error partway through leaves a partly filled
            // new list.
            JSONArray tempResourcesList = parsedResponseResult.getJSONArray("resources");

            if (tempResourcesList != null) {
                resourcesList = new ArrayList<>();

                int listLength = tempResourcesList.length();

                for (int i=0; i<listLength; i++) {

                    JSONObject singleResourceJSONObject = tempResourcesList.getJSONObject(i);
                    MCResource resourceObject = new MCResource(singleResourceJSONObject);

                    resourcesList.add(resourceObject);
                }
            }

        } catch (JSONException e) {

            // do nothing
        }
    }

    /**
     * Sends the current lists to the billing helper; it must run after parseData for the new lists
     * to be sent.
     */
    public void retrieveProductsFromStore(final PlayStoreBillingHelper billingHelper)
    {
        // Retrieve Issues Info from PayStore
        billingHelper.retrieveProductsFromStore(this.products, this.subscriptionProducts);
    }

    // Saves the last server response to the cache file
    private void saveDataInCache()
    {
        // Return if context is null
        if(context == null)
        {
            return;
        }

        // Overwrites the cache file with the text of the current parsedResponseResult. Errors are
        // only printed.
        try {
            String result = parsedResponseResult.toString();
            FileOutputStream outputStream;
            outputStream = context.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE);
            try {
                outputStream.write(result.getBytes());
            } finally {
                outputStream.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the whole cache file in 1 KB chunks, decodes it as UTF-8 and runs the normal parseData
     * on it. A missing file or invalid JSON is only printed, and the current data stays untouched.
     */
    private void getDataFromCache()
    {
        try {
            FileInputStream inputStream = context.openFileInput(CACHE_FILENAME);
            byte[] buffer = new byte[1024];
            int read;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while((read = inputStream.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, read);
            }
            inputStream.close();
            parsedResponseResult= new JSONObject(bytes.toString("UTF-8"));

            parseData();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cache and rebuilds only the issue list, using the same merge rules as
     * getProductsInfoFromResponse, and also replaces parsedResponseResult. Unlike that method, it
     * does not reset hasSpecialIssues or hasSubscribersOnlyIssues first, so here they can only
     * turn true. Returns null when the file is missing or unreadable or "issues" is absent.
     */
    public ArrayList<MCProduct> getIssuesFromCache()
    {
        // Reading Local Cache
        try {
            FileInputStream inputStream = context.openFileInput(CACHE_FILENAME);
            byte[] buffer = new byte[1024];
            int read;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while((read = inputStream.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, read);
            }
            inputStream.close();
            parsedResponseResult= new JSONObject(bytes.toString("UTF-8"));
            // Reading the issues
            JSONArray issues = parsedResponseResult.getJSONArray("issues");

            if(products == null)
            {
                products = new ArrayList<>();
            }

            int issuesLength = issues.length();
            ArrayList<MCProduct> newProductsList = new ArrayList<>();
            for (int k = 0 ; k < issuesLength ; k++)
            {
                JSONObject issueObject = issues.getJSONObject(k);
                MCProduct p = new MCProduct(issueObject,context);
                if (p.isAvailable()){
                    MCProduct oldIssue = issueWithIssueNo(p.getIssueNo());
                    if (oldIssue == null){
                        issuesListChanged = true;
                    }else {
                        boolean isIssueChanged = oldIssue.updateProduct(issueObject);
                        if (isIssueChanged) {
                            this.issuesListChanged = true;
                        }
                        p = oldIssue;
                    }
                    newProductsList.add(p);
                    if (p.isSpecial())
                        hasSpecialIssues = true;
                    if (p.isSubscribersOnly())
                        hasSubscribersOnlyIssues = true;

                }

            }
            this.products = newProductsList;
            // Returns the field itself, so later parses replace it but do not change the list the
            // caller received.
            return products;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * broadCastManager is non-null here because both request methods return early without it.
     */
    private void failedToRetrieveDataFromServer()
    {
        ready = true;
        Intent intent = new Intent(PUBLISHER_FAILED_TO_UPDATE);
        this.broadCastManager.sendBroadcast(intent);
    }


    /**
     * Keeps only subscriptions that have a store price or are free, e.g. from a list of one free,
     * one priced and one unpriced entry it keeps the first two. A null list becomes an empty one.
     */
    private void cleanNotRetrievedSubscriptions()
    {
        ArrayList<MCSubscriptionProduct> cleanedList = new ArrayList<>();
        if (subscriptionProducts != null) {
            for (MCSubscriptionProduct sp : subscriptionProducts) {
                if (sp.isHasPrice() || sp.isFree()) {
                    cleanedList.add(sp);
                }
            }
        }
        subscriptionProducts = cleanedList;
    }

    /**
     * Reports 0 until ready, even if products already holds entries, e.g. during a refresh.
     */
    public int numberOfIssues()
    {
        if(isReady() && products != null)
        {
            return products.size();
        }
        return 0;
    }

    /**
     * Appends without checking for an issue number already held.
     */
    public void addIssue(MCProduct product) {
        if(products == null) {
            products = new ArrayList<>();
        }
        products.add(product);
    }

    /**
     * Bounds come from numberOfIssues, so any index returns null while not ready; a negative index
     * is not caught, and get throws.
     */
    public MCProduct issueAtIndex(int index)
    {
        if(numberOfIssues() <= index )
        {
            return null;
        }
        return products.get(index);
    }

    public MCProduct issueWithIssueNo(String issueNo)
    {
        if(products == null)
        { return null; }

        for (MCProduct p : products)
        {
            // Linear search in list order; a null issueNo throws NullPointerException when the
            // list is non-empty.
            if (issueNo.equals(p.getIssueNo()))
            {
                return p;
            }
        }
        return null;
    }

    public MCProduct issueWithProductId(String productId)
    {
        if(products == null)
        { return null; }

        for (MCProduct p : products)
        {
            // Matches either the Android or the iOS product id and returns the first match in list
            // order.
            if (productId.equals(p.getProductId()) || productId.equals(p.getIosProductId()))
            {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first issue in list order that is not special. It reads products directly, so it
     * needs products to be non-null and ignores ready.
     */
    public MCProduct issueToDownloadAfterSubscription()
    {
        for(MCProduct p : products)
        {
            if(!p.isSpecial())
            {
                return p;
            }
        }
        return null;
    }

    public int numberOfSubscriptionProducts()
    {
        if(isReady() && subscriptionProducts != null)
        {
            return subscriptionProducts.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Same rule as issueAtIndex: null while not ready or when the index is past the end.
     */
    public MCSubscriptionProduct subscriptionProductAtIndex(int index)
    {
        if(numberOfSubscriptionProducts() <= index)
        {
            return null;
        }
        return subscriptionProducts.get(index);
    }

    public MCSubscriptionProduct subscriptionProductWithMagsubNo(int magSubNo)
    {
        // Ignores ready and needs subscriptionProducts to be non-null.
        for (MCSubscriptionProduct sp : subscriptionProducts)
        {
            if(magSubNo == sp.getMagsubNo())
            {
                return sp;
            }
        }
        return null;
    }

    public MCSubscriptionProduct subscriptionProductWithProductId(String productId)
    {
        // Also matches the id with "_disabled" appended, e.g. "sub_year" finds an entry stored as
        // "sub_year_disabled".
        String disabledProductId = productId+"_disabled";
        for (MCSubscriptionProduct sp : subscriptionProducts)
        {
            if(productId.equals(sp.getProductId()) || disabledProductId.equals(sp.getProductId()))
            {
                return sp;
            }
        }
        return null;
    }

    public int numberOfResources() {

        if (resourcesList != null) {
            return resourcesList.size();
        } else {
            return 0;
        }
    }


    public MCResource resourceAtIndex(int index) {

        // No bounds or null check here: the index must be below numberOfResources, and
        // resourcesList must have been set by a parse.
        return resourcesList.get(index);

    }

}
