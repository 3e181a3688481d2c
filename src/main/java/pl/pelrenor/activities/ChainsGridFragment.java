/*
 * Shows the host activity's chains either as a grid of cover cells or as a list, chosen by a
 * stored setting. Switching modes swaps a fresh adapter into whichever view becomes visible. The
 * activity is cast both to MainActivity, for sort order, and to IndexHolder, for chains, loading
 * state and errors, so it must be both. After the views are bound, setup sizes the grid, hides
 * both views and calls updateView before updateLoading. Loading events and onResume refresh the
 * wait and empty-state panels.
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
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.StartPageChanged;
import pl.renbetix.gazetki.UpdateChains;
import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Chain;
import pl.renbetix.gazetki.view.ObserveStar;

@EFragment
public class ChainsGridFragment extends Fragment {

	@ViewById(R.id.pleaseWait)
	View pleaseWait;
	
	@ViewById(R.id.nothingHere)
	View nothingHere;
	
	@ViewById(R.id.text1)
	TextView text1;

	@ViewById(android.support.v4.R.id.text2)
	TextView text2;

	@ViewById(R.id.text3)
	TextView text3;
	
	@ViewById(R.id.grid)
	GridView grid;

	@ViewById(R.id.list)
	ListView list;

	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * These stay null until onCreateOptionsMenu runs, which is why updateMenuIcons checks each
	 * group before using it.
	 */
	MenuItem  menuList, menuGrid, menuAlpha, menuTime, menuSearch, startPage;	

	BaseAdapter adapter;

	/**
	 * Clears the target image before each load so a recycled cell never shows the previous chain's
	 * cover, caches in memory and on disk, and scales to the exact view size.
	 */
	DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
	.resetViewBeforeLoading(true)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.imageScaleType(ImageScaleType.EXACTLY)
	.build();

	/**
	 * edge becomes the grid cell height once setColumns has run; columns keeps the last computed
	 * column count.
	 */
	int edge;
	int columns = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without this the fragment's menu callbacks are never called.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.chains_grid, container, false);
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.grid_menu, menu);

		menuGrid = menu.findItem( R.id.view_grid );
		menuList = menu.findItem( R.id.view_list );
		menuAlpha = menu.findItem( R.id.sort_alpha );
		menuTime = menu.findItem( R.id.sort_time );	
		startPage = menu.findItem( R.id.start );
		menu.findItem( R.id.more ).setVisible( false );
		menuSearch = menu.findItem( R.id.menu_search );

		// The menu can be created after onResume has already run updateView, so the icons are
		// synced here too.
		updateMenuIcons();
	}

	/**
	 * Shows only the option that leads away from the current state. In list mode the grid item is
	 * visible, and the reverse in grid mode. With alphabetical sort (ORDER_ALPHA) the time item is
	 * offered, otherwise the alphabetical one. The start item hides when the default mode is
	 * MODE_CHAINS.
	 */
	private void updateMenuIcons() {
		if (menuGrid != null && menuList != null) {
			if (Settings.i().useChainsListView()) {
				menuGrid.setVisible(true);
				menuList.setVisible( false );
			} else {
				menuGrid.setVisible(false);			
				menuList.setVisible( true );
			}
		}
		if (menuTime != null && menuAlpha != null) {
			if (MainActivity.ORDER_ALPHA == act().getChainsSort()) {
				menuTime.setVisible(true);			
				menuAlpha.setVisible( false );
			} else {
				menuTime.setVisible(false); 
				menuAlpha.setVisible( true );
			}
		}
		if (startPage != null) {
			startPage.setVisible( Settings.i().getDefMode() != MainActivity.MODE_CHAINS );
		}
		if (menuSearch != null) {
			menuSearch.setVisible( true );
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sort_alpha:
			// The sort order is stored on the activity; here only the menu icons change.
			act().setChainsSort( MainActivity.ORDER_ALPHA );
			updateMenuIcons();
			return true;
		case R.id.sort_time:
			act().setChainsSort( MainActivity.ORDER_NEWEST );
			updateMenuIcons();
			return true;
		case R.id.start:
			// updateMenuIcons hides this item whenever the default mode is MODE_CHAINS.
			Settings.i().setDefMode( MainActivity.MODE_CHAINS );
			return true;
		case R.id.reload:
			getIndexHolder().loadIndex();
			return true;
		case R.id.view_list:
			// The setting is written first because updateView reads it to decide which view and
			// adapter to show.
			Settings.i().useChainsListView( true );
			updateView();			
			return true;
		case R.id.view_grid:
			Settings.i().useChainsListView( false );
			updateView();
			return true;			
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Unchecked cast, so the host activity must be a MainActivity.
	 */
	private MainActivity act() {
		return (MainActivity)getActivity();
	}

	@Subscribe
	public void dummy(IndexChanged ev) {};

	@Subscribe
	public void onEvent(IndexChanged ev){
		updateLoading();
		adapter.notifyDataSetChanged();
		updateMenuIcons();
	};

	@Subscribe
	public void onEvent(StartPageChanged ev) {
		updateMenuIcons();
	};

	@Subscribe
	public void onEvent(ChainsViewChanged ev) {
		updateView();
	};
	
	@Subscribe
	public void onEvent(UpdateChains ev) {
	};

	@Subscribe
	public void onEvent(LoadingChanged loadingChanged) {
		updateLoading();
	};

	@Override
	public void onResume() {
		super.onResume();
		// Paired with B.u in onPause, so the two calls bracket the resumed period.
		B.r(this);
		// adapter is already set here because setup runs when the view is created, before the
		// fragment resumes.
		adapter.notifyDataSetChanged();		
		updateLoading();
		updateView();
	}

	@Override
	public void onPause() {
		super.onPause();
		B.u(this);
	}

	IndexHolder getIndexHolder() {
		// Unchecked cast; the same host activity must also implement IndexHolder.
		return (IndexHolder)getActivity();
	}

	@AfterViews
	protected void setup() {
		
		// The column count and edge must be known before the grid adapter lays out its first
		// cells.
		setColumns();
										
		// Hiding both views makes updateView treat the stored mode as a change, so it always
		// builds the first adapter.
		list.setVisibility(GridView.GONE);
		grid.setVisibility(GridView.GONE);

		updateView();
		// Must follow updateView: updateLoading calls adapter.getCount, and adapter is null until
		// updateView sets it.
		updateLoading();
		
		
	}


	// cell edge is at most 250px and at most half of the shorter screen side
	private int setColumns() {
		int x = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int y = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		int minimum = Math.min(x, y);
		// Portrait 720x1280: minimum 720, edge = min(250, 360) = 250, columns = 720 / 250 = 2,
		// then edge = 720 / 2 = 360. Landscape 1280x720 gives 5 columns, and edge becomes 256.
		edge = Math.min(250, minimum / 2);
		columns = x / edge;		
		// Recomputing from the column count makes the cells fill the whole width; getView uses
		// this value as the cell height.
		edge = x / columns;	
		grid.setNumColumns( columns );
		return columns;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)  {			
		super.onConfigurationChanged( newConfig );
		
		// Read before setColumns changes the column count, because after that the same position
		// sits in a different row.
		final int firstPos = grid.getFirstVisiblePosition();
		
		setColumns();
		
		// Posted so the scroll runs after the grid has laid out with its new column count; any
		// exception from the scroll is ignored.
		grid.post(new Runnable() {
			@Override
			public void run() {
				try { 
					grid.smoothScrollToPosition(firstPos); 
				} catch (Exception e) {}			
			}
		});
		
	}

	/**
	 * Swaps views only when the wanted view is not yet visible, so a repeated call with an
	 * unchanged setting keeps the current adapter. The other view loses its adapter and is hidden
	 * before the new adapter is attached.
	 */
	private void updateView() {
		if (Settings.i().useChainsListView() && (list.getVisibility() != View.VISIBLE)) {
			adapter = new ChainsListAdapter();
			grid.setAdapter(null);
			grid.setVisibility(GridView.GONE);
			list.setVisibility(GridView.VISIBLE);
			list.setAdapter(adapter);
		}
		if (!Settings.i().useChainsListView() && (grid.getVisibility() != View.VISIBLE)) {	
			adapter = new ChainsGridAdapter();
			list.setAdapter(null);
			list.setVisibility(GridView.GONE);
			grid.setVisibility(GridView.VISIBLE);
			grid.setAdapter(adapter);
		}
		updateMenuIcons();
	}


	/**
	 * Hides the empty panel on every call, then shows the wait panel while loading. Once loading
	 * ends, an empty adapter shows either the nothing-observed hint (no error) or a
	 * download-failure message ending with the error text. A non-empty adapter leaves both panels
	 * hidden.
	 */
	private void updateLoading() {		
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
				text2.setText("Wejdź w zakładkę \"Sklepy\" i wybierz te, które cię interesują.");
				text3.setVisibility(View.VISIBLE);
				text3.setText("Zakładka \"Obserwowane\" umożliwia szybkie odnalezienie twoich ulubionych sklepów, a już niedługo umożliwi automatyczne powiadomianie o nowościach.");
			} else if (adapter.getCount() == 0 && getIndexHolder().getLoadError() != null) {
				Dbg.i("--- loading changed: " + getIndexHolder().getLoadError());				
				nothingHere.setVisibility(View.VISIBLE);
				text1.setVisibility(View.VISIBLE);
				text1.setText("Nie udało się pobrać listy sklepów");
				text2.setVisibility(View.VISIBLE);
				text2.setText("Upewnij się, że masz połączenie z internetem i odśwież zakładkę.");
				text3.setVisibility(View.VISIBLE);
				text3.setText("Błąd: " + getIndexHolder().getLoadError());
			}
		}
	}

	/**
	 * Observed chains, seen offers and vibration all go through this application object.
	 */
	App app() {
		return (App)getActivity().getApplication();
	}

	
	/**
	 * One grid cell per chain from getAllChains, each as tall as edge. getItem and getItemId
	 * return null and 0, because the view reads chains straight from the IndexHolder by position.
	 */
	class ChainsGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return getIndexHolder().getAllChains().size();
		}

		@Override
		public Object getItem(int position) {		    
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int pos, View vi, ViewGroup parent) {

			final ChainGridViewHolder holder;

			// Listeners are attached only when a cell is first inflated. They read holder.chain at
			// click time, so after recycling they act on the chain the cell now shows.
			if(vi==null) {

				vi = getActivity().getLayoutInflater().inflate(R.layout.chain, parent, false);
				holder = new ChainGridViewHolder();
				holder.chainName = (TextView)vi.findViewById(R.id.chainName);
				holder.coverImage=(ImageView)vi.findViewById(R.id.coverImage);
				holder.info=(TextView)vi.findViewById(android.support.v4.R.id.info);			
				holder.newOffer=(TextView)vi.findViewById(R.id.newOffer);								
				holder.noOffers=(TextView)vi.findViewById(R.id.noOffers);
				holder.observe=(ObserveStar)vi.findViewById(R.id.observe);
				holder.progressBar=(ProgressBar) vi.findViewById(R.id.progressBar);
				vi.setTag(holder);

				vi.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// The click is handled in a later message on the main thread's queue, not
						// inside the touch dispatch.
						new Handler().post(new Runnable() {							
							@Override
							public void run() {
								// A chain with zero offers gets a toast and a vibration instead of
								// opening; any other count is passed to B.showOffersOf.
								if (holder.chain.getOffersCount() == 0) {
									Toast.makeText(getActivity(), "Niestety " + holder.chain.getTitle() + " nie ma aktualnych gazetek...", Toast.LENGTH_SHORT).show();
									app().vibrate();
								} else {
									B.showOffersOf(holder.chain);
								}
							}
						});						
					}
				});

				holder.observe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the observed state kept by the application and updates only this
						// star.
						if (app().isChainObserver( holder.chain.getId())) {
							app().unobserveChain( holder.chain );
							holder.observe.setObserverd( false );
						} else {
							app().observeChain( holder.chain );
							holder.observe.setObserverd( true );
						}
					}
				});

			} else {
				holder=(ChainGridViewHolder)vi.getTag();
			}

			Chain chain = getIndexHolder().getAllChains().get(pos);			
			// A null chain returns the view unchanged, so a recycled cell keeps showing its
			// previous chain.
			if (chain == null) {				
				return vi;
			}
			// The height equals edge, the column width from setColumns, so each cell is as tall as
			// a column is wide.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					edge);
			vi.setLayoutParams(params);

			String imageUrl = Constants.getChainCoverUrl(chain.getId());

			holder.chain = chain;
			holder.info.setText("gazetki: " + chain.getOffersCount());
			holder.observe.setObserverd( app().isChainObserver( chain.getId()));
			holder.chainName.setText(getIndexHolder().getIndex().getChainTitle(chain.getId()));
			
			// From JELLY_BEAN_MR1 on, both badges are reset to no rotation on every bind.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				holder.newOffer.setRotation( 0 );
				holder.noOffers.setRotation( 0 );
			}
			// The new badge needs at least one offer and a last indexed id that is not yet marked
			// as seen for this chain.
			if (chain.getOffersCount() != 0 && !app().isOfferSeen( chain.getId(), chain.getLastIndexedId() )) {
				holder.newOffer.setVisibility( View.VISIBLE );
			} else {
				holder.newOffer.setVisibility( View.GONE );
			}
			// A count of zero or below shows the no-offers badge.
			if (chain.getOffersCount() > 0) {
				holder.noOffers.setVisibility( View.GONE );
			} else {
				holder.noOffers.setVisibility( View.VISIBLE );
			}
			// If this cell already requested this chain's cover, the load is skipped. Because
			// resetViewBeforeLoading is set, a repeat request would clear the image on every
			// rebind.
			if (chain.getUid().equals(holder.uid)) {				
				return vi;
			}
			// uid is recorded before the load completes, so a failed cover is not requested again
			// for this cell until the cell shows another chain.
			holder.uid = chain.getUid();
			// Captured so that each listener toggles the progress bar of its own cell.
			final ProgressBar progressBar = holder.progressBar; 
			imageLoader.displayImage(imageUrl, holder.coverImage, imageOptions, new ImageLoadingListener() {                
				@Override public void onLoadingStarted(String arg0, View arg1) { progressBar.setVisibility( View.VISIBLE); }
				@Override public void onLoadingFailed(String arg0, View arg1, FailReason arg2) { progressBar.setVisibility( View.GONE); }
				@Override public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) { progressBar.setVisibility( View.GONE); }
				@Override public void onLoadingCancelled(String arg0, View arg1) { progressBar.setVisibility( View.GONE); }
			});

			return vi;
		}

		/**
		 * Per-cell state kept in the view's tag. uid is the chain whose cover was last requested,
		 * and chain is the chain currently bound, which the click listeners read.
		 */
		class ChainGridViewHolder {
			public String uid;
			public Chain chain;
			public TextView info;
			public ImageView coverImage;
			public ProgressBar progressBar;						
			public TextView newOffer;			
			public TextView noOffers;			
			public TextView chainName;
			public ObserveStar observe;
		};

	}

	
	
	/**
	 * List rows use the same data, clicks and binding as the grid adapter, with the
	 * chain_list_item layout, no fixed row height and no badge rotation reset.
	 */
	class ChainsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return getIndexHolder().getAllChains().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View vi, ViewGroup parent) {
			final ChainListViewHolder holder;
			if (vi==null) {
				vi = getActivity().getLayoutInflater().inflate(R.layout.chain_list_item, parent, false);
				holder = new ChainListViewHolder();
				holder.chainName = (TextView)vi.findViewById(R.id.chainName);
				holder.coverImage=(ImageView)vi.findViewById(R.id.coverImage);
				holder.info=(TextView)vi.findViewById(android.support.v4.R.id.info);
				holder.newOffer=(TextView)vi.findViewById(R.id.newOffer);								
				holder.noOffers=(TextView)vi.findViewById(R.id.noOffers);
				holder.observe=(ObserveStar)vi.findViewById(R.id.observe);
				holder.progressBar=(ProgressBar) vi.findViewById(R.id.progressBar);
				vi.setTag(holder);
				vi.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(final View v) {
						
						new Handler().post(new Runnable() {							
							@Override
							public void run() {
								if (holder.chain.getOffersCount() == 0) {
									Toast.makeText(getActivity(), "Niestety " + holder.chain.getTitle() + " nie ma aktualnych gazetek...", Toast.LENGTH_SHORT).show();
									app().vibrate();
								} else {
									B.showOffersOf( holder.chain );
								}
							}
						});						
					}
				});
				holder.observe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (app().isChainObserver( holder.chain.getId())) {
							app().unobserveChain( holder.chain );
							holder.observe.setObserverd(false);
						} else {
							app().observeChain( holder.chain );
							holder.observe.setObserverd(true);
						}
					}
				});
			} else {
				holder=(ChainListViewHolder)vi.getTag();
			}
			Chain chain = getIndexHolder().getAllChains().get(pos);
			if (chain == null) {
				return vi;
			}
			String imageUrl = Constants.getChainCoverUrl(chain.getId());
			holder.chain = chain;
			holder.info.setText("gazetki: " + chain.getOffersCount());
			holder.observe.setObserverd( app().isChainObserver( chain.getId()));
			holder.chainName.setText(getIndexHolder().getIndex().getChainTitle(chain.getId()));
			if (chain.getOffersCount() != 0 && !app().isOfferSeen( chain.getId(), chain.getLastIndexedId())) {
				holder.newOffer.setVisibility( View.VISIBLE );
			} else {
				holder.newOffer.setVisibility( View.GONE );
			}
			if (chain.getOffersCount() > 0) {
				holder.noOffers.setVisibility( View.GONE );
			} else {
				holder.noOffers.setVisibility( View.VISIBLE );
			}
			// Same rule as the grid: rebinding the same chain keeps the cover already loaded.
			if (chain.getUid().equals(holder.uid)) {
				return vi;
			}
			holder.uid = chain.getUid();
			final ProgressBar progressBar = holder.progressBar; 
			imageLoader.displayImage(imageUrl, holder.coverImage, imageOptions, new ImageLoadingListener() {                
				@Override public void onLoadingStarted(String arg0, View arg1) { progressBar.setVisibility( View.VISIBLE); }
				@Override public void onLoadingFailed(String arg0, View arg1, FailReason arg2) { progressBar.setVisibility( View.GONE); }
				@Override public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) { progressBar.setVisibility( View.GONE); }
				@Override public void onLoadingCancelled(String arg0, View arg1) { progressBar.setVisibility( View.GONE); }
			});
			return vi;

		}
		/**
		 * The fields mean the same as in ChainGridViewHolder.
		 */
		class ChainListViewHolder {
			public String uid;
			public Chain chain;
			public TextView info;
			public ImageView coverImage;
			public ProgressBar progressBar;						
			public TextView newOffer;			
			public TextView noOffers;			
			public TextView chainName;
			public ObserveStar observe;
		};
	}



}
