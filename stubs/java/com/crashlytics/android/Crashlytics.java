/*
 * Stand-in for the crash report service (see Fabric): a reported exception goes to the log under
 * the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "exception reported", throwable);
    }
}
