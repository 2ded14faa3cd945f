/*
 * Builds an ActivityParametersDialogModel from a task and checks what
 * ChangeActivityParametersCommand plans to remove, add and change as a result. load wraps a task
 * snippet in a pool whose only process parameter is par1 and loads it through
 * PaletteCommandsTest.load, which also installs an id provider. The command is only constructed
 * and asked canExecute; its planned element collections are then read directly without executing
 * it.
 */
package com.cyderex.bpm.ui.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Collections;

import org.junit.Test;

/**
 * The activity parameters dialog's result applied to a task (job: edit a task's parameters).
 */
public class ChangeActivityParametersCommandTest {

	@Test
	public void aParameterWithoutProcessParameterIsRemovedAloneFromItsGroup() throws Exception {
		IMFRootElement project = load("<Task id='t1'><SimpleParameters id='sps'>"
				+ "<SimpleParameter id='sp1' parameter='par1' editPolicy='Editable'/>"
				+ "<SimpleParameter id='sp2' parameter='gone' editPolicy='Editable'/></SimpleParameters></Task>");
		ITask task = (ITask) project.getElementById("t1");
		ActivityParametersDialogModel data = new ActivityParametersDialogModel(task);
		// sp2 refers to "gone", which is not a process parameter, so the dialog shows only the
		// entry for par1.
		assertEquals(1, data.getChildren().size());

		ChangeActivityParametersCommand command = new ChangeActivityParametersCommand(task, data, null);
		assertTrue(command.canExecute());
		// Only sp2 is planned for removal; sp1 and its group stay.
		assertEquals(Collections.singleton(project.getElementById("sp2")), command.elementsToRemove);
	}

	@Test
	public void aNewGroupKeepsTheOrderOfItsParameters() throws Exception {
		ITask task = (ITask) load("<Task id='t1'/>").getElementById("t1");
		ActivityParametersDialogModel data = new ActivityParametersDialogModel(task);
		// Even a task with no parameters gets a dialog entry for par1, and giving it an edit
		// policy means a new SimpleParameters group has to be created.
		data.getChildren().get(0).getChildren().get(0).setEditPolicy("Editable");

		ChangeActivityParametersCommand command = new ChangeActivityParametersCommand(task, data, null);
		assertTrue(command.canExecute());
		IMFElement group = command.elementsToAdd.keySet().iterator().next();
		// The new group's order attribute equals the id of its single SimpleParameter.
		assertEquals(group.selectSingleElement("SimpleParameter").valueOf("@id"), group.valueOf("@order"));
		// A group that is being added has no pending attribute changes.
		assertNull(command.elementsToChange.get(group));
	}

	private static IMFRootElement load(String task) throws Exception {
		return PaletteCommandsTest.load("<BPMProject id='prj'><Pool id='pool'>"
				+ "<Parameters id='pars'><Parameter id='par1' type='string'/></Parameters>"
				+ "<Lane id='lane'>" + task + "</Lane></Pool></BPMProject>");
	}
}
