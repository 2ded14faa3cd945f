/*
 * Static naming and type rules: free text becomes a class or field name by splitting it at every
 * character that is not a letter or digit, and a model type name looks up its Java class in a
 * fixed table. The same input always gives the same output.
 */
package com.cyderex.commons.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * Java names and types for the names and types of a model: the generator names the classes and
 * fields of the generated code with these rules, and the runtime and the IDE find them again by
 * the same rules.
 */
public final class ClassHelper {

	/**
	 * Keys are lower case and the lookup is case-sensitive, so "String" finds nothing; blob,
	 * password, text and url all map to java.lang.String, and float maps to java.lang.Double.
	 */
	private static final Map<String, String> JAVA_TYPES = new HashMap<String, String>();

	static {
		JAVA_TYPES.put("blob", "java.lang.String");
		JAVA_TYPES.put("boolean", "java.lang.Boolean");
		JAVA_TYPES.put("date", "java.sql.Date");
		JAVA_TYPES.put("decimal", "java.math.BigDecimal");
		JAVA_TYPES.put("float", "java.lang.Double");
		JAVA_TYPES.put("integer", "java.lang.Integer");
		JAVA_TYPES.put("password", "java.lang.String");
		JAVA_TYPES.put("string", "java.lang.String");
		JAVA_TYPES.put("text", "java.lang.String");
		JAVA_TYPES.put("time", "java.sql.Time");
		JAVA_TYPES.put("timestamp", "java.sql.Timestamp");
		JAVA_TYPES.put("url", "java.lang.String");
	}

	private ClassHelper() {
	}

	/**
	 * Each run of letters and digits becomes a word with its first letter in upper case, and the
	 * words are joined: "order item" and "order_item" give "OrderItem". A name that would start
	 * with a digit gets a leading "_". Null gives "".
	 */
	public static String toValidClassName(String name) {
		StringBuilder result = new StringBuilder();
		if (name != null) {
			boolean newWord = true;
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				// Underscores and other symbols fail isLetterOrDigit and only split words; only
				// the first character of a word is raised and the rest keep their case, so "ORDER
				// item" gives "ORDERItem".
				if (Character.isLetterOrDigit(c) && Character.isJavaIdentifierPart(c)) {
					result.append(newWord ? Character.toUpperCase(c) : c);
					newWord = false;
				} else {
					newWord = true;
				}
			}
		}
		// The check runs on the joined result: "2nd step" gives "2ndStep" and then "_2ndStep"; an
		// empty result stays empty.
		if (result.length() > 0 && !Character.isJavaIdentifierStart(result.charAt(0))) {
			result.insert(0, '_');
		}
		return result.toString();
	}

	/**
	 * The class name of {@link #toValidClassName(String)} with its first letter in lower case:
	 * "Order item" gives "orderItem".
	 */
	public static String toValidFieldName(String name) {
		String className = toValidClassName(name);
		if (className.length() == 0) {
			return className;
		}
		// Lowering "_" changes nothing, so "2nd step" gives "_2ndStep" here too.
		return Character.toLowerCase(className.charAt(0)) + className.substring(1);
	}

	/**
	 * @return the Java class name of a model type ("string", "integer", "date", …), or null for an
	 *         unknown type
	 */
	public static String getJavaType(String type) {
		return JAVA_TYPES.get(type);
	}
}
