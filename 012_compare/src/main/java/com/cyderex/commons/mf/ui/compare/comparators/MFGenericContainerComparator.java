/*
 * Id-keyed comparator for container elements whose children are found through the element's
 * clipboard handler.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public final class MFGenericContainerComparator extends MFIdComparator {

	public MFGenericContainerComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}
	
	/**
	 * Runs each XPath key of the handler's child-type map against the element and joins the hits
	 * in map iteration order; with no handler, including when no element is set, the list is
	 * empty, and an element matched by two expressions appears twice.
	 */
	public List<IMFElement> getChildElements() {
		List<IMFElement> list = new ArrayList<IMFElement>();

		IMFElement element = this.getElement();
		AbstractMFClipboardHandler clipboardHandler = getHandler();

		if (clipboardHandler != null) {

			Map<String, Class<? extends IMFElement>> map = clipboardHandler.getChildNodeTypesMap();

			for (String xpathExpr : map.keySet()) {
				List<IMFElement> children = element.selectElements(xpathExpr);
				if (children != null && !children.isEmpty()) {
					list.addAll(children);
				}
			}
			return list;
		}
		return list;
	}

	
}
