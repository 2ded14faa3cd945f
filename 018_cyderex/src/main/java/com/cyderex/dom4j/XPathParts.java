/*
 * Splits one XPath location step into an optional trailing predicate string and either a "*"
 * wildcard or a local name. An optional prefix on the name is resolved to a namespace URI through
 * the factory's map. The step is also flagged as complex when it uses positional or malformed
 * predicates or resolves to neither a name nor a wildcard.
 */
package com.cyderex.dom4j;

import com.cyderex.commons.dom.Elements;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Result of the parsing of a single XPath step: local name or star,
 * namespace URI and trailing conditions.
 */
final class XPathParts {
	
	private String localName;
	private String namespaceURI;
	private String conditions;
	private boolean complexConditions;
	private boolean star;
	
	public XPathParts(String parts, FastDocumentFactory docFactory) {
		int squareIndex = parts.indexOf('[');
		// Conditions start at the first '[' and are kept only when the step ends with ']'. For
		// example, "p:item[@id='x']" leaves "p:item" for name parsing and keeps "[@id='x']" as the
		// conditions.
		if (squareIndex != -1 && parts.endsWith("]")) {
			conditions = parts.substring(squareIndex);
			complexConditions = evaluateConditionsComplexity(conditions);
			parts = parts.substring(0, squareIndex);
		}
		String[] tokens = StringUtils.splitPreserveAllTokens(parts, ':');
		// Any other shape, such as an unknown prefix, a missing namespace map or more than one
		// colon, leaves localName null and star false, and isComplex then returns true.
		if (tokens.length == 1) {
			if (Elements.isPrefixOrName(tokens[0])) {
				localName = tokens[0];
			} else if (tokens[0].equals("*")) {
				star = true;
			} 
		} else if (tokens.length == 2 && Elements.isPrefixOrName(tokens[0]) && Elements.isPrefixOrName(tokens[1])) {
			Map namespaceURIs = docFactory.getXPathNamespaceURIs();
			if (namespaceURIs != null) {
				namespaceURI = (String) namespaceURIs.get(tokens[0]);
				if (namespaceURI != null) {
					localName = tokens[1];
				}
			}
		}
	}
	
	/**
	 * Returns true unless the conditions are a sequence of non-empty,
	 * non-positional bracketed predicates.
	 */
	private boolean evaluateConditionsComplexity(String conditions) {
		if(conditions.length() == 0) {
			return true;
		} else {
			String tmp = conditions;
			// Walks the predicates one bracket pair at a time. For example, "[@a][2]" passes the
			// first predicate and returns true on the numeric second. Because the first ']' ends a
			// predicate, nested brackets such as "[a[b]]" leave a stray ']' and are reported
			// complex.
			while(tmp.length() > 0) {
				if(tmp.charAt(0) != '[') {
					return true;
				}
				int index = tmp.indexOf(']');
				if(index == -1) {
					return true;
				}
				String val = tmp.substring(1, index);
				if(val.length() == 0) {
					return true;
				} else if(StringUtils.isNumeric(val)) {
					return true;
				} else if(val.indexOf("position()") != -1) {
					return true;
				} else if(val.indexOf("last()") != -1) {
					return true;
				}
				tmp = tmp.substring(index + 1);
			}
		}
		return false;
	}

	public boolean isComplex() {
		return complexConditions || (!star && localName == null);
	}

	public String getLocalName() {
		return localName;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getConditions() {
		return conditions;
	}

	public boolean isStar() {
		return star;
	}
}
