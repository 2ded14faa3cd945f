/*
 * Offers adding one kind of unit to a graph editor's diagram, with the label, description and
 * 16-pixel icon taken from the given unit type. run builds an AddUnitCommand from the current
 * selection, the optional location and the editor, and executes it through the part's GEF command
 * stack so the addition joins the undo history. Whether the action is enabled depends on two flags
 * pushed in through enable(), plus the module-view and editable-project checks in
 * calculateEnabled.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.commands.units.AddUnitCommand;
import com.cyderex.ide.ui.editors.ModuleViewSelectionHandler;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class AddUnitAction extends LazySelectionAction {
	private IUnitType unitType;
	private boolean canAddContentUnit;
  private boolean canAddOperationUnit;

	public AddUnitAction(IWorkbenchPart workbenchPart, IUnitType unitType) {
		super(workbenchPart);
		this.unitType = unitType;
		setText(unitType.getLabel());
		setDescription("Add " + unitType.getLabel());
		setImageDescriptor(unitType.getIconDescriptor16());
	}

	@SuppressWarnings("unchecked")
	public void run() {
		AddUnitCommand cmd = new AddUnitCommand(unitType);
		cmd
				.setSelection(((IStructuredSelection) getSelection())
						.toList());
		// The location is forwarded only when getLocation() returns one; otherwise the command is
		// left without it.
		if (getLocation() != null) {
			cmd.setLocation(getLocation());
		}
		// The part must be an MFGraphEditor; any other part makes this cast throw
		// ClassCastException.
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart()
				.getAdapter(CommandStack.class)
				.execute(cmd);
	}

	/**
	 * Both flags are stored before update() is called, so any recalculation it triggers sees the
	 * new values.
	 */
	public void enable(boolean canAddContentUnit, boolean canAddOperationUnit) {
            this.canAddContentUnit = canAddContentUnit;
            this.canAddOperationUnit = canAddOperationUnit;
            update();
	}

	protected boolean calculateEnabled() {
            if (ModuleViewSelectionHandler.isModuleViewAsRootModel()) {
                return false;
            }
            if (!MFMultiEditor.isEditableProject(SelectionHelper.getModelElement(
                    getSelection(), true))) {
                return false;
            }
            // Example: with canAddContentUnit false and canAddOperationUnit true, an operation
            // unit type yields true, while a content-only unit type falls through to false.
            if ((canAddContentUnit && unitType.isContent()) || (canAddOperationUnit && unitType.isOperation())) {
              return true;
            }
            return false;
	}
}
