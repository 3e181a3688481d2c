/*
 * Base for HTTP calls: get, post and delete go through a static shared async client, while
 * download streams a URL into a file on an AsyncTask. One response handler per instance tracks a
 * pending flag and maps outcomes to the started, succeed, failed and finished hooks that
 * subclasses override. cancel only clears pending, so a late reply is logged and dropped instead
 * of delivered. finished also closes any progress dialog opened by showProgress.
 */
package pl.renbetix.gazetki.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.syrafen.common.Dbg;
import com.syrafen.common.Helpers;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.StringEntity;

public abstract class BaseConnection {
	protected boolean pending;

	/**
	 * Static, so all connections share one client and its default Accept and User-Agent headers.
	 */
	protected static AsyncHttpClient admClient = new AsyncHttpClient() {
		{
			addHeader("Accept", "application/json");
			setUserAgent("andjav.33.8/n");
		}
	};

	protected void showProgress(Context ctx) {
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setTitle("Proszę czekać...");
		progressDialog.show();
	}

	protected void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Shared by every request made through this instance, so a single pending flag covers all of
	 * them.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String response) {
			// Cancelled or already handled: the reply is logged and ignored.
			if (!pending) {
				Dbg.d("succ but canc");
				return;
			}
			pending = false;
			// Runtime errors from the subclass are turned into user messages; a serialized error
			// containing a specific provider keyword gets a message asking to unblock that
			// connection.
			try {
				BaseConnection.this.succeed(response);
			} catch (RuntimeException e) {
				Dbg.e(e);
				String error = Helpers.serializeExceprion(e);
				if (StringUtils.isNotBlank(error)
						&& error.toLowerCase().contains("aero2")) {
					failed("Należy odblokować połączenie Aero2");
				} else {
					failed("Błąd serwera");
				}
			} catch (Exception e) {
				Dbg.e(e);
				failed("Błąd serwera");
			}
		}

		@Override
		public void onFailure(Throwable e, String content) {
			if (!pending) {
				Dbg.d("failure, but canc");
				return;
			}
			pending = false;

			Dbg.d("Failure");
			Dbg.e(e);
			Dbg.d("class: " + e.getClass().getName());

			// The IOException branch must stay last among the socket checks: unknown-host, socket
			// and timeout exceptions are all IOExceptions and would otherwise get the generic I/O
			// message.
			if (e instanceof UnknownHostException) {
				BaseConnection.this
						.failed("Nie odnaleziono serwera. Sprawdź połączenie z internetem i spróbuj ponownie.");
				Dbg.d(" -- UnknownHostException");
			} else if (e instanceof SocketException) {
				BaseConnection.this.failed("Nie udało się połączyć z serwerem.");
				Dbg.d(" -- SocketException");
			} else if (e instanceof SocketTimeoutException) {
				Dbg.d(" -- SocketTimeoutException");
				BaseConnection.this.failed("Serwer zbyt długo nie odpowiadał.");
			} else if (e instanceof IOException) {
				BaseConnection.this.failed("Błąd I/O...");
				Dbg.d(" -- IOException");
			} else {
				BaseConnection.this
						.failed("Wystąpił nieznany błąd. Problem zostanie zgłoszony obsłudze jak tylko będzie to możliwe.");
				Dbg.d(" -- ???");
				Dbg.e(e);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			finished();
		}

		@Override
		public void onStart() {
			super.onStart();
			pending = true;
			started();
		}
	};

	/**
	 * Runs the download off the UI thread and returns the file's absolute path, or null on any
	 * error. Either result goes to succeed or failed after finished.
	 */
	class DownTask extends AsyncTask<Integer, Integer, String> {
		final String url;
		final File file;

		public DownTask(String url, File out) {
			this.url = url;
			this.file = out;
		}

		@Override
		protected void onCancelled() {
			file.delete();
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Dbg.i(" Progress = " + progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			BaseConnection.this.started();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			BaseConnection.this.finished();
			if (result == null)
				failed("Nie udało się pobrać pliku");
			else
				succeed(result);
		}

		/**
		 * Sends cancellation through onPostExecute, so finished still runs and the null result
		 * reports a failure.
		 */
		@Override
		protected void onCancelled(String result) {
			onPostExecute(result);
		}

		@Override
		protected String doInBackground(Integer... params) {

			InputStream input = null;
			OutputStream output = null;

			try {
				Dbg.e("Url: " + url);
				URL url2 = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) url2
						.openConnection();

				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.connect();
				// getContentLength gives -1 when the length is unknown.
				double size = conn.getContentLength();
				input = new BufferedInputStream(conn.getInputStream());

				file.createNewFile();
				output = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				double total = 0.0D;
				int count;
				while ((count = input.read(buffer)) != -1) {
					total += count;
					// E.g. 4096 of 8192 bytes gives 50; with an unknown length of -1 the value is
					// negative and is not published.
					int progress = (int) ((total * 100.0D) / (size));
					if (-1 != progress && progress > -1)
						publishProgress(progress);
					output.write(buffer, 0, count);
					// Throwing here leads to the catch block, which deletes the partial file and
					// returns null.
					if (isCancelled())
						throw new InterruptedException(
								"we have been cancelled");
				}
				output.flush();
			} catch (Exception e) {
				Dbg.e(e);
				Helpers.closeStream(output);
				file.delete();
				return null;
			} finally {
				Helpers.closeStream(output);
				Helpers.closeStream(input);
			}
			return file.getAbsolutePath();
		}
	}

	public void download(String url, File out) {
		new DownTask(url, out).execute();
	}

	protected void failed(String err) {
	}

	protected void succeed(String result) {
	}

	protected void started() {

	}

	protected void finished() {
		hideProgress();
	}

	public boolean isPending() {
		return pending;
	}

	public void cancel() {
		pending = false;
	}

	protected void beforeStart() {
	}

	/**
	 * Logs the URL and calls beforeStart before handing the request to the client; delete skips
	 * both steps.
	 */
	public void get(String url) {
		Dbg.i("GET: " + url);
		beforeStart();
		admClient.get(url, responseHandler);
	}

	public void delete(String url) {
		admClient.delete(url, responseHandler);
	}

	public void post(String url) {
		post(url, (String) null);
	}

	public void post(String url, File f) throws FileNotFoundException {
		post(url, f, null);
	}

	/**
	 * Sends a multipart request where each non-null file goes under its own form key.
	 */
	public void post(String url, File f1, File f2)
			throws FileNotFoundException {
		Dbg.i(new StringBuilder("POST file ").append(url).append(", f1:")
				.append(f1 != null).append(", f2:").append(f2 != null)
				.toString());
		beforeStart();
		RequestParams params = new RequestParams();
		if (f1 != null)
			params.put("file", f1);
		if (f2 != null)
			params.put("file2", f2);

		admClient.post(url, params, responseHandler);
	}

	public static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";

	public void post(String url, String body) {

		Dbg.i(new StringBuilder("POST ").append(url).append(", body:")
				.append(body != null).toString());
		// A null body is sent as an empty string with the JSON content type.
		if (body == null)
			body = "";
		beforeStart();
		try {
			admClient.post(null, url, new StringEntity(body, "UTF8"), JSON_CONTENT_TYPE,
					responseHandler);
		} catch (UnsupportedEncodingException e) {
			Dbg.e(e);
		}
	}

	ProgressDialog progressDialog;
}
