/*
 * Names the debug facets of the MF UI plugin. Each constant asks Debugs once whether it is
 * switched on and caches the answer. debug hands the template and its arguments to Debugs with the
 * constant as facet, so an option changed after start-up does not change isEnabled.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.eclipse.core.runtime.Debugs;
import com.cyderex.commons.eclipse.core.runtime.IDebug;

import javax.annotation.Nullable;

/**
 * Debug facets of the MF UI plugin. Each constant carries its own enabled flag, read from the
 * debug option {@code <plugin>/debug/<facet>}.
 */
public enum MFUIDebug implements IDebug {
	BROWSER_INTEGRATION, BUG_3944, INCREMENTAL_BUILDER, NAVIGATION_HISTORY, PRINTOUT_LOGS, VALIDATION;

	/**
	 * Read once when the constant is initialised.
	 */
	private final boolean enabled = Debugs.isDebugEnabled(this);

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void debug(@Nullable String template, @Nullable Object... args) {
		Debugs.debug(this, template, args);
	}
}
