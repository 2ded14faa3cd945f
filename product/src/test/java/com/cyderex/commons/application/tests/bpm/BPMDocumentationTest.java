package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static com.cyderex.commons.application.tests.bpm.BPMWorkbench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.ui.explorer.views.BPMExplorerView;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.WidgetTestHelper;
import com.cyderex.commons.mf.ui.wizards.WizardTestHelper;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.Rule;
import org.junit.Test;

/**
 * The documents of processes, which the jobs take from the process editor: Generate Documentation in the BPM
 * explorer's context menu of a business modelling project (the bulk documentation, PDF or RTF of each process) and
 * Generate Diagram Image in the Process menu for the open process. Behind the licence check the process editor holds
 * its "unsupported nature" panel instead of the process, so both refuse: no document, no image.
 */
public class BPMDocumentationTest {

	@Rule
	public final BPMPerspective perspective = new BPMPerspective();

	@Test
	public void bulkDocumentationIsRefusedBehindTheLicence() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmBulkDoc");
		IFile order = BPMWorkspace.write(project, "Processes/Order.bpm", XPDLExchangeTest.PROCESS);
		IFile claims = BPMWorkspace.write(project, "Processes/Claims.bpm", XPDLExchangeTest.PROCESS.replace("porder", "pclaims"));
		File folder = Files.createTempDirectory("bulkDoc").toFile();
		IWorkbenchPage page = perspective.page;
		IAction generate = contextMenuAction(ui(() -> {
			BPMExplorerView explorer = (BPMExplorerView) page.showView(BPMExplorerView.class.getName());
			explorer.getViewer().refresh();
			explorer.getViewer().setSelection(new StructuredSelection(project), true);
			return explorer.getViewer().getControl();
		}), "Generate Documentation...");
		assertTrue(generate.isEnabled());
		run(() -> generate.run(), dialog -> {
			for (Widget radio : WidgetTestHelper.findWidget(Button.class, dialog, null)) {
				((Button) radio).setSelection("PDF document".equals(((Button) radio).getText()));
			}
			click(dialog, "PDF document");
			Text path = WizardTestHelper.getFirstText(dialog);
			path.setText(folder.getPath());
			path.notifyListeners(SWT.KeyUp, new Event());
			press("OK").to(dialog);
		});
		assertEquals(0, folder.list().length);
		// the editors opened for the documentation are closed again
		assertNull(ui(() -> page.findEditor(new FileEditorInput(order))));
		assertNull(ui(() -> page.findEditor(new FileEditorInput(claims))));
	}

	@Test
	public void diagramImageIsRefusedBehindTheLicence() throws Exception {
		IFile process = BPMWorkspace.write(BPMWorkspace.createProject("bpmImage"), "Processes/Order.bpm", XPDLExchangeTest.PROCESS);
		IWorkbenchPage page = perspective.page;
		MFMultiEditor editor = (MFMultiEditor) ui(() -> IDE.openEditor(page, process));
		assertTrue(editor.getInputModel().valueOf("@wrExceptionMessage").contains("unsupported nature"));
		IAction generate = menuAction("com.cyderex.bpm.ui.menu/com.cyderex.bpm.ui.actions.ExportBPMDiagramImageAction");
		assertFalse(generate.isEnabled());
	}
}
