/*
 * Inserts a layout sub-element of a caller-chosen type under a parent, before a given sibling, as
 * an undoable command. The new element gets a unit id, a mode, and a sub-element id stored under
 * an attribute name the caller supplies. Undo deletes it and selects the parent; redo reattaches
 * the same instance at the same position without creating it again.
 */
package com.cyderex.ide.ui.grid.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddLayoutSubElementCommand extends AbstractMFCommand {

	private IMFElement	parent, nextSibling;

	private IMFElement newLayoutSubElem;

	private String				unitId, mode, subElemId,
			attrName;

	private Class publicType;

	public AddLayoutSubElementCommand(IMFElement parent,
			IMFElement nextSibling, String unitId, String subElemId, String mode, String attrName, Class publicType) {
		super(parent);
		this.parent = parent;
		this.nextSibling = nextSibling;
		this.unitId = unitId;
		this.mode = mode;
		this.subElemId = subElemId;
		this.attrName = attrName;
		this.publicType = publicType;
	}

	@Override
	public final void execute() {
		newLayoutSubElem = this.createElement(publicType, getModelId());
		this.setAttribute(newLayoutSubElem, "unitId", unitId);
		// The attribute name comes from the caller, so one command class serves sub-element types
		// that store their id under different names.
		this.setAttribute(newLayoutSubElem, attrName, subElemId);
		this.setAttribute(newLayoutSubElem, "mode", mode);
		this.addChild(newLayoutSubElem, parent, nextSibling);
		this.endOperationSession();
		this.setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newLayoutSubElem));
		this.select(newLayoutSubElem);
	}

	@Override
	public final void undo() {
		this.delete(newLayoutSubElem);
		this.endOperationSession();
		this.select(parent);
	}

	@Override
	public final void redo() {
		this.addChild(newLayoutSubElem, parent, nextSibling);
		this.endOperationSession();
		this.select(newLayoutSubElem);
	}

}
