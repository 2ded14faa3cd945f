/*
 * Resolves an object to a type in three steps and stops at the first hit: the object itself, then
 * its own getAdapter, then the platform adapter manager. A null object or no match gives null.
 */
package com.cyderex.commons.eclipse.core.runtime;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

/**
 * Adapter helpers.
 */
public final class Adaptables {

	private Adaptables() {
	}

	/**
	 * Returns the object itself when it is of the type, else its adapter (own or through the
	 * adapter manager), {@code null} if none.
	 */
	@Nullable
	public static <T> T getAdapter(@Nullable Object adaptable, Class<T> type) {
		if (adaptable == null) {
			return null;
		}
		if (type.isInstance(adaptable)) {
			return type.cast(adaptable);
		}
		if (adaptable instanceof IAdaptable) {
			Object adapter = ((IAdaptable) adaptable).getAdapter(type);
			// Each candidate is checked with isInstance, so a null adapter or one of the wrong
			// type falls through to the next step instead of failing in cast.
			if (type.isInstance(adapter)) {
				return type.cast(adapter);
			}
		}
		Object adapter = Platform.getAdapterManager().getAdapter(adaptable, type);
		return type.isInstance(adapter) ? type.cast(adapter) : null;
	}
}
