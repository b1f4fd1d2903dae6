/*
 * Shows an upsell HTML popup in WebViewActivity when a matching purchase is broadcast. The
 * constructor reads content, display condition, active status and issue number from JSON.
 * setContext then registers the receiver for that condition, and the receiver checks the purchased
 * issue or the subscription status before calling display. display drops disabled popups and any
 * whose condition and issue number equal a popup already shown; shown popups are recorded in a
 * static list shared by all instances.
 */
package com.lanrevel.magcast.models.magazineSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.helpers.HtmlHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCProduct;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MCUpsellPagePopup {

    private boolean enabled;
    private String content;
    private String displayCondition;
    private String issueNo;

    /**
     * Every popup shown while the class is loaded; entries are only added, and wasFired compares
     * against their fields.
     */
    private static ArrayList<MCUpsellPagePopup> firedUpsellPages = new ArrayList<MCUpsellPagePopup>();


    public MCUpsellPagePopup(JSONObject json) {
        // Starts false, so a missing or unreadable status leaves the popup disabled; other missing
        // keys leave their fields null.
        this.enabled = false;

        try {
            this.content = json.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.displayCondition = json.getString("displayCondition");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Only the exact string "active" enables it; "Active" or "inactive" stay disabled.
            this.enabled = json.getString("status").equals("active");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.issueNo = json.getString("issueNo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a receiver only for "onIssuePurchase" or "onSubscription". Other conditions
     * register nothing, and a null displayCondition throws. Calling this again replaces the
     * registration, so each broadcast reaches the popup once.
     */
    public void setContext(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(productWasPurchasedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(subscriptionWasPurchasedReceiver);
        if (this.displayCondition.equals("onIssuePurchase")) {
            LocalBroadcastManager.getInstance(context).registerReceiver(productWasPurchasedReceiver, new IntentFilter(MCProduct.PRODUCT_WAS_PURCHASED));
        } else if (this.displayCondition.equals("onSubscription")) {
            LocalBroadcastManager.getInstance(context).registerReceiver(subscriptionWasPurchasedReceiver, new IntentFilter(MCMagazine.MAGAZINE_STATUS_CHANGED));
        }
    }

    /**
     * Gets PRODUCT_WAS_PURCHASED broadcasts carrying a productId extra, and shows the popup only
     * for its own issue.
     */
    private BroadcastReceiver productWasPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String productId = intent.getStringExtra("productId");
            MCPublisher publisher = MCPublisher.sharedPublisher(context);
            MCProduct issue = publisher.issueWithProductId(productId);

            // Product ids the publisher does not know resolve to no issue and are ignored.
            if (issue == null) {
                return;
            }

            // A popup with a null issueNo never matches here, so it never shows on an issue
            // purchase.
            if (!issue.getIssueNo().equals(issueNo)) {
                return; // irrelevant, not the issue this popup belongs to
            }

            display(context);
        }
    };

    private BroadcastReceiver subscriptionWasPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // the purchase isn't the subscription which the popup is displayed on -> irrelevant
            MCPublisher publisher = MCPublisher.sharedPublisher(context);
            // MAGAZINE_STATUS_CHANGED carries no purchase details, so the current status is read
            // from the publisher instead.
            int subscriptionStatus = publisher.getMagazine().getSubscriptionStatus();
            if (subscriptionStatus != 1) {
                return;
            }

            display(context);
        }
    };

    private void display(Context context) {
        if (!this.enabled) {
            return;
        }

        if (this.wasFired()) {
            return;
        }
        // Recorded before the activity starts, so a second broadcast arriving in the meantime is
        // already blocked.
        firedUpsellPages.add(this);

        Log.d("test", "test display");
        Intent webViewIntent = new Intent(context, WebViewActivity.class);
        // The receiver's context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        webViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webViewIntent.putExtra("htmlContent", HtmlHelper.prepareAppHtml(content));
        webViewIntent.putExtra("displayBottomBar", false);
        webViewIntent.putExtra("displayCloseButton", true);
        webViewIntent.putExtra("displayTopBar", false);
        webViewIntent.putExtra("scaleToDefaultPageWidth", true);

        context.startActivity(webViewIntent);
    }

    /**
     * Matches on condition and issue number, not identity: two distinct popups with
     * "onIssuePurchase" and issue "5" count as one, so only the first to fire is shown.
     */
    private boolean wasFired() {
        boolean wasFired = false;

        for (MCUpsellPagePopup firedPage : firedUpsellPages) {
            // displayCondition is non-null here (setContext needs it); a popup may have no issueNo.
            if (firedPage.displayCondition.equals(displayCondition) && Objects.equals(firedPage.issueNo, issueNo)) {
                wasFired = true;
            }
        }

        return wasFired;
    }
}
