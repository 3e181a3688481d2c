/*
 * Queues offer downloads on external storage and fetches them one offer at a time in a background
 * AsyncTask. Other components send intents through the static helpers, and onStartCommand
 * dispatches them to instance methods that share the persisted pause and GSM flags in
 * "downloader_conf" and the static state value. The queue lives only on disk, under
 * ofs/<chainId>/<offerId>. An empty .jpg file there marks a page still to fetch, and a
 * working-flag file marks an offer that still needs fetching. download() checks pause, media and
 * network, then starts a DownloadTask for the first queued offer, and onPostExecute chains the
 * next run or sets a retry alarm. Separately, the news check compares offer keys in an index with
 * the set stored last time and posts a notification naming chains that have new offers.
 */
package pl.renbetix.gazetki;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Pair;

import com.syrafen.common.Dbg;
import com.syrafen.common.Helpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import pl.renbetix.gazetki.app.R;
import pl.renbetix.gazetki.model.Index;
import pl.renbetix.gazetki.model.Offer;
import pl.renbetix.gazetki.net.GetIndexCon;
import pl.pelrenor.activities.MainActivity;
import pl.pelrenor.activities.MainActivity_;

/**
 * Started-only service: onBind returns null, and each request arrives as an intent action handled
 * in onStartCommand.
 */
public class DownService extends Service {

    /**
     * Intent extra keys shared by the static helpers that build intents and by onStartCommand,
     * which reads them back.
     */
    public static final String PARAM_OFFER_ID = "param_offer_id";
    public static final String PARAM_CHAIN_ID = "param_chain_id";
    public static final String PARAM_FIRST_PAGE = "param_first_page";
    public static final String PARAM_OFFER_STRING = "param_offer_string";
    public static final String PARAM_WHOLE = "param_whole";
    public static final String PARAM_PAGES = "param_pages";
    public static final String PARAM_NAME = "param_name";
    
    /**
     * Static, so the count lives as long as the process; incHardErrors pauses after enough
     * failures, and abort() resets it to 0.
     */
    static int hardErrors;
    private WifiManager wifiMan;
    private SharedPreferences conf;
    /**
     * The only running DownloadTask, or null; download() starts nothing while it is set, so at
     * most one task runs at a time.
     */
    private DownloadTask task;

    AsyncTask<Void, String, Void> periodicCheckup;

    /**
     * Holds the index connection built by check4Updates, whose callbacks drive the news
     * notification.
     */
    GetIndexCon indexCon = null;

    /**
     * Static and written from both the main thread and the task thread; pause and the GSM toggles
     * read it to avoid interrupting a copy.
     */
    private static int state;
    public static final int STATE_IDLE = 0;
    public static final int STATE_WORKING = 1;
    public static final int STATE_DELAY = 2;
    public static final int STATE_PAUSED_NO_WIFI = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_NO_MEDIA = 5;
    public static final int STATE_COPY = 6;//files are being copied from tmp to dest
    
    /**
     * Class.toString() yields "class " plus the full class name, so each action string carries
     * that prefix. UPDATE is the one that is also sent as a broadcast, by notifyChanged.
     */
    public static final String DOWNLOAD = DownService.class.toString() + ".DOWNLOAD";
    public static final String REMOVE = DownService.class.toString() + ".REMOVE";
    public static final String CANCEL = DownService.class.toString() + ".CANCEL";
    public static final String PAUSE_ALL = DownService.class.toString() + ".PAUSE_ALL";
    public static final String UPDATE = DownService.class.toString() + ".UPDATE";
    public static final String LIST = DownService.class.toString() + ".LIST";
    public static final String RESET = DownService.class.toString() + ".RESET";
    public static final String FORCE_START = DownService.class.toString() + ".FORCE_START";
    public static final String CHECK4UPDATES = DownService.class.toString() + ".CHECK4UPDATES";
    public static final String TOGGLE_GSM = DownService.class.toString() + ".TOGGLE_GSM";
    public static final String TOGGLE_PAUSE = DownService.class.toString() + ".TOGGLE_PAUSE";

    //the offer description is stored in a file with this name
    private static String DESCRIPTOR_FILE_NAME = ".desc";

    /**
     * SharedPreferences key under which the offer keys from the last news check are stored, joined
     * with '|'.
     */
    private static final String IDS_KEY = "key2s";

    /**
     * Counts task runs that end with jobs still queued; onPostExecute compares it with the queue
     * size to decide between running again and waiting for an alarm.
     */
    private int attempts = 0;
    
    /**
     * Packs a download request into a DOWNLOAD intent. onStartCommand unpacks it, using -1 for
     * missing page numbers and true for a missing whole flag.
     */
    public static void addDownload(Context ctx, String chainId, String offerId, int firstPage, int pages, boolean whole, String offerDesc) {
        Intent it = new Intent(ctx, DownService.class);
        it.setAction(DownService.DOWNLOAD);
        it.putExtra(PARAM_CHAIN_ID, chainId);
        it.putExtra(PARAM_OFFER_ID, offerId);
        it.putExtra(PARAM_FIRST_PAGE, firstPage);
        it.putExtra(PARAM_PAGES, pages);
        it.putExtra(PARAM_WHOLE, whole);
        it.putExtra(PARAM_OFFER_STRING, offerDesc);
        ctx.startService(it);
    }
    
    /**
     * Sends a REMOVE intent carrying the id under PARAM_NAME.
     */
    public static void removeDownload(Context ctx, String id) {
        Intent it = new Intent(ctx, DownService.class);
        it.putExtra(PARAM_NAME, id);
        it.setAction(DownService.REMOVE);
        ctx.startService(it);
    }

    public static void reset(Context ctx) {
        Intent it = new Intent(ctx, DownService.class);
        it.setAction(DownService.RESET);
        ctx.startService(it);
    }

    public static void togglePause(Context ctx) {
        Dbg.d("enter");
        Intent it = new Intent(ctx, DownService.class);
        it.setAction(DownService.TOGGLE_PAUSE);
        ctx.startService(it);
        Dbg.d("leave");
    }

    public static void toggleGsm(Context ctx) {
        Intent it = new Intent(ctx, DownService.class);
        it.setAction(DownService.TOGGLE_GSM);
        ctx.startService(it);
    }

    public static void forceStart(Context ctx) {
        Intent it = new Intent(ctx, DownService.class);
        it.setAction(DownService.FORCE_START);
        ctx.startService(it);
    }

    public static void checkForUpdates(Context ctx) {
        Intent it = new Intent(ctx, DownService.class);
        it.setAction(DownService.CHECK4UPDATES);
        ctx.startService(it);
    }

    public static void pause(Context ctx) {
        Intent it = new Intent(ctx, DownService.class);
        it.setAction(DownService.PAUSE_ALL);
        ctx.startService(it);
    }
    
    public static void listDownloads(Context ctx) {
        Intent it = new Intent(ctx, DownService.class);
        it.setAction(DownService.LIST);
        ctx.startService(it);
    }
    
    /**
     * Creates an empty placeholder file for each requested page and for the cover, then marks the
     * offer as queued. Example: firstPage 3 and pages 4 create pages 3, 4, 5 and 6, named through
     * OFFER_MAX_PAGE_NAME. Files that already exist are left alone, so downloaded pages are not
     * fetched again. A pages value of -1 passes the zero check, and the page loop then runs zero
     * times.
     */
    protected void addDownload(String chainId, String offerId, int firstPage, int pages, boolean whole, String offerDesc) throws JSONException, IOException {
        if (chainId == null) {
            throw new NullPointerException("chainId cannot be null");
        }
        if (offerId == null) {
            throw new NullPointerException("offerId cannot be null");
        }
        if (pages == 0) {
            throw new NullPointerException("pages cannot be 0");
        }
        
        // Creates the chain and offer folders, because the descriptor and placeholder files below
        // need the folder to exist.
        File offerFolder = DownService.getOfferFolder(this, chainId, offerId);
        offerFolder.mkdirs();

        File descriptorFile = DownService.getOfferDescFile(this, chainId, offerId);
        // The descriptor is written once; a later request with a different description keeps the
        // first one.
        if (!descriptorFile.exists()) {
            Helpers.writeStringToFile(offerDesc, descriptorFile);
        }

        int filesAdded = 0;
        File coverFile = new File(offerFolder, Constants.COVER_FILE_NAME);
        if (!coverFile.exists()) {
            coverFile.createNewFile();
            filesAdded++;
        }

        for (int i=firstPage; i<firstPage + pages; i++) {
            File f = new File(offerFolder, String.format(Constants.OFFER_MAX_PAGE_NAME, i));
            if (!f.exists()) {
                f.createNewFile();
                filesAdded ++;
            }
        }
        Dbg.d("Download " + filesAdded + " files");
        // The working flag is set only when something new was queued. Clearing pause and calling
        // download() still happen every time, so any add request resumes a paused queue.
        if (filesAdded > 0) {
            setOfferWorking(this, chainId, offerId);
            if (whole) {
                setOfferWhole(this, chainId, offerId);
            }
            notifyChanged();
        }
        setPaused(false);
        download();
    }

    /**
     * Broadcasts UPDATE so listeners can reread queue and offer state from disk.
     */
    private void notifyChanged() {
        sendBroadcast(new Intent(UPDATE));
    }
    
    /**
     * Checks the conditions for downloading in a fixed order: an already running task, the pause
     * flag, missing media, then the network rule. It records the first condition that stops work
     * in state. With GSM disallowed, the WiFi radio must be on. It does not check whether WiFi is
     * connected.
     */
    private void download() {
        if (this.task != null) {
            Dbg.i("task already running");
            state = STATE_WORKING;
            return;
        }

        if (isPaused()) {
            state = STATE_PAUSED;
            Dbg.d("state = PAUSED, exit");
            return;
        }

        if (noMedia()) {
            state = STATE_NO_MEDIA;
            Dbg.d("state = NO_MEDIA, exit");
            return;
        }

        if (!isGsmAllowed()) {
            if (!hasWifi()) {
                state = STATE_PAUSED_NO_WIFI;
                Dbg.d("state = NO_WIFI, exit");
                return;
            }
        }

        // If the queue is empty, state keeps whatever value it had before.
        Pair<String, String> job = getJob();
        if (job != null) {
            this.task = new DownloadTask(job.first, job.second);
            this.state = STATE_WORKING;
            Dbg.d("exe downloader service");
            this.task.execute();
        } else {
            Dbg.d("no job to run");
        }
    }

    /**
     * Scans every chain folder under ofs for offer folders holding the working flag and returns
     * (chainId, offerId) pairs. When the ofs folder is missing, listFiles returns null and the
     * result is an empty list. File.listFiles gives no guaranteed order, so the first job is
     * whichever entry the filesystem lists first.
     */
    public static List<Pair<String, String>> getJobs(Context ctx) {
        List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();

        File[] chainFolders = getOffersFolder(ctx).listFiles();
        if (chainFolders != null && chainFolders.length > 0) {

            for (File chainFolder: chainFolders) {
                File[] offerFolders = chainFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File offerFolder) {
                        File worker = new File(offerFolder, WORKING_FLAG_FILE);
                        return worker.exists();
                    }
                });
                if (offerFolders != null && offerFolders.length > 0) {
                    for (File offerFolder: offerFolders) {
                        ret.add(new Pair<String, String>(chainFolder.getName(), offerFolder.getName()));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Lists every offer folder regardless of flags. A plain file at the chain level returns null
     * from listFiles and adds nothing.
     */
    public static List<Pair<String, String>> getAllOffers(Context ctx) {
        List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();

        File[] chainFolders = getOffersFolder(ctx).listFiles();
        if (chainFolders != null && chainFolders.length > 0) {

            for (File chainFolder: chainFolders) {
                File[] offerFolders = chainFolder.listFiles();
                if (offerFolders != null && offerFolders.length > 0) {
                    for (File offerFolder: offerFolders) {
                        ret.add(new Pair<String, String>(chainFolder.getName(), offerFolder.getName()));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Rescans the disk on each call and returns the first pending pair, or null when nothing is
     * queued.
     */
    Pair<String, String> getJob() {
        List<Pair<String, String>> l = getJobs(this);
        if (l.size() == 0) {
            return null;
        }
        return l.get(0);
    }

    private boolean noMedia() {
        return !Helpers.hasMedia();
    }

    /**
     * Reports only whether the WiFi radio is enabled, not whether it is connected.
     */
    private boolean hasWifi() {
        return wifiMan.isWifiEnabled();
    }

    /**
     * Fetches the missing pages of one offer on a worker thread. Its onPostExecute, which runs on
     * the main thread, decides what runs next.
     */
    protected class DownloadTask extends AsyncTask<Integer, Long, Integer> {
        /**
         * Bytes written for the current page; downloadFile resets it at the start of each page.
         */
        private long downloaded;
        private final String chainId;
        private final String offerId;

        public DownloadTask(String chainId, String offerId) {
            this.chainId = chainId;
            this.offerId = offerId;
        }
        
        @Override
        protected Integer doInBackground(Integer... params) {
            Dbg.d("doInBackground");
            // A reference-counted WiFi lock keeps the radio awake during the fetch. It is released
            // after the try block, because the catch below swallows every exception.
            WifiManager.WifiLock wifiLock = wifiMan.createWifiLock(DownloadTask.class.toString());
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
            try {
                File offerFolder = getOfferFolder(DownService.this, chainId, offerId);
                offerFolder.mkdirs();
                
                // Selects only pages still to fetch: .jpg files of length 0. A page that was
                // fetched has content and is skipped, so a rerun resumes where the last run
                // stopped.
                File []files = offerFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.exists() && file.getName().endsWith(".jpg") && file.length() == 0;
                    }
                });
                for (File file: files) {
                    if (isCancelled()) {
                        break;
                    }
                    String fileName = file.getName();
                    Dbg.i("File: " + file.getAbsolutePath() + " is marked to download");
                    // The page URL comes from the chain id, the offer id and the placeholder's own
                    // file name, and downloadFile overwrites that placeholder in place.
                    downloadFile(Constants.getOfferFileUrl(chainId, offerId, fileName), file);
                }
                // downloadFile catches its own errors. A page that failed stays an empty file, and
                // the offer still leaves the queue. Only a run cut off by a cancel keeps the working
                // flag, so a later run fetches the rest.
                if (!isCancelled()) {
                    attempts = 0;
                    Dbg.d("offer done");
                    setOfferNotWorking(DownService.this, chainId, offerId);
                    notifyChanged();
                }
            } catch (Exception e) {
                Dbg.e(e);
            }

            if (wifiLock != null) {
                try {
                    wifiLock.release();
                } catch (Exception e) {
                    Dbg.e(e);
                }
            }
            return 0;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Dbg.d("onCancelled");
            // abort() may already have started a newer task, which stays referenced.
            if (task == this) {
                task = null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Dbg.d("onPostExecute, cancelled " + isCancelled());
            task = null;

            if (getJob() != null) {
                // Post-increment: the old value is compared, then attempts grows. Example: with 2
                // offers queued the limit is 6, so the values 0 to 6 start another run, and at 7
                // an alarm is set to broadcast to DownRtcListener in 20 seconds.
                if (attempts++ > countUnfinishedJobs() * 3) {
                    Dbg.d("Too many attempts, delaying");
                    schedule(DownService.this, 20);
                } else {
                    download();
                }
            } else {
                // With no work left the service is idle. A new DOWNLOAD, a force start or a new
                // service instance restarts the loop.
                state = STATE_IDLE;
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
        }

        /**
         * Streams one URL into the shared temp file, then moves the result onto the page file. Any
         * exception ends up in the outer catch, which counts a hard error and leaves the page
         * empty for a later run.
         */
        public void downloadFile(String strurl, File file) {
            try {
                // Called with no values. onProgressUpdate ignores it, so it only gives the main
                // thread a turn.
                publishProgress();
                // Every page starts the temp file afresh, so bytes left by a failed page are
                // overwritten. All pages stream into the same temp file. This works only because
                // download() never runs two tasks at once.
                downloaded = 0;
                String tempFileName = getTempFile().getAbsolutePath();
                File f = new File(tempFileName);
                
                // Creates the external files folder if needed; the logged boolean is false when
                // the folder already exists.
                Dbg.d("mkparent " + f.getParentFile().mkdirs());
                
                final URL url = new URL(strurl);

                Dbg.d("getQuery=" + url.getQuery());
                Dbg.d("getFile=" + url.getFile());
                Dbg.d("getHost=" + url.getHost());
                Dbg.d("getPath=" + url.getPath());
                Dbg.d("getPort=" + url.getPort());
                Dbg.d("getProtocol=" + url.getProtocol());
                Dbg.d("getRef=" + url.getRef());
                Dbg.d("getUserInfo=" + url.getUserInfo());
                
                Dbg.d("opening connection....");
                HttpURLConnection ucon = (HttpURLConnection) url
                        .openConnection();
                // The read timeout also bounds each blocking read below: if no byte arrives within
                // 15 seconds, read throws and the page fails.
                ucon.setReadTimeout(15 * 1000); //network read timeout 15 secs
                ucon.setConnectTimeout(35* 1000); // ...and connection timeout 35 secs
                ucon.setUseCaches(false);
                if (url.getProtocol().equals("https")) {
                    ((HttpsURLConnection) ucon).setSSLSocketFactory(new SSLSocketFactory() {
                        @Override
                        public String[] getDefaultCipherSuites() {
                            return null;
                        }

                        @Override
                        public String[] getSupportedCipherSuites() {
                            return null;
                        }

                        @Override
                        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                            SSLContext sslContext = null;
                            try {
                                // Calling init with three nulls makes the context use the
                                // platform's default key managers, trust managers and random
                                // source.
                                sslContext = SSLContext.getInstance("TLS");
                                sslContext.init(null, null, null);
                            } catch (NoSuchAlgorithmException e) {
                                Dbg.e(e);
                            } catch (KeyManagementException e) {
                                Dbg.e(e);
                            }
                            return sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
                        }

                        @Override
                        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
                            return null;
                        }

                        @Override
                        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
                            return null;
                        }

                        @Override
                        public Socket createSocket(InetAddress host, int port) throws IOException {
                            return null;
                        }

                        @Override
                        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                            return null;
                        }
                    });
                }
                ucon.setDoInput(true);
                ucon.setDoOutput(false);

                Dbg.d("conetent len " + ucon.getContentLength());
                
                // getResponseCode sends the request. For an HTTP error status, getInputStream
                // throws, and the page fails through the outer catch.
                Dbg.i("resp: " + ucon.getResponseCode() + ", " + ucon.getResponseMessage());
                InputStream is = new BufferedInputStream(ucon.getInputStream());
                OutputStream os;
                // downloaded was set to 0 at the top of this method, so this opens the temp file
                // truncated.
                if (downloaded == 0) {
                    os = new FileOutputStream(tempFileName);
                } else {
                    os =  new FileOutputStream(tempFileName, true);
                }
                byte[] buffer = new byte[16 * 1024];
                int bytesRead = 0;
                Dbg.d("rewriting....");

                long lastReadTime = System.currentTimeMillis();
                try {
                    // Writes and flushes each chunk as it arrives, so the temp file holds exactly
                    // the bytes received so far.
                    while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                        os.write(buffer, 0, bytesRead);
                        os.flush();
                        if (bytesRead > 0) {
                            lastReadTime = System.currentTimeMillis();
                        } else {
                            if (System.currentTimeMillis() - lastReadTime > 15000) {
                                Helpers.closeStream(os);
                                os = null;
                                throw new InterruptedException("too long without bytes");
                            }
                        }
                        downloaded += bytesRead;
                        // Checks for a cancel after every chunk, so abort() or pause() stops a
                        // page within one buffer. The exception skips the move, so the page stays
                        // empty.
                        if (isCancelled()) {
                            throw new InterruptedException("task cancelled");
                        }
                    }

                    // While state is COPY, pause(), enableGsm() and disableGsm() return at once,
                    // so the move onto the page file is not cancelled halfway.
                    state = STATE_COPY;
                    moveFile(getTempFile(), file);
                    state = STATE_WORKING;
                } finally {//also on exception we have to do this
                    try {
                        if (ucon != null) {
                            ucon.disconnect();
                        }
                    } catch (Exception e) {
                        Dbg.e(e);
                    }
                    Helpers.closeStream(is);
                    Helpers.closeStream(os);
                }
                Dbg.d(">>> (" + bytesRead + ")" + downloaded);
            } catch (Exception e) {
                incHardErrors();
                Dbg.e(e);
            }
        }
    }

    /**
     * Post-increment: calls 1 to 7 see the values 0 to 6 and pass. The 8th sees 7 and calls
     * pause(), which sets the persisted pause flag and cancels the task. Downloads then stay
     * stopped until an unpause or a new add request.
     */
    public void incHardErrors() {
        if (hardErrors++ > 6) {
            Dbg.e("Too many hard errors");
            pause();
        }
    }

    /**
     * Reports chains that have offers not seen in the last check. The stored set is built from all
     * offers, but only the filtered offers are tested for news. Example: stored "1_10|2_20", new
     * offers 1_10 and 3_30 from chain B. The result lists B, and "1_10|3_30" is stored (set order
     * is not fixed). When nothing is new, it returns null and leaves the stored set unchanged.
     */
    public String checkIndexForUpdates(Context context, Index i) {
        try {
            SharedPreferences sp = getLastIndexFile(context);
            String lastIndex = sp.getString(IDS_KEY, "");

            // StringUtils.split returns an empty array for "", so on the first check, or after
            // clearLastIndex, every offer counts as new.
            String[] lastIds = StringUtils.split(lastIndex, '|');
            final Set<String> lastIdsSet = new HashSet<String>(Arrays.asList(lastIds));
            final Set<String> newIdSet = new HashSet<String>();
            Offer[] nos = i.getOffers();
            // An index with no offers adds no keys, and the chains loop below is skipped.
            if (nos != null) {
                for (Offer o: nos) {
                    newIdSet.add(keyFromOffer(o));
                }
            }

            if (Settings.i().getShowOnlyMyNews()) {
                nos = onlyMyOffers(nos);
            }

            Set<String> chains = null;
            if (nos != null) {
                for (Offer o: nos) {
                    if (!lastIdsSet.contains(keyFromOffer(o))) {
                        if (chains == null) {
                            chains = new HashSet<String>();
                        }
                        chains.add(o.getChainName());
                    }
                }
            }

            if (chains != null) {
                SharedPreferences.Editor e = sp.edit();
                e.clear();
                e.putString(IDS_KEY, StringUtils.join(newIdSet.toArray(new String[0]), '|'));
                e.commit();
                return "Od: " + StringUtils.join(chains.toArray(new String[0]), ", ");
            }
        } catch (Exception e) {
            Dbg.e(e);
        }
        return null;
    }

    /**
     * Empties the stored key set, so the next check reports every offer in the index as new.
     */
    public static void clearLastIndex(Context context) {
        SharedPreferences sharedPreferences = getLastIndexFile(context);
        sharedPreferences.edit().clear().commit();
    }

    private static SharedPreferences getLastIndexFile(Context context) {
        return context.getSharedPreferences("lastIndex.set", MODE_PRIVATE);
    }

    App app() {
        return (App) getApplication();
    }

    /**
     * With no observed chains it returns the input unchanged, so everything is reported. It
     * returns null instead of an empty array when nothing matches, and the caller then skips its
     * loop.
     */
    private Offer[] onlyMyOffers(Offer[] os) {
        final int observedChains = app().countObservedChains();
        if (observedChains == 0) {
            return os;
        }

        List<Offer> l = new LinkedList<Offer>();
        for (Offer o: os) {
            if (app().isChainObserver(o.getChainId())) {
                l.add(o);
            }
        }
        if (l.size() == 0) {
            return null;
        }
        return l.toArray(new Offer[0]);
    }

    /**
     * Joins the chain id and the offer id with '_'. These keys are the '|'-joined entries stored
     * under IDS_KEY.
     */
    private static String keyFromOffer(Offer o) {
        return o.getChainId() + "_" + o.getId();
    }

    /**
     * Posts or replaces the new-offers notification, unless the ShowNews setting is off. Tapping
     * it opens MainActivity_ on a synthetic back stack.
     */
    private void tellAboutNetOffers(String s) {
        if (!Settings.i().getShowNews()) {
            return;
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Nowe gazetki!")
                        .setContentText(s)
                        .setAutoCancel(true);
// Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MainActivity_.class);
        // The extra tells MainActivity_ which view to open: MODE_MY_OFFERS when only observed
        // chains are reported, MODE_OFFERS otherwise.
        if (Settings.i().getShowOnlyMyNews()) {
            resultIntent.putExtra(MainActivity.SHOW_FEATURE, MainActivity.MODE_MY_OFFERS);
            PgStats.event(getApplication(), "stats", "notify_my");
        } else {
            resultIntent.putExtra(MainActivity.SHOW_FEATURE, MainActivity.MODE_OFFERS);
            PgStats.event(getApplication(), "stats", "notify");
        }

// The stack builder object will contain an artificial back stack for the
// started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the mode chosen last.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
// the fixed id lets a newer notification replace the previous one
        mNotificationManager.notify(45627915, mBuilder.getNotification());
    }

    private void clear() {
    }

    /**
     * Resets the hard-error count and cancels the running task with interruption. It drops the
     * reference at once, so a following download() can start a fresh task while the cancelled one
     * winds down.
     */
    protected void abort() {
        hardErrors = 0;
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
            task = null;
        } else {
            Dbg.d("no taks to cancel");
        }
    }

    /**
     * Builds an index connection whose callbacks do the news work. started takes a WiFi lock, and
     * finished sets the next hourly check alarm before releasing the lock. onSuccess turns the new
     * index into notification text.
     */
    private void check4Updates() {
        indexCon = new GetIndexCon() {
            WifiManager.WifiLock wifiLock;
            @Override protected void started() {
                super.started();
                wifiLock = wifiMan.createWifiLock("pGperiodicCheckup");
                wifiLock.setReferenceCounted(true);
                wifiLock.acquire();

            }

            @Override protected void finished() {
                scheduleUpdates(DownService.this);
                if (wifiLock != null) {
                    try {
                        wifiLock.release();
                    } catch (Exception e) {
                        Dbg.e(e);
                    }
                }
                super.finished();
            }

            @Override protected void onError(String unifiedErrorMessage) {
                Dbg.e(new RuntimeException(unifiedErrorMessage));
            }

            @Override protected void onSuccess(Index index, Index oldIndexIfAny) {
                String s = checkIndexForUpdates(DownService.this, index);
                if (s != null) {
                    tellAboutNetOffers(s);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not redeliver a null intent on restart, but a null
        // is still checked before reading the action.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        Dbg.i("ACTION: " + intent.getAction());
        String action = intent.getAction();
        // Exceptions from the handlers, such as addDownload's argument checks, are logged here so
        // one bad request does not crash the service.
        try {
            if (DownService.CANCEL.equals(action) || DownService.REMOVE.equals(action)) {

            } else if (DownService.PAUSE_ALL.equals(action)) {
                pause();
            } else if (DownService.DOWNLOAD.equals(action)) {
                addDownload(
                        intent.getStringExtra(PARAM_CHAIN_ID),
                        intent.getStringExtra(PARAM_OFFER_ID),
                        intent.getIntExtra(PARAM_FIRST_PAGE, -1),
                        intent.getIntExtra(PARAM_PAGES, -1),
                        intent.getBooleanExtra(PARAM_WHOLE, true),
                        intent.getStringExtra(PARAM_OFFER_STRING)
                );
            } else if (LIST.equals(action)) {

            } else if (RESET.equals(action)) {
                clear();
            } else if (FORCE_START.equals(action)) {
                download();
            } else if (CHECK4UPDATES.equals(action)) {
                check4Updates();
            } else if (TOGGLE_PAUSE.equals(action)) {
                if (isPaused()) {
                    unpause();
                } else {
                    pause();
                }
            } else if (TOGGLE_GSM.equals(action)) {
                if (isGsmAllowed()) {
                    disableGsm();
                } else {
                    enableGsm();
                }
            } else {
                Dbg.i("unhandled intent");
            }
        } catch (Exception e) {
            Dbg.e(e);
        }
        return START_NOT_STICKY;
    }

    protected void onRegisterActions() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Dbg.d("onBind");
        return null;
    }
    
    /**
     * Loads the persisted pause and GSM flags, gets the WifiManager from the application context,
     * and resumes any offers queued on disk.
     */
    @Override
    public void onCreate() {
        Dbg.d("on create");
        super.onCreate();
        this.conf = getSharedPreferences("downloader_conf", MODE_PRIVATE);
        this.wifiMan = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        attempts = 0;
        download();
    }
    
    /**
     * Defaults to false, so by default downloads need WiFi.
     */
    protected boolean isGsmAllowed() {
        return conf.getBoolean("gsm", false);
    }
    
    protected void setGsmAllowed(boolean gsm) {
        conf.edit().putBoolean("gsm", gsm).commit();
    }

    /**
     * Persists the new rule, then cancels and restarts the task so the change applies at once. It
     * does nothing while a page is being copied.
     */
    protected void enableGsm() {
        if (this.state == STATE_COPY) {
            return;
        }
        setGsmAllowed(true);
        abort();
        download();
    }
    
    protected void disableGsm() {
        if (this.state == STATE_COPY) {
            return;
        }
        setGsmAllowed(false);
        abort();
        download();
    }

    protected boolean isPaused() {
        return conf.getBoolean("pause", false);
    }

    protected void setPaused(boolean pause) {
        conf.edit().putBoolean("pause", pause).commit();
    }

    /**
     * The flag is persisted, so the pause survives the service being recreated. onCreate's
     * download() then stops at the pause check.
     */
    protected void pause() {
        if (this.state == STATE_COPY) {
            return;
        }
        setPaused(true);
        abort();
        this.state = STATE_PAUSED;
    }
    
    /**
     * Cancels any running task before starting again, so the run restarts from the first queued
     * offer.
     */
    protected void unpause() {
        setPaused(false);
        abort();
        download();
    }

    @Override
    public void onDestroy() {
        Dbg.d("on destroy");
    }

    /**
     * All pages stream through this single path; this works only because download() never runs two
     * tasks at once.
     */
    public File getTempFile() {
        return new File(getExternalFilesDir(null), "tempimg.tmp");
    }

    /**
     * returns how many downloads are not yet finished
     */
    public int countUnfinishedJobs() {
        return getJobs(this).size();
    }

    //file marker which we can add/remove from folders so when this file is in the folder it means that it is not finished
    private static final String WORKING_FLAG_FILE = ".inpro";
    private static final String DONE_FLAG_FILE = ".done";

    /**
     * Flag files sit inside the offer folder, so getJobs can find queued offers by folder listing
     * alone.
     */
    private static File getWorkingFlagFile(Context ctx, String chainId, String offerId) {
        return new File(getOfferFolder(ctx, chainId, offerId), WORKING_FLAG_FILE);
    }

    /**
     * Only setOfferWhole creates this file in this class, and nothing here deletes it.
     */
    private static File getDoneFlagFile(Context ctx, String chainId, String offerId) {
        return new File(getOfferFolder(ctx, chainId, offerId), DONE_FLAG_FILE);
    }

    /**
     * createNewFile returns false when the flag already exists, so marking twice is harmless. The
     * offer folder must already exist, or it throws IOException.
     */
    public static void setOfferWorking(Context ctx, String chainId, String offerId) throws IOException {
        File file = getWorkingFlagFile(ctx, chainId, offerId);
        file.createNewFile();
    }

    /**
     * The boolean from delete is ignored, so clearing an offer with no flag does nothing.
     */
    public static void setOfferNotWorking(Context ctx, String chainId, String offerId) throws IOException {
        File file = getWorkingFlagFile(ctx, chainId, offerId);
        file.delete();
    }

    public static void setOfferWhole(Context ctx, String chainId, String offerId) {
        File file = getDoneFlagFile(ctx, chainId, offerId);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isOfferWhole(Context ctx, String chainId, String offerId) {
        File file = getDoneFlagFile(ctx, chainId, offerId);
        return file.exists();
    }

    /**
     * True as soon as the offer folder exists, even if no pages were fetched yet.
     */
    public static boolean isOfferInDownloads(Context ctx, String chainId, String offerId) {
        return getOfferFolder(ctx, chainId, offerId).exists();
    }

    public static boolean isOfferWorking(Context ctx, String chainId, String offerId) {
        File file = getWorkingFlagFile(ctx, chainId, offerId);
        return file.exists();
    }

    /**
     * Root of the on-disk queue: <external files dir>/ofs/<chainId>/<offerId>/, holding the
     * descriptor, the flag files, the cover and the pages.
     */
    public static File getOffersFolder(Context ctx) {
        return new File(ctx.getExternalFilesDir(null), "ofs");
    }

    public static File getChainFolder(Context ctx, String chainId) {
        return new File(getOffersFolder(ctx), chainId);
    }

    public static File getOfferDescFile(Context ctx, String chainId, String offerId) {
        return new File(getOfferFolder(ctx, chainId, offerId), DESCRIPTOR_FILE_NAME);
    }

    public static File getOfferFolder(Context ctx, String chainId, String offerId) {
        return new File(getChainFolder(ctx, chainId), offerId);
    }

    public static File getOfferPage(Context ctx, String chainId, String offerId, int page) {
        return new File(getOfferFolder(ctx, chainId, offerId), String.format(Constants.OFFER_MAX_PAGE_NAME, page));
    }

    public static File getOfferCover(Context ctx, String chainId, String offerId) {
        return new File(getOfferFolder(ctx, chainId, offerId), Constants.COVER_FILE_NAME);
    }

    public File getDestFile(String s) {
        return new File(s);
    }

    /**
     * Copies src into dest and deletes src only after the full copy. The input is closed and
     * nulled first, so the finally block closes just the output.
     */
    public void moveFile(File src, File dest) throws IOException {
        FileInputStream is = null;
        FileOutputStream fos = null;
        try {
            is = new FileInputStream(src);
            // Deletes dest first, so the new file starts empty even when the placeholder or an
            // older page is there.
            dest.delete();
            fos = new FileOutputStream(dest);
            Helpers.rewriteStream(is, fos);
            Helpers.closeStream(is);
            is = null;
            src.delete();
        } finally {
            Helpers.closeStream(is);
            Helpers.closeStream(fos);
        }
    }

    public static boolean schedule(Context ctx) {
        int time;
        // retry delay in seconds; the selected case 0 leaves scheduling off
        switch (0) {
            case 0:
                return true;
            case 1:
                time = 10;
                break;
            case 2:
                time = 30;
                break;
            case 3:
                time = 60;
                break;
            case 4:
                time = 5 * 60;
                break;
            case 6:
                time = 15 * 60;
                break;
            case 7:
                time = 30 * 60;
                break;
            case 8:
                time = 60 * 60;
                break;
            default:
                time = 10 * 60;
                break;
        }
        return schedule(ctx, time);
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm that broadcasts to DownRtcListener. Because the
     * PendingIntent is equal each time, a new call replaces the pending alarm. time * 1000 is int
     * arithmetic: 20 gives 20000 ms, and values above 2147483 overflow.
     */
    public static boolean schedule(Context ctx, int time) {
        Dbg.d("Setting RTC to: " + time);
        try {
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ctx, DownRtcListener.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000, alarmIntent);
            return true;
        } catch (Exception e) {
            Dbg.e(e);
            return false;
        }
    }

    /**
     * SCHEDULE_SECONDS means checking for new offers once an hour.
     */
    public static boolean scheduleUpdates(Context ctx) {
        return scheduleUpdates(ctx, Constants.SCHEDULE_SECONDS);
    }

    /**
     * Works like schedule, but targets CheckNewsListener. Different target components make
     * different intents, so this alarm and the download retry alarm do not replace each other.
     */
    public static boolean scheduleUpdates(Context ctx, int time) {
        Dbg.d("Setting update RTC to: " + time);
        try {
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ctx, CheckNewsListener.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000, alarmIntent);
            return true;
        } catch (Exception e) {
            Dbg.e(e);
            return false;
        }
    }
}
