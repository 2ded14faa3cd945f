/*
 * Draws a KO link from an operation unit or operation group to a page, master page, area or unit
 * as an undoable command. canStart stores the source model in a field that canComplete, execute,
 * undo and redo all read, so it must run first. The link is attached to the source with a free id,
 * a numbered name, the target's id in "to" and automatic coupling on.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitType;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.GraphicalEditPart;

public class AddKOLinkCommand extends AbstractAddWebMLConnectorCommand {

	private IKOLink newKOLink;

	/**
	 * Set by canStart and null until then, so every later step depends on that call.
	 */
	private IMFElement sourceModel;

	public AddKOLinkCommand(String modelId) {
		super(modelId);
	}

	public boolean canStart() {
		sourceModel = getSourceModel();
		return canStart(sourceModel);
	}

	/**
	 * An operation unit qualifies when its unit type is known, is a KO link source, and either
	 * allows several KO links or has none yet; an operation group qualifies only while it has no
	 * KOLink child.
	 */
	public static boolean canStart(final IMFElement sourceModel) {
		if (sourceModel instanceof IOperationUnit) {
			IUnitType unitType = UnitHelper.getUnitType(sourceModel);
			if (unitType == null) {
				return false;
			}
			if (!unitType.isKOLinkSource()) {
				return false;
			}
			if (unitType.isMultipleKOLinkCardinality()) {
				return true;
			}
			if (sourceModel.selectSingleElement("KOLink") == null) {
				return true;
			}
			return false;
		}
		if (sourceModel instanceof IOperationGroup) {
			if (sourceModel.selectSingleElement("KOLink") == null) {
				return true;
			}
			return false;
		}
		return false;
	}

	public boolean canComplete() {
		return canComplete(sourceModel, getTargetModel());
	}

	public static final boolean canComplete(final IMFElement sourceModel,
			final IMFElement targetModel) {
		// A link from an element to itself is refused.
		if (sourceModel == targetModel) {
			return false;
		}
		if (targetModel instanceof IPage) {
			return true;
		}
		if (targetModel instanceof IMasterPage) {
			return true;
		}
		if (targetModel instanceof IArea) {
			return true;
		}
		// Other units are valid targets only when their unit type is flagged as a KO link target.
		if (targetModel instanceof IUnit) {
			IUnitType unitType = UnitHelper.getUnitType(targetModel);
			if (unitType != null) {
				return unitType.isKOLinkTarget();
			}
			return false;
		}
		return false;
	}

	public void execute() {
		IMFElement targetModel = getTargetModel();
		setRootElement(sourceModel.getRootElement());

		newKOLink = (IKOLink) createElement(IKOLink.class, getModelId());
		Pair<String, Integer> id = sourceModel.getRootElement()
				.getIdProvider().getFirstFreeId(sourceModel.valueOf("@id"),
						IKOLink.class, null, true);
		setAttribute(newKOLink, "id", id.first);
		// A counter of 3 gives "KOLink3".
		setAttribute(newKOLink, "name", "KOLink" + id.second);
		setAttribute(newKOLink, "to", targetModel.valueOf("@id"));
		setAttribute(newKOLink, "automaticCoupling", "true");
		try {
			int bendpoints[] = computeBendpoint();
			if (bendpoints != null) {
				// Stored comma-separated; a Throwable while computing them leaves the link without
				// bendpoints.
				setAttribute(newKOLink, "gr:bendpoints", StringUtils.join(
						ArrayUtils.toObject(bendpoints), ","));
			}
		} catch (Throwable e) {
		}
		addChild(newKOLink, sourceModel, null);
		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newKOLink));
		select(newKOLink);
	}

	public void undo() {
		delete(newKOLink);
		endOperationSession();
		select(sourceModel);
	}

	public void redo() {
		addChild(newKOLink, sourceModel, null);
		endOperationSession();
		select(newKOLink);
	}

	@Override
	protected GraphicalEditPart getSourceForBendpoints() {
		// Uses the edit part as it is, without switching from an attribute to its parent.
		return getSource();
	}

	@Override
	protected GraphicalEditPart getTargetForBendpoints() {
		return getTarget();
	}
}
