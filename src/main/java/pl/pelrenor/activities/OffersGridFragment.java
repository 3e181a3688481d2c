/*
 * Shows the current offers as either a grid or a list, chosen by a stored setting, with cover
 * images loaded asynchronously through Universal Image Loader and a trailing "show all" cell when
 * the host activity has a non-blank chainId. Offer data comes from the host activity through
 * IndexHolder. EventBus handlers for loading, index, view-mode and start-page events drive
 * updateLoading, updateView, adapter refresh and menu visibility. setup runs once the views are
 * bound: it sizes the grid columns from the screen width, then builds the adapter before any code
 * reads it. The options menu items are kept as fields so updateMenuIcons can show the choice
 * opposite to the current mode or sort.
 */
package pl.pelrenor.activities;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrafen.common.Dbg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.B;
import pl.renbetix.gazetki.Constants;
import pl.renbetix.gazetki.IndexChanged;
import pl.renbetix.gazetki.LoadingChanged;
import pl.renbetix.gazetki.OffersViewChanged;
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.StartPageChanged;
import pl.renbetix.gazetki.UpdateOffers;
import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Offer;

/**
 * Both adapters share the click listener, the offer list from IndexHolder and the cell size
 * computed here, so column math and "show all" handling must stay in step between them.
 */
@EFragment
public class OffersGridFragment extends Fragment {

    /**
     * Only one of these two is visible and carries the adapter at any time; updateView moves the
     * adapter between them.
     */
    @ViewById(R.id.list) ListView list;
    @ViewById(R.id.grid) GridView grid;

    @ViewById(R.id.nothingHere) View nothingHere;
    @ViewById(R.id.pleaseWait) View pleaseWait;
    @ViewById(R.id.text1) TextView text1;
    @ViewById(android.support.v4.R.id.text2) TextView text2;
    @ViewById(R.id.text3) TextView text3;

    /**
     * Null until onCreateOptionsMenu runs, which can happen after setup, so every use goes through
     * the null checks in updateMenuIcons.
     */
    MenuItem menuGrid;
    MenuItem menuList;
    MenuItem menuAlpha;
    MenuItem menuTime;
    MenuItem startPage;
    MenuItem menuSearch;

    /**
     * Either an OffersListAdapter or an OffersGridAdapter, replaced by updateView when the mode
     * flips; updateLoading, onResume and the IndexChanged handler assume it is already set.
     */
    BaseAdapter adapter;

    /**
     * Casts the host activity, so the fragment only works inside an activity implementing
     * IndexHolder; act() likewise needs a MainActivity, and any other host throws
     * ClassCastException on first use.
     */
    IndexHolder getIndexHolder() {
        return (IndexHolder)getActivity();
    }

    App app() {
        return (App)getActivity().getApplication();
    }

    MainActivity act() {
        return (MainActivity)getActivity();
    }

    /**
     * Resetting the view before loading keeps a recycled cell from showing the previous offer's
     * cover while the new one loads; memory and disc caching let scrolling back show covers again
     * without refetching.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Cell side in pixels, derived in setColumns; the grid adapter makes each cell 1.7 times this
     * tall. columns starts at 3 but setColumns overwrites it before the grid is shown.
     */
    int edge;
    int columns = 3;

    @AfterViews
    protected void setup() {

        // Positions past the end of the offer list can only be the extra "show all" cell that both
        // adapters append; group offers expand in place through IndexHolder, and all others open
        // OfferActivity.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(position >= getIndexHolder().getAllOffers().size()) {
                    act().showAllOffers();
                } else {
                    Offer offer = getIndexHolder().getAllOffers().get(position);
                    if(offer.isGroup()) {
                        getIndexHolder().expand(position);
                    }
                    else {
                        OfferActivity.show(getActivity(), offer);
                    }
                }
            }
        };

        // The same listener is set on both views, so switching mode never needs to rewire clicks.
        grid.setOnItemClickListener(itemClickListener);
        list.setOnItemClickListener(itemClickListener);

        setColumns();

        // Hiding both views first means updateView sees neither as visible, so its first call
        // always creates and attaches an adapter.
        list.setVisibility(View.GONE);
        grid.setVisibility(View.GONE);

        // updateView must run before updateLoading, because updateLoading calls
        // adapter.getCount().
        updateView();
        updateLoading();
    }

    /**
     * Fits as many roughly 120 dp columns as the window width allows, at least two, then spreads
     * the width evenly. Example: a 1080 px window at density 3.0 is 360 dp, 360/120 = 3 columns,
     * edge = (360/3)*3.0 = 360 px. A 200 dp window gives 1 column, raised to 2, and edge = 100 dp
     * in px. width/columns is integer division, so leftover dp is dropped before scaling.
     */
    private int setColumns() {

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The cast truncates, so a fractional dp width is rounded down before the column count is
        // taken.
        int width = (int)(getActivity().getWindowManager().getDefaultDisplay().getWidth() / metrics.density); // dp
        edge = 120;
        columns = width / edge;
        columns = Math.max(columns, 2); // minimum two columns
        // Converted back to pixels so the grid adapter can set cell heights directly.
        edge = (int)(width / columns * metrics.density); // px

        Dbg.i("width: " + width);
        Dbg.i("edge: " + edge);
        Dbg.i("columns: " + columns);

        grid.setNumColumns(columns);

        return columns;
    }

    /**
     * Each branch fires only when the wanted view is not yet visible, so repeated calls with an
     * unchanged setting keep the existing adapter and scroll position. A switch builds a fresh
     * adapter and detaches the old one from the view being hidden.
     */
    private void updateView() {

        if(Settings.i().useOffersListView() && list.getVisibility() != View.VISIBLE) {
            adapter = new OffersListAdapter();
            grid.setAdapter(null);
            grid.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(adapter);
        }

        if(!Settings.i().useOffersListView() && grid.getVisibility() != View.VISIBLE) {
            adapter = new OffersGridAdapter();
            list.setAdapter(null);
            list.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            grid.setAdapter(adapter);
        }

        updateMenuIcons();
    }

    @Subscribe
    public void onEvent(LoadingChanged event) {
        updateLoading();
    }

    /**
     * Hides the empty panel first, then shows the wait indicator while loading. Once loading ends
     * it picks one of two empty-state messages: the error text wins when the adapter is empty and
     * a load error is set, and with no error and zero items the other message is shown with text3
     * hidden. When items exist the panel stays hidden.
     */
    private void updateLoading() {

        Dbg.i("--- loading changed: " + getIndexHolder().getLoadError());

        nothingHere.setVisibility(View.GONE);
        if(getIndexHolder().isLoading()) {
            pleaseWait.setVisibility(View.VISIBLE);
        } else {

            pleaseWait.setVisibility(View.GONE);

            // getCount includes the "show all" cell, so a chain view with no offers still counts 1
            // and shows no empty message.
            if(adapter.getCount() == 0 && getIndexHolder().getLoadError() != null) {

                Dbg.i("--- loading changed: " + getIndexHolder().getLoadError());

                nothingHere.setVisibility(View.VISIBLE);

                text1.setVisibility(View.VISIBLE);
                text1.setText("Nie uda\u0142o si\u0119 pobra\u0107 listy gazetek");

                text2.setVisibility(View.VISIBLE);
                text2.setText("Upewnij si\u0119, \u017ce masz po\u0142\u0105czenie z internetem i od\u015bwie\u017c zak\u0142adk\u0119.");

                text3.setVisibility(View.VISIBLE);
                text3.setText("B\u0142\u0105d: " + getIndexHolder().getLoadError());

            } else if(adapter.getCount() == 0) { // even "show all" not there

                nothingHere.setVisibility(View.VISIBLE);

                text1.setVisibility(View.VISIBLE);
                text1.setText("Nie obserwujesz \u017cadnego sklepu.");

                text2.setVisibility(View.VISIBLE);
                text2.setText("W tej zak\u0142adce wy\u015bwietlane s\u0105 tylko gazetki sklep\u00f3w, kt\u00f3re obserwujesz.");

                text3.setVisibility(View.GONE);
                text3.setText("");

            }
        }
    }


    // preferences
    //

    @Subscribe
    public void onEvent(StartPageChanged event) {
        updateMenuIcons();
    }

    /**
     * Each toggle shows the action that switches away from the current state: list mode shows the
     * grid item, and sort ORDER_ALPHA shows the time item. The start item is shown only while the
     * default mode is not MODE_OFFERS.
     */
    private void updateMenuIcons() {

        if(menuGrid != null && menuList != null) {
            if(Settings.i().useOffersListView()) {
                menuGrid.setVisible(true);
                menuList.setVisible(false);
            } else {
                menuGrid.setVisible(false);
                menuList.setVisible(true);
            }
        }

        // Sort codes are ORDER_ALPHA and ORDER_NEWEST, set in onOptionsItemSelected; any value other
        // than ORDER_ALPHA is treated here like the time sort.
        if(menuTime != null && menuAlpha != null) {
            if(act().getOffersSort() == MainActivity.ORDER_ALPHA) {
                menuTime.setVisible(true);
                menuAlpha.setVisible(false);
            } else {
                menuTime.setVisible(false);
                menuAlpha.setVisible(true);
            }
        }

        if(startPage != null) {
            startPage.setVisible(Settings.i().getDefMode() != MainActivity.MODE_OFFERS);
        }

        if(menuSearch != null) {
            menuSearch.setVisible(true);
        }
    }


    // menu
    //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.grid_menu, menu);
        // Kept as fields so later events can toggle visibility without the Menu object; the "more"
        // item from the shared menu resource is always hidden in this fragment.
        menuGrid = menu.findItem(R.id.view_grid);
        menuList = menu.findItem(R.id.view_list);
        menuAlpha = menu.findItem(R.id.sort_alpha);
        menuTime = menu.findItem(R.id.sort_time);
        startPage = menu.findItem(R.id.start);
        menu.findItem(R.id.more).setVisible(false);
        menuSearch = menu.findItem(R.id.menu_search);
        // The menu may be created after events have already changed settings, so visibility is
        // synced right away.
        updateMenuIcons();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // spinners

            case R.id.view_grid:
                // Only the stored setting changes here; the views swap when updateView runs, from
                // the OffersViewChanged handler or from onResume.
                Settings.i().useOffersListView(false);
                return true;

            case R.id.view_list:
                Settings.i().useOffersListView(true);
                return true;

            case R.id.sort_alpha:
                act().setOffersSort(MainActivity.ORDER_ALPHA);
                updateMenuIcons();
                return true;

            case R.id.sort_time:
                act().setOffersSort(MainActivity.ORDER_NEWEST);
                updateMenuIcons();
                return true;

            case R.id.start:
                // Setting the default mode to MODE_OFFERS hides this item again through
                // updateMenuIcons.
                Settings.i().setDefMode(MainActivity.MODE_OFFERS);
                updateMenuIcons();
                return true;

            case R.id.reload:
                // The result reaches the screen through the LoadingChanged and IndexChanged
                // handlers, not through a return value.
                getIndexHolder().loadIndex();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Read before setColumns changes the column count, so the same first offer can be scrolled
        // back into view.
        final int firstPos = grid.getFirstVisiblePosition();
        setColumns();

        // move to appropriate position
        grid.post(new Runnable() {
            @Override
            public void run() {

                // Posted so the scroll runs after the grid lays out again with its new column
                // count; any exception from scrolling is ignored.
                try {
                    grid.smoothScrollToPosition(firstPos);
                } catch (Exception e) {}
            }
        });
    }

    @Subscribe
    public void onEvent(UpdateOffers event) {
    }

    @Subscribe
    public void onEvent(IndexChanged event) {
        Dbg.i("Index changed");
        // The adapters read IndexHolder live in every getCount and getView, so notifying is enough
        // to pick up the new index.
        adapter.notifyDataSetChanged();
        updateMenuIcons();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter already exists from setup, so updateLoading can read it before updateView
        // runs.
        updateLoading();
        updateView();
        // Rebinds rows in case offers or their seen state changed while paused, since the
        // new-offer label depends on app().isOfferSeen.
        adapter.notifyDataSetChanged();
        B.r(this);
    }

    @Subscribe
    public void onEvent(OffersViewChanged event) {
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        B.u(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.offers_grid, container, false);
    }


    // adapters
    //

	class OffersListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
            // One extra slot for the trailing "show all" row, only when the host activity's
            // chainId is non-blank. For example, 5 offers with a chainId give 6 rows: positions 0
            // to 4 are offers and 5 is "show all".
            return getIndexHolder().getAllOffers().size() + (StringUtils.isNotBlank(act().chainId) ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi") @Override
		public View getView(int position, View convertView, ViewGroup parent) {

            OfferViewHolder holder;
            View row = convertView;

			// findViewById runs once per inflated row; recycled rows reuse the holder stored in
			// the tag.
			if(row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.offer_list_item, parent, false);

				holder = new OfferViewHolder();
				holder.chainName = (TextView)row.findViewById(R.id.chainName);
                holder.coverImage = (ImageView)row.findViewById(R.id.coverImage);
                holder.dates = (TextView)row.findViewById(R.id.dates);
                holder.newOffer = (TextView)row.findViewById(R.id.newOffer);
                holder.unavailable = (TextView)row.findViewById(R.id.unavailable);
                holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
                holder.chainCoverImage = (ImageView)row.findViewById(R.id.chainCoverImage);
                holder.group = (TextView)row.findViewById(R.id.group);

				row.setTag(holder);

			} else {
				holder = (OfferViewHolder)row.getTag();
			}

            // "show all" button
            //

            if(position >= getIndexHolder().getAllOffers().size()) {
                // The "show all" row hides every badge and cancels pending image loads so a late
                // cover cannot land on it. It also clears uid so the next offer bound to this row
                // always reloads its images.
                holder.group.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.newOffer.setVisibility(View.GONE);
                holder.unavailable.setVisibility(View.GONE);

                holder.chainName.setText("");
                holder.dates.setText("Poka\u017c wszystkie");

                imageLoader.cancelDisplayTask(holder.coverImage);
                imageLoader.cancelDisplayTask(holder.chainCoverImage);
                holder.coverImage.setImageDrawable(null);
                holder.chainCoverImage.setImageResource(R.drawable.show_all);
                holder.uid = null;
                return row;
            }

            Offer offer = getIndexHolder().getAllOffers().get(position);
            String coverUrl = Constants.getOfferCoverUrl(offer.getChainId(), offer.getId());

            // group?
            if(offer.isGroup()) {
                holder.group.setVisibility(View.VISIBLE);
                holder.group.setText("" + offer.groupCount());
            } else {
                holder.group.setVisibility(View.GONE);
            }

            holder.chainName.setText(getIndexHolder().getIndex().getChainTitle(offer.getChainId()));

            // new/not available
            int newFlag = offer.isOutdated() ? 2 : app().isOfferSeen(offer.getChainId(), offer.getId()) ? 0 : 1;
            // newFlag is 2 for an outdated offer (unavailable label); otherwise it is 0 if the
            // offer was already seen and 1 if not (new label). Outdated wins even when the offer
            // is unseen.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // clear last rotations
                holder.newOffer.setRotation(0);
                holder.unavailable.setRotation(0);
            }
            switch (newFlag) {
                case 1:
                    holder.newOffer.setVisibility(View.VISIBLE);
                    holder.unavailable.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.newOffer.setVisibility(View.GONE);
                    holder.unavailable.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.newOffer.setVisibility(View.GONE);
                    holder.unavailable.setVisibility(View.GONE);
            }

            // dates
            holder.dates.setText(offer.getDates());

            // picture
            if(offer.getUid().equals(holder.uid)) {
                // When the recycled row already shows this offer, image loading is skipped; the
                // texts and labels above are still refreshed on every bind.
                return row;
            }

            // Records which offer the images now belong to, so the next bind of this row can
            // detect a match and skip reloading.
            holder.uid = offer.getUid();

            // Captured as final for the listener: the bar shows only while this load runs and is
            // hidden on failure, completion or cancel.
            final ProgressBar progressBar = holder.progressBar;
            imageLoader.displayImage(coverUrl, holder.coverImage, imageOptions, new ImageLoadingListener() {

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

            // chain cover
            imageLoader.displayImage(Constants.getChainCoverUrl(offer.getChainId()), holder.chainCoverImage, imageOptions);

            return row;
		}


		/**
		 * One per row view, kept in its tag; uid identifies the offer whose images were last
		 * requested, or is null after "show all".
		 */
		class OfferViewHolder {
			TextView chainName;
			TextView dates;
			TextView newOffer;
			TextView group;
			TextView unavailable;
			ProgressBar progressBar;
			ImageView coverImage;
            ImageView chainCoverImage;
            String uid;
		}
	}

	/**
	 * Grid version of the list adapter, with the same count, click handling and badge rules, but
	 * one cover image per cell and a fixed cell height.
	 */
	class OffersGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
            return getIndexHolder().getAllOffers().size() + (StringUtils.isNotBlank(act().chainId) ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi") @Override
		public View getView(int position, View convertView, ViewGroup parent) {

            OfferViewHolder holder;
            View row = convertView;

			if(row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.offer, parent, false);

				holder = new OfferViewHolder();
				holder.chainName = (TextView)row.findViewById(R.id.chainName);
                holder.coverImage = (ImageView)row.findViewById(R.id.coverImage);
                holder.dates = (TextView)row.findViewById(R.id.dates);
                holder.newOffer = (TextView)row.findViewById(R.id.newOffer);
                holder.unavailable = (TextView)row.findViewById(R.id.unavailable);
                holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
                holder.group = (TextView)row.findViewById(R.id.group);

				row.setTag(holder);

			} else {
				holder = (OfferViewHolder)row.getTag();
			}

            // The height is set on every bind, for new and recycled cells alike, so cells follow
            // the latest edge after setColumns; for example, edge 360 px gives cells 612 px tall.
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(edge * 1.7f)));

            // "show all" button
            //

            if(position >= getIndexHolder().getAllOffers().size()) {
                holder.group.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.newOffer.setVisibility(View.GONE);
                holder.unavailable.setVisibility(View.GONE);

                holder.chainName.setText("");
                holder.dates.setText("Poka\u017c wszystkie");

                imageLoader.cancelDisplayTask(holder.coverImage);
                // The grid cell has no chain cover image, so the "show all" picture goes into the
                // cover image view instead.
                holder.coverImage.setImageResource(R.drawable.show_all);
                holder.uid = null;
                return row;
            }

            Offer offer = getIndexHolder().getAllOffers().get(position);
            String coverUrl = Constants.getOfferCoverUrl(offer.getChainId(), offer.getId());

            // group?
            if(offer.isGroup()) {
                holder.group.setVisibility(View.VISIBLE);
                holder.group.setText("" + offer.groupCount());
            } else {
                holder.group.setVisibility(View.GONE);
            }

            holder.chainName.setText(getIndexHolder().getIndex().getChainTitle(offer.getChainId()));

            // new/not available
            int newFlag = offer.isOutdated() ? 2 : app().isOfferSeen(offer.getChainId(), offer.getId()) ? 0 : 1;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // clear last rotations
                holder.newOffer.setRotation(0);
                holder.unavailable.setRotation(0);
            }
            switch (newFlag) {
                case 1:
                    holder.newOffer.setVisibility(View.VISIBLE);
                    holder.unavailable.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.newOffer.setVisibility(View.GONE);
                    holder.unavailable.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.newOffer.setVisibility(View.GONE);
                    holder.unavailable.setVisibility(View.GONE);
            }

            // dates
            holder.dates.setText(offer.getDates());

            // picture
            if(offer.getUid().equals(holder.uid)) {
                return row;
            }

            holder.uid = offer.getUid();

            final ProgressBar progressBar = holder.progressBar;
            imageLoader.displayImage(coverUrl, holder.coverImage, imageOptions, new ImageLoadingListener() {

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

            return row;
		}

        /**
         * Same as the list holder, minus the chain cover image.
         */
        class OfferViewHolder {
            TextView chainName;
            TextView dates;
            TextView newOffer;
            TextView group;
            TextView unavailable;
            ProgressBar progressBar;
            ImageView coverImage;
            String uid;
        }
	}

}
