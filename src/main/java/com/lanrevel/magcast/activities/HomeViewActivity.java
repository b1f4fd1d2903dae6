/*
 * Shows the home screen's grid of magazine issues and keeps it in step with the shared MCPublisher
 * instance. onCreate wires the views and adapters. It also registers local-broadcast receivers for
 * the publisher's update start, success and failure, and for user sign-in and sign-out. Each of
 * these receivers either redraws through displayLoadedContent or requests products again with the
 * activity's billing helper. onStart opens a Branch session whose referring parameters decide how
 * products are requested, with a five-second timer as a fallback, and re-checks any stored DTC
 * code on a background thread. onDestroy unregisters all five receivers that onCreate registered.
 */
package com.lanrevel.magcast.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.adapters.FolderSelectAdapter;
import com.lanrevel.magcast.adapters.IssuesListAdapter;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.customInterfaces.BillingActivity;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCAnalyticsHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.MCServicesHelper;
import com.lanrevel.magcast.helpers.PlayStoreBillingHelper;
import com.lanrevel.magcast.helpers.PlayWebViewVideoHelper;
import com.lanrevel.magcast.helpers.UserHelper;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.BottomBarView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the folder spinner's selection listener and as a BillingActivity, so other code can
 * reach the billing helper through getPlayStoreBillingHelper.
 */
public class HomeViewActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, BillingActivity {

    private static final String TAG = "ContentValues";

    private ProgressBar activityIndicator;
    private IssuesListAdapter issuesListAdapter;
    private GridView issuesList;
    private BottomBarView bottomBarView;
    private ImageView offlineIndicator;
    /**
     * Created in onCreate and passed to every products request. onResume gives it this activity as
     * context, and onDestroy stops its service.
     */
    PlayStoreBillingHelper playStoreBillingHelper;
    private Button signOutButton;
    private Button subscribeButton;
    private View topBarView;
    /**
     * Receives this activity's pause, resume, stop and key events so embedded video playback
     * follows the activity lifecycle.
     */
    private PlayWebViewVideoHelper playVideoHelper;
    /**
     * The two anonymous sign-in and sign-out receivers are kept in fields only so onDestroy can
     * unregister them.
     */
    private BroadcastReceiver signedInReceiver;
    private BroadcastReceiver signedOutReceiver;

    public PlayWebViewVideoHelper getPlayVideoHelper() {
        return playVideoHelper;
    }

    // region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.home_view_activity);

        // working with UI properties:
        this.activityIndicator = (ProgressBar) this.findViewById(R.id.activityIndicator);
        this.bottomBarView = (BottomBarView) this.findViewById(R.id.bottomBar);
        Spinner folderSelect = (Spinner) findViewById(R.id.folderSelect);
        this.issuesList = (GridView) findViewById(R.id.issuesList);
        this.offlineIndicator = (ImageView) findViewById(R.id.offlineIndicator);
        this.signOutButton = (Button)findViewById(R.id.signOutButton);
        this.subscribeButton = (Button)findViewById(R.id.subscribeButton);
        this.topBarView = findViewById(R.id.topBar);

        // inital state
        this.bottomBarView.setParentActivity(this);
        // Both bars and the offline indicator start hidden. displayLoadedContent or the failure
        // receiver reveals them once the publisher has content or has failed.
        this.bottomBarView.setVisibility(View.INVISIBLE);
        this.offlineIndicator.setVisibility(View.INVISIBLE);
        this.topBarView.setVisibility(View.INVISIBLE);

        // Declared final so the click listeners and receivers below can capture the same shared
        // publisher.
        final MCPublisher publisher = MCPublisher.sharedPublisher(this);

        // setting the adapters:
        this.issuesListAdapter = new IssuesListAdapter(this);
        this.issuesList.setAdapter(this.issuesListAdapter);
        folderSelect.setAdapter(new FolderSelectAdapter(this));
        // Each spinner selection goes to onItemSelected, which turns the position into a folder
        // type for the grid.
        folderSelect.setOnItemSelectedListener(this);

        // UI notifications:
        LocalBroadcastManager.getInstance(this).registerReceiver(publisherStartedToUpdateReceiver, new IntentFilter(MCPublisher.PUBLISHER_STARTED_TO_UPDATE));
        publisher.setBroadCastManager(LocalBroadcastManager.getInstance(this));

        LocalBroadcastManager.getInstance(this).registerReceiver(publisherUpdatedSuccessFullyReceiver, new IntentFilter(MCPublisher.PUBLISHER_DID_UPDATE));
        publisher.setBroadCastManager(LocalBroadcastManager.getInstance(this));

        LocalBroadcastManager.getInstance(this).registerReceiver(publisherFailedToUpdateReceiver, new IntentFilter(MCPublisher.PUBLISHER_FAILED_TO_UPDATE));
        publisher.setBroadCastManager(LocalBroadcastManager.getInstance(this));

        // setting up In-App Purchases module:
        this.playStoreBillingHelper = new PlayStoreBillingHelper();

        // When the publisher is already ready, the loaded state is drawn at once instead of
        // waiting for an update broadcast.
        if (publisher.isReady()) {
            this.displayLoadedContent();
        }

        this.playVideoHelper = new PlayWebViewVideoHelper();

        // settings buttons actions:

        this.signOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only starts the sign-out. The screen is redrawn by signedOutReceiver when
                // UserHelper.SIGNED_OUT is broadcast.
                UserHelper userHelper = new UserHelper(HomeViewActivity.this);
                userHelper.signOut(HomeViewActivity.this);
            }
        });

        this.subscribeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While offline the subscription screen is not opened. The reload alert offers
                // another products request instead.
                if (publisher.isOnline()) {
                    Intent intent = new Intent(HomeViewActivity.this, SubscriptionActivity.class);
                    HomeViewActivity.this.startActivity(intent);
                } else {
                    displayReloadAlert();
                }
            }
        });

        LocalBroadcastManager.getInstance(HomeViewActivity.this).registerReceiver(signedInReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After sign-in, products are requested again so the list reflects the signed-in
                // user.
                publisher.requestProductsFromServer(playStoreBillingHelper);
            }
        }, new IntentFilter(UserHelper.SIGNED_IN));

        LocalBroadcastManager.getInstance(HomeViewActivity.this).registerReceiver(signedOutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Redraws first, which hides the sign-out button and resets the subscribe button,
                // then requests products again for the signed-out state.
                displayLoadedContent();
                publisher.requestProductsFromServer(playStoreBillingHelper);
            }
        }, new IntentFilter(UserHelper.SIGNED_OUT));

    }

        // ENDREGION onCreate

    // region broadcast receivers

    private BroadcastReceiver publisherStartedToUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only shows the spinner. The success or failure receiver hides it again.
            HomeViewActivity.this.activityIndicator.setVisibility(View.VISIBLE);
        }
    };

    private BroadcastReceiver publisherUpdatedSuccessFullyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Success redraws the grid and then starts the services that wait for a ready main
            // activity.
            HomeViewActivity.this.displayLoadedContent();
            MCServicesHelper.getInstance().startServicesAtMainActivityOnReady(HomeViewActivity.this);
        }
    };

    private BroadcastReceiver publisherFailedToUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HomeViewActivity.this.activityIndicator.setVisibility(View.INVISIBLE);
            // The spinner is swapped for the offline indicator whatever the issue count is.
            HomeViewActivity.this.offlineIndicator.setVisibility(View.VISIBLE);
            MCPublisher publisher = MCPublisher.sharedPublisher(HomeViewActivity.this);
            // With cached issues the grid still shows them, marked offline. With none, the user
            // only gets the reload alert.
            if (publisher.numberOfIssues() != 0) {
                HomeViewActivity.this.bottomBarView.setVisibility(View.VISIBLE);
                HomeViewActivity.this.topBarView.setVisibility(View.VISIBLE);
                if (HomeViewActivity.this.issuesListAdapter != null) {
                    HomeViewActivity.this.issuesListAdapter.notifyDataSetChanged();
                    HomeViewActivity.this.issuesList.invalidateViews();
                }
                MCMagazine magazine = publisher.getMagazine();
                // Only a subscription status of 1 changes the button here, and this path only ever
                // hides it.
                if (magazine != null && magazine.getSubscriptionStatus() == 1) {
                    subscribeButton.setVisibility(View.INVISIBLE);
                }
            } else {
                displayReloadAlert();
            }
        }
    };

    // endregion
    private Branch branch;
    /**
     * Set as soon as the Branch callback runs, whether or not Branch reported an error. The
     * fallback timer in onStart reads it to decide whether to request products itself.
     */
    private boolean isSuccessful;

    @Override
    protected void onStart() {
        super.onStart();
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Passes the launching intent's data as the link to resolve. The listener receives the
        // referring parameters, or an error.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                MCPublisher publisher = MCPublisher.sharedPublisher(HomeViewActivity.this);
                isSuccessful = true;
                if (error == null) {
                    Log.i("BRANCH SDK", referringParams.toString());
                    try {
                        Log.i(TAG, "ReferringParams!!! - " + referringParams.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The code is stored under DTCCode so every later onStart re-checks it. Here
                    // it is checked with isFirstTime true, which lets checkDtcApi record a
                    // term-based expiry.
                    if (referringParams.has("otaiCode")) {
                        try {
                            String dtcCode = referringParams.getString("otaiCode");
                            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                            editor.putString("DTCCode", dtcCode);
                            editor.apply();
                            checkDtcApi(dtcCode, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // validationCode takes precedence over customer-email. Each branch of this
                    // chain ends in a products request, and only the first one passes a
                    // verification code.
                    if (referringParams.has("validationCode")) {
                        try {
                            String verificationCode = referringParams.getString("validationCode");
                            publisher.requestProductsFromServerWithVerificationCode(playStoreBillingHelper, verificationCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (referringParams.has("customer-email")) {
                        try {
                            String campaignCode = referringParams.getString("~referring_link");
                            // The campaign code is the last path segment of the referring link.
                            // For a link ending in /abc and an ~id of 42, eventUserCode becomes
                            // abc__42.
                            String actualCampaignCode = campaignCode.substring(campaignCode.lastIndexOf("/") + 1);
                            String eventUserCode = actualCampaignCode + "__" + referringParams.getString("~id");
                            // The code is stored only once, so later links never overwrite it and
                            // the install event is logged just the first time.
                            if (!defaultSharedPreferences.contains(Constants.EVENT_USER_CODE)) {
                                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                                editor.putString(Constants.EVENT_USER_CODE, eventUserCode);
                                editor.apply();
                                HttpRequestHelper.logEventWithEventCode("android_app_installed", HomeViewActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        publisher.requestProductsFromServer(playStoreBillingHelper);
                    } else {
                        publisher.requestProductsFromServer(playStoreBillingHelper);
                    }
                } else {
                    // A Branch error still leads to an ordinary products request.
                    publisher.requestProductsFromServer(playStoreBillingHelper);
                    Log.i("BRANCH SDK", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);



        // fall back to a regular products request if Branch did not answer in time
        Timer timer = new Timer();
        // After 5000 ms, if the Branch callback has not run yet, products are requested without
        // any referring parameters. TimerTask.run executes on the Timer's own thread.
        timer.schedule(new TimerTask() {
            @Override public void run() {

                if (!isSuccessful) {
                    Log.i(TAG, "run: NOT SUCCESSFUL, RUNNING OLD PUBLISHER");
                    MCPublisher.sharedPublisher(HomeViewActivity.this).requestProductsFromServer(playStoreBillingHelper);
                }

            }
        }, 5000);


        // A code saved by an earlier session is re-checked on every start, with isFirstTime false.
        String dtcCode = defaultSharedPreferences.getString("DTCCode", null);
        if (dtcCode != null) {
            checkDtcApi(dtcCode, false);
        }
    }

    /**
     * Sent as the key form parameter of every DTC request.
     */
    private static final String DTC_API_KEY = "YOUR_DTC_API_KEY";

    /**
     * Runs on a new thread. It posts the code to the DTC endpoint, reads the first subscription
     * list under PurchaseHistory, decides whether any entry covers now, and adds cached issues
     * dated inside each period to the local cache. At the end it writes the result through
     * MCMagazine.updateDTCSubscriptionStatus.
     */
    public void checkDtcApi(final String finalDtcCode, final boolean isFirstTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MCPublisher publisher = MCPublisher.sharedPublisher(HomeViewActivity.this);

                    // May be null, in which case no issues are added to the cache.
                    ArrayList<MCProduct> issues = publisher.getIssuesFromCache();

                    // Uri.encode escapes the code so it stays a single path segment.
                    String url = Constants.SERVER_AP_DTC_URL + "/" + Uri.encode(finalDtcCode);

                    ArrayList params = new ArrayList<>();



                    params.add(new BasicNameValuePair("key", DTC_API_KEY));
                    JSONObject container = HttpRequestHelper.makeRegularPostRequest(url, params, HomeViewActivity.this);
                    // Without PurchaseHistory in the response, nothing is changed and the
                    // subscription status is left as it was.
                    if (container.has("PurchaseHistory")) {
                        Log.d(TAG, "checkDtcApi: " + container);
                        JSONObject returnedItem = container.getJSONObject("PurchaseHistory");
                        // Only the first inner array of Subscriptions is read.
                        JSONArray jsonArray = returnedItem.getJSONArray("Subscriptions").getJSONArray(0);
                        boolean hasSubscription = false;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                String startDateString = jsonArray.getJSONObject(i).getString("created_at");
                                String expirationDateString = jsonArray.getJSONObject(i).getString("expires_at");
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                                Date startDate = df.parse(startDateString);
                                Date endDate = df.parse(expirationDateString);
                                Date currentDate = new Date();

                                // Both comparisons are strict, so a period starting or ending
                                // exactly now does not count as active. Any active entry sets the
                                // flag to true.
                                if(startDate.before(currentDate) && endDate.after(currentDate)) {
                                    hasSubscription = true;
                                }

                                // An issue is added only if its date lies strictly between the
                                // entry's start and end. doesCacheContainProductId keeps each
                                // product id from being added twice.
                                if (issues != null) for (MCProduct issue: issues) {
                                    Date dateOfProduct = issue.getDate();
                                    if (dateOfProduct.after(startDate) && dateOfProduct.before(endDate)) {
                                        if (!publisher.doesCacheContainProductId(issue.getProductId())) {
                                            publisher.addToLocalCache(issue.getProductId());
                                            Log.d(TAG, "run: ADDED: " + issue.getProductId());
                                        } else {
                                            Log.d(TAG, "run: ALREADY CONTAINS ");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // no usable dates: fall back to the locally stored expiration date
                                if (isFirstTime) {
                                    // On the first check, the expiry is computed from now. If
                                    // getLengthForTerm returns 30, DtcExpirationDate becomes now
                                    // plus 30 days, in epoch milliseconds. hasSubscription is not
                                    // changed on this path, and a JSONException here reaches the
                                    // outer catch, which skips the status update.
                                    String subscriptionTerm = jsonArray.getJSONObject(i).getString("subscription_term");
                                    if (subscriptionTerm != null) {
                                        int num = publisher.getLengthForTerm(subscriptionTerm);
                                        Date currentDate = new Date();
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(currentDate);
                                        calendar.add(Calendar.DAY_OF_MONTH, num);
                                        Date newDate = calendar.getTime();
                                        PreferenceManager.getDefaultSharedPreferences(HomeViewActivity.this).edit().putLong("DtcExpirationDate", newDate.getTime()).apply();
                                    }
                                } else {
                                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(HomeViewActivity.this);
                                    Date currentDate = new Date();
                                    // With nothing stored, the default of 0 gives the epoch, which
                                    // is never after now, so hasSubscription becomes false.
                                    Date date = new Date(defaultSharedPreferences.getLong("DtcExpirationDate", 0));
                                    hasSubscription = date.after(currentDate);
                                    Log.d(TAG, "run: " + date);
                                }
                            }
                        }

                        // Written once, after every entry has been processed.
                        MCMagazine.updateDTCSubscriptionStatus(HomeViewActivity.this, hasSubscription);
                    }
                } catch (Exception e) {
                    // Any failure, including network errors and missing keys, is only logged, and
                    // the stored subscription status is left untouched.
                    Log.d(TAG, "exception: " + e);
                }
            }
        }).start();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the intent so that getIntent().getData() in onStart reads the newest link
        // rather than the one the activity was first launched with.
        this.setIntent(intent);
    }

    // region activity events

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("activity", "On activity request Home activity " + requestCode + " " + resultCode);
        // Only results from the preview screen that return OK with both an issue number and a
        // display type are acted on.
        if ((requestCode == BasePreviewActivity.REQUEST_CODE)
                && (resultCode == RESULT_OK)
                && (data.hasExtra("issueNo"))
                && (data.hasExtra("displayType"))) {
            MCProduct issue = MCPublisher.sharedPublisher(this).issueWithIssueNo(data.getExtras().getString("issueNo"));
            if (issue != null) {
                // A displayType of 0 opens the full version, and any other value opens the text
                // version.
                if(data.getExtras().getInt("displayType") == 0) {
                    issue.viewFullVersion(this);
                } else {
                    issue.viewTextVersion(this);
                }
            }

        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Video playback follows the activity's pause and stop.
        this.playVideoHelper.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.d("activity", "Home activity destroy");
        // The grid is detached from its adapter and the adapter reference cleared, which stops
        // further refreshes from reaching it. displayLoadedContent and the failure receiver check
        // for null before refreshing.
        this.issuesList.setAdapter(null);
        this.issuesListAdapter = null;
        this.playStoreBillingHelper.stopService();
        // Each receiver registered in onCreate is unregistered here, so none stays attached to the
        // LocalBroadcastManager after destroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(publisherStartedToUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(publisherUpdatedSuccessFullyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(publisherFailedToUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signedInReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signedOutReceiver);
    }

    @Override
    public void onResume() {

        super.onResume();
        MCPublisher publisher = MCPublisher.sharedPublisher(this);
        MCMagazine magazine = publisher.getMagazine();
        // Hides the subscribe button when the status became 1 while this screen was away, for
        // example after subscribing in SubscriptionActivity.
        if (magazine != null && magazine.getSubscriptionStatus() == 1) {
            subscribeButton.setVisibility(View.INVISIBLE);
        }
        Log.d("activity", "Home activity resume");
        // The billing helper is built without a context, so it is given this activity on every
        // resume.
        this.playStoreBillingHelper.setContext(this);
        if (this.playVideoHelper != null) {
            this.playVideoHelper.onResume();
        }
        MCAnalyticsHelper.logEvent("Home Page View", true, this);
        // When content is loaded but the publisher is offline, each resume retries the products
        // request.
        if (!publisher.isOnline() && publisher.isReady()) {
            publisher.requestProductsFromServer(this.getPlayStoreBillingHelper());
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        this.playVideoHelper.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The video helper handles the key first. The activity's default handling runs only when
        // the helper returns false.
        return playVideoHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    // ENDREGION activity events

    // region getters & setters

    // region Billing

    @Override
    public PlayStoreBillingHelper getPlayStoreBillingHelper() {

        return this.playStoreBillingHelper;
    }

    // endregion.

    // endregion

    // region helpers

    private void displayLoadedContent() {

        // Used for the ready, success and sign-out cases. It sets every indicator and button to
        // match the publisher and user state.
        this.activityIndicator.setVisibility(View.INVISIBLE);
        this.bottomBarView.setVisibility(View.VISIBLE);
        this.topBarView.setVisibility(View.VISIBLE);

        if (this.issuesListAdapter != null) {
            this.issuesListAdapter.notifyDataSetChanged();
            this.issuesList.invalidateViews();
        }

        MCPublisher publisher = MCPublisher.sharedPublisher(this);
        MCMagazine magazine = publisher.getMagazine();
        // Unlike the failure receiver, this sets the subscribe button both ways, so it reappears
        // when the status is no longer 1.
        if (magazine != null && magazine.getSubscriptionStatus() == 1) {
            subscribeButton.setVisibility(View.INVISIBLE);
        } else {
            subscribeButton.setVisibility(View.VISIBLE);
        }

        if (publisher.isOnline()) {
            this.offlineIndicator.setVisibility(View.INVISIBLE);
        } else {
            this.offlineIndicator.setVisibility(View.VISIBLE);
        }

        UserHelper userHelper = new UserHelper(this);

        // The sign-out button is shown only for an authenticated user.
        if (userHelper.isAuthenticated(this)) {
            this.signOutButton.setVisibility(View.VISIBLE);
        } else {
            this.signOutButton.setVisibility(View.INVISIBLE);
        }

    }


    // endregion

    //region spinner delegate methods

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner leaves out empty categories, so the position is shifted to the folder type
        // it stands for. With neither special nor subscribers-only issues, position 1 becomes 2
        // and then 3. With only special issues, position 2 becomes 3.
        MCPublisher publisher = MCPublisher.sharedPublisher(this);

        // do not select special issues category if there is no special issue:
        if (position >= 1) {
            if (!publisher.hasSpecialIssues()) {
                position += 1;
            }
        }

        // do not select subscribers only category if there is no subscribers only:
        if (position >= 2) {
            if (!publisher.hasSubscribersOnlyIssues()) {
                position += 1;
            }
        }

        // The adapter filters by folder type, and invalidateViews redraws the visible cells.
        this.issuesListAdapter.setFolderType(position);
        this.issuesList.invalidateViews();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shown when there is nothing to display or the user tries to subscribe while offline. Its
     * single button re-requests products with the shared billing helper.
     */
    private void displayReloadAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error));
        builder.setMessage(getString(R.string.cant_get_issue_from_server));
        builder.setPositiveButton(getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                MCPublisher publisher = MCPublisher.sharedPublisher(HomeViewActivity.this);
                publisher.requestProductsFromServer(playStoreBillingHelper);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    //endregion
}
