/*
 * Holds one Chain reference, fixed at construction; a null chain is not rejected.
 */
package pl.renbetix.gazetki;

import pl.renbetix.gazetki.model.Chain;

public class ShowOffersOf {

	public final Chain chain;

	public ShowOffersOf(Chain chain) {
		this.chain = chain;
	}

}
