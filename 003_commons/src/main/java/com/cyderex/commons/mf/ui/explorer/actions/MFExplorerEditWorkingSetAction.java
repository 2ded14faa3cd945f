/*
 * Opens the workbench edit wizard for the working set given through setWorkingSet, and shows an
 * error dialog when the manager returns no wizard for it. After the first wizard closed with OK, a
 * listener is registered on the working set manager that re-fires every manager property change as
 * a property change of this action.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.IWorkingSetEditWizard;

public class MFExplorerEditWorkingSetAction extends Action {

	public static final String ID= "org.eclipse.ui.EditWorkingSetAction"; //$NON-NLS-1$
	
	private Shell shell;
	private IWorkingSet set;
	private IPropertyChangeListener workingSetListener;
	
	public MFExplorerEditWorkingSetAction(Shell shell) {
		super("&Configure...");
		setToolTipText("Edit the active working set");
		this.shell= shell;
		setEnabled(true);	
	}

	/**
	 * run uses whichever set was last given here; the property group sets it from the selected
	 * working set each time it fills its context menu.
	 */
	public void setWorkingSet(IWorkingSet set){
		this.set= set;
	}
	
	@Override
	public void run() {
		IWorkingSetManager workingSetManager= PlatformUI.getWorkbench().getWorkingSetManager();
		IWorkingSetEditWizard wizard= workingSetManager.createWorkingSetEditWizard(set);
		if (wizard == null) {
			String title= "Edit Working Set";
			String message= "Can not edit the active working set.";
			MessageDialog.openError(shell, title, message);
			return;
		}
		WizardDialog dialog= new WizardDialog(shell, wizard);
		dialog.create();
		// Cancel registers no listener, and the null check keeps later OK results from adding a
		// second one.
		if (dialog.open()==Window.OK) {
			if (workingSetListener == null) {
				workingSetListener= new IPropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent event) {
						MFExplorerEditWorkingSetAction.this.firePropertyChange(event.getProperty(), event.getOldValue(), event.getNewValue());
					}
				};
				workingSetManager.addPropertyChangeListener(workingSetListener);
			}
		}				
	}	
}
