/*
 * Broadcast receiver that, on any intent it receives, force-starts DownService and logs any
 * exception instead of letting it propagate.
 */
package pl.renbetix.gazetki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrafen.common.Dbg;

public class DownRtcListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Dbg.d("force start by rtc call");
			DownService.forceStart(context);
		} catch (Exception e) {
			Dbg.e(e);
		}
	}
	
}
