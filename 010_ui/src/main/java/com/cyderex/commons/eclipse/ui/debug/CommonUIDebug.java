package com.cyderex.commons.eclipse.ui.debug;

import com.cyderex.commons.eclipse.core.runtime.Debugs;
import com.cyderex.commons.eclipse.core.runtime.IDebug;

import javax.annotation.Nullable;

/**
 * Debug facets of this plugin. Each constant carries its own enabled flag.
 */
public enum CommonUIDebug implements IDebug {
	BASE, COLOR, FONT, IMAGE, WIDGET;

	/**
	 * Read once when the constant is initialised. Later changes to the debug options are not seen.
	 */
	private boolean enabled = Debugs.isDebugEnabled(this);

	/**
	 * Checks whether this facet is enabled. 
	 * 
	 * @return {@code true} if the facet is enabled; {@code false} otherwise
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Emits a new debug message if this facet is enabled.
	 * 
	 * @param template the message
	 * @param args the message arguments
	 */
	@Override
	public void debug(@Nullable String template, @Nullable Object... args) {
		Debugs.debug(this, template, args);
	}
}
