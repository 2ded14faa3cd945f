/*
 * Uses the first marker element to look up the element whose id is the marker's unit value, and
 * returns a command that refreshes that element's layout.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.PostUpdateElementCommand;

import org.eclipse.gef.commands.Command;

public class PostUpdateUnitResolutionGenerator extends AbstractCommandMarkerResolutionGenerator {

	@Override
	protected Command getCommand() {
		if (elems.isEmpty()) {
			return null;
		}
		IMFElement unit = elems.get(0).getElementById(
				getValue("unit", ""));
		// An unknown id, or a missing unit value (which becomes ""), yields null, and the marker
		// is then simply deleted.
		if (unit == null) {
			return null;
		}
		return new PostUpdateElementCommand(unit,
				"Refresh Unit Layout");
	}

}
