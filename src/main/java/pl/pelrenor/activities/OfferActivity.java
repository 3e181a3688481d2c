/*
 * Shows one offer as a swipeable pager of page images, either loaded by URL or read from files
 * already downloaded into the offer's folder. onCreate decodes the offer from the intent JSON and
 * calls prepareOffline, which builds the sorted list of finished page files. The adapter then uses
 * the offline flag to pick the page source. page() turns the pager position into the 1-based page
 * number that the drawer label, the download buttons and sharing all use. A receiver registered in
 * onResume and removed in onPause refreshes the download buttons while the activity is in front.
 */
package pl.pelrenor.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.syrafen.common.Dbg;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.renbetix.gazetki.App;
import pl.renbetix.gazetki.B;
import pl.renbetix.gazetki.Constants;
import pl.renbetix.gazetki.DownService;
import pl.renbetix.gazetki.IndexChanged;
import pl.renbetix.gazetki.PgStats;
import pl.renbetix.gazetki.Settings;
import pl.renbetix.gazetki.Show;
import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Offer;
import pl.renbetix.gazetki.view.ObserveStar;

import uk.co.senab.photoview.PhotoView;

/**
 * AndroidAnnotations generates OfferActivity_ from this class, and that subclass binds the
 * ViewById fields, so callers must start the generated class, as show and showOfflineOffer do.
 */
@EActivity
public class OfferActivity extends FragmentActivity {

    /**
     * Created in onCreate and cleared in onDestroy; its page count comes from offlinePages in
     * offline mode and from the offer otherwise.
     */
    SamplePagerAdapter adapter;

    /**
     * Rebuilt in onCreate from the PARAM_OFFER JSON extra; offline comes from PARAM_OFFLINE and
     * stays fixed for the activity's life.
     */
    protected Offer offer;
    protected boolean offline;

    /**
     * Finished downloads as pairs of 1-based page number and file, sorted by number.
     * prepareOffline fills this on every start, even in online mode, but the pager uses it as its
     * page list only when offline is true.
     */
    List<Pair<Integer, File>> offlinePages;
    /**
     * True when the number of finished files differs from the offer's page count, which means
     * pager positions no longer map to page numbers by adding one. It keeps its initial true when
     * the folder listing returns null.
     */
    protected boolean incomplete = true;

    private static final String PARAM_OFFER = "paramOffer";
    private static final String PARAM_OFFLINE = "paramOffline";

    /**
     * Each name and version pair is passed to Settings.isInfoSeen and setInfoSeen, which decide
     * whether the matching one-time overlay is inflated.
     */
    final private static String MAIN_INFO_NAME = "offer_info";
    final private static int    MAIN_INFO_VERSION = 1;
    final private static String DOWN_INFO_NAME = "down_info";
    final private static int    DOWN_INFO_VERSION = 1;
    final private static String OBSERVE_INFO_NAME = "obser_info";
    final private static int    OBSERVE_INFO_VERSION = 1;

    /**
     * Toasted by both download buttons when external storage is not in the MEDIA_MOUNTED state.
     */
    private final String MSG_NO_MEDIA = "Pamięć zewnętrzna jest odmontowana";

    @ViewById(android.support.v4.R.id.title)
    TextView title;
    @ViewById(R.id.dates)
    TextView dates;

    @ViewById(R.id.drawer)
    SlidingDrawer drawer;
    @ViewById(R.id.handle)
    TextView handle;

    @ViewById(R.id.observe)
    ObserveStar observe;

    @ViewById(R.id.download)
    Button download;
    @ViewById(R.id.download_page)
    Button download_page;
    @ViewById(R.id.share)
    Button share;

    @ViewById(R.id.cover)
    ImageView cover;

    @ViewById(R.id.pager)
    ViewPager pager;

    /**
     * toFirst and toLast are always wired, while prev10 and next10 are wired only for offers with
     * more than 10 pages and hidden otherwise.
     */
    @ViewById(R.id.toFirst)
    View toFirst;
    @ViewById(R.id.toLast)
    View toLast;
    @ViewById(R.id.prev10)
    View prev10;
    @ViewById(R.id.next10)
    View next10;

    // Loader
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Pages are cached on disk but not in memory, the view is cleared before each load, and
     * ImageScaleType.NONE keeps each bitmap unscaled.
     */
    final static DisplayImageOptions imageOptions
            = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(false)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.NONE)
            .build();

    /**
     * Starts the viewer in online mode: PARAM_OFFLINE is absent, so getBooleanExtra returns its
     * default of false.
     */
    public static void show(Context context, Offer offer) {
        Intent intent = new Intent(context, OfferActivity_.class);
        intent.putExtra(PARAM_OFFER, offer.toJSON());
        context.startActivity(intent);
    }

    /**
     * Same as show, but sets PARAM_OFFLINE so the pager reads downloaded files from the offer
     * folder.
     */
    public static void showOfflineOffer(Context context, Offer offer) {
        Intent intent = new Intent(context, OfferActivity_.class);
        intent.putExtra(PARAM_OFFER, offer.toJSON());
        intent.putExtra(PARAM_OFFLINE, true);
        context.startActivity(intent);
    }

    /**
     * Back closes an open drawer instead of leaving the activity, and Menu toggles the drawer.
     * Back with a closed drawer, and every other key, fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer.isOpened()) {
                drawer.close();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            drawer.toggle();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The ad view is torn down and a sharing progress dialog dismissed before super.onDestroy().
     * The adapter is then detached so page views and image callbacks stop referring to this
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (progress != null) {
            progress.dismiss();
        }
        if (mAdView != null) {
            mAdView.removeAllViews();
            mAdView.destroy();
        }
        super.onDestroy();
        pager.setAdapter(null);
        pager = null;
        adapter = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, and setContentView must come
        // before any bound view is touched, because the generated subclass binds the ViewById
        // fields when the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // The offer and the mode must be read before prepareOffline and the adapter, since both
        // read them.
        offer = Offer.fromJson(getIntent().getStringExtra(PARAM_OFFER));
        offline = getIntent().getBooleanExtra(PARAM_OFFLINE, false);

        // Must run before the adapter is attached, because getCount and page() read offlinePages
        // and incomplete.
        prepareOffline();

        adapter = new SamplePagerAdapter();
        // On each page change the label and download buttons are recomputed. Once the user reaches
        // a page past the first, a click on the overlay container opens the offer URL. That
        // listener is never removed, so it stays after returning to page 0, and the same container
        // also holds the info overlays.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}
            @Override
            public void onPageScrollStateChanged(int i) {}
            @Override
            public void onPageSelected(int index) {
                PgStats.hit(OfferActivity.this.getApplication(), "offer_page");
                setPageNumber();
                updateDownloadButtons();
                if (index > 0 && offer.hasUrl()) {
                    findViewById(R.id.overlay).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    gotoOfferUrl();
                                }
                            }
                    );
                }
            }
        });

        // The listener is set first, so the first real page change already updates the label and
        // buttons; the initial state is set further down.
        pager.setAdapter(adapter);

        // Load the chain cover a moment later
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread 1000 ms after onCreate posts it. It uses the
                        // loader's default options rather than imageOptions.
                        ImageLoader.getInstance().displayImage(
                                Constants.getChainCoverUrl(offer.getChainId()), cover
                        );
                    }
                }, 1000
        );

        title.setText(offer.getChainName());

        // Offline offers get a fixed prefix before their dates so the two modes can be told apart.
        if (offline) {
            dates.setText("OFERTA OFFLINE " + offer.getDates());
        } else {
            dates.setText(offer.getDates());
        }

        // Not guarded by savedInstanceState, so it runs again on every recreation, such as a
        // rotation.
        app().markAsSeen(offer.getChainId(), offer.getId());

        // State
        setPageNumber();
        // The star starts from the app's stored state for this chain, not from anything in the
        // offer JSON.
        observe.setObserverd(app().isChainObserver(offer.getChainId()));

        // Observe
        observe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Observe changes
                if (app().isChainObserver(offer.getChainId())) {
                    app().unobserveChain(offer.getChain());
                    observe.setObserverd(false);
                } else {
                    app().observeChain(offer.getChain());
                    observe.setObserverd(true);
                }

                showObservedfo();
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Can we download images?
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    PgStats.event(getApplication(), PgStats.DOWNLOAD, "offer", offer.getChainId() + " " + offer.getId() + " 1-" + offer.getPagesCount());
                    DownService.addDownload(
                            OfferActivity.this,
                            offer.getChainId(),
                            offer.getId(),
                            1,
                            offer.getPagesCount(),
                            true,
                            offer.toJSON()
                    );
                } else {
                    Toast.makeText(OfferActivity.this, MSG_NO_MEDIA, Toast.LENGTH_SHORT).show();
                    PgStats.event(getApplication(), PgStats.DOWNLOAD, "offer", offer.getChainId() + " " + offer.getId() + " 1-" + offer.getPagesCount() + " NO_MEDIA");
                }

                // Check info
                showDownloadedInfo();
            }
        });

        download_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Can we download images?
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    final File pageFile = DownService.getOfferPage(OfferActivity.this, offer.getChainId(), offer.getId(), page());
                    // A zero-length file marks a page that is queued or still downloading, and a
                    // non-empty file marks a finished page. prepareOffline and
                    // updateDownloadButtons read the same convention.
                    if (pageFile.exists()) {
                        if (pageFile.length() == 0) {
                            toast("Strona jest już w kolejce do pobrania");
                        } else {
                            toast("Strona już została pobrana");
                        }
                    } else {
                        PgStats.event(getApplication(), PgStats.DOWNLOAD, "offer", offer.getChainId() + " " + offer.getId() + " " + page());
                        // The request covers one page, starting at the pager position plus one.
                        DownService.addDownload(
                                OfferActivity.this,
                                offer.getChainId(),
                                offer.getId(),
                                pager.getCurrentItem() + 1,
                                1,
                                false,
                                offer.toJSON()
                        );
                    }
                } else {
                    toast(MSG_NO_MEDIA);
                    PgStats.event(getApplication(), PgStats.DOWNLOAD, "offer", offer.getChainId() + " " + offer.getId() + " " + page() + " NO_MEDIA");
                }

                // Check info
                showDownloadedInfo();
            }
        });

        // Check info
        if (savedInstanceState == null) {
            // These messages appear only on a fresh start, not after recreation. An empty offline
            // list means no page has finished downloading. For example, offline with 7 of 20 pages
            // finished shows the partial message formatted with 7 and 20.
            if (adapter.getCount() == 0) {
                if (offline) {
                    Show.info(this, "Przepraszamy", "Żadna strona nie została jeszcze pobrana. Sprawdź połączenie z internetem i zajrzyj później.");
                } else {
                    Show.info(this, "Przepraszamy", "Z jakiegoś powodu ta gazetka nie ma żadnej strony....");
                }
            } else if (offline && incomplete) {
                Show.info(this, "To nie jest cała gazetka", String.format("Pobrane zostało %d z %d stron.", offlinePages.size(), offer.getPagesCount()));
            }
        }

        // Share
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doShare();
            }
        });

        // If the app is still preparing a share, the progress dialog is shown again for this
        // instance; only onDestroy dismisses it here.
        if (app().isSharing()) {
            showSharingProgress();
        }

        toFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });

        toLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(adapter.getCount() - 1);
            }
        });

        // The test uses the offer's page count even in offline mode, while the clamping uses the
        // adapter count. From position 3, prev10 goes to 0; with 25 pages at position 20, next10
        // goes to 24.
        if (offer.getPagesCount() > 10) {
            prev10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int x = pager.getCurrentItem() - 10;
                    x = Math.max(0, x);
                    pager.setCurrentItem(x);
                }
            });

            next10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int x = pager.getCurrentItem() + 10;
                    x = Math.min(adapter.getCount() - 1, x);
                    pager.setCurrentItem(x);
                }
            });
        } else {
            prev10.setVisibility(View.GONE);
            next10.setVisibility(View.GONE);
        }

        B.r(this);

        // The main info comes after the other info checks, so it can stack in the overlay on top
        // of them.
        showMainInfo();
        PgStats.hit(getApplication(), "offer_start");

        // A banner is built only when the frame has no child yet. If none is built, mAdView stays
        // null and the lifecycle methods skip it. The listener hides the banner when loading fails
        // and shows it when loading succeeds.
        if (App.showFullPageAd()) {
            final FrameLayout adFrame = (FrameLayout) findViewById(R.id.adFrame);
            if (adFrame.getChildCount() == 0) {
                mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                adFrame.addView(mAdView);
                mAdView.setAdUnitId(App.getFullPageAd());
                mAdView.setVisibility(View.VISIBLE);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdView.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        mAdView.setVisibility(View.GONE);
                        super.onAdFailedToLoad(i);
                    }
                });
                mAdView.loadAd(App.getAdRequest(this));
            }
        }
    }

    /**
     * Null unless onCreate created the banner; onResume, onPause and onDestroy all check it before
     * use.
     */
    private AdView mAdView;

    protected void gotoOfferUrl() {
        String url = offer.getUrl();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Adds the info layout to the shared overlay container. Its OK button removes every child of
     * that container and marks only this info as seen, so until OK is pressed the info comes back
     * on each start.
     */
    private void showMainInfo() {
        if (!Settings.i().isInfoSeen(MAIN_INFO_NAME, MAIN_INFO_VERSION)) {

            final ViewGroup overlay = (ViewGroup)findViewById(R.id.overlay);
            final View view = getLayoutInflater().inflate(R.layout.info_offer, overlay, false);

            overlay.addView(view);

            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlay.removeAllViews();
                    Settings.i().setInfoSeen(MAIN_INFO_NAME, MAIN_INFO_VERSION);
                }
            });
        }
    }

    /**
     * Same pattern as showMainInfo, shown after either download button is pressed. If several
     * infos are stacked, OK on this one clears them all but records only this one.
     */
    private void showDownloadedInfo() {
        if (!Settings.i().isInfoSeen(DOWN_INFO_NAME, DOWN_INFO_VERSION)) {
            final ViewGroup overlay = (ViewGroup)findViewById(R.id.overlay);
            final View view = getLayoutInflater().inflate(R.layout.info_download, overlay, false);

            overlay.addView(view);

            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlay.removeAllViews();
                    Settings.i().setInfoSeen(DOWN_INFO_NAME, DOWN_INFO_VERSION);
                }
            });
        }
    }

    /**
     * Same pattern as showMainInfo, shown after the star is toggled in either direction.
     */
    private void showObservedfo() {
        if (!Settings.i().isInfoSeen(OBSERVE_INFO_NAME, OBSERVE_INFO_VERSION)) {
            final ViewGroup overlay = (ViewGroup)findViewById(R.id.overlay);
            final View view = getLayoutInflater().inflate(R.layout.info_observe, overlay, false);

            overlay.addView(view);

            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlay.removeAllViews();
                    Settings.i().setInfoSeen(OBSERVE_INFO_NAME, OBSERVE_INFO_VERSION);
                }
            });
        }

    }

    /**
     * Set by showSharingProgress and dismissed only in onDestroy within this class.
     */
    ProgressDialog progress;
    private void showSharingProgress() {
        progress = ProgressDialog.show(this, "Proszę czekać...", "Przygotowuję stronę do udostępnienia...");
    }

    /**
     * On Android 2.2 (FROYO) and older, the current page is shared at once. Newer versions ask
     * first: yes opens the painter on a snapshot, and no shares exactly as on older versions.
     */
    protected void doShare() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            app().share(offer, offline, page());
        } else {
            Show.yesNo(this, "Czy chcesz...", "zaznaczyć którąś ofertę na tej stronie?", new Show.YesNoListener() {
                @Override
                public void yesClicked() {
                    startImagePainter();
                }

                @Override
                public void noClicked() {
                    app().share(offer, offline, page());
                }
            });
        }
    }

    protected void startImagePainter() {
        try {
            // The view is found by its tag, because getOnlinePage and getOfflinePage tag each page
            // view with its pager position. Null, non-PhotoView and null-bitmap cases are only
            // logged, with no message to the user.
            final View page = pager.findViewWithTag(pager.getCurrentItem());
            if (page != null) {
                final View imageView = page.findViewById(R.id.image);
                if (imageView instanceof PhotoView) {
                    PhotoView photoView = (PhotoView)imageView;
                    photoView.setDrawingCacheEnabled(true);
                    // Takes the bitmap PhotoView gives for its visible rectangle, so the current
                    // zoom and pan decide what is captured.
                    Bitmap bitmap = photoView.getVisibleRectangleBitmap();
                    if (bitmap != null) {
                        Dbg.i("Bitmap created " + bitmap.getWidth() + ", " + bitmap.getHeight());
                        // The file name is fixed in the app-specific external files directory, so
                        // each snapshot replaces the one before. It is written as JPEG at quality
                        // 90, and its path is handed to the painter with page().
                        File file = new File(getExternalFilesDir(null), "promogazetki.jpg");
                        file.delete();
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                        OfferPainter.start(this, file.getAbsolutePath(), offer, page());
                    } else {
                        Dbg.i("Bitmap is null");
                    }
                } else {
                    Dbg.e("No image found");
                }
            } else {
                Dbg.e("No page found");
            }
        } catch (Exception e) {
            Dbg.e(e);
            toast("Ups. Coś poszło nie tak. Nasi specjaliści niebawem przygotują poprawkę.");
        }
    }

    /**
     * Lists the offer folder for names of m plus a page number and .jpg, and skips zero-length
     * files that are still downloading. The remaining pages are sorted by number. If listFiles
     * returns null, for example when the folder does not exist, the list stays empty and
     * incomplete stays true.
     */
    private void prepareOffline() {
        offlinePages = new ArrayList<Pair<Integer, File>>();
        // m123.jpg
        File offerFolder = DownService.getOfferFolder(this, offer.getChainId(), offer.getId());
        File[] files = offerFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.startsWith("m") && s.endsWith(".jpg");
            }
        });

        if (files == null) {
            return;
        }

        for (File file: files) {
            if (file.length() != 0) { // Don't add downloading files
                // Every matching name must hold an integer between the leading m and the first
                // dot, or parseInt throws. Example: "m12.jpg" becomes "12.jpg", and splitting on
                // the dot leaves 12.
                int index = Integer.parseInt(file.getName().substring(1).split("\\.")[0]);
                offlinePages.add(new Pair<Integer, File>(index, file));
            }
        }

        Collections.sort(offlinePages, pageNumberComparator);
        // Only the counts are compared. For example, 20 finished files for a 20-page offer clears
        // incomplete, and page() then goes back to position plus one.
        incomplete = offlinePages.size() != offer.getPagesCount();
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * With page 3 of 20 the handle reads "3 / 20" padded by four spaces on each side. page()
     * returns 0 only for an incomplete offline position past the finished list, such as an empty
     * list. The drawer is then hidden, and nothing here shows it again.
     */
    protected void setPageNumber() {
        final int page = page();
        if (page > 0) {
            handle.setText(String.format("    %d / %d    ", page, offer.getPagesCount()));
        } else {
            drawer.setVisibility(View.GONE);
        }
    }

    App app() {
        return (App) getApplication();
    }

    /**
     * Created anew in each onResume and unregistered in onPause, so button updates from download
     * broadcasts arrive only while the activity is resumed.
     */
    BroadcastReceiver receiver;

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownService.UPDATE);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Dbg.i("--Broadcast recived: " + intent.getAction());
                updateDownloadButtons();
            }
        };
        registerReceiver(receiver, intentFilter);
        // Refreshes immediately, because downloads may have changed while no receiver was
        // registered.
        updateDownloadButtons();

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * The page URL is built from the chain, the offer and the 1-based number (position plus one).
     * The view is tagged with its position for startImagePainter. The reload button on the failure
     * panel repeats the same load with a fresh listener, and when the offer has a URL a tap on the
     * image opens it.
     */
    public View getOnlinePage(ViewGroup container, int position) {
        final View view = getLayoutInflater().inflate(R.layout.page, container, false);
        PhotoView photoView = (PhotoView)view.findViewById(R.id.image);

        if (offer.hasUrl()) {
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoOfferUrl();
                }
            });
        }
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final View haveFailed = view.findViewById(R.id.haveFailed);

        final String url = Constants.getOfferPageUrl(offer.getChainId(), offer.getId(), position + 1);
        view.setTag(position);
        imageLoader.displayImage(
                url,
                photoView,
                imageOptions,
                new ImageLoadingListenerImpl(photoView, haveFailed, progressBar)
        );


        haveFailed.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dbg.d("Reload");
                imageLoader.displayImage(
                        url,
                        (PhotoView)view.findViewById(R.id.image),
                        imageOptions,
                        new ImageLoadingListenerImpl((PhotoView)view.findViewById(R.id.image), haveFailed, progressBar)
                );
            }
        });

        return view;
    }

    public View getOfflinePage(ViewGroup container, int position) {
        final View view = getLayoutInflater().inflate(R.layout.page, container, false);
        PhotoView photoView = (PhotoView)view.findViewById(R.id.image);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final View haveFailed = view.findViewById(R.id.haveFailed);

        final String url = "file://" + DownService.getOfferPage(getApplication(), offer.getChainId(), offer.getId(), offlinePages.get(position).first).getAbsolutePath();
        view.setTag(position);
        imageLoader.displayImage(
                url,
                photoView,
                imageOptions,
                new ImageLoadingListenerImpl(photoView, haveFailed, progressBar)
        );

        haveFailed.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageLoader.displayImage(
                        url,
                        (PhotoView)view.findViewById(R.id.image),
                        imageOptions,
                        new ImageLoadingListenerImpl((PhotoView)view.findViewById(R.id.image), haveFailed, progressBar)
                );
            }
        });

        return view;
    }

    @Subscribe
    public void onEvent(IndexChanged event) {
    }

    /**
     * A view-based adapter: instantiateItem adds a freshly inflated page and returns the view
     * itself as its key, isViewFromObject compares by identity, and destroyItem removes that same
     * view.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (offline) {
                return offlinePages.size();
            } else {
                return offer.getPagesCount();
            }
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            View view;
            if (offline) {
                view = getOfflinePage(container, position);
            } else {
                view = getOnlinePage(container, position);
            }

            container.addView(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * In online mode, or offline with every page finished, the result is position plus one, so
     * position 4 gives page 5. In incomplete offline mode it is the number stored with that file:
     * positions 0, 1 and 2 over m3, m7 and m8 give 3, 7 and 8. A position past the list gives 0.
     */
    private int page() {
        int page = pager.getCurrentItem();
        if (offline) {
            if (incomplete) {
                if (offlinePages.size() - 1 >= page) {
                    page = offlinePages.get(page).first;
                } else {
                    page = 0; // No page
                }
            } else {
                page++;
            }
        } else {
            page++;
        }
        return page;
    }

    /**
     * Called on page change, on resume and on each download broadcast. The URL check sets both
     * buttons first, the page button text comes from page()'s file state, and the whole-offer
     * state can then hide the page button again.
     */
    private void updateDownloadButtons() {

        // Offers that link to a URL never offer downloads.
        if (offer.hasUrl()) {
            download_page.setVisibility(View.GONE);
            download.setVisibility(View.GONE);
        } else {
            download_page.setVisibility(View.VISIBLE);
            download.setVisibility(View.VISIBLE);
        }

        // Page
        File pageFile = DownService.getOfferPage(this, offer.getChainId(), offer.getId(), page());
        Dbg.d("--Page " + pageFile.getAbsolutePath() + ", exists: " + pageFile.exists());
        if (!pageFile.exists()) {
            download_page.setText("Pobierz stronę");
            download_page.setBackgroundResource(R.drawable.red_button);
        } else if (pageFile.length() == 0) {
            download_page.setText("Strona jest właśnie pobierana...");
            download_page.setBackgroundResource(R.drawable.dark_gray_button);
        } else {
            download_page.setText("Strona pobrana");
            download_page.setBackgroundResource(R.drawable.dark_gray_button);
        }

        // Whole offer
        final boolean isOfferWorking = DownService.isOfferWorking(this, offer.getChainId(), offer.getId());
        final boolean isOfferReady = DownService.isOfferWhole(this, offer.getChainId(), offer.getId());

        // When the whole offer is marked both working and whole, or only whole, the page button is
        // hidden. Otherwise its visibility is restored from hasUrl, which repeats the first
        // decision.
        if (isOfferWorking && isOfferReady) {
            download.setText("Gazetka jest właśnie pobierana...");
            download.setBackgroundResource(R.drawable.dark_gray_button);
            download_page.setVisibility(View.GONE);
        } else if (isOfferReady) {
            download.setText("Gazetka została już pobrana");
            download.setBackgroundResource(R.drawable.dark_gray_button);
            download_page.setVisibility(View.GONE);
        } else {
            download.setText("Pobierz całą gazetkę");
            download.setBackgroundResource(R.drawable.yellow_button);
            download_page.setVisibility(offer.hasUrl() ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Pairs with onResume: the receiver registered there is removed here, and a created banner is
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Shows one of the spinner, the failure panel or the image for each loader state. Failed and
     * cancelled loads both show the failure panel with its reload button. The image becomes
     * INVISIBLE rather than GONE, so it keeps its place in the layout.
     */
    class ImageLoadingListenerImpl implements ImageLoadingListener {
        final View photoView;
        final View haveFailed;
        final View progressBar;

        public ImageLoadingListenerImpl(View photoView, View haveFailed, View progressBar) {
            this.photoView = photoView;
            this.haveFailed = haveFailed;
            this.progressBar = progressBar;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            progressBar.setVisibility(View.VISIBLE);
            haveFailed.setVisibility(View.GONE);
            photoView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            progressBar.setVisibility(View.GONE);
            photoView.setVisibility(View.INVISIBLE);
            haveFailed.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            progressBar.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            haveFailed.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            progressBar.setVisibility(View.GONE);
            photoView.setVisibility(View.INVISIBLE);
            haveFailed.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Orders pairs by ascending page number, turning the difference into -1, 0 or 1. For example,
     * 3 against 12 gives -9 and so returns -1.
     */
    final static Comparator<Pair<Integer, File>> pageNumberComparator = new Comparator<Pair<Integer, File>>() {
        @Override
        public int compare(Pair<Integer, File> left, Pair<Integer, File> right) {
            long result = left.first - right.first;
            if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    };

}
