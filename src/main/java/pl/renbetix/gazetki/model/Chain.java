/*
 * Holds one retail chain's data as read from JSON, exposing it through getters. The short field
 * names must match the JSON keys, and getUid joins id, offer count, index time and last indexed id
 * into one key.
 */
package pl.renbetix.gazetki.model;

import com.syrafen.common.Jsonable;

public class Chain extends Jsonable {

	public static Chain fromJson(String json){
		return fromJSON(json, Chain.class);
	}

	/**
	 * Plain string concatenation, so a change in offer count, index time or last indexed id gives
	 * a different uid for the same chain id.
	 */
	public String getUid(){
		return i + o + it + li;
	}
	
	public long getIndexTime() {
		return it;
	}

	public String[] getCategories() {
		return cs;
	}

	public String getId() {
		return i;
	}

	public String getLastIndexedId() {
		return li;
	}

	public int getOffersCount() {
		return o;
	}

	public String getTitle() {
		return t;
	}

	// Field names are the compact JSON keys used during deserialization
	private String[] cs;
	private String i;
	private long it;
	private String li;
	private int o;
	private String t;
}
