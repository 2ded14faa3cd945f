/*
 * Checks that BPMFakeConnectionManager reports matching connections from both ends. One pair is
 * the flow f1 and the measurement m1 on it; the other is task t2 and its positioned analyst note.
 * In MODEL, t2 has two notes, and only the first carries gr:commentX and gr:commentY.
 * registerModels must run before load.
 */
package com.cyderex.bpm.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.model.BPMTestModels;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connections the process diagram draws without model elements: a measurement to the flow it
 * measures, an element to its analyst note. GEF joins a connection's two ends only when both
 * edit parts get equal connection objects, and places the note relative to its owner.
 */
public class BPMFakeConnectionManagerTest {

	private static final String MODEL = "<BPMProject id='prj' xmlns:gr='http://www.cyderex.com/2006/WebML/Graph'>"
			+ "<Pool id='pool'><Lane id='lane'>"
			+ "<Task id='t1'><FlowConnector id='f1' to='t2'/></Task>"
			+ "<Task id='t2'><AnalystNotes><AnalystNote gr:commentX='5' gr:commentY='5'>check</AnalystNote>"
			+ "<AnalystNote>not on the diagram</AnalystNote></AnalystNotes></Task>"
			+ "<Measurement id='m1' type='Start' connector='f1'/>"
			+ "</Lane></Pool></BPMProject>";

	@BeforeClass
	public static void registerModels() throws Exception {
		BPMTestModels.register();
	}

	@Test
	public void bothEndsGetTheSameConnections() throws Exception {
		IMFRootElement project = BPMTestModels.load(IBPMElement.MODEL_ID, MODEL);
		BPMFakeConnectionManager manager = new BPMFakeConnectionManager();
		IMFElement measurement = project.getElementById("m1");
		IMFElement flow = project.getElementById("f1");
		IMFElement task = project.getElementById("t2");
		List<IMFElement> notes = task.selectElements("AnalystNotes/AnalystNote");

		// In the pairs compared here, the measurement and the task are queried with true and the
		// flow and the note with false, and the lists must be equal in content and order.
		assertEquals(new ArrayList<Object>(manager.getConnections(flow, false)),
				new ArrayList<Object>(manager.getConnections(measurement, true)));
		assertEquals(1, manager.getConnections(flow, false).size());

		// only the note shown on the diagram is connected, from its task
		assertEquals(new ArrayList<Object>(manager.getConnections(notes.get(0), false)),
				new ArrayList<Object>(manager.getConnections(task, true)));
		// The note without diagram coordinates adds no connection, so t2 has exactly one.
		assertEquals(1, manager.getConnections(task, true).size());
		// t1 has no notes, and the measurement links to f1 rather than to f1's parent t1, so t1
		// reports no connections.
		assertTrue(manager.getConnections(project.getElementById("t1"), true).isEmpty());
		// The positioned note's owner is its task alone.
		assertEquals(Collections.singleton(task), BPMFakeConnectionManager.getFakeConnectionOwners(notes.get(0), false));
	}
}
