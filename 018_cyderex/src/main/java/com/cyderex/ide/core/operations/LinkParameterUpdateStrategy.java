/*
 * Keeps one process-wide set of link parameters that are shielded from automatic removal, which
 * commands fill before their changes and clear afterwards. Calls must pair: a parameter stays
 * shielded until enableDelete is given it.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ILinkParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The link parameters that a command keeps while it moves their link or its ends: their
 * automatic removal is switched off between {@link #disableDelete(Collection)} and
 * {@link #enableDelete(Collection)}.
 */
public final class LinkParameterUpdateStrategy {

	/**
	 * Weak keys let a parameter no longer referenced elsewhere drop out even if enableDelete is
	 * never called; the synchronized wrapper lets several threads use the set.
	 */
	private static final Set<ILinkParameter> DISABLED = Collections
			.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ILinkParameter, Boolean>()));

	private LinkParameterUpdateStrategy() {
	}

	public static void disableDelete(Collection<? extends ILinkParameter> linkParameters) {
		DISABLED.addAll(linkParameters);
	}

	public static void enableDelete(Collection<? extends ILinkParameter> linkParameters) {
		DISABLED.removeAll(linkParameters);
	}

	/**
	 * Whether the link parameter may be removed with what it refers to.
	 */
	public static boolean isEnable(IMFElement linkParameter) {
		return !DISABLED.contains(linkParameter);
	}
}
