/*
 * Builds a model-specific selection command by reflection each time enablement is computed. It
 * fills the command with the graph editor, the selected model elements and the current location,
 * and keeps it only if the command can pre-execute. run then executes that kept command on the
 * part's command stack and drops it, so each enablement check leads to at most one execution.
 * Subclasses can adjust the command before execution, and react after it, through two empty hooks.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.lang.reflect.Constructor;

import javax.annotation.Nonnull;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AbstractAddGenericElementAction extends LazySelectionAction {

	/**
	 * Command prepared by calculateEnabled; null when creation failed, when the command refused,
	 * or after run.
	 */
	private SelectionCommand cmd;

	private final Class<? extends SelectionCommand> fCommandClass;

	private final String modelId;

	public AbstractAddGenericElementAction(IWorkbenchPart part,
			Class<? extends SelectionCommand> commandClass, String modelId) {
		super(part);

		this.modelId = modelId;

		this.fCommandClass = Preconditions.checkNotNull(commandClass);

		Preconditions.checkArgument(!Strings.isNullOrEmpty(modelId));
	}

	protected SelectionCommand createSelectionCommand(
			@Nonnull Class<? extends SelectionCommand> commandClass) {
		try {
			// Needs a public constructor taking a single String, which receives modelId. Any
			// failure is logged and gives null, which disables the action.
			Constructor<? extends SelectionCommand> constr = fCommandClass
					.getConstructor(String.class);
			return constr.newInstance(modelId);
		} catch (Throwable e) {
			Logs.logError(e, "Could not create an object of class "
					+ fCommandClass, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	protected final boolean calculateEnabled() {
		cmd = createSelectionCommand(fCommandClass);

		if (cmd == null)
			return false;

		MFGraphEditor editor = (MFGraphEditor) getWorkbenchPart();
		cmd.setEditor(editor);

		cmd.setSelection(SelectionHelper.getModelElements(getSelection(), false));
		cmd.setLocation(getLocation());

		boolean b = cmd.canPreExecute();

		if (!b)
			cmd = null;

		return b;
	}

	@Override
	public final void run() {
		if (cmd == null)
			return;

		try {
			updateCommand(cmd);
			getWorkbenchPart().getAdapter(CommandStack.class)
					.execute(cmd);
			notifyCommandExecuted(cmd);
		} finally {
			// Cleared even when execution throws, so a later run does nothing until enablement is
			// recomputed.
			cmd = null;
		}
	}

	protected void notifyCommandExecuted(SelectionCommand cmd) {
	}

	protected void updateCommand(SelectionCommand cmd) {
	}

}
