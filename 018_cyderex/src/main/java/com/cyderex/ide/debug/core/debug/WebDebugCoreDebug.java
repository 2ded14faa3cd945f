/*
 * Debug trace switches for the web model debugger: each constant asks Debugs once, when the enum
 * is initialised, whether it is on, and debug() passes its template and arguments to Debugs tagged
 * with that constant.
 */
package com.cyderex.ide.debug.core.debug;

import javax.annotation.Nullable;

import com.cyderex.commons.eclipse.core.runtime.Debugs;
import com.cyderex.commons.eclipse.core.runtime.IDebug;

/**
 * Debug facets of the web model debugger. Each constant carries its own enabled flag.
 */
public enum WebDebugCoreDebug implements IDebug {
	BASE, WEB_VARIABLES, EXT_UI;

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
