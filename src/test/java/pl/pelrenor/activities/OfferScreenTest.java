/*
 * Runs the leaflet screen under Robolectric with native graphics, so page images decode with their
 * real pixel sizes. Each test gets a fresh device and closes its activities afterwards. open()
 * taps a row of the offers tab and starts the OfferActivity_ that the tap launched; pageWidth
 * waits for a page image; answer presses a dialog button and runs what that posts to the main
 * looper. downloaded() writes a partly downloaded alfa leaflet to disk, for the downloads tab and
 * for offline reading.
 */
package pl.pelrenor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.pelrenor.activities.Screens.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.Constants;
import pl.renbetix.gazetki.DownService;
import pl.renbetix.gazetki.Env;
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Offer;

/** Reading, downloading, offline reading and sharing a leaflet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfferScreenTest {
    App app;

    @Before public void device() throws Exception {
        app = Env.device();
    }

    @After public void close() {
        closeAll();
    }

    /** Opens the leaflet at position of the offers tab, as a tap does. */
    OfferActivity_ open(int position) throws Exception {
        MainActivity_ a = main();
        OffersGridFragment offers = page(a, 2);
        offers.grid.performItemClick(item(offers.grid, position), position, 0);
        // The tap only records the intent, so the activity is started from the next intent the
        // main screen launched.
        return started(OfferActivity_.class, shadowOf(a).getNextStartedActivity());
    }

    /** The width of page position's image once it has come. */
    static int pageWidth(OfferActivity o, int position) throws Exception {
        // Pages in the pager are found by their position tag.
        ImageView image = o.pager.findViewWithTag(position).findViewById(R.id.image);
        // Images load in the background, so this waits until the drawable is set and visible
        // before measuring.
        Env.idleUntil(() -> image.getDrawable() != null && image.getVisibility() == View.VISIBLE);
        return image.getDrawable().getIntrinsicWidth();
    }

    static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Clicking a dialog button can post work to the main looper, so it is run here before the
        // test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A leaflet of the sample index on disk as a download leaves it: pages 1 and 3 of 3. */
    File downloaded() throws Exception {
        Offer offer = Env.sample().getOffer("a1");
        File src = new File(Env.DATA, "pg/v1/data/alfa/a1");
        File folder = DownService.getOfferFolder(app, "alfa", "a1");
        // The ".desc" file holds the leaflet's JSON, which the downloads tab reads to list it.
        FileUtils.writeStringToFile(new File(folder, ".desc"), offer.toJSON(), "UTF-8");
        for (String f : new String[] {"cover.jpg", "m00001.jpg", "m00003.jpg"}) {
            FileUtils.copyFile(new File(src, f), new File(folder, f));
        }
        // Page 2 is left as an empty file, so it counts as not downloaded; this gives the 2 of 3
        // pages seen in j8.
        new File(folder, "m00002.jpg").createNewFile();
        return folder;
    }

    @Test public void j6_readsPagesBySizeSettingWithCounterSeenMarkHelpOnceAndLink() throws Exception {
        // Row 1 is Market Beta's b1, which has three pages; opening it marks it as seen.
        OfferActivity_ o = open(1);
        assertEquals("Market Beta", o.title.getText().toString());
        assertEquals("    1 / 3    ", o.handle.getText().toString());
        assertTrue(app.isOfferSeen("beta", "b1"));
        // At the default size the first page is 480 pixels wide; with small images turned on the
        // same page is 240 wide.
        assertEquals(480, pageWidth(o, 0));
        assertEquals(View.GONE, o.next10.getVisibility());

        o.toLast.performClick();
        assertEquals("    3 / 3    ", o.handle.getText().toString());
        o.toFirst.performClick();
        assertEquals(0, o.pager.getCurrentItem());

        ViewGroup overlay = (ViewGroup) o.findViewById(R.id.overlay);
        // The help overlay shows on the first opening and is dismissed with its OK button;
        // observing the chain then brings up another overlay with its own OK button.
        assertEquals(1, overlay.getChildCount());
        overlay.getChildAt(0).findViewById(R.id.ok).performClick();
        assertEquals(0, overlay.getChildCount());
        o.observe.performClick();
        assertTrue(app.isChainObserver("beta"));
        assertNotNull(overlay.getChildAt(0).findViewById(R.id.ok));
        overlay.getChildAt(0).findViewById(R.id.ok).performClick();

        // On the second page a tap on the overlay opens that page's link with ACTION_VIEW.
        o.pager.setCurrentItem(1);
        overlay.performClick();
        Intent link = shadowOf(o).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.example.com/beta/promocje", link.getDataString());

        Settings.i().setLoadSmall(true);
        closeAll();
        OfferActivity_ small = open(2);
        assertEquals(240, pageWidth(small, 0));
        // No overlay child appears when the second leaflet is opened.
        assertEquals(0, ((ViewGroup) small.findViewById(R.id.overlay)).getChildCount());
    }

    @Test public void j7_downloadsWholeLeafletAndButtonsReadDownloaded() throws Exception {
        // The b1 leaflet shows neither download button; b2 offers a whole-leaflet download.
        OfferActivity_ linked = open(1);
        assertEquals(View.GONE, linked.download.getVisibility());
        assertEquals(View.GONE, linked.download_page.getVisibility());
        closeAll();
        OfferActivity_ o = open(2);
        assertEquals("Pobierz całą gazetkę", o.download.getText().toString());
        o.download.performClick();
        // Starting a download adds a second child to the overlay.
        assertEquals(2, ((ViewGroup) o.findViewById(R.id.overlay)).getChildCount());
        Intent download = shadowOf(o).getNextStartedService();
        assertEquals(DownService.DOWNLOAD, download.getAction());
        // The started service is built and run by hand with start id 1, since Robolectric only
        // records started services.
        ServiceController<DownService> service = Robolectric.buildService(DownService.class, download).create().startCommand(0, 1);
        // Once the service is no longer working on b2, both pages and the cover must be non-empty
        // files and the button must say it was already downloaded.
        Env.idleUntil(() -> !DownService.isOfferWorking(app, "beta", "b2"));
        for (int p = 1; p <= 2; p++) {
            assertTrue(DownService.getOfferPage(app, "beta", "b2", p).length() > 0);
        }
        assertTrue(DownService.getOfferCover(app, "beta", "b2").length() > 0);
        Env.idleUntil(() -> o.download.getText().toString().equals("Gazetka została już pobrana"));
        assertEquals(View.GONE, o.download_page.getVisibility());

        // a leaflet asked for a page the server lacks leaves the queue and holds up no later one
        DownService.addDownload(app, "alfa", "a2", 1, 3, true, "{}");
        DownService.addDownload(app, "alfa", "a3", 1, 2, true, "{}");
        for (int id = 2; id <= 3; id++) {
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, id);
        }
        // The queue must empty even though a2's third page never arrives, and a3's pages after it
        // must still be downloaded.
        Env.idleUntil(() -> DownService.getJobs(app).isEmpty());
        assertEquals(0, DownService.getOfferPage(app, "alfa", "a2", 3).length());
        for (int p = 1; p <= 2; p++) {
            assertTrue(DownService.getOfferPage(app, "alfa", "a3", p).length() > 0);
        }
        // After the queue empties, the downloader is not left paused.
        assertFalse(app.getSharedPreferences("downloader_conf", 0).getBoolean("pause", false));
    }

    @Test public void j8_downloadedTabOpensOfflineOnlyDownloadedPagesDeletesAndReloads() throws Exception {
        // The partial leaflet is written before the main screen opens, so the downloads tab finds
        // it.
        File folder = downloaded();
        MainActivity_ a = main();
        DownloadsGridFragment downloads = page(a, 4);
        assertEquals(Arrays.asList("Sklep Alfa"), names(downloads.grid));
        downloads.grid.performItemClick(item(downloads.grid, 0), 0, 0);
        OfferActivity_ o = started(OfferActivity_.class, shadowOf(a).getNextStartedActivity());
        // Only the two non-empty pages are in the pager, and a dialog reports 2 of 3; the second
        // pager item is still labelled page 3 of 3.
        assertEquals(2, o.pager.getAdapter().getCount());
        assertTrue(o.dates.getText().toString().startsWith("OFERTA OFFLINE"));
        assertEquals("Pobrane zostało 2 z 3 stron.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        o.pager.setCurrentItem(1);
        assertEquals("    3 / 3    ", o.handle.getText().toString());

        downloads.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
        // Reloading the downloads tab starts the service with FORCE_START.
        assertEquals(DownService.FORCE_START, shadowOf(a).getNextStartedService().getAction());

        // Deleting asks for confirmation; after the positive answer the folder goes away in the
        // background and the tab shows its empty view.
        item(downloads.grid, 0).findViewById(R.id.delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Env.idleUntil(() -> !folder.exists() && downloads.grid.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, downloads.nothingHere.getVisibility());

        // A folder with a cover but no ".desc" file is still listed after a reload and can be
        // deleted the same way.
        File undescribed = DownService.getOfferFolder(app, "beta", "b2");
        undescribed.mkdirs();
        new File(undescribed, "cover.jpg").createNewFile();
        downloads.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
        item(downloads.grid, 0).findViewById(R.id.delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Env.idleUntil(() -> !undescribed.exists());
    }

    @Test public void j9_sharesLinkDownloadedFileAndMarkedPage() throws Exception {
        OfferActivity_ o = open(1);
        // Waits for the first page image, so there is a page to share and to mark.
        pageWidth(o, 0);
        o.share.performClick();
        // The negative answer shares a link, and the text must hold the URL of page 1.
        answer(DialogInterface.BUTTON_NEGATIVE);
        Intent link = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains(Constants.getOfferPageUrl("beta", "b1", 1)));

        o.share.performClick();
        // The positive answer opens the painter; saving without a mark only shows a toast.
        answer(DialogInterface.BUTTON_POSITIVE);
        OfferPainter painter = started(OfferPainter.class, shadowOf(o).getNextStartedActivity());
        painter.findViewById(R.id.save_button).performClick();
        assertEquals("Trzeba zaznaczyć przynajmniej jedną ofertę.", ShadowToast.getTextOfLatestToast());
        assertNotNull(((ImageView) painter.findViewById(R.id.image)).getDrawable());
        // A one-stroke gesture from (10, 10) to (60, 80) counts as a mark, so saving shares a
        // decodable image file and closes the painter.
        ArrayList<GesturePoint> points = new ArrayList<>(Arrays.asList(new GesturePoint(10, 10, 0), new GesturePoint(60, 80, 1)));
        Gesture mark = new Gesture();
        mark.addStroke(new GestureStroke(points));
        ((GestureOverlayView) painter.findViewById(R.id.gestures)).setGesture(mark);
        painter.findViewById(R.id.save_button).performClick();
        Intent marked = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File image = new File(((Uri) marked.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertNotNull(BitmapFactory.decodeFile(image.getPath()));
        assertTrue(painter.isFinishing());

        downloaded();
        // Opened offline, the same negative answer shares the downloaded page 1 file instead of a
        // link.
        OfferActivity.showOfflineOffer(o, Env.sample().getOffer("a1"));
        OfferActivity_ offline = started(OfferActivity_.class, shadowOf(o).getNextStartedActivity());
        offline.share.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        Intent file = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(DownService.getOfferPage(app, "alfa", "a1", 1)), file.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
