/*
 * Edit part that also accepts a command with its request through postUpdateTargetFeedback and
 * answers with a boolean.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;

public interface EditPartWithPostUpdateTargetFeedback extends EditPart {
  boolean postUpdateTargetFeedback(Command command, Request request);
}
