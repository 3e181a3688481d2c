/*
 * Shows the offers saved on the device as a grid of cover tiles, and lets the user open or delete
 * each one. update rebuilds the shared offers list of string pairs from DownService and notifies
 * the adapter. For each tile, the adapter reads that offer's description file, its cover image and
 * whether it is still downloading. update runs on resume, on every DownService.UPDATE broadcast,
 * after a deletion and when the reload item is picked. setup must run first, because it creates
 * the adapter that update notifies and sizes the grid.
 */
package pl.pelrenor.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrafen.common.Dbg;
import com.syrafen.common.Helpers;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.Subscribe;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.B;
import pl.renbetix.gazetki.DownService;
import pl.renbetix.gazetki.IndexChanged;
import pl.renbetix.gazetki.Show;
import pl.renbetix.gazetki.UpdateOffers;
import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Offer;

@EFragment
public class DownloadsGridFragment extends Fragment {

    @ViewById(R.id.grid) GridView grid;

    @ViewById(R.id.text1) TextView text1;
    @ViewById(android.support.v4.R.id.text2) TextView text2;
    @ViewById(R.id.text3) TextView text3;

    /**
     * Placeholder panel for the empty and no-storage messages; update also reads its visibility to
     * tell whether a message is already showing.
     */
    @ViewById View nothingHere;

    DownloadedOffersAdapter adapter;

    MenuItem menuSearch;
    /**
     * Width in pixels of one square grid cell, computed in setup; tile height is derived from it
     * in getView.
     */
    int edge;
    /**
     * A new receiver is made on every resume and unregistered in onPause, so each registration is
     * paired with one removal.
     */
    BroadcastReceiver receiver;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Resetting the view before loading keeps a recycled tile from showing the previous offer's
     * cover while the new one loads.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();
    /**
     * Starts at 3 but is replaced in setup by the count that fits the screen width.
     */
    int columns = 3;
    /**
     * Keys of the saved offers, shared by update and the adapter; each pair's two strings are
     * passed back to DownService to find that offer's folder, description and cover.
     */
    List<Pair<String, String>> offers = new ArrayList<Pair<String, String>>();

    /**
     * Deletes a saved offer's folder on a background thread while a modal progress dialog blocks
     * the screen, then refreshes the grid.
     */
    private void removeFolder(final File folder) {
        new AsyncTask<File, Void, Boolean>() {

                ProgressDialog progress;

                @Override
                protected void onPreExecute() {
                    progress = ProgressDialog.show(getActivity(), "Proszę czekać...",
                            "Usuwam gazetkę z pobranych...");
                }

                @Override
                protected Boolean doInBackground(File... params) {
                    try {
                        // Deletes the folder and everything inside it; an IOException is turned
                        // into a false result rather than thrown.
                        FileUtils.deleteDirectory(params[0]);
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    progress.dismiss();
                    // The list is rebuilt even when deletion failed, because some files may
                    // already be gone.
                    update();

                    if (!result) {
                        Show.error(getActivity(), "Nie udało się usunąć plików.");
                    }
                }

            }.execute(folder);
    }

    App app() {
        return (App) getActivity().getApplication();
	}

	@AfterViews
	protected void setup() {
        Dbg.i("activity created");

        adapter = new DownloadedOffersAdapter();

        // Tapping a tile opens that offer offline, using the Offer that getView stored in the
        // tile's holder.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Only tiles built by the adapter carry an OfferViewHolder tag; any other view is
                // ignored.
                if (!(view.getTag() instanceof DownloadedOffersAdapter.OfferViewHolder)) {
                    return;
                }

                DownloadedOffersAdapter.OfferViewHolder holder = (DownloadedOffersAdapter.OfferViewHolder) view.getTag();
                Offer offer = holder.offer;
                // A tile whose description could not be parsed holds an empty Offer, which
                // presumably has no ids, so tapping it does nothing.
                if (!offer.hasIds()) {
                    return;
                }

                OfferActivity.showOfflineOffer(getActivity(), offer);
            }
        });

        // Example: a 720x1280 screen gives min(250, 720/2) = 250, so columns = 720/250 = 2 and
        // edge = 720/2 = 360. Because edge is at most half the width, there are always at least
        // two columns.
        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        edge = Math.min(250, Math.min(screenWidth, screenHeight) / 2);
        columns = screenWidth / edge;
        // Edge is recomputed so that the columns fill the whole width without a leftover strip.
        edge = screenWidth / columns;
        grid.setNumColumns(columns);

        grid.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.downloaded_offers_grid, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownService.UPDATE);
		receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };
		getActivity().registerReceiver(receiver, filter);

		// The menu may already exist on resume, so the search item is hidden here as well as in
		// onCreateOptionsMenu.
		updateMenuIcons();

		update();

        B.r(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the receiver created in onResume, so no broadcasts reach a paused fragment.
		getActivity().unregisterReceiver(receiver);

        B.u(this);
	}

    /**
     * Rebuilds the offer list and picks which message, if any, the placeholder shows.
     */
    private void update() {
        offers.clear();

        File offersFolder = DownService.getOffersFolder(getActivity());
        // Tries to create the folder first, so a missing folder is only treated as no storage when
        // it cannot be created.
        offersFolder.mkdirs();
        nothingHere.setVisibility(View.GONE);

        if (!offersFolder.exists() || !offersFolder.isDirectory() || !offersFolder.canRead()) {
            showNoStorage();
        } else {
            offers.addAll(DownService.getAllOffers(getActivity()));
        }

        // The placeholder is hidden before the storage check, so it shows only when storage is
        // missing or the list ends up empty; the no-storage text is not replaced.
        adapter.notifyDataSetChanged();

        if (offers.size() == 0 && nothingHere.getVisibility() == View.GONE) {
            showNoContent();
        }
    }

    private void showNoContent() {
        text1.setText("Nie masz żadnych pobranych gazetek");
        text2.setText("Możesz pobrać całą gazetkę lub wybrane strony i korzystać z nich bez połączenia z internetem.");
        text3.setText("Funkcja pobierania dostępna jest przy przeglądaniu gazetki, w wysuwanym panelu na dole.");
        text3.setVisibility(View.VISIBLE);
        nothingHere.setVisibility(View.VISIBLE);
    }

    private void showNoStorage() {
        text1.setText("Brak dostępu do pamięci zewnętrznej");
        text2.setText("Aby móc pobierać i przeglądać gazetki bez internetu upewnij się, że twoje urządzenie nie jest podłączone do komputera.");
        text3.setVisibility(View.GONE);
        nothingHere.setVisibility(View.VISIBLE);
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.refresh, menu);
		// menuSearch stays null until the menu is built, which is why updateMenuIcons checks it
		// for null.
		menuSearch = menu.findItem(R.id.menu_search);
		updateMenuIcons();
	}

	private void updateMenuIcons() {
		if (menuSearch != null) {
			menuSearch.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The grid is refreshed right away from what is on disk, and then DownService is started.
		if (item.getItemId() == R.id.reload) {
			update();
			DownService.forceStart(getActivity());
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

    @Subscribe public void onEvent(UpdateOffers event) {
    }

    @Subscribe public void dummy(IndexChanged event) {
    }

	/**
	 * The adapter reads the fragment's offers list directly, so it only changes when update calls
	 * notifyDataSetChanged.
	 */
	class DownloadedOffersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return offers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

        class OfferViewHolder {
            Offer offer;
            /**
             * The pair is kept alongside the parsed offer so that deletion can still find the
             * folder when parsing failed.
             */
            Pair<String, String> pair;

            ImageView coverImage;
            ProgressBar progressBar;
            TextView unavailable;
            TextView newOffer;
            TextView chainName;
            TextView dates;
            TextView group;
            View delete;
        }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final OfferViewHolder viewHolder;

			// New tiles are inflated and wired only once; recycled tiles reuse their holder, and
			// the code below rebinds it to the current position.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.offline_offer, parent, false);

                viewHolder = new OfferViewHolder();
				viewHolder.chainName = (TextView) view.findViewById(R.id.chainName);
				viewHolder.coverImage = (ImageView) view.findViewById(R.id.coverImage);
				viewHolder.dates = (TextView) view.findViewById(R.id.dates);
				viewHolder.newOffer = (TextView) view.findViewById(R.id.newOffer);
				viewHolder.unavailable = (TextView) view.findViewById(R.id.unavailable);
				viewHolder.group = (TextView) view.findViewById(R.id.group);
				viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
				viewHolder.delete = view.findViewById(R.id.delete);
				// The listener holds the holder, not a position, so a click on a recycled tile
				// deletes whatever pair the holder was last bound to.
				viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        delete(viewHolder);
                    }
                });

				// Tiles are 1.7 times as tall as the cell width; with edge = 360 a tile is 612
				// pixels high.
				view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, (int) (1.7F * edge)));
				view.setTag(viewHolder);

                viewHolder.group.setVisibility(View.GONE);
			} else {
				viewHolder = (OfferViewHolder) view.getTag();
			}

            final Pair<String, String> pair = offers.get(position);

            Offer offer;
            try {
                // The description is read and parsed on the UI thread on every bind. Any failure
                // falls back to an empty Offer, so the tile still shows.
                offer = Offer.fromJson(Helpers.redStringFromFile(DownService.getOfferDescFile(getActivity(), pair.first, pair.second)));
            } catch (Exception e) {
                e.printStackTrace();
                offer = new Offer();
            }
            viewHolder.offer = offer;
            viewHolder.pair = pair;
            String coverUrl = "file://" + DownService.getOfferCover(getActivity(), pair.first, pair.second).getAbsolutePath();
            viewHolder.chainName.setText(offer.getChainName());

            if (offer.isOutdated()) {
                viewHolder.unavailable.setVisibility(View.VISIBLE);
			} else {
                viewHolder.unavailable.setVisibility(View.GONE);
            }

			// Tiles whose offer DownService still reports as downloading get an in-progress label
			// in the newOffer badge.
			if (DownService.isOfferWorking(getActivity(), pair.first, pair.second)) {
                viewHolder.newOffer.setVisibility(View.VISIBLE);
				viewHolder.newOffer.setText("Trwa pobieranie...");
            } else {
                viewHolder.newOffer.setVisibility(View.GONE);
            }

            viewHolder.dates.setText(offer.getDates());

			final ProgressBar progressBar = viewHolder.progressBar;
            // The spinner shows while the cover loads and is hidden on every ending: success,
            // failure or cancellation.
            imageLoader.displayImage(coverUrl, viewHolder.coverImage, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(final String imageUri, final View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(final String imageUri, final View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });

			return view;
		}

		/**
		 * Asks for confirmation first; only a yes starts removeFolder, and a no does nothing.
		 */
		protected void delete(final OfferViewHolder viewHolder) {
			Show.yesNo(getActivity(), "Czy usunąć gazetkę?", "Tej operacji nie będzie można cofnąć.",
					new Show.YesNoListener() {
						@Override
						public void yesClicked() {
							// The folder is found from the list pair, which a tile without a
							// readable description still has.
							File folderToDelete = DownService.getOfferFolder(getActivity(), viewHolder.pair.first, viewHolder.pair.second);
							removeFolder(folderToDelete);
						}

						@Override
						public void noClicked() {
						}
					});
		}
	}
}
