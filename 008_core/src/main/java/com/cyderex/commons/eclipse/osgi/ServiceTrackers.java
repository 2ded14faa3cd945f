/*
 * Looks up one service through a tracker that exists only for the lookup. The tracker is closed in
 * finally, even when getService throws. With several registrations, the tracker returns the one
 * with the highest ranking.
 */
package com.cyderex.commons.eclipse.osgi;

import javax.annotation.Nullable;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Service lookup through a {@link ServiceTracker}.
 */
public final class ServiceTrackers {

	private ServiceTrackers() {
	}

	/**
	 * Returns a service registered under the type, {@code null} if there is none.
	 */
	@Nullable
	public static <T> T getService(BundleContext context, Class<T> type) {
		ServiceTracker<T, T> tracker = new ServiceTracker<T, T>(context, type, null);
		tracker.open();
		try {
			return tracker.getService();
		} finally {
			tracker.close();
		}
	}
}
