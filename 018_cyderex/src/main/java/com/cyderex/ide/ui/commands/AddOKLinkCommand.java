/*
 * Creates an OK link from an operation unit to a page, master page, area or unit in the diagram
 * editor. canStart checks and caches the source, canComplete checks the target against it, and
 * execute builds the link with a free id, numbered name, target id, automatic coupling and, when
 * they can be computed, bendpoints, then adds it as a child of the source. The cached sourceModel
 * is used by execute, undo and redo, so canStart must run first.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitType;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.GraphicalEditPart;

public class AddOKLinkCommand extends AbstractAddWebMLConnectorCommand {

	private IOKLink newOKLink;
	private IMFElement sourceModel;

	public AddOKLinkCommand(String modelId) {
		super(modelId);
	}

	public boolean canStart() {
		sourceModel = getSourceModel();
		return canStart(sourceModel);
	}
	
	/**
	 * Sources must be operation units whose type allows OK links; a type with single cardinality
	 * can start one only while the unit has no OKLink child yet, and an unknown type yields false.
	 */
	public static boolean canStart(IMFElement sourceModel) {
		if (sourceModel instanceof IOperationUnit) {
			IUnitType unitType = UnitHelper.getUnitType(sourceModel);
			if (unitType == null) return false;
			if (!unitType.isOKLinkSource()) {
				return false;
			}
			if (unitType.isMultipleOKLinkCardinality()) {
				return true;
			}
			return sourceModel.selectSingleElement("OKLink") == null;
		}
		return false;
	}

	public boolean canComplete() {
		return canComplete(sourceModel, getTargetModel());
	}
	
	public static final boolean canComplete(IMFElement sourceModel, IMFElement targetModel) {
		// A link from an element to itself is refused; units accept only when their type is a
		// known OK-link target.
		if (sourceModel == targetModel) {
			return false;
		}
		if (targetModel instanceof IPage) {
			return true;
		}
		if (targetModel instanceof IMasterPage){
			return true;
		}
		if (targetModel instanceof IArea) {
			return true;
		}
		if (targetModel instanceof IUnit) {
			IUnitType unitType = UnitHelper.getUnitType(targetModel);
			if (unitType != null) {
				return unitType.isOKLinkTarget();
			}
		}
		return false;
	}

	public void execute() {
		setRootElement(sourceModel.getRootElement());
		IMFElement targetModel = getTargetModel();
		newOKLink = (IOKLink) createElement(IOKLink.class, getModelId());
		Pair<String, Integer> id = sourceModel.getRootElement()
				.getIdProvider()
				.getFirstFreeId(sourceModel.valueOf("@id"), IOKLink.class, null, true);
		setAttribute(newOKLink, "id", id.first);
		setAttribute(newOKLink, "name", "OKLink" + id.second);
		setAttribute(newOKLink, "to", targetModel.valueOf("@id"));
		setAttribute(newOKLink, "automaticCoupling", "true");
		try {
			// Bendpoints are optional: a null result or any Throwable leaves the attribute unset
			// and the link is still created; values join as comma text, e.g. {10, 20, 30} becomes
			// "10,20,30".
			int[] bendpointValues = computeBendpoint();
			if (bendpointValues != null) {
				setAttribute(newOKLink, "gr:bendpoints", StringUtils
						.join(ArrayUtils.toObject(bendpointValues), ","));
			}
		} catch (Throwable e) {
			// do nothing
		}
		addChild(newOKLink, sourceModel, null);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newOKLink));
		select(newOKLink);
	}

	public void undo() {
		delete(newOKLink);
		endOperationSession();
		select(sourceModel);
	}

	public void redo() {
		addChild(newOKLink, sourceModel, null);
		endOperationSession();
		select(newOKLink);
	}

	@Override
	protected GraphicalEditPart getSourceForBendpoints() {
		return getSource();
	}

	@Override
	protected GraphicalEditPart getTargetForBendpoints() {
		return getTarget();
	}

}
