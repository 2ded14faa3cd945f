/*
 * Refreshes every marker element that is a database directly through RefreshDatabaseAction, adds
 * nothing to the compound command, and then deletes the marker.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;

import org.eclipse.core.resources.IMarker;
import org.eclipse.gef.commands.CompoundCommand;

public class RefreshDatabaseResolutionGenerator extends AbstractMarkerResolutionGenerator {

	@Override
	protected void run(IMarker marker, CompoundCommand compoundCommand) throws Throwable {
		for (IWebMLElement elem : this.elems) {
			if (elem instanceof IDatabase) {
				RefreshDatabaseAction.refresh((IDatabase) elem);
			}
		}
		// The marker is deleted even when none of its elements was a database.
		marker.delete();
	}

}
