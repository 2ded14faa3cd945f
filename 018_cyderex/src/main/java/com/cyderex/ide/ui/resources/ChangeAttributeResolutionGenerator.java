/*
 * Sets one attribute, named by the marker's attribute value, to the marker's value. The targets
 * are either the marker's elements or, when select is given, the children that path selects under
 * each of them. Elements that already hold the value are skipped.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class ChangeAttributeResolutionGenerator extends AbstractCommandMarkerResolutionGenerator {

	@Override
	protected Command getCommand() {
		CompoundCommand result = new CompoundCommand();
		String attrName = getValue("attribute");
		String newValue = getValue("value", "");
		String selectAttribute = getValue("select", "");
		List<IMFElement> elements = new ArrayList<IMFElement>();
		// For example, select "Field" is evaluated as "./Field" on each marker element.
		if(!selectAttribute.equals("")) {
			for (IWebMLElement elem : elems) {
				elements.addAll(elem.selectElements("./"+selectAttribute));
			}
		}else{
			elements.addAll(elems);
		}
		
		if (elements.isEmpty()) {
			return null;
		}
		for (IMFElement elem : elements) {
			String oldValue = elem.valueOf("@" + attrName);
			// An element whose current value already equals the new one contributes no command.
			if (!newValue.equals(oldValue)) {
				// an empty value removes the attribute
				String value = newValue;
				if(value.equals("")){
					value = null;
				}
				SetAttributeCommand cmd = new SetAttributeCommand(
						elem, attrName, value, elem.getModelId(),
						getEditPartViewer());
				result.add(cmd);
			}
		}
		if (result.isEmpty()) {
			return null;
		}
		List<?> cmds = result.getCommands();
		// A single change is returned on its own; several are grouped under one label and undo
		// together.
		if (cmds.size() == 1) {
			return (Command) cmds.get(0);
		}
		result.setLabel("Fix Problem(s)");
		return result;
	}

}
