/*
 * Shows the user's observed offers either as a grid or as a list, both fed by position from the
 * host activity's getMyOffers() list through one of two adapters. The host activity must be both
 * MainActivity and IndexHolder, and that holder supplies the offers, chain titles, loading flag
 * and load error. setup runs once the views are bound. It sizes the grid columns, attaches the
 * adapter matching Settings and shows the loading or empty state. After that, onResume, the event
 * handlers and the menu actions refresh the adapter, the empty-state texts and which menu items
 * are visible.
 */
package pl.pelrenor.activities;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import org.greenrobot.eventbus.Subscribe;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.B;
import pl.renbetix.gazetki.Constants;
import pl.renbetix.gazetki.IndexChanged;
import pl.renbetix.gazetki.LoadingChanged;
import pl.renbetix.gazetki.ObserverChanged;
import pl.renbetix.gazetki.OffersViewChanged;
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.StartPageChanged;
import pl.renbetix.gazetki.UpdateOffers;
import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Offer;

@EFragment
public class MyOffersGridFragment extends Fragment {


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

    @ViewById(R.id.pleaseWait)
    View pleaseWait;



    /**
     * Holds whichever adapter updateView last created, OffersListAdapter or OffersGridAdapter. It
     * stays null until setup has run updateView, and onResume, updateLoading and the index events
     * use it without a null check.
     */
    BaseAdapter adapter;

    /**
     * These menu references stay null until onCreateOptionsMenu runs, which is why updateMenuIcons
     * checks each one before use.
     */
    MenuItem menuGrid;
    MenuItem menuList;
    MenuItem menuTime;
    MenuItem menuAlpha;
    MenuItem startPage;
    MenuItem menuSearch;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Dbg.i("-- onCreateOptionsMenu");

        long time = System.currentTimeMillis();

        inflater.inflate(R.menu.grid_menu, menu);

        Dbg.i("_TIME: "+ (System.currentTimeMillis()-time) +"ms");

        menuGrid = menu.findItem(R.id.view_grid);
        menuList = menu.findItem(R.id.view_list);
        menuAlpha = menu.findItem(R.id.sort_alpha);
        menuTime = menu.findItem(R.id.sort_time);
        startPage = menu.findItem(R.id.start);

        // The more item from the shared grid_menu is never shown by this fragment.
        menu.findItem(R.id.more).setVisible(false);

        menuSearch = menu.findItem(R.id.menu_search);

        updateMenuIcons();
    }

    //update menu items visibility depending on current view mode, sort order and start page
    private void updateMenuIcons(){
        Dbg.i("-- update menu icons");

        // Only the item that switches to the other mode is shown: with the list view on, the grid
        // item is visible and the list item hidden, and the reverse while the grid is in use.
        if(menuGrid != null && menuList != null){
            if(Settings.i().useOffersListView()){
                menuGrid.setVisible(true);
                menuList.setVisible(false);
            } else {
                menuGrid.setVisible(false);
                menuList.setVisible(true);
            }
        }

        if(menuTime!= null && menuAlpha != null){
            // The same toggle applies to sorting: while the sort is ORDER_ALPHA only the time option
            // is offered, otherwise only the alphabetical one.
            if(act().getMyOffersSort() == MainActivity.ORDER_ALPHA){
                menuTime.setVisible(true);
                menuAlpha.setVisible(false);
            } else {
                menuTime.setVisible(false);
                menuAlpha.setVisible(true);
            }
        }

        if(startPage != null){
            // Hidden once the default mode already equals MODE_MY_OFFERS, the value the start item
            // itself stores.
            startPage.setVisible(Settings.i().getDefMode() != MainActivity.MODE_MY_OFFERS);
        }

        if(menuSearch!= null){
            menuSearch.setVisible(true);
        }
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.reload:
                getIndexHolder().loadIndex();
                break;
            // These two cases only store the preference, because this switch never calls
            // updateView. The shown view changes when updateView next runs, for example from
            // OffersViewChanged or onResume.
            case R.id.view_grid:
                Settings.i().useOffersListView(false);
                break;
            case R.id.view_list:
                Settings.i().useOffersListView(true);
                break;
            case R.id.sort_time:
                // The sort value is kept by MainActivity. updateMenuIcons is called at once so the
                // toggle flips without waiting for an event.
                act().setMyOffersSort(MainActivity.ORDER_NEWEST);
                updateMenuIcons();
                break;
            case R.id.sort_alpha:
                act().setMyOffersSort(MainActivity.ORDER_ALPHA);
                updateMenuIcons();
                break;

            case R.id.start:
                Settings.i().setDefMode(MainActivity.MODE_MY_OFFERS);
                updateMenuIcons();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Subscribe
    public void dummy(IndexChanged e){

    }

    @Subscribe
    public void onEvent(StartPageChanged event){
        updateMenuIcons();
    }

    @Subscribe
    public void onEvent(UpdateOffers event){
    }

    private MainActivity act(){
        return (MainActivity) getActivity();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Read before setColumns changes the column count, so the same first item can be scrolled
        // back into view afterwards.
        final int firstPos = grid.getFirstVisiblePosition();


        setColumns();

        // Posting lets the grid lay out with the new column count before it scrolls; any exception
        // thrown by the scroll is ignored.
        grid.post(new Runnable() {
            @Override
            public void run() {


                try{
                    grid.smoothScrollToPosition(firstPos);
                } catch (Exception e){

                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        Dbg.i("-- create view");

        return inflater.inflate(R.layout.offers_grid, container, false);
    }


    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * resetViewBeforeLoading clears a recycled ImageView so it does not briefly show the previous
     * offer's cover. Images are cached in memory and on disk and scaled exactly to the view.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
            .cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).build();

    @Subscribe
    public void onEvent(IndexChanged event){
        Dbg.i("Index changed");

        // Rebinding the rows comes before updateLoading, because the empty-state checks read
        // adapter.getCount().
        adapter.notifyDataSetChanged();
        updateLoading();
        updateMenuIcons();
    }

    @Subscribe
    public void onEvent(ObserverChanged event) {

        updateLoading();
        adapter.notifyDataSetChanged();
        updateMenuIcons();
    }

    IndexHolder getIndexHolder(){
        return (IndexHolder) getActivity();
    }

    App app(){
        return (App)getActivity().getApplication();
    }


    /**
     * Grid cell adapter. Offers are read straight from getMyOffers() by position, so getItem and
     * getItemId return placeholders and the click listeners look offers up themselves.
     */
    class OffersGridAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            return getIndexHolder().getMyOffers().size();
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
        @SuppressLint("NewApi")
        public View getView(int pos, View convertView, ViewGroup parent) {

            final OfferViewHolder holder;

            View view;

            if(convertView == null){
                view = getActivity().getLayoutInflater().inflate(R.layout.offer, parent, false);
                holder = new OfferViewHolder();

                holder.chainName = (TextView) view.findViewById(R.id.chainName);
                holder.coverImage = (ImageView) view.findViewById(R.id.coverImage);
                holder.dates = (TextView) view.findViewById(R.id.dates);
                holder.newOffer = (TextView) view.findViewById(R.id.newOffer);
                holder.unavailable = (TextView) view.findViewById(R.id.unavailable);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.group = (TextView) view.findViewById(R.id.group);



                // A new cell is edge wide and 1.7 times as tall, using edge from setColumns; for
                // example, edge 270 gives a height of 459 px. A recycled cell keeps the height it
                // was created with.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(edge*1.7f)));
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (OfferViewHolder)convertView.getTag();
            }


            Offer offer = getIndexHolder().getMyOffers().get(pos);

            String coverUrl = Constants.getOfferCoverUrl(offer.getChainId(), offer.getId());


            if(offer.isGroup()){
                holder.group.setVisibility(View.VISIBLE);
                holder.group.setText(""+offer.groupCount());
            } else {
                holder.group.setVisibility(View.GONE);
            }



            holder.chainName.setText(getIndexHolder().getIndex().getChainTitle(offer.getChainId()));

            // set new-offer and unavailable-offer labels

            int offerStatus;

            // Outdated wins over unseen: an outdated offer shows only the unavailable label even
            // if never seen. A seen, current offer shows neither label.
            if(offer.isOutdated()){
                offerStatus = 2;
            } else  if(!app().isOfferSeen(offer.getChainId(), offer.getId())){
                offerStatus = 1;
            } else {
                offerStatus = 0;
            }

            // The rotation of both labels is reset to 0 on every bind, but only on API 17 and
            // later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                holder.newOffer.setRotation(0);
                holder.unavailable.setRotation(0);
            }


            switch (offerStatus){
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



            holder.dates.setText(offer.getDates());


            // Text and labels are refreshed on every bind. The cover load is skipped when this
            // recycled cell already shows the same offer uid, so notifyDataSetChanged does not
            // restart image loads or flash the progress bar.
            if(offer.getUid().equals(holder.uid)){
                return view;
            }

            // The uid is stored before the load starts, so a later bind for the same offer returns
            // early even while this load is still running or after it failed.
            holder.uid = offer.getUid();



            final ProgressBar progressBar = holder.progressBar;

            // The progress bar appears when loading starts and is hidden on every end state:
            // failure, completion or cancellation.
            ImageLoader.getInstance().displayImage(coverUrl, holder.coverImage, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason fail) {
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

        /**
         * Caches the child views of one cell and is stored as the view's tag. uid names the offer
         * whose cover was last requested for this cell.
         */
        class OfferViewHolder{
            TextView chainName;
            ImageView coverImage;
            TextView dates;
            TextView newOffer;
            TextView unavailable;
            ProgressBar progressBar;
            TextView group;

            String uid;
        }
    }


    /**
     * setColumns recomputes both values, and OffersGridAdapter reads edge when it inflates new
     * cells.
     */
    int columns = 3;
    int edge;

    /**
     * Aims for square cells of at most 250 px and at most half the shorter screen side, then
     * widens them to fill the width. For a 1080 x 1920 screen, edge is min(250, 540) = 250,
     * columns is 1080 / 250 = 4, and the final edge is 1080 / 4 = 270.
     */
    private int setColumns(){


        int screen = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        int h = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        edge = Math.min(250, Math.min(screen, h)/2);

        columns = screen/edge;

        // Integer division can leave up to columns - 1 px of the width unused.
        edge = screen/columns;

        grid.setNumColumns(columns);
        return columns;

    }



    /**
     * Runs once the views are bound, and the order matters. edge must be set before updateView
     * attaches an adapter that inflates cells, and updateLoading needs that adapter.
     */
    @AfterViews
    protected void setup() {

        Dbg.i("activity created");

        // Group offers are not opened from either view; only single offers start OfferActivity.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Offer offer = getIndexHolder().getMyOffers().get(pos);
                if(!offer.isGroup()){
                    OfferActivity.show(getActivity(), offer);
                }

            }
        });


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                Offer offer = getIndexHolder().getMyOffers().get(pos);
                if(!offer.isGroup()){
                    OfferActivity.show(getActivity(), offer);
                }

            }
        });


        // Hiding both views makes both of updateView's visibility checks pass, so its first call
        // always attaches an adapter.
        list.setVisibility(View.GONE);
        grid.setVisibility(View.GONE);

        setColumns();
        updateView();
        updateLoading();
    }





    /**
     * Switches only when the preferred view is not already visible, so repeated calls keep the
     * current adapter. A switch detaches the other view's adapter and creates a fresh one.
     */
    private void updateView(){

        if(Settings.i().useOffersListView()&& list.getVisibility() != View.VISIBLE){
            adapter = new OffersListAdapter();
            grid.setAdapter(null);
            grid.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(adapter);
            Dbg.i("-- conf list");
        }

        if(!Settings.i().useOffersListView()&& grid.getVisibility() != View.VISIBLE){
            adapter = new OffersGridAdapter();
            list.setAdapter(null);
            list.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            grid.setAdapter(adapter);
            Dbg.i("-- conf grid");
        }

        updateMenuIcons();
    }


    @Subscribe
    public void onEvent(LoadingChanged event){
        updateLoading();
    }

    private void updateLoading(){

        Dbg.i("--- loading changed: "+ getIndexHolder().getLoadError());

        // Reset first; the panel is shown again only if one of the empty-state cases below
        // matches.
        nothingHere.setVisibility(View.GONE);

        if( getIndexHolder().isLoading()){
            pleaseWait.setVisibility(View.VISIBLE);
        } else {
            pleaseWait.setVisibility(View.GONE);


            // The empty cases are checked in order: a load error first, then no observed chains,
            // then a finished load with no offers. If none matches, for example when offers are
            // present, the panel stays hidden.
            if(adapter.getCount()==0 && getIndexHolder().getLoadError() != null){
                Dbg.i("--- loading changed: "+ getIndexHolder().getLoadError());
                // no data and we have error while load index
                nothingHere.setVisibility(View.VISIBLE);
                text1.setVisibility(View.VISIBLE);
                text1.setText("Nie udało się pobrać listy gazetek");
                text2.setVisibility(View.VISIBLE);
                text2.setText("Upewnij się, że masz połączenie z internetem i odśwież zakładkę.");
                text3.setVisibility(View.VISIBLE);
                text3.setText("Błąd: "+ getIndexHolder().getLoadError());
            } else if(adapter.getCount()==0 && app().countObservedChains()==0){
                nothingHere.setVisibility(View.VISIBLE);
                text1.setVisibility(View.VISIBLE);
                text1.setText("Nie obserwujesz żadnego sklepu.");
                text2.setVisibility(View.VISIBLE);
                text2.setText("W tej zakładce wyświetlane są tylko gazetki sklepów, które obserwujesz.");
                text3.setVisibility(View.GONE);
                text3.setText("");
            } else if(adapter.getCount()==0 && getIndexHolder().isLoaded()){
                nothingHere.setVisibility(View.VISIBLE);
                text1.setVisibility(View.VISIBLE);
                text1.setText("Obserwowane przez Ciebię sklepy nie udostępniają aktualnie żadnej gazetki.");
                text2.setVisibility(View.VISIBLE);
                text2.setText("Sprawdź gazetki innych sklepów. Na pewno znajdziesz tam coś interesującego.");
                // text3 is hidden in this case, so the text set here is not seen.
                text3.setVisibility(View.GONE);
                text3.setText("Błąd: "+ getIndexHolder().getLoadError());
            }


        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Relies on the adapter set by setup, which runs from onViewCreated before onResume. Data
        // may change while the fragment is paused, so rows are refreshed before the loading state
        // and view mode are checked again.
        adapter.notifyDataSetChanged();

        updateLoading();
        updateView();


        Dbg.i("----resume");

        // Called last, after the views are refreshed; onPause calls B.u(this) as its counterpart.
        B.r(this);
    }

    @Subscribe
    public void onEvent(OffersViewChanged event){
        updateView();
    }


    @Override
    public void onPause() {
        super.onPause();
        B.u(this);

        Dbg.i("-- pause");
    }

    /**
     * List row adapter with the same binding as OffersGridAdapter, except that it uses
     * offer_list_item, does not resize rows and also loads the chain's cover image.
     */
    class OffersListAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            return getIndexHolder().getMyOffers().size();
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
        @SuppressLint("NewApi")
        public View getView(int pos, View convertView, ViewGroup parent) {

            final OfferViewHolder holder;

            View view;

            if(convertView == null){
                view = getActivity().getLayoutInflater().inflate(R.layout.offer_list_item, parent, false);
                holder = new OfferViewHolder();

                holder.chainName = (TextView) view.findViewById(R.id.chainName);
                holder.coverImage = (ImageView) view.findViewById(R.id.coverImage);
                holder.dates = (TextView) view.findViewById(R.id.dates);
                holder.newOffer = (TextView) view.findViewById(R.id.newOffer);
                holder.unavailable = (TextView) view.findViewById(R.id.unavailable);
                holder.group = (TextView) view.findViewById(R.id.group);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.chainCoverImage = (ImageView) view.findViewById(R.id.chainCoverImage);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (OfferViewHolder)convertView.getTag();
            }


            Offer offer = getIndexHolder().getMyOffers().get(pos);

            String coverUrl = Constants.getOfferCoverUrl(offer.getChainId(), offer.getId());


            if(offer.isGroup()){
                holder.group.setVisibility(View.VISIBLE);
                holder.group.setText(""+offer.groupCount());
            } else {
                holder.group.setVisibility(View.GONE);
            }




            holder.chainName.setText(getIndexHolder().getIndex().getChainTitle(offer.getChainId()));

            // set new-offer and unavailable-offer labels

            int offerStatus;

            if(offer.isOutdated()){
                offerStatus = 2;
            } else  if(!app().isOfferSeen(offer.getChainId(), offer.getId())){
                offerStatus = 1;
            } else {
                offerStatus = 0;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                holder.newOffer.setRotation(0);
                holder.unavailable.setRotation(0);
            }


            switch (offerStatus){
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

            holder.dates.setText(offer.getDates());

            if(offer.getUid().equals(holder.uid)){
                return view;
            }

            holder.uid = offer.getUid();



            final ProgressBar progressBar = holder.progressBar;

            ImageLoader.getInstance().displayImage(coverUrl, holder.coverImage, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason fail) {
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


            // Placed after the uid check, so like the offer cover the chain cover is requested
            // only when the row shows a new offer. This load has no progress listener.
            ImageLoader.getInstance().displayImage(Constants.getChainCoverUrl(offer.getChainId()), holder.chainCoverImage, imageOptions);

            return view;
        }

        /**
         * Same role as the grid holder, plus chainCoverImage for the chain's cover.
         */
        class OfferViewHolder{
            TextView chainName;
            ImageView coverImage;
            TextView dates;
            TextView newOffer;
            TextView unavailable;
            ProgressBar progressBar;
            TextView group;
            ImageView chainCoverImage;

            String uid;
        }
    }
}
