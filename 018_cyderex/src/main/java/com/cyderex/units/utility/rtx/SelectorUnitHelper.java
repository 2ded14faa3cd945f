/*
 * Returns an output property of a unit bean only when the bean's "dataSize" property is above
 * zero, and null for a null bean or a zero or negative size, so empty results yield no value.
 */
package com.cyderex.units.utility.rtx;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;

import java.util.Map;

public class SelectorUnitHelper {
    private RTXContentUnitService unitService;
    
    public SelectorUnitHelper(RTXContentUnitService unitService) throws RTXException {
        this.unitService = unitService;
    }
    
    public Object computeParameterValue(Object unitBean,
            String outputParamName, Map localContext, Map sessionContext)
            throws RTXException {
        if(unitBean == null) {
            return null;
        }
    
        // The cast needs "dataSize" to be an Integer: a null value throws NullPointerException on
        // intValue, and any other type throws ClassCastException.
        int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", unitService)).intValue();
        if(dataSize > 0) {
            return BeanHelper.getBeanProperty(unitBean, outputParamName, unitService);
        }
        return null;
    }
}
