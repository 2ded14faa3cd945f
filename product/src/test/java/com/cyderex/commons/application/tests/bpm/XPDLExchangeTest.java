/*
 * Round-trips a process through XPDL: PROCESS is written into a source project, exported to a
 * temporary file by the export wizard's doExport, imported into a second project by the import
 * wizard's doPerformFinish, and read back through the "bpm" persister. Two small subclasses reach
 * the wizards' steps, so no page or dialog opens. The imported model is followed from the start
 * event along the FlowConnector to attributes, and a full build then shows whether the validator
 * reports a missing uuid.
 */
package com.cyderex.commons.application.tests.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.ui.wizards.XPDLExportWizard;
import com.cyderex.bpm.ui.wizards.XPDLImportWizard;
import com.cyderex.commons.application.tests.ide.Ui;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.junit.Test;

/**
 * XPDL exchange of a process: the export wizard's export writes the process as XPDL, the import wizard's import reads
 * it into another business modelling project, and the process comes back (pool, lane, events, task and flows) with
 * the uuids its elements must have.
 */
public class XPDLExchangeTest {

	/**
	 * Package-visible, so ProcessPropertiesTest reuses it: start, check and end joined by
	 * FlowConnectors whose to attribute holds the target's id.
	 */
	static final String PROCESS = BPMWorkspace.BPM + "<BPMProject id='prj' uuid='porder' name='Order'" + BPMWorkspace.GR + ">"
			+ "<Pool id='pool' uuid='pool1' name='Office' laneOrder='lane'><Lane id='lane' uuid='lane1' name='Desk'>"
			+ "<StartEvent id='start' uuid='s1' name='Order in' gr:x='20' gr:y='40'><FlowConnector id='f1' uuid='f1' to='check'/></StartEvent>"
			+ "<Task id='check' uuid='t1' name='Check order' gr:x='120' gr:y='30'><FlowConnector id='f2' uuid='f2' to='end'/></Task>"
			+ "<EndEvent id='end' uuid='e1' name='Order done' gr:x='300' gr:y='40'/></Lane></Pool></BPMProject>";

	/** The wizards' own export and import, without their pages. */
	private static final class Export extends XPDLExportWizard {
		boolean export(IFile process, File xpdl) throws Throwable {
			return doExport(process, xpdl);
		}
	}

	private static final class Import extends XPDLImportWizard {
		IFile targetOf(File xpdl, IProject project) {
			// The file name that the wizard computes is taken relative to the target project.
			return project.getFile(computeTargetFileName(xpdl, project));
		}

		Boolean importInto(File xpdl, IFile process) throws Throwable {
			// The wizard's Boolean answer is passed on as it is, null included.
			return doPerformFinish(xpdl, process);
		}
	}

	@Test
	public void exportedProcessIsImportedBack() throws Throwable {
		IFile process = BPMWorkspace.write(BPMWorkspace.createProject("bpmXpdlSource"), "Processes/Order.bpm", PROCESS);
		// A new temporary directory for each run, so an older export can never be read back.
		File xpdl = new File(Files.createTempDirectory("xpdl").toFile(), "Order.xpdl");

		assertTrue(new Export().export(process, xpdl));
		String text = new String(Files.readAllBytes(xpdl.toPath()), StandardCharsets.UTF_8);
		// The text check guards the export's answer: the file must hold a WorkflowProcess with the
		// task's name in it.
		assertTrue(text, text.contains("WorkflowProcess") && text.contains("Name=\"Check order\""));

		// A second project, so the import writes a new file rather than meeting the source one.
		IProject target = BPMWorkspace.createProject("bpmXpdlTarget");
		// what the editors opened before queued for the display thread (the explorer's refresh on their late activation) is
		// done first, as before a user's import: the import's uuid replacement, which a job runs in the display thread,
		// can't then come in the middle of that refresh's workspace operation
		Ui.settle();
		Import wizard = new Import();
		IFile imported = wizard.targetOf(xpdl, target);
		// The computed target keeps the Processes folder and takes its name from Order.xpdl.
		assertEquals("Processes/Order.bpm", imported.getProjectRelativePath().toString());
		// a plain import (no earlier file to synchronize with) answers null
		assertNull(wizard.importInto(xpdl, imported));

		// Read from disk by the persister, not from an open editor.
		IMFRootElement model = MFUIRegistry.getModelPersister("bpm").readModel(imported).rootElement;
		assertEquals("Office", model.valueOf("Pool/@name"));
		assertEquals("Desk", model.valueOf("Pool/Lane/@name"));
		IMFElement start = model.selectElements("//StartEvent[@name='Order in']").get(0);
		// Flows are followed through their to ids, so the test relies only on the links between
		// elements and not on the ids the import chose.
		IMFElement check = model.getElementById(start.valueOf("FlowConnector/@to"));
		assertEquals("Task", check.getQualifiedName());
		assertEquals("Check order", check.valueOf("@name"));
		IMFElement end = model.getElementById(check.valueOf("FlowConnector/@to"));
		assertEquals("EndEvent", end.getQualifiedName());
		assertEquals("Order done", end.valueOf("@name"));

		// its elements have their uuids: the validator finds none missing
		target.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// On failure, the message lists all the problems that the validator found on the imported
		// file.
		assertTrue(BPMValidationTest.problems(imported).toString(), !BPMValidationTest.problems(imported).containsKey("The element must have a uuid"));
	}
}
