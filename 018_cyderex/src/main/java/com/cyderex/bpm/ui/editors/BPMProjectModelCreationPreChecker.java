/*
 * Before a model is created, checks with BPMValidator that a BPM diagram file sits in an allowed
 * folder. If it does not, it throws an MFException carrying a user-facing message; otherwise it
 * returns true. isDirty reports every input as not dirty.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.ui.warnings.BPMValidator;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.editors.IModelCreationPreChecker;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;

public class BPMProjectModelCreationPreChecker implements IModelCreationPreChecker{
	public boolean check(IFile file, String modelId, IWorkbenchPartSite partSite, IProgressMonitor monitor) throws MFException {
		if(! BPMValidator.validateDiagramFolder(file)){
			MFException e = new MFException("Invalid file location. A BPM diagram file must be directly placed either in the 'Processes' folder or in a version sub-folder (e.g. v1, v2)");
			// Clearing the stack trace leaves only the message in the exception.
			e.setStackTrace(new StackTraceElement[]{});
			throw e;
		}
		return true;
	}
	public boolean isDirty(IFileEditorInput fileEditorInput, IModelPersister modelPersister) {
		return false;
	}
}
