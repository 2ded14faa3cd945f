/*
 * Base wizard that can advance its own dialog when it runs inside an MFWizardDialog, and that can
 * pick a single resource out of a selection.
 */
package com.cyderex.commons.mf.ui.wizards;

import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;

public abstract class MFWizard extends Wizard {

	public final void nextPressed() {
		MFWizardDialog wizardDialog = getMFWizardDialog();
		if (wizardDialog != null) {
			wizardDialog.next();
		}
	}

	public final MFWizardDialog getMFWizardDialog() {
		if (getContainer() instanceof MFWizardDialog) {
			return (MFWizardDialog) getContainer();
		}
		// Any other container, or none yet, gives null, and nextPressed then does nothing.
		return null;
	}

	/**
	 * Returns a resource only for a one-element selection whose element is a resource or adapts to
	 * one. A null, empty or multi-element selection gives null.
	 */
	protected static IResource getSingleSelectedResource(
			IStructuredSelection sel) {
		if (sel == null) {
			return null;
		}
		if (sel.size() != 1) {
			return null;
		}
		Object elem = sel.getFirstElement();
		if (elem instanceof IResource) {
			return (IResource) elem;
		}
		if (elem instanceof IAdaptable) {
			elem = ((IAdaptable) elem).getAdapter(IResource.class);
			if (elem instanceof IResource) {
				return (IResource) elem;
			}
		}
		return null;
	}

}
