/*
 * Registers the model's parameter types for Groovy scripts, each as a scalar Type and an array
 * Type, and converts incoming values to the Java class of their type. A scalar passes through when
 * it is already of that class, becomes BLOB data for "blob", and is otherwise parsed from its text
 * by LocalizationHelper. An array converts each element with its element type. Inputs become
 * script properties, and outputs are read back from the returned map or from the script.
 */
package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.ConvertException;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.localization.LocalizationHelper;

import groovy.lang.GroovyObject;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameter types of the runtime's Groovy scripts: the data types of the model (string,
 * text, password, url, integer, float, decimal, boolean, date, time, timestamp, blob, object)
 * and their arrays ("integer[]"). Inputs are set as script properties; outputs are the map
 * the script returns, else its properties.
 */
public class RuntimeGroovyParameterAdapter implements IGroovyParameterAdapter {

	/**
	 * Not static, because conversion reads the outer types map and the manager.
	 */
	private final class Type implements IType {
		private final String id;
		private final Class javaType;
		private final Type elementType;

		Type(String id, Class javaType, Type elementType) {
			this.id = id;
			this.javaType = javaType;
			this.elementType = elementType;
		}

		public Class getJavaType() {
			return javaType;
		}

		public String getDescription() {
			return id;
		}

		public boolean isArray() {
			return elementType != null;
		}

		public IType getArrayType() {
			// Only scalar types have an array type, found by the suffixed id. Array types give
			// null, so there are no arrays of arrays.
			return elementType == null ? (IType) types.get(id + ARRAYTYPE_SUFFIX) : null;
		}

		public Object convertTo(Object input) throws ConvertException {
			if (input == null) {
				return null;
			}
			if (elementType != null) {
				// Each element is converted by the element type and stored in an array of that
				// type's Java class: for integer[], the texts "1" and "2" give an Integer[]
				// holding 1 and 2.
				Object[] values = BeanHelper.asObjectArray(input);
				Object array = Array.newInstance(elementType.javaType, values.length);
				for (int i = 0; i < values.length; i++) {
					Array.set(array, i, elementType.convertTo(values[i]));
				}
				return array;
			}
			if (javaType.isInstance(input)) {
				return input;
			}
			if ("blob".equals(id)) {
				return BLOBHelper.getRTXBLOBData(input, manager);
			}
			Object single = BeanHelper.asObject(input);
			if (single == null || javaType.isInstance(single)) {
				return single;
			}
			try {
				// The value's text is parsed as the type id names it. For the string-like types,
				// getTypedValue returns the text itself, and a blank text gives null.
				return LocalizationHelper.getTypedValue(id, single.toString());
			} catch (RTXException e) {
				throw new ConvertException("Cannot convert '" + single + "' to " + id, e);
			}
		}
	}

	private final RTXManager manager;

	private final Map types = new LinkedHashMap();

	/**
	 * @param manager the runtime manager (for BLOB values); may be null where scripts are only
	 *            checked
	 */
	public RuntimeGroovyParameterAdapter(RTXManager manager) {
		this.manager = manager;
		add("string", String.class);
		add("text", String.class);
		add("password", String.class);
		add("url", String.class);
		add("integer", Integer.class);
		// Float parameters are Doubles, which matches what LocalizationHelper parses for float.
		add("float", Double.class);
		add("decimal", java.math.BigDecimal.class);
		add("boolean", Boolean.class);
		add("date", java.sql.Date.class);
		add("time", java.sql.Time.class);
		add("timestamp", java.sql.Timestamp.class);
		add("blob", RTXBLOBData.class);
		add("object", Object.class);
	}

	private void add(String id, Class javaType) {
		Type t = new Type(id, javaType, null);
		types.put(id, t);
		// An empty array instance supplies the array class, such as Integer[] for Integer.
		types.put(id + ARRAYTYPE_SUFFIX, new Type(id + ARRAYTYPE_SUFFIX, Array.newInstance(javaType, 0).getClass(), t));
	}

	public Map getTypes() {
		return Collections.unmodifiableMap(types);
	}

	public IType getType(String typeId) {
		return (IType) types.get(typeId);
	}

	public void setInput(String paramName, Object input, GroovyObject script) {
		script.setProperty(paramName, input);
	}

	public Object getOutput(String outputName, Object result, GroovyObject script) {
		if (result instanceof Map) {
			return ((Map) result).get(outputName);
		}
		return script == null ? null : script.getProperty(outputName);
	}

	public Map getOutputs(Object result, GroovyObject script) {
		return result instanceof Map ? (Map) result : null;
	}
}
