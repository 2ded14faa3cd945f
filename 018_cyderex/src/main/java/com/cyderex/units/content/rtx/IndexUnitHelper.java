package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/**
 * This class provides methods useful for IndexUnit content Services.
 */
@SuppressWarnings( { "unchecked" })
public class IndexUnitHelper {

    /**
     * Unit service parent of this helper
     */
    private final RTXContentUnitService unitService;

    /**
     * logical Name of primary entity of Unit service.
     */
    private final String entityId;

    // entityId names the entity whose key attributes identify the current row.
    public IndexUnitHelper(String entityId, RTXContentUnitService unitService) throws RTXException {
        this.unitService = unitService;
        this.entityId = entityId;
    }

    public Object computeParameterValue(Object unitBean, String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        if (unitBean == null) {
            return null;
        }
        int dataSize = (Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this.unitService);
        if (dataSize > 0) {
            // get the attribute name
            int index = outputParamName.indexOf("[");
            // A name without "[" is read straight as a property of the unit bean.
            if (index == -1) {
                return BeanHelper.getBeanProperty(unitBean, outputParamName, this.unitService);
            }
            ModelService modelService = this.unitService.getManager().getModelService();
            // Skips the "[" and the two characters after it, e.g. "data[].att1" gives "att1".
            String fieldName = outputParamName.substring(index + 3);
            fieldName = modelService.getAttributeFieldName(fieldName);
            // get the data list
            List data = (List) BeanHelper.getBeanProperty(unitBean, "data", this.unitService);
            // get current index
            int currentIndex = getCurrentIndex(data, pageContext);
            // When the current keys match a row, the value comes from that row.
            if (currentIndex != -1) {
                return BeanHelper.getBeanProperty(data.get(currentIndex), fieldName, this.unitService);
            }
            // the current object is not in the list:
            // update the current attributes in pageContext with the first object
            List keyAttributes = modelService.getKeyAttributeIds(this.entityId);
            if (keyAttributes != null && !keyAttributes.isEmpty()) {
                for (Iterator iter = keyAttributes.iterator(); iter.hasNext();) {
                    String attr = (String) iter.next();
                    String value = BeanHelper.asString(BeanHelper.getBeanProperty(data.get(0), modelService.getAttributeFieldName(attr),
                            this.unitService));
                    pageContext.put(new StringBuffer().append(this.unitService.getId()).append(".current.").append(attr).toString(), value);
                }
            }
            return BeanHelper.getBeanProperty(data.get(0), fieldName, this.unitService);
        }
        return null;
    }

    /**
     * Returns the current index of the given entity, according to the values obtained from
     * the page context.
     * 
     * @param data
     *            the Unit Bean data.
     * @param pageContext
     *            the Unit pageContext.
     * @return the current index.
     * @throws RTXException
     *             if an error occurs.
     */
    public int getCurrentIndex(List data, Map pageContext) throws RTXException {
        // Returns -1 when data is empty, when the entity has no key attributes, or when any
        // current key value is missing.
        if (data == null || data.isEmpty()) {
            return -1;
        }
        // get the modelService and the primary entity key attributes
        ModelService ms = this.unitService.getManager().getModelService();
        List keyAttributes = ms.getKeyAttributeIds(this.entityId);
        if (keyAttributes == null || keyAttributes.isEmpty()) {
            return -1;
        }
        // obtain the current key values
        Map currentKeys = new HashMap();
        for (Iterator iter = keyAttributes.iterator(); iter.hasNext();) {
            String attr = (String) iter.next();
            String value = BeanHelper.asString(pageContext.get(new StringBuffer().append(this.unitService.getId()).append(
                    ".current.").append(attr).toString()));
            if (value == null) {
                return -1;
            }
            // Keyed by field name so the values can be compared with row properties. Both sides go
            // through BeanHelper.asString, so a number and its text form compare equal.
            currentKeys.put(ms.getAttributeFieldName(attr), value);
        }
        for (int i = 0; i < data.size(); i++) {
            // look for the correct index
            boolean found = true;
            // A row matches only if every key field equals its current value. The first matching
            // row wins.
            for (Iterator iter1 = currentKeys.keySet().iterator(); iter1.hasNext();) {
                String fieldName = (String) iter1.next();
                Object value = currentKeys.get(fieldName);
                Object fieldValue = BeanHelper.asString(BeanHelper.getBeanProperty(data.get(i), fieldName, this.unitService));
                // ObjectUtils.equals handles nulls, so two null values count as equal.
                if (!ObjectUtils.equals(value, fieldValue)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

}
