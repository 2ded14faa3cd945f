/*
 * Declares postUpdateTargetFeedback, an edit policy method that takes a command and a request and
 * returns a boolean.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;

public interface PostUpdateTargetFeedbackEditPolicy extends EditPolicy {

	public boolean postUpdateTargetFeedback(Command command, Request req);
}
