/*
 * Shows the chains the user observes, read from the hosting activity's getMyChains list, as either
 * a grid or a list depending on a stored setting. updateView attaches a new ChainsListAdapter or
 * ChainsGridAdapter whenever the stored mode differs from the visible widget. Event handlers for
 * index, observer, loading, start-page and view changes then refresh the adapter, the wait and
 * empty overlays and the options menu. The hosting activity must be both a MainActivity and an
 * IndexHolder, because act() and getIndexHolder() cast getActivity() to each type. Menu items are
 * cached in fields by onCreateOptionsMenu and stay null until then.
 */
package pl.pelrenor.activities;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrafen.common.Dbg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.B;
import pl.renbetix.gazetki.ChainsViewChanged;
import pl.renbetix.gazetki.Constants;
import pl.renbetix.gazetki.IndexChanged;
import pl.renbetix.gazetki.LoadingChanged;
import pl.renbetix.gazetki.ObserverChanged;
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.StartPageChanged;
import pl.renbetix.gazetki.UpdateChains;
import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Chain;
import pl.renbetix.gazetki.view.ObserveStar;

@EFragment
public class ObservedChainsGridFragment extends Fragment {
    /**
     * Casts the hosting activity's Application to App, so it is only usable while the fragment is
     * attached.
     */
    App app() {
        return (App)getActivity().getApplication();
    }

    /**
     * One loader is shared by both adapters. The options reset the target view before each load,
     * cache bitmaps in memory and on disk, and scale each image exactly to its view.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true).cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

    /**
     * Holds the adapter currently attached to grid or list. updateView replaces it, and
     * updateLoading and the event handlers dereference it, so setup must run updateView before any
     * of them.
     */
    BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.chains_grid, container, false);
    }

    @Subscribe
    public void onEvent(UpdateChains e) {
    }

    /**
     * Overlays toggled by updateLoading: pleaseWait shows while the index loads, and nothingHere
     * with text1 to text3 shows when nothing is observed.
     */
    @ViewById(R.id.pleaseWait) View pleaseWait;
    @ViewById(R.id.nothingHere) View nothingHere;
    @ViewById(R.id.text1) TextView text1;
    @ViewById(android.support.v4.R.id.text2) TextView text2;
    @ViewById(R.id.text3) TextView text3;

    /**
     * These are filled in onCreateOptionsMenu and are null before the menu exists, so
     * updateMenuIcons checks each pair before using it.
     */
    MenuItem menuGrid, menuList;
    MenuItem menuAlpha, menuTime;
    MenuItem startPage;
    MenuItem menuSearch;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.grid_menu, menu);
        menuGrid = menu.findItem(R.id.view_grid);
        menuList = menu.findItem(R.id.view_list);
        menuAlpha = menu.findItem(R.id.sort_alpha);
        menuTime = menu.findItem(R.id.sort_time);
        startPage = menu.findItem(R.id.start);
        menu.findItem(R.id.more).setVisible(false);
        menuSearch = menu.findItem(R.id.menu_search);
        updateMenuIcons();
    }

    /**
     * Each pair shows only the item that switches to the other mode. In list mode the grid item is
     * visible, and with alphabetical sort the time-sort item is visible. The search item is always
     * shown. Calls made before the menu exists change nothing.
     */
    private void updateMenuIcons() {
        if (menuGrid != null && menuList != null) {
            if (Settings.i().useChainsListView()) {
                menuGrid.setVisible(true);
                menuList.setVisible(false);
            } else {
                menuGrid.setVisible(false);
                menuList.setVisible(true);
            }
        }

        if (menuTime != null && menuAlpha != null) {
            // ORDER_ALPHA is the value sort_alpha stores. Any other char, such as the ORDER_NEWEST
            // stored by sort_time, counts as time sort here.
            char sort = act().getMyChainsSort();
            if (sort == MainActivity.ORDER_ALPHA) {
                menuTime.setVisible(true);
                menuAlpha.setVisible(false);
            } else {
                menuTime.setVisible(false);
                menuAlpha.setVisible(true);
            }
        }

        if (startPage != null) {
            // The item is hidden while the stored default mode is MODE_OBSERVED, the value the start
            // item itself stores.
            startPage.setVisible(Settings.i().getDefMode() != MainActivity.MODE_OBSERVED);
        }

        if (menuSearch != null) {
            menuSearch.setVisible(true);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.reload:
                getIndexHolder().loadIndex();
                return true;
            case R.id.view_grid:
                // Only the setting changes here. updateView sees that it no longer matches the
                // visible widget and swaps the adapter.
                Settings.i().useChainsListView(false);
                updateView();
                return true;
            case R.id.view_list:
                Settings.i().useChainsListView(true);
                updateView();
                return true;
            case R.id.sort_alpha:
                act().setMyChainsSort(MainActivity.ORDER_ALPHA);
                // A sort change refreshes only the menu items. This method does not notify the
                // adapter.
                updateMenuIcons();
                return true;
            case R.id.sort_time:
                act().setMyChainsSort(MainActivity.ORDER_NEWEST);
                updateMenuIcons();
                return true;
            case R.id.start:
                Settings.i().setDefMode(MainActivity.MODE_OBSERVED);
                updateMenuIcons();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onEvent(StartPageChanged e) {
        updateMenuIcons();
    }

    private MainActivity act() {
        return (MainActivity)getActivity();
    }

    /**
     * Picks a tile edge of at most 300 px and at most half the shorter screen side, fits as many
     * whole columns as the width allows, then widens the edge so the columns fill the width.
     * Example: on a 1080x1920 display, min(300, 540) = 300, columns = 1080 / 300 = 3, and edge =
     * 1080 / 3 = 360.
     */
    private int setColumns() {
        int w = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int h = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        edge = Math.min(300, Math.min(w, h) / 2);
        columns = w / edge;
        edge = w / columns;
        grid.setNumColumns(columns);
        return columns;
    }
    /**
     * columns starts at 3 until setColumns runs. edge is the cell height that ChainsGridAdapter
     * applies.
     */
    int columns = 3, edge;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The first visible position is taken before the column count changes, so the same item
        // can be scrolled back into view.
        final int first = grid.getFirstVisiblePosition();

        setColumns();
        // Posting delays the scroll until the grid has laid out with the new column count. Any
        // exception from the scroll is swallowed.
        grid.post(new Runnable() {
            @Override
            public void run() {
                try {
                    grid.smoothScrollToPosition(first);
                } catch (Exception ignored)
                {}
            }
        });
    }

    @ViewById(R.id.grid) GridView grid;
    @ViewById(R.id.list) ListView list;

    /**
     * This acts only when the stored mode disagrees with the visible widget, so repeated calls,
     * such as the one in onResume, keep the existing adapter. The old widget loses its adapter and
     * is hidden before the other one is shown. Because setup hides both widgets first, one branch
     * always runs on the first call.
     */
    private void updateView() {
        if (Settings.i().useChainsListView() && list.getVisibility() != View.VISIBLE) {
            adapter = new ChainsListAdapter();
            grid.setAdapter(null);
            grid.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(adapter);
        }
        if (!Settings.i().useChainsListView() && grid.getVisibility() != View.VISIBLE) {
            adapter = new ChainsGridAdapter();
            list.setAdapter(null);
            list.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            grid.setAdapter(adapter);
        }
        updateMenuIcons();
    }

    @Subscribe
    public void onEvent(IndexChanged e) {
        updateLoading();
        // The adapter re-reads getMyChains on refresh, so the new index shows without creating a
        // new adapter.
        adapter.notifyDataSetChanged();
        updateMenuIcons();
        updateLoading();
    }

    @Subscribe
    public void onEvent(ChainsViewChanged e) {
        updateView();
    }

    @Subscribe
    public void onEvent(ObserverChanged e) {
        updateLoading();
        // Rows rebind, and each row's star reads the current observer state from App.
        adapter.notifyDataSetChanged();
    }

    @AfterViews
    protected void setup() {
        // Columns are sized before the grid gets its adapter. Both widgets are hidden so that
        // updateView detects a mismatch and creates the first adapter, which updateLoading then
        // needs.
        setColumns();
        list.setVisibility(View.GONE);
        grid.setVisibility(View.GONE);
        updateView();
        updateLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This call is paired with the B.u call in onPause.
        B.r(this);
        updateView();
        // Forces every row to rebind even when updateView kept the existing adapter.
        adapter.notifyDataSetChanged();

        updateLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        B.u(this);
    }

    /**
     * List-mode adapter over getMyChains(). Rows are addressed only by position, because getItem
     * returns null and getItemId returns 0 for every row.
     */
    class ChainsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getIndexHolder().getMyChains().size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, final ViewGroup viewGroup) {
            final ChainListViewHolder hld;
            // Each recycled row view gets its holder and listeners only once. The listeners read
            // hld.chain when clicked, so they always act on the chain the row was last
            // bound to.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.chain_list_item, viewGroup, false);
                hld = new ChainListViewHolder();
                hld.chainName = (TextView)view.findViewById(R.id.chainName);
                hld.coverImage = (ImageView)view.findViewById(R.id.coverImage);
                hld.info = (TextView)view.findViewById(android.support.v4.R.id.info);
                hld.newOffer = (TextView)view.findViewById(R.id.newOffer);
                hld.noOffers = (TextView)view.findViewById(R.id.noOffers);
                hld.observe = (ObserveStar)view.findViewById(R.id.observe);
                hld.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
                view.setTag(hld);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click is handled in a message posted to the current thread's looper
                        // instead of inline. A chain with no offers gets a short toast with its
                        // title and a call to app().vibrate. Any other chain is passed to
                        // B.showOffersOf.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (hld.chain.getOffersCount() == 0) {
                                    Toast.makeText(getActivity(), "Niestety " +
                                            hld.chain.getTitle() +
                                            " nie ma aktualnych gazetek...", Toast.LENGTH_SHORT).show();
                                    app().vibrate();
                                } else {
                                    B.showOffersOf(hld.chain);
                                }
                            }
                        });
                    }
                });

                hld.observe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Observation is toggled from App's current state, and the star is updated
                        // directly without waiting for a list refresh.
                        if (app().isChainObserver(hld.chain.getId())) {
                            app().unobserveChain(hld.chain);
                            hld.observe.setObserverd(false);
                        } else {
                            app().observeChain(hld.chain);
                            hld.observe.setObserverd(true);
                        }
                    }
                });
            } else {
                hld = (ChainListViewHolder)view.getTag();
            }

            Chain chain = getIndexHolder().getMyChains().get(i);
            // A null entry leaves the recycled view showing whatever it was last bound to.
            if (chain == null) return view;
            String url = Constants.getChainCoverUrl(chain.getId());

            hld.chain = chain;
            hld.info.setText("gazetki: " + chain.getOffersCount());
            hld.observe.setObserverd(app().isChainObserver(chain.getId()));
            hld.chainName.setText(getIndexHolder().getIndex().getChainTitle(chain.getId()));

            // The new-offer badge shows only when the chain has offers and App reports its last
            // indexed id as not yet seen.
            if (chain.getOffersCount()==0 || app().isOfferSeen(chain.getId(), chain.getLastIndexedId())) {
                hld.newOffer.setVisibility(View.GONE);
            } else {
                hld.newOffer.setVisibility(View.VISIBLE);
            }

            if (chain.getOffersCount() > 0) {
                hld.noOffers.setVisibility(View.GONE);
            } else {
                hld.noOffers.setVisibility(View.VISIBLE);
            }

            // If the row was last bound to a chain with the same uid, its cover is already loading
            // or loaded, so the image request is skipped. The texts and badges above are still
            // refreshed.
            if (chain.getUid().equals(hld.uid)) return view;
            hld.uid = chain.getUid();

            // The final local lets the callbacks touch only this row's bar. Start shows it, and
            // every other outcome hides it again.
            final ProgressBar progressBar = hld.progressBar;
            imageLoader.displayImage(url, hld.coverImage, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });


            return view;
        }


        class ChainListViewHolder {
            String uid;
            TextView chainName;
            ImageView coverImage;
            TextView info;
            TextView newOffer;
            TextView noOffers;
            ObserveStar observe;
            Chain chain;
            ProgressBar progressBar;
        }
    }

    /**
     * Grid-mode counterpart of ChainsListAdapter with the same binding and click rules. It also
     * sets each cell's height from edge.
     */
    class ChainsGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getIndexHolder().getMyChains().size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int i, View view, final ViewGroup viewGroup) {
            final ChainGridViewHolder hld;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.chain, viewGroup, false);
                hld = new ChainGridViewHolder();
                hld.chainName = (TextView)view.findViewById(R.id.chainName);
                hld.coverImage = (ImageView)view.findViewById(R.id.coverImage);
                hld.info = (TextView)view.findViewById(android.support.v4.R.id.info);
                hld.newOffer = (TextView)view.findViewById(R.id.newOffer);
                hld.noOffers = (TextView)view.findViewById(R.id.noOffers);
                hld.observe = (ObserveStar)view.findViewById(R.id.observe);
                hld.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
                view.setTag(hld);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (hld.chain.getOffersCount() == 0) {
                                    Toast.makeText(getActivity(), "Niestety " +
                                            hld.chain.getTitle() +
                                            " nie ma aktualnych gazetek...", Toast.LENGTH_SHORT).show();
                                    app().vibrate();
                                } else {
                                    B.showOffersOf(hld.chain);
                                }
                            }
                        });
                    }
                });

                hld.observe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (app().isChainObserver(hld.chain.getId())) {
                            app().unobserveChain(hld.chain);
                            hld.observe.setObserverd(false);
                        } else {
                            app().observeChain(hld.chain);
                            hld.observe.setObserverd(true);
                        }
                    }
                });
            } else {
                hld = (ChainGridViewHolder)view.getTag();
            }

            Chain chain = getIndexHolder().getMyChains().get(i);
            if (chain == null) return view;
            // The cell height equals edge, the per-column width that setColumns computed, so cells
            // come out square. For example, an edge of 360 gives 360 px tall cells.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    edge));

            String url = Constants.getChainCoverUrl(chain.getId());

            hld.chain = chain;
            hld.info.setText("gazetki: " + chain.getOffersCount());
            hld.observe.setObserverd(app().isChainObserver(chain.getId()));
            hld.chainName.setText(getIndexHolder().getIndex().getChainTitle(chain.getId()));

            // On API 17 and newer both badges are reset to no rotation. The method's @SuppressLint
            // covers this API-level call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                hld.newOffer.setRotation(0);
                hld.noOffers.setRotation(0);
            }

            if (chain.getOffersCount()==0 || app().isOfferSeen(chain.getId(), chain.getLastIndexedId())) {
                hld.newOffer.setVisibility(View.GONE);
            } else {
                hld.newOffer.setVisibility(View.VISIBLE);
            }

            if (chain.getOffersCount() > 0) {
                hld.noOffers.setVisibility(View.GONE);
            } else {
                hld.noOffers.setVisibility(View.VISIBLE);
            }

            if (chain.getUid().equals(hld.uid)) return view;
            hld.uid = chain.getUid();

            final ProgressBar progressBar = hld.progressBar;
            imageLoader.displayImage(url, hld.coverImage, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });


            return view;
        }

        class ChainGridViewHolder {
            String uid;
            TextView chainName;
            ImageView coverImage;
            TextView info;
            TextView newOffer;
            TextView noOffers;
            ObserveStar observe;
            Chain chain;
            ProgressBar progressBar;
        }
    }

    /**
     * Hides nothingHere first, then shows pleaseWait while the index holder reports loading. Once
     * loading ends with an empty adapter, it fills the three texts with the empty-state message, or
     * with the connection-error message when the load failed.
     * It reads adapter, so it must not run before updateView has created one.
     */
    private void updateLoading() {
        // The current load error is logged on every call, whether or not an error is present.
        Dbg.i("--- loading changed: " + getIndexHolder().getLoadError());

        nothingHere.setVisibility(View.GONE);
        if (getIndexHolder().isLoading()) {
            pleaseWait.setVisibility(View.VISIBLE);
        } else {
            pleaseWait.setVisibility(View.GONE);
            if (adapter.getCount() == 0 && getIndexHolder().getLoadError() == null) {
                nothingHere.setVisibility(View.VISIBLE);
                text1.setVisibility(View.VISIBLE);
                text1.setText("Nie obserwujesz żadnego sklepu");
                text2.setVisibility(View.VISIBLE);
                text2.setText("Wejdź w zakładkę \"Sklepy\" i wybierz te, " +
                        "które cię interesują.");
                text3.setVisibility(View.VISIBLE);
                text3.setText("Zakładka \"Obserwowane\" umożliwia szybkie " +
                        "odnalezienie twoich ulubionych sklepów, a już niedługo " +
                        "umożliwi automatyczne powiadomianie o nowościach.");
            } else if (adapter.getCount() == 0 && getIndexHolder().getLoadError() != null) {
                Dbg.i("--- loading changed: " + getIndexHolder().getLoadError());
                nothingHere.setVisibility(View.VISIBLE);
                text1.setVisibility(View.VISIBLE);
                text1.setText("Nie udało się pobrać listy sklepów");
                text2.setVisibility(View.VISIBLE);
                text2.setText("Upewnij się, że masz połączenie z internetem " +
                        "i odśwież zakładkę.");
                text3.setVisibility(View.VISIBLE);
                text3.setText("Błąd: " + getIndexHolder().getLoadError());
            }
        }
    }

    @Subscribe
    public void onEvent(LoadingChanged e) {
        updateLoading();
    }

    /**
     * Casts the hosting activity to IndexHolder. Both adapters and every refresh path get their
     * data through this cast.
     */
    IndexHolder getIndexHolder() {
        return (IndexHolder) getActivity();
    }
}
