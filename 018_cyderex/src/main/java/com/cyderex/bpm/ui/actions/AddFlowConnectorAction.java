package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddFlowConnectorCommand;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The {@link AddFlowConnectorAction} is an action to add a sequence flow into a
 * process.
 */
public class AddFlowConnectorAction extends AbstractConnectionAction {

	/**
	 * Constructor
	 * 
	 * @param part
	 *            the associated workbench part
	 */
	public AddFlowConnectorAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Enabled only when AddFlowConnectorCommand.canStart accepts the selected element as the
	 * source.
	 */
	protected final boolean calculateEnabled() {
		return AddFlowConnectorCommand.canStart(SelectionHelper
				.getModelElement(getSelection(), true));
	}

	public void run() {
		runTool();
	}

	protected String getToolName() {
		return "Sequence Flow";
	}

	/**
	 * The target check is delegated to canComplete, so the start and end rules both live in the
	 * command.
	 */
	public boolean canJoin(IMFElement source, IMFElement target) {
		return AddFlowConnectorCommand.canComplete(source, target);
	}
}
