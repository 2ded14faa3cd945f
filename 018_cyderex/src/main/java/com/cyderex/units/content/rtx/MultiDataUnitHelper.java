/*
 * Returns a named property of a unit bean only when the bean reports a positive dataSize, and null
 * for a null bean or an empty one.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;

import java.util.Map;

/**
 * This class provides methods useful for multi data Unit Content Service implementations.
 */
public class MultiDataUnitHelper {

    /**
     * Passed to every BeanHelper lookup this helper makes.
     */
    private RTXContentUnitService unitService;

    public MultiDataUnitHelper(RTXContentUnitService unitService) throws RTXException {
        this.unitService = unitService;
    }

    public Object computeParameterValue(Object unitBean, String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        if (unitBean == null) {
            return null;
        }
        // Unboxing throws NullPointerException if the bean's dataSize property is null.
        int dataSize = (Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this.unitService);
        // A dataSize of 0 or less yields null, even if the bean has the requested property.
        if (dataSize > 0) {
            return BeanHelper.getBeanProperty(unitBean, outputParamName, this.unitService);
        }
        return null;
    }

}
