/*
 * Offers one command for each selected task or choice gateway that brings the activity's
 * parameters up to date. When a command first executes, it asks TaskPostUpdateStrategy for the
 * needed operations. Redo and undo then replay or reverse that same recorded set.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.operations.TaskPostUpdateStrategy;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.gef.commands.Command;

public class FixActivityParameters extends MFCommandProblemFix<IBPMElement> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix#getResolveCommands()
	 */
	public Command[] getResolveCommands() {
		List<Command> result = new ArrayList<Command>();
		Collection<IBPMElement> elements = getElements();
		if (elements != null) {
			for (IBPMElement node : elements) {
				// Other element kinds are ignored, which is why the cast to IBPMNode below holds.
				if (node instanceof ITask || node instanceof IChoiceGateway) {
					result.add(new FixActivityParametersCommand((IBPMNode) node));
				}
			}
		}
		return result.toArray(new Command[result.size()]);
	}

	private static final class FixActivityParametersCommand extends AbstractMFCommand {
		private final IBPMNode activity;

		/**
		 * Set only by execute, so redo and undo require execute to have run first.
		 */
		private RedoUndoOperations operations;

		public FixActivityParametersCommand(IBPMNode activity) {
			super(activity);
			this.activity = activity;
			setLabel("Fix Activity Parameters");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.cyderex.commons.mf.ui.commands.AbstractMFCommand#execute()
		 */
		public void execute() {
			// The operations are computed when the command executes, not when it is built, so they
			// reflect the model at the moment the fix is applied.
			operations = TaskPostUpdateStrategy.getActivityParameterOperations(activity);
			redo();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.cyderex.commons.mf.ui.commands.AbstractMFCommand#redo()
		 */
		public void redo() {
			operations.executeRedoOperations();
			// The operation session is closed after the changes are applied, in both redo and
			// undo.
			endOperationSession();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.cyderex.commons.mf.ui.commands.AbstractMFCommand#undo()
		 */
		public void undo() {
			operations.executeUndoOperations();
			endOperationSession();
		}
	}
}
