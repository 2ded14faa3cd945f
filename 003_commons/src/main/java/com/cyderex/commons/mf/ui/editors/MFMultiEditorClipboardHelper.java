package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.CopyAction;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class MFMultiEditorClipboardHelper {
	
	public MFMultiEditorClipboardHelper() {
	}

	/**
	 * Creates the clipboard manager for the given multi editor.
	 * 
	 * @param commandStack the command stack to use
	 * @param multiEditor the multi editor
	 * @return the new clipboard manager
	 */
	public ClipboardManager createClipboardManager(CommandStack commandStack,
			final MFMultiEditor multiEditor) {
		return new ClipboardManager(commandStack, multiEditor.getModelId());
	}

	/**
	 * Creates the copy action for the given editor.
	 * 
	 * @param editor the workbench part
	 * @return the new copy action
	 */
	public CopyAction createCopyAction(final IWorkbenchPart editor) {
		return new CopyAction(editor);
	}

	/**
	 * Overwrite this to change the alpha figure manager keys.
	 * @return the alpha figure manager keys
	 */
	public String[] getAlphaFigureManagerKeys() {
		return new String[0];
	}
	/**
	 * Returns 0 for every key. Subclasses may override this.
	 */
	public int getDefaultFilterValue(String key) {
		return 0;
	}

}
