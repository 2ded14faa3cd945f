/*
 * Tells the base join-column removal which elements to work on. With no "roleId", these are the
 * marker's elements. Otherwise it is only the element with that id, looked up through the first
 * marked element, or null when that id is not found.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.List;

public class RemoveJoinColumnResolutionGenerator extends
		AbstractRemoveJoinColumnResolutionGenerator {
	protected List<IMFElement> getJoinColumnContainers() {
		String roleId = getValue("roleId");
		List<IMFElement> elements = new ArrayList<IMFElement>();
		if (roleId == null) {
			elements.addAll(elems);
		} else {
			IMFElement role = elems.get(0).getElementById(roleId);
			if (role == null)
				return null;
			elements.add(role);
		}
		return elements;
	}
}
