/*
 * Answers the model editor's two questions for a web project file: whether it may open, which here
 * is always yes, and whether it starts dirty.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.editors.IModelCreationPreChecker;
import com.cyderex.ide.model.WebMLModelConverter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Pre-check of a web project's model file. The model opens editable; a project still kept in a
 * single file opens dirty, because the WebML persister always saves it as a multi-file project
 * (its Model folder), so the first save writes the new structure.
 */
public class WebProjectModelCreationPreChecker implements IModelCreationPreChecker {

	public boolean check(IFile file, String modelId, IWorkbenchPartSite partSite, IProgressMonitor monitor) throws MFException {
		return true;
	}

	public boolean isDirty(IFileEditorInput fileEditorInput, IModelPersister modelPersister) {
		Object converter = MFRegistry.getModelConverter("webml");
		// Dirty only when the converter registered under "webml" is a WebMLModelConverter that
		// reports the file as not multi-file. No converter, or one of another class, leaves the
		// editor clean.
		return converter instanceof WebMLModelConverter
				&& !((WebMLModelConverter) converter).isMultiFileProject(fileEditorInput.getFile());
	}
}
