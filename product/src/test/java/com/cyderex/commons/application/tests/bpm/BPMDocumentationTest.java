/*
 * Pairs each document action's refusal without a licence with its success behind the licence
 * check. The BPMPerspective rule supplies the page and openBehindCheck. BPMWorkbench.run starts an
 * action and applies an Answer to the dialog it opens. documentAs and toPath build those answers
 * from the format label and the target path. Documentation runs in background jobs, so the tests
 * join them before reading files, and assertPdf checks that each file is complete.
 */
package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static com.cyderex.commons.application.tests.bpm.BPMWorkbench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.ui.explorer.views.BPMExplorerView;
import com.cyderex.bpm.ui.jobs.GenerateBPMModelDocJob;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.WidgetTestHelper;
import com.cyderex.commons.mf.ui.wizards.WizardTestHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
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
 * Generate Diagram Image in the Process menu for the open process. Without a licence the process editor holds its
 * "unsupported nature" panel instead of the process, so both refuse: no document, no image. Behind the licence check
 * (the processes read and registered as the editor's createModel does, without its load check) the editor opens the
 * process, and both write their files.
 */
public class BPMDocumentationTest {

	@Rule
	public final BPMPerspective perspective = new BPMPerspective();

	@Test
	public void bulkDocumentationIsRefusedBehindTheLicence() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmBulkDoc");
		IFile order = BPMWorkspace.write(project, "Processes/Order.bpm", XPDLExchangeTest.PROCESS);
		// Replacing the id "porder" with "pclaims" gives the second process its own id.
		IFile claims = BPMWorkspace.write(project, "Processes/Claims.bpm", XPDLExchangeTest.PROCESS.replace("porder", "pclaims"));
		// A fresh, empty folder, so a count of zero shows that nothing at all was written.
		File folder = Files.createTempDirectory("bulkDoc").toFile();
		IWorkbenchPage page = perspective.page;
		IAction generate = explorerAction(project);
		// The action is enabled without a licence; the refusal comes while it runs.
		assertTrue(generate.isEnabled());
		run(() -> generate.run(), documentAs("PDF document", folder.getPath()));
		assertEquals(0, folder.list().length);
		// the editors opened for the documentation are closed again
		assertNull(ui(() -> page.findEditor(new FileEditorInput(order))));
		// Both editors opened for the documentation must be closed again.
		assertNull(ui(() -> page.findEditor(new FileEditorInput(claims))));
	}

	@Test
	public void bulkDocumentationBehindTheCheckWritesEachProcess() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmBulkDocBehind");
		IFile order = BPMWorkspace.write(project, "Processes/Order.bpm", XPDLExchangeTest.PROCESS);
		IFile claims = BPMWorkspace.write(project, "Processes/Claims.bpm", XPDLExchangeTest.PROCESS.replace("porder", "pclaims"));
		// Both processes are opened behind the check before the action, so the editors hold them.
		perspective.openBehindCheck(order);
		perspective.openBehindCheck(claims);
		File folder = Files.createTempDirectory("bulkDoc").toFile();
		IAction generate = explorerAction(project);
		run(() -> generate.run(), documentAs("PDF document", folder.getPath()));
		// The files are written by background jobs, so the test waits for them before reading.
		joinDocumentationJobs();
		// Each file name is the process name plus ".pdf".
		assertPdf(new File(folder, "Order.pdf"));
		assertPdf(new File(folder, "Claims.pdf"));
		// the Process menu's bulk documentation, of the open process (Claims), into a document of the name typed in
		run(() -> menuAction("com.cyderex.bpm.ui.menu/com.cyderex.bpm.ui.actions.GenerateBPMDocBulkAction").run(),
				documentAs("PDF document", new File(folder, "Open").getPath()));
		// The target "Open", typed in without an extension, gives Open.pdf.
		joinDocumentationJobs();
		assertPdf(new File(folder, "Open.pdf"));
	}

	@Test
	public void diagramImageIsRefusedBehindTheLicence() throws Exception {
		IFile process = BPMWorkspace.write(BPMWorkspace.createProject("bpmImage"), "Processes/Order.bpm", XPDLExchangeTest.PROCESS);
		IWorkbenchPage page = perspective.page;
		MFMultiEditor editor = (MFMultiEditor) ui(() -> IDE.openEditor(page, process));
		// The editor's input model carries the load failure in its @wrExceptionMessage attribute.
		assertTrue(editor.getInputModel().valueOf("@wrExceptionMessage").contains("unsupported nature"));
		IAction generate = menuAction("com.cyderex.bpm.ui.menu/com.cyderex.bpm.ui.actions.ExportBPMDiagramImageAction");
		// Without an open process model, the action is disabled and can't be run at all.
		assertFalse(generate.isEnabled());
	}

	@Test
	public void diagramImageBehindTheCheckIsWritten() throws Exception {
		IFile process = BPMWorkspace.write(BPMWorkspace.createProject("bpmImageBehind"), "Processes/Order.bpm", XPDLExchangeTest.PROCESS);
		perspective.openBehindCheck(process);
		// The path sits in a fresh temporary folder, so a length above zero can only come from
		// this export.
		File image = new File(Files.createTempDirectory("bpmImage").toFile(), "Order.png");
		IAction generate = menuAction("com.cyderex.bpm.ui.menu/com.cyderex.bpm.ui.actions.ExportBPMDiagramImageAction");
		// run returns once the image is written and its file closed
		run(() -> generate.run(), toPath(image.getPath()));
		assertTrue(image.length() > 0);
	}

	/**
	 * Generate Documentation... of the BPM explorer's context menu, on the project: selected and the menu shown in one go
	 * on the UI thread, as a right click does, so that the late activation of an editor just opened (which selects its
	 * process in the explorer) can't come in between.
	 */
	private IAction explorerAction(IProject project) throws Exception {
		// The view is shown, selected and its menu read in a single UI-thread call.
		return ui(() -> {
			BPMExplorerView explorer = (BPMExplorerView) perspective.page.showView(BPMExplorerView.class.getName());
			// A refresh first, so the new project is in the tree when it is selected.
			explorer.getViewer().refresh();
			explorer.getViewer().setSelection(new StructuredSelection(project), true);
			return contextMenuAction(explorer.getViewer().getControl(), "Generate Documentation...");
		});
	}

	/** The documentation dialog's answer: the output format of the label, then the path and OK. */
	private static Answer documentAs(String format, String target) {
		// Answers the documentation dialog: it chooses the format, then fills in the path and
		// presses OK.
		return dialog -> {
			// Every button in the dialog is selected only when its text equals the format. In SWT,
			// setSelection sends no Selection event, hence the click on the same label afterwards.
			for (Widget radio : WidgetTestHelper.findWidget(Button.class, dialog, null)) {
				((Button) radio).setSelection(format.equals(((Button) radio).getText()));
			}
			click(dialog, format);
			// The path and OK steps are the same as toPath's answer.
			toPath(target).to(dialog);
		};
	}

	/** A dialog's answer: the path typed into its first field, then OK. */
	private static Answer toPath(String target) {
		return dialog -> {
			Text path = WizardTestHelper.getFirstText(dialog);
			path.setText(target);
			// In SWT, setText sends no KeyUp, so the listeners that react to typing are called
			// with an empty event.
			path.notifyListeners(SWT.KeyUp, new Event());
			press("OK").to(dialog);
		};
	}

	/** Waits for the documentation jobs that the actions scheduled (no job family names them). */
	private static void joinDocumentationJobs() throws InterruptedException {
		// find(null) lists every job the manager knows; a job that has already ended isn't listed
		// and needs no join.
		for (Job job : Job.getJobManager().find(null)) {
			if (job instanceof GenerateBPMModelDocJob) {
				job.join();
			}
		}
	}

	/** A whole PDF document (its end of file written). */
	public static void assertPdf(File file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the binary content survives the check. The
		// file must start with "%PDF" and, once trailing whitespace is trimmed, end with "%%EOF".
		String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(file.getName(), pdf.startsWith("%PDF") && pdf.trim().endsWith("%%EOF"));
	}
}
