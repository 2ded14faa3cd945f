/*
 * Drives the BPM export and import wizards end to end. Each test prepares its input on disk or in
 * the workspace, opens the wizard from the workbench's export or import registry with a selection,
 * types a path into the first text field of the current page and presses Finish, then reads the
 * result back. Visio output is parsed with dom4j and queried by local-name(), so the checks match
 * whatever namespace the elements carry. Imported processes are read through the "bpm" model
 * persister. The project import finishes in a job, so that test joins the job family before it
 * looks in the workspace.
 */
package com.cyderex.commons.application.tests.bpm;

import static com.cyderex.commons.application.tests.bpm.BPMWorkbench.*;
import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.bpm.ui.jobs.ImportBPMProjectJob;
import com.cyderex.bpm.ui.wizards.EclipseBPMImportWizard;
import com.cyderex.bpm.ui.wizards.ImportBPMProjectWizard;
import com.cyderex.bpm.ui.wizards.VisioExportWizard;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.wizards.WizardTestHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * The exchange of processes and projects through File > Export / Import (the wizard registries): the Visio export
 * writes a process as Visio XML (a shape per element, a connector per flow), a process of the Eclipse BPMN modeler
 * becomes a process of the project (its pool, lane, activities, places and flows), and a BPM project folder is imported
 * into the workspace as a business modelling project with its processes.
 */
public class BPMExchangeWizardsTest {

	@Test
	public void processExportsToVisio() throws Exception {
		// Every Task tag of the shared XPDLExchangeTest process gets execution='userExecution'
		// before the model is written as Processes/Order.bpm of a fresh project.
		IFile process = BPMWorkspace.write(BPMWorkspace.createProject("bpmVisio"), "Processes/Order.bpm", XPDLExchangeTest.PROCESS.replace("<Task ", "<Task execution='userExecution' "));
		// A new temporary folder for each run, so the file read afterwards can only come from this
		// export.
		File folder = Files.createTempDirectory("visio").toFile();
		WizardDialog dialog = openWizard(PlatformUI.getWorkbench().getExportWizardRegistry(), VisioExportWizard.class.getName(), new StructuredSelection(process));
		run(() -> {
			WizardTestHelper.getFirstText((Composite) dialog.getCurrentPage().getControl()).setText(folder.getPath());
			click(dialog.getShell(), "Finish");
		});
		// The export names its output after the process file, Order.bpm giving Order.vtx; the
		// bytes are decoded as UTF-8 before parsing.
		Document visio = DocumentHelper.parseText(new String(Files.readAllBytes(new File(folder, "Order.vtx").toPath()), StandardCharsets.UTF_8));
		assertEquals("Check order", visio.valueOf("//*[local-name()='Shape'][@Name='check']/*[local-name()='Text']"));
		// Each flow becomes a shape whose NameU starts with FlowConnector. Two connectors with two
		// glued ends each account for the four Connect elements checked next.
		assertEquals(2, visio.selectNodes("//*[local-name()='Shape'][starts-with(@NameU, 'FlowConnector')]").size());
		assertEquals(4, visio.selectNodes("//*[local-name()='Connect']").size());
	}

	@Test
	public void eclipseProcessImports() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmEclipseImport");
		File bpmn = new File(Files.createTempDirectory("bpmn").toFile(), "Claims.bpmn");
		// The model holds the pool 'Office' with an empty start event v1, the task v2 'Approve
		// claim', and the sequence edge e1 from v1 to v2. It has no lane.
		Files.write(bpmn.toPath(), ("<?xml version='1.0' encoding='UTF-8'?><bpmn:BpmnDiagram xmlns:xmi='http://www.omg.org/XMI' xmlns:bpmn='http://stp.eclipse.org/bpmn' xmi:id='d' name='Claims'>"
				+ "<pools xmi:type='bpmn:Pool' xmi:id='p1' name='Office'><vertices xmi:type='bpmn:Activity' xmi:id='v1' activityType='EventStartEmpty'/>"
				+ "<vertices xmi:type='bpmn:Activity' xmi:id='v2' name='Approve claim' activityType='Task'/>"
				+ "<sequenceEdges xmi:type='bpmn:SequenceEdge' xmi:id='e1' source='v1' target='v2'/></pools></bpmn:BpmnDiagram>").getBytes(StandardCharsets.UTF_8));
		// The diagram file sits beside the model under the same base name and places v2 at x=150,
		// y=60. The wizard is given this diagram file, not the .bpmn.
		File diagram = new File(bpmn.getParentFile(), "Claims.bpmn_diagram");
		Files.write(diagram.toPath(), ("<?xml version='1.0' encoding='UTF-8'?><notation:Diagram xmlns:xmi='http://www.omg.org/XMI' xmlns:notation='http://www.eclipse.org/gmf/runtime/1.0.1/notation' element='Claims.bpmn#d'>"
				+ "<children element='Claims.bpmn#v2'><layoutConstraint x='150' y='60'/></children></notation:Diagram>").getBytes(StandardCharsets.UTF_8));
		// The selected project is where the import writes the process; it is read back from this
		// project below.
		WizardDialog dialog = openWizard(PlatformUI.getWorkbench().getImportWizardRegistry(), EclipseBPMImportWizard.class.getName(), new StructuredSelection(project));
		run(() -> {
			WizardTestHelper.getFirstText((Composite) dialog.getCurrentPage().getControl()).setText(diagram.getPath());
			click(dialog.getShell(), "Finish");
		});
		// The process file is named after the diagram, Claims, and lands in the project's
		// Processes folder.
		IMFRootElement process = MFUIRegistry.getModelPersister("bpm").readModel(project.getFile("Processes/Claims.bpm")).rootElement;
		// The task is expected under Pool/Lane even though the BPMN pool had no lane.
		IMFElement task = process.selectElements("Pool/Lane/Task").get(0);
		assertEquals("Approve claim", task.valueOf("@name"));
		// The x of the diagram's layout constraint becomes the gr:x attribute of the task.
		assertEquals("150", task.valueOf("@gr:x"));
		// The start event's flow connector points by id at the task, so edge e1 kept both its
		// source and its target.
		assertEquals(task, process.getElementById(process.valueOf("Pool/Lane/StartEvent/FlowConnector/@to")));
	}

	@Test
	public void projectFolderImports() throws Exception {
		// The folder is named bpmImported while its .project says Orders. The project looked up
		// afterwards is bpmImported, so the folder name is the one that counts.
		File folder = new File(Files.createTempDirectory("bpmImport").toFile(), "bpmImported");
		new File(folder, "Processes").mkdirs();
		Files.write(new File(folder, ".project").toPath(), ("<?xml version='1.0' encoding='UTF-8'?><projectDescription><name>Orders</name>"
				+ "<natures><nature>" + BusinessModelingNature.NATURE_ID + "</nature></natures></projectDescription>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "Processes/Order.bpm").toPath(), XPDLExchangeTest.PROCESS.getBytes(StandardCharsets.UTF_8));
		WizardDialog dialog = openWizard(PlatformUI.getWorkbench().getImportWizardRegistry(), ImportBPMProjectWizard.class.getName(), StructuredSelection.EMPTY);
		run(() -> {
			WizardTestHelper.getFirstText((Composite) dialog.getCurrentPage().getControl()).setText(folder.getPath());
			click(dialog.getShell(), "Finish");
		});
		// Waits for the jobs of the ImportBPMProjectJob.class family, so the project is in the
		// workspace before it is looked up.
		Job.getJobManager().join(ImportBPMProjectJob.class, null);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("bpmImported");
		assertTrue(project.hasNature(BusinessModelingNature.NATURE_ID));
		// The copied process must read back with its pool 'Office'.
		assertEquals("Office", MFUIRegistry.getModelPersister("bpm").readModel(project.getFile("Processes/Order.bpm")).rootElement.valueOf("Pool/@name"));
	}

	/** An event attached to a task is exported to Visio with its own comment, not the task's. */
	@Test
	public void attachedEventExportsToVisioWithItsComment() throws Exception {
		// Inserts two things just before connector f2: an analyst note "Check the stock" for the
		// element holding f2, and an attached timer 'late' carrying its own note "Too late". The
		// assertions below expect the first note on the shape named check.
		IFile process = BPMWorkspace.write(BPMWorkspace.createProject("bpmVisioEvent"), "Processes/Order.bpm", XPDLExchangeTest.PROCESS
				.replace("<Task ", "<Task execution='userExecution' ").replace("<FlowConnector id='f2'", "<AnalystNotes><AnalystNote>Check the stock</AnalystNote>"
						+ "</AnalystNotes><AssociatedEvents><IntermediateCatchingTimer id='late' uuid='ct1' name='Late'><AnalystNotes><AnalystNote>Too late"
						+ "</AnalystNote></AnalystNotes></IntermediateCatchingTimer></AssociatedEvents><FlowConnector id='f2'"));
		File folder = Files.createTempDirectory("visio").toFile();
		WizardDialog dialog = openWizard(PlatformUI.getWorkbench().getExportWizardRegistry(), VisioExportWizard.class.getName(), new StructuredSelection(process));
		run(() -> {
			WizardTestHelper.getFirstText((Composite) dialog.getCurrentPage().getControl()).setText(folder.getPath());
			click(dialog.getShell(), "Finish");
		});
		Document visio = DocumentHelper.parseText(new String(Files.readAllBytes(new File(folder, "Order.vtx").toPath()), StandardCharsets.UTF_8));
		// Each shape's comment is read from its Prop/Value, so the timer and the task are checked
		// apart.
		assertEquals("Too late", visio.valueOf("//*[local-name()='Shape'][@Name='late']/*[local-name()='Prop']/*[local-name()='Value']"));
		assertEquals("Check the stock", visio.valueOf("//*[local-name()='Shape'][@Name='check']/*[local-name()='Prop']/*[local-name()='Value']"));
	}

	/**
	 * The import wizard opened on the folder it remembers, of a project that the workspace has by now: the name is
	 * refused, so Finish can't import it twice.
	 */
	@Test
	public void rememberedFolderOfAWorkspaceProjectIsNotImportedAgain() throws Exception {
		// The workspace already holds bpmTwice, and the folder below uses the same name both as
		// its directory and in its .project.
		BPMWorkspace.createProject("bpmTwice");
		File folder = new File(Files.createTempDirectory("bpmImport").toFile(), "bpmTwice");
		folder.mkdirs();
		Files.write(new File(folder, ".project").toPath(), ("<?xml version='1.0' encoding='UTF-8'?><projectDescription><name>bpmTwice</name>"
				+ "<natures><nature>" + BusinessModelingNature.NATURE_ID + "</nature></natures></projectDescription>").getBytes(StandardCharsets.UTF_8));
		// the folder of the last import, as the page keeps it in the wizard's settings
		BPMUIPlugin.getDefault().retrieveDialogSettings(ImportBPMProjectWizard.class.getSimpleName()).put("SOURCE_DIR", folder.getPath());
		// Opening the wizard reads the remembered SOURCE_DIR, so the page starts on that folder
		// without any typing.
		WizardDialog dialog = openWizard(PlatformUI.getWorkbench().getImportWizardRegistry(), ImportBPMProjectWizard.class.getName(), StructuredSelection.EMPTY);
		try {
			// The page must report itself incomplete, which keeps Finish disabled. ui hands back
			// the boolean that the lambda computes.
			assertFalse(ui(() -> dialog.getCurrentPage().isPageComplete()));
		} finally {
			// Closing in finally keeps a failed assertion from leaving the wizard dialog open for
			// the next test.
			ui(() -> dialog.close());
		}
	}
}
