/*
 * Decides from a JSON-configured display condition whether to show splash HTML in WebViewActivity.
 * displayWithCheckingConditions reads flags from the "MyPreferences" shared preferences, or the
 * shared publisher's subscription status, and calls display. display writes the was-displayed flag
 * back to the same preferences and starts the activity. A static flag allows at most one display
 * while the class stays loaded, whatever the condition.
 */
package com.lanrevel.magcast.models.magazineSettings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.helpers.HtmlHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class MCSplashPage {

    /**
     * Values matched against the JSON displayCondition; any other value falls to the
     * show-once-ever branch.
     */
    public static final String SplashPageDisplayConditionUntilDownload = "untilDownload";
    public static final String SplashPageDisplayConditionUntilPurchase = "untilPurchase";
    public static final String SplashPageDisplayConditionUntilSubscription = "untilSubscription";
    public static final String SplashPageDisplayConditionAllTime = "allTime";

    public static final String SplashPageWasDisplayed = "SplashPageWasDisplayed";

    private String content;
    private String displayCondition;

    /**
     * Static, so one display by any instance blocks every later one until the class is unloaded.
     */
    private static boolean hasFired = false;

    /**
     * A missing key leaves its field null; displayWithCheckingConditions needs displayCondition
     * set, since it calls equals on it.
     */
    public MCSplashPage(JSONObject json) {
        try {
            content = json.getString("content");
        } catch (JSONException e) {
            // this is ok, nothing to do
        }
        try {
            displayCondition = json.getString("displayCondition");
        } catch (JSONException e) {
            // this is ok, nothing to do
        }
    }

    public void displayWithCheckingConditions(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // Each "until" branch shows the page until its flag is set; for example, with
        // "untilPurchase" and PRODUCT_WAS_PURCHASED true, nothing is shown.
        if (displayCondition.equals(SplashPageDisplayConditionUntilDownload)) {
            boolean productWasDownloaded = prefs.getBoolean(MCProduct.PRODUCT_WAS_DOWNLOADED, false);
            if (!productWasDownloaded) {
                display(ctx);
            }
        } else if (displayCondition.equals(SplashPageDisplayConditionUntilPurchase)) {
            boolean productWasPurchased = prefs.getBoolean(MCProduct.PRODUCT_WAS_PURCHASED, false);
            if (!productWasPurchased) {
                display(ctx);
            }
        } else if (displayCondition.equals(SplashPageDisplayConditionUntilSubscription)) {
            int subscriptionStatus = MCPublisher.sharedPublisher(ctx).getMagazine().getSubscriptionStatus();
            // Any status other than 1 shows the page.
            if (subscriptionStatus != 1) {
                display(ctx);
            }
        } else if (displayCondition.equals(SplashPageDisplayConditionAllTime)) {
            display(ctx);
        } else {
            // Conditions not listed above show the page only if display() has never recorded it in
            // these preferences.
            boolean splashPageWasDisplayed = prefs.getBoolean(SplashPageWasDisplayed, false);
            if (!splashPageWasDisplayed) {
                display(ctx);
            }
        }
    }

    private void display(Context ctx) {
        if (hasFired) {
            return;
        }
        // Set before launching, so a repeated call during startup cannot open a second activity.
        hasFired = true;

        SharedPreferences.Editor editor = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(SplashPageWasDisplayed, true);
        editor.apply();

        Intent webViewIntent = new Intent(ctx, WebViewActivity.class);
        webViewIntent.putExtra("htmlContent", HtmlHelper.prepareAppHtml(content));
        webViewIntent.putExtra("displayBottomBar", false);
        webViewIntent.putExtra("displayCloseButton", true);
        webViewIntent.putExtra("displayTopBar", false);
        webViewIntent.putExtra("scaleToDefaultPageWidth", true);
        // No FLAG_ACTIVITY_NEW_TASK is set, so ctx needs to be an Activity context for this start.
        ctx.startActivity(webViewIntent);
    }
}
