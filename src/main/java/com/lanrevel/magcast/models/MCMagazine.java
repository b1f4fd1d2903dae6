/*
 * Builds a magazine model from a JSON object, reading each setting in its own try block so that a
 * missing or mistyped key leaves only that field at its default while the rest still load. Integer
 * flags become true only when they equal 1. The constructor also subscribes the magazine to local
 * subscription-status broadcasts and answers each one by sending MAGAZINE_STATUS_CHANGED, which
 * setSubscriptionStatus sends as well. getSubscriptionStatus combines the stored status with the
 * shared publisher's subscription products, the user login and a DTC flag in default shared
 * preferences, which updateDTCSubscriptionStatus writes.
 */
package com.lanrevel.magcast.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.UserHelper;
import com.lanrevel.magcast.models.magazineSettings.MCPrivateSubscription;
import com.lanrevel.magcast.models.magazineSettings.MCSplashPage;
import com.lanrevel.magcast.models.magazineSettings.MCUpsellPagePopup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCMagazine {

    /**
     * Action string of the intent sent by magazineStatusChanged; listeners register an
     * IntentFilter with this value through LocalBroadcastManager.
     */
    public static final String MAGAZINE_STATUS_CHANGED = "magazineStatusChanged";

    /**
     * Held for later calls: getSubscriptionStatus reads default shared preferences and checks the
     * login with it, and updateDTCSubscriptionStatus writes through it.
     */
    private Context context;

    private String name;
    private String teaser;
    private String affiliateId;
    private String optinPage;

    private boolean bonus;
    private boolean doExternalIntegration;
    private boolean doOptinPage;
    private boolean doPrivateSubscription;
    private boolean doSplashPage;

    private MCPrivateSubscription privateSubscription;
    private MCSplashPage splashPage;
    /**
     * Stays 0 when "status" is missing; getSubscriptionStatus can raise it to 1 but never lowers
     * it.
     */
    private int subscriptionStatus;

    private ArrayList<MCUpsellPagePopup> upsellPages = new ArrayList<MCUpsellPagePopup>();

    private String supportEmail;

    /**
     * Assigned near the end of the constructor and used by magazineStatusChanged to send the
     * status broadcast.
     */
    protected LocalBroadcastManager broadCastManager;

    // The receiver of the newest magazine; a rebuilt magazine takes over from the one before.
    private static BroadcastReceiver mMessageReceiver;

    public MCMagazine(JSONObject jsonMagazine, Context context) {
        super();

        //JSON only representation of magazine
        try {
            // On a failed read the field stays null and parsing goes on with the next key; every
            // block below follows the same pattern.
            affiliateId = jsonMagazine.getString("affilateId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.context = context;

        try {
            name = jsonMagazine.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Only 1 maps to 1: a status of 1 gives 1, while 0, 2 or -1 give 0.
            int status = jsonMagazine.getInt("status");
            if(status == 1){
                subscriptionStatus = 1;
            }else{
                subscriptionStatus = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            teaser = jsonMagazine.getString("teaser");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            int privateSubscription = jsonMagazine.getInt("doPrivateSubscription");
            if(privateSubscription == 1){
                doPrivateSubscription = true;
            }else{
                doPrivateSubscription = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Read from the key "doSplashContentPage"; a value of 2 counts as false just like 0.
            int splashPage = jsonMagazine.getInt("doSplashContentPage");
            if(splashPage == 1){
                doSplashPage = true;
            }else{
                doSplashPage = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            int bonus = jsonMagazine.getInt("bonus");
            if(bonus == 1){
                this.bonus = true;
            }else{
                this.bonus = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            int newExternalIntegration = jsonMagazine.getInt("doExternalIntegration");
            if(newExternalIntegration == 1){
                this.doExternalIntegration = true;
            }else{
                this.doExternalIntegration = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            supportEmail = jsonMagazine.getString("supportEmail");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            int newOptinPage = jsonMagazine.getInt("doOptinPage");
            if(newOptinPage == 1){
                this.doOptinPage = true;
            }else{
                this.doOptinPage = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The opt-in text is the "content" string nested in the "optinPage" object; if either
            // one is missing, optinPage stays null.
            JSONObject optinPageObject = jsonMagazine.getJSONObject("optinPage");
            this.optinPage = optinPageObject.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }



        try {
            JSONObject newPrivateSubscription = jsonMagazine.getJSONObject("privateSubscription");
            // Left null when "privateSubscription" is missing, so getPrivateSubscription can
            // return null; the same holds for splashPage below.
            this.privateSubscription = new MCPrivateSubscription(newPrivateSubscription);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject newSplashPage = jsonMagazine.getJSONObject("splashPage");
            this.splashPage = new MCSplashPage(newSplashPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.upsellPages.clear();
        try{
            JSONArray newUpsellPages = jsonMagazine.getJSONArray("upsellPagePopups");
            // Popups keep their array order; if an element is not an object, the loop stops and
            // the popups already added stay in the list.
            for (int i = 0; i < newUpsellPages.length(); i++) {
                JSONObject upsellPage = newUpsellPages.getJSONObject(i);

                this.upsellPages.add(new MCUpsellPagePopup(upsellPage));

            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        broadCastManager = LocalBroadcastManager.getInstance(context);
        // Only the newest magazine reacts to "subscriptionStatusDidUpdate" by rebroadcasting
        // MAGAZINE_STATUS_CHANGED: the receiver of the one before is unregistered first.
        if (mMessageReceiver != null) {
            broadCastManager.unregisterReceiver(mMessageReceiver);
        }
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs for every subscription status update and forwards it as
                // MAGAZINE_STATUS_CHANGED through this magazine's broadcast manager.
                magazineStatusChanged();
            }
        };

        //Subscription status did update
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter(MCSubscriptionProduct.SUBSCRIPTION_STATUS_UPDATED));
    }

    public String getAffiliateId() {
        return affiliateId;
    }

    public boolean isBonus() {
        return bonus;
    }

    public boolean isDoExternalIntegration() {
        return doExternalIntegration;
    }

    public boolean isDoOptinPage() {
        return doOptinPage;
    }

    public boolean isDoPrivateSubscription() {
        return doPrivateSubscription;
    }

    public boolean isDoSplashPage() {
        return doSplashPage;
    }

    public String getName() {
        return name;
    }

    public String getOptinPage() {
        return optinPage;
    }

    public MCPrivateSubscription getPrivateSubscription() {
        return privateSubscription;
    }

    public MCSplashPage getSplashPage() {
        return splashPage;
    }

    public ArrayList<MCUpsellPagePopup> getUpsellPages() {
        return upsellPages;
    }


    public int getSubscriptionStatus() {
        MCPublisher publisher = MCPublisher.sharedPublisher(null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //Check if subscriptions are active
        int numberOfSubscriptionProducts = publisher.numberOfSubscriptionProducts();
        // A product counts as active when its status is 0 and null products are skipped; for
        // example, statuses 2, 0 and 1 give a result of 1.
        for(int i = 0; i < numberOfSubscriptionProducts; i++){
            MCSubscriptionProduct product = publisher.subscriptionProductAtIndex(i);
            if(product != null && product.getStatus() == 0){
                // The result is written to the field rather than a local, so once it is 1 later
                // calls return 1 even if no product is active any more.
                subscriptionStatus = 1;
            }
        }

        //if stores account is logged in (MagCast user account)
        if(new UserHelper(context).isAuthenticated(this.context)){
            // A logged-in store account is enough on its own to count as subscribed, whatever the
            // product statuses are.
            subscriptionStatus = 1;
        }

        // Reads the flag written by updateDTCSubscriptionStatus; when it has never been written,
        // it defaults to false and changes nothing.
        if(prefs.getBoolean("DTCSubscriptionStatus", false)){
            subscriptionStatus = 1;
        }

        return subscriptionStatus;
    }

    public void setSubscriptionStatus(int subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
        // Broadcasts even when the new value equals the old one, so listeners may refresh without
        // a real change.
        magazineStatusChanged();
    }

    public void updateDTCSubscriptionStatus(boolean status){
        // Uses the context captured at construction, so the flag goes to the same default
        // preferences file that getSubscriptionStatus reads.
        updateDTCSubscriptionStatus(context, status);
    }

    // Needs no loaded magazine: the DTC check may answer before the catalog.
    public static void updateDTCSubscriptionStatus(Context context, boolean status){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getSubscriptionStatus already sees the new value.
        preferences.edit().putBoolean("DTCSubscriptionStatus", status).apply();
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getTeaser() {
        return teaser;
    }


    private void magazineStatusChanged(){
        Intent intent = new Intent(MAGAZINE_STATUS_CHANGED);
        // The intent has no extras, so receivers have to call getSubscriptionStatus to learn the
        // current state; the broadcast stays inside the app's process.
        broadCastManager.sendBroadcast(intent);
    }
}
