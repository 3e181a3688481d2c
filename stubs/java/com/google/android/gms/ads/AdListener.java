/*
 * Stand-in for the ad service's listener (see AdView); the app overrides what it needs.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}
}
