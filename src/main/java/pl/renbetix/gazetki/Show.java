/*
 * Static helpers for user feedback: short and long toasts, OK-only error and info dialogs, a
 * yes/no dialog, and chooser intents that open the app's market page, share a text recommendation
 * or compose an email. Every toast and dialog method returns silently when the context is null.
 * The three intent helpers catch any exception and log it; playRate and share also show a short
 * toast. Each intent helper records a PgStats event only after its chooser has started.
 */
package pl.renbetix.gazetki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.widget.Toast;

import com.syrafen.common.Dbg;

import pl.renbetix.gazetki.app.R;

public final class Show {

	/**
	 * Callbacks for yesNo; the matching method runs after its button has dismissed the dialog.
	 */
	public static interface YesNoListener {
		
		public void yesClicked();
		public void noClicked();
	}
	
	/**
	 * Callback for the info overload that takes a listener; it runs after the OK button has
	 * dismissed the dialog.
	 */
	public static interface OkListener {
		
		public void okClicked();
	}
	
	/**
	 * A null context is ignored instead of reaching Toast.makeText.
	 */
	public static void toastShort(Context ctx, String text) {
		if (ctx == null) return;
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}
	public static void toastLong(Context ctx, String text) {
		if (ctx == null) return;
		Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
	}
	/**
	 * Error dialog without a title. It is cancelable, so the back key closes it as well as OK.
	 */
	public static void error(Context ctx, String msg) {
		if (ctx == null) return;
		new AlertDialog.Builder(ctx)
		.setMessage(msg)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setCancelable(true)
		.create()
		.show();
	}
	public static void error(Context ctx, String title, String msg) {
		if (ctx == null) return;
		new AlertDialog.Builder(ctx)
		.setTitle(title)
		.setMessage(msg)
		.setCancelable(true)
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.create()
		.show();
	}

	public static void info(Context ctx, String title, String msg) {
		if (ctx == null) return;
		new AlertDialog.Builder(ctx)
		.setTitle(title)
		.setMessage(msg)
		.setCancelable(true)
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setIcon(android.R.drawable.ic_dialog_info)
		.create()
		.show();
	}
	
	/**
	 * okClicked runs only from the OK button. Closing the cancelable dialog with the back key
	 * skips the listener.
	 */
	public static void info(Context ctx, String title, String msg, final OkListener listener) {
		if (ctx == null) return;
		new AlertDialog.Builder(ctx)
		.setTitle(title)
		.setMessage(msg)
		.setCancelable(true)
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.okClicked();
			}
		})
		.setIcon(android.R.drawable.ic_dialog_info)
		.create()
		.show();
	}

	/**
	 * Not cancelable, so the back key cannot close it and the user must pick a button. That button
	 * dismisses the dialog and then calls the matching listener method.
	 */
	public static void yesNo(Context ctx, String title, String msg, final YesNoListener listener) {
		if (ctx == null) return;
		new AlertDialog.Builder(ctx)
		.setTitle(title)
		.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.yesClicked();
			}
		})
		.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.noClicked();
			}
		})
		.setIcon(android.R.drawable.ic_dialog_dialer)
		.create()
		.show();
	}


	/**
	 * Builds a market URI from the package name and opens it through a chooser. If no activity
	 * accepts it, the exception is caught and a toast is shown.
	 */
	public static void playRate(Activity ctx) {
		try {
			Intent i = new Intent(	Intent.ACTION_VIEW, Uri.parse(	String.format("market://details?id=%s", ctx.getPackageName())));
			ctx.startActivity(Intent.createChooser(i, "Otw\u00f3rz przez..."));
			PgStats.event(ctx.getApplication(), "stats", "app", "rate");
		} catch (Exception e) {
			Dbg.e(e);
			toastShort(ctx, "Ups. Co\u015b posz\u0142o nie tak...");
		}
	}
	
	/**
	 * The cast assumes the activity's Application is App; any other class throws
	 * ClassCastException.
	 */
	private static App app(Activity a) {
		return (App) a.getApplication();
	}
	/**
	 * Text share whose body places App.getAppShareString between two fixed lines of text.
	 */
	public static void share(Activity ctx) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// FLAG_ACTIVITY_NEW_DOCUMENT lets the launched share appear as its own entry in the
			// recents list.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			intent.putExtra(Intent.EXTRA_SUBJECT, String.format("Polecam aplikacj\u0119 %s!", ctx.getString(R.string.app_name)));
			intent.putExtra(Intent.EXTRA_TEXT, "Witam!\n" + app(ctx).getAppShareString() + "\nPozdrawiam\n");
			ctx.startActivity(Intent.createChooser(intent, "Pole\u0107 przez..."));
			PgStats.event(ctx.getApplication(), "stats", "app", "share");
		} catch (Exception e) {
			Dbg.e(e);
			toastShort(ctx, "Ups. Co\u015b posz\u0142o nie tak...");
		}
	}

	/**
	 * The message/rfc822 type steers the chooser toward email apps. Failures are only logged, with
	 * no toast, unlike playRate and share.
	 */
	public static void emailUs(FragmentActivity ctx) {
		try {
			ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(ctx);
			
			builder.setType("message/rfc822");
			builder.addEmailTo(ctx.getString(R.string.app_email));
			builder.setSubject(ctx.getString(R.string.app_name));
			
			builder.setChooserTitle("Wy\u015blij przez");
			builder.startChooser();
			
			PgStats.event(app(ctx), "stats", "app", "mail");
		} catch (Exception e) {
			Dbg.e(e);
		}
	}

	
}
