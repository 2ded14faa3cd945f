/*
 * Produces the editor input for "save as" by copying the whole project rather than a single file.
 * It runs CopyMFProjectAction on the current file's project and then opens the file with the same
 * name in the new project.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.actions.CopyMFProjectAction;
import com.cyderex.commons.mf.ui.editors.AbstractEditorResourceProvider;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class WebProjectEditorResourceProvider extends
		AbstractEditorResourceProvider {

	@Override
	public IFileEditorInput getNewEditorInputDueSaveAs(MFMultiEditor multiEditor) {
		IFileEditorInput editorInput =
			(IFileEditorInput) multiEditor.getEditorInput();
		final IFile editorFile = editorInput.getFile();
		CopyMFProjectAction action = new CopyMFProjectAction(multiEditor.getSite());
		action.selectionChanged(new StructuredSelection(editorFile.getProject()));
		action.run();
		final IProject newProject = action.getNewProject();
		final IFile newFile = newProject != null ? newProject.getFile(editorFile.getName()) : null;
		return newFile != null ? new FileEditorInput(newFile) : null;
	}

}
