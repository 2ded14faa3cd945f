/*
 * Adds a named custom-location element under a page as an undoable command. Execute creates the
 * element, sets its name, attaches it and closes the operation session, then builds the command
 * label from the new element's text and selects it. Undo deletes the element and selects the page;
 * redo reattaches the same instance that execute created.
 */
package com.cyderex.ide.ui.grid.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddCustomLocationCommand extends AbstractMFCommand {

	private IGenericPage	page;

	private String				name;

	/**
	 * Set only by execute, and undo and redo reuse it, so both need execute to have run first.
	 */
	private ICustomLocation newLocation;

	public AddCustomLocationCommand(IGenericPage page, String name) {
		super(page);
		this.page = page;
		this.name = name;
	}

	@Override
	public final void execute() {
		newLocation = (ICustomLocation) this.createElement(
				ICustomLocation.class, getModelId());
		this.setAttribute(newLocation, "name", name);
		this.addChild(newLocation, page, null);
		this.endOperationSession();
		this.setLabel("Add " + WebMLElementLabelProvider
				.getGenericText(ICustomLocation.class) + " "
				+ WebMLElementLabelProvider.INSTANCE.getText(newLocation));
		this.select(newLocation);
	}

	@Override
	public final void undo() {
		this.delete(newLocation);
		this.endOperationSession();
		this.select(page);
	}

	@Override
	public final void redo() {
		this.addChild(newLocation, page, null);
		this.endOperationSession();
		this.select(newLocation);
	}

}
