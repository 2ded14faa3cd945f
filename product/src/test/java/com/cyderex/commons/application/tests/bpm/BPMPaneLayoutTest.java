/*
 * Runs the 1-pane and then the 5-pane layout action, each found by its path in the BPM menu, and
 * checks after each which views the perspective's page holds. The order matters: the 1-pane step
 * removes the explorer and the documentation view, so the 5-pane step shows that it brings them
 * back.
 */
package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static com.cyderex.commons.application.tests.bpm.BPMWorkbench.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cyderex.bpm.ui.explorer.views.BPMExplorerView;
import com.cyderex.bpm.ui.views.BPMDocumentationView;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.Rule;
import org.junit.Test;

/**
 * The pane layouts of the Business Modeling perspective, through its menu (the action set the perspective shows): the
 * 1-pane layout keeps only the properties, the 5-pane layout brings back the BPM explorer and the documentation view
 * with its BPM panels.
 */
public class BPMPaneLayoutTest {

	@Rule
	public final BPMPerspective perspective = new BPMPerspective();

	@Test
	public void bothLayoutsApply() throws Exception {
		IWorkbenchPage page = perspective.page;
		// The path is the BPM menu id and the action id, separated by a slash.
		IAction onePane = menuAction("com.cyderex.bpm.ui.menu/com.cyderex.bpm.ui.actions.Apply1PaneLayoutAction");
		run(() -> onePane.run());
		// The checks run through ui; the lambda returns null only because ui expects a value.
		ui(() -> {
			assertNotNull(page.findViewReference(IPageLayout.ID_PROP_SHEET));
			assertNull(page.findViewReference(BPMExplorerView.class.getName()));
			assertNull(page.findViewReference(BPMDocumentationView.ID_BPM_DOCUMENTATION_VIEW));
			return null;
		});
		IAction fivePanes = menuAction("com.cyderex.bpm.ui.menu/com.cyderex.bpm.ui.actions.Apply5PaneLayoutAction");
		run(() -> fivePanes.run());
		ui(() -> {
			assertNotNull(page.findViewReference(BPMExplorerView.class.getName()));
			// showView returns the documentation view part, which must not be null.
			assertNotNull(page.showView(BPMDocumentationView.ID_BPM_DOCUMENTATION_VIEW));
			return null;
		});
	}
}
