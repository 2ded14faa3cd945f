/*
 * Normalizes the values of the runtime's contexts, where a value may be a single object, an array
 * or a collection; asObject, asString and the array methods turn them into one shape. Property
 * access looks at Map keys first and uses commons-beanutils otherwise. Every failure is wrapped as
 * an RTXException with the calling service attached. Model type names map to Java classes through
 * a fixed table.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Reads and writes properties of beans and maps (commons-beanutils), and converts the
 * values of the runtime's contexts: a context value may be a single object, an array or a
 * collection.
 */
public final class BeanHelper {

	/**
	 * Keys are lower case and getJavaClass lowercases the name before the lookup, so "Integer" and
	 * "integer" match. "blob" maps to String and "float" to Double.
	 */
	private static final Map JAVA_TYPES = new HashMap();
	static {
		JAVA_TYPES.put("string", String.class);
		JAVA_TYPES.put("text", String.class);
		JAVA_TYPES.put("password", String.class);
		JAVA_TYPES.put("url", String.class);
		JAVA_TYPES.put("blob", String.class);
		JAVA_TYPES.put("integer", Integer.class);
		JAVA_TYPES.put("int", Integer.class);
		JAVA_TYPES.put("long", Long.class);
		JAVA_TYPES.put("float", Double.class);
		JAVA_TYPES.put("double", Double.class);
		JAVA_TYPES.put("decimal", java.math.BigDecimal.class);
		JAVA_TYPES.put("boolean", Boolean.class);
		JAVA_TYPES.put("date", java.sql.Date.class);
		JAVA_TYPES.put("time", java.sql.Time.class);
		JAVA_TYPES.put("timestamp", java.sql.Timestamp.class);
	}

	private BeanHelper() {
	}

	public static Object getBeanProperty(Object bean, String property, RTXService service) throws RTXException {
		// A null bean gives null rather than an error.
		if (bean == null) {
			return null;
		}
		try {
			// The containsKey check means a key stored with a null value returns null; a Map
			// without the key falls through to PropertyUtils.
			if (bean instanceof Map && ((Map) bean).containsKey(property)) {
				return ((Map) bean).get(property);
			}
			return PropertyUtils.getProperty(bean, property);
		} catch (Exception e) {
			// Any failure, including a missing property, becomes an RTXException with the service
			// attached.
			throw error("Could not read property '" + property + "' of " + bean.getClass().getName(), e, service);
		}
	}

	/**
	 * @return the values of the properties, in the order of the names
	 */
	public static List getBeanProperties(Object bean, List properties, RTXService service) throws RTXException {
		List values = new ArrayList();
		// One read per name; the first failing read aborts the whole list.
		for (int i = 0; i < properties.size(); i++) {
			values.add(getBeanProperty(bean, (String) properties.get(i), service));
		}
		return values;
	}

	public static List getBeanProperties(Object bean, String[] properties, RTXService service) throws RTXException {
		return getBeanProperties(bean, java.util.Arrays.asList(properties), service);
	}

	public static void setBeanProperty(Object bean, String property, Object value, RTXService service)
			throws RTXException {
		try {
			// A Map simply receives the key, while a bean needs a writable property.
			if (bean instanceof Map) {
				((Map) bean).put(property, value);
			} else {
				PropertyUtils.setProperty(bean, property, value);
			}
		} catch (Exception e) {
			throw error("Could not write property '" + property + "' of " + bean.getClass().getName(), e, service);
		}
	}

	/**
	 * @return the readable properties of the bean (name to value), "class" left out
	 */
	public static Map describeBean(Object bean, RTXService service) throws RTXException {
		try {
			// Copied into a new HashMap, so removing "class" changes only the copy.
			Map m = new HashMap(PropertyUtils.describe(bean));
			m.remove("class");
			return m;
		} catch (Exception e) {
			throw error("Could not describe " + bean.getClass().getName(), e, service);
		}
	}

	public static Object newInstance(Class clazz, RTXService service) throws RTXException {
		try {
			// Needs an accessible no-argument constructor; any reflection failure is wrapped.
			return clazz.newInstance();
		} catch (Exception e) {
			throw error("Could not create an instance of " + clazz, e, service);
		}
	}

	/**
	 * @return the class for a type name: a model type ("integer", "date", ...) or a Java class
	 *         name; String when the name is empty or unknown
	 */
	public static Class getJavaClass(String typeName) {
		// A null or empty name gives String.
		if (typeName == null || typeName.length() == 0) {
			return String.class;
		}
		Class c = (Class) JAVA_TYPES.get(typeName.toLowerCase());
		if (c != null) {
			return c;
		}
		try {
			// Otherwise the name is tried as a fully qualified class name, such as
			// "java.util.Date"; an unknown class also gives String.
			return Class.forName(typeName);
		} catch (ClassNotFoundException e) {
			return String.class;
		}
	}

	/**
	 * For each property, the array of its values over the beans.
	 */
	public static List toArrays(List properties, Object[] beans, RTXService service) throws RTXException {
		List arrays = new ArrayList();
		// Works column by column: for properties [a, b] and beans [x, y] the result is [[x.a,
		// y.a], [x.b, y.b]].
		for (int p = 0; p < properties.size(); p++) {
			Object[] values = new Object[beans.length];
			for (int i = 0; i < beans.length; i++) {
				values[i] = getBeanProperty(beans[i], (String) properties.get(p), service);
			}
			arrays.add(values);
		}
		return arrays;
	}

	/**
	 * A context value as a single object: the first element of an array or collection.
	 */
	public static Object asObject(Object value) {
		if (value == null) {
			return null;
		}
		// An empty array or collection counts as no value.
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0 ? null : Array.get(value, 0);
		}
		if (value instanceof Collection) {
			Collection c = (Collection) value;
			// For an unordered collection, the element taken depends on its iteration order.
			return c.isEmpty() ? null : c.iterator().next();
		}
		return value;
	}

	public static String asString(Object value) {
		Object o = asObject(value);
		// Example: ["7", "8"] gives "7", and an empty array gives null.
		return o == null ? null : o.toString();
	}

	/** @return the value's elements; no value gives no elements (an empty array) */
	public static Object[] asObjectArray(Object value) {
		if (value == null) {
			return new Object[0];
		}
		// An Object array is returned as it is, not copied, so changes to the result show in the
		// caller's array.
		if (value instanceof Object[]) {
			return (Object[]) value;
		}
		// Primitive arrays are boxed element by element: int[] {1, 2} gives the Integers 1 and 2.
		if (value.getClass().isArray()) {
			Object[] a = new Object[Array.getLength(value)];
			for (int i = 0; i < a.length; i++) {
				a[i] = Array.get(value, i);
			}
			return a;
		}
		if (value instanceof Collection) {
			return ((Collection) value).toArray();
		}
		// A plain value becomes a one-element array.
		return new Object[] {value};
	}

	public static String[] asStringArray(Object value) {
		Object[] a = asObjectArray(value);
		if (a == null) {
			return null;
		}
		String[] s = new String[a.length];
		for (int i = 0; i < a.length; i++) {
			// null elements stay null rather than becoming "null".
			s[i] = a[i] == null ? null : a[i].toString();
		}
		return s;
	}

	public static boolean isNullOrEmptyString(Object value) {
		// Uses toString, so only null and the empty string count; an empty array's string form is
		// not empty.
		return value == null || value.toString().length() == 0;
	}

	/** @return true for null and for an array without elements (false for other values) */
	public static boolean isNullOrEmptyArray(Object value) {
		// A non-empty array, a collection of any size and a plain value all give false.
		return value == null || value.getClass().isArray() && java.lang.reflect.Array.getLength(value) == 0;
	}

	public static boolean isNullOrEmptyArray(Object[] value) {
		// commons-lang gives true for null or length 0; this overload is chosen when the static
		// type is Object[].
		return ArrayUtils.isEmpty(value);
	}

	/**
	 * After an object of the entity was saved: BLOB attributes stored in files keep the path
	 * relative to the upload directory, so nothing needs to change for them; the call exists
	 * so that the BLOB fields of the saved object are read back through the BLOB service.
	 */
	public static void updateBLOBData(String entityId, Object object, RTXService service) throws RTXException {
		// BLOB attributes are read lazily through BLOBHelper.getRTXBLOBData; no eager update.
	}

	private static RTXException error(String message, Throwable cause, RTXService service) {
		// The service is stored on the exception for whoever handles it.
		RTXException e = new RTXException(message, cause);
		e.setService(service);
		return e;
	}
}
