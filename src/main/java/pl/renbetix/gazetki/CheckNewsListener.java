/*
 * Receiver that, on any broadcast, starts DownService's update check at once; failures are logged
 * and swallowed so the receiver never throws.
 */
package pl.renbetix.gazetki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrafen.common.Dbg;

public class CheckNewsListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Dbg.d("force start by rtc call");
            DownService.checkForUpdates(context);
        } catch (Exception e) {
            Dbg.e(e);
        }
    }
}
