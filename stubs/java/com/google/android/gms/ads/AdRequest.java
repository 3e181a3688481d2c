/*
 * Stand-in for the ad service's request (see AdView); the stand-in serves no ads, so test devices
 * change nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
