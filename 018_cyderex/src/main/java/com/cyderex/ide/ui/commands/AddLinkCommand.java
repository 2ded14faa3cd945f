/*
 * A GEF connection command in two phases. canStart caches the source while the start is picked,
 * and canComplete checks the pair. execute then builds the Link under the source with a fresh id,
 * name, target reference, type and, when one can be computed, a bendpoint. Undo deletes and redo
 * re-adds the same element object, so its attributes survive the round trip.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitType;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Draws a link (element Link) from a page, an area or a unit to another one. Its type follows the
 * unit type of the source, as when a link is converted into a normal link.
 */
public class AddLinkCommand extends AbstractAddWebMLConnectorCommand {

	private ILink newLink;
	/**
	 * Set by canStart and read by canComplete, execute, undo and redo, so canStart must run first.
	 */
	private IMFElement sourceModel;

	public AddLinkCommand(String modelId) {
		super(modelId);
	}

	/**
	 * The source is cached here, and canComplete and execute use it.
	 */
	public boolean canStart() {
		sourceModel = getSourceModel();
		return canStart(sourceModel);
	}

	/**
	 * Pages, master pages and areas start links; a unit only when its type is known and is a link
	 * source.
	 */
	public static boolean canStart(IMFElement sourceModel) {
		// A null source fails every instanceof test and ends false.
		if (sourceModel instanceof IPage || sourceModel instanceof IMasterPage || sourceModel instanceof IArea) {
			return true;
		}
		if (sourceModel instanceof IUnit) {
			IUnitType unitType = UnitHelper.getUnitType(sourceModel);
			return unitType != null && unitType.isLinkSource();
		}
		return false;
	}

	public boolean canComplete() {
		return canComplete(sourceModel, getTargetModel());
	}

	/**
	 * Self-links are rejected. Pages, master pages and areas are always accepted; units when their
	 * type is known and is a link target.
	 */
	public static final boolean canComplete(IMFElement sourceModel, IMFElement targetModel) {
		// This check comes first, so a page linking to itself is refused even though pages are
		// otherwise always accepted.
		if (sourceModel == targetModel) {
			return false;
		}
		if (targetModel instanceof IPage || targetModel instanceof IMasterPage || targetModel instanceof IArea) {
			return true;
		}
		if (targetModel instanceof IUnit) {
			IUnitType unitType = UnitHelper.getUnitType(targetModel);
			return unitType != null && unitType.isLinkTarget();
		}
		return false;
	}

	public void execute() {
		setRootElement(sourceModel.getRootElement());
		IMFElement targetModel = getTargetModel();
		newLink = (ILink) createElement(ILink.class, getModelId());
		// The free id is derived from the source's id. The number in the pair also names the link,
		// so 3 gives "Link3".
		Pair<String, Integer> id = sourceModel.getRootElement().getIdProvider()
				.getFirstFreeId(sourceModel.valueOf("@id"), ILink.class, null, true);
		setAttribute(newLink, "id", id.first);
		setAttribute(newLink, "name", "Link" + id.second);
		// The target is stored only by its id, while the link element itself is a child of the
		// source.
		setAttribute(newLink, "to", targetModel.valueOf("@id"));
		setAttribute(newLink, "type", getLinkType(sourceModel, targetModel));
		setAttribute(newLink, "automaticCoupling", "true");
		// Bendpoints are optional: a link that can't get one is still added, drawn straight.
		try {
			int[] bendpointValues = computeBendpoint();
			if (bendpointValues != null) {
				// The four ints are joined as "sx,sy,tx,ty", the form WebMLConnectionHelper reads
				// back.
				setAttribute(newLink, "gr:bendpoints", StringUtils.join(ArrayUtils.toObject(bendpointValues), ","));
			}
		} catch (Throwable e) {
			// do nothing
		}
		addChild(newLink, sourceModel, null);
		// The model session ends once the link is attached, and the label is built afterwards from
		// the finished link.
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newLink));
		select(newLink);
	}

	/**
	 * From an operation unit "transport"; towards an operation unit, or to a content unit of the
	 * same top-level page, the default of the source's unit type; else "normal".
	 */
	private static String getLinkType(IMFElement sourceModel, IMFElement targetModel) {
		// Only a unit with a resolvable type can get a special type. Pages, master pages, areas
		// and units of unknown type always produce "normal".
		IUnitType unitType = sourceModel instanceof IUnit ? UnitHelper.getUnitType(sourceModel) : null;
		String type = "";
		if (unitType != null) {
			if (sourceModel instanceof IOperationUnit) {
				type = "transport";
			} else if (targetModel instanceof IOperationUnit) {
				type = unitType.getDefaultTowardsOperationLinkType();
			} else if (targetModel instanceof IContentUnit) {
				IAbstractPage page = WebModelHelper.getTopLevelAbstractPage(sourceModel);
				if (page != null && page == WebModelHelper.getTopLevelAbstractPage(targetModel)) {
					// Two content units on the same top-level page take the intra-page default of
					// the source's type. Units on different pages, or with no top-level page,
					// leave the type empty, which becomes "normal".
					type = unitType.getDefaultIntraPageLinkType();
				}
			}
		}
		// An empty default from the unit type also falls back to "normal".
		return StringUtils.isEmpty(type) ? "normal" : type;
	}

	public void undo() {
		delete(newLink);
		endOperationSession();
		// Focus returns to the source, because the link is gone.
		select(sourceModel);
	}

	public void redo() {
		addChild(newLink, sourceModel, null);
		endOperationSession();
		select(newLink);
	}

	@Override
	protected GraphicalEditPart getSourceForBendpoints() {
		// The command's own source and target edit parts are the ends used for bendpoints.
		return getSource();
	}

	@Override
	protected GraphicalEditPart getTargetForBendpoints() {
		return getTarget();
	}

}
