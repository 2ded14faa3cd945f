/*
 * After the five-pane layout reset, activates and focuses one open editor, telling an
 * MFMultiEditor that it became the active project editor.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.BPMPerspectiveFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.Iterator;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;

public class Apply5PaneLayoutAction extends AbstractApplyPaneLayoutAction {

	/**
	 * Instantiates a new apply5 pane layout action.
	 */
	public Apply5PaneLayoutAction() {
		super(BPMPerspectiveFactory.BPMPerspectiveType.PANE_LAYOUT_5);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void handleResetDone() {
		Iterator<IEditorReference> openedEditors = MFUIPlugin.getEditors()
				.iterator();
		while (openedEditors.hasNext()) {
			IEditorReference editorRef = openedEditors.next();
			IWorkbenchPage page = editorRef.getPage();
			IEditorPart editor = editorRef.getEditor(true);
			// Non-active editors are skipped unless they are the last one, so the active editor is
			// chosen, or the last one when none is active; an empty editor list does nothing.
			if (page.getActiveEditor() != editor && openedEditors.hasNext()) {
				continue;
			}
			page.activate(editor);
			if (editor instanceof MFMultiEditor) {
				((MFMultiEditor) editor).handleProjectEditorActivated();
			}
			editor.setFocus();
			break;
		}
	}

}
