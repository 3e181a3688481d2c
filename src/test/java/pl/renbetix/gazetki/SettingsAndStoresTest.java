/*
 * Checks settings rules and the app's stores of seen offers and observed chains, each test on a
 * freshly reset device with the sample index parsed.
 */
package pl.renbetix.gazetki;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.renbetix.gazetki.model.Chain;
import pl.renbetix.gazetki.model.Index;

/** The settings' rules and the app's seen and observed stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndStoresTest {
    App app;
    Index index;

    @Before public void device() throws Exception {
        app = Env.device();
        index = Env.sample();
    }

    @Test public void storedSortsCountOnlyWhileRememberSortIsOn() {
        Settings s = Settings.i();
        s.setChainsSort('N');
        s.setOffersSort('A');
        // While remember-sort is off the getters ignore stored values, reading A for chains and N
        // for offers; turning it on reveals the stored N and A, and the never-set my-chains sort
        // reads A.
        assertEquals('A', s.getChainsSort());
        assertEquals('N', s.getOffersSort());
        s.setRememberSort(true);
        assertEquals('N', s.getChainsSort());
        assertEquals('A', s.getOffersSort());
        assertEquals('A', s.getMyChainsSort());
    }

    @Test public void locationIgnoresZeroFixAndUnreadableValues() {
        Settings s = Settings.i();
        assertFalse(s.hasLocation());
        s.setLocationX(52.23, 21.01);
        // A 0,0 fix is ignored, so the earlier coordinates survive.
        s.setLocationX(0, 0);
        assertTrue(s.hasLocation());
        assertEquals(52.23, s.getLatitude(), 0);
        // Written straight to the preferences with commit so the read below sees it; an
        // unparseable latitude reads as 0 and means no location.
        s.sp.edit().putString("latitude", "north").commit();
        assertEquals(0, s.getLatitude(), 0);
        assertFalse(s.hasLocation());
        s.setOffersNotifyShown();
        // Clearing the location also resets the offers-notify-shown flag.
        s.clearLocation();
        assertFalse(s.wasOffersNotifyShown());
    }

    @Test public void markAllAsSeenReplacesEarlierMarksWithTheIndexAndChainsLastIds() {
        app.markAsSeen("old", "x1");
        // Earlier marks are replaced: offers of the index and each chain's last id are marked, an
        // empty last id is not.
        app.markAllAssSeen(index);
        assertFalse(app.isOfferSeen("old", "x1"));
        assertTrue(app.isOfferSeen("beta", "b1"));
        assertTrue(app.isOfferSeen("alfa", "a4"));
        assertFalse(app.isOfferSeen("delta", ""));
    }

    @Test public void observedChainsAreKeptWholeAndRemoved() {
        app.observeChain(index.getChain("beta"));
        // Observing twice keeps one entry, stored with its title and offer count.
        app.observeChain(index.getChain("beta"));
        assertEquals(1, app.countObservedChains());
        Chain kept = app.getObservedChains().get(0);
        assertEquals("Market Beta", kept.getTitle());
        assertEquals(2, kept.getOffersCount());
        assertEquals("beta", app.getObservedChain("beta").getId());
        app.unobserveChain(index.getChain("beta"));
        assertFalse(app.isChainObserver("beta"));
        assertEquals(0, app.getObservedChains().size());
    }
}
