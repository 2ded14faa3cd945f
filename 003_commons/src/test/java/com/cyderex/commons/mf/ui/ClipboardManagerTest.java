/*
 * Drives a ClipboardManager over the model that ModelSearchTest defines. Each test loads a fresh
 * model, sets a selection, and checks what copy, cut and paste offer through the NodeHandlers. The
 * handlers and the XML both come from ModelSearchTest, so its registration must run before any
 * model is loaded here.
 */
package com.cyderex.commons.mf.ui;

import static org.junit.Assert.*;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ModelFrameworkTest;
import com.cyderex.commons.mf.TestModel;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;

import java.util.Arrays;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clipboard: cut, copy and paste follow the selection through the model's clipboard handlers:
 * copy needs every selected element's handler to agree, paste needs copied elements and one
 * target; the copy keeps the selection's common parent.
 */
public class ClipboardManagerTest {

	@BeforeClass
	public static void registerModel() throws Exception {
		// Registers TestModel and a NodeHandler for node and model types once per class; loading
		// and every handler lookup below depend on it.
		ModelSearchTest.registerModel();
	}

	@Test
	public void copyAndPasteFollowTheSelectionAndTheHandlers() throws Exception {
		IMFRootElement root = ModelFrameworkTest.load(ModelSearchTest.XML);
		ClipboardManager manager = new ClipboardManager(new CommandStack(), TestModel.MODEL_ID);
		String slot = ClipboardManager.DEFAULT_DATA_ID;

		// With the root alone selected, the handler's canCut returns false for a root element, so
		// neither cut nor copy is offered.
		manager.setSelection(new StructuredSelection(root));
		assertFalse(manager.canCopy(slot));
		assertFalse(manager.canCut(slot));

		// a node and its own child count once
		manager.setSelection(new StructuredSelection(Arrays.asList(root.getElementById("n1"), root.getElementById("n1#n2"))));
		// n1 and its child n1#n2 are both selected, but only n1 stays among the slot's selected
		// elements.
		assertEquals(1, manager.getDataByDataId(slot).selectedElements.size());
		assertTrue(manager.canCopy(slot));
		assertFalse(manager.canPaste(slot));
		manager.copy();
		// The copied set holds the single ClipboardElement that NodeHandler.createCopy built for
		// n1.
		assertEquals("n1", manager.getDataByDataId(slot).clipboardElementSet.elements.iterator().next().id);

		manager.setSelection(new StructuredSelection(root));
		// One target, the root, with n1 copied: paste is offered.
		assertTrue(manager.canPaste(slot));
		manager.setSelection(new StructuredSelection(Arrays.asList(root.getElementById("n1"), root.getElementById("n3"))));
		// Two targets, n1 and n3: paste needs exactly one target, so it is refused although
		// elements are copied.
		assertFalse(manager.canPaste(slot));
	}

	@Test
	public void pasteIsOfferedRightAfterTheCopyOnTheSameSelection() throws Exception {
		IMFRootElement root = ModelFrameworkTest.load(ModelSearchTest.XML);
		// a slot of its own, as the slots' clipboards are shared by all managers of the model
		ClipboardManager manager = new ClipboardManager(new CommandStack(), TestModel.MODEL_ID, new String[] { "same selection" });
		// n1 is both the copied element and, right after copy, the paste target on the unchanged
		// selection.
		manager.setSelection(new StructuredSelection(root.getElementById("n1")));
		manager.copy();
		assertTrue(manager.canPaste("same selection"));
	}

	@Test
	public void theCopyKeepsTheCommonParentOnlyWhenAllShareIt() throws Exception {
		IMFRootElement root = ModelFrameworkTest.load(ModelSearchTest.XML);
		IMFElement n1 = root.getElementById("n1"), inner = root.getElementById("n1#n2"), n3 = root.getElementById("n3");
		// n1 and n3 both sit directly under the model m, so m becomes oldCommonParent and both
		// elements are kept.
		CopyInfo siblings = ClipboardManager.createCopyInfo(Arrays.asList(n1, n3));
		assertEquals("m", siblings.oldCommonParent.id);
		assertEquals(2, siblings.clipboardElems.size());
		// n1#n2 sits under n1 while n3 sits under m, so there is no parent they share and
		// oldCommonParent stays null.
		assertNull(ClipboardManager.createCopyInfo(Arrays.asList(inner, n3)).oldCommonParent);
	}
}
