/*
 * Parses, checks and rewrites selection expressions: strings that combine condition ids with AND,
 * OR, brackets, NOT( and the IFNULLTRUE( and IFNULLFALSE( wrappers. tokenize splits such a string,
 * isReservedWord tells keywords from id references, and every other method builds on that pair.
 * Validity is judged against the ids of the KeyCondition, AttributesCondition and
 * RelationshipRoleCondition elements under a selector. All members are static and hold no state.
 */
package com.cyderex.ide.units.core;

import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SelectionExpressionHelper {

	public static final String BRACKET_OPEN = "(";
	public static final String BRACKET_CLOSE = ")";
	public static final String IMPLIED_TRUE = "IFNULLTRUE";
	public static final String IMPLIED_FALSE = "IFNULLFALSE";
	public static final String IMPLIED_TRUE_BR = "IFNULLTRUE(";
	public static final String IMPLIED_FALSE_BR = "IFNULLFALSE(";
	public static final String NOT = "NOT";
	public static final String BRACKET_NOT_OPEN = "NOT(";
	public static final String OP_AND = "AND";
	public static final String OP_OR = "OR";

	/**
	 * A bare NOT, IFNULLTRUE or IFNULLFALSE is not reserved, because tokenize fuses them with a
	 * following bracket; unfused, such a word is taken as an id.
	 */
	public static final boolean isReservedWord(final String word) {
		if (IMPLIED_TRUE_BR.equals(word) || IMPLIED_FALSE_BR.equals(word)
				|| OP_AND.equals(word) || OP_OR.equals(word)
				|| BRACKET_OPEN.equals(word) || BRACKET_NOT_OPEN.equals(word)
				|| BRACKET_CLOSE.equals(word)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pads each bracket with spaces, fuses a keyword with a bracket that was written directly
	 * after it, then splits on whitespace. Example: "NOT(a AND b)" becomes "NOT( a AND b ) ",
	 * giving NOT(, a, AND, b and ). "NOT (a)" written with a space ends up with two spaces before
	 * the bracket, so NOT and ( stay separate tokens. Null input yields null.
	 */
	public static final String[] tokenize(String input) {
		input = StringUtils.replace(input, BRACKET_OPEN, " " + BRACKET_OPEN
				+ " ");
		input = StringUtils.replace(input, BRACKET_CLOSE, " " + BRACKET_CLOSE
				+ " ");
		input = StringUtils.replace(input, NOT + " " + BRACKET_OPEN,
				BRACKET_NOT_OPEN);

		input = StringUtils.replace(input, IMPLIED_TRUE + " "
				+ BRACKET_OPEN, IMPLIED_TRUE_BR);
		input = StringUtils.replace(input, IMPLIED_FALSE + " "
				+ BRACKET_OPEN, IMPLIED_FALSE_BR);
		return StringUtils.split(input);
	}

	/**
	 * A Set, so duplicate ids collapse into one.
	 */
	public static final Set<String> getAvailableIdRefs(final IMFElement selector) {
		final Set<String> availableIdRefs = new HashSet<String>();
		for (final IMFElement child : selector
				.selectElements("KeyCondition | AttributesCondition | RelationshipRoleCondition")) {
			availableIdRefs.add(child.valueOf("@id"));
		}
		return availableIdRefs;
	}

	public static final boolean isValidConditionIdRef(
			final IMFElement selector, final String idRef) {
		if (idRef == null || idRef.equals("")) {
			return false;
		}
		final Set<String> availableIdRefs = getAvailableIdRefs(selector);
		return availableIdRefs.contains(idRef);
	}

	/**
	 * Checks each token against its successor and tracks bracket depth, stopping at the first rule
	 * broken. With conditions a and b, "a AND (b)" passes and ends at depth 0, while "a AND" fails
	 * because AND is the last token. An empty string gives no tokens and is valid.
	 */
	public static final boolean isValidExpression(final IMFElement selector,
			final String xmlAttrValue) {
		boolean res = true;

		final Set<String> availableIdRefs = getAvailableIdRefs(selector);
		final String[] ss = tokenize(xmlAttrValue);
		int brCnt = 0;
		for (int i = 0; res && i < ss.length; i++) {
			final String s1 = ss[i];
			// Any token that is not a keyword, a bare NOT included, must be one of the available
			// ids.
			final boolean s1IsIdRef = !isReservedWord(s1);

			// each idRef must be available
			if (s1IsIdRef && !availableIdRefs.contains(s1)) {
				res = false;
				break;
			}

			// no AND_OP, OR_OP, BRACKET_CLOSE allowed as first token
			if (i == 0 && ArrayUtils.contains(new String[] { OP_AND, OP_OR,
					BRACKET_CLOSE }, s1)) {
				res = false;
				break;
			}

			if (i < ss.length - 1) {
				final String s2 = ss[i + 1];
				final boolean s2IsIdRef = !isReservedWord(s2);

				// BRACKET_OPEN, BRACKET_NOT_OPEN, OR_OP or AND_OP must be followed by:
				// 1. idRef
				// 2. BRACKET_OPEN, BRACKET_NOT_OPEN, IMPLIED_TRUE_BR, IMPLIED_FALSE_BR
				if (BRACKET_OPEN.equals(s1) || BRACKET_NOT_OPEN.equals(s1)
						|| OP_AND.equals(s1) || OP_OR.equals(s1)) {
					if (s2IsIdRef
							|| ArrayUtils.contains(new String[] { BRACKET_OPEN,
									BRACKET_NOT_OPEN, IMPLIED_TRUE_BR,
									IMPLIED_FALSE_BR }, s2)) {
						// no error
					} else {
						// error
						res = false;
						break;
					}
				}
				// BRACKET_CLOSE must be followed by
				// 1. BRACKET_CLOSE
				// 2. OR_OP
				// 3. AND_OP
				else if (BRACKET_CLOSE.equals(s1)) {
					if (ArrayUtils.contains(new String[] { BRACKET_CLOSE,
							OP_AND, OP_OR }, s2)) {
						// no error
					} else {
						// error
						res = false;
						break;
					}
				}
				// IMPLIED_TRUE_BR or IMPLIED_FALSE_BR must be followed by
				// 1. idRef
				else if (IMPLIED_TRUE_BR.equals(s1)
						|| IMPLIED_FALSE_BR.equals(s1)) {
					if (s2IsIdRef) {
						// no error
					} else {
						// error
						res = false;
						break;
					}
				}
				// idRef must be followed by
				// 1. OR_OP
				// 2. AND_OP
				// 3. BRACKET_CLOSE
				else {
					if (s1IsIdRef
							&& !ArrayUtils.contains(new String[] { OP_AND,
									OP_OR, BRACKET_CLOSE }, s2)) {
						// error
						res = false;
						break;
					}
				}
			}
			// single token
			else if (i == 0) {
				// no AND_OP, OR_OP, BRACKET_CLOSE allowed
				if (ArrayUtils.contains(new String[] { OP_AND, OP_OR,
						BRACKET_CLOSE }, s1)) {
					// error
					res = false;
					break;
				}
			}
			// last token
			else if (i == ss.length - 1) {
				// no AND_OP, OR_OP, BRACKET_OPEN, IMPLIED_TRUE_BR,
				// IMPLIED_FALSE_BR allowed
				if (ArrayUtils.contains(new String[] { OP_AND, OP_OR,
						BRACKET_OPEN, IMPLIED_TRUE_BR, IMPLIED_FALSE_BR }, s1)) {
					// error
					res = false;
					break;
				}
			}

			// NOT(, IFNULLTRUE( and IFNULLFALSE( each open one level, and a plain ")" closes it.
			// The running total may never drop below zero, and the final total must be zero.
			if (ArrayUtils.contains(new String[] { BRACKET_OPEN,
					BRACKET_NOT_OPEN, IMPLIED_TRUE_BR, IMPLIED_FALSE_BR }, s1)) {
				brCnt++;
			} else if (ArrayUtils.contains(new String[] { BRACKET_CLOSE }, s1)) {
				brCnt--;
				if (brCnt < 0) {
					res = false;
					break;
				}
			}
		}

		// open brackets and closed brackets must match
		if (brCnt != 0) {
			res = false;
		}

		return res;
	}

	/**
	 * Returns the list of condition ids in the expression
	 */
	public static final List<String> getConditionIds(final String xmlAttrValue) {
		// Keeps token order and repeats: "a OR a" yields [a, a].
		final List<String> res = new ArrayList<String>();
		final String[] ss = tokenize(xmlAttrValue);
		for (final String s : ss) {
			if (!isReservedWord(s)) {
				res.add(s);
			}
		}
		return res;
	}

	public interface IConditionIdContentProvider {
		String getIdContent(IMFElement idContainer);
	}

	/** IConditionIdContentProvider can not return null */
	public static final String getContent(final IMFElement selector,
			final String xmlAttrValue,
			final IConditionIdContentProvider conditionIdContentProvider) {
		// Starts with "$" and appends "$" after each token. With a mapped to "x" and b not found
		// under the selector, "a AND b" gives "$x$AND$b$"; keywords and unresolved ids are copied
		// as they are.
		final StringBuffer sb = new StringBuffer("$");

		final String[] ss = tokenize(xmlAttrValue);
		for (final String s : ss) {
			String v = s;
			if (!isReservedWord(s)) {
				final IMFElement refElem = selector.getElementById(s);
				if (refElem != null) {
					v = conditionIdContentProvider.getIdContent(refElem);
				}
			}
			sb.append(v + "$");
		}

		return sb.toString();
	}

	/**
	 * Rebuilds the text with no spaces except around AND and OR. A null oldId maps every id,
	 * otherwise only tokens equal to oldId; ids that are missing or mapped to "" stay unchanged.
	 * Example: "(a OR b)" with a to c and a null oldId gives "(c OR b)".
	 */
	public static final String getNewSelectionExpressionIdRefs(
			final String oldSelectionExpression,
			final Map<String, String> oldId2newIdMap, final String oldId) {
		String newValue;
		StringBuffer newValueBuffer = new StringBuffer();
		for (String s : SelectionExpressionHelper
				.tokenize(oldSelectionExpression)) {
			if (!SelectionExpressionHelper.isReservedWord(s)
					&& (oldId == null || oldId.equals(s))) {
				s = StringUtils.defaultIfEmpty(oldId2newIdMap.get(s), s);
			} else if (OP_AND.equals(s) || OP_OR.equals(s)) {
				s = " " + s + " ";
			}
			newValueBuffer.append(s);
		}
		newValue = newValueBuffer.toString().trim();
		return newValue;
	}

	/**
	 * Trims, then takes the text before the first dot: " r1.r2.r3 " gives "r1"; null, blank or
	 * all-dot input gives "".
	 */
	public static final String getMostFarRoleId(final String chain) {
		final String[] ids = StringUtils.split(StringUtils.defaultIfEmpty(
				chain, "").trim(), '.');
		if (ids.length > 0) {
			return ids[0];
		} else {
			return "";
		}
	}

}
