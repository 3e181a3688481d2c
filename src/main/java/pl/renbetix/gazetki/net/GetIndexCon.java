/*
 * Fetches the index as soon as it is constructed, parses it, and passes it to the subclass through
 * onSuccess, or reports an error message through onError.
 */
package pl.renbetix.gazetki.net;

import com.syrafen.common.Dbg;
import com.syrafen.common.Helpers;

import org.apache.commons.lang3.StringUtils;

import pl.renbetix.gazetki.Constants;
import pl.renbetix.gazetki.model.Index;

public abstract class GetIndexCon extends BaseConnection {
	/**
	 * Works because BaseConnection's handler field is set up before this constructor body runs.
	 */
	public GetIndexCon() {
		get(Constants.INDEX_URL);
	}

	@Override
	protected final void succeed(String result) {
		Dbg.i("Resp: " + result);

		try {
			// Parses the same text twice, so the two arguments are separate Index objects.
			onSuccess(Index.fromJson(result), Index.fromJson(result));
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
			onError(e.getMessage());
		}
	}

	/**
	 * Sends all base-class failure messages to the subclass's onError.
	 */
	@Override
	protected void failed(String err) {
		onError(err);
	}

	protected abstract void onSuccess(Index index, Index cachedIndex);

	protected abstract void onError(String err);
}
