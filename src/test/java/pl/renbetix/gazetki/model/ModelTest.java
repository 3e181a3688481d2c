/*
 * Checks Offer, Chain and Index on their own: date rules, the dates text, how an index links
 * offers to chains and prio offers, JSON round trips and dissolving groups. It runs without the
 * Robolectric runner; only the index tests read Env's sample file.
 */
package pl.renbetix.gazetki.model;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

import pl.renbetix.gazetki.Env;

/** The offer, chain and index rules the lists rest on, and their JSON form. */
public class ModelTest {

    /**
     * Builds an offer of chain x, writing JSON null for a null start or end and a quoted string
     * otherwise.
     */
    static Offer offer(String from, String to) {
        return Offer.fromJson("{\"c\": \"x\", \"i\": \"1\", \"f\": " + (from == null ? "null" : "\"" + from + "\"")
                + ", \"t\": " + (to == null ? "null" : "\"" + to + "\"") + "}");
    }

    /**
     * Formats today shifted by days as day.month.year without zero padding, adding one because
     * Calendar months start at 0.
     */
    static String dayOffset(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
    }

    @Test public void outdatedOnlyAfterTheLastDayEndsAndUnreadableDatesAreCurrent() {
        // An end of yesterday is outdated but today's is not; an empty end or one in another
        // format counts as current.
        assertTrue(offer(null, dayOffset(-1)).isOutdated());
        assertFalse(offer(null, dayOffset(0)).isOutdated());
        assertFalse(offer(null, "").isOutdated());
        assertFalse(offer(null, "2019-12-31").isOutdated());
    }

    @Test public void datesTextForEachMissingEnd() {
        assertEquals("1.1.2026 - 2.1.2026", offer("1.1.2026", "2.1.2026").getDates());
        assertEquals("od 1.1.2026 do wyczerpania zapasów", offer("1.1.2026", "").getDates());
        assertEquals("do 2.1.2026", offer("", "2.1.2026").getDates());
        assertEquals("do wyczerpania zapasów", offer("", "").getDates());
        // A null start gives the not-given text whatever the end is.
        assertEquals("nie podano", offer(null, "2.1.2026").getDates());
    }

    @Test public void indexLinksOffersToChainsPrioReplacesInLookupAndMapsCategories() throws Exception {
        Index index = Env.sample();
        assertSame(index.getChain("beta"), index.getOffer("b1").getChain());
        assertEquals("Market Beta", index.getOffer("b1").getChainName());
        // The prio offer replaces a4 in lookups, so both calls return the same object.
        assertSame(index.getPrioOffer(0), index.getOffer("a4"));
        assertEquals("3", index.getCatId("Elektronika"));
        assertNull(index.getCatId("Odzież"));

        Index other = Index.fromJson("{\"offers\": [{\"c\": \"nowhere\", \"i\": \"n1\"}],"
                + " \"prio_offers\": [{\"c\": \"nowhere\", \"i\": \"n1\", \"p\": 9}]}");
        // Lookup returns the prio copy with p 9; its chain is absent, so the chain name is empty,
        // and an index without categories has no category ids and no ads.
        assertEquals(9, other.getOffer("n1").getPagesCount());
        assertEquals("", other.getOffer("n1").getChainName());
        assertEquals(0, other.getCatIds().length);
        assertFalse(other.useAds());
    }

    @Test public void offerSurvivesJsonWithItsChain() throws Exception {
        Offer original = Env.sample().getOffer("b1");
        Offer back = Offer.fromJson(original.toJSON());
        assertEquals("beta", back.getChainId());
        assertEquals("b1", back.getId());
        assertEquals(3, back.getPagesCount());
        assertEquals("www.example.com/beta/promocje", back.getUrl());
        assertEquals("Market Beta", back.getChainName());
        assertEquals("beta", back.getChain().getId());
        assertArrayEquals(new String[] {"1", "2"}, back.getChain().getCategories());
    }

    @Test public void expandingOrCollapsingDissolvesAGroup() throws Exception {
        Index index = Env.sample();
        Offer head = index.getOffer("a1");
        // Adding itself and a2 gives the head two members; expanding the head dissolves the group
        // and marks a2 expanded.
        head.addOffer(head);
        head.addOffer(index.getOffer("a2"));
        assertEquals(2, head.groupCount());
        head.setExpanded(true);
        assertFalse(head.isGroup());
        assertTrue(index.getOffer("a2").isExpanded());
    }
}
