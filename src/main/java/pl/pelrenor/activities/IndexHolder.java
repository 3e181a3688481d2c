/*
 * Declares what an index holder offers: loading the index, its loaded, loading and error state,
 * network availability, chain and offer lists, and expanding a group by position.
 */
package pl.pelrenor.activities;

import java.util.List;

import pl.renbetix.gazetki.model.Chain;
import pl.renbetix.gazetki.model.Index;
import pl.renbetix.gazetki.model.Offer;

public interface IndexHolder {

    void loadIndex();

    boolean isNetworkAvailable();

    Index getIndex();

    boolean isLoaded();

    boolean isLoading();

    String getLoadError();

    List<Chain> getAllChains();

    List<Chain> getMyChains();

    List<Offer> getAllOffers();

    List<Offer> getMyOffers();

    void expand(int groupPosition);

}
