/*
 * Parses the top-level JSON index of chains, offers, priority offers, categories and ad settings.
 * fromJson deserializes the index and then runs init, which fills the id lookup maps and links
 * each offer to its chain by chain id. The id-based getters depend on that step. Count and array
 * getters treat a missing array as empty rather than failing.
 */
package pl.renbetix.gazetki.model;

import com.syrafen.common.Jsonable;

import java.util.HashMap;
import java.util.Map;

public class Index extends Jsonable {

	
	public class AdsConf {
		public String adsKey1;
		public String adsKey2;
		public String adsKey3;
		public String adsKey4;
	}
	
	AdsConf ads;
	
	/**
	 * Ads count as enabled whenever an ads object was present in the JSON, whatever its keys hold.
	 */
	public boolean useAds(){
		return ads != null;
	}
	
	/**
	 * Order follows the map's key set iteration; an index without categories gives an empty array.
	 */
	public String[] getCatIds(){
		if(cats == null)
			return new String[0];
		return cats.keySet().toArray(new String[0]);
	}
	
	public String getCatTitle(String id){
		return cats.get(id);
	}
	
	/**
	 * The reverse title-to-id map is built on the first call and reused afterwards; if two ids
	 * share a title, the one iterated last wins.
	 */
	public String getCatId(String title){
		if(catsRev == null){
			catsRev = new HashMap<String, String>();
			for(String id : getCatIds())
				catsRev.put(getCatTitle(id), id);
		}
		if(!catsRev.containsKey(title))
			return null;
		return catsRev.get(title);
	}

	public int countChains() {
		if (chains == null)
			return 0;
		return chains.length;
	}

	public Chain getChain(int row) {
		return chains[row];
	}
	
	/**
	 * Filled only by init, so this returns null for an Index not created through fromJson or for
	 * an unknown id.
	 */
	public Chain getChain(String chainId) {
		return chainsMap.get(chainId);
	}

	public Offer getOffer(int row) {
		return offers[row];
	}
	
	public Offer getOffer(String offerId) {
		return offersMap.get(offerId);
	}

	public int countOffers() {
		if (offers == null)
			return 0;
		return offers.length;
	}
	
	public Offer getPrioOffer(int row) {
		return prio_offers[row];
	}
	
	/**
	 * Uses the same map as getOffer(String), since init stores regular and priority offers
	 * together.
	 */
	public Offer getPrioOffer(String offerId) {
		return offersMap.get(offerId);
	}

	public int countPrioOffers() {
		if (prio_offers == null)
			return 0;
		return prio_offers.length;
	}

	public static Index fromJson(String json) {
		Index index = fromJSON(json, Index.class);
		index.init();
		return index;
	}

	/**
	 * Chains are mapped first so that each offer can be linked to its chain; an offer whose chain
	 * id has no match gets a null chain. Priority offers are added after regular ones, so a
	 * priority offer replaces a regular one with the same id in the map.
	 */
	private void init() {
		if (chains != null) {
			for (Chain ch : chains) {
				chainsMap.put(ch.getId(), ch);
			}
		}
		if (offers != null) {
			for (Offer offer : offers) {
				offersMap.put(offer.getId(), offer);
				offer.setChain(chainsMap.get(offer.getChainId()));
			}
		}
		if (prio_offers != null) {
			for (Offer offer : prio_offers) {
				offersMap.put(offer.getId(), offer);
				offer.setChain(chainsMap.get(offer.getChainId()));
			}
		}
	}

	public Offer[] getOffers() {
		if (offers == null)
			return new Offer[0];
		return offers;
	}
	
	public Offer[] getPrioOffers() {
		if (prio_offers == null)
			return new Offer[0];
		return prio_offers;
	}

	public String getChainTitle(String chainId) {
		Chain chain = chainsMap.get(chainId);
		if (chain == null)
			return null;
		return chain.getTitle();
	}

	public Chain[] getChains() {
		if (chains == null)
			return new Chain[0];
		return chains;
	}

	private Map<String, Chain> chainsMap = new HashMap<String, Chain>();
	private Map<String, Offer> offersMap = new HashMap<String, Offer>();

	private Chain[] chains;
	private Offer[] offers;
	private Offer[] prio_offers;
	
	private Map<String, String> cats;
	private Map<String, String> catsRev;

	private String apiv;
	
	
	public String getAd1() {
		if(ads == null)
			return null;
		return ads.adsKey1;
	}
	
	public String getAd2() {
		if(ads == null)
			return null;
		return ads.adsKey2;
	}
	
	public String getAd3() {
		if(ads == null)
			return null;
		return ads.adsKey3;
	}
	
	public String getAd4() {
		if(ads == null)
			return null;
		return ads.adsKey4;
	}
	
}
