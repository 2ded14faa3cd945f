package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.ui.properties.WebMLBulkPropertySectionFilter;
import com.cyderex.ide.units.core.IUnitType;

/**
 * Filter for appearance plugin units.
 *
 */
public class PluginUnitAppearancePropertySectionFilter extends WebMLBulkPropertySectionFilter {

    @Override
    public boolean evaluateModel(IMFElement model) {
    	IUnitType unitType = UnitHelper.getUnitType(model);

        // safe check
        if (unitType == null || model.getRootElement() == null) {
            return false;
        }
        
        // check that unit type has a custom icon or is not disabled by showUnitContent attribute
        if (!unitType.hasCustomIcon() && "true".equals(model.getRootElement().valueOf("@gr:showUnitContent"))) {
            return false;
        }
        
        return true;
    }
}
