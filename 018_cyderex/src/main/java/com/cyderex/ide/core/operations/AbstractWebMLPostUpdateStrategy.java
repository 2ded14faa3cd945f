/*
 * Base for the web model's post-update strategies, adding a static XPath query for an element's
 * outgoing links that are not transport links.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractPostUpdateStrategy;

import java.util.List;

/**
 * Base of the post-update strategies of the web project model.
 */
public abstract class AbstractWebMLPostUpdateStrategy<T extends IMFElement> extends AbstractPostUpdateStrategy<T> {

	/**
	 * The links leaving the element that carry parameters to their target (all but the transport
	 * links).
	 */
	public static List<IMFElement> getOutgoingNoTransportLinks(IMFElement element) {
		// A Link with no type attribute counts as non-transport; OKLink and KOLink children are
		// never matched.
		return element.selectElements("Link[not(@type = 'transport')]");
	}
}
