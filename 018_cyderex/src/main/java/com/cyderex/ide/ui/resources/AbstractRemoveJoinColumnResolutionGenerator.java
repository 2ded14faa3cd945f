/*
 * Builds a single delete command for db:JoinColumn children, found under containers the subclass
 * supplies, whose name matches the marker's columnName or whose attribute matches its attributeId.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.commands.Command;

abstract class AbstractRemoveJoinColumnResolutionGenerator extends
		AbstractCommandMarkerResolutionGenerator {

	protected abstract List<IMFElement> getJoinColumnContainers();

	@Override
	protected final Command getCommand() {
		String columnName = getValue("columnName");
		String attributeId = getValue("attributeId");
		// With neither criterion the method returns null, and the base class then deletes the
		// marker without adding a command.
		if (columnName == null && attributeId == null) {
			return null;
		}
		List<IMFElement> elements = getJoinColumnContainers();
		if (elements == null || elements.isEmpty()) {
			return null;
		}
		// A set ensures that a join column matching both name and attribute is deleted only once.
		Set<IMFElement> jcSet = new HashSet<IMFElement>();
		for (IMFElement elem : elements) {
			if (columnName != null) {
				jcSet.addAll(elem.selectElements("db:JoinColumn[@name='"
						+ columnName + "']"));
			}
			if (attributeId != null) {
				jcSet.addAll(elem.selectElements("db:JoinColumn[@attribute='"
						+ attributeId + "']"));
			}
		}
		if (jcSet.isEmpty()) {
			return null;
		}
		return new DeleteCommand(new ArrayList<IMFElement>(jcSet));
	}

}
