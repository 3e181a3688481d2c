/*
 * Static helpers that show or hide the soft keyboard for an EditText and hand links, email
 * addresses, phone numbers and map routes to other apps via intents. browse, email and dial log
 * and swallow any exception, such as no app handling the intent, while both navigate overloads let
 * exceptions propagate.
 */
package com.syrafen.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class CommonHelpers {
	
	public static void hideKeyboared(EditText et) {
		InputMethodManager mgr = (InputMethodManager) et.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
	
	public static void showKeyboared(EditText et) {
		// Focus comes first because showSoftInput acts on the focused view.
		et.requestFocusFromTouch();
		InputMethodManager mgr = (InputMethodManager) et.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public static void browse(Context context, String url) {
		try {
			if (Helpers.empty(url)) {
				Dbg.e("why do you try to open empty link?");
				return;
			}
			Dbg.e("link: " + url);
			
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			
			Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
			context.startActivity(i);
		} catch (Exception e) {
			Dbg.e(e);
		}
	}
	
	public static void email(Context context, String email) {
		try {
			if (Helpers.empty(email)) {
				Dbg.e("why do you try to send email with no address?");
				return;
			}
			Dbg.e("email: " + email);
			
			Intent i = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to email apps, and EXTRA_EMAIL takes an
			// array of recipients.
			i.setType("message/rfc822");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
			context.startActivity(Intent.createChooser(i, "Send mail..."));	
		} catch (Exception e) {
			Dbg.e(e);
		}
	}
	
	public static void dial(Context context, String phone) {
		try {
			// Only null is rejected here; an empty string still builds a bare tel: URI and starts
			// the intent.
			if (phone == null) {
				Dbg.e("no number to dial");
				return;
			}
			Dbg.e("dial: " + phone);
			Dbg.d("Calling: " + phone);
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
	        callIntent.setData(Uri.parse("tel:" + phone));
	        context.startActivity(callIntent);
		} catch (Exception e) {
			Dbg.e(e);
		}
	}
	
	public static void navigate(Context context, double saddrLat, double saddrLng, double daddLat, double daddLng) {
		String uri = "http://maps.google.com/maps?saddr=" + saddrLat + "," + saddrLng + "&daddr=" + daddLat + "," + daddLng;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(uri));
		// This flag is needed when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void navigate(Context context, double daddLat, double daddLng) {
		String uri = "http://maps.google.com/maps?daddr=" + daddLat + "," + daddLng;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
