/*
 * Removes each attribute listed in the marker's space-separated attributes value, either from the
 * marker's elements or from the children that select picks under them. One command is made per
 * element and attribute that currently has a value.
 */
package com.cyderex.ide.ui.resources;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class ClearAttributesResolutionGenerator extends AbstractCommandMarkerResolutionGenerator {

	@Override
	protected Command getCommand() {
		CompoundCommand result = new CompoundCommand();
		String selectAttribute = getValue("select", "");
		List<IMFElement> elements = new ArrayList<IMFElement>();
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
		// For example, "db:table db:column" yields two names, and each is checked against every
		// target element.
		for (String attrName : Splitter.on(' ').split(getValue("attributes"))) {
			for (IMFElement elem : elements) {
				String oldValue = elem.valueOf("@" + attrName);
				// Attributes that are absent or already empty produce no command.
				if (!Strings.isNullOrEmpty(oldValue)) {
					SetAttributeCommand cmd = new SetAttributeCommand(
							elem, attrName, null, elem.getModelId(),
							getEditPartViewer());
					result.add(cmd);
				}
			}
		}
		if (result.isEmpty()) {
			return null;
		}
		List<?> cmds = result.getCommands();
		if (cmds.size() == 1) {
			return (Command) cmds.get(0);
		}
		result.setLabel("Fix Problem(s)");
		return result;
	}

}
