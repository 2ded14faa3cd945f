/*
 * Inserts a layout unit for a content unit under a parent, before a given sibling. The new unit is
 * prefilled with one child for each layout attribute, field and link id that the layout helper
 * reports as available. Children go in that order: all attributes, then all fields, then all
 * links. Undo deletes the layout unit and selects the parent; redo reattaches the same instance
 * without rebuilding its children.
 */
package com.cyderex.ide.ui.grid.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

public final class AddLayoutUnitCommand extends AbstractMFCommand {

	private IMFElement	parent, nextSibling;

	private ILayoutUnit			newLayoutUnit;

	private IContentUnit		unit;

	public AddLayoutUnitCommand(IMFElement parent, IMFElement nextSibling,
			IContentUnit unit) {
		super(parent);
		this.parent = parent;
		this.nextSibling = nextSibling;
		this.unit = unit;
	}

	@Override
	public final void execute() {
		newLayoutUnit = (ILayoutUnit) this.createElement(ILayoutUnit.class,
				getModelId());
		// The layout unit points to its content unit through the id attribute read here, not
		// through the object.
		this.setAttribute(newLayoutUnit, "unitId", unit
				.valueOf("@id"));
		// Each kind of child sits in its own try block, so a failure while listing or adding one
		// kind does not stop the others. Children added before a failure stay, and the layout unit
		// is still inserted.
		try {
			List<String> ids = LayoutHelper.getAvailableLayoutAttributeIds(unit);
			for (String id : ids) {
				ILayoutAttribute layoutAttr = (ILayoutAttribute) createElement(
						ILayoutAttribute.class, this.getModelId());
				this.setAttribute(layoutAttr, "attribute", id);
				this.addChild(layoutAttr, newLayoutUnit, null);
			}
		} catch (Throwable e) {
		}
		try {
			List<String> ids = LayoutHelper.getAvailableLayoutFieldIds(unit);
			for (String id : ids) {
				ILayoutField layoutField = (ILayoutField) createElement(
						ILayoutField.class, this.getModelId());
				this.setAttribute(layoutField, "field", id);
				this.addChild(layoutField, newLayoutUnit, null);
			}
		} catch (Throwable e) {
		}
		try {
			List<String> ids = LayoutHelper.getAvailableLayoutLinkIds(unit);
			for (String id : ids) {
				ILayoutLink layoutLink = (ILayoutLink) createElement(
						ILayoutLink.class, this.getModelId());
				this.setAttribute(layoutLink, "link", id);
				this.addChild(layoutLink, newLayoutUnit, null);
			}
		} catch (Throwable e) {
		}
		// The unit is attached only after all its children are built, so the whole subtree goes in
		// with this one call.
		this.addChild(newLayoutUnit, parent, nextSibling);
		this.endOperationSession();
		this.setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newLayoutUnit));
		this.select(newLayoutUnit);
	}

	@Override
	public final void undo() {
		this.delete(newLayoutUnit);
		this.endOperationSession();
		this.select(parent);
	}

	@Override
	public final void redo() {
		this.addChild(newLayoutUnit, parent, nextSibling);
		this.endOperationSession();
		this.select(newLayoutUnit);
	}

}
