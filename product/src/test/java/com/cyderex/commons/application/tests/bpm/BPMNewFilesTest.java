/*
 * Checks File > New for each BPM file kind. create opens the kind's wizard from the new-wizard
 * registry on the project, optionally renames the file, presses Finish and returns the file only
 * once it exists at the expected path. The test then loads every file with its persister and opens
 * it with editor, which requires the exact editor class. Everything runs inside the BPMPerspective
 * rule.
 */
package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static com.cyderex.commons.application.tests.bpm.BPMWorkbench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.core.bo.BOPersister;
import com.cyderex.bpm.core.gt.GTPersister;
import com.cyderex.bpm.core.roles.RolesPersister;
import com.cyderex.bpm.core.signal.SignalPersister;
import com.cyderex.bpm.ui.editors.BPMProjectEditor;
import com.cyderex.bpm.ui.editors.bo.BOEditor;
import com.cyderex.bpm.ui.editors.gt.GTEditor;
import com.cyderex.bpm.ui.editors.roles.RolesEditor;
import com.cyderex.bpm.ui.editors.signal.SignalEditor;
import com.cyderex.bpm.ui.wizards.NewBOWizard;
import com.cyderex.bpm.ui.wizards.NewBPMDiagramWizard;
import com.cyderex.bpm.ui.wizards.NewEmptyBPMDiagramWizard;
import com.cyderex.bpm.ui.wizards.NewGTWizard;
import com.cyderex.bpm.ui.wizards.NewRolesWizard;
import com.cyderex.bpm.ui.wizards.NewSignalWizard;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.MFWizardNewFileCreationPage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.junit.Rule;
import org.junit.Test;

/**
 * File > New of each BPM file kind on a business modelling project (the wizards of the new wizard registry, with their
 * default names): the bundle's template makes the file in the kind's folder, its persister reads it back and it opens
 * in its editor; the process editor, behind the licence check, opens on its "unsupported nature" panel.
 */
public class BPMNewFilesTest {

	/**
	 * JUnit requires rule fields to be public; each test runs inside this rule.
	 */
	@Rule
	public final BPMPerspective perspective = new BPMPerspective();

	@Test
	public void eachKindIsMadeFromItsTemplateAndReadsBack() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmNewFiles");

		// A null name keeps the wizard's default file name, which gives Default.bpm. The roles
		// file is the exception and lands at the project root as Roles.rl.
		IFile processFile = create(project, NewBPMDiagramWizard.class, null, "Processes/Default.bpm");
		// Only the empty diagram is renamed, so its file is Processes/Empty.bpm.
		IFile emptyFile = create(project, NewEmptyBPMDiagramWizard.class, "Empty", "Processes/Empty.bpm");
		IFile bo = create(project, NewBOWizard.class, null, "BusinessObjects/Default.bo");
		IFile roles = create(project, NewRolesWizard.class, null, "Roles.rl");
		IFile gt = create(project, NewGTWizard.class, null, "GlobalTasks/Default.gt");
		IFile signal = create(project, NewSignalWizard.class, null, "Signals/Default.signal");

		IMFRootElement process = MFUIRegistry.getModelPersister("bpm").readModel(processFile).rootElement;
		// The full template has a lane named "Lane 1" whose start event flows to end1.
		assertEquals("Lane 1", process.valueOf("Pool/Lane/@name"));
		assertEquals("end1", process.valueOf("Pool/Lane/StartEvent/FlowConnector/@to"));
		IMFRootElement empty = MFUIRegistry.getModelPersister("bpm").readModel(emptyFile).rootElement;
		// The empty template has exactly one lane and nothing inside it.
		assertEquals(1, empty.selectElements("Pool/Lane").size());
		assertEquals(0, empty.selectElements("Pool/Lane/*").size());
		// The other kinds load through their own persisters. The model is in first of the returned
		// pair, and each template starts at version 1.0.0.
		assertEquals("1.0.0", BOPersister.loadBO(bo).first.getVersion());
		assertEquals("1.0.0", RolesPersister.loadRoles(roles).first.getVersion());
		assertEquals("1.0.0", GTPersister.loadGT(gt).first.getVersion());
		assertEquals("1.0.0", SignalPersister.loadSignal(signal).first.getVersion());

		// The process file still opens in BPMProjectEditor, but its input model carries the
		// "unsupported nature" message in @wrExceptionMessage.
		assertTrue(((MFMultiEditor) editor(emptyFile, BPMProjectEditor.class)).getInputModel().valueOf("@wrExceptionMessage").contains("unsupported nature"));
		editor(bo, BOEditor.class);
		editor(roles, RolesEditor.class);
		editor(gt, GTEditor.class);
		editor(signal, SignalEditor.class);
	}

	/** The file made by the registered wizard on the project (under the name given, else the wizard's own). */
	private static IFile create(IProject project, Class<?> wizard, String name, String path) throws Exception {
		// The project is the selection, so the page creates the file inside it.
		WizardDialog dialog = openWizard(PlatformUI.getWorkbench().getNewWizardRegistry(), wizard.getName(), new StructuredSelection(project));
		if (name != null) {
			// The rename is done through ui, whose lambda must return a value, hence the null.
			ui(() -> {
				((MFWizardNewFileCreationPage) dialog.getCurrentPage()).setFileName(name);
				return null;
			});
		}
		run(() -> click(dialog.getShell(), "Finish"));
		IFile file = project.getFile(path);
		// The path is the failure message, so a failure names the file that is missing.
		assertTrue(path, file.exists());
		return file;
	}

	private static Object editor(IFile file, Class<?> type) throws Exception {
		Object editor = BPMWorkbench.editor(file);
		// The classes are compared exactly, so a subclass of the expected editor would fail.
		assertEquals(type, editor.getClass());
		return editor;
	}
}
