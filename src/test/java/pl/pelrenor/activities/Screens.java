package pl.pelrenor.activities;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.renbetix.gazetki.Env;
import pl.renbetix.gazetki.app.R;

/** Starts the app's screens as the device does and reads what they show. */
final class Screens {
    static final List<ActivityController<?>> open = new ArrayList<>();

    /** The launcher activity, set up and resumed, with the index loaded (or failed). */
    static MainActivity_ main() throws Exception {
        ActivityController<MainActivity_> c = Robolectric.buildActivity(MainActivity_.class).setup();
        open.add(c);
        MainActivity_ a = c.get();
        Env.idleUntil(() -> !a.isLoading());
        return a;
    }

    static <T extends android.app.Activity> T started(Class<T> cls, android.content.Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        open.add(c);
        return c.get();
    }

    /** Pauses and destroys what a test opened, so no old screen hears the next test's events. */
    static void closeAll() {
        for (ActivityController<?> c : open) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        open.clear();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivity a, int position) {
        a.pager.setCurrentItem(position);
        a.getSupportFragmentManager().executePendingTransactions();
        return (T) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static MenuFragment menu(MainActivity a) {
        return a.menu;
    }

    /** The cell the list or grid shows at position. */
    static View item(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The chain names the list or grid shows, in order. */
    static List<String> names(AbsListView list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            r.add(text(item(list, i), R.id.chainName));
        }
        return r;
    }
}
