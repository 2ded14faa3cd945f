package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddMessageFlowCommand;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The {@link AddMessageFlowAction} is an action to add a mesage flow into a
 * business process.
 */
public class AddMessageFlowAction extends AbstractConnectionAction {

	/**
	 * Constructor
	 * 
	 * @param part
	 *            the associated workbench part
	 */
	public AddMessageFlowAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Enabled only when AddMessageFlowCommand.canStart accepts the selected element as the source.
	 */
	protected final boolean calculateEnabled() {
		return AddMessageFlowCommand.canStart(SelectionHelper
				.getModelElement(getSelection(), true));
	}

	public void run() {
		runTool();
	}

	protected String getToolName() {
		return "Message Flow";
	}

	/**
	 * The target check is delegated to canComplete, so the start and end rules both live in the
	 * command.
	 */
	public boolean canJoin(IMFElement source, IMFElement target) {
		return AddMessageFlowCommand.canComplete(source, target);
	}
}
