/*
 * Undo action that declines to handle undo while the keyboard focus is in a text field of the
 * Properties view, and otherwise leaves the decision to the inherited GEF undo logic.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.PropertySheet;

/**
 * <p>
 *   The MFUndoAction updates itself based on the CommandStack of the active editor.
 * </p>
 * @see org.eclipse.gef.commands.CommandStack
 */
public class MFUndoAction extends UndoAction {

	public MFUndoAction(IEditorPart editor) {
		super(editor);
	}
	
	public MFUndoAction(IWorkbenchPart part) {
	  super(part);
  }

	/* (non-Javadoc)
	 * @see org.eclipse.ui.actions.UpdateAction#isHandled()
	 */
	public boolean isHandled() {
		// Returning false here keeps this action from claiming undo while the user is typing in a
		// property cell.
		if (isFocusOnProperyPanelEditingControls()) {
			return false;
		}
		return super.isHandled();
	}

	/**
	 * Static, so it reads only global workbench and display state and not this action's part. Any
	 * exception from these lookups is swallowed and counted as false.
	 */
	static boolean isFocusOnProperyPanelEditingControls() {
		try {
			if (!(Workbenches.getActiveView() instanceof PropertySheet)) {
				return false;
			}

			Control ctrl = Displays.getDisplay().getFocusControl();

			if (ctrl instanceof Text) {
				return true;
			}
		} catch (Exception e) {
			// ignored
		}
		return false;
	}
}
