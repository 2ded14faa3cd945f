/*
 * Decides whether a debug facet is on by building a platform debug option key from the facet's
 * declaring bundle and its name. It prints the facet's messages only when the facet reports itself
 * enabled.
 */
package com.cyderex.commons.eclipse.core.runtime;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.osgi.Bundles;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Debug facets: a facet named {@code NAME} of the bundle {@code b} is enabled by the debug option
 * {@code b/debug/name} (lower case) set to {@code true}.
 */
public final class Debugs {

	private Debugs() {
	}

	/**
	 * Returns the debug option key of the facet, {@code null} if its class has no bundle.
	 */
	@Nullable
	static String getOptionKey(IDebug debug) {
		Bundle bundle = Bundles.getDeclaringBundle(debug.getClass());
		if (bundle == null) {
			return null;
		}
		// For a facet whose toString is TRACE in bundle b, the key is b/debug/trace.
		return bundle.getSymbolicName() + "/debug/" + debug.toString().toLowerCase();
	}

	/**
	 * Checks the debug option of the facet; {@code false} outside a running platform in debug mode.
	 */
	public static boolean isDebugEnabled(IDebug debug) {
		if (!Platform.isRunning() || !Platform.inDebugMode()) {
			return false;
		}
		String key = getOptionKey(debug);
		// A missing option gives null and so false; the value is compared ignoring case, so TRUE
		// also enables the facet.
		return key != null && "true".equalsIgnoreCase(Platform.getDebugOption(key));
	}

	/**
	 * Prints the message on the standard output if the facet is enabled, prefixed with the facet.
	 */
	public static void debug(IDebug debug, @Nullable String template, @Nullable Object... args) {
		// The facet itself is asked, so an implementation's own isEnabled decides. A null template
		// prints as the text null, and the line starts with the facet, e.g. [TRACE].
		if (debug.isEnabled()) {
			System.out.println("[" + debug + "] " + Strings2.simpleFormat(String.valueOf(template), args));
		}
	}
}
