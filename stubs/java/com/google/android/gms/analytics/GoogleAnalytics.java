/*
 * Small replacement for the analytics service, which no registry serves: trackers keep the hits
 * sent to them and write each one to the log instead of sending it anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId is the tracker's xml configuration; it names the tracker in the log. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
