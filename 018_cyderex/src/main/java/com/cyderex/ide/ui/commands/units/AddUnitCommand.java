/*
 * A GEF command that inserts one unit of a given type under the single selected element. In a page
 * it can also add a matching layout unit on the grid. canExecute checks that a container exists;
 * execute finds it again, creates and fills the unit, places it and stores the updater's follow-up
 * operations. Undo and redo replay the same elements and operations in mirrored order.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitType;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Adds a unit of one unit type to the selected element: a content unit into its ContentUnits, an
 * operation unit into its OperationUnits (a type that is both goes into the OperationUnits of an
 * element that has no ContentUnits: a site view, area, port, job or operation module). The new unit gets the type's id and name prefixes, the
 * default values of its properties and the preloaded values of its property items; in a page it
 * is placed on the layout grid when autoplacement is on.
 */
public class AddUnitCommand extends AbstractAddPluginUnitCommand {

	protected final IUnitType unitType;
	/**
	 * The selected element at execute time, which undo selects again.
	 */
	protected IMFElement source;
	private IMFElement container;
	private IUnit newUnit;
	private IMFElement gridLocation;
	/**
	 * Non-null only when grid placement succeeded, and undo and redo touch it only then.
	 */
	private IMFElement newLayoutUnit;
	private Pair<List<IMFOperation>, List<IMFOperation>> postOperations;

	public AddUnitCommand(IUnitType unitType) {
		super("webml");
		this.unitType = unitType;
	}

	public boolean canPreExecute() {
		return canExecute();
	}

	public boolean canExecute() {
		if (unitType == null || getSelection() == null || getSelection().size() != 1) {
			return false;
		}
		IMFElement parent = getSingleSelectedModel();
		return parent != null && getContainer(parent) != null;
	}

	private IMFElement getContainer(IMFElement parent) {
		// A content-only type gets ContentUnits or null, and an operation-only type gets
		// OperationUnits. A type that is both prefers ContentUnits and falls back to
		// OperationUnits. A null result makes canExecute false.
		IMFElement contentUnits = unitType.isContent() ? parent.selectSingleElement("ContentUnits") : null;
		return contentUnits != null || !unitType.isOperation() ? contentUnits : parent.selectSingleElement("OperationUnits");
	}

	@Override
	public void execute() {
		source = getSingleSelectedModel();
		setRootElement(source);
		container = getContainer(source);
		// Content or operation follows from where the unit goes, so a type that is both becomes an
		// operation unit when placed in OperationUnits.
		boolean content = container == source.selectSingleElement("ContentUnits");
		MFUpdater updater = source.getRootElement().getModelUpdater();

		newUnit = (IUnit) createGenericElement(content ? IContentUnit.class : IOperationUnit.class,
				unitType.getName(), getModelId());
		setLocation(newUnit, "gr:x", "gr:y");
		Pair<String, Integer> id = source.getRootElement().getIdProvider()
				.getFirstFreeId(source.valueOf("@id"), unitType.getIdPrefix(), null, true);
		setAttribute(newUnit, "id", id.first);
		setAttribute(newUnit, "name", unitType.getNamePrefix() + id.second);
		for (IUnitProperty prop : unitType.getProperties()) {
			String attrName = prop.get("attributeName");
			String defaultValue = prop.get("defaultValue");
			// as for sub-units: a property without attribute or default value sets nothing
			if (!StringUtils.isBlank(attrName) && !StringUtils.isEmpty(defaultValue)) {
				setAttribute(newUnit, attrName, defaultValue);
			}
		}
		addChild(newUnit, container, null);
		fillNewElement(newUnit);

		// Auto-placement applies only to content units added directly to a generic page, and only
		// while the preference is on.
		if (source instanceof IGenericPage && content
				&& WRUIPlugin.getDefault().getPreferenceStore().getBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT")) {
			Pair<IMFElement, IMFElement> placeResult = AutoPlacer.placeOnGrid(newUnit, source);
			gridLocation = placeResult.first;
			newLayoutUnit = placeResult.second;
			if (gridLocation != null && newLayoutUnit != null) {
				addChild(newLayoutUnit, gridLocation, null);
			} else {
				// A partial result is dropped entirely, so undo and redo skip the layout unit.
				newLayoutUnit = null;
			}
		}

		updater.added(newUnit);
		if (newLayoutUnit != null) {
			updater.added(newLayoutUnit);
		}
		// Both additions are reported before update() derives the follow-up operations.
		postOperations = updater.update();
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newUnit));
		directEdit(newUnit);
	}

	@Override
	public void undo() {
		if (postOperations != null) {
			// Follow-ups are reversed first, while both new elements still exist.
			executeOperations(postOperations.second);
		}
		delete(newUnit);
		if (newLayoutUnit != null) {
			delete(newLayoutUnit);
		}
		endOperationSession();
		select(source);
	}

	@Override
	public void redo() {
		// The same unit and layout objects return to the same parents, keeping their ids and
		// attributes.
		addChild(newUnit, container, null);
		if (newLayoutUnit != null) {
			addChild(newLayoutUnit, gridLocation, null);
		}
		if (postOperations != null) {
			executeOperations(postOperations.first);
		}
		endOperationSession();
		select(newUnit);
	}
}
