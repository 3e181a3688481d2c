/*
 * Replacement tracker (see GoogleAnalytics): keeps every hit, with the screen name set at the
 * time, and logs it under the tag "Analytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public static final String SCREEN_NAME = "&cd";

    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put(SCREEN_NAME, screenName);
        }
        synchronized (hits) {
            hits.add(hit);
        }
        Log.i("Analytics", "tracker " + configResId + ": " + hit);
    }
}
