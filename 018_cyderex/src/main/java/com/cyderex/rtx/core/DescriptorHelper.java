/*
 * Reads children and attributes of a service descriptor element for service constructors. Each
 * getter takes a "required" flag. When it is false, anything missing, including a null descriptor,
 * gives null or an empty list. When it is true, a missing item throws an RTXException built by
 * missing, which names the element's path and the service id.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Reads the XML descriptors of the runtime services. A required child or attribute that is
 * missing raises an {@link RTXException} naming the service.
 */
public final class DescriptorHelper {

	private DescriptorHelper() {
	}

	public static Element getChild(Element descr, String name, boolean required, RTXService service)
			throws RTXException {
		// A null descriptor is treated like one without the child.
		Element child = descr == null ? null : descr.element(name);
		if (child == null && required) {
			throw missing("child element '" + name + "'", descr, service);
		}
		return child;
	}

	/**
	 * @return the trimmed text of the child, null when there is no such child
	 */
	public static String getChildValue(Element descr, String name, boolean required, RTXService service)
			throws RTXException {
		Element child = getChild(descr, name, required, service);
		// A child that is present but empty gives an empty string, not null.
		return child == null ? null : child.getTextTrim();
	}

	public static List getChildren(Element descr, String name, boolean required, RTXService service)
			throws RTXException {
		// With required set, an empty list throws, so callers never receive an empty list for a
		// required name.
		List children = descr == null ? new ArrayList() : descr.elements(name);
		if (children.isEmpty() && required) {
			throw missing("child elements '" + name + "'", descr, service);
		}
		return children;
	}

	/**
	 * @return the trimmed texts of the children, in document order
	 */
	public static List getChildValues(Element descr, String name, boolean required, RTXService service)
			throws RTXException {
		List values = new ArrayList();
		for (Iterator it = getChildren(descr, name, required, service).iterator(); it.hasNext();) {
			values.add(((Element) it.next()).getTextTrim());
		}
		return values;
	}

	public static String getAttribute(Element descr, String name, boolean required, RTXService service)
			throws RTXException {
		// An attribute that is present but empty counts as present; only its absence fails the
		// required check.
		String value = descr == null ? null : descr.attributeValue(name);
		if (value == null && required) {
			throw missing("attribute '" + name + "'", descr, service);
		}
		return value;
	}

	private static RTXException missing(String what, Element descr, RTXService service) {
		// Example message: "Missing attribute 'class' in descriptor /Service of service page4";
		// the service part is left out when there is no service.
		RTXException e = new RTXException("Missing " + what + " in descriptor "
				+ (descr == null ? "(none)" : descr.getUniquePath())
				+ (service == null ? "" : " of service " + service.getId()));
		e.setService(service);
		return e;
	}
}
