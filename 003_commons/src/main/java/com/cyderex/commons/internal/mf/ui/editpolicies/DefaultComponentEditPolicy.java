/*
 * Edit policy whose delete command for the host part is built by DeleteCommandHelper from the
 * group request and the host.
 */
package com.cyderex.commons.internal.mf.ui.editpolicies;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

public final class DefaultComponentEditPolicy extends ComponentEditPolicy {

    protected Command createDeleteCommand(GroupRequest request) {
    	return DeleteCommandHelper.getDeleteCommand(request, getHost());
    }
}
