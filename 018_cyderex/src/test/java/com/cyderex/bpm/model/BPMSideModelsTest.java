/*
 * Exercises the roles, business object and signal models in the same way as the process model.
 * Each test loads a root element under its model id, adds children through BPMTestModels.add into
 * one RedoUndoOperations, undoes and redoes the whole list, then writes and reloads. The ids
 * bpmroles, bpmbo and bpmsignal must match keys that BPMTestModels.register sets up, which
 * registerModels runs before any test.
 */
package com.cyderex.bpm.model;

import static org.junit.Assert.*;

import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.ICaseValue;
import com.cyderex.bpm.bo.model.IProperty;
import com.cyderex.bpm.roles.model.IParticipant;
import com.cyderex.bpm.roles.model.IRole;
import com.cyderex.bpm.roles.model.IRoles;
import com.cyderex.bpm.signal.model.IParameter;
import com.cyderex.bpm.signal.model.ISignal;
import com.cyderex.bpm.signal.model.IAnalystNotes;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.HashSet;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Model side: the business object, roles and signal models built through the model
 * framework's operations, undone, redone, written and read back.
 */
public class BPMSideModelsTest {

	@BeforeClass
	public static void registerModels() throws Exception {
		BPMTestModels.register();
	}

	@Test
	public void rolesWithParticipants() throws Exception {
		// The model id selects the reader and factory that were registered for the roles model.
		IRoles roles = (IRoles) BPMTestModels.load("bpmroles", "<Roles id='roles'/>");
		RedoUndoOperations ops = new RedoUndoOperations();
		IRole clerk = BPMTestModels.add(IRole.class, roles, "r1", ops);
		// The name is set through Operations so that undo reverts it along with the element.
		Operations.changeAttributeValue(clerk, "name", "Clerk", ops, roles);
		BPMTestModels.add(IParticipant.class, clerk, "p1", ops);
		assertSame(roles, clerk.getRoles());
		assertEquals(1, roles.getRoleList().get(0).getParticipantList().size());

		// Undoing the role also removes the participant added under it.
		ops.executeUndoOperations();
		assertTrue(roles.getRoleList().isEmpty());
		ops.executeRedoOperations();
		// Redo brings back the same role object, not a new one.
		assertSame(clerk, roles.getElementById("r1"));

		IRoles reread = (IRoles) BPMTestModels.load("bpmroles", BPMTestModels.write(roles));
		assertEquals("Clerk", reread.getRoleList().get(0).valueOf("@name"));
		assertTrue(reread.getElementById("p1") instanceof IParticipant);
		// A role's root XPath is the path of its root element, "/Roles".
		assertEquals("/Roles", reread.getRoleList().get(0).getRootXPath());

		// copying goes through the handlers the initializer registers with the framework
		IRole role = reread.getRoleList().get(0);
		// The clipboard copy keeps the role's name attribute.
		Element copy = role.getClipboardHandler().createCopy(role, null, new HashSet<String>()).clipboardElement.copy;
		assertEquals("Clerk", copy.attributeValue("name"));
	}

	@Test
	public void businessObjectWithCaseValues() throws Exception {
		IBO bo = (IBO) BPMTestModels.load("bpmbo", "<BusinessObject id='bo' name='Order'/>");
		RedoUndoOperations ops = new RedoUndoOperations();
		IProperty status = BPMTestModels.add(IProperty.class, bo, "prop1", ops);
		// The case value is nested under the property, and getBO still reaches the root two levels
		// up.
		ICaseValue open = BPMTestModels.add(ICaseValue.class, status, "cv1", ops);
		Operations.changeAttributeValue(open, "value", "open", ops, bo);
		assertSame(bo, open.getBO());

		ops.executeUndoOperations();
		// Undo removes the property along with the case value inside it.
		assertTrue(bo.getPropertyList().isEmpty());
		ops.executeRedoOperations();

		IBO reread = (IBO) BPMTestModels.load("bpmbo", BPMTestModels.write(bo));
		// The value set through Operations survives the write and the reload.
		assertEquals("open", reread.getPropertyList().get(0).getCaseValueList().get(0).valueOf("@value"));
	}

	@Test
	public void signalWithParametersAndNotes() throws Exception {
		ISignal signal = (ISignal) BPMTestModels.load("bpmsignal", "<Signal id='sig'/>");
		RedoUndoOperations ops = new RedoUndoOperations();
		BPMTestModels.add(IParameter.class, signal, "par1", ops);
		// The notes are a single child, so getAnalystNotes returns that element here and null
		// after undo.
		BPMTestModels.add(IAnalystNotes.class, signal, "notes", ops);
		assertNotNull(signal.getAnalystNotes());

		ops.executeUndoOperations();
		assertTrue(signal.getParameterList().isEmpty());
		assertNull(signal.getAnalystNotes());
		ops.executeRedoOperations();

		ISignal reread = (ISignal) BPMTestModels.load("bpmsignal", BPMTestModels.write(signal));
		// A parameter of the reloaded signal points back to the reloaded root, not to the original
		// signal.
		assertSame(reread, reread.getParameterList().get(0).getSignal());
	}
}
