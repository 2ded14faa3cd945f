/*
 * Supplies the property-sheet commands and the per-type property sets for units. getCommand turns
 * edits of the landmark, home and default flags into model commands and passes every other
 * property to the superclass. getPluginUnitTypePropertySet asks UnitHelper for the unit property
 * holder that the selected models share. It reuses one property set per unit type and
 * content/operation kind, building each on first request. When there is no common unit type, it
 * falls back to one of two lazily built sets that have no type.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.commands.SetLandmarkCommand;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

@SuppressWarnings("restriction")
public class UnitPropertySection extends
		AbstractPluginUnitPropertySection<IUnitType> {

	/**
	 * Cache of property sets for content units, keyed by unit type and filled by
	 * getUnitTypePropertySet. It is kept apart from operationPropertySets because the controls a
	 * set builds depend on the content flag.
	 */
	private Map<IUnitType, AbstractPluginUnitTypePropertySet<IUnitType>> contentPropertySets = Collections
			.synchronizedMap(new HashMap<IUnitType, AbstractPluginUnitTypePropertySet<IUnitType>>());
	private Map<IUnitType, AbstractPluginUnitTypePropertySet<IUnitType>> operationPropertySets = Collections
			.synchronizedMap(new HashMap<IUnitType, AbstractPluginUnitTypePropertySet<IUnitType>>());

	/**
	 * Fallback set with a null unit type for content selections that have no common unit type; it
	 * is built on first use and then reused.
	 */
	private UnitTypePropertySet emptyContentPropertySet;

	/**
	 * Counterpart of emptyContentPropertySet, used when the flag is false or unknown.
	 */
	private UnitTypePropertySet emptyOperationPropertySet;

	public UnitPropertySection() {
		super();
	}
	
	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		IUnit unit = (IUnit) model;
		// A null model produces no command.
		if(unit == null){
			return null;
		}
		if ("landmark".equals(propertyId)) {
			String unitId = unit.valueOf("@id"); //$NON-NLS-1$
			// The value must be a non-null Boolean here, otherwise unboxing fails.
			boolean valueToSet = (Boolean) value;
			return new SetLandmarkCommand(unit,
					valueToSet, unitId, unit.getModelId(), getEditPartViewer());
		} else if ("home".equals(propertyId)) { //$NON-NLS-1$
			// Checking home stores this unit's id as homePage on the enclosing SiteView;
			// unchecking stores null, which clears it.
			String unitId = ((Boolean) value).booleanValue() ? unit.valueOf("@id") : null; //$NON-NLS-1$
			return new SetAttributeCommand(unit.selectSingleElement("ancestor::SiteView"), "homePage", unitId, unit.getModelId(), //$NON-NLS-1$ //$NON-NLS-2$
					getEditPartViewer());
		} else if ("default".equals(propertyId)) { //$NON-NLS-1$
			String unitId = ((Boolean) value).booleanValue() ? unit.valueOf("@id") : null; //$NON-NLS-1$
			// The target is the unit's grandparent, or one level higher when that grandparent is
			// an operation group. For example, a unit whose grandparent is a group inside an area
			// sets the attributes on the area.
			IMFElement affectedElement = unit.getParentElement().getParentElement();
			if(affectedElement instanceof IOperationGroup){
				affectedElement = affectedElement.getParentElement();
			}
			// defaultPage receives the unit id, or null when unchecked, and defaultArea always
			// receives null.
			Command cmd = new SetAttributePairCommand(
					affectedElement,
					"defaultPage", "defaultArea", unitId, null, unit.getModelId(), getEditPartViewer()); //$NON-NLS-1$ //$NON-NLS-2$
			cmd.setLabel("Change Default Page");
			return cmd;
		}
 else {			
			return super.getCommand(propertyId, unit, value, isSingleModel);
		}
	}

	@Override
	protected AbstractPluginUnitTypePropertySet<IUnitType> getPluginUnitTypePropertySet(List<IMFElement> models) {
		Pair<IUnitPropertyHolder, Boolean> pair = UnitHelper.getCommonUnitPropertyHolder(models);
		// A null pair leaves both holder and flag null, which leads to the operation fallback
		// below.
		IUnitPropertyHolder unitPropertyHolder = pair != null ? pair.first : null;
		Boolean flag = pair != null ? pair.second : null;
		if (unitPropertyHolder instanceof IUnitType && flag != null) {
			IUnitType unitType = (IUnitType) unitPropertyHolder;
			return getUnitTypePropertySet(unitType, flag);
		} else {
			// A null flag counts as false and so selects the operation fallback.
			boolean contentUnit = flag != null && flag;
			if (contentUnit) {
				if (emptyContentPropertySet == null) {
					emptyContentPropertySet = new UnitTypePropertySet(null, contentUnit, getMainComposite(), this);
				}
				return emptyContentPropertySet;
			} else {
				if (emptyOperationPropertySet == null) {
					emptyOperationPropertySet = new UnitTypePropertySet(null, contentUnit, getMainComposite(), this);
				}
				return emptyOperationPropertySet;
			}
		}
	}

	private AbstractPluginUnitTypePropertySet<IUnitType> getUnitTypePropertySet(IUnitType unitType, boolean contentUnit) {
		Map<IUnitType, AbstractPluginUnitTypePropertySet<IUnitType>> propertySets = contentUnit ? contentPropertySets
				: operationPropertySets;
		// Each set is built once per unit type and kind, then returned again on later selections.
		AbstractPluginUnitTypePropertySet<IUnitType> propertySet = propertySets.get(unitType);
		if (propertySet == null) {
			propertySet = new UnitTypePropertySet(unitType, contentUnit, getMainComposite(), this);
			propertySets.put(unitType, propertySet);
		}
		return propertySet;
	}

	protected String getHelpContextId(IMFElement model) {
		IUnit unit = (IUnit) model;
		IUnitType unitType = UnitHelper.getUnitType(unit);
		// Without a resolvable unit type, an empty context id is returned.
		if(unitType != null){
			// For example, a unit type named Foo gives com.cyderex.ide.ui.units.Foo.
			return "com.cyderex.ide.ui.units." +unitType.getName();
		}
		
		return ""; //TODO -> fornire id del contesto per l'unit per caricare in automatico.
	}

}
