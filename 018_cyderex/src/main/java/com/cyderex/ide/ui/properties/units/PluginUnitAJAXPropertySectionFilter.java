/*
 * Decides whether the AJAX property section applies to a selected element. It returns false
 * whenever the AJAX plugin is disabled. A sub-unit passes only if its sub-unit type enables AJAX
 * events, autocomplete or upload, and any other element passes only if it is a content unit.
 * areHomogeneous reports every pair of models as homogeneous.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.properties.AJAXPropertyHelper;
import com.cyderex.ide.ui.properties.WebMLBulkPropertySectionFilter;
import com.cyderex.ide.units.core.ISubUnitType;

/**
 * Filter for ajax plugin units.
 *
 */
public class PluginUnitAJAXPropertySectionFilter extends WebMLBulkPropertySectionFilter {

    @Override
    protected boolean areHomogeneous(IMFElement lastModel, IMFElement model, ISectionDescriptor descriptor) {
        return true;
    }

    @Override
    public boolean evaluateModel(IMFElement model) {
        if (!AJAXPropertyHelper.isAJAXPluginEnabled()) {
            return false;
        }
        
        if (model instanceof ISubUnit) {
            ISubUnitType subUnitType = UnitHelper.getSubUnitType((ISubUnit) model);
            // A sub-unit whose type cannot be resolved never gets the section.
            if (subUnitType == null) {
                return false;
            }

            return (subUnitType.isEnableAjaxEvents()
                || subUnitType.isEnableAjaxAutocomplete()
                || subUnitType.isEnableAjaxUpload());
        } else {
            return model instanceof IContentUnit;
        }
    }
}
