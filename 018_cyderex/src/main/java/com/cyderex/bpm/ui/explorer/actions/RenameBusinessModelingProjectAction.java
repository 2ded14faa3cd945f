package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;

/**
 * Rename action that applies only when the business modeling resource chosen by the base class is
 * a project.
 */
public class RenameBusinessModelingProjectAction extends
		AbstractRefactorRenameAction
{
	/**
	 * @param shellProvider
	 */
	protected RenameBusinessModelingProjectAction(
			IShellProvider shellProvider)
	{
		super(shellProvider);
	}

	/**
	 * @see com.cyderex.bpm.ui.explorer.actions.AbstractRefactorRenameAction#getBusinessModelingResource()
	 */
	@Override
	protected IResource getBusinessModelingResource()
	{
		IResource res = super.getBusinessModelingResource();
		// Anything other than a project, including null, yields null, so the action does not
		// apply.
		if (!(res instanceof IProject))
			return null;
		return res;
	}

	/**
	 * @see com.cyderex.bpm.ui.explorer.actions.AbstractRefactorRenameAction#runRefactor(org.eclipse.core.resources.IResource)
	 */
	@Override
	protected void runRefactor(IResource resource)
	{
		// Declining the non-undoable warning aborts before the name dialog opens.
		if (!notifyWarningNoUndableOperation())
			return;

		IPath oldRes = resource.getFullPath();
		IPath newRes = queryNewResourceName(resource);
		// Cancelling or keeping the same full path leaves setNewPath uncalled.
		if (newRes == null || newRes.equals(oldRes))
			return;

		setNewPath(newRes);
	}

	/**
	 * Utility method used in order to obtain the name for the new
	 * resource. </br> NOTE: the new resource name must be valid.
	 * 
	 * @param res
	 * @return the new resource path, or <code>null</code> if the dialog was
	 *         cancelled
	 */
	protected static final IPath queryNewResourceName(IResource res)
	{
		InputDialogValidator validator = new InputDialogValidator(res);
		InputDialog msg = new InputDialog(
				MFUIPlugin.getActiveWorkbenchShell(), "Rename Resource", //$NON-NLS-1$
				"Enter the new resource name:", res.getName(), validator); //$NON-NLS-1$
		msg.setBlockOnOpen(true);
		int result = msg.open();
		if (result == Window.OK)
		{
			// The result is the validator's prefix with the typed name appended.
			return validator.prefix.append(msg.getValue());
		} else
		{
			return null;
		}
	}
}
