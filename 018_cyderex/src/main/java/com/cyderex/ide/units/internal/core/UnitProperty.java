/*
 * Wraps one property definition element from a unit type configuration; the element's name is the
 * property's type, and the getters read its attributes live. The constructor chooses the attribute
 * used for the label, flags an invalid StringProperty, and pre-compiles an optional IsEnabled
 * Groovy script through the shared registry. isEnabled runs that script against each selected
 * model. Static helpers build lookup tables from IUnitProperty.Type.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.Element;

public class UnitProperty extends AbstractUnitModelElement implements IUnitProperty {

	private Element elem;
	private String label;
	private String isEnabledScriptText;
	private boolean removable; 

	/**
	 * The element name decides which attribute is passed with "label" to the helper: elementName
	 * for SortAttributesProperty, ListProperty and TextProperty, typeAttributeName for
	 * TypeProperty, and attributeName for everything else.
	 */
	public UnitProperty(Element elem, IUnitModel unitModel, IUnitModelElement parent) {
		super(unitModel, parent);
		this.elem = elem;
		String name = elem.getName();
		String attrName = "attributeName";
		if(name.equals("SortAttributesProperty") || name.equals("ListProperty") || name.equals("TextProperty")) {
			attrName = "elementName";
		} else 	if(name.equals("TypeProperty")) {
			attrName = "typeAttributeName";
		}
		label = UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", attrName);
		validate(elem);
		// Null when there is no IsEnabled child or its text is only whitespace. A compile failure
		// below is ignored here, and a later evaluation of the same text lands in isEnabled's
		// catch.
		this.isEnabledScriptText = getScriptText(elem, "IsEnabled");		
		if (isEnabledScriptText != null && !StringUtils.isWhitespace(isEnabledScriptText)) {
			try {
				// pre-compiles the script so that later evaluations reuse it
				GroovyHelper.REGISTRY.getGroovyScript(isEnabledScriptText,
						GroovyHelper.CLASS_LOADER, null);
			} catch (Throwable t) {
			}
		}
		// Only the exact value "true" counts; "TRUE" or a missing attribute gives false.
		removable = "true".equals(elem.attributeValue("removable"));
	}
	
	/**
	 * Looks up the editor count by element name and adds one for a removable property; for
	 * example, a type count of 2 with removable="true" gives 3.
	 */
	public int getExternalEditorsCount() {
		IUnitProperty.Type type = IUnitProperty.TYPES_BY_ELEMENT_NAMES.get(getType());
		int cnt = type.externalEditorsCount;
		if(removable) cnt++;
		return cnt;
	}
	
	/**
	 * Only StringProperty is checked; because get returns "" for a missing attribute, a missing
	 * and an empty attributeName are both flagged.
	 */
	private void validate(Element elem) {
		String type = getType();
		if (type.equals("StringProperty") && get("attributeName").equals(StringUtils.EMPTY)) {
			setErrorStatus("Invalid attribute name: '" + "'" + System.getProperty("line.separator") + elem.asXML());
		}
	}
	public String getLabel() {
		return label;
	}
	
	public String getType() {
		return elem.getName();
	}
	
	public String get(String name) {
		return elem.attributeValue(name, StringUtils.EMPTY);
	}
	
	/**
	 * Text of the first Description child, or the empty string when there is none.
	 */
	public String getDescription() {
		return elem.valueOf("string(Description[1])");
	}
	
	/**
	 * Non-numeric and negative values both become 0; for example, "7" gives 7, "x" gives 0 and
	 * "-3" gives 0.
	 */
	public int getFigureDisplayOrder() {
		String s = elem.attributeValue("figureDisplayOrder", "0");
		int order = NumberUtils.toInt(s, 0);
		return Math.max(order, 0);
	}
	
	/**
	 * Known property types show their label, while unknown element names show themselves.
	 */
	public String toString() {
		if(KNOWN_ELEMENTS.contains(getType())) {
			return getLabel();
		}
		return getType();
	}
	
	/**
	 * Every Type's element name except UNKNOWN's, wrapped as unmodifiable.
	 */
	public static final Set<String> createKnownElements() {
		Set<String> knownElems = new HashSet<String>();
		for(Type type : IUnitProperty.Type.values()) {
			knownElems.add(type.getElementName());
		}
		knownElems.remove(IUnitProperty.Type.UNKNOWN.getElementName());
		return Collections.unmodifiableSet(knownElems);
	}
	
	/**
	 * Unlike createKnownElements, this map includes UNKNOWN.
	 */
	public static final Map<String, IUnitProperty.Type> createTypeMap() {
		Type[] types = IUnitProperty.Type.values();
		Map<String, IUnitProperty.Type> typesByElementNames = new HashMap<String, IUnitProperty.Type>(types.length);
		for(IUnitProperty.Type type : types) {
			typesByElementNames.put(type.getElementName(), type);
		}
		return Collections.unmodifiableMap(typesByElementNames);
	}

	/**
	 * A null or empty selection disables the property; otherwise every model must pass.
	 */
	public boolean isEnabled(final Collection<IMFElement> models) {
		if (models == null || models.isEmpty()) {
			return false;
		}
		boolean isSingleSelection = models.size() == 1;
		for (IMFElement model : models) {
			if (!isEnabled(model, isSingleSelection)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only a script that returns Boolean false disables the property. With no script, with a
	 * non-Boolean result, or when any exception is thrown, the property stays enabled; a null
	 * model disables it.
	 */
	private final boolean isEnabled(final IMFElement model, boolean isSingleSelection) {
		if (model == null) {
			return false;
		} else {
			if (this.isEnabledScriptText != null && !StringUtils.isWhitespace(this.isEnabledScriptText)) {
				try {
					Class<?> script = GroovyHelper.REGISTRY.getGroovyScript(this.isEnabledScriptText,
							GroovyHelper.CLASS_LOADER, null).getScriptClass();
					Binding binding = new Binding();
					// The model is cast to MFElement so the script sees its DOM element; getById
					// turns its argument into a string and resolves it through the model.
					binding.setVariable("element", ((MFElement)model).getDOMElement());
					binding.setVariable("getById", new Closure(script) {
						public Object doCall(Object obj) {
							return model.getElementById(ObjectUtils.toString(obj));
						}
					});
					// A new Script instance for each evaluation keeps each model's binding
					// separate.
					Script scriptObject = InvokerHelper.createScript(script, binding);
					Object result = scriptObject.run();
					if (!(result instanceof Boolean))
						return true;
					return ((Boolean) result).booleanValue();
				} catch (Throwable t) {
					return true;
				}
			}
		}
		return true;
	}
	
	/**
	 * Reads only a direct child with the given tag, and treats empty or whitespace-only text as
	 * absent.
	 */
	private String getScriptText(Element unitElem, String tagName) {
		Element elem = unitElem.element(tagName);
		if (elem == null) {
			return null;
		}
		String text = elem.getText();		
		return StringUtils.isWhitespace(text) ? null : text;
	}
}
