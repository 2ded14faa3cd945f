/*
 * Like the single-id fix, but it removes every token listed in the space-separated "idRefs" value
 * from the chosen attribute of the marker's elements or of their "select" children. Elements whose
 * value does not change get no command. The result is null, a single command, or a labelled
 * compound, depending on how many elements changed.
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

public class RemoveIdRefsResolutionGenerator extends
		AbstractCommandMarkerResolutionGenerator {
	protected Command getCommand() {
		CompoundCommand result = new CompoundCommand();

		String attrName = getValue("attribute");
		// Splitting on spaces drops empty tokens, so a missing, empty or all-space "idRefs" value
		// gives length 0 and no command.
		String[] idRefs = StringUtils.split(getValue("idRefs", ""), " ");
		if (idRefs.length == 0)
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
			String newValue = ' ' + oldValue + ' ';
			for (String idRef : idRefs) {
				// Each pass pads again, so tokens at the edges still match after earlier removals.
				// For "a b c" minus a and b, the value goes "  a b c  " → "  b c  " → "   c   ",
				// which trims to "c". Only the first occurrence of each id is removed.
				newValue = StringUtils.replace(' ' + newValue + ' ', ' '
						+ idRef + ' ', " ", 1);
			}
			newValue = newValue.trim();

			if (!newValue.equals(oldValue)) {
				if (newValue.equals(""))
					newValue = null;
				SetAttributeCommand cmd = new SetAttributeCommand(elem,
						attrName, newValue, elem.getModelId(),
						getEditPartViewer());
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
