/*
 * Keeps app preferences in one private SharedPreferences file behind a process-wide singleton:
 * account email, client and token, UI flags, a stored location, four sort orders and per-name
 * seen-info versions. create must run before i() returns anything but null. Every setter writes
 * through synchronously with commit. Default mode, offers list view and remember-sort are cached
 * in nullable fields after their first read, so they stay current only when changed through this
 * class. setDefMode, useOffersListView and useChainsListView also call into B after writing.
 */
package pl.renbetix.gazetki;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrafen.common.Dbg;

import org.apache.commons.lang3.StringUtils;

public class Settings {

	/**
	 * Preference keys; renaming any of these strings leaves values already stored under the old
	 * key unreadable.
	 */
	private static final String KEY_HELP_VISIBLE = "help_visible";
	private static final String OLD_INVISIBLE = "old_invisible";
	private static final String LOAD_SMALL = "load_small_only";
	private static final String SHOW_NEWS = "SHOW_NEWS";
	private static final String OFFERS_SORT = "offers_sort";
	private static final String MY_OFFERS_SORT = "my_offers_sort";
	private static final String CHAINS_SORT = "chains_sort";
	private static final String MY_CHAINS_SORT = "my_chains_sort";

	private static final String SHOW_ONLY_MY_NEWS = "SHOW_ONLY_MY_NEWS";
	private static final String OFFERS_NOTIFY_SHOWN = "OFFERS_NOTIFY_SHOWN";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String USE_OFFERS_LIST_VIEW = "use_list_view";
	private static final String USE_CHAINS_LIST_VIEW = "use_chains_list_view";
	private static final String KEY_TOKEN = "adm.token";
	private static final String KEY_CLIENT = "adm.client";
	private static final String KEY_EMAIL = "adm.email";
	private static final String DEF_MODE = "def_mode";
	/**
	 * The info name is appended to form one int key per name, e.g. name "start" gives key
	 * info_seen_3_start.
	 */
	private static final String INFO_SEEN_PREFIX = "info_seen_3_";
	private static final String REMEMBER_SORT = "remember_sort";

	/**
	 * Set once by create and null until then.
	 */
	private static Settings instance;

	/**
	 * Backing store, opened by create in private mode.
	 */
	SharedPreferences sp;

	/**
	 * Lazy caches where null means the value has not yet been read from sp.
	 */
	Integer defMode;
	Boolean useOffersListView;
	Boolean rememberSort;

	/**
	 * Returns null if create has not run yet.
	 */
	public static Settings i() {
		return instance;
	}

	/**
	 * Doubles are stored as strings. A missing key parses the fallback "0" and yields 0.0, not
	 * defaultValue. defaultValue comes back only when the stored text fails to parse, e.g. "abc",
	 * or when the key holds a non-string value.
	 */
	private double getDouble(String name, double defaultValue) {
		if (name == null)
			throw new NullPointerException("key cannot be null");
		try {
			return Double.parseDouble(sp.getString(name, "0"));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * String concatenation turns 52.23 into "52.23", which getDouble parses back.
	 */
	private void putDouble(String name, double value) {
		sp.edit().putString(name, value + "").commit();
	}

	/**
	 * Idempotent: once an instance exists, later calls return at once and ignore ctx.
	 */
	public static void create(Context ctx) {
		if (instance != null)
			return;
		instance = new Settings();
		instance.sp = ctx.getSharedPreferences("obadm.conf", Context.MODE_PRIVATE);
	}

	/**
	 * A null value removes the key, so later reads fall back to their defaults.
	 */
	protected void putString(String name, String value) {
		if (name == null)
			throw new NullPointerException("name cannot be null");
		if (value == null) sp.edit().remove(name).commit();
		else sp.edit().putString(name, value).commit();
	}
	/**
	 * Skips the editor and commit entirely when the key is absent.
	 */
	private void delete(String name) {
		if (sp.contains(name))
			sp.edit().remove(name).commit();
	}
	protected String getString(String name) {
		return getString(name, null);
	}
	protected String getString(String name, String defaultValue) {
		if (name == null)
			throw new NullPointerException("name cannot be null");
		return sp.getString(name, defaultValue);
	}
	protected boolean getBoolean(String name, boolean defaultValue) {
		if (name == null)
			throw new NullPointerException("name cannot be null");
		return sp.getBoolean(name, defaultValue);
	}
	protected int getInt(String name, int def) {
		if (name == null)
			throw new NullPointerException("name cannot be null");
		return sp.getInt(name, def);
	}

	/**
	 * A char is stored as its int code, e.g. 'N' as 78, and cast back on read. The char default
	 * widens to int for the lookup.
	 */
	protected char getChar(String name, char def) {
		if (name == null)
			throw new NullPointerException("name cannot be null");
		return (char) sp.getInt(name, def);
	}

	protected void putChar(String name, char val) {
		if (name == null)
			throw new NullPointerException("name cannot be null");
		sp.edit().putInt(name, val).commit();
	}

	protected void putBoolean(String name, boolean val) {
		if (name == null)
			throw new NullPointerException("name cannot be null");
		sp.edit().putBoolean(name, val).commit();
	}
	protected void putInteger(String name, int val) {
		if (name == null)
			throw new NullPointerException("name cannot be null");
		sp.edit().putInt(name, val).commit();
	}
	/**
	 * True only for a stored string that is neither null nor empty; a whitespace-only value still
	 * counts as present.
	 */
	private boolean hasNotEmapty(String name) {
		return StringUtils.isNotEmpty(getString(name, null));
	}


	public void setEmail(String email) {
		putString(KEY_EMAIL, email);
	}

	public boolean hasEmail() {
		return hasNotEmapty(KEY_EMAIL);
	}
	public String getEmail() {
		return getString(KEY_EMAIL, null);
	}


	public void setClient(String client) {
		putString(KEY_CLIENT, client);
	}
	public boolean hasClient() {
		return hasNotEmapty(KEY_CLIENT);
	}
	public String getClient() {
		return getString(KEY_CLIENT, null);
	}

	public void setToken(String token) {
		putString(KEY_TOKEN, token);
	}

	public boolean hasToken() {
		return hasNotEmapty(KEY_TOKEN);
	}

	public String getToken() {
		return getString(KEY_TOKEN, null);
	}

	/**
	 * Integer division runs before the widening to double, so bytes become whole megabytes. For
	 * example, 33,554,431 bytes gives 31 and counts as low, while 33,554,432 gives 32 and does
	 * not.
	 */
	public static boolean isLowMemoryDevice() {
		double mb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		final int threshold = 32;
		return mb < threshold;
	}

	/**
	 * Clears email and token but keeps the stored client.
	 */
	public void logout() {
		setEmail(null);
		setToken(null);
	}
	public void setHelpVisible(boolean visible) {
		putBoolean(KEY_HELP_VISIBLE, visible);
	}
	public boolean isHelpVisible() {
		return getBoolean(KEY_HELP_VISIBLE, true);
	}

	public void setOldInvisible(boolean invisible) {
		putBoolean(OLD_INVISIBLE, invisible);
	}
	public boolean isOldInvisible() {
		return getBoolean(OLD_INVISIBLE, true);
	}

	public void setLoadSmall(boolean small) {
		putBoolean(LOAD_SMALL, small);
	}
	/**
	 * Until set explicitly, this defaults to true only on devices that isLowMemoryDevice reports
	 * as low.
	 */
	public boolean getLoadSmall() {
		return getBoolean(LOAD_SMALL, isLowMemoryDevice());
	}

	public void setInfoSeen(String name, int version) {
		putInteger(INFO_SEEN_PREFIX+name, version);
	}
	/**
	 * -1 is returned when nothing is stored, so a version of -1 always counts as seen.
	 */
	public boolean isInfoSeen(String name, int version) {
		return getInt(INFO_SEEN_PREFIX + name, -1) == version;
	}

	public void setShowNews(boolean show) {
		putBoolean(SHOW_NEWS, show);
	}
	public boolean getShowNews() {
		return getBoolean(SHOW_NEWS, true);
	}

	public void setShowOnlyMyNews(boolean only) {
		putBoolean(SHOW_ONLY_MY_NEWS, only);
	}
	public boolean getShowOnlyMyNews() {
		return getBoolean(SHOW_ONLY_MY_NEWS, false);
	}

	public void setOffersNotifyShown() {
		putBoolean(OFFERS_NOTIFY_SHOWN, true);
	}
	public boolean wasOffersNotifyShown() {
		return getBoolean(OFFERS_NOTIFY_SHOWN, false);
	}
	private void clearOffersNotifyShown() { delete(OFFERS_NOTIFY_SHOWN); }

	/**
	 * The value is stored and cached before B is notified, so code that reacts by calling
	 * getDefMode sees the new mode.
	 */
	public void setDefMode(int mode) {
		putInteger(DEF_MODE, mode);
		defMode = mode;
		B.startPageChanged();
	}
	/**
	 * Reads sp only on the first call; a change to the key made without setDefMode is not seen
	 * afterwards.
	 */
	public int getDefMode() {
		if (defMode == null) defMode = getInt(DEF_MODE, 0);
		return defMode;
	}

	/**
	 * Follows the same store, cache, then notify order as setDefMode.
	 */
	public void useOffersListView(boolean use) {
		putBoolean(USE_OFFERS_LIST_VIEW, use);
		useOffersListView = use;
		B.offersViewChanged();
	}
	public boolean useOffersListView() {
		if (useOffersListView == null)
			useOffersListView = getBoolean(USE_OFFERS_LIST_VIEW, false);
		return useOffersListView;
	}

	/**
	 * Unlike the offers flag, this one is not cached and is read from sp on every call.
	 */
	public void useChainsListView(boolean use) {
		putBoolean(USE_CHAINS_LIST_VIEW, use);
		B.chainsViewChanged();
	}
	public boolean useChainsListView() {
		return getBoolean(USE_CHAINS_LIST_VIEW, true);
	}

	public void setLatitude(double latitude) {
		putDouble(LATITUDE, latitude);
	}

	public double getLatitude() {
		return getDouble(LATITUDE, 0);
	}

	public void setLongitude(double longitude) {
		putDouble(LONGITUDE, longitude);
	}
	public double getLongitude() {
		return getDouble(LONGITUDE, 0);
	}
	/**
	 * Each coordinate within 0.000001 of zero counts as unset, and both must be nonzero. Missing
	 * keys read as 0 and fail the test.
	 */
	public boolean hasLocation() {
		Dbg.i("LL test: "+getLatitude()+", "+getLongitude());
		return Math.abs(getLatitude()) > 0.000001 && Math.abs(getLongitude()) > 0.000001;
	}
	
	/**
	 * Skips only when both values are about zero, e.g. (0, 0). A pair like (0, 21.0) is stored,
	 * yet hasLocation then reports false because latitude is zero.
	 */
	public void setLocationX(double latitude, double longitude) {
		if (Math.abs(latitude) < 0.000001 && Math.abs(longitude) < 0.000001)
			return;
		setLatitude(latitude);
		setLongitude(longitude);
	}
	/**
	 * Also removes the offers-notify flag, so wasOffersNotifyShown returns false again after the
	 * location is cleared.
	 */
	public void clearLocation() {
		delete(LATITUDE);
		delete(LONGITUDE);
		clearOffersNotifyShown();
	}

	public void setOffersSort(char sort) { putChar(OFFERS_SORT, sort); }
	/**
	 * With remember-sort off, the stored value is ignored, though setters still write it, and the
	 * fixed default is returned. All four sort getters follow this rule.
	 */
	public char getOffersSort() {
		if (!getRememberSort()) return 'N';	// nearest
		return getChar(OFFERS_SORT, 'N');
	}

	public void setMyOffersSort(char sort) { putChar(MY_OFFERS_SORT, sort); }
	public char getMyOffersSort() {
		if (!getRememberSort()) return 'N';	// nearest
		return getChar(MY_OFFERS_SORT, 'N');
	}

	public void setChainsSort(char sort) { putChar(CHAINS_SORT, sort); }
	public char getChainsSort() {
		if (!getRememberSort()) return 'A';	// alfa
		return getChar(CHAINS_SORT, 'A');
	}

	public void setMyChainsSort(char sort) { putChar(MY_CHAINS_SORT, sort); }
	public char getMyChainsSort() {
		if (!getRememberSort()) return 'A';	// alfa
		return getChar(MY_CHAINS_SORT, 'A');
	}

	/**
	 * Updates the cache together with sp, because all four sort getters read this value through
	 * getRememberSort.
	 */
	public void setRememberSort(boolean remember) { 
		rememberSort = remember;
		putBoolean(REMEMBER_SORT, remember); 
	}
	/**
	 * Cached after the first read, like defMode.
	 */
	public boolean getRememberSort() { 
		if (rememberSort == null) rememberSort = getBoolean(REMEMBER_SORT, false); 
		return rememberSort;
	}
	
	
}
