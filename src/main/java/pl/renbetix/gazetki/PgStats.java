/*
 * Sends Google Analytics screen views and events through the tracker held by App. Every method
 * casts the given Application to App, so any other Application class fails with
 * ClassCastException.
 */
package pl.renbetix.gazetki;

import android.app.Application;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class PgStats {

	public static final String CAT 		= "main";
	public static final String DOWNLOAD = "download";
	public static final String SHARE = "share";
	
	
	
	/**
	 * The screen name is set on the shared tracker before the view is sent, so later hits from the
	 * same tracker also carry it.
	 */
	public static void hit(Application app, String screenName) {

		// Get tracker.
		Tracker t = ((App) app).getPgTracker();

		// Set screen name.
		t.setScreenName(screenName);

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	/**
	 * Same as the four-argument overload with the label left out.
	 */
	public static void event(Application app, String cat, String action) {
		event(app, cat, action, null);
	}
	public static void event(Application app, String cat, String action, String label) {
		// Get tracker.
		Tracker tracker = ((App) app).getPgTracker();

		HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();

		// A null label is simply not set on the builder.
		if (label != null)
			b.setLabel(label);

		b.setCategory(cat).setAction(action);

		tracker.send(b.build());
	}


}
