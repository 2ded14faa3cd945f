/*
 * Removes surplus layout:Grid children. The marked pages and any of their descendants that hold
 * more than one Grid each keep their first Grid. All the others are gathered into one
 * DeleteCommand, or null is returned when none are found.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;

public class RemoveInvalidGridsResolutionGenerator extends
		AbstractCommandMarkerResolutionGenerator {
	protected Command getCommand() {
		List<IMFElement> invalidGrids = new ArrayList<IMFElement>();
		for (IWebMLElement page : elems) {
			List<IMFElement> nodes = page
					.selectElements(".//*[count(layout:Grid) > 1]");
			if (page.selectElements("layout:Grid").size() > 1)
				nodes.add(page);
			for (IMFElement node : nodes) {
				List<IMFElement> grids = node.selectElements("layout:Grid");
				// The first Grid in each node is the one that survives.
				if (!grids.isEmpty())
					grids.remove(0);
				invalidGrids.addAll(grids);
			}
		}
		if (invalidGrids.isEmpty())
			return null;
		return new DeleteCommand(invalidGrids);
	}
}
