/*
 * Builds a process of one pool with two lanes, a start event, a task, an exclusive gateway, an end
 * event and three flows, all through the framework operations recorded in one RedoUndoOperations.
 * It then checks navigation, undoes everything, redoes it, writes and reloads the model, and takes
 * a clipboard copy. flow adds a FlowConnector as a child of its source and sets its to attribute
 * to the target's id, so a connector lives under its source node and finds its target by id
 * reference.
 */
package com.cyderex.bpm.model;

import static com.cyderex.bpm.model.BPMTestModels.add;
import static org.junit.Assert.*;

import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.HashSet;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Model side: a process model built through the model framework's operations (pool, lanes,
 * events, task, gateway, sequence flows), undone, redone, written and read back.
 */
public class BPMModelTest {

	@BeforeClass
	public static void registerModels() throws Exception {
		BPMTestModels.register();
	}

	static IBPMProject load(String text) throws Exception {
		return (IBPMProject) BPMTestModels.load(IBPMElement.MODEL_ID, text);
	}

	static IFlowConnector flow(IBPMNode source, IBPMNode target, String id, RedoUndoOperations ops, IBPMProject project) {
		IFlowConnector flow = add(IFlowConnector.class, source, id, ops);
		// The target is linked by id, not by containment, and the change is recorded in ops like
		// every other step.
		Operations.changeAttributeValue(flow, "to", target.valueOf("@id"), ops, project);
		return flow;
	}

	@Test
	public void buildUndoRedoSaveAndLoad() throws Exception {
		IBPMProject project = load("<BPMProject id='prj' uuid='p1'/>");
		RedoUndoOperations ops = new RedoUndoOperations();
		IPool pool = add(IPool.class, project, "pool1", ops);
		ILane lane1 = add(ILane.class, pool, "lane1", ops);
		ILane lane2 = add(ILane.class, pool, "lane2", ops);
		// laneOrder lists lane2 first, so getGraphLaneList returns lane2 at index 0 even though
		// lane1 was added first.
		Operations.changeAttributeValue(pool, "laneOrder", "lane2 lane1", ops, project);
		IStartEvent start = add(IStartEvent.class, lane1, "start", ops);
		ITask task = add(ITask.class, lane1, "task", ops);
		IExclusiveGateway gateway = add(IExclusiveGateway.class, lane2, "xor", ops);
		IEndEvent end = add(IEndEvent.class, lane2, "end", ops);
		flow(start, task, "f1", ops, project);
		flow(task, gateway, "f2", ops, project);
		IFlowConnector f3 = flow(gateway, end, "f3", ops, project);

		assertEquals(2, lane1.getBPMNodeList().size());
		assertEquals(lane2, pool.getGraphLaneList().get(0));
		assertSame(pool, end.getPool());
		// f3 sits under the gateway, which is in lane2, so that is the lane it reports.
		assertSame(lane2, f3.getLane());
		assertSame(end, f3.getTargetBPMNode());
		// The end event's incoming flows are found through the to references pointing at its id.
		assertEquals(f3, end.getIncomingFlowConnectorList().get(0));
		assertEquals("f2", gateway.getIncomingFlowConnectorList().get(0).valueOf("@id"));

		// A single undo of the whole recorded list removes the pool, and the detached end event no
		// longer has any incoming flows.
		ops.executeUndoOperations();
		assertTrue(project.getPoolList().isEmpty());
		assertTrue(end.getIncomingFlowConnectorList().isEmpty());
		ops.executeRedoOperations();
		assertEquals(2, project.getPoolList().get(0).getLaneList().size());
		assertEquals(f3, end.getIncomingFlowConnectorList().get(0));

		IBPMProject reread = load(BPMTestModels.write(project));
		IBPMNode xor = (IBPMNode) reread.getElementById("xor");
		assertTrue(xor instanceof IExclusiveGateway);
		// The flow entering xor is f2, whose parent element is its source, the task.
		assertEquals("task", xor.getIncomingFlowConnectorList().get(0).getParentElement().valueOf("@id"));
		assertTrue(xor.getOutgoingFlowConnectorList().get(0).getTargetBPMNode() instanceof IEndEvent);
		// In graph order, index 1 is lane1, which holds the start event and the task.
		assertEquals(2, reread.getGraphPoolList().get(0).getGraphLaneList().get(1).getBPMNodeList().size());

		// a copied task keeps its attributes and its outgoing flow
		IBPMNode copiedTask = (IBPMNode) reread.getElementById("task");
		// Outgoing flows are children of their source, so the task's copy carries f2 as a
		// FlowConnector child.
		Element copy = copiedTask.getClipboardHandler().createCopy(copiedTask, null, new HashSet<String>()).clipboardElement.copy;
		assertEquals("f2", copy.element("FlowConnector").attributeValue("id"));
	}
}
