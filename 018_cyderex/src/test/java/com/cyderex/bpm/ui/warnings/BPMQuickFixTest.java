/*
 * Runs two validator resolutions, FixElementUUID and FixOrder, on small process models. Each one
 * receives elements and a parameter map through init, produces GEF commands from
 * getResolveCommands, and each command is executed and then undone. load registers the models
 * itself, so the class needs no setup method.
 */
package com.cyderex.bpm.ui.warnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.model.BPMTestModels;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;
import org.junit.Test;

/**
 * Quick fixes of the BPM validator on a small process model.
 */
public class BPMQuickFixTest {

	/** The process model as the bpm model tests load it. */
	private static IMFRootElement load(String text) throws Exception {
		BPMTestModels.register();
		return BPMTestModels.load(IBPMElement.MODEL_ID, text);
	}

	@Test
	public void missingUuidIsGivenAFreshOneAndUndone() throws Exception {
		IMFRootElement project = load("<BPMProject id='prj' uuid='p1'><Pool id='pool1' uuid='u1'/><Pool id='pool2'/></BPMProject>");
		IBPMElement pool1 = (IBPMElement) project.getElementById("pool1");
		IBPMElement pool2 = (IBPMElement) project.getElementById("pool2");

		FixElementUUID fix = new FixElementUUID();
		// An empty map is passed because the uuid resolution uses no parameters.
		fix.init(Arrays.asList(pool1, pool2), Collections.<String, String> emptyMap());
		Command[] commands = fix.getResolveCommands();

		// only the pool without uuid gets a command
		assertEquals(1, commands.length);
		commands[0].execute();
		String uuid = pool2.valueOf("@uuid");
		assertTrue(StringUtils.isNotBlank(uuid));
		// The generated uuid differs from the existing "u1", and pool1 is left as it was.
		assertNotEquals("u1", uuid);
		assertEquals("u1", pool1.valueOf("@uuid"));
		commands[0].undo();
		// Undo leaves pool2 with no uuid again.
		assertTrue(StringUtils.isBlank(pool2.valueOf("@uuid")));
	}

	@Test
	public void parameterOrderIsRebuiltFromTheParametersAndUndone() throws Exception {
		// The stored order "b x" names a missing id, x, and leaves out a, so rebuilding it from
		// the Parameter children in document order gives "a b".
		IMFRootElement project = load("<BPMProject id='prj' uuid='p1'><Pool id='pool1' uuid='u1' parameterOrder='b x'>"
				+ "<Parameters id='ps'><Parameter id='a'/><Parameter id='b'/></Parameters></Pool></BPMProject>");
		IBPMElement pool = (IBPMElement) project.getElementById("pool1");
		Map<String, String> params = new HashMap<String, String>();
		// the parameters the validator gives the "Fix the parameter order" resolution
		params.put("orderAttrName", "parameterOrder");
		params.put("childName", "Parameters/Parameter");
		params.put("childAttrName", "id");

		FixOrder fix = new FixOrder();
		fix.init(Collections.singletonList(pool), params);
		Command[] commands = fix.getResolveCommands();

		assertEquals(1, commands.length);
		commands[0].execute();
		assertEquals("a b", pool.valueOf("@parameterOrder"));
		commands[0].undo();
		// Undo brings back the exact earlier text, including the stale "x".
		assertEquals("b x", pool.valueOf("@parameterOrder"));
	}
}
