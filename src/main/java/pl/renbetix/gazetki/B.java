/*
 * Static front for the default EventBus. The one-letter methods register, unregister, post, post
 * sticky and remove sticky events; the named helpers each post a fresh instance of one change
 * event. Every call goes to the single process-wide bus, so a post reaches every subscriber
 * registered on EventBus.getDefault().
 */
package pl.renbetix.gazetki;

import org.greenrobot.eventbus.EventBus;

import pl.renbetix.gazetki.model.Chain;

public class B {
    protected final static EventBus BUS = EventBus.getDefault();

    public static void r(Object o) {
        BUS.register(o);
    }

    public static void p(Object o) {
        BUS.post(o);
    }

    /**
     * A sticky event stays on the bus and is handed to later subscribers until unps removes that
     * same object.
     */
    public static void ps(Object o) {
        BUS.postSticky(o);
    }

    public static void unps(Object o) {
        BUS.removeStickyEvent(o);
    }

    public static void u(Object o) {
        BUS.unregister(o);
    }

    private B() {
    }

    public static void chainsViewChanged() {
        BUS.post(new ChainsViewChanged());
    }

    public static void offersViewChanged() {
        BUS.post(new OffersViewChanged());
    }

    public static void indexChanged() {
        BUS.post(new IndexChanged());
    }

    public static void updateOffers() {
        BUS.post(new UpdateOffers());
    }

    public static void categoriesChanged() {
        BUS.post(new CategoriesChanged());
    }

    /**
     * Carries the chain so subscribers know whose offers to show.
     */
    public static void showOffersOf(Chain chain) {
        BUS.post(new ShowOffersOf(chain));
    }

    public static void updateChains() {
        BUS.post(new UpdateChains());
    }

    public static void loadingChanged() {
        BUS.post(new LoadingChanged());
    }

    public static void startPageChanged() {
        BUS.post(new StartPageChanged());
    }
}
