/*
 * Builds tag rules from a dom4j configuration element: its deprecated and body attributes, and
 * each Attribute child's name, required flag and optional type. It then checks a tag's attribute
 * map against those rules, adding warnings for missing required or unknown attributes and errors
 * for values a typed validator rejects. A null element gives a tag with no body, no attributes and
 * no deprecation.
 */
package com.cyderex.commons.transform.groovy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

class GroovyTagConfig {

    private final boolean body;
    private final Set supportedAttributes;
    private final List requiredAttributes;
    private final Map attributeValidators;
    private final boolean deprecated;
    
    public GroovyTagConfig(Element config) {
        boolean body = false;
        Set supportedAttributes = new HashSet();
        List requiredAttributes = new ArrayList();
        Map attributeValidators = new HashMap();
        if (config != null) {
            // valueOf evaluates the XPath "@deprecated", which yields an empty string when the
            // attribute is absent, so only the exact text "true" sets the flag.
            this.deprecated = "true".equals(config.valueOf("@deprecated"));
            for (Iterator i = config.elements("Attribute").iterator(); i.hasNext();) {
                Element attribute = (Element) i.next();
                String name = attribute.attributeValue("name");
                supportedAttributes.add(name);
                if ("true".equals(attribute.attributeValue("required"))) {
                    requiredAttributes.add(name);
                }
                String type = attribute.attributeValue("type");
                if (!StringUtils.isBlank(type)) {
                    // A type with no registered validator maps the name to null, which
                    // validateAttributes treats as no check.
                    IValidator validator = (IValidator)VALIDATORS.get(type);
                    attributeValidators.put(name, validator);
                }
            }
            body = "true".equals(config.attributeValue("body"));
        } else {
            this.deprecated = false;
        }
        this.body = body;
        this.supportedAttributes = Collections.unmodifiableSet(supportedAttributes);
        this.requiredAttributes = Collections.unmodifiableList(requiredAttributes);
        this.attributeValidators = Collections.unmodifiableMap(attributeValidators);
    }

    public boolean isBodySupported() {
        return this.body;
    }
    
    public boolean isDeprecated() {
        return this.deprecated;
    }
    
    @SuppressWarnings("unchecked")
    public void validateAttributes(Map attributes, GroovyProblemCollector collector) {
        // Check for required attributes
        for (Iterator i = this.requiredAttributes.iterator(); i.hasNext();) {
            String attrName = (String) i.next();
            // A blank or absent value counts as missing; values are cast to String, so the map
            // must hold strings.
            if (StringUtils.isBlank((String)attributes.get(attrName))) {
                collector.addWarning("Missing required attribute " + attrName);
            }
        }
        for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
            // Check for unknown attributes
            String attrName = (String) i.next();
            if (!this.supportedAttributes.contains(attrName)) {
                collector.addWarning("Unknown attribute " + attrName);
            }
            // Validate the attribute value
            String value = (String) attributes.get(attrName);
            // Blank values skip validation, so a validator never receives an empty string.
            if (!StringUtils.isBlank(value)) {
                IValidator validator = (IValidator) this.attributeValidators.get(attrName);
                if (validator != null && !validator.isValid(value)) {
                    collector.addError("Invalid value for attribute " + attrName);
                }
            }
        }
    }
    
    private interface IValidator {
        boolean isValid(String value);
    }
    
    static final class JavaIdentifierValidator implements IValidator {
        public boolean isValid(String value) {
            // The value is non-empty here because blank values are filtered out earlier. '$' is
            // rejected as the first character even though Java allows it, so "x1" passes while
            // "1x" and "$a" fail.
            char firstCh = value.charAt(0);
            if (!Character.isJavaIdentifierStart(firstCh) || firstCh == '$') {
                return false;
            }
            for (int i=1; i<value.length(); i++) {
                char ch = value.charAt(i);
                if (!Character.isJavaIdentifierPart(ch)) { return false; }
            }
            return true;
        }
    }
    
    /**
     * Maps a type name from an Attribute element to its validator; only "javaIdentifier" is
     * registered.
     */
    private static Map VALIDATORS;
    
    static { 
        Map validators = new HashMap();
        validators.put("javaIdentifier", new JavaIdentifierValidator());
        VALIDATORS= Collections.unmodifiableMap(validators);
    }
    
}
