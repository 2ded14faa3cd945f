/*
 * STAND-IN for the maker's cloud service client, which cannot be had. Only the members that
 * 016_startup calls.
 */
package com.cyderex.eclipse.cloud.core;

import com.cyderex.cloud.CloudServiceType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Keeps the cloud service types the licence allows. There is no cloud client behind it, so no
 * deployment to any of them can start.
 */
public final class CloudCore {
	private static final CloudCore DEFAULT = new CloudCore();

	private volatile Set<CloudServiceType> availableTypes = Collections.emptySet();

	public static CloudCore getDefault() {
		return DEFAULT;
	}

	/** A null collection (no licence) means none. */
	public void setAvailableCloudServiceTypes(Collection<CloudServiceType> types) {
		availableTypes = types == null || types.isEmpty() ? Collections.<CloudServiceType>emptySet()
				: Collections.unmodifiableSet(EnumSet.copyOf(types));
	}
}
