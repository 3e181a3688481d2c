/*
 * Runs the app once to print and photograph its main screen rather than to assert anything. It
 * prepares the device, waits for the index to load, prints the pager's tab titles with the current
 * one bracketed, any load error and one line per row of the visible list or grid, then draws the
 * window into target/main-screen.png. The configured 360 by 640 dp screen sets the picture's size,
 * and native graphics mode makes drawing produce real pixels.
 */
package pl.renbetix.gazetki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.pelrenor.activities.MainActivity_;
import pl.renbetix.gazetki.app.R;

/**
 * The start, not a test: the app in its Robolectric host against the offers stand-in on the
 * sample data. Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        Env.device();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Env.idleUntil(() -> !main.isLoading());
        Thread.sleep(1500);
        // With a condition that already holds, idleUntil skips its loop and idles the main looper
        // exactly once, running whatever was posted during the 1.5 s sleep.
        Env.idleUntil(() -> true);

        ViewPager pager = main.findViewById(R.id.pager);
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.append(i == pager.getCurrentItem() ? " [" : " ").append(pager.getAdapter().getPageTitle(i))
                    .append(i == pager.getCurrentItem() ? "]" : "");
        }
        System.out.println(tabs);
        if (main.getLoadError() != null) System.out.println("Error: " + main.getLoadError());
        // Pager pages are found by the tag FragmentPagerAdapter gives them, built from the pager
        // id and the position.
        View page = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
        for (View v : new View[] {page.findViewById(R.id.grid), page.findViewById(R.id.list)}) {
            // Only the visible one of grid and list is printed; a hidden one is skipped.
            if (v.getVisibility() != View.VISIBLE) continue;
            ListAdapter adapter = ((AbsListView) v).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, (AbsListView) v);
                TextView group = item.findViewById(R.id.group);
                // The group count is appended only for rows whose group label is visible.
                System.out.println("  " + ((TextView) item.findViewById(R.id.chainName)).getText() + " | "
                        + ((TextView) item.findViewById(R.id.dates)).getText()
                        + (group.getVisibility() == View.VISIBLE ? " | " + group.getText() + " gazetki" : ""));
            }
        }

        View root = main.getWindow().getDecorView();
        // Sized from the laid-out decor view, so the picture follows the configured screen size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
