/*
 * Drives a web debug target, thread and stack frames by hand, without a live session, and records
 * every notification the target sends to its listener. Recorder turns each callback into a short
 * string, so a single list assertion checks the order of events. The events are start, frame
 * changes written as new <- old ids, born, changed and died variables, and disconnect. Two more
 * tests check that every location type has steps with distinct names. They also check that the
 * shared executing-location manager keeps a location until the last thread leaves it.
 */
package com.cyderex.ide.debug.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.protocol.VariablePart;
import com.cyderex.rtx.debug.LocationStep;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.ide.ui.editors.WebMLDebugElementListener;
import com.cyderex.rtx.debug.StepGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.DebugPlugin;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class WebDebugModelTest {

	/** Records what the session tells its listener. */
	static final class Recorder implements IWebDebugElementListener {
		final List<String> events = new ArrayList<String>();

		public String getModelIdentifier() { return WebDebugElement.MODEL_IDENTIFIER; }
		public void notifyDebugStarted(WebDebugTarget t) { events.add("started"); }
		public void notifyDebugDisconnected(WebDebugTarget t) { events.add("disconnected"); }
		public void notifyStackFramesChanged(WebThread th, List<WebStackFrame> n, List<WebStackFrame> o) {
			events.add("frames " + ids(n) + " <- " + ids(o));
		}
		/**
		 * Born reports names from the new list and died from the old list, because a died variable
		 * exists only in the old one.
		 */
		public void notifyBornVariables(WebStackFrame f, List<WebVariable> n, List<WebVariable> o) { events.add("born " + names(n)); }
		public void notifyDiedVariables(WebStackFrame f, List<WebVariable> n, List<WebVariable> o) { events.add("died " + names(o)); }
		public void notifyChangedVariables(WebStackFrame f, List<WebVariable> n, List<WebVariable> o) { events.add("changed " + names(n)); }
		public String computeVariableName(VariablePart p, IVariablePropertiesProvider v) { return null; }
		public String computeVariableModelLocation(VariablePart p, IVariablePropertiesProvider v) { return "id('" + p.getModel().getIdentifier() + "')"; }
		public IVariablePropertiesProvider getVariablePropertiesProvider(WebDebugTarget t) { return null; }

		private static String ids(List<WebStackFrame> frames) {
			List<String> ids = new ArrayList<String>();
			for (WebStackFrame f : frames) ids.add(f.getId());
			return ids.toString();
		}
		private static String names(List<WebVariable> variables) {
			List<String> names = new ArrayList<String>();
			for (WebVariable v : variables) names.add(v.getName());
			return names.toString();
		}
	}

	@BeforeClass
	public static void debugPlugin() {
		// Creates the Eclipse debug plug-in singleton only when none exists, so an instance from a
		// running platform is left alone.
		if (DebugPlugin.getDefault() == null)
			new DebugPlugin();
	}

	private static VariablePart part(String name, String value) {
		// Each part's model URI is built from "id" and "u1#" plus the variable name. For oid, the
		// Recorder therefore yields the location id('u1#oid').
		return new VariablePart(name, new ModelURI("id", "u1#" + name), value);
	}

	@Test
	public void stackAndVariablesReachTheListenerAndDisconnectEmptiesTheStacks() throws Exception {
		Recorder recorder = new Recorder();
		// The target's only listener is the recorder, and its first recorded event is "started",
		// before any frame change.
		WebDebugTarget target = new WebDebugTarget(null, null, "app", Collections.<IWebDebugElementListener> singletonList(recorder));
		WebThread thread = new WebThread(target, "t1", "request", null);
		target.addThread(thread);
		WebDebugLocation location = new WebDebugLocation(null, "id('u1')", LocationType.CONTENT_UNIT, StepGroup.EXECUTE, LocationStep.EXECUTE);
		WebStackFrame page = new WebStackFrame(thread, "f1", "", location, Collections.<VariablePart> emptyList());
		WebStackFrame unit = new WebStackFrame(thread, "f2", "", location, Arrays.asList(part("oid", "1"), part("name", "a")));
		// The first call sets one frame without the suspend flag. The second puts f2 above f1 with
		// it, so the listener sees [f1] <- [] and then [f2, f1] <- [f1], and f2 becomes the top
		// frame.
		thread.setStackFrames(Arrays.asList(page), false);
		thread.setStackFrames(Arrays.asList(unit, page), true);
		assertTrue(thread.isSuspended());
		assertEquals(unit, thread.getTopStackFrame());

		// Compared with the earlier oid=1 and name=a, oid changes to 2, name keeps its value and
		// code is new. The events are therefore born [code] and then changed [oid].
		unit.setVariables(Arrays.asList(part("oid", "2"), part("name", "a"), part("code", "x")));
		WebVariable oid = (WebVariable) unit.getVariables()[0];
		assertTrue(oid.hasValueChanged());
		assertFalse(((WebVariable) unit.getVariables()[1]).hasValueChanged());
		assertEquals("2", oid.getValue().getValueString());
		assertEquals("oid", oid.getName());
		assertEquals("id('u1#oid')", oid.getModelLocation());
		// Keeping only oid at the same value reports name and code as died, and nothing as
		// changed.
		unit.setVariables(Arrays.asList(part("oid", "2")));

		// Disconnecting terminates the target and its thread, empties the thread list, and reports
		// an empty frame list before the disconnected event.
		target.disconnect();
		assertTrue(target.isTerminated() && thread.isTerminated());
		assertFalse(target.hasThreads());
		assertEquals(Arrays.asList("started", "frames [f1] <- []", "frames [f2, f1] <- [f1]",
				"born [code]", "changed [oid]", "died [name, code]", "frames [] <- [f2, f1]", "disconnected"), recorder.events);
		assertTrue(thread.getUniveraslId().endsWith("/t1"));
	}

	@Test
	public void eachTypeStopsAtDistinctSteps() {
		// Debug layers and executing locations are keyed by type and step name.
		for (LocationType type : LocationType.values()) {
			// Step names are collected across all of a type's groups, so a name repeated in two
			// groups fails, and a type with no steps fails too.
			List<String> steps = new ArrayList<String>();
			for (StepGroup group : type.getStepGroups())
				for (LocationStep step : group.getSteps()) {
					assertFalse(type + " " + step, steps.contains(step.name()));
					steps.add(step.name());
				}
			assertFalse(type.name(), steps.isEmpty());
		}
	}

	@Test
	public void aLocationStaysExecutingWhileAnotherThreadIsThere() {
		// The mocked file serves only as the key the manager groups locations by.
		IFile model = Mockito.mock(IFile.class);
		WebDebugTarget target = new WebDebugTarget(null, null, "app", Collections.<IWebDebugElementListener> emptyList());
		WebThread t1 = new WebThread(target, "t1", "request", null);
		WebThread t2 = new WebThread(target, "t2", "request", null);
		WebDebugLocation location = new WebDebugLocation(model, "id('u1')", LocationType.CONTENT_UNIT, StepGroup.EXECUTE, LocationStep.EXECUTE);
		// The manager is a static field shared by everything that uses it, so the test removes
		// every location it adds and ends with the manager empty.
		IMFDebugLocationManager.IMFExecutingDebugLocationManager manager = WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER;
		manager.addExecutingWebDebugLocation(t1, location);
		manager.addExecutingWebDebugLocation(t2, location);
		// After t1 leaves, t2 still holds the location, so id('u1') is still listed. The result is
		// compared as a HashSet, so order and repeats do not matter.
		manager.removeExecutingWebDebugLocation(t1, location);
		assertEquals(Collections.singleton("id('u1')"), new HashSet<String>(manager.getModelExecutingLocationsByFile(model)));
		manager.removeExecutingWebDebugLocation(t2, location);
		assertTrue(manager.getModelExecutingLocationsByFile(model).isEmpty());
	}
}
