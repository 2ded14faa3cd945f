/*
 * Turns delete requests on the host into the command DeleteCommandHelper builds for the request
 * and host; all other component behaviour comes from GEF's ComponentEditPolicy.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.internal.mf.ui.editpolicies.DeleteCommandHelper;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

public final class DefaultComponentEditPolicy extends ComponentEditPolicy {

	protected Command createDeleteCommand(GroupRequest request) {
		return DeleteCommandHelper.getDeleteCommand(request, getHost());
	}
}
