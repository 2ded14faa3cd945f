/*
 * Builds one undoable edit that removes a single id reference from a space-separated attribute. It
 * works on the marker's elements, or on their children picked by the "select" path. On each
 * element only the first occurrence of the "idRef" token is dropped, and the attribute is cleared
 * when nothing is left. It returns null when nothing changes, the bare command when one element
 * changes, and a labelled compound otherwise.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class RemoveIdRefResolutionGenerator extends
		AbstractCommandMarkerResolutionGenerator {
	protected Command getCommand() {
		CompoundCommand result = new CompoundCommand();

		String attrName = getValue("attribute");
		String idRef = getValue("idRef", "");
		// Without an id to remove there is nothing to fix, so no command is offered.
		if (idRef.equals(""))
			return null;

		String selectAttribute = getValue("select", "");
		List<IMFElement> elements = new ArrayList<IMFElement>();
		if (!selectAttribute.equals("")) {
			for (IWebMLElement elem : elems)
				elements.addAll(elem.selectElements("./" + selectAttribute));
		} else {
			elements.addAll(elems);
		}
		if (elements.isEmpty())
			return null;

		for (IMFElement elem : elements) {
			String oldValue = elem.valueOf("@" + attrName);

			// Padding both the value and the token with spaces matches whole tokens only. Removing
			// "a1" from "a1 a12" finds " a1 " at the start, giving "  a12 " and then "a12", so
			// "a12" is kept.
			String newValue = StringUtils.replace(' ' + oldValue + ' ', ' '
					+ idRef + ' ', " ", 1);
			newValue = newValue.trim();

			if (!newValue.equals(oldValue)) {
				// An attribute left with no tokens is set to null rather than to an empty string.
				if (newValue.equals(""))
					newValue = null;
				SetAttributeCommand cmd = new SetAttributeCommand(elem,
						attrName, newValue, elem.getModelId(), getEditPartViewer());
				result.add(cmd);
			}
		}
		if (result.isEmpty())
			return null;

		List cmds = result.getCommands();
		if (cmds.size() == 1)
			return (Command) cmds.get(0);

		result.setLabel("Fix Problem(s)");
		return result;
	}
}
