/*
 * Downloads one offer page image to a fixed file in the app's external files directory on a
 * background thread. doInBackground holds a Wi-Fi lock, deletes the previous copy, builds the URL
 * with Constants and passes it to downloadFile, which streams the HTTP response to disk. Failures
 * at every stage are logged and swallowed, and the task always returns 0. A caller learns the
 * outcome only by inspecting the file from getDestFile. The lifecycle callbacks only log.
 */
package pl.renbetix.gazetki;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.syrafen.common.Dbg;
import com.syrafen.common.Helpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ShareDownloadAsyncTask extends AsyncTask<Integer, Long, Integer> {

	/**
	 * Used to reach the Wi-Fi service and to resolve the destination directory.
	 */
	private final Context cntx;
	/**
	 * page, chainId and offerId are fixed at construction and only used to build the download URL.
	 */
	private final int page;
	private final String chainId;
	private final String offerId;

	public ShareDownloadAsyncTask(Context cntx, String chainId, String offerId, int page) {
		this.chainId = chainId;
		this.offerId = offerId;
		this.cntx = cntx;
		this.page = page;
	}


	/**
	 * The startIds arguments are ignored; everything the download needs comes from the constructor
	 * fields.
	 */
	@Override
	protected Integer doInBackground(Integer... startIds) {
		Dbg.d("doInBackground");
		// Declared outside the try block so finally can release the lock even if acquire or the
		// download throws.
		WifiManager.WifiLock wl = null;
		try {
			WifiManager wm = (WifiManager) cntx.getSystemService(Context.WIFI_SERVICE);
			// Reference counted, so the single acquire below is balanced by the single release in
			// finally.
			wl = wm.createWifiLock(ShareDownloadAsyncTask.class.toString());
			wl.setReferenceCounted(true);
			wl.acquire();

			// Deleting first means a download that fails before writing leaves no file from an
			// earlier run.
			getDestFile().delete();
			String url = Constants.getOfferPageUrl(chainId, offerId, page);

			downloadFile(url, getDestFile());
		} catch (Exception e) {
			Dbg.e(e);
		} finally {
			try {
				if (wl != null) wl.release();
			} catch (Exception e) {
				Dbg.e(e);
			}
		}
		// Always 0, whether the download succeeded, failed or was cancelled.
		return 0;
	}

	/**
	 * Empty, so the bare publishProgress call in downloadFile has no visible effect.
	 */
	@Override
	protected void onProgressUpdate(Long... progress) {}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Dbg.d("onCancelled");
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		Dbg.d("onPostExecute, cancelled " + isCancelled());
	}




	public void downloadFile(String fileURL, File outputFile) {
		URL url;
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			publishProgress();

			final File destFile = getDestFile();
			// Creates missing parent directories. mkdirs returns false when they already exist,
			// and that result is only logged.
			Dbg.d("mkparent " + destFile.getParentFile().mkdirs());

			url = new URL(fileURL);
			Dbg.d("getQuery=" + url.getQuery());
			Dbg.d("getFile=" + url.getFile());
			Dbg.d("getHost=" + url.getHost());
			Dbg.d("getPath=" + url.getPath());
			Dbg.d("getPort=" + url.getPort());
			Dbg.d("getProtocol=" + url.getProtocol());
			Dbg.d("getRef=" + url.getRef());
			Dbg.d("getUserInfo=" + url.getUserInfo());
			Dbg.d("opening connection....");
			// The cast assumes an http or https URL; any other scheme throws ClassCastException,
			// which is caught below.
			urlConnection = (HttpURLConnection) url.openConnection();

			// Allows 15 s per read and 35 s to connect. readTimeout is also reused as the idle
			// limit in the copy loop.
			int readTimeout = 15000;
			urlConnection.setReadTimeout(readTimeout);
			int connectTimeout = 35000;
			urlConnection.setConnectTimeout(connectTimeout);
			// Disables the HTTP cache so each download fetches the page again.
			urlConnection.setUseCaches(false);
			// For https, a custom factory is installed. Only its layered createSocket, which wraps
			// an existing socket, returns a socket, and it creates a new TLS SSLContext on each
			// call.
			if (url.getProtocol().equals("https")) {
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(new SSLSocketFactory() {
					@Override
					public String[] getSupportedCipherSuites() {
						return null;
					}
					@Override
					public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
						return null;
					}
					@Override
					public Socket createSocket(InetAddress address, int port) throws IOException {
						return null;
					}
					@Override
					public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException,
							UnknownHostException {
						return null;
					}
					@Override
					public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
						return null;
					}
					@Override
					public String[] getDefaultCipherSuites() {
						return null;
					}
					@Override
					public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
						SSLContext sslContext = null;
						try {
							sslContext = SSLContext.getInstance("TLS");
							// system default trust managers verify the server certificate
							sslContext.init(null, null, null);
						} catch (NoSuchAlgorithmException e) {
							Dbg.e(e);
						} catch (KeyManagementException e) {
							Dbg.e(e);
						}
						return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);

					}
				});
			}

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
			// getContentLength connects and reads headers; it yields -1 when the length is
			// unknown, which is only logged here.
			int contentLen = urlConnection.getContentLength();
			Dbg.d("conetent len " + contentLen);
			Dbg.i("resp: " + urlConnection.getResponseCode()+ ", " + urlConnection.getResponseMessage());
			// An error status such as 404 makes getInputStream throw an IOException. That
			// exception is logged below before any output file is opened.
			inputStream = new BufferedInputStream(urlConnection.getInputStream());
			fileOutputStream = new FileOutputStream(destFile);
			Dbg.d("rewriting....");
			// Copies in 16 KB chunks and flushes after each write, so the file on disk grows as
			// data arrives.
			byte[] buffer = new byte[16*1024];
			int bufferLength   = 0; // used to store a temporary size of the buffer
			long lastReadTime = System.currentTimeMillis();
			// read returns -1 at end of stream. A zero-length read that lasts longer than
			// readTimeout since the last data aborts the copy with InterruptedException.
			while ((bufferLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
				fileOutputStream.write(buffer, 0, bufferLength);
				fileOutputStream.flush();
				if (bufferLength>0)
					lastReadTime = System.currentTimeMillis();
				else
					if (System.currentTimeMillis() - lastReadTime > readTimeout) {
						Helpers.closeStream(fileOutputStream);
						fileOutputStream = null;
						throw new InterruptedException("too long without bytes");
					}
				// Cancellation is checked once per chunk, so cancel takes effect at the next chunk
				// boundary and leaves the partly written file in place.
				if (isCancelled()) {
					throw new InterruptedException("task cancelled");
				}

			}

		} catch (Exception e) {
			// Every failure ends here and is only logged, including both InterruptedExceptions
			// thrown above.
			Dbg.e(e);

		} finally {
			// Cleanup runs on every path. fileOutputStream is already null here if the
			// idle-timeout branch closed it.
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception e) {
					Dbg.e(e);
				}
			}
			Helpers.closeStream(inputStream);
			Helpers.closeStream(fileOutputStream);
		}
	}

    /**
     * Every task writes to the same name, toShare.jpg, so each new download replaces the previous
     * one.
     */
    public File getDestFile() {
        return new File(cntx.getExternalFilesDir(null), "toShare.jpg");
    }
}
