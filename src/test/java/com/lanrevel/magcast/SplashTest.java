/*
 * Checks the splash page shown on start and the rules that decide when MCSplashPage shows it. Each
 * check builds a splash page with one display condition and reports whether it started an activity
 * on home. The static hasFired flag is cleared by reflection first so that each check acts like a
 * fresh process. The outcome then depends on flags in "MyPreferences" and the magazine's
 * subscription status.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.magazineSettings.MCSplashPage;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

public class SplashTest extends AppTestBase {

    private HomeViewActivity home;

    @Test
    public void readyMagazineShowsTheSplashPage() {
        home = startHome();
        // Peeking leaves the intent in place so the next line can take it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), splash.getComponent().getClassName());
        // The splash HTML is passed inline, with a close button and no bottom bar, and showing it
        // records that it was displayed.
        assertTrue(splash.getStringExtra("htmlContent").contains("<h1>Welcome</h1>"));
        assertTrue(splash.getBooleanExtra("displayCloseButton", false));
        assertFalse(splash.getBooleanExtra("displayBottomBar", true));
        assertTrue(home.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getBoolean(MCSplashPage.SplashPageWasDisplayed, false));
    }

    @Test
    public void displayConditions() throws Exception {
        home = startHome();
        // Taking the magazine's splash off the queue means each shows() sees only the activity
        // that it starts.
        waitFor(() -> shadowOf(home).getNextStartedActivity() != null); // the magazine's own splash
        assertTrue(shows("untilDownload"));
        assertTrue(shows("untilPurchase"));
        assertTrue(shows("untilSubscription"));
        assertTrue(shows("allTime"));
        assertFalse(shows("once")); // any other condition: only until it was displayed
        // Clearing the displayed flag lets the "once" condition show again.
        setPref(MCSplashPage.SplashPageWasDisplayed, false);
        assertTrue(shows("once"));
        setPref("productWasDownloaded", true);
        setPref("productWasPurchased", true);
        // The download, purchase and subscription states are all set, so each "until" condition
        // stops showing while "allTime" keeps showing.
        MCPublisher.sharedPublisher(home).getMagazine().updateDTCSubscriptionStatus(true);
        assertFalse(shows("untilDownload"));
        assertFalse(shows("untilPurchase"));
        assertFalse(shows("untilSubscription"));
        assertTrue(shows("allTime"));
        // at most once per process
        new MCSplashPage(new JSONObject().put("displayCondition", "allTime")).displayWithCheckingConditions(home);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    // a fresh process's splash page with that condition
    private boolean shows(String condition) throws Exception {
        // hasFired is static, so it is set with a null target.
        Field fired = MCSplashPage.class.getDeclaredField("hasFired");
        fired.setAccessible(true);
        fired.set(null, false);
        new MCSplashPage(new JSONObject().put("content", "x").put("displayCondition", condition))
                .displayWithCheckingConditions(home);
        // Taking the intent off the queue keeps it from counting toward the next check.
        return shadowOf(home).getNextStartedActivity() != null;
    }

    private void setPref(String key, boolean value) {
        // commit writes the value before returning, so the next check reads it.
        home.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
