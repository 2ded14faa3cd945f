/*
 * STAND-IN for the maker's online unit store, which can't be had. It offers only what it was
 * given (offer); nothing is fetched from anywhere. Only the members that 018's
 * com.cyderex.ide.store classes call.
 */
package com.cyderex.ide.store.remote;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class StoreService {

	/** One item the store offers: its resource type (UNIT, ...), name and archive. */
	public static final class Offer {
		public final String resourceType;
		public final String name;
		public final URL archive;

		Offer(String resourceType, String name, URL archive) {
			this.resourceType = resourceType;
			this.name = name;
			this.archive = archive;
		}
	}

	private static final StoreService DEFAULT = new StoreService();

	private final List<Offer> offers = new ArrayList<Offer>();

	private StoreService() {
	}

	public static StoreService getDefault() {
		return DEFAULT;
	}

	/** The stand-in answers on this machine, so the store is always reachable. */
	public boolean isReachable() {
		return true;
	}

	public synchronized void offer(String resourceType, String name, URL archive) {
		offers.add(new Offer(resourceType, name, archive));
	}

	public synchronized List<Offer> list(String resourceType) {
		List<Offer> result = new ArrayList<Offer>();
		for (Offer offer : offers) {
			if (offer.resourceType.equals(resourceType)) {
				result.add(offer);
			}
		}
		return result;
	}
}
