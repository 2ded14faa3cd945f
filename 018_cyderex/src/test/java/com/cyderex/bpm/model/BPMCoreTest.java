/*
 * Checks rules that BPMHelper, BPMCommentProvider, MeasurementClipboardHandler and the update
 * strategies apply to a loaded process model. Each test loads its own copy of the document through
 * BPMTestModels after registerModels has run once, so deletions made in one test never reach
 * another. Deletions go through the project's model updater: prepareToDelete marks the element,
 * update(false) carries out the deletion and its cascade, and the returned RedoUndoOperations can
 * undo all of it. The measurement test also switches a static delete guard, so it restores that
 * guard in a finally block.
 */
package com.cyderex.bpm.model;

import static org.junit.Assert.*;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.core.operations.MeasurementUpdateStrategy;
import com.cyderex.bpm.core.operations.TaskPostUpdateStrategy;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of bpm.core the process model jobs rest on: inherited attributes and owners, manual
 * lanes, qualified uuids, the comment provider and the measurements deleted with their flow.
 */
public class BPMCoreTest {

	/**
	 * t1 carries uuid u1 inside a project with uuid d1, and t3 overrides the pool's
	 * rollbackPolicy. f1 runs from t1 to t2. m2 refers to m1 through its start attribute, not to
	 * f1.
	 */
	static final String MODEL = "<BPMProject id='prj' uuid='d1' xmlns:gr='http://www.cyderex.com/2006/WebML/Graph'>"
			+ "<Pool id='pool' uuid='p1' rollbackPolicy='compensate'><Lane id='manual'>"
			+ "<Task id='t1' uuid='u1' execution='manualExecution'><FlowConnector id='f1' to='t2'/></Task>"
			+ "<Task id='t2' execution='manualExecution'/></Lane>"
			+ "<Lane id='lane' distributionPolicy='custom'><Task id='t3' rollbackPolicy='none'>"
			+ "<AnalystNotes><AnalystNote gr:commentX='5'>check</AnalystNote></AnalystNotes></Task>"
			+ "<EmbeddedSubprocess id='esp'><EmbeddedProcess id='ep'><Task id='t4'/></EmbeddedProcess></EmbeddedSubprocess>"
			+ "<Measurement id='m1' type='Start' connector='f1'/><Measurement id='m2' type='Stop' start='m1'/>"
			+ "</Lane></Pool></BPMProject>";

	@BeforeClass
	public static void registerModels() throws Exception {
		// This must come before any load, because load looks up the model factory by model id.
		BPMTestModels.register();
	}

	@Test
	public void helperRules() throws Exception {
		IBPMProject project = (IBPMProject) BPMTestModels.load(IBPMElement.MODEL_ID, MODEL);
		IBPMElement t1 = (IBPMElement) project.getElementById("t1");
		IBPMElement t3 = (IBPMElement) project.getElementById("t3");
		IBPMElement t4 = (IBPMElement) project.getElementById("t4");
		// t1 has no rollbackPolicy, so the lookup climbs through its lane to the pool and finds
		// "compensate". t3 declares "none" itself, so its own value wins. An attribute found
		// nowhere on the chain yields the supplied default, "x".
		assertEquals("compensate", BPMHelper.getInheritedAttributeValue(t1, "rollbackPolicy", ""));
		assertEquals("none", BPMHelper.getInheritedAttributeValue(t3, "rollbackPolicy", ""));
		assertEquals("x", BPMHelper.getInheritedAttributeValue(t3, "missing", "x"));
		// t4's owner is the embedded process ep directly around it, while the subprocess element
		// esp itself reports the pool, so the lookup stops at the nearest enclosing process.
		assertSame(project.getElementById("ep"), BPMHelper.getOwnerProcess(t4));
		assertSame(project.getElementById("pool"), BPMHelper.getOwnerProcess(project.getElementById("esp")));
		assertEquals("custom", BPMHelper.getDistributionPolicy(t3));
		// t1's lane sets no distributionPolicy, and the result falls back to "default".
		assertEquals("default", BPMHelper.getDistributionPolicy(t1));
		// The lane whose tasks are marked manualExecution counts as manual; the lane holding t3
		// does not.
		assertTrue(BPMHelper.isManualLane((ILane) project.getElementById("manual")));
		assertFalse(BPMHelper.isManualLane((ILane) project.getElementById("lane")));
		assertTrue(BPMHelper.isUserTask(t3));
		// The qualified uuid joins the project uuid and the element uuid with a dot: d1 and u1
		// give "d1.u1".
		assertEquals("d1.u1", BPMHelper.getQualifiedUUID(t1));
		// "file" is mapped to "blob", while "date" passes through unchanged.
		assertEquals("blob", BPMHelper.getWebMLType("file"));
		assertEquals("date", BPMHelper.getWebMLType("date"));
	}

	@Test
	public void graphicalComment() throws Exception {
		IBPMProject project = (IBPMProject) BPMTestModels.load(IBPMElement.MODEL_ID, MODEL);
		// t3's analyst note is reached from its lane's graph comment list, so the lane gathers
		// comments from the tasks inside it.
		assertEquals("check", ((ILane) project.getElementById("lane")).getAllGraphCommentList().get(0).getText());
		// t1 has no AnalystNotes yet, so the new comment comes with an IAnalystNotes container
		// that still has to be added along with it.
		NewCommentNode comment = BPMCommentProvider.INSTANCE.createNewGraphicalComment(project.getElementById("t1"));
		assertTrue(comment.elementToAdd instanceof IAnalystNotes);
		assertTrue(BPMCommentProvider.INSTANCE.isGraphicalCommentElement(comment.commentNode));
	}

	@Test
	public void measurementsGoWithTheirFlow() throws Exception {
		IBPMProject project = (IBPMProject) BPMTestModels.load(IBPMElement.MODEL_ID, MODEL);
		IFlowConnector f1 = (IFlowConnector) project.getElementById("f1");
		// Only m1 points at f1 through its connector attribute; m2 hangs off m1, so the list has
		// one entry.
		assertEquals(1, f1.getMeasurementList().size());
		// For f1, which runs from t1 to t2, START resolves to the target t2 and STOP resolves to
		// the source t1.
		assertSame(project.getElementById("t2"), MeasurementClipboardHandler.getMeasuredElement(f1, MeasurementConnection.Type.START));
		assertSame(project.getElementById("t1"), MeasurementClipboardHandler.getMeasuredElement(f1, MeasurementConnection.Type.STOP));
		assertFalse(MeasurementClipboardHandler.isValidMeasuredActivity(project.getElementById("t1"), MeasurementConnection.Type.STOP));

		MFUpdater updater = project.getModelUpdater();
		// Deleting f1 cascades to m1 and, through m1's start reference, to m2.
		updater.prepareToDelete(f1, getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		RedoUndoOperations ops = updater.update(false);
		assertNull(project.getElementById("m1"));
		assertNull(project.getElementById("m2"));
		// Undo restores m1 under f1 and restores m2 in the project.
		ops.executeUndoOperations();
		assertEquals("m1", f1.getMeasurementList().get(0).valueOf("@id"));
		assertNotNull(project.getElementById("m2"));

		IMeasurement m1 = f1.getMeasurementList().get(0);
		// disableDelete is a static switch that outlives the test, so the finally block re-enables
		// m1 even when an assertion fails.
		MeasurementUpdateStrategy.disableDelete(Collections.singleton(m1));
		try {
			updater.prepareToDelete(f1, getClass(), MFUpdater.MFUpdaterDebugInfo.get());
			updater.update(false);
			// With deletion disabled, m1 survives the removal of f1 as the same object.
			assertSame(m1, project.getElementById("m1"));
		} finally {
			MeasurementUpdateStrategy.enableDelete(Collections.singleton(m1));
		}
	}

	@Test
	public void activityParametersFollowTheProcessParameters() throws Exception {
		// sp1 refers to par1 and bop refers to par2, so each activity parameter matches a process
		// parameter.
		IBPMProject project = (IBPMProject) BPMTestModels.load(IBPMElement.MODEL_ID, "<BPMProject id='prj'><Pool id='pool'>"
				+ "<Parameters id='pars'><Parameter id='par1' type='string'/><Parameter id='par2' type='businessObject'/></Parameters>"
				+ "<Lane id='lane'><Task id='t1'><SimpleParameters id='sps'><SimpleParameter id='sp1' parameter='par1'/></SimpleParameters>"
				+ "<BusinessObjectParameter id='bop' parameter='par2'/></Task></Lane></Pool></BPMProject>");
		ITask task = (ITask) project.getElementById("t1");
		// All of the task's parameters match process parameters, so no operations are pending.
		assertTrue(TaskPostUpdateStrategy.getActivityParameterOperations(task).isEmpty());

		MFUpdater updater = project.getModelUpdater();
		// Deleting par1 removes sp1, which refers to it, but leaves bop, which is tied to par2,
		// under the task.
		updater.prepareToDelete(project.getElementById("par1"), getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		RedoUndoOperations ops = updater.update(false);
		assertNull(project.getElementById("sp1"));
		assertSame(task, project.getElementById("bop").getParentElement());
		ops.executeUndoOperations();
		assertNotNull(project.getElementById("par1"));
		// Undo puts sp1 back inside the task's first SimpleParameters group, not just anywhere in
		// the project.
		assertSame(task.getSimpleParametersList().get(0), project.getElementById("sp1").getParentElement());
	}
}
