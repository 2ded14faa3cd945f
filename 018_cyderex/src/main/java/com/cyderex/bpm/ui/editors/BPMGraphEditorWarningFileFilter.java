/*
 * Filters the files of problems for the graph editor's warning layer by comparing each one with
 * getEditorFile.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFWarningLayerHelper;

import org.eclipse.core.resources.IFile;

/**
 * The warning layer of a process diagram shows the problems of the edited diagram file only.
 */
public final class BPMGraphEditorWarningFileFilter extends MFWarningLayerHelper.GraphEditorFileFilter {

	public BPMGraphEditorWarningFileFilter(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	public boolean accept(IFile file) {
		// A null file is rejected before equals is called.
		return file != null && file.equals(getEditorFile());
	}
}
