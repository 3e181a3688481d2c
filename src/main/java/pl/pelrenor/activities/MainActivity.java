/*
 * Runs the main screen: a five-page pager of offer and chain grids, a left drawer menu, a category
 * spinner in the action bar and a search box. When GetIndexCon delivers an index, setIndex
 * rebuilds the lists offers, myOffers, chains and myChains. It filters them by the search text fq,
 * the selected categories currentCats and the selected chainId, sorts them by the stored orders,
 * and folds runs of same-chain offers into groups. Sort setters, filter changes and subscribed
 * events all go through updateData, which runs setIndex again on orgIndex. The lists are cleared
 * and refilled in place, so the objects returned by the getters stay the same across rebuilds.
 */
package pl.pelrenor.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.syrafen.common.Dbg;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.TitlePageIndicator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.EActivity;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.B;
import pl.renbetix.gazetki.DownService;
import pl.renbetix.gazetki.IndexChanged;
import pl.renbetix.gazetki.ObserverChanged;
import pl.renbetix.gazetki.PgStats;
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.ShowOffersOf;
import pl.renbetix.gazetki.UpdateOffers;
import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Chain;
import pl.renbetix.gazetki.model.Index;
import pl.renbetix.gazetki.model.Offer;
import pl.renbetix.gazetki.net.GetIndexCon;

@EActivity
public class MainActivity extends FragmentActivity implements IndexHolder, ActionBar.OnNavigationListener {

  public static final int SHOW_OFFERS_BUTTON = 15;
  /**
   * Mode values are compared with the SHOW_FEATURE intent extra and with the stored default mode
   * in onCreate; MODE_OFFERS_OF has no case there, so it falls through to the offers page.
   */
  public static final int MODE_OFFERS = 0;
  public static final int MODE_CHAINS = 1;
  public static final int MODE_OBSERVED = 2;
  public static final int MODE_DOWNLOADED = 3;
  public static final int MODE_OFFERS_OF = 4;
  public static final int MODE_MY_OFFERS = 5;
  /**
   * Sort order codes; in setIndex any value other than ORDER_NEWEST sorts by name.
   */
  public static final char ORDER_NEWEST = 'N';
  public static final char ORDER_ALPHA = 'A';
  public static final String SHOW_FEATURE = "show_feature";
  private static final String PRIVACY_TAG = "privacy";

  /**
   * Page titles indexed by pager position; this order must match the *_PAGE constants and the
   * switch in PageAdapter.getItem.
   */
  private static final String[] CONTENT = new String[] {"Obserwowane", "Sklepy", "Gazetki", "Dla Mnie", "Pobrane"};
  private static final int OBSERVED_PAGE = 0;
  private static final int CHAINS_PAGE = 1;
  private static final int OFFERS_PAGE = 2;
  private static final int MY_OFFERS_PAGE = 3;
  private static final int DOWNLOADED_PAGE = 4;
  private static final String INFO_NAME = "main_info";

  private static final int INFO_VERSION = 1;
  DrawerLayout drawerLayout;

  ViewPager pager;

  MenuFragment menu;
  /**
   * Set at the end of onCreate; onResume opens the rate dialog only when more than 35000 ms have
   * passed since then.
   */
  long start;

  /**
   * Non-null exactly while a load is in progress; isLoading reads it and every completion callback
   * resets it to null.
   */
  GetIndexCon indexCon = null;

  /**
   * Time of the back press that showed the exit hint; a second press within 3000 ms is passed on
   * to the default handler.
   */
  long lastBackTime;
  ArrayAdapter<CharSequence> catList;
  SearchView searchView;
  String loadError;
  private AdView mAdView;


  /**
   * Rebuilds the spinner entries: a fixed first entry at position 0, which onKeyDown selects when
   * it clears the category filter, then the index's category titles in alphabetical order.
   */
  protected void updateCategories() {
    catList.clear();
    catList.add("Dowolna kategoria");

    List<String> sorted = new ArrayList<>();
    for (String catId: index.getCatIds()) {
      sorted.add(index.getCatTitle(catId));
    }

    Collections.sort(sorted);

    for (String s: sorted) {
      catList.add(s);
    }
  }

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // The spinner position is mapped to a title and then back to an id through the index; when no
    // id is found, setCategory(null) leaves currentCats empty, which turns category filtering off.
    String title = catList.getItem(itemPosition).toString();
    Dbg.i("-- title sel: " + title);
    String id = index.getCatId(title);
    Dbg.i("-- id sel: " + id);
    if (id != null) {
      setCategory(id);
    } else {
      setCategory(null);
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.search, menu);
    MenuItem searchItem = menu.findItem(R.id.menu_search);
    searchView = (SearchView) searchItem.getActionView();
    // Each keystroke reapplies the filter through setQuery; returning false leaves the default
    // SearchView handling in place.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        Dbg.i("OSF sv - on text submit");
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        setQuery(s);
        return false;
      }
    });
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        // Closing the search box clears the query, which rebuilds the lists if a query was set.
        setQuery(null);
        return false;
      }
    });

    // When a query is already active, for example after the activity is recreated, the search box
    // is shown expanded but loses focus.
    if (StringUtils.isNotBlank(fq)) {
      searchView.setIconified(false);
      searchView.clearFocus();
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button, "more" and open_menu all toggle the drawer; the offers item is consumed
    // without doing anything.
    switch (item.getItemId()) {
      case R.id.more:
      case android.R.id.home:
        toggle();
        return true;
      case R.id.offers:
        return true;
      case R.id.open_menu:
        toggle();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter();
    filter.addAction(
            ConnectivityManager.CONNECTIVITY_ACTION);
    // A new receiver is created on each resume and unregistered in onPause, so only one is
    // registered while the activity is in the foreground.
    netStateReciver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updateNetState();
      }
    };
    registerReceiver(netStateReciver, filter);
    // The state is also checked directly, so the menu and a pending load react right away instead
    // of waiting for a broadcast.
    updateNetState();
    if (mAdView != null) {
      mAdView.resume();
    }
    if (System.currentTimeMillis() - start > 35000) {
      RateDialog.mainAction(this);
    }
    B.r(this);
  }

  BroadcastReceiver netStateReciver;

  /**
   * A load starts only when the network is up, no index has been loaded yet and no load is
   * running. Regaining a connection after a failed first load therefore retries, but once isLoaded
   * is true this method no longer reloads.
   */
  protected void updateNetState() {
    if (menu != null) {
      menu.setNetworkAvilable(isNetworkAvailable());
    }
    if (isNetworkAvailable() && !isLoaded() && !isLoading()) {
      loadIndex();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    B.u(this);
    // Matches the registerReceiver call in onResume; each resume registers a new receiver that
    // this call releases.
    unregisterReceiver(netStateReciver);
    if  (mAdView != null) {
      mAdView.pause();
    }
  }

  public boolean isDrawerOpen() {
    return drawerLayout.isDrawerOpen(Gravity.LEFT);
  }

  public void closeDrawer() {
    drawerLayout.closeDrawers();
  }

  public void toggle() {
    if (isDrawerOpen())
      closeDrawer();
    else {
      drawerLayout.openDrawer(Gravity.LEFT);
    }
  }

  public void showOffers() {
    pager.setCurrentItem(OFFERS_PAGE);
  }

  @Subscribe
  public void onEvent(UpdateOffers o) {
    updateData();
  }

  public void showChains() {
    pager.setCurrentItem(CHAINS_PAGE);
  }

  public void showObserved() {
    pager.setCurrentItem(OBSERVED_PAGE);
  }

  public void showMyOffers() {
    pager.setCurrentItem(MY_OFFERS_PAGE);
  }

  public void showDownloaded() {
    pager.setCurrentItem(DOWNLOADED_PAGE);
  }

  /**
   * Toggles the drawer first, then adds the privacy fragment only if none is present under
   * PRIVACY_TAG, so repeated taps do not stack copies. It is placed on the back stack so the back
   * key can pop it. commitAllowingStateLoss lets the transaction go ahead even after the state has
   * been saved.
   */
  public void showPrivacy() {
    toggle();
    if ( getSupportFragmentManager().findFragmentByTag(PRIVACY_TAG) != null) {
      return;
    }
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.container,
                    PrivacyFragment_.builder().build(), PRIVACY_TAG)
            .addToBackStack(PRIVACY_TAG)
            .commitAllowingStateLoss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pg_tabs);

    getActionBar().setHomeButtonEnabled(true);
    //noinspection ConstantConditions
    getActionBar().setDisplayHomeAsUpEnabled(true);

    // Sort orders are read before the first setIndex so that the first build already uses them.
    orderOffers = Settings.i().getOffersSort();
    orderMyOffers = Settings.i().getMyOffersSort();
    orderMyChains = Settings.i().getMyChainsSort();
    orderChains = Settings.i().getChainsSort();

    Context context = getActionBar().getThemedContext();
    catList = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
    catList.setDropDownViewResource(R.layout.spinner_dropdown_item);
    // The spinner is backed by catList, which stays empty until updateCategories runs after a
    // successful load.
    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    getActionBar().setListNavigationCallbacks(catList, this);

    PageAdapter adapter = new PageAdapter(getSupportFragmentManager());

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

    pager = (ViewPager)findViewById(R.id.pager);
    pager.setAdapter(adapter);

    TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
    indicator.setViewPager(pager);

    // On first creation the menu fragment is added under the tag "menu_fragment". On recreation
    // the fragment manager has already restored it, so it is looked up by that tag instead of
    // adding a second copy.
    if (savedInstanceState == null) {
      menu = MenuFragment_.builder().build();
      getSupportFragmentManager()
              .beginTransaction()
              .replace(R.id.left_drawer, menu, "menu_fragment")
              .commit();
    } else {
      menu = (MenuFragment) getSupportFragmentManager().findFragmentByTag("menu_fragment");
    }

    Object nci = getLastCustomNonConfigurationInstance();
    // When a retained Index comes back from a configuration change, it becomes the current index
    // before the new load starts.
    if (nci instanceof Index) {
      index = (Index) nci;
      B.categoriesChanged();
      B.loadingChanged();
    }

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
      }
    }, 150);
    // A load is requested on every creation, whether or not a retained index was restored.
    loadIndex();

    // The SHOW_FEATURE extra defaults to -1, so without it the stored default mode decides;
    // unknown modes and MODE_OFFERS_OF open the offers page.
    if (getIntent().getIntExtra(SHOW_FEATURE, -1) == MODE_OFFERS) {
      showOffers();
    } else if (MODE_MY_OFFERS == getIntent().getIntExtra(SHOW_FEATURE, -1)) {
      showMyOffers();
    } else {
      int mode = Settings.i().getDefMode();
      switch (mode) {
        case MODE_CHAINS:
          showChains();
          break;
        case MODE_DOWNLOADED:
          showDownloaded();
          break;
        case MODE_OBSERVED:
          showObserved();
          break;
        case MODE_MY_OFFERS:
          showMyOffers();
          break;
        case MODE_OFFERS:
        default :
          showOffers();
          break;
      }
    }

    DownService.scheduleUpdates(this);
    PgStats.hit(getApplication(), "main_start");
    PgStats.event(getApplication(), "stats", "memory", Runtime.getRuntime().maxMemory()/1024/1024 + "MB");
    // Recorded last, so the 35000 ms delay in onResume is measured from the end of setup.
    start = System.currentTimeMillis();
  }

  /**
   * A banner is created only while the frame is empty, so repeated successful loads do not stack
   * banners. It is hidden when loading fails, and all views are removed when the index turns ads
   * off.
   */
  private void updateAd() {
    FrameLayout layout = (FrameLayout) findViewById(R.id.adFrame);
    if (App.showMainWindowAd()) {
      if (layout.getChildCount() == 0)  {
        mAdView = new AdView(this);
        mAdView.setAdSize( AdSize.BANNER );
        layout.addView(mAdView);
        mAdView.setAdUnitId(App.getMainWindowAd());
        mAdView.setVisibility(View.VISIBLE);
        mAdView.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            mAdView.setVisibility(View.VISIBLE);
            super.onAdLoaded();
          }

          @Override
          public void onAdFailedToLoad(int errorCode) {
            mAdView.setVisibility(View.GONE);
            super.onAdFailedToLoad(errorCode);
          }
        });
        mAdView.loadAd(App.getAdRequest(this));
      }
    } else {
      layout.removeAllViews();
    }
  }

  @Override
  public void loadIndex() {
    // Cancels any earlier connection so that only the newest request's callbacks change indexCon
    // and loadError.
    if (indexCon != null)
      indexCon.cancel();
    indexCon = new GetIndexCon() {
      @Override
      protected void started() {
        B.loadingChanged();
        super.started();
      }

      @Override
      protected void finished() {
        super.finished();
        indexCon = null;
        B.loadingChanged();
      }

      @Override
      protected void onError(String s) {
        indexCon = null;
        loadError = s;
        B.loadingChanged();
      }

      // The filtered result goes through setIndex, but orgResult is kept as orgIndex, so every
      // later updateData rebuilds from orgResult rather than from res. The ad settings applied in
      // setIndex are already in place when updateAd runs.
      @Override
      protected void onSuccess(Index res, Index orgResult) {
        loadError = null;
        indexCon = null;
        orgIndex = orgResult;
        isLoaded = true;
        setIndex(res);
        updateCategories();
        B.categoriesChanged();
        updateAd();
      }
    };
  }

  protected void updateData() {
    setIndex( orgIndex );
  }

  App app() {
    return (App) getApplication();
  }

  /**
   * A null index is ignored and the previous lists are kept. Otherwise the ad settings are taken
   * from the index and the four lists are rebuilt from it.
   */
  protected void setIndex(Index res) {
    if (res == null) {
      return;
    }
    App.setAds(res.useAds());
    App.setAdKey(res.getAd1(), res.getAd2(), res.getAd3(), res.getAd4());
    index = res;

    // Collects chainId and offerId pairs to mark as seen: every outdated offer, plus each chain's
    // last indexed id that has no offer in the index. Keys are joined as chainId_offerId; for
    // example, chain 7 with last indexed id 3 and no offer 7_3 adds the pair (7, 3).
    List<Pair<String, String>> outdated = new ArrayList<>(  );
    Set<String> indexed = new HashSet<>();
    for (Offer offer: this.index.getOffers()) {
      if (offer.isOutdated())
        outdated.add(new Pair(offer.getChainId(), offer.getId()));
      indexed.add(offer.getChainId() +"_"+offer.getId());
    }
    for (Chain chain: this.index.getChains()) {
      if (!indexed.contains( chain.getId()+"_"+chain.getLastIndexedId() )) {
        outdated.add(new Pair(chain.getId(), chain.getLastIndexedId()));
      }
    }

    if (!outdated.isEmpty())
      app().markAsSeen(outdated);


    // hideOld is true when the setting hides old offers; in that case outdated offers are removed
    // from the offers list.
    boolean hideOld = false;
    if (Settings.i().isOldInvisible()) {
      hideOld = true;
    }

    // The observed-chain lists use only fq and currentCats; the chainId selection does not apply
    // to them.
    updateMyChains();
    updateMyOffers();

    // With a chain selected, offers holds all of that chain's offers, without search, category or
    // outdated filtering.
    if (StringUtils.isNotBlank(chainId)) {
      offers.clear();
      offers.addAll(getOffersOf(chainId, this.index.getOffers()));
    } else {
      offers.clear();
      offers.addAll( getFilterResult(fq, this.index.getOffers()) );
      if (hideOld) {
        clearOld(offers);
      }
    }
    // Chains are filtered by search and category even while a single chain is selected.
    chains.clear();
    chains.addAll(getFilterResult(fq, this.index.getChains()));

    if (orderOffers == ORDER_NEWEST ) {
      Collections.sort(offers, offerTimeCompare);
    } else {
      Collections.sort(offers, offerChainNameCompare);
    }
    if (orderMyOffers == ORDER_NEWEST) {
      Collections.sort(myOffers, offerTimeCompare);
    } else {
      Collections.sort(myOffers, offerChainNameCompare);
    }
    // Priority offers are inserted at the front after sorting, so they stay ahead of the sorted
    // offers; clearOld then runs again over the whole list.
    if (StringUtils.isNotBlank(chainId)) {
      offers.addAll(0, getOffersOf(chainId, this.index.getPrioOffers()));
    } else {
      offers.addAll(0, getFilterResult(fq, this.index.getPrioOffers()));
      if (hideOld) {
        clearOld(offers);
      }
    }
    if (orderChains == ORDER_NEWEST )
      Collections.sort(chains, chainTimeCompare );
    else
      Collections.sort(chains, chainChainNameCompare );

    if (orderMyChains == ORDER_NEWEST )
      Collections.sort(myChains, chainTimeCompare );
    else
      Collections.sort(myChains, chainChainNameCompare );

    // Chains with no offers are moved to the end after sorting, keeping their sorted order.
    sortEmptyChainsLast(chains);

    // Grouping runs last, so runs are found in the final order; a priority offer can start a group
    // with the offers of the same chain that follow it.
    groupOffers(offers);
    B.indexChanged();
  }

  /**
   * Folds each run of three or more consecutive offers from the same chain into its first offer.
   * For example, chains A,A,A,A,B,A become [A1 holding A2..A4, B, A]: B ends the group and the
   * last A stands alone. A run of only two offers is left as it is. Folded members are collapsed
   * and removed from the list; expand puts them back.
   */
  private void groupOffers(List<Offer> allOffers) {
    boolean groupStarted = false;
    List<Offer> newList = new ArrayList<>();
    Offer prev = null;
    for (int i = 0; i < allOffers.size(); i++) {
      final Offer current = allOffers.get(i);
      if (groupStarted) {
        if (current.getChainId().equals(prev.getChainId())) {
          current.setExpanded(false);
          prev.addOffer(current);
        } else {
          groupStarted = false;
          prev = null;
          // The offer that ends a group is looked at again, as it may start the next group.
          i--;
        }
      } else {
        if (isGroup(allOffers, i)) {
          current.setExpanded(false);
          // The head's group is emptied before members are added, so a head regrouped on a later
          // rebuild does not keep earlier members.
          current.clearGroup();
          prev = current;
          groupStarted = true;
          newList.add(current);
        } else {
          newList.add(current);
        }
      }
    }
    allOffers.clear();
    allOffers.addAll(newList);
  }

  // A group starts where at least three consecutive offers belong to the same chain.
  private boolean isGroup(List<Offer> allOffers, int position) {
    String chId = allOffers.get(position).getChainId();
    // Each size check comes before the matching get, so a run near the end of the list returns
    // false instead of going out of bounds.
    if (allOffers.size() <= position + 1) return false;
    if (!allOffers.get(position + 1).getChainId().equals(chId)) return false;
    if (allOffers.size() <= position + 2) return false;
    if (!allOffers.get(position + 2).getChainId().equals(chId)) return false;
    return true;
  }

  /**
   * Offers of observed chains are filtered by search and category; this list is sorted in setIndex
   * but never grouped.
   */
  private void updateMyOffers() {
    myOffers.clear();
    List<Offer> offers = getOffersOfObservedChains(index.getOffers());
    myOffers.addAll(getFilterResult(fq, offers.toArray(new Offer[0])));
  }

  @Subscribe
  public void onEvent(ObserverChanged event) {
    updateData();
  }

  /**
   * Observed chains are filtered and then replaced by the index's entry with the same id, when
   * there is one; observed chains missing from the index are kept as stored.
   */
  private void updateMyChains() {
    myChains.clear();
    List<Chain> chains = getFilterResult(fq, app().getObservedChains().toArray(new Chain[0]));
    for (Chain chain: chains) {
      Chain indexed = index.getChain(chain.getId());
      if (indexed != null)
        myChains.add(indexed);
      else {
        myChains.add(chain);
      }
    }
  }

  /**
   * Walks backwards so that removals do not shift entries not yet visited, and inserts at index 0
   * of empty so the original order is kept. Example: [X(0), Y(3), Z(0)] becomes [Y, X, Z].
   */
  private void sortEmptyChainsLast(List<Chain> all) {
    List<Chain> empty = new ArrayList<>();
    for (int i = all.size() - 1; i >= 0; i--) {
      Chain chain = all.get(i);
      if (chain.getOffersCount() == 0) {
        all.remove(i);
        empty.add(0, chain);
      }
    }
    all.addAll(empty);
  }

  /**
   * Newest first. The sign of the long difference is returned as 1 or -1 rather than casting it to
   * int, which could overflow.
   */
  Comparator<Offer> offerTimeCompare = new Comparator<Offer>() {
    public int compare(Offer lhs, Offer rhs) {
      long res = rhs.getIndexTime() - lhs.getIndexTime();
      if (res > 0) return 1;
      if (res < 0) return -1;
      return 0;
    }
  };
  Comparator<Offer> offerChainNameCompare = new Comparator<Offer>() {
    public int compare(Offer lhs, Offer rhs) {
      if (rhs.isOutdated()) {
        if (lhs.isOutdated()) {
          return 0;
        } else {
          return -1;
        }
      } else if (lhs.isOutdated()) {
        return 1;
      } else {
        return lhs.getChainName().compareToIgnoreCase(rhs.getChainName());
      }
    }
  };
  /**
   * Newest chains first, using the same sign mapping as offerTimeCompare.
   */
  Comparator<Chain> chainTimeCompare = new Comparator<Chain>() {
    public int compare(Chain lhs, Chain rhs) {
      long res = rhs.getIndexTime() - lhs.getIndexTime();
      if (res > 0) return 1;
      if (res < 0) return -1;
      return 0;
    }
  };
  /**
   * Case-insensitive order by chain title.
   */
  Comparator<Chain> chainChainNameCompare = new Comparator<Chain>() {
    public int compare(Chain lhs, Chain rhs) {
      return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
    }
  };

  private ArrayList<Offer> getOffersOfObservedChains(Offer[] offers) {
    ArrayList<Offer> res = new ArrayList<>();
    for (Offer offer: offers) {
      if (app().isChainObserver(offer.getChainId()))
        res.add(offer.copy());
    }
    return res;
  }

  /**
   * Removes outdated offers, walking backwards so removals do not skip entries.
   */
  private void clearOld(List<Offer> all) {
    for (int i = all.size() - 1; i >= 0; i--) {
      if (all.get(i).isOutdated())
        all.remove(i);
    }
  }

  /**
   * Keeps offers whose chain id equals chId exactly, without search or category filtering.
   */
  private List<Offer> getOffersOf(String chId, Offer[] offers) {
    ArrayList<Offer> res = new ArrayList<>();
    for (Offer offer: offers) {
      if (offer.getChainId().equals(chId))
        res.add(offer);
    }
    return res;
  }

  /**
   * A blank query applies only the category filter. Otherwise the chain title must contain the
   * query, compared in lower case, and also pass the category filter.
   */
  private List<Chain> getFilterResult(String fq, Chain[] chains) {
    ArrayList<Chain> res = new ArrayList<>();
    if (StringUtils.isBlank(fq)) {
      for (Chain chain: chains) {
        if (hasCurrentCats(chain.getCategories()))
          res.add(chain);
      }
      return res;
    }

    String q = fq.toLowerCase();
    for (Chain chain: chains) {
      if (chain.getTitle().toLowerCase().contains(q) && hasCurrentCats(chain.getCategories()))
        res.add(chain);
    }
    return res;
  }

  /**
   * Offers are matched on their chain's name, not on offer content, and the category test uses the
   * categories of the offer's chain.
   */
  private List<Offer> getFilterResult(String fq, Offer[] offers) {
    ArrayList<Offer> res = new ArrayList<>();
    if (StringUtils.isBlank(fq)) {
      for (Offer offer: offers) {
        if (hasCurrentCats(offer.getChain().getCategories()))
          res.add(offer);
      }
      return res;
    }

    String q = fq.toLowerCase();
    for (Offer offer: offers) {
      if (offer.getChainName().toLowerCase().contains(q) && hasCurrentCats(offer.getChain().getCategories()))
        res.add(offer);
    }
    return res;
  }

  /**
   * An empty currentCats means no category filter; otherwise at least one of the chain's
   * categories must be selected.
   */
  private boolean hasCurrentCats(String[] offerChainCats) {
    if (currentCats.size() == 0)
      return true;
    return !Collections.disjoint(Arrays.asList(offerChainCats), currentCats);
  }

  /**
   * index is what the screen shows and orgIndex is what updateData rebuilds from. Both start as
   * empty Index objects, so the getters work before the first load.
   */
  Index index = new Index();
  Index orgIndex = new Index();
  boolean isLoaded = false;

  List<Offer> offers = new ArrayList<>();
  List<Offer> myOffers = new ArrayList<>();
  List<Chain> chains = new ArrayList<>();
  List<Chain> myChains = new ArrayList<>();
  ImageLoader imageLoader = ImageLoader.getInstance();

  /**
   * The current index is kept across a configuration change and read back in onCreate.
   */
  public Object onRetainCustomNonConfigurationInstance() {
    return index;
  }

  public Index getIndex() {
    return index;
  }

  public List<Offer> getAllOffers() {
    return offers;
  }

  public List<Chain> getAllChains() {
    return chains;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mAdView != null) {
      mAdView.removeAllViews();
      mAdView.destroy();
    }
  }

  /**
   * Positions 0 to 4 match the *_PAGE constants and CONTENT; any other position throws.
   */
  class PageAdapter extends FragmentPagerAdapter {
    public PageAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case DOWNLOADED_PAGE:
          return DownloadsGridFragment_.builder().build();
        case MY_OFFERS_PAGE:
          return MyOffersGridFragment_.builder().build();
        case OFFERS_PAGE:
          return OffersGridFragment_.builder().build();
        case CHAINS_PAGE:
          return ChainsGridFragment_.builder().build();
        case OBSERVED_PAGE:
          return ObservedChainsGridFragment_.builder().build();

      }
      throw new NullPointerException();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The modulo keeps the lookup in bounds for any position.
      return CONTENT[position % CONTENT.length].toUpperCase();
    }

    @Override
    public int getCount() {
      return CONTENT.length;
    }

  }

  /**
   * Logs a Base64 SHA digest of each signing certificate of the app; lookup and digest failures
   * are ignored.
   */
  private void getKeyHash() {
    try {
                  PackageInfo info = getPackageManager().getPackageInfo(
                          getPackageName(), 
                          PackageManager.GET_SIGNATURES);
                  for (Signature signature : info.signatures) {
                      MessageDigest md = MessageDigest.getInstance("SHA");
                      md.update(signature.toByteArray());
                      Dbg.i("----------- " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                      }
          } catch (PackageManager.NameNotFoundException e) {

          } catch (NoSuchAlgorithmException e) {

          }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Back is handled in this order: close the drawer, pop a fragment, clear the category filter,
    // clear the chain selection, and finally ask for a second press to exit. The search query is
    // not cleared here.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (isDrawerOpen()) {
        closeDrawer();
        return true;
      }
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        getSupportFragmentManager().popBackStack();
        return true;
      }
      if (currentCats.size() > 0) {
        currentCats.clear();
        getActionBar().setSelectedNavigationItem(0);
        updateData();
        return true;
      } else if (StringUtils.isNotBlank(chainId)) {
        chainId = null;
        updateData();
        showOffers();
        return true;
      } else {
        // The first press shows the hint and records the time; a second press within 3000 ms falls
        // through to super.onKeyDown, which performs the default back action.
        if (System.currentTimeMillis() - lastBackTime > 3000) {
          toast("Aby wyjść, naciśnij wstecz jeszcze raz");
          lastBackTime = System.currentTimeMillis();
          return true;
        }
      }
    } else if (keyCode == KeyEvent.KEYCODE_MENU) {
      toggle();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void toast(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  /**
   * Selects one chain's offers, switches to the offers page and rebuilds, so the offers list shows
   * only that chain.
   */
  @Subscribe
  public void onEvent(ShowOffersOf event) {
    chainId = event.chain.getId();
    pager.setCurrentItem(OFFERS_PAGE);
    updateData();
  }

  /**
   * setCategory keeps at most one id here, but setFilter accepts any number.
   */
  List<String> currentCats = new ArrayList<>();

  @Subscribe
  @SuppressWarnings("unused")
  public void dummy(IndexChanged event) {
  }

  protected void onEvent(IndexChanged event) {
  }

  /**
   * Both start as empty strings. setQuery turns null into "" because setFilter calls fq.equals.
   * chainId can become null after back or showAllOffers; StringUtils treats null and blank alike.
   */
  String fq = "";
  String chainId = "";

  char orderOffers;
  char orderChains;

  public char getOffersSort() {
    return orderOffers;
  }

  public char getChainsSort() {
    return orderChains;
  }

  /**
   * Each sort setter stores the order in Settings so it survives a restart, then rebuilds the
   * lists.
   */
  public void setOffersSort(char order) {
    orderOffers = order;
    Settings.i().setOffersSort(order);
    updateData();
  }

  public void setChainsSort(char order) {
    orderChains = order;
    Settings.i().setChainsSort(order);
    updateData();
  }


  char orderMyOffers;
  char orderMyChains;

  public char getMyOffersSort() {
    return orderMyOffers;
  }

  public char getMyChainsSort() {
    return orderMyChains;
  }

  public void setMyOffersSort(char order) {
    orderMyOffers = order;
    Settings.i().setMyOffersSort(order);
    updateData();
  }

  public void setMyChainsSort(char order) {
    orderMyChains = order;
    Settings.i().setMyChainsSort(order);
    updateData();
  }

  /**
   * currentCats is copied because setFilter clears currentCats before adding cats; passing the
   * same list would leave the filter empty.
   */
  public void setQuery(String q) {
    if (q==null||StringUtils.isBlank(q)) {
      q = "";
    }

    setFilter(q, new ArrayList<>(currentCats));
  }
  public void clearFilters() {
  }
  /**
   * A blank or null id gives an empty list, which turns category filtering off; any id replaces
   * the earlier selection.
   */
  public void setCategory(String catId) {
    List<String> cats = new ArrayList<>();
    if (StringUtils.isNotBlank(catId))
      cats.add(catId);
    setFilter(fq, cats);
  }

  /**
   * Rebuilds only when the query or the category set changes. The categories are compared with
   * containsAll in both directions, so order and duplicates do not count: ["a"] against ["a"]
   * causes no rebuild. fq must be non-null, because this.fq.equals is called on it.
   */
  public void setFilter(String fq, List<String> cats) {
    boolean changed = false;
    if (!this.fq.equals(fq)) {
      this.fq = fq;
      changed = true;
    }

    if (!currentCats.containsAll(cats) || !cats.containsAll(currentCats)) {
      changed = true;
    }

    currentCats.clear();
    currentCats.addAll(cats);


    if (changed) {
      updateData();
    }
  }

  @Override
  public boolean isNetworkAvailable() {
    ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    // There is no active network when the result is null or not connected.
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    return netInfo != null && netInfo.isConnected();
  }

  @Override
  public boolean isLoading() {
    return indexCon != null;
  }

  @Override
  public String getLoadError() {
    return loadError;
  }

  @Override
  public boolean isLoaded() {
    return isLoaded;
  }

  @Override
  public List<Offer> getMyOffers() {
    return myOffers;
  }

  @Override
  public List<Chain> getMyChains() {
    return myChains;
  }

  /**
   * Reinserts the folded members of the group head at position into offers and marks the head
   * expanded. The members always go in right after the head.
   */
  public void expand(int position) {
    Offer offer = offers.get(position);

    offers.addAll((position +1), offer.getOffers());

    offer.setExpanded(true);
    B.indexChanged();

  }

  /**
   * Clears the chain selection so the next rebuild applies search, category and outdated filtering
   * again.
   */
  public void showAllOffers() {
    chainId = null;
    updateData();
  }
}
