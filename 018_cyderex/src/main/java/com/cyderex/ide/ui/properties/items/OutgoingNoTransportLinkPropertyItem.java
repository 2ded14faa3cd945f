/*
 * Lets the user choose a link for the attribute, offering the element's outgoing links as computed
 * by AbstractWebMLPostUpdateStrategy.getOutgoingNoTransportLinks.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.AbstractWebMLPostUpdateStrategy;

import java.util.List;

public final class OutgoingNoTransportLinkPropertyItem extends WebMLIdRefPropertyItem {
	
	public OutgoingNoTransportLinkPropertyItem(final String attrName, 
			final String labelText, int externalEditorsCount) {
		super(attrName, labelText, "Choose a link:", true, externalEditorsCount);
	}
	
	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		return AbstractWebMLPostUpdateStrategy.getOutgoingNoTransportLinks(elem);
	}

}
