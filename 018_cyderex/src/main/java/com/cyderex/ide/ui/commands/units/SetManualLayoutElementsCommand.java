/*
 * Replaces the Attribute, Field or Link children of a layout unit with a list given as referenced
 * ids, and sets the unit's manual flag and order attributes. The elemType string picks the element
 * class and all attribute names; for example, "Field" gives ILayoutField children selected as
 * layout:Field, with the id in @field, the flag in manualFields and the order in manualFieldOrder.
 * Execute records the removed and added children, the old flag and the old order; undo and redo
 * replay those records without reading the unit again. Execute must therefore run before undo or
 * redo.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class SetManualLayoutElementsCommand extends AbstractMFCommand {
	private final ILayoutUnit layoutUnit;
	private final String elemType;
	private final Class<? extends IMFElement> elemPublicType;
	private final List<String> newIds;
	private List<? extends IMFElement> elemsToRemove;
	private List<IMFElement> elemsToAdd;
	private final String attrFlagName;
	private final boolean newManualFlag;
	private boolean oldManualFlag;
	private final String attrOrderName;
	private String oldIdRefs;
	private String newIdRefs;

	public SetManualLayoutElementsCommand(final ILayoutUnit layoutUnit,
			final String elemType, final List<String> newIds,
			final boolean newManualFlag) {
		super(layoutUnit);
		this.layoutUnit = layoutUnit;
		this.elemType = elemType;
		// Any value other than "Attribute" or "Field" selects ILayoutLink.
		if ("Attribute".equals(elemType)) {
			elemPublicType = ILayoutAttribute.class;
		} else if ("Field".equals(elemType)) {
			elemPublicType = ILayoutField.class;
		} else {
			elemPublicType = ILayoutLink.class;
		}
		this.newManualFlag = newManualFlag;
		this.newIds = newIds;
		// For example, "Link" yields "manualLinks" and "manualLinkOrder".
		this.attrFlagName = new StringBuilder("manual").append(elemType)
				.append('s').toString();
		this.attrOrderName = new StringBuilder("manual").append(elemType)
				.append("Order").toString();
	}

	public final boolean canExecute() {
		return true;
	}

	public final void execute() {
		// find elements to remove
		Map<String, IMFElement> oldElemsByRefId = new HashMap<String, IMFElement>();
		elemsToRemove = this.layoutUnit.selectElements(new StringBuilder(
				"layout:").append(elemType).toString());
		// The child attribute that holds the referenced id, such as "attribute" for elemType
		// "Attribute".
		String attrName = elemType.toLowerCase();
		for (IMFElement oldElem : elemsToRemove) {
			// remove it
			String idRef = oldElem.valueOf(new StringBuilder(String.valueOf('@'))
					.append(attrName).toString());
			// Old children are indexed by their referenced id so that ones still wanted are
			// re-attached instead of recreated; with duplicate ids the last one wins.
			oldElemsByRefId.put(idRef, oldElem);
			delete(oldElem);
		}

		// create element to add
		elemsToAdd = new ArrayList<IMFElement>();
		for (String newId : newIds) {
			// A reused element keeps all its existing attributes; a new one gets only the id
			// reference.
			IMFElement newElem = oldElemsByRefId.get(newId);
			if (newElem == null) {
				newElem = createElement(elemPublicType, getModelId());
				setAttribute(newElem, attrName, newId);
			}
			// Children are appended in newIds order after all old ones were deleted.
			addChild(newElem, this.layoutUnit, null);
			elemsToAdd.add(newElem);
		}

		// manual flag
		oldManualFlag = this.layoutUnit.valueOf(
				new StringBuilder(String.valueOf('@')).append(attrFlagName)
						.toString()).equals("true");
		// The old flag is read before setManualAttribute changes it; any value other than "true"
		// counts as false.
		setManualAttribute(newManualFlag);

		// order
		oldIdRefs = StringUtils.defaultIfEmpty(this.layoutUnit.valueOf(
				new StringBuilder(String.valueOf('@')).append(attrOrderName)
						.toString()), null);
		// Only in manual mode is the order kept, as the ids joined by spaces, so ["a", "b"] gives
		// "a b". An empty old order was stored as null above.
		newIdRefs = newManualFlag ? StringUtils.join(newIds, ' ') : null;
		setAttribute(this.layoutUnit, attrOrderName, newIdRefs);

		endOperationSession();
	}

	/**
	 * Writes only when the flag differs from the current value, storing true as "true" and false
	 * as null.
	 */
	private void setManualAttribute(boolean manualFlag) {
		// manual flag
		boolean currentManualFlag = this.layoutUnit.valueOf(
				new StringBuilder(String.valueOf('@')).append(attrFlagName)
						.toString()).equals("true");
		if (manualFlag != currentManualFlag) {
			String newValue = manualFlag ? "true" : null;
			setAttribute(this.layoutUnit, attrFlagName, newValue);
		}
	}

	/**
	 * elemsToRemove also holds the reused children, so they are deleted here and then re-attached
	 * with the rest.
	 */
	public final void undo() {
		for (IMFElement newElem : elemsToAdd) {
			delete(newElem);
		}
		for (IMFElement oldElem : elemsToRemove) {
			addChild(oldElem, this.layoutUnit, null);
		}
		setManualAttribute(oldManualFlag);
		setAttribute(this.layoutUnit, attrOrderName, oldIdRefs);
		endOperationSession();
	}

	/**
	 * Replays the lists recorded by execute instead of recomputing them from newIds.
	 */
	@Override
	public final void redo() {
		for (IMFElement oldSubElem : elemsToRemove) {
			delete(oldSubElem);
		}
		for (IMFElement newSubElem : elemsToAdd) {
			addChild(newSubElem, this.layoutUnit, null);
		}
		setManualAttribute(newManualFlag);
		setAttribute(this.layoutUnit, attrOrderName, newIdRefs);
		endOperationSession();
	}
}
