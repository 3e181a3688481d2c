/*
 * Shows a popup that either asks for a store rating or asks the user to share the app, and
 * remembers per kind when it last appeared and whether the user opted out. mainAction picks the
 * kind at random, consults the preferences through shouldPopup, and shows the dialog only when
 * that kind is due. Once the activity exists, onActivityCreated reads the kind back from the
 * arguments, records the display time and fills in the texts and buttons. Rate mode is a two-step
 * conversation: the first answer rewrites the message and rebinds both buttons. On dismissal a
 * ticked checkbox stores the opt-out for the current kind.
 */
package pl.pelrenor.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Random;

import pl.renbetix.gazetki.PgStats;
import pl.renbetix.gazetki.Show;
import pl.renbetix.gazetki.app.R;

/**
 * Popup dialog asking the user either to rate the application in the store
 * (at most every 12 days) or to share it with friends (at most every 7 days).
 * The user can opt out of further popups of the shown kind.
 */
public class RateDialog extends DialogFragment {
	/**
	 * DAY is 86,400,000, which still fits in int arithmetic; the multiples below are computed as
	 * long because DAY is long.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;
	private static final long HOUR = 60 * 60 * 1000;
	private static final long MINUTE = 60 * 1000;
	/**
	 * Both keys get the mode number appended, for example "popup_time_0" for rating and
	 * "popup_time_1" for sharing, so each kind has its own timer and opt-out flag.
	 */
	private static final String LAST_POPUP_TIME = "popup_time_";
	private static final String SHOW_NO_MORE = "show_no_more_01_";
	private static final String MODE = "mode";
	private static final int MODE_RATE = 0;
	private static final int MODE_SHARE = 1;
	private static final long TIME_BETWEEN_RATE = 12 * DAY;
	private static final long TIME_BETWEEN_SHARE = 7 * DAY;
	/**
	 * Set in onActivityCreated; showNoMore(int, boolean) skips writing while it is still null.
	 */
	private Context context;
	private int mode;
	private TextView title, message;
	TextView positive, negative;
	private CheckBox nomore;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.offer_bg);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View dialog = inflater.inflate(R.layout.rate_app, container, false);
		title = (TextView) dialog.findViewById(android.support.v4.R.id.title);
		message = (TextView) dialog.findViewById(R.id.message);
		positive = (TextView) dialog.findViewById(R.id.positive);
		negative = (TextView) dialog.findViewById(R.id.negative);
		nomore = (CheckBox) dialog.findViewById(R.id.nomore);

		// getDialog() is already available here because onCreateDialog runs before onCreateView;
		// back dismisses the dialog, a touch outside does not.
		getDialog().setCancelable(true);
		getDialog().setCanceledOnTouchOutside(false);
		return dialog;
	}

	private void setupRateApp() {
		setTitle("Oceń aplikację");
		setMessage("Czy podoba ci się nasza aplikacja?");

		// Answering yes swaps in a second question: OK opens the rating action, the other button
		// shows a toast, and both close the dialog.
		setPositive("TAK", new Runnable() {
			public void run() {
				setMessage("To świetnie! Będziemy wdzięczni, jeżeli ocenisz " + getString(R.string.app_name) + " na 5 gwiazdek.");
				setPositive("OK!", new Runnable() {
					@Override
					public void run() {
						Show.playRate(getActivity());
						dismiss();
					}
				});
				setNegative("Nie tym razem", new Runnable() {
					@Override
					public void run() {
						notNow();
						dismiss();
					}
				});
			}
		});

		// Answering no turns the dialog into an offer to send feedback by email.
		setNegative("NIE", new Runnable() {
			public void run() {
				setMessage("Podziel się z nami swoimi uwagami, a postaramy się poprawić. Czy chcesz napisać do nas teraz?");
				setPositive("Tak, chcę", new Runnable() {
					@Override
					public void run() {
						Show.emailUs(getActivity());
						dismiss();
					}
				});
				setNegative("Nie, dziękuję", new Runnable() {
					@Override
					public void run() {
						notNow();
						dismiss();
					}
				});
			}
		});
	}

	private void setupShareApp() {
		setTitle("Powiadom znajomych");
		setMessage("Będziemy niezmiernie wdzięczni, jeśli poinformujesz o naszej aplikacji znajomych!");

		setPositive("OK", new Runnable() {
			@Override
			public void run() {
				Show.share(getActivity());
				dismiss();
			}
		});

		setNegative("Innym razem", new Runnable() {
			@Override
			public void run() {
				notNow();
				dismiss();
			}
		});
	}

	private void notNow() {
		Show.toastShort(getActivity(),  "Może innym razem...");
	}

	protected void setTitle(String title) {
		this.title.setText(title);
	}

	protected void setMessage(String message) {
		this.message.setText(message);
		// The messages differ in length, so the layout is requested again for the dialog to
		// resize.
		getView().requestLayout();
	}


	/**
	 * Each call replaces the previous listener, so a button always runs the action set most
	 * recently.
	 */
	protected void setPositive(String text, final Runnable onClick) {
		positive.setText(text);
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClick.run();
			}
		});
	}

	protected void setNegative(String text, final Runnable onClick) {
		negative.setText(text);
		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClick.run();
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// onDismiss also runs when the dialog is cancelled with back, so the opt-out is saved
		// however the dialog closes, for the current mode only.
		if (nomore != null && nomore.isChecked()) {
			showNoMore(mode, true);
		}
		super.onDismiss(dialog);
	}


	private void showNoMore(int mode, boolean val) {
		if (context == null) return;
		getPreferences(context).edit().putBoolean(SHOW_NO_MORE + mode, val).commit();
	}

	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("rate_app_prefs", Context.MODE_PRIVATE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		context = getActivity();
		// The arguments come from setMode, so a dialog recreated after rotation reads the same
		// mode.
		mode = getArguments().getInt(MODE);

		SharedPreferences prefs = getPreferences(getActivity());
		// The time is stamped on every activity creation, including a rebuild after rotation,
		// which restarts that kind's interval.
		updatePopupTime(prefs);

		// Any mode value other than MODE_RATE is treated as sharing.
		if (mode != MODE_RATE) {
			PgStats.hit(getActivity().getApplication(), "share_popup");
			setupShareApp();
		} else {
			PgStats.hit(getActivity().getApplication(), "rate_popup");
			setupRateApp();
		}
	}

	private void updatePopupTime(SharedPreferences prefs) {
		prefs.edit().putLong(LAST_POPUP_TIME + mode, System.currentTimeMillis()).commit();
	}

	public static void mainAction(FragmentActivity activity) {
		SharedPreferences prefs = getPreferences(activity);
		RateDialog dialog = new RateDialog();
		// Only the randomly chosen kind is checked, so if that kind is not due nothing is shown,
		// even when the other kind would be.
		dialog.setMode(new Random().nextBoolean()? MODE_RATE : MODE_SHARE);
		if (!dialog.shouldPopup(prefs)) return;

		dialog.show(activity.getSupportFragmentManager(), "fragment_rate_app");
	}

	/**
	 * The mode is also kept in the arguments, so a dialog rebuilt after rotation shows the same kind.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		Bundle args = new Bundle();
		args.putInt(MODE, mode);
		setArguments(args);
	}

	private boolean shouldPopup(SharedPreferences prefs) {
		if (showNoMore(prefs)) return false;

		long lastPopup = getLastTimePopup(prefs);
		// Example: share last shown at time T can show again from T + 604,800,000 ms, which is
		// seven days.
		long timeDiff = mode == MODE_SHARE ? TIME_BETWEEN_SHARE : TIME_BETWEEN_RATE;
		long lastPopupPlusDiff = lastPopup + timeDiff;

		return System.currentTimeMillis() >= lastPopupPlusDiff;
	}

	private long getLastTimePopup(SharedPreferences prefs) {
		// -1 means never recorded. The first check stores the current time and returns it, so now
		// >= now + interval is false, and a kind first appears only after one full interval.
		long last = prefs.getLong(LAST_POPUP_TIME + mode, -1);
		if (last < 0) {
			last = System.currentTimeMillis();
			updatePopupTime(prefs);
		}
		return last;
	}

	/**
	 * Reads the opt-out flag for the current mode; the two-argument overload writes it.
	 */
	private boolean showNoMore(SharedPreferences prefs) {
		return prefs.getBoolean(SHOW_NO_MORE + mode, false);
	}
}
