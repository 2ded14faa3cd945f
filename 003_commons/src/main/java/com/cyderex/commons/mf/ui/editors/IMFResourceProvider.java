package com.cyderex.commons.mf.ui.editors;

import org.eclipse.ui.IFileEditorInput;

/**
 * A null result means the Save As has to be abandoned.
 */
public interface IMFResourceProvider {
	/**
	 * Returns the new input that should be used after the "save as" operation.
	 * 
	 * @param editor
	 *            the multi-editor
	 * @return the new input that should be used after the "save as" operation
	 *         or null if the "save as" operation should be canceled.
	 */
	IFileEditorInput getNewEditorInputDueSaveAs(MFMultiEditor editor);
}
