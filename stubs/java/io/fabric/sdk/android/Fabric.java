/*
 * Stand-in for the crash report service's starter, which no registry serves: it only notes the
 * kits in the log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class Fabric {
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "started with " + Arrays.toString(kits));
    }
}
