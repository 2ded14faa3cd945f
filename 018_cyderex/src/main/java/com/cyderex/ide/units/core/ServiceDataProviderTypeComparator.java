/*
 * Compares two service data provider types by content instead of by reference. The same reference
 * or two nulls count as equal, and a single null does not. After that, type, description,
 * multiple-instance flag and label must match. The property lists must also have the same size,
 * and each pair at the same index must score at least 1 from UnitPropertyEvaluator.evaluate.
 */
package com.cyderex.ide.units.core;

import java.util.List;

public final class ServiceDataProviderTypeComparator {

	private ServiceDataProviderTypeComparator() {
	}

	public static boolean equals(IServiceDataProviderType serviceDataProviderType, IServiceDataProviderType serviceDataProviderType2) {
		if (serviceDataProviderType == serviceDataProviderType2) {
			return true;
		}
		if (serviceDataProviderType == null && serviceDataProviderType2 == null) {
			return true;
		}
		if (serviceDataProviderType == null || serviceDataProviderType2 == null) {
			return false;
		}
		if (!serviceDataProviderType.getType().equals(serviceDataProviderType2.getType())) {
			return false;
		}
		if (!serviceDataProviderType.getDescription().equals(serviceDataProviderType2.getDescription())) {
			return false;
		}
		if (serviceDataProviderType.canHaveMultipleInstances() != serviceDataProviderType2.canHaveMultipleInstances()) {
			return false;
		}
		if (!serviceDataProviderType.getLabel().equals(serviceDataProviderType2.getLabel())) {
			return false;
		}
		if (!compareProperties(serviceDataProviderType.getProperties(), serviceDataProviderType2.getProperties())) {
			return false;
		}
		return true;
	}

	/**
	 * Properties are paired by position, so the same properties in a different order count as
	 * unequal.
	 */
	private static boolean compareProperties(List<IUnitProperty> properties, List<IUnitProperty> properties2) {
		if (properties.size() != properties2.size())
			return false;
		for (int i = 0; i < properties.size(); i++) {
			IUnitProperty p1 = properties.get(i);
			IUnitProperty p2 = properties2.get(i);
			float v = UnitPropertyEvaluator.evaluate(p1, p2, null);
			if (v < 1.f) {
				return false;
			}
		}
		return true;
	}

}
