/*
 * Application base whose onCreate configures Dbg (log file name, adb logging) and the Jsonable
 * pretty flag from overridable hooks, then fetches the vibrator service, all before super.onCreate
 * runs. Subclasses change this behaviour by overriding those hooks, and the class also offers a
 * connectivity check and a short vibration.
 */
package com.syrafen.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.support.multidex.MultiDexApplication;

public abstract class AppBase extends MultiDexApplication { 
	private Vibrator vibr = null;
	
    /**
     * Any failure yields false, including the null that getActiveNetworkInfo returns when no
     * network is active.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }
    
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	@Override
	public void onCreate() {
		Dbg.setFile(getLogFileName());
	    Dbg.setAdbDebugabble(isDebuggable());
	    Jsonable.setPretty(usePrettyJson());
	    
	    // On failure vibr stays null, so hasVibrator reports false and vibrate does nothing.
	    try{
	    	vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    }catch (Exception e) {
			Dbg.e(e);
		}
	    
		super.onCreate();
	}
	
	protected String getApplicationVersion() {
	    PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "no_name";
		}
	    return pInfo.versionName;
	}
	
	protected String getApplicationName() {
	    PackageInfo pInfo;
	    try {
	        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        return pInfo.packageName;
	    } catch (PackageManager.NameNotFoundException e) {
	        return "no_name";
	    }
	}
	
	protected String getCrashRepoUrl() {
		return null;
	}
	
	protected String getLogFileName() {
		return "default_log.txt";
	}
	
	protected boolean isDebuggable() {
		return false;
	}

	protected boolean usePrettyJson() {
		return true;
	}
	
	public void vibrate() {
		if (!hasVibrator())
			return;
		
		// Timings are in milliseconds: no delay, buzz for 100, then pause 0; repeat index -1 plays
		// the pattern once.
		long pattern[] = {0, 100, 0};
		vibr.vibrate(pattern, -1);
	}
	
	public boolean hasVibrator() {
		return vibr != null;
	}
}
