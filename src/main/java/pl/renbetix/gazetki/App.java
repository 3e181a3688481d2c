/*
 * Application object that keeps two on-disk preference stores: one of offers already seen, keyed
 * by chain and offer id, and one of observed chains, stored as JSON per chain id. Each store is
 * opened lazily by its loader, which every accessor calls first. At start it creates the settings,
 * crash reporting and the shared image loader. It builds share intents for an offer page as an
 * image or as a link, and caches one analytics tracker per TrackerName. It holds process-wide ad
 * switches and four ad unit keys in static fields, and announces observed-chain changes on the
 * event bus through B.
 */
package pl.renbetix.gazetki;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import com.syrafen.common.AppBase;
import com.syrafen.common.Dbg;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EApplication;
import org.apache.commons.lang3.StringUtils;

import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Chain;
import pl.renbetix.gazetki.model.Index;
import pl.renbetix.gazetki.model.Offer;

@EApplication
public class App extends AppBase {

    /**
     * Both stores stay null until loadSeenOffers or loadObserverChains opens them, so code in this
     * class reaches them only after calling the matching loader.
     */
    SharedPreferences seenOffers;
    SharedPreferences observedChains;

    /**
     * Share footer template with three %s slots, filled by getAppShareString with the app name and
     * then the package name twice.
     */
    String appShare = "\nZainstaluj androidową aplikację %s. Oferty sieci handlowych w Twoim telefonie. Możliwość zapisywania i przeglądania offline! Sprawdź https://play.google.com/store/apps/details?id=%s&rdid=%s\n";

    /**
     * Seen-offer key joins chain and offer with a hyphen, e.g. chain "abc" and offer "12" give
     * "abc-12"; every seen-offer read and write in this class goes through this format.
     */
    private String makeKey(String chain, String offer) {
        return String.format("%s-%s", chain, offer);
    }

    /**
     * Only the key's presence matters; the stored timestamp is not read here.
     */
    public boolean isOfferSeen(String chain, String offer) {
        loadSeenOffers();
        return seenOffers.contains(makeKey(chain, offer));
    }

    /**
     * Stores the current time under the key; apply() writes to disk in the background, but the
     * in-memory preferences hold the new key at once, so an immediate isOfferSeen already returns
     * true.
     */
    public void markAsSeen(String chain, String offer) {
        loadSeenOffers();
        String key = makeKey(chain, offer);
        seenOffers.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /**
     * Batch form: Pair.first is the chain id and Pair.second the offer id. Every pair gets the
     * same timestamp, and all are written through one editor with a single apply(). An empty list
     * applies an editor with no changes.
     */
    public void markAsSeen(List<Pair<String, String>> offers) {
        loadSeenOffers();
        SharedPreferences.Editor editor = seenOffers.edit();
        long tm = System.currentTimeMillis();
        for (Pair<String, String> o : offers) {
            editor.putLong(makeKey(o.first, o.second), tm);
        }
        editor.apply();
    }

    /**
     * Rebuilds the whole seen set from the index, so entries for offers no longer in it are
     * dropped. Each chain's last indexed id is also marked, so that offer counts as seen even when
     * it is absent from the offer list.
     */
    public void markAllAssSeen(Index index) {
        loadSeenOffers();
        SharedPreferences.Editor editor = seenOffers.edit();
        // The editor applies clear() before its puts regardless of call order, so the keys added
        // below survive.
        editor.clear();
        long tm = System.currentTimeMillis();
        for (Offer o : index.getOffers()) {
            editor.putLong(makeKey(o.getChainId(), o.getId()), tm);
        }
        for (Chain c : index.getChains()) {
            String lastId = c.getLastIndexedId();
            // Blank ids (null, empty or whitespace) are skipped, so no key with an empty or null
            // offer part is written.
            if (StringUtils.isNotBlank(lastId)) {
                editor.putLong(makeKey(c.getId(), lastId), tm);
            }
        }
        editor.apply();
        PgStats.event(this, PgStats.CAT, "all_as_seen");
    }

    /**
     * Lazy open. A second open would still be harmless, since the platform returns the same
     * preferences object for the same file name.
     */
    private void loadSeenOffers() {
        if (null != seenOffers) {
            return;
        }
        seenOffers = getSharedPreferences("seen_offers.set", Context.MODE_PRIVATE);
    }

    private void loadObserverChains() {
        if (null != observedChains) {
            return;
        }
        // Each entry maps a chain id to that chain's JSON from Chain.toJSON, so the store holds
        // full chain data, not just ids.
        observedChains = getSharedPreferences("observerd_chains.set", Context.MODE_PRIVATE);
    }

    /**
     * True when the chain id has an entry, whatever its value.
     */
    public boolean isChainObserver(String chainId) {
        loadObserverChains();
        return observedChains.contains(chainId);
    }

    public int countObservedChains() {
        loadObserverChains();
        // One key per observed chain, so the key count is the number of observed chains.
        return observedChains.getAll().size();
    }

    /**
     * Overwrites any earlier entry for the same id, so observing twice leaves one entry with the
     * latest JSON. After saving, it logs the event, shows a short toast and posts ObserverChanged.
     */
    public void observeChain(Chain chain) {
        loadObserverChains();
        observedChains.edit().putString(chain.getId(), chain.toJSON()).apply();
        PgStats.event(this, PgStats.CAT, "observe", chain.getId());
        toast(chain.getTitle() + " - dodano do obserwowanych");
        B.p(new ObserverChanged());
    }

    private void toast(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    public void unobserveChain(Chain chain) {
        loadObserverChains();
        // Removing an id that is not stored changes nothing, yet the event, the toast and the
        // ObserverChanged post still happen.
        observedChains.edit().remove(chain.getId()).apply();
        PgStats.event(this, PgStats.CAT, "unobserve", chain.getId());
        toast(chain.getTitle() + " - usunięto z obserwowanych");
        B.p(new ObserverChanged());
    }

    /**
     * For an id that is not observed, getString yields null and that null is passed to
     * Chain.fromJson.
     */
    public Chain getObservedChain(String id) {
        loadObserverChains();
        return Chain.fromJson(observedChains.getString(id, null));
    }

    /**
     * Order follows the map from getAll, which has no defined order. Values that are not strings
     * are skipped rather than failing.
     */
    public List<Chain> getObservedChains() {
        loadObserverChains();
        List<Chain> r = new ArrayList<>();
        Map<String, ?> all = observedChains.getAll();
        for (String id : all.keySet()) {
            Object o = all.get(id);
            if (o instanceof String) {
                String json = (String) o;
                r.add(Chain.fromJson(json));
            }
        }
        return r;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Settings is created first so that later Settings.i() calls, such as the one in
        // Constants.getOfferPageUrl, find an instance.
        Settings.create(this);
        Fabric.with(this, new Crashlytics(), new Answers());

        // Default options for every display call: cache in memory and on disk, scale exactly to
        // the target view, show the launcher icon while loading and a fallback drawable on
        // failure.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnFail(R.drawable.red_del)
                .showStubImage(R.mipmap.ic_launcher)
                .build();
        // Three loader threads just below normal priority, a weak-reference memory cache with one
        // size per image, and a disk cache capped at 150 files and 50 * 1024 * 1024 = 52,428,800
        // bytes, with MD5-hashed file names.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileCount(150)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator()).build();
        // The ImageLoader singleton must be initialized before any display call; doing it here
        // covers every screen.
        ImageLoader.getInstance().init(config);
    }

    @Override
    protected boolean isDebuggable() {
        return false;
    }

    public boolean isSharing(){ return false;}

    /**
     * With offline true it attaches the stored page image from DownService; with false it sends a
     * text link from Constants.getOfferPageUrl for the same chain, offer and page. Both branches
     * record a share event carrying chain, offer and page. Any exception is only logged, so the
     * caller gets no failure signal.
     */
    public void share(Offer offer, boolean offline, int page) {
        try {
            if (offline) {
                File file = DownService.getOfferPage(this, offer.getChainId(), offer.getId(), page);
                Intent sendIntent = new Intent();
                // NEW_TASK is required because startActivity is called on the application context
                // rather than an activity; the chooser gets the same flag for the same reason.
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("image/*");

                String desc = "Sprawdź załączoną ofertę " + offer.getChainName() + "!\n\n" +
                        getAppShareString() +
                        "\n" +
                        "\n";

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Zobacz...");
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                Intent chooser = Intent.createChooser(sendIntent, "Udostępnij przez");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(chooser);
                PgStats.event(this, PgStats.SHARE, "offline", offer.getChainId() + "  " + offer.getId() + " " + page);
            } else {
                Intent sendIntent = new Intent();
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                // The link points at the small or the large page image, chosen by the load-small
                // setting at call time.
                String link = Constants.getOfferPageUrl(offer.getChainId(), offer.getId(), page);
                String text = String.format("Sprawdź ofertę pod tym linkiem %s", link);
                String opis = text + "\n\n" +
                        getAppShareString() +
                        "\n" +
                        "\n";
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Zobacz...");
                sendIntent.putExtra(Intent.EXTRA_TEXT, opis);
                Intent chooser = Intent.createChooser(sendIntent, "Udostępnij przez");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
                PgStats.event(this, PgStats.SHARE, "link", offer.getChainId() + "  " + offer.getId() + " " + page);
            }
        } catch (Exception ex) {
            Dbg.e(ex);
        }
    }

    /**
     * For a package p.q, the result names the app and carries p.q in both query slots of the
     * template.
     */
    public String getAppShareString() {
        return String.format(appShare, getString(R.string.app_name), getPackageName(), getPackageName());
    }

    /**
     * Same image intent as the offline branch of share(Offer, ...), but for a file the caller
     * already holds, with an extra sign-off line; its share event carries no offer details.
     */
    public void share(File file, Offer offer, int page) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("image/*");

            String desc = "Sprawdź załączoną ofertę " + offer.getChainName() + "!\n\n" +
                    getAppShareString() +
                    "\n" +
                    "\n" +
                    "Pozdrawiam\n";

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Zobacz...");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
            Intent chooser = Intent.createChooser(sendIntent, "Udostępnij przez");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(chooser);
            PgStats.event(this, PgStats.SHARE, "file");
        } catch (Exception ex) {
            Dbg.e(ex);
        }
    }

    /**
     * Selects one of two analytics configurations in getTracker.
     */
    public enum TrackerName {
        PG,
        OFFERS
    }

    /**
     * Filled lazily, with one Tracker per name; only getTracker touches it, under that method's
     * lock.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so two threads asking for the same name at once cannot both create a tracker. A
     * null name is not in the map, matches neither branch, and ends in the
     * IllegalArgumentException.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.PG) {
                t = analytics.newTracker(R.xml.analytics);
            } else if (trackerId == TrackerName.OFFERS) {
                t = analytics.newTracker(R.xml.analytics_offers);
            } else {
                throw new IllegalArgumentException("Unknown tracker");
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public Tracker getPgTracker() {
        return getTracker(TrackerName.PG);
    }

    /**
     * Device ids registered as test devices on every request from getAdRequest.
     */
    private final static String android_tab_s2 = "E15DF8978C423236176A8B211F797974";
    private final static String android_nexus_7x = "AEBAA65E68E6566C00757CB4C17F7713";
    private final static String android_mi2 = "087B9EEB5E1E0AB1042BE64E2C95B1CF";

    /**
     * Process-wide ad switch, false until setAds is called; being static, it falls back to false
     * whenever the process restarts.
     */
    private static boolean ads = false;

    /**
     * Ad unit keys stay null until setAdKey; each show...Ad check treats null or blank as no ad
     * for that slot.
     */
    private static String ad1, ad2, ad3, ad4;

    public static boolean showAds() {
        return ads;
    }

    public static AdRequest getAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice(android_tab_s2);
        builder.addTestDevice(android_nexus_7x);
        builder.addTestDevice(android_mi2);
        return builder.build();
    }

    public static void setAds(boolean ads) {
        App.ads = ads;
    }

    /**
     * Argument order sets the slots: first offers list, second full offer, third main window,
     * fourth full page.
     */
    public static void setAdKey(String ad1key, String ad2key, String ad3key, String ad4key) {
        App.ad1 = ad1key;
        App.ad2 = ad2key;
        App.ad3 = ad3key;
        App.ad4 = ad4key;
    }

    public static String getOffersListAd() {
        return ad1;
    }

    public static String getFullOfferAd() {
        return ad2;
    }

    public static String getMainWindowAd() {
        return ad3;
    }

    public static String getFullPageAd() {
        return ad4;
    }

    /**
     * The slot checks look only at their key and not at the ads flag from showAds.
     */
    public static boolean showOffersListAd() {
        return StringUtils.isNotBlank(ad1);
    }

    public static boolean showFullOfferAd() {
        return StringUtils.isNotBlank(ad2);
    }

    public static boolean showMainWindowAd() {
        return StringUtils.isNotBlank(ad3);
    }

    public static boolean showFullPageAd() {
        return StringUtils.isNotBlank(ad4);
    }
}
