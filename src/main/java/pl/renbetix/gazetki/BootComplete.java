/*
 * Receiver that, on any broadcast it gets, asks DownService to schedule updates with the value 15,
 * logging and swallowing any error.
 */
package pl.renbetix.gazetki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrafen.common.Dbg;

public class BootComplete extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownService.scheduleUpdates(context, 15);
		} catch (Exception e) {
			Dbg.e(e);
		}
	}
}
