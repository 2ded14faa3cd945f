/*
 * Checks process validation in the IDE. Each test writes process files with known faults into a
 * fresh business modelling project, runs a build in the test thread and reads the files' BPM
 * problem markers through problems(), which maps each message to its severity. The assertions key
 * on exact message text, so rewording a validator message breaks them. Covered are a full build
 * followed by an incremental build after a mend, switching validation off and on from the
 * project's context menu, and the pairing of start and stop measurements.
 */
package com.cyderex.commons.application.tests.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.ui.resources.BPMBuilder;
import com.cyderex.bpm.ui.resources.BPMMarker;
import com.cyderex.commons.application.tests.ContextMenu;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/**
 * The validation of the process models in the IDE: a business modelling project gets the BPM builder from its nature,
 * and a build puts the validators' problems on the faulty process files as BPM problem markers; the project's context
 * menu switches the validation off (its problems go) and on again.
 */
public class BPMValidationTest {

	@Test
	public void buildMarksTheProblemsOfAFaultyProcess() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmValidation");
		// The nature added when the project is created already puts the BPM builder into the
		// project's description.
		assertTrue(BPMBuilder.isBuilderPresent(project.getDescription()));
		// The roles file defines only rclerk, so the lane that refers to rnobody is the only one
		// with an invalid role.
		BPMWorkspace.write(project, "Roles.rl", "<?xml version='1.0' encoding='UTF-8'?><Roles><Role uuid='rclerk' name='Clerk'/></Roles>");
		// a lane with a role that no roles file defines, a lane with a known role
		IFile faulty = BPMWorkspace.write(project, "Processes/Faulty.bpm", BPMWorkspace.BPM + "<BPMProject id='prj' uuid='pfaulty' name='Faulty'" + BPMWorkspace.GR + ">"
				+ "<Pool id='pool' uuid='pool1' name='Office' laneOrder='l1 l2'><Lane id='l1' uuid='lane1' name='Desk' roles='rnobody'/>"
				+ "<Lane id='l2' uuid='lane2' name='Back' roles='rclerk'/></Pool></BPMProject>");
		// a process without pools
		IFile empty = BPMWorkspace.write(project, "Processes/Empty.bpm", BPMWorkspace.BPM + "<BPMProject id='prj' uuid='pempty' name='Empty'/>");
		// a process outside the Processes folder
		IFile misplaced = BPMWorkspace.write(project, "Misplaced.bpm", BPMWorkspace.BPM + "<BPMProject id='prj' uuid='pmisplaced' name='Misplaced'/>");

		// A full build with no progress monitor; it runs the validators and leaves markers on the
		// files.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);

		Map<String, Integer> problems = problems(faulty);
		assertEquals(problems.toString(), Integer.valueOf(IMarker.SEVERITY_ERROR), problems.get("The lane 'Desk' references invalid roles"));
		assertTrue(problems.toString(), !problems.containsKey("The lane 'Back' references invalid roles"));
		assertEquals(Integer.valueOf(IMarker.SEVERITY_ERROR), problems(empty).get("A process must contain at least one pool"));
		// Only the start of the misplaced file's message is checked.
		assertTrue(problems(misplaced).toString(), problems(misplaced).keySet().iterator().next().startsWith("Invalid file location"));

		// mended, the process loses its marker at the next build
		BPMWorkspace.write(project, "Processes/Faulty.bpm", BPMWorkspace.BPM + "<BPMProject id='prj' uuid='pfaulty' name='Faulty'" + BPMWorkspace.GR + ">"
				+ "<Pool id='pool' uuid='pool1' name='Office' laneOrder='l2'><Lane id='l2' uuid='lane2' name='Back' roles='rclerk'/></Pool></BPMProject>");
		// The incremental build picks up the rewritten file. The 'Desk' lane is gone from it, so
		// its marker must go too.
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertTrue(problems(faulty).toString(), !problems(faulty).containsKey("The lane 'Desk' references invalid roles"));
	}

	@Test
	public void projectMenuTogglesTheValidation() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmValidationToggle");
		IFile empty = BPMWorkspace.write(project, "Processes/Empty.bpm", BPMWorkspace.BPM + "<BPMProject id='prj' uuid='ptoggle' name='Empty'/>");
		// The marker must exist before the switch, so that its removal below means something.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(problems(empty).containsKey("A process must contain at least one pool"));

		// The action is found by its id in the context menu of the selected project.
		IAction toggle = ContextMenu.action(new StructuredSelection(project), "com.cyderex.bpm.ui.actions.EnableBPMValidationAction");
		// Switching off removes the builder from the description and clears the markers.
		// ContextMenu.run gets the text "Cleaning Business Modeling Project" here and null when
		// switching back on.
		ContextMenu.run(toggle, "Cleaning Business Modeling Project");
		assertFalse(BPMBuilder.isBuilderPresent(project.getDescription()));
		assertTrue(problems(empty).toString(), problems(empty).isEmpty());

		// The same id, fetched anew from the menu, switches validation back on. Markers return
		// only after the next build, so the test builds before it checks.
		ContextMenu.run(ContextMenu.action(new StructuredSelection(project), toggle.getId()), null);
		assertTrue(BPMBuilder.isBuilderPresent(project.getDescription()));
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertTrue(problems(empty).containsKey("A process must contain at least one pool"));
	}

	/**
	 * A start measurement that a stop measurement names (by the qualified uuid its Properties item sets) has its stop;
	 * a start measurement that none names gets the warning.
	 */
	@Test
	public void aStartMeasurementNamedByAStopHasItsStop() throws Exception {
		IProject project = BPMWorkspace.createProject("bpmMeasurements");
		// Begin (mu1) and Lone are starts on f1. Finish is a stop on f2 whose start is
		// 'pmeasured.mu1', the process uuid and Begin's uuid joined by a dot. So only Lone has no
		// stop.
		IFile process = BPMWorkspace.write(project, "Processes/Measured.bpm", BPMWorkspace.BPM + "<BPMProject id='prj' uuid='pmeasured' name='Measured'"
				+ BPMWorkspace.GR + "><Pool id='pool' uuid='pool1' name='Office' laneOrder='lane'><Lane id='lane' uuid='lane1' name='Desk'>"
				+ "<StartEvent id='start' uuid='s1' name='Order in' gr:x='20' gr:y='40'><FlowConnector id='f1' uuid='f1' to='check'/></StartEvent>"
				+ "<Task id='check' uuid='t1' name='Check order' gr:x='120' gr:y='30'><FlowConnector id='f2' uuid='f2' to='end'/></Task>"
				+ "<EndEvent id='end' uuid='e1' name='Order done' gr:x='300' gr:y='40'/>"
				+ "<Measurement id='m1' uuid='mu1' name='Begin' type='Start' connector='f1'/>"
				+ "<Measurement id='m2' uuid='mu2' name='Finish' type='Stop' start='pmeasured.mu1' connector='f2'/>"
				+ "<Measurement id='m3' uuid='mu3' name='Lone' type='Start' connector='f1'/></Lane></Pool></BPMProject>");

		project.build(IncrementalProjectBuilder.FULL_BUILD, null);

		Map<String, Integer> problems = problems(process);
		// A missing stop is a warning, not an error.
		assertEquals(problems.toString(), Integer.valueOf(IMarker.SEVERITY_WARNING), problems.get("The measurement 'Lone' has not stop measurements"));
		assertFalse(problems.toString(), problems.containsKey("The measurement 'Begin' has not stop measurements"));
	}

	/** The messages of the BPM problem markers of the file, with their severities. */
	static Map<String, Integer> problems(IFile file) throws Exception {
		Map<String, Integer> problems = new HashMap<String, Integer>();
		// Subtypes of BPMMarker.PROBLEM are included, and depth zero keeps the search to the file
		// itself. Markers with the same message collapse into one key, and the last one's severity
		// wins.
		for (IMarker marker : file.findMarkers(BPMMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
			problems.put((String) marker.getAttribute(IMarker.MESSAGE), (Integer) marker.getAttribute(IMarker.SEVERITY));
		}
		return problems;
	}
}
