package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.bpm.core.gt.GTHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;

/**
 * Rename action for files accepted by GTHelper.isExistingGTFile; the user edits the name without
 * its ".gt" extension.
 */
public class RenameGlobalTaskFileAction extends AbstractRefactorRenameAction
{
	/**
	 * @param shellProvider
	 */
	protected RenameGlobalTaskFileAction(IShellProvider shellProvider)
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
		if (res == null || !GTHelper.isExistingGTFile(res))
		{
			return null;
		}
		return res;
	}

	/**
	 * @see com.cyderex.bpm.ui.explorer.actions.AbstractRefactorRenameAction#runRefactor(org.eclipse.core.resources.IResource)
	 */
	@Override
	protected void runRefactor(IResource resource)
	{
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
	 * Utility method used in order to obtain the name for the new file
	 * resource name. </br> NOTE: the new resource name must be valid. That is a
	 * valid identifier without extension.
	 * 
	 * @param res
	 * @return the new resource path, or <code>null</code> if the dialog was
	 *         cancelled
	 */
	protected static final IPath queryNewResourceName(IResource res)
	{
		InputDialogValidator validator = new InputDialogValidator(res)
		{
			@Override
			public String isValid(String newText)
			{
				// The extension is added before delegating, so the base validator checks the full
				// file name, e.g. "Task" is checked as "Task.gt"; blank input is passed on
				// unchanged.
				if (StringUtils.isNotBlank(newText))
				{
					newText += ".gt"; //$NON-NLS-1$
				}
				return super.isValid(newText);
			}
		};
		InputDialog msg = new InputDialog(
				MFUIPlugin.getActiveWorkbenchShell(), "Rename Resource", //$NON-NLS-1$
				"Enter the new resource name:", //$NON-NLS-1$
				StringUtils.substringBeforeLast(res.getName(), "."), //$NON-NLS-1$
				validator);
		msg.setBlockOnOpen(true);
		int result = msg.open();
		if (result == Window.OK)
		{
			// ".gt" is always appended, so "Task" becomes prefix plus "Task.gt".
			return validator.prefix.append(msg.getValue() + ".gt"); //$NON-NLS-1$
		} else
		{
			return null;
		}
	}
}
