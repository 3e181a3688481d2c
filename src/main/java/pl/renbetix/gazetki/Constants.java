/*
 * App names, storage and cache file names, and server URL templates. The API, data and offer URLs
 * are concatenated from SERVER once, when the class loads, so changing SERVER afterwards does not
 * change them. The helpers fill the templates with String.format.
 */
package pl.renbetix.gazetki;

public final class Constants {
    public static final String APP_NAME = "PG";
    public static final String APP_CODENAME = "pg";
    public static final String APP_RELEASE = "001";
    public static final String APP_VERSION = "0.1." + APP_RELEASE;
    /**
     * One hour in seconds: 60 * 60 = 3600.
     */
    public static final int SCHEDULE_SECONDS = 60 * 60;

    public static final String ERR_URL = "http://service.example/error_reports/add";

    public static String LOG_FILE = APP_CODENAME + ".log";

    public static String CHAIN_COVER_FILE_NAME = "cover2.jpg";

    public static String COVER_FILE_NAME = "cover.jpg";
    /**
     * Five-digit zero-padded page number, e.g. page 7 gives m00007.jpg.
     */
    public static String OFFER_MAX_PAGE_NAME = "m%05d.jpg";

    public static String STORAGE_FOLDER = APP_CODENAME;

    public static final String SERVICE_SERVER = "http://service.example";

    /**
     * The system property "gazetki.server", when set, points the app at another offers server,
     * e.g. the stand-in on this machine; a device has none and keeps the default.
     */
    public static String SERVER = System.getProperty("gazetki.server", "http://offers.example");
    public final static boolean DEV_API = false;

    /**
     * Built from SERVER's value at class load and reused by every template below.
     */
    public static String API = SERVER + "/" + APP_CODENAME + "/v1/api";
    public static String DATA = SERVER + "/" + APP_CODENAME + "/v1/data";

    public static String INDEX_URL = API + "/all.gif";
    public static String CHAIN_COVER_URL = DATA + "/%s/" + CHAIN_COVER_FILE_NAME;
    public static String OFFER_COVER_URL = DATA + "/%s/%s/" + COVER_FILE_NAME;
    public static String OFFER_PAGE_URL_MAX = DATA + "/%s/%s/m%05d.jpg";
    /**
     * Same path as the large template, only with the p prefix instead of m.
     */
    public static String OFFER_PAGE_URL_MIN = DATA + "/%s/%s/p%05d.jpg";
    public static String OFFER_FILE_URL = DATA + "/%s/%s/%s";
    public static String OFFER_MAX_PAGE_URL = DATA + "/%s/%s/" + OFFER_MAX_PAGE_NAME;

    public static String getOfferCoverUrl(String chainId, String offerId) {
        return String.format(OFFER_COVER_URL, chainId, offerId);
    }

    public static String getOfferFileUrl(String chainId, String offerId, String file) {
        return String.format(OFFER_FILE_URL, chainId, offerId, file);
    }

    /**
     * Reads Settings.i() on every call, so Settings must already exist. For example, chain "abc",
     * offer "12" and page 3 with small pages on end in .../abc/12/p00003.jpg.
     */
    public static String getOfferPageUrl(String chainId, String offerId, int page) {
        return String.format(Settings.i().getLoadSmall() ? OFFER_PAGE_URL_MIN : OFFER_PAGE_URL_MAX, chainId, offerId, page);
    }

    public static String getChainCoverUrl(String chain) {
        return String.format(CHAIN_COVER_URL, chain);
    }
}
