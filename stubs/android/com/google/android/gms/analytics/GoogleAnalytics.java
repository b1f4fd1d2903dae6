// Stand-in for Google Analytics (its implementation is not served here): only the members the app
// calls. Trackers log their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /**
     * The context goes unused here, unlike in Google Analytics, which builds its instance from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
