/*
 * Holds the layout chosen for one element: its layout type, unit type, layout path, parameter
 * values and context element. addParameters fills only empty parameter slots. normalizeParameters
 * reshapes the parameters to exactly the declared names, fills in declared defaults, and keeps the
 * declarations for getParameterDeclarations. The type also selects the element attribute name and
 * the conditional layout QName.
 */
package com.cyderex.generator.helpers;

import com.cyderex.generator.helpers.LayoutFinder.LayoutType;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;

public class LayoutInfo {

	/**
	 * Qualified names in the layout namespace. getConditionalLayoutQName picks one of them from
	 * the type.
	 */
	public static final QName COND_ATTR_QNAME = QName.get("ConditionalAttributeLayout", LayoutFinder.LAYOUT_NS);
	public static final QName COND_FIELD_QNAME = QName.get("ConditionalFieldLayout", LayoutFinder.LAYOUT_NS);
	public static final QName COND_LINK_QNAME = QName.get("ConditionalLinkLayout", LayoutFinder.LAYOUT_NS);

	private LayoutType type;
	private String unitType;
	/**
	 * Starts empty, and toString returns it, so an unset path prints as an empty string.
	 */
	private String path = "";
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Null until normalizeParameters is called.
	 */
	private Map<String, Map<String, String>> declarations;
	private Element contextElem;

	public LayoutInfo(LayoutType type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public void setUnitType(String unitType) {
		this.unitType = unitType;
	}
	
	public void setContextElement(Element contextElem) {
		this.contextElem = contextElem;
	}
	
	public Element getContextElement() {
		return this.contextElem;
	}
	
	/**
	 * Return a mapping of parameters for custom units layouts.
	 * 
	 * @return A map of parameters (name, value) pairs.
	 */
	public Map<String, String> getParameters() {
		return params;
	}
	
	public void setParameters(Map<String, String> params) {
		// Keeps the given map itself, so later addParameters calls also change the caller's map.
		this.params = params;
	}
	
	/** Add parameter values that are not already set.
	 * @param newParams parameter (name, value) pairs. A non-empty value is added only if the
	 * current value of that parameter is empty.
	 */
	public void addParameters(Map<String, String> newParams) {
		for (Entry<String, String> newParamEntry : newParams.entrySet()) {
			String key = newParamEntry.getKey();
			String newValue = newParamEntry.getValue();
			// Example: params {a=""} with newParams {a="x", b=""} sets a to "x" and does not add
			// b, because empty new values are skipped.
			if(! StringUtils.isEmpty(newValue) && StringUtils.isEmpty(params.get(key))) {
				params.put(key, newValue);
			}
		}
	}
	
	/**
	 * Example: declarations {size={default=10}, mode={default=list}} with params {size=20,
	 * extra=1} yield {size=20, mode=list}. Undeclared names are dropped, and empty or missing
	 * values take the declared default.
	 */
	public void normalizeParameters(Map<String, Map<String, String>> declarations) {
		this.declarations = declarations;
		Map<String, String> newParams = new HashMap<String, String>();
		for (Map.Entry<String, Map<String, String>> declaration : declarations.entrySet()) {
			String name = declaration.getKey();
			newParams.put(name, StringUtils.defaultIfEmpty(params.get(name),
				declarations.get(name).get("default")));
		}
		this.params = newParams;
	}
	
	public LayoutType getType() {
		return type;
	}

	public String getUnitType() {
		return unitType;
	}

	public String getAttributeName() {
		// Example: type FIELD gives "fieldLayout".
		return type.name().toLowerCase() + "Layout";
	}
	
	public QName getConditionalLayoutQName() {
		if (type.equals(LayoutType.ATTRIBUTE)) {
			return COND_ATTR_QNAME;
		} else if (type.equals(LayoutType.FIELD)) {
			return COND_FIELD_QNAME;
		} else if (type.equals(LayoutType.LINK)) {
			return COND_LINK_QNAME;
		}
		// Any type other than attribute, field or link has no conditional layout name.
		return null;
	}
	
	/**
	 * @return a map of parameter declarations (name, values) pairs.
	 */
	public Map<String, Map<String, String>> getParameterDeclarations() {
		return this.declarations;
	}
	
	@Override
	public String toString() {
		return path;
	}
}
