package com.cyderex.commons.mf.ui.commands;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ModelFrameworkTest;
import com.cyderex.commons.mf.TestModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A composite command applies its edits as they are added; undo reverts them.
 */
public class MFCompositeCommandTest {

	@BeforeClass
	public static void registerModel() throws Exception {
		TestModel.register();
	}

	@Test
	public void undoingADeletePutsTheElementBackInItsPlace() throws Exception {
		IMFRootElement root = ModelFrameworkTest.load("<Model id=\"m\"><Node id=\"a\"/><Node id=\"b\"/><Node id=\"c\"/></Model>");
		MFCompositeCommand command = new MFCompositeCommand(root);
		command.deleteElement(root.getElementById("a"));
		command.execute();
		command.undo();
		List<String> ids = new ArrayList<String>();
		for (IMFElement child : root.selectElements("Node")) {
			ids.add(child.valueOf("@id"));
		}
		assertEquals("[a, b, c]", ids.toString());
	}
}
