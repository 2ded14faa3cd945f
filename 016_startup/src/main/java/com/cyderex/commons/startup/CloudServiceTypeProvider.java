/*
 * Supplies a collection of cloud service types through get(). NO_CLOUD_SERVICE_TYPES returns null,
 * and StaticCloudServiceTypeProvider returns the collection given to its constructor.
 */
package com.cyderex.commons.startup;

import com.cyderex.cloud.CloudServiceType;

import java.util.Collection;

public interface CloudServiceTypeProvider {
	CloudServiceTypeProvider NO_CLOUD_SERVICE_TYPES = new CloudServiceTypeProvider() {
		/** @see CloudServiceTypeProvider#get() */
		@Override
		public Collection<CloudServiceType> get() {
			// Callers receive null, not an empty collection, from this provider.
			return null;
		}
	};

	Collection<CloudServiceType> get();

	final class StaticCloudServiceTypeProvider implements
			CloudServiceTypeProvider {
		private final Collection<CloudServiceType> types;

		/**
		 * @param cloudServiceTypes
		 */
		StaticCloudServiceTypeProvider(
				final Collection<CloudServiceType> cloudServiceTypes) {
			// Keeps the caller's collection reference as is, so later changes to it show through
			// get().
			this.types = cloudServiceTypes;
		}

		/** @see CloudServiceTypeProvider#get() */
		@Override
		public Collection<CloudServiceType> get() {
			return types;
		}
	}
}
