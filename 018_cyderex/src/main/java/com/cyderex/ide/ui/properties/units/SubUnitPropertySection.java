package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Property section for the SubUnit page.
 * This class supports sub-units defined by plug-ins. To define the property 
 * set on the sub-unit base type or on sub-type, inherit from 
 * {@link SubUnitTypePropertySet} and implement 
 * {@link AbstractPluginUnitTypePropertySet#createPluginPropertyControls(int)}.
 * 
 */
public class SubUnitPropertySection extends AbstractPluginUnitPropertySection<ISubUnitType> {

	/**
	 * Holds one property set per sub-unit type, created on first request and reused for later
	 * selections of the same type.
	 */
	private Map<ISubUnitType, AbstractPluginUnitTypePropertySet<ISubUnitType>> propertySets = 
		Collections.synchronizedMap(new HashMap<ISubUnitType, AbstractPluginUnitTypePropertySet<ISubUnitType>>());
	
	/**
	 * Used when the selection has no common ISubUnitType. It is built once, with a null type, on
	 * first need.
	 */
	private SubUnitTypePropertySet emptyPropertySet;

	/** 
	 * {@inheritDoc}
	 * @see com.cyderex.ide.ui.properties.units.AbstractPluginUnitPropertySection#getPluginUnitTypePropertySet(java.util.List)
	 */
	@Override
	protected AbstractPluginUnitTypePropertySet<ISubUnitType> getPluginUnitTypePropertySet(List<IMFElement> models) {
		Pair<IUnitPropertyHolder, Boolean> pair = UnitHelper.getCommonUnitPropertyHolder(models);
		// A null pair leads to the empty property set, the same as a holder that is not a sub-unit
		// type.
		IUnitPropertyHolder unitPropertyHolder = pair!=null?pair.first:null;
		if (unitPropertyHolder instanceof ISubUnitType){
			ISubUnitType subUnitType = (ISubUnitType)unitPropertyHolder;
			return getSubUnitTypePropertySet(subUnitType);
		} else {
			if (this.emptyPropertySet==null)
				this.emptyPropertySet = new SubUnitTypePropertySet(null, getMainComposite(), this);
			return this.emptyPropertySet;
		}
	}

	private AbstractPluginUnitTypePropertySet<ISubUnitType> getSubUnitTypePropertySet(ISubUnitType subUnitType){
		AbstractPluginUnitTypePropertySet<ISubUnitType> propertySet = propertySets.get(subUnitType);
		if(propertySet==null) { 
			propertySet = new SubUnitTypePropertySet(subUnitType,getMainComposite(), this);
			propertySets.put(subUnitType, propertySet);
		}
		return propertySet;
	}

	@Override
	protected String getHelpContextId(IMFElement model) {
    	// Slashes in the name path become underscores. For example, "A/B" gives
    	// "com.cyderex.ide.ui.units.A_B".
    	String path = StringUtils.replace(UnitHelper.getNamePath(model),"/","_");
    	return "com.cyderex.ide.ui.units."+path;
	}

}
