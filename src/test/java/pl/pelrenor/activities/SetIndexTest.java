/*
 * Checks how MainActivity_ builds its offer and chain lists from one hand-written index. Each test
 * starts from a fresh device and main screen with INDEX loaded into both orgIndex and setIndex,
 * then changes a setting, sort, query or category and compares the lists through ids(); closeAll
 * afterwards stops the screen.
 */
package pl.pelrenor.activities;

import static org.junit.Assert.*;
import static pl.pelrenor.activities.Screens.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.Env;
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.model.Index;
import pl.renbetix.gazetki.model.Offer;

/** How MainActivity.setIndex builds the lists from an index. */
@RunWith(RobolectricTestRunner.class)
public class SetIndexTest {
    /**
     * Chain A's first four offers form a run, C has a run of two, O1 of chain B ends on a past
     * day, chain E has no offers, and C's li value C9 names no offer in the index.
     */
    static final String INDEX = "{\"cats\": {\"f\": \"Food\", \"g\": \"Garden\", \"h\": \"Home\"},"
            + " \"chains\": ["
            + "{\"i\": \"A\", \"t\": \"Alfa\", \"cs\": [\"f\"], \"o\": 5, \"it\": 1, \"li\": \"A5\"},"
            + "{\"i\": \"B\", \"t\": \"Beta\", \"cs\": [\"g\"], \"o\": 2, \"it\": 2, \"li\": \"B1\"},"
            + "{\"i\": \"C\", \"t\": \"Cee\", \"cs\": [\"f\", \"g\"], \"o\": 3, \"it\": 3, \"li\": \"C9\"},"
            + "{\"i\": \"E\", \"t\": \"Aaa\", \"cs\": [\"h\"], \"o\": 0, \"it\": 4, \"li\": \"\"}],"
            + " \"offers\": ["
            + "{\"c\": \"A\", \"i\": \"A1\", \"it\": 10}, {\"c\": \"A\", \"i\": \"A2\", \"it\": 9},"
            + "{\"c\": \"A\", \"i\": \"A3\", \"it\": 8}, {\"c\": \"A\", \"i\": \"A4\", \"it\": 7},"
            + "{\"c\": \"B\", \"i\": \"B1\", \"it\": 6}, {\"c\": \"A\", \"i\": \"A5\", \"it\": 5},"
            + "{\"c\": \"C\", \"i\": \"C1\", \"it\": 4}, {\"c\": \"C\", \"i\": \"C2\", \"it\": 3},"
            + "{\"c\": \"B\", \"i\": \"O1\", \"t\": \"1.1.2000\", \"it\": 2}],"
            + " \"prio_offers\": [{\"c\": \"C\", \"i\": \"P1\", \"it\": 0}]}";

    App app;
    MainActivity_ a;

    /**
     * orgIndex matters too: in aRunRightAfterAGroupFoldsToo only the changed orgIndex followed by
     * setCategory produces the longer C run.
     */
    @Before public void loaded() throws Exception {
        app = Env.device();
        a = main();
        a.orgIndex = Index.fromJson(INDEX);
        a.setIndex(Index.fromJson(INDEX));
    }

    @After public void close() {
        closeAll();
    }

    /**
     * Joins offer ids, adding the group count to a group's head, as in A1(4).
     */
    static String ids(List<Offer> offers) {
        return offers.stream().map(o -> o.getId() + (o.isGroup() ? "(" + o.groupCount() + ")" : ""))
                .collect(Collectors.joining(","));
    }

    /**
     * With old offers hidden O1 is left out; the four A offers fold but the two C offers do not,
     * and Aaa, whose chain has no offers, ends the chain list.
     */
    @Test public void prioFirstRunsOfThreeFoldRunsOfTwoStayOutdatedHiddenEmptyChainsLast() {
        assertEquals("P1,A1(4),B1,A5,C1,C2", ids(a.getAllOffers()));
        assertEquals("Alfa,Beta,Cee,Aaa", a.getAllChains().stream().map(c -> c.getTitle()).collect(Collectors.joining(",")));
        Settings.i().setOldInvisible(false);
        a.updateData();
        assertEquals("P1,A1(4),B1,A5,C1,C2,O1", ids(a.getAllOffers()));
    }

    @Test public void nameSortPutsOutdatedOffersLast() {
        Settings.i().setOldInvisible(false);
        // Sorted by name, all five A offers meet and fold into A1(5), and outdated O1 moves past
        // C2 instead of staying beside B1.
        a.setOffersSort(MainActivity.ORDER_ALPHA);
        assertEquals("P1,A1(5),B1,C1,C2,O1", ids(a.getAllOffers()));
    }

    @Test public void aRunRightAfterAGroupFoldsToo() {
        // Adds C3 so C's run is three long; under category f B1 drops out, A's run grows to five,
        // and the C run right after it folds too.
        a.orgIndex = Index.fromJson(INDEX.replace("{\"c\": \"B\", \"i\": \"O1\"",
                "{\"c\": \"C\", \"i\": \"C3\", \"it\": 3}, {\"c\": \"B\", \"i\": \"O1\""));
        a.setCategory("f");
        assertEquals("P1,A1(5),C1(3)", ids(a.getAllOffers()));
    }

    @Test public void outdatedAndChainsLastIdsMissingFromTheIndexAreMarkedSeen() {
        // A5 is A's li value but still in the index, so unlike C9 it stays unseen.
        assertTrue(app.isOfferSeen("B", "O1"));
        assertTrue(app.isOfferSeen("C", "C9"));
        assertFalse(app.isOfferSeen("A", "A1"));
        assertFalse(app.isOfferSeen("A", "A5"));
    }

    @Test public void queryMatchesChainNamesAndCategoryMatchesChainCategories() {
        a.setQuery("ET");
        assertEquals("B1", ids(a.getAllOffers()));
        assertEquals("Beta", a.getAllChains().get(0).getTitle());
        a.setQuery("");
        a.setCategory("f");
        assertEquals("P1,A1(5),C1,C2", ids(a.getAllOffers()));
        assertEquals(2, a.getAllChains().size());
    }
}
