/*
 * Models one promotional leaflet (chain id, id, dates, pages, URL) read from JSON, plus
 * list-display state. An offer becomes a group head when addOffer attaches other offers.
 * setExpanded pushes the expanded flag to those offers and then dissolves the group. isOutdated
 * and getDates read the date strings, which take the form day.month.year.
 */
package pl.renbetix.gazetki.model;

import com.syrafen.common.Jsonable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Offer extends Jsonable {

	/**
	 * Includes the group and expanded flags, so the same offer yields a different uid once grouped
	 * or expanded.
	 */
	public String getUid() {
		return c + i + isGroup() + isExpanded();
	}

	/**
	 * Copies only the data fields: the copy starts unexpanded and with no grouped offers.
	 */
	public Offer copy() {
		Offer offer = new Offer();
		offer.c = c;
		offer.f = f;
		offer.i = i;
		offer.p = p;
		offer.t = t;
		offer.u = u;
		offer.it = it;
		offer.chain = chain;
		offer.chainName = chainName;
		return offer;
	}

	public boolean hasUrl() {
		return StringUtils.isNotBlank(u);
	}

	public String getUrl() {
		return u;
	}

	public Chain getChain() {
		return chain;
	}

	public long getIndexTime() {
		return it;
	}

	public String getChainId() {
		return c;
	}

	public String getId() {
		return i;
	}

	public String getDateFrom() {
		return f;
	}

	public int getPagesCount() {
		return p;
	}

	public String getDateTo() {
		return t;
	}

	public static Offer fromJson(String json) {
		return fromJSON(json, Offer.class);
	}

	public void setChain(Chain chain) {
		this.chain = chain;

	}

	/**
	 * Prefers an explicit chain name, then the linked chain's title, and falls back to an empty
	 * string.
	 */
	public String getChainName() {
		if (chainName != null)
			return chainName;
		if (chain != null)
			return chain.getTitle();
		return "";
	}

	/**
	 * A blank date, or one that does not split into exactly three dot-separated parts, counts as
	 * not outdated. The month is reduced by one because Calendar months start at zero. The end is
	 * set to 23:59:59 so the offer stays valid for the whole last day.
	 */
	public boolean isOutdated() {
		String dateTo = getDateTo();
		if (StringUtils.isBlank(dateTo))
			return false;
		String[] dmy = dateTo.split("\\.");
		if (dmy.length != 3)
			return false;
		int day = Integer.parseInt(dmy[0]);
		int month = Integer.parseInt(dmy[1]);
		int year = Integer.parseInt(dmy[2]);
		Calendar calEnd = Calendar.getInstance();
		calEnd.set(year, month - 1, day, 23, 59, 59);
		return calEnd.before(Calendar.getInstance());
	}

	/**
	 * Null for either date gives the "not given" text; otherwise empty strings choose the
	 * open-ended forms, e.g. an empty start with an end gives "do " plus the end date.
	 */
	public String getDates() {
		if (getDateFrom() == null || getDateTo() == null)
			return "nie podano";
		int lfrom = getDateFrom().length();
		int lto = getDateTo().length();
		if (lfrom > 0 && lto > 0) {
			return String.format("%s - %s", getDateFrom(), getDateTo());
		} else if (lfrom > 0 && lto == 0) {
			return String.format("od %s do wyczerpania zapasów", getDateFrom());
		} else if (lfrom == 0 && lto > 0) {
			return String.format("do %s", getDateTo());
		} else {
			return "do wyczerpania zapasów";
		}
	}

	public boolean hasIds() {
		return StringUtils.isNotBlank(getChainId())
				&& StringUtils.isNotBlank(getId());
	}

	// Field names are the compact JSON keys used during deserialization
	private String c;
	private String i;
	private String f;
	private String t;
	private String u;
	private int p;
	private Chain chain;
	private String chainName;
	private long it;

	boolean isExpanded = false;
	ArrayList<Offer> offers;

	public boolean isGroup() {
		return offers != null;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	/**
	 * After passing the flag to every grouped offer except this one, the group list is cleared, so
	 * isGroup becomes false.
	 */
	public void setExpanded(boolean expanded) {
		isExpanded = expanded;
		if (offers != null) {
			for (Offer o : offers) {
				if (equals(o))
					continue;
				o.setExpanded(expanded);
			}
			offers = null;
		}
	}

	public void addOffer(Offer o) {
		if (equals(o))
			return;
		if (offers == null)
			offers = new ArrayList<Offer>();
		offers.add(o);
	}

	/**
	 * Requires isGroup() to be true; counts this offer plus its members, e.g. two added offers
	 * give 3.
	 */
	public int groupCount() {
		return 1 + offers.size();
	}

	public List<Offer> getOffers() {
		return offers;
	}

	public void clearGroup() {
		this.offers = null;
	}
}
