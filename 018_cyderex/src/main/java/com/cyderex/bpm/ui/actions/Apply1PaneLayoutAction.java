/*
 * Once the pane-layout reset finishes, floats the Properties view in its own 300x380 window near
 * the lower-right corner of the workbench shell. It then activates, focuses and maximizes one
 * editor, and throws if the Properties view is not open.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.BPMPerspectiveFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.Iterator;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;

public class Apply1PaneLayoutAction extends AbstractApplyPaneLayoutAction {

	/**
	 * Instantiates a new apply1 pane layout action.
	 */
	public Apply1PaneLayoutAction() {
		super(BPMPerspectiveFactory.BPMPerspectiveType.PANE_LAYOUT_1);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void handleResetDone() {
		for (IViewReference viewRef : MFUIPlugin.getActiveWorkbenchPage()
				.getViewReferences()) {
			if ("org.eclipse.ui.views.PropertySheet".equals(viewRef.getId())) {
				Rectangle shellBounds = MFUIPlugin.getActiveWorkbenchShell()
						.getBounds();
				// Eclipse 4 has no ViewPane: the model service detaches the view's part into its own window.
				IWorkbenchPartSite site = viewRef.getPart(true).getSite();
				site.getService(EModelService.class).detach(site.getService(MPart.class),
						shellBounds.x, shellBounds.y, 300, 380);
				Shell shell = site.getShell();
				Point shellExpectedSize = new Point(300, 380);
				shell.setSize(shellExpectedSize);
				// The window sits 30 pixels from the shell's right edge and 50 from its bottom;
				// shell bounds (0, 0, 1280, 1024) give (950, 594).
				Point shellLocation = new Point(shellBounds.x
						+ shellBounds.width - shellExpectedSize.x - 30,
						shellBounds.y + shellBounds.height - shellExpectedSize.y
								- 50);
				shell.setLocation(shellLocation);
				Iterator<IEditorReference> openedEditors = MFUIPlugin
						.getEditors().iterator();
				while (openedEditors.hasNext()) {
					IEditorReference editorRef = openedEditors.next();
					IWorkbenchPage page = editorRef.getPage();
					IEditorPart editor = editorRef.getEditor(true);
					// Non-active editors are skipped unless they are the last one, so the active
					// editor is chosen, or the last editor when none is active; an empty list
					// skips the loop.
					if (page.getActiveEditor() != editor
							&& openedEditors.hasNext()) {
						continue;
					}
					page.activate(editor);
					if (editor instanceof MFMultiEditor) {
						((MFMultiEditor) editor).handleProjectEditorActivated();
					}
					editor.setFocus();
					page.setPartState(page.getActivePartReference(),
							IWorkbenchPage.STATE_MAXIMIZED);
					break;
				}
				// Focus goes back to the main workbench shell rather than staying on the detached
				// window.
				MFUIPlugin.getActiveWorkbenchShell().setFocus();
				return;
			}
		}
		// Reached only when no view reference has the Properties view id.
		throw new RuntimeException("View 'org.eclipse.ui.views.PropertySheet' not found");
	}

}
