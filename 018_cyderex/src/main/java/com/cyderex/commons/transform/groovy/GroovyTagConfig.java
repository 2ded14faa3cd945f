/*
 * Builds, from a dom4j tag description, the set of known attribute names, the list of required
 * ones and a validator per typed attribute. validateAttributes then checks a tag's attribute map
 * against them. Missing or unknown attributes give warnings, and a value failing its validator
 * gives an error.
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

	private Set supportedAttributes;
	private List requiredAttributes;
	private Map attributeValidators;
	/**
	 * Only "javaIdentifier" is registered; any other type string maps to a null validator, so that
	 * attribute is never value-checked.
	 */
	private static Map VALIDATORS;

	static {
		Map m = new HashMap();
		m.put("javaIdentifier", new JavaIdentifierValidator());
		VALIDATORS = Collections.unmodifiableMap(m);
	}

	public GroovyTagConfig(Element config) {
		supportedAttributes = new HashSet();
		requiredAttributes = new ArrayList();
		attributeValidators = new HashMap();
		if (config != null) {
			// Absolute XPath from the document root, so only Attribute children of a root Tag
			// element are read.
			List attributeElements = config.selectNodes("/Tag/Attribute");
			for (Iterator i = attributeElements.iterator(); i.hasNext();) {
				Element attribute = (Element) i.next();
				String name = attribute.attributeValue("name");
				supportedAttributes.add(name);
				if ("true".equals(attribute.attributeValue("required")))
					requiredAttributes.add(name);
				String type = attribute.attributeValue("type");
				if (!StringUtils.isBlank(type)) {
					IValidator validator = (IValidator) VALIDATORS.get(type);
					attributeValidators.put(name, validator);
				}
			}

		}
	}

	public void validateAttributes(Map attributes,
			GroovyProblemCollector collector) {
		for (Iterator i = requiredAttributes.iterator(); i.hasNext();) {
			String attrName = (String) i.next();
			// A blank value counts as missing.
			if (StringUtils.isBlank((String) attributes.get(attrName)))
				collector.addWarning((new StringBuffer()).append(
						"Missing required attribute ").append(attrName)
						.toString());
		}

		for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
			String attrName = (String) i.next();
			if (!supportedAttributes.contains(attrName))
				collector.addWarning((new StringBuffer())
						.append("Unknown attribute ").append(attrName)
						.toString());
			String value = (String) attributes.get(attrName);
			// Blank values skip validation, which keeps JavaIdentifierValidator from being called
			// on an empty string, where charAt(0) would throw.
			if (!StringUtils.isBlank(value)) {
				IValidator validator = (IValidator) attributeValidators
						.get(attrName);
				if (validator != null && !validator.isValid(value))
					collector.addError((new StringBuffer())
							.append("Invalid value for attribute ").append(
									attrName).toString());
			}
		}

	}

	private static interface IValidator {

		public abstract boolean isValid(String s);
	}

	static final class JavaIdentifierValidator implements IValidator {

		/**
		 * Stricter than Java about the first character because '$' is refused: "_x1" passes, "$x"
		 * and "1x" fail. The value must be non-empty.
		 */
		public boolean isValid(String value) {
			char firstCh = value.charAt(0);
			if (!Character.isJavaIdentifierStart(firstCh) || firstCh == '$')
				return false;
			for (int i = 1; i < value.length(); i++) {
				char ch = value.charAt(i);
				if (!Character.isJavaIdentifierPart(ch))
					return false;
			}

			return true;
		}
	}
}
