/*
 * Gives unit handlers a static check of whether a collector unit of a named type may still be
 * placed in the module that encloses an element; the constructor only forwards to the base
 * handler.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * Clipboard handler of units. Collector units stand for a module's interface: a module has at
 * most one input collector and one output collector; OK and KO collectors (the module's exits)
 * belong to modules that have operations, output collectors to modules that have content.
 */
public abstract class AbstractUnitClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public AbstractUnitClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Whether the module that holds the element can take one more collector unit of the given
	 * type; false outside a module.
	 */
	public static boolean isAvailableCollectorUnitFor(String unitTypeName, IMFElement element) {
		// On the reverse ancestor-or-self axis [1] picks the nearest match, so the innermost
		// ContentModule, OperationModule or HybridModule is taken, the element itself included.
		IMFElement module = element.selectSingleElement(
				"ancestor-or-self::*[self::ContentModule or self::OperationModule or self::HybridModule][1]");
		if (module == null) {
			return false;
		}
		String moduleName = module.getQName().getName();
		if ("OKCollectorUnit".equals(unitTypeName) || "KOCollectorUnit".equals(unitTypeName)) {
			return !"ContentModule".equals(moduleName);
		} else if ("OutputCollectorUnit".equals(unitTypeName)) {
			// Example: in a HybridModule that already holds an OutputCollectorUnit at any depth,
			// the .// search finds it and the answer is false.
			return !"OperationModule".equals(moduleName) && module.selectElements(".//OutputCollectorUnit").isEmpty();
		} else if ("InputCollectorUnit".equals(unitTypeName)) {
			return module.selectElements(".//InputCollectorUnit").isEmpty();
		}
		return true;
	}
}
