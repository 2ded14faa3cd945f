package com.cyderex.commons.eclipse.core.runtime;

import javax.annotation.Nullable;

/**
 * A debug facet that can be switched on through the debug options of its bundle.
 */
public interface IDebug {

	/**
	 * @return {@code true} if the facet is enabled
	 */
	boolean isEnabled();

	/**
	 * Emits a debug message if the facet is enabled.
	 *
	 * @param template the message, {@code %s} marks an argument
	 * @param args the message arguments
	 */
	void debug(@Nullable String template, @Nullable Object... args);
}
