/*
 * Tests when RateDialog pops up and what "don't show again" does. Both tests use the preferences
 * from RateDialog.getPreferences, where per-mode popup_time keys hold when each kind's clock
 * started. due() sets a mode on a new dialog and calls its private setMode and shouldPopup by
 * reflection, so timing can be checked without showing anything. The first test drives the real
 * popup from the main screen, recreates the activity and ticks "don't show again"; the second
 * moves the stored times back by whole days around the limits in its name.
 */
package pl.pelrenor.activities;

import static org.junit.Assert.*;
import static pl.pelrenor.activities.Screens.*;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.Env;
import pl.renbetix.gazetki.app.R;

/** The rate or share popup: when it is due, and "don't show again". */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    App app;
    SharedPreferences prefs;

    @Before public void device() throws Exception {
        app = Env.device();
        prefs = RateDialog.getPreferences(app);
    }

    @After public void close() {
        closeAll();
    }

    static RateDialog shown(MainActivity a) {
        // Runs the pending fragment transactions first, so a dialog shown just before can be found
        // by its tag.
        a.getSupportFragmentManager().executePendingTransactions();
        return (RateDialog) a.getSupportFragmentManager().findFragmentByTag("fragment_rate_app");
    }

    /** Whether a dialog of the given mode would pop up now. */
    boolean due(int mode) throws Exception {
        RateDialog d = new RateDialog();
        Method setMode = RateDialog.class.getDeclaredMethod("setMode", int.class);
        setMode.setAccessible(true);
        // A fresh dialog per call, so no mode is left over from an earlier check.
        setMode.invoke(d, mode);
        Method should = RateDialog.class.getDeclaredMethod("shouldPopup", SharedPreferences.class);
        should.setAccessible(true);
        return (Boolean) should.invoke(d, prefs);
    }

    static String title(RateDialog dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test public void j12_duePopupShowsKeepsItsKindOnRecreateAndDontShowAgainSticks() throws Exception {
        // The mode 0 clock is started now and the mode 1 clock at 0, so only mode 1, titled
        // "Powiadom znajomych" here, can be due.
        prefs.edit().putLong("popup_time_0", System.currentTimeMillis()).putLong("popup_time_1", 0).commit();
        MainActivity_ a = main();
        // mainAction is called at most 64 times, stopping as soon as a dialog is showing.
        for (int i = 0; i < 64 && shown(a) == null; i++) RateDialog.mainAction(a);
        assertEquals("Powiadom znajomych", title(shown(a)));
        // The last controller opened is the main screen's; after recreate the restored dialog must
        // keep its kind.
        ActivityController<?> controller = open.get(open.size() - 1);
        controller.recreate();
        RateDialog dialog = shown((MainActivity) controller.get());
        assertEquals("Powiadom znajomych", title(dialog));

        ((android.widget.CheckBox) dialog.getView().findViewById(R.id.nomore)).setChecked(true);
        dialog.dismiss();
        // Ticking the box and dismissing stores the flag in the background, so the test waits for
        // it.
        Env.idleUntil(() -> prefs.getBoolean("show_no_more_01_1", false));
        // Resetting the mode 1 clock to 0 would make it due again, but the stored flag keeps
        // due(1) false.
        prefs.edit().putLong("popup_time_1", 0).commit();
        assertFalse(due(1));
    }

    @Test public void firstCheckStartsTheClockThenRateAfter12DaysShareAfter7() throws Exception {
        // With no time stored, the first check returns false and stores the current time.
        assertFalse(due(0));
        assertTrue(prefs.getLong("popup_time_0", -1) > 0);
        long now = System.currentTimeMillis();
        // At 11 days mode 0 is not due; at 8 days mode 1 is.
        prefs.edit().putLong("popup_time_0", now - 11 * DAY).putLong("popup_time_1", now - 8 * DAY).commit();
        assertFalse(due(0));
        assertTrue(due(1));
        // 12 days plus 1000 ms is 1,036,801,000 ms ago, just past the limit, so mode 0 is now due.
        prefs.edit().putLong("popup_time_0", now - 12 * DAY - 1000).commit();
        assertTrue(due(0));
    }
}
