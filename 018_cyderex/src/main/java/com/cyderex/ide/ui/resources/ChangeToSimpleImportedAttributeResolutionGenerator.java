/*
 * Converts each marker element into a simple imported attribute. The named attribute is set to the
 * marker's value when that value isn't blank, any non-blank db:schema, db:table and db:column
 * attributes are removed, and the element's db:JoinColumn children are deleted. All changes for
 * all elements go into one compound command.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class ChangeToSimpleImportedAttributeResolutionGenerator extends AbstractCommandMarkerResolutionGenerator {

	@Override
	protected Command getCommand() {
		CompoundCommand result = new CompoundCommand();
		String attrName = getValue("attribute");
		String newValue = getValue("value", "");
		for (IMFElement element : elems) {
			// A missing value defaults to "", so the set step is skipped while the database
			// mapping is still stripped.
			if (!StringUtils.isBlank(newValue)) {
				SetAttributeCommand cmd = new SetAttributeCommand(element,
						attrName, newValue, element.getModelId(),
						getEditPartViewer());
				result.add(cmd);
			}
			if (!StringUtils.isBlank(element
					.valueOf("@db:schema"))) {
				SetAttributeCommand cmd = new SetAttributeCommand(element,
						"db:schema", null, element.getModelId(),
						getEditPartViewer());
				result.add(cmd);
			}
			if (!StringUtils.isBlank(element
					.valueOf("@db:table"))) {
				SetAttributeCommand cmd = new SetAttributeCommand(element,
						"db:table", null, element.getModelId(),
						getEditPartViewer());
				result.add(cmd);
			}
			if (!StringUtils.isBlank(element
					.valueOf("@db:column"))) {
				SetAttributeCommand cmd = new SetAttributeCommand(element,
						"db:column", null, element.getModelId(),
						getEditPartViewer());
				result.add(cmd);
			}
			List<IMFElement> jcSet = element.selectElements("db:JoinColumn");
			// Each element that has join columns adds its own DeleteCommand.
			if (!jcSet.isEmpty()) {
				result.add(new DeleteCommand(new ArrayList<IMFElement>(
						jcSet)));
			}
		}
		// Returning null makes the base class delete the marker without adding a command.
		if (result.isEmpty()) {
			return null;
		}
		List<?> cmds = result.getCommands();
		// One change is returned on its own; several are labelled and undo as one step.
		if (cmds.size() == 1) {
			return (Command) cmds.get(0);
		}
		result.setLabel("Fix Problem(s)");
		return result;
	}

}
