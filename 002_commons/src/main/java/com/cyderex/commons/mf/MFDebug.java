/*
 * Lists the debug channels of the model framework. Each constant asks Debugs once whether it is
 * on, and sends its messages to Debugs tagged with itself.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.eclipse.core.runtime.Debugs;
import com.cyderex.commons.eclipse.core.runtime.IDebug;

import javax.annotation.Nullable;

/**
 * Debug facets of the model framework. Each constant carries its own enabled flag.
 */
public enum MFDebug implements IDebug {
	MF_OPERATION_MANAGER, MF_INITIALIZER, MF_UPDATER, MF_POST_UPDATER, TRIVIAL_SERVER, MF_GRAPH_REFRESH_HANDLER,
	MF_TREE_REFRESH_HANDLER;

	/**
	 * Read once when the constant is initialised.
	 */
	private final boolean enabled = Debugs.isDebugEnabled(this);

	/**
	 * Returns the flag cached at class initialisation, so a change to the debug options after that
	 * is not seen.
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void debug(@Nullable String template, @Nullable Object... args) {
		Debugs.debug(this, template, args);
	}

	/**
	 * @return a short description of the element for the debug messages: its qualified name and id
	 */
	public static String getDebugString(@Nullable IMFElement elem) {
		// A null element prints as "null" instead of failing.
		if (elem == null) {
			return "null"; //$NON-NLS-1$
		}
		// The id is read with the XPath "@id". A missing or empty id leaves out the brackets, so
		// one element prints as "Node[n1]" and one without an id as "Node".
		String id = elem.valueOf("@id"); //$NON-NLS-1$
		return elem.getQualifiedName() + (id == null || id.isEmpty() ? "" : "[" + id + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
