/*
 * Wraps one FixClassNameCommand per marker element. A single command is returned directly, and
 * several are grouped under the label "Rename Element".
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.commands.FixClassNameCommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class FixClassNameResolutionGenerator extends AbstractCommandMarkerResolutionGenerator {

	@Override
	protected Command getCommand() {
		CompoundCommand result = new CompoundCommand();
		// The list is copied into IMFElement form so it can be iterated as IMFElement.
		List<IMFElement> elements = new ArrayList<IMFElement>(elems);
		if (elements.isEmpty()) {
			return null;
		}
		for (IMFElement elem : elements) {
			FixClassNameCommand cmd = new FixClassNameCommand(elem,
					elem.getModelId(), getEditPartViewer());
			result.add(cmd);
		}
		if (result.isEmpty()) {
			return null;
		}
		List<?> cmds = result.getCommands();
		if (cmds.size() == 1) {
			return (Command) cmds.get(0);
		}
		result.setLabel("Rename Element");
		return result;
	}

}
