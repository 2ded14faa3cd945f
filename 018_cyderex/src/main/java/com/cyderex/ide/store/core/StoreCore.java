/*
 * Wraps the remote store service as one shared instance: each offer the service lists for a
 * resource type becomes an item, and an item's archive is read by opening its offer's archive URL.
 */
package com.cyderex.ide.store.core;

import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.remote.StoreService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the store: whether it can be used, the items it offers and their archives.
 */
public final class StoreCore {

	private static final StoreCore DEFAULT = new StoreCore();

	private StoreCore() {
	}

	public static StoreCore getDefault() {
		return DEFAULT;
	}

	/** The store is enabled while its service answers. */
	public boolean isStoreEnabled() {
		return StoreService.getDefault().isReachable();
	}

	public List<IItem> getItems(IItem.ResourceType type) {
		List<IItem> items = new ArrayList<IItem>();
		// The enum constant's name is the type string passed to the service, so UNIT is listed as
		// "UNIT".
		for (StoreService.Offer offer : StoreService.getDefault().list(type.name())) {
			items.add(new Item(offer));
		}
		return items;
	}

	public InputStream openArchive(IItem item) throws IOException {
		// Only items returned by getItems can be passed here, because any other IItem fails the
		// cast.
		return ((Item) item).offer.archive.openStream();
	}

	private static final class Item implements IItem {
		private final StoreService.Offer offer;

		Item(StoreService.Offer offer) {
			this.offer = offer;
		}

		public String getName() {
			return offer.name;
		}

		public ResourceType getResourceType() {
			return ResourceType.valueOf(offer.resourceType);
		}

		@Override
		public String toString() {
			return offer.name;
		}
	}
}
