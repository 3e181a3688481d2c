/*
 * Single-method interface whose implementations are handed an Intent through invoke.
 */
package pl.renbetix.gazetki;

import android.content.Intent;

public interface IMmCall {

	public void invoke(Intent i);
}
