/*
 * Decides whether a named parameter reaches a unit through the link just followed or through any
 * transport link followed with it. Each link is looked up in the manager, and its descriptor's
 * Parameter children are scanned for one whose target equals the parameter name. A link that does
 * not exist, cannot be fetched, or is not an AbstractService with a descriptor carries nothing.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.Iterator;
import java.util.Set;

import org.dom4j.Element;

/**
 * Whether a parameter of a unit was brought by the link followed: a link's descriptor lists
 * the parameters it carries as Parameter children with the target parameter in "target".
 */
public final class LinkPropagation {

	private LinkPropagation() {
	}

	/**
	 * @param linkId the link followed (may be null)
	 * @param transportLinkIds the transport links followed with it (may be null)
	 */
	public static boolean checkParameterPropagation(String parameterName, String linkId, Set transportLinkIds,
			RTXService service) {
		// The main link is checked first. The transport links are scanned only when it does not
		// carry the parameter, and the first match ends the search.
		if (linkId != null && carries(linkId, parameterName, service)) {
			return true;
		}
		if (transportLinkIds != null) {
			for (Iterator it = transportLinkIds.iterator(); it.hasNext();) {
				if (carries((String) it.next(), parameterName, service)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean carries(String linkId, String parameterName, RTXService service) {
		RTXService link;
		try {
			link = service.getManager().serviceExists(linkId) ? service.getManager().getService(linkId) : null;
		} catch (RTXException e) {
			// A lookup that throws is treated like a missing link, so it yields false instead of
			// propagating the exception.
			link = null;
		}
		Element descr = link instanceof AbstractService ? ((AbstractService) link).getDescriptor() : null;
		if (descr == null) {
			return false;
		}
		for (Iterator it = descr.elements("Parameter").iterator(); it.hasNext();) {
			if (parameterName.equals(((Element) it.next()).attributeValue("target"))) {
				return true;
			}
		}
		return false;
	}
}
