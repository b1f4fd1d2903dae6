/*
 * Reports screens to analytics through a tracker built from the app's tracking id string resource.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;

import com.solnerix.badabebaibcebe.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MCAnalyticsHelper {

    /**
     * Sends a Google Analytics screen view hit.
     */
    public static void logEvent(String screenName, boolean endScreen, Context ctx) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);
        // A new tracker is made on every call, so the screen name set next only affects this one
        // hit.
        Tracker tracker = ga.newTracker(ctx.getString(R.string.ga_trackingId));
        if (tracker!=null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

}
