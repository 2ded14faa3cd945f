/*
 * Listens to a multi-editor's project opening and save cycle, including which files were saved,
 * and to changes of the active graph editor.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public interface IMFMultiEditorSaveListener {
	void opening(IProject project);
	void aboutToSave(IProject project);
	void saved(Set<IFile> savedFiles, IProject project);
	void activeGraphEditorChanged(MFGraphEditor editor);
}
