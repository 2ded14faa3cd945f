/*
 * Enables an add-measurement action only when the selection resolves to a flow connector whose
 * measured element passes the clipboard handler's validity check for the configured type. On run,
 * it builds a start or stop measurement command from the selected elements and the action's
 * location, and executes it on the part's command stack if the command can execute.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.commands.AbstractAddMeasurementCommand;
import com.cyderex.bpm.ui.commands.AddStartMeasurementCommand;
import com.cyderex.bpm.ui.commands.AddStopMeasurementCommand;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.ILazySelectionAction2;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractAddMeasurementAction extends LazySelectionAction
		implements ILazySelectionAction2 {

	private final MeasurementConnection.Type type;

	public AbstractAddMeasurementAction(IWorkbenchPart part, MeasurementConnection.Type type) {
		super(part);
		this.type = type;
	}

	/**
	 * A connector reaches the final instanceof test only after its measured element passed the
	 * validity check, so that test returns true. Any non-connector selection, including none,
	 * returns false.
	 */
	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(
				getSelection(), true);
		if (model instanceof IFlowConnector) {
			IMFElement measuredElement = MeasurementClipboardHandler
					.getMeasuredElement((IFlowConnector) model, type);
			if (!MeasurementClipboardHandler.isValidMeasuredActivity(measuredElement,
					type))
				return false;
		}
		return model instanceof IFlowConnector;
	}

	public final void run() {
		AbstractAddMeasurementCommand cmd = null;
		// Any type other than START, including null, produces a stop measurement command.
		if (MeasurementConnection.Type.START == type)
			cmd = new AddStartMeasurementCommand("bpm");
		else
			cmd = new AddStopMeasurementCommand("bpm");

		MFGraphEditor editor = (MFGraphEditor) getWorkbenchPart();
		cmd.setEditor(editor);
		cmd.setSelection(SelectionHelper.getModelElements(getSelection(), false));
		cmd.setLocation(getLocation());
		// A command that reports it cannot execute is dropped before it reaches the command stack,
		// so nothing enters the undo history.
		if (!cmd.canExecute())
			return;

		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);

	}

}
