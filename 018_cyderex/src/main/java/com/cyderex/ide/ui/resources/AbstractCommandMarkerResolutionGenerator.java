/*
 * Turns the subclass's getCommand result into the resolution's work: the command joins the shared
 * compound command, and the marker is deleted whether or not a command was produced.
 */
package com.cyderex.ide.ui.resources;

import org.eclipse.core.resources.IMarker;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

abstract class AbstractCommandMarkerResolutionGenerator extends
		AbstractMarkerResolutionGenerator {

	@Override
	protected final void run(IMarker marker, CompoundCommand compoundCommand)
			throws Throwable {
		// With no elements, the marker stays in place.
		if (elems.isEmpty()) {
			return;
		}
		Command cmd = getCommand();
		if (cmd == null) {
			marker.delete();
			return;
		}
		compoundCommand.add(cmd);
		marker.delete();
	}

	protected abstract Command getCommand();

}
