/*
 * Shares the base handler's constructor and adds a static test for showing a diagram with only its
 * selection: an element stays visible when it and some selected element lie on one ancestor chain,
 * either way round.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the elements that contain others in diagrams (packages, ...): a diagram
 * of such an element shows the element itself among its children.
 */
public abstract class AbstractContainerClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public AbstractContainerClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Whether the element is hidden while only the selected elements are shown: it is shown when
	 * it is selected, lies inside a selected element or contains one.
	 */
	public static boolean mustBeHidden(IMFElement element, List<IMFElement> selectedElements) {
		for (IMFElement selected : selectedElements) {
			if (MFElementHelper.hasAsAncestorOrSelf(element, selected) || MFElementHelper.hasAsAncestorOrSelf(selected, element)) {
				return false;
			}
		}
		// Reached only when no selected element is related to this one by ancestry; with an empty
		// selection every element is hidden.
		return true;
	}
}
