/*
 * Opens the field wizard for a single selected entry unit or multi-entry unit in a diagram. The
 * same selection check drives both whether the action is enabled and the wizard's initial
 * selection.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.ui.wizards.FieldWizard;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the field wizard. This is used for creating EntryUnit fields.
 */
public class FieldWizardAction extends PluginSelectionAction {

	public String getModelId() {
		return "webml";
	}
  
	public void run() {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// Deferred with asyncExec so the wizard is built and opened on the UI thread. The selected
		// unit is read again when the runnable executes.
		display.asyncExec(new Runnable() {
			public void run() {
				FieldWizard wizard = new FieldWizard();
				IStructuredSelection selection = new StructuredSelection(
						getSelectedUnit());
				wizard.init(PlatformUI.getWorkbench(), selection);
				Shell parent = display.getActiveShell();
				WizardDialog dialog = new WizardDialog(parent, wizard) {
					protected void configureShell(Shell newShell) {
						super.configureShell(newShell);
						PlatformUI
								.getWorkbench()
								.getHelpSystem()
								.setHelp(newShell,
										"com.cyderex.ide.ui.FieldWizardDialog");
					}

					// Every button is created as non-default, and the shell's default button is
					// cleared after create(), so Enter in a field does not press any button.
					@Override
					protected Button createButton(Composite parent, int id,
							String label, boolean defaultButton) {
						return super.createButton(parent, id, label,
								false);
					}
				};
				dialog.setMinimumPageSize(500, 400);
				dialog.create();
				dialog.getShell().setDefaultButton(null);
				dialog.open();
			}
		});
	}

	protected boolean calculateEnabled() {

		if (getSelectedUnit() != null) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the unit only when exactly one object is selected, it is an EditPart, its model is
	 * an IContentUnit, and the local part of the unit's qualified name is EntryUnit or
	 * MultiEntryUnit. Otherwise it returns null, which disables the action.
	 */
	private IContentUnit getSelectedUnit() {
		List<?> selection = getSelectedObjects();
		if (selection.isEmpty() || selection.size() > 1 || !(selection.get(0) instanceof EditPart)) {
			return null;
		}
		EditPart part = (EditPart) selection.get(0);
	
		Object element = (part).getModel();
		if (element instanceof IContentUnit) {
			IContentUnit unit = (IContentUnit) element;
			
			if (unit.getQName().getName().equals("EntryUnit") || unit.getQName().getName().equals("MultiEntryUnit")) {
				return unit;
			}
		}
		return null;
	}
	
}
