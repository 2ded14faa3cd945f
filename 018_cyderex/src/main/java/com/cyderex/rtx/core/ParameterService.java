/*
 * Answers the parameter questions of a page or operation from the descriptor it was built with:
 * which container parameters exist, which are non-Ajax or preserved by forms, the URL fragments,
 * and whether a link id is required.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXParameterService;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The parameters of a page or operation ("&lt;id&gt;.params"), read from the descriptor of the
 * page or operation itself (unless "&lt;id&gt;.params" has one of its own): its ContainerParameter children
 * (name, ajax="true" for those only Ajax requests carry, preservedByForms="true") and the
 * attributes urlFragments (comma separated) and linkIdRequired.
 */
public class ParameterService extends AbstractService implements RTXParameterService {

	public ParameterService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/** A new set each time: callers add to it. */
	private Set names(String attribute, boolean value) {
		Set s = new LinkedHashSet();
		for (Iterator it = getDescriptor().elements("ContainerParameter").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			// With no attribute, every parameter is taken; otherwise a parameter is kept when the
			// test "its attribute is exactly true" matches value, so names("ajax", false) also
			// keeps parameters with no ajax attribute or with ajax="TRUE".
			if (attribute == null || value == "true".equals(p.attributeValue(attribute))) {
				s.add(p.attributeValue("name"));
			}
		}
		return s;
	}

	public Set getContainerParameterNames() {
		return names(null, true);
	}

	public Set getContainerNonAjaxParameterNames() {
		return names("ajax", false);
	}

	public Set getPreservedByFormsParameterNames() {
		return names("preservedByForms", true);
	}

	public String[] getURLFragments() {
		// A missing attribute yields an empty array; StringUtils.split drops empty tokens and does
		// not trim, so "a,,b" gives a and b, and "a, b" gives a and " b".
		return StringUtils.split(StringUtils.defaultString(getDescriptor().attributeValue("urlFragments")), ",");
	}

	public boolean isLinkIdRequired() {
		return "true".equals(getDescriptor().attributeValue("linkIdRequired"));
	}
}
