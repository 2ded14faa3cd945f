/*
 * Picks a property set for the selected elements based on their common unit property holder. When
 * that holder is a service data provider type, the set comes from a per-type cache, or is built
 * and cached on first use. Otherwise one shared empty set is used. Every set is built on the main
 * composite with this section as its owner.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.ui.properties.units.AbstractPluginUnitPropertySection;
import com.cyderex.ide.ui.properties.units.AbstractPluginUnitTypePropertySet;
import com.cyderex.ide.ui.properties.units.ServiceDataProviderTypePropertySet;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceDataProviderPropertySection
		extends AbstractPluginUnitPropertySection<IServiceDataProviderType> {
	
	/**
	 * Keeps one property set per provider type, so the controls for each type are built once. This
	 * code never removes entries.
	 */
	private Map<IServiceDataProviderType, AbstractPluginUnitTypePropertySet<IServiceDataProviderType>> propertySets = 
			Collections.synchronizedMap( new HashMap<IServiceDataProviderType, AbstractPluginUnitTypePropertySet<IServiceDataProviderType>>() );

	/**
	 * Built lazily on first use, with a null type, and then reused for every selection that has no
	 * service data provider type.
	 */
	private ServiceDataProviderTypePropertySet emptyPropertySet;
	
	
	@Override
	protected AbstractPluginUnitTypePropertySet<IServiceDataProviderType> getPluginUnitTypePropertySet( List<IMFElement> models ) 
	{
		AbstractPluginUnitTypePropertySet<IServiceDataProviderType> result = null;
		Pair<IUnitPropertyHolder, Boolean> pair = UnitHelper.getCommonUnitPropertyHolder( models );
		// A null pair leads to the empty set, as does a holder of any other type.
		IUnitPropertyHolder unitPropertyHolder = pair != null ? pair.first : null;
		if( unitPropertyHolder instanceof IServiceDataProviderType ){
			IServiceDataProviderType serviceDataProviderType = (IServiceDataProviderType)unitPropertyHolder; 
			result = getServiceDataProviderTypePropertySet(serviceDataProviderType);
		} else {
			if(emptyPropertySet == null) {
				emptyPropertySet = new ServiceDataProviderTypePropertySet(null, getMainComposite(), this);
			}
			result = emptyPropertySet;
		}
		return result;
	}

	private AbstractPluginUnitTypePropertySet<IServiceDataProviderType> getServiceDataProviderTypePropertySet( IServiceDataProviderType subUnitType )
	{
		AbstractPluginUnitTypePropertySet<IServiceDataProviderType> propertySet = propertySets.get( subUnitType );

		if( propertySet == null ) {		
			// Created on the first request for this type and returned from the map on later
			// requests.
			propertySet = new ServiceDataProviderTypePropertySet( subUnitType,getMainComposite(),this );
			propertySets.put( subUnitType,propertySet );
		}
		return propertySet;
	}


	/**
	 * Derived from the class name, giving com.cyderex.ide.ui.ServiceDataProviderPropertySection;
	 * renaming the class changes the help id.
	 */
	@Override
	protected String getHelpContextId( IMFElement model ) {
		return "com.cyderex.ide.ui."+this.getClass().getSimpleName();
	}
}
