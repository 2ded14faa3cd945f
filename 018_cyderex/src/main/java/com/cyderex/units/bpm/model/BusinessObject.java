/*
 * Builds a read-only model of a business object from a dom4j XML element, resolving entity,
 * attribute and key names through the runtime's ModelService. The constructor reads the object's
 * own attributes, creates one Property per child "Property" element, indexes each under several
 * lookup keys, and then resolves the single key attribute of the mapped entity. Each Property
 * parses its case values in the order given by its caseValueOrder attribute. Both
 * assertMappingIsValid methods let callers confirm that the entity or attribute mapping resolved
 * before relying on it.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class BusinessObject {

    public final String uuid;
    public final String name;
    public final String entityId;
    public final String entityClassName;

    public final String keyAttributeId;
    public final String keyAttributeFieldName;
    public final String keyAttributeType;

    private List properties;
    private Map propertyMap;
    private Map propertyFieldToAttributeFieldMap;

    public BusinessObject(Element boElement, RTXManager rtx) throws RTXException {

        ModelService ms = rtx.getModelService();

        this.uuid = boElement.valueOf("@uuid");
        this.name = boElement.valueOf("@name");
        this.entityId = boElement.attributeValue("entityId", null);
        // Stays null when the element has no entityId attribute, so the ModelService is consulted
        // only for mapped objects.
        this.entityClassName = entityId != null ? ms.getEntityClassName(entityId) : null;

        properties = new ArrayList();
        propertyMap = new HashMap();
        propertyFieldToAttributeFieldMap = new HashMap();

        // Each property is stored under its own uuid, under the qualified form "boUuid.propUuid"
        // (for example "b1.p1"), and under its attribute field name when it is mapped; a later
        // property with the same key replaces the earlier entry.
        Iterator iterator = boElement.elementIterator("Property");
        while( iterator.hasNext() ) {
            Property property = new Property(this, (Element) iterator.next(), ms);
            properties.add(property);
            propertyMap.put(property.uuid, property);
            propertyMap.put(new StringBuffer(String.valueOf(uuid)).append(".").append(property.uuid).toString(), property);
            if( property.attributeId != null )
                propertyMap.put(property.attributeFieldName, property);
            // The stored value is null for unmapped properties, so getAttributeFieldName returns
            // null both for an unknown field and for an unmapped one.
            propertyFieldToAttributeFieldMap.put(property.fieldName, property.attributeFieldName);
        }
        // Wrapped only after filling so that callers of getProperties cannot change the list.
        properties = ListUtils.unmodifiableList(properties);

        if( entityId != null ) {

            // Exactly one key attribute is accepted: none raises a missing-key error, and more
            // than one is rejected as a composite key.
            List keyAttributes = ms.getKeyAttributeIds(entityId);

            if( keyAttributes == null || keyAttributes.isEmpty() )
                throw new RTXException(new StringBuffer("Missing key attribute required by the business object based parameter '").append(this).append("'").toString());

            if( keyAttributes.size() > 1 )
                throw new RTXException(new StringBuffer("Unsupported composite key on entity of businedd object '").append(this).append("'").toString());

            keyAttributeId = (String) keyAttributes.get(0);
            keyAttributeFieldName = ms.getAttributeFieldName(keyAttributeId);
            keyAttributeType = ms.getAttributeProperty(keyAttributeId, "type");

        } else {
            // The key fields are final, so they must be assigned in this branch too; unmapped
            // objects keep them null.
            keyAttributeId = null;
            keyAttributeFieldName = null;
            keyAttributeType = null;
        }
    }

    public List getProperties() {
        return properties;
    }

    public String getAttributeFieldName(String propertyFieldName) {
        return (String) propertyFieldToAttributeFieldMap.get(propertyFieldName);
    }

    /**
     * Accepts any of the keys built in the constructor (uuid, qualified uuid or attribute field
     * name) and throws instead of returning null for an unknown key.
     */
    public Property getProperty(String key) throws RTXException {
        if( !propertyMap.containsKey(key) )
            throw new RTXException(new StringBuffer("Invalid property '").append(key).append("' for the business object '").append(this).append("'").toString());
        return (Property) propertyMap.get(key);
    }

    public String toString() {
        return new StringBuffer(String.valueOf(name)).append("[uuid:").append(uuid).append("][entityId:").append(entityId).append("]").toString();
    }

    /**
     * Passes only when the entity id, its class name and a single key attribute with a field name
     * were all resolved; otherwise it throws with this object's description.
     */
    public void assertMappingIsValid() throws RTXException {

        if( entityClassName == null || entityId == null )
            throw new RTXException(new StringBuffer("Missing mapping table for business object '").append(this).append("'").toString());

        if( keyAttributeId == null || keyAttributeFieldName == null )
            throw new RTXException(new StringBuffer("Missing key attribute mapping for the business object '").append(this).append("'").toString());
    }

    public final class Property {

        public final String uuid;
        public final String name;
        public final String fieldName;
        public final BusinessObject businessObject;
        public final String attributeId;
        public final String attributeFieldName;
        public final String attributeType;
        public final boolean multipleSelection;

        private Map caseValueMap;
        private List caseValues;

        /**
         * The owning business object is passed in explicitly and kept in businessObject for error
         * messages.
         */
        private Property(BusinessObject bo, Element propertyElement, ModelService ms) {

            businessObject = bo;
            this.uuid = propertyElement.valueOf("@uuid");
            this.name = propertyElement.valueOf("@name");
            this.fieldName = ClassHelper.toValidFieldName(name);
            this.attributeId = propertyElement.attributeValue("attributeId", null);

            if( attributeId != null ) {
                attributeFieldName = ms.getAttributeFieldName(attributeId);
                // An attribute whose type is empty or missing is treated as "string".
                attributeType = StringUtils.defaultIfEmpty(ms.getAttributeProperty(attributeId, "type"), "string");
            } else {
                attributeFieldName = null;
                attributeType = null;
            }

            // Only the exact value "multiple" enables multiple selection; a missing or other value
            // leaves it false.
            multipleSelection = "multiple".equals(propertyElement.valueOf("@selectionPolicy"));

            caseValueMap = new HashMap();
            caseValues = new ArrayList();

            // The LinkedHashSet keeps the whitespace-separated order and drops duplicates; uuids
            // of case values absent from that order are appended afterwards in document order. For
            // example, order "c2 c1" with elements c1, c3 and c2 gives c2, c1, c3.
            Set caseValueUUIDs = new LinkedHashSet(Arrays.asList(StringUtils.split(propertyElement.valueOf("@caseValueOrder"))));
            Iterator iterator = propertyElement.elementIterator("CaseValue");
            while( iterator.hasNext() ) {
                Element caseValue = (Element) iterator.next();
                String uuid = caseValue.valueOf("@uuid");
                caseValueMap.put(uuid, caseValue.getText());
                caseValueUUIDs.add(uuid);
            }
            Iterator uuidIterator = caseValueUUIDs.iterator();
            while( uuidIterator.hasNext() )
                caseValues.add(caseValueMap.get(uuidIterator.next()));
        }

        public List getCaseValues() {
            return ListUtils.unmodifiableList(caseValues);
        }

        /**
         * The uuid must be non-null. A qualified id is cut to its last segment, so "p1.c2" looks
         * up "c2"; a dot at position 0 is not treated as a qualifier.
         */
        public String getCaseValue(String uuid) {
            if( uuid.indexOf(".") > 0 )
                uuid = StringUtils.substringAfterLast(uuid, ".");
            return (String) caseValueMap.get(uuid);
        }

        public String toString() {
            return new StringBuffer(String.valueOf(name)).append("[uuid:").append(uuid).append("][attributeId:").append(attributeId).append("]").append(!caseValues.isEmpty() ? (new StringBuffer("[caseValues:").append(caseValues).append("]")).toString() : "").toString();
        }

        /**
         * All three of attributeId, attributeFieldName and attributeType must be set; otherwise it
         * throws naming both the property and its business object.
         */
        public void assertMappingIsValid() throws RTXException {
            if( attributeId == null || attributeFieldName == null || attributeType == null )
                throw new RTXException(new StringBuffer("Missing mapping for property '").append(this).append("' of the business object '").append(businessObject).append("'").toString());
        }
    }
}
