/*
 * Gives every sub-unit handler a fixed lookup from the element names of a sub-unit's non-sub-unit
 * children to their model types, built once in a static block; the constructor only forwards to
 * the base handler.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IVRules;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Clipboard handler of sub-units. Besides the sub-units their type names, a sub-unit holds
 * children of fixed types: its validation rules and its outgoing links.
 */
public abstract class AbstractSubUnitClipboardHandler extends AbstractWebMLElementClipboardHandler {

	/** The children of a sub-unit that are no sub-units, by element name. */
	public static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES;
	static {
		Map<String, Class<? extends IMFElement>> types = new HashMap<String, Class<? extends IMFElement>>();
		types.put("VRules", IVRules.class);
		types.put("Link", ILink.class);
		types.put("OKLink", IOKLink.class);
		types.put("KOLink", IKOLink.class);
		// Wrapped unmodifiable, so code sharing this static map cannot add or remove names; a put
		// through it throws UnsupportedOperationException.
		CHILD_NODE_TYPES = Collections.unmodifiableMap(types);
	}

	public AbstractSubUnitClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
}
