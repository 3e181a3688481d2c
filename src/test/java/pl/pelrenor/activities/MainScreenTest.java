/*
 * Runs the main screen under Robolectric against a local sample index: each test gets a fresh
 * device from Env.device() and closes every opened activity afterwards through closeAll(). The
 * statically imported Screens helpers start MainActivity_ and reach its tab fragments by pager
 * position, where 0 is observed chains, 1 is chains, 2 is offers and 3 is offers for me; they also
 * reach the drawer menu and list rows. Lists are checked as the titles shown in each row. The
 * unreachable helper swaps the static index URL for one on a closed local port, so a test can make
 * loading fail and then recover from it.
 */
package pl.pelrenor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.pelrenor.activities.Screens.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.ads.AdView;
import com.syrafen.common.Dbg;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.Constants;
import pl.renbetix.gazetki.Env;
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.app.R;

/** The main screen's jobs: index, lists and their rules, filters, sorts, observing, drawer, ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set anew before each test, so no test depends on another's observed chains or seen offers.
     */
    App app;

    @Before public void device() throws Exception {
        app = Env.device();
    }

    @After public void close() {
        closeAll();
    }

    /**
     * Lets the lambdas passed to unreachable throw checked exceptions, which Runnable would not
     * allow.
     */
    interface Load {
        void run() throws Exception;
    }

    /** Runs load with the index on a port where no server listens. */
    static void unreachable(Load load) throws Exception {
        // Constants.INDEX_URL is a static shared by every test, so its value is saved here to be
        // put back later.
        String indexUrl = Constants.INDEX_URL;
        // Port 0 asks the system for a free port; the socket closes at the end of this block, so
        // nothing listens there and a connection to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            Constants.INDEX_URL = "http://127.0.0.1:" + s.getLocalPort() + "/pg/v1/api/all.gif";
        }
        // The finally restores the URL even when load throws, so a failing test does not leave
        // later tests pointed at the dead port.
        try {
            load.run();
        } finally {
            Constants.INDEX_URL = indexUrl;
        }
    }

    @Test public void j1_listsTheIndexShowsErrorWhenServerIsDownAndReloadsFromMenu() throws Exception {
        // A one-element array, because the lambda cannot assign to a local variable.
        MainActivity_[] started = new MainActivity_[1];
        unreachable(() -> started[0] = main());
        MainActivity_ a = started[0];
        // Position 2 is the offers tab.
        OffersGridFragment offers = page(a, 2);
        assertEquals(View.VISIBLE, offers.nothingHere.getVisibility());
        assertEquals("Nie udało się pobrać listy gazetek", offers.text1.getText().toString());
        assertEquals("Błąd: Nie udało się połączyć z serwerem.", offers.text3.getText().toString());
        // A query is set while the connectivity broadcast is handled and then cleared; the wait is
        // for the load error to be gone after the broadcast.
        a.setQuery("beta");
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Env.idleUntil(() -> a.getLoadError() == null);
        a.setQuery(null);

        // Reloading from the tab's menu with the server reachable again must fill the grid and
        // hide the empty view.
        offers.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
        Env.idleUntil(a::isLoaded);
        assertEquals(View.GONE, offers.nothingHere.getVisibility());
        // Four grouped offers; the third alfa leaflet is folded into the last row, as j2 shows by
        // expanding it.
        assertEquals(Arrays.asList("Sklep Alfa", "Market Beta", "Market Beta", "Sklep Alfa"), names(offers.grid));
        assertEquals("16.12.2026 - 31.12.2099", text(item(offers.grid, 0), R.id.dates));
        ChainsGridFragment chains = page(a, 1);
        assertEquals(4, chains.list.getCount());
        assertEquals(Arrays.asList("Dom Gamma", "Market Beta", "Sklep Alfa", "Elektro Delta"), names(chains.list));

        // Reloading from the tab for me while unreachable must report the error on that tab and
        // also on the observed tab, which shows the chain-list message.
        MyOffersGridFragment mine = page(a, 3);
        unreachable(() -> {
            mine.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
            Env.idleUntil(() -> a.getLoadError() != null);
        });
        assertEquals("Nie udało się pobrać listy gazetek", mine.text1.getText().toString());
        ObservedChainsGridFragment observed = page(a, 0);
        assertEquals("Nie udało się pobrać listy sklepów", observed.text1.getText().toString());
    }

    @Test public void j2_groupsExpandOutdatedShowByChainShowAllAndBackKey() throws Exception {
        MainActivity_ a = main();
        OffersGridFragment offers = page(a, 2);
        // The last row is a group of three leaflets; clicking it expands them into three rows in
        // place, giving six.
        assertEquals("3", text(item(offers.grid, 3), R.id.group));
        offers.grid.performItemClick(item(offers.grid, 3), 3, 0);
        assertEquals(Arrays.asList("Sklep Alfa", "Market Beta", "Market Beta", "Sklep Alfa", "Sklep Alfa", "Sklep Alfa"),
                names(offers.grid));
        assertEquals(Arrays.asList("a4", "b1", "b2", "a1", "a2", "a3"), a.getAllOffers().stream().map(o -> o.getId()).toList());

        ((CheckBox) menu(a).dontShowOld).setChecked(false);
        assertEquals(5, offers.grid.getAdapter().getCount());
        assertEquals("Dom Gamma", text(item(offers.grid, 4), R.id.chainName));
        assertEquals(View.VISIBLE, item(offers.grid, 4).findViewById(R.id.unavailable).getVisibility());

        ChainsGridFragment chains = page(a, 1);
        // Elektro Delta has no current leaflet, so its row shows a toast and does not switch tabs.
        item(chains.list, 3).performClick();
        Env.idleUntil(() -> true);
        assertEquals("Niestety Elektro Delta nie ma aktualnych gazetek...", ShadowToast.getTextOfLatestToast());
        // Tapping Market Beta switches to the offers tab filtered to that chain: its two leaflets
        // plus a last row offering to show all, three in total.
        item(chains.list, 1).performClick();
        Env.idleUntil(() -> a.pager.getCurrentItem() == 2);
        assertEquals(Arrays.asList("Market Beta", "Market Beta"), a.getAllOffers().stream().map(o -> o.getChainName()).toList());
        assertEquals(3, offers.grid.getAdapter().getCount());
        assertEquals("Pokaż wszystkie", text(item(offers.grid, 2), R.id.dates));

        // Category position 1 narrows the chains to two.
        a.onNavigationItemSelected(1, 0);
        assertEquals(2, a.getAllChains().size());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Each back press undoes one step: first the category (chains back to four, offers still
        // filtered to two), then the chain filter (five offers, outdated ones still shown).
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(4, a.getAllChains().size());
        assertEquals(2, a.getAllOffers().size());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(5, a.getAllOffers().size());
        // With nothing left to undo, back only shows the exit hint and the activity keeps running;
        // a full down and up pair right after it finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Aby wyjść, naciśnij wstecz jeszcze raz", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(back);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test public void j3_searchBoxCategoryListAndDrawerFilterPane() throws Exception {
        MainActivity_ a = main();
        a.setQuery("beta");
        // The query matches both beta leaflets through their chain id.
        assertEquals(Arrays.asList("beta", "beta"), a.getAllOffers().stream().map(o -> o.getChainId()).toList());
        a.setQuery(null);
        // The category is looked up by its label, so the test does not depend on the list order.
        a.onNavigationItemSelected(a.catList.getPosition("Elektronika"), 0);
        assertEquals(1, a.getAllChains().size());
        assertEquals("Elektro Delta", a.getAllChains().get(0).getTitle());
        a.onNavigationItemSelected(0, 0);
        assertEquals(4, a.getAllChains().size());

        MenuFragment menu = menu(a);
        // The first click opens the drawer filter pane and the last one closes it again.
        menu.filter.performClick();
        menu.queryField.setText("alfa");
        // Alfa's four leaflets come back as a single grouped entry.
        assertEquals(1, a.getAllOffers().size());
        assertEquals(4, a.getAllOffers().get(0).groupCount());
        // The "all" box is the last child; the home box is found by its tag of 2, since its
        // position is not fixed.
        CheckBox home = null, all = (CheckBox) menu.categories.getChildAt(menu.categories.getChildCount() - 1);
        for (int i = 0; i < menu.categories.getChildCount(); i++) {
            if ("2".equals(menu.categories.getChildAt(i).getTag())) home = (CheckBox) menu.categories.getChildAt(i);
        }
        home.setChecked(true);
        // Query alfa plus category 2 matches nothing; clearing the query leaves the two chains of
        // that category.
        assertEquals(0, a.getAllOffers().size());
        menu.queryField.setText("");
        assertEquals(Arrays.asList("Dom Gamma", "Market Beta"), a.getAllChains().stream().map(c -> c.getTitle()).toList());
        all.setChecked(true);
        assertEquals(4, a.getAllChains().size());
        menu.filter.performClick();
        assertEquals(View.GONE, menu.filterPane.getVisibility());
    }

    @Test public void j4_sortsViewModesRememberedSortAndStartTab() throws Exception {
        MainActivity_ a = main();
        ChainsGridFragment chains = page(a, 1);
        // Sorting by time reorders the chains list on the chains tab.
        chains.onOptionsItemSelected(new RoboMenuItem(R.id.sort_time));
        assertEquals(Arrays.asList("Sklep Alfa", "Market Beta", "Dom Gamma", "Elektro Delta"), names(chains.list));
        ObservedChainsGridFragment observed = page(a, 0);
        // The view mode chosen on the observed tab also switches the chains tab to the grid, and
        // choosing a list on the offers tab also switches the tab for me.
        observed.onOptionsItemSelected(new RoboMenuItem(R.id.view_grid));
        assertEquals(View.VISIBLE, chains.grid.getVisibility());
        assertEquals(View.GONE, chains.list.getVisibility());
        OffersGridFragment offers = page(a, 2);
        offers.onOptionsItemSelected(new RoboMenuItem(R.id.view_list));
        assertEquals(View.VISIBLE, offers.list.getVisibility());
        assertEquals(4, offers.list.getAdapter().getCount());
        MyOffersGridFragment mine = page(a, 3);
        assertEquals(View.VISIBLE, mine.list.getVisibility());

        // Marks the chains tab as the start tab; the drawer then shows an icon next to chains and
        // none next to offers.
        chains.onOptionsItemSelected(new RoboMenuItem(R.id.start));
        assertNotNull(menu(a).chains.getCompoundDrawables()[0]);
        assertNull(menu(a).offers.getCompoundDrawables()[0]);
        // With remember sort on, the time sort chosen next must survive closing and reopening,
        // together with the start tab.
        menu(a).rememberSort.setChecked(true);
        chains.onOptionsItemSelected(new RoboMenuItem(R.id.sort_time));
        closeAll();
        MainActivity_ b = main();
        assertEquals(1, b.pager.getCurrentItem());
        assertEquals('N', b.getChainsSort());
        assertEquals("Sklep Alfa", b.getAllChains().get(0).getTitle());
        // A long click on the observed entry makes it the default mode in Settings.
        menu(b).observed.performLongClick();
        assertEquals(MainActivity.MODE_OBSERVED, Settings.i().getDefMode());
    }

    @Test public void j5_starObservesChainForObservedAndForMeTabs() throws Exception {
        MainActivity_ a = main();
        MyOffersGridFragment mine = page(a, 3);
        // With nothing observed, the tab for me shows its empty message and no wait indicator.
        assertEquals(View.GONE, mine.pleaseWait.getVisibility());
        assertEquals("Nie obserwujesz żadnego sklepu.", mine.text1.getText().toString());
        ChainsGridFragment chains = page(a, 1);
        // Starring Market Beta on the chains tab observes that chain, fills the tab for me with
        // its two leaflets and lists it on the observed tab.
        item(chains.list, 1).findViewById(R.id.observe).performClick();
        assertTrue(app.isChainObserver("beta"));
        assertEquals(Arrays.asList("Market Beta", "Market Beta"), names(mine.grid));
        ObservedChainsGridFragment observed = page(a, 0);
        assertEquals(Arrays.asList("Market Beta"), names(observed.list));
        // Starring it again on the observed tab stops observing, emptying both lists.
        item(observed.list, 0).findViewById(R.id.observe).performClick();
        assertEquals(0, a.getMyChains().size());
        assertEquals(0, a.getMyOffers().size());
    }

    @Test public void j11_drawerTabsSettingsSeenPrivacyShareRateMailVersionAndNoNetwork() throws Exception {
        MainActivity_ a = main();
        MenuFragment menu = menu(a);
        menu.chains.performClick();
        assertEquals(1, a.pager.getCurrentItem());
        assertEquals("Sklepy", menu.header_text.getText().toString());
        // Flipping the switch writes the opposite value to Settings at once.
        menu.loadSmall.setChecked(!Settings.i().getLoadSmall());
        assertEquals(menu.loadSmall.isChecked(), Settings.i().getLoadSmall());
        assertEquals("Gazetki 0.1.001", menu.appVersion.getText().toString());

        assertFalse(app.isOfferSeen("beta", "b1"));
        // Marking everything as seen runs in the background, so the test waits for leaflets of
        // both chains to be marked.
        menu.setViewed.performClick();
        Env.idleUntil(() -> app.isOfferSeen("beta", "b1") && app.isOfferSeen("alfa", "a3"));

        menu.privacy.performClick();
        // Pending transactions are run so the privacy fragment can be found by its tag.
        a.getSupportFragmentManager().executePendingTransactions();
        PrivacyFragment privacy = (PrivacyFragment) a.getSupportFragmentManager().findFragmentByTag("privacy");
        assertEquals(Constants.SERVER + "/static/privacy.html", shadowOf(privacy.webView).getLastLoadedUrl());

        menu.share.performClick();
        // Share, rate and mail each start a chooser; the real intent is the one in EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("pl.renbetix.gazetki.app"));
        menu.rate.performClick();
        assertEquals("market://details?id=pl.renbetix.gazetki.app",
                ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        menu.emailUs.performClick();
        assertEquals("kontakt@gazetki.example", ((Intent) shadowOf(a).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With the device offline, a connectivity broadcast must show the no-network notice in the
        // drawer.
        Env.online(false);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Env.idleUntil(() -> menu.no_net.getVisibility() == View.VISIBLE);
    }

    @Test public void j13_adBannerFromIndexKeysAnalyticsHitsAndCrashLog() throws Exception {
        // The sample index on disk is rewritten to carry an ad key before the activity reads it.
        String index = FileUtils.readFileToString(Env.index(), "UTF-8");
        FileUtils.writeStringToFile(Env.index(), index.replace("\"apiv\": \"1\",",
                "\"apiv\": \"1\", \"ads\": {\"adsKey3\": \"main-unit\"},"), "UTF-8");
        MainActivity_ a = main();
        // The banner is added to the ad frame as its first child and stays hidden at first.
        View banner = ((android.view.ViewGroup) a.findViewById(R.id.adFrame)).getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(App.showMainWindowAd());
        assertFalse(App.showFullPageAd());

        // Starting the main screen must have sent a tracker hit whose "&cd" value is main_start.
        assertTrue(app.getPgTracker().hits.stream().anyMatch(h -> "main_start".equals(h.get("&cd"))));
        // An exception passed to Dbg.e must reach the log under the tag checked below.
        Dbg.e(new IllegalStateException("crash"));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(l -> l.throwable instanceof IllegalStateException));
        // File logging is turned on for one call and off again, and that call's exception must
        // then be in the file at Dbg.getFilePath().
        Dbg.setFileDebugabble(true);
        Dbg.e(new IllegalStateException("logged"));
        Dbg.setFileDebugabble(false);
        assertTrue(FileUtils.readFileToString(new File(Dbg.getFilePath()), "UTF-8").contains("IllegalStateException: logged"));
    }
}
