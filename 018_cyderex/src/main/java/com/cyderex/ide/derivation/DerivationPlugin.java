/*
 * Reads derivation queries stored in the "@derivationQuery" attribute of model elements. One token
 * pattern matches either quoted constants or identifiers. getQuery strips the kind prefix and
 * rejects malformed text, and both query methods work on its result. Identifiers that resolve as
 * element ids are either shown by element name or followed recursively to collect dependencies.
 * getDerivedAttributeType reads a free expression instead and combines the types of its attributes
 * and numeric literals.
 */
package com.cyderex.ide.derivation;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.DataModelHelper.AttributeType;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the derivation queries of derived entities, attributes and relationships. A query (after
 * the prefix of its kind) refers to model elements by id: "ent1(as SuperEntity) where ...",
 * "Self.rel1.att2", "sum(Self.rel1.att2)", "Self TO ent2(as TargetEntity)", a quoted constant or
 * an expression over attributes.
 */
public final class DerivationPlugin {

	/**
	 * Identifiers outside quoted constants.
	 */
	private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_#]*");

	/**
	 * Not instantiable; every method is static.
	 */
	private DerivationPlugin() {
	}

	private static String getQuery(IMFElement element) throws DerivationException {
		String query = DataModelHelper.removeQueryPrefix(element.valueOf("@derivationQuery"));
		// quotes must pair up
		if (StringUtils.countMatches(query, "'") % 2 != 0) {
			throw new DerivationException("Unterminated constant in: " + query);
		}
		// Only counts are compared, not nesting: "(a)(" fails, but ")a(" passes because it has one
		// bracket of each kind.
		if (StringUtils.countMatches(query, "(") != StringUtils.countMatches(query, ")")) {
			throw new DerivationException("Unbalanced brackets in: " + query);
		}
		return query;
	}

	/**
	 * The query with every element id replaced by the name of the element.
	 */
	public static String getUserFriendlyDerivationQuery(IMFElement element) throws DerivationException {
		String query = getQuery(element);
		StringBuffer sb = new StringBuffer();
		Matcher m = TOKEN.matcher(query);
		while (m.find()) {
			String token = m.group();
			// Quoted constants are never looked up, and identifiers for which getElementById finds
			// nothing, such as "where" or "Self", stay as typed.
			IMFElement ref = token.startsWith("'") ? null : element.getElementById(token);
			// An element with an empty name keeps its id in the output.
			String name = ref != null ? StringUtils.defaultIfEmpty(ref.valueOf("@name"), token) : token;
			// quoteReplacement stops a '$' or '\' in a name from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(name));
		}
		// Copies the text after the last token, for example a closing ")".
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The ids of the model elements the query refers to, and those their own derivation queries
	 * refer to.
	 */
	public static List<String> getDependencies(IWebMLElement element) throws DerivationException {
		// LinkedHashSet keeps first-seen order and drops ids reached by more than one path.
		Set<String> ids = new LinkedHashSet<String>();
		collectDependencies(element, ids);
		return new ArrayList<String>(ids);
	}

	private static void collectDependencies(IMFElement element, Set<String> ids) throws DerivationException {
		Matcher m = TOKEN.matcher(getQuery(element));
		while (m.find()) {
			String token = m.group();
			IMFElement ref = token.startsWith("'") ? null : element.getElementById(token);
			// ids.add returns false for an id already seen, so each element is followed once and
			// queries that refer to each other in a cycle still end. Only elements with their own
			// query are entered, and a malformed query anywhere along the way makes the whole call
			// throw.
			if (ref != null && ids.add(token) && !"".equals(ref.valueOf("@derivationQuery"))) {
				collectDependencies(ref, ids);
			}
		}
	}

	/**
	 * The type of a calculated attribute with the given expression: a text concatenation or a
	 * text constant gives string; otherwise the widest numeric type of the attributes and numbers
	 * it uses (integer, then float, then decimal); a single attribute gives its own type. An
	 * expression without attributes or numbers has no type (null).
	 */
	public static String getDerivedAttributeType(IAttribute attribute, String expression) throws DerivationException {
		// A null expression becomes empty text, finds no tokens and so gives null.
		String expr = StringUtils.defaultString(expression).trim();
		if (StringUtils.countMatches(expr, "'") % 2 != 0) {
			throw new DerivationException("Unterminated constant in: " + expr);
		}
		// "||" anywhere, or text that both starts and ends with a quote, gives string before any
		// token is read; "'a' || att1" is string.
		if (expr.indexOf("||") != -1 || (expr.startsWith("'") && expr.endsWith("'"))) {
			return AttributeType.STRING.getName();
		}
		List<String> types = new ArrayList<String>();
		// The identifier alternative comes before the number alternative, so digits inside "att2"
		// stay part of the identifier; "12" counts as integer and "1.5" as float.
		Matcher m = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_#]*|\\d+(\\.\\d+)?").matcher(expr);
		while (m.find()) {
			String token = m.group();
			if (Character.isDigit(token.charAt(0))) {
				types.add(token.indexOf('.') != -1 ? AttributeType.FLOAT.getName() : AttributeType.INTEGER.getName());
			} else if (token.startsWith("'")) {
				types.add(AttributeType.STRING.getName());
			} else {
				// Identifiers that are not attributes, such as operators written as words, add no
				// type.
				IMFElement ref = attribute.getElementById(token);
				if (ref instanceof IAttribute) {
					types.add(ref.valueOf("@type"));
				}
			}
		}
		if (types.isEmpty()) {
			return null;
		}
		// A lone token keeps its own type, for example a date attribute, because the mixing check
		// below runs only when there are two or more types.
		if (types.size() == 1) {
			return types.get(0);
		}
		// The type only widens: [integer, float, decimal] goes integer, then float, then decimal;
		// [decimal, float] stays decimal, because float never replaces decimal.
		String result = AttributeType.INTEGER.getName();
		for (String type : types) {
			if (AttributeType.DECIMAL.getName().equals(type)) {
				result = type;
			} else if (AttributeType.FLOAT.getName().equals(type) && !AttributeType.DECIMAL.getName().equals(result)) {
				result = type;
			} else if (!AttributeType.INTEGER.getName().equals(type) && !AttributeType.FLOAT.getName().equals(type)) {
				// Any non-numeric type among several fails; "att1 + 1" with a string att1 throws
				// here.
				throw new DerivationException("The expression mixes a " + type + " value with numbers: " + expr);
			}
		}
		return result;
	}
}
