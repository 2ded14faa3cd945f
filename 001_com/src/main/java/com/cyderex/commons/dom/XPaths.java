/*
 * Caches compiled XPath objects by expression string, creating each one through the shared factory
 * the first time it is asked for.
 */
package com.cyderex.commons.dom;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.dom4j.XPath;

/**
 * Compiled XPath expressions of the shared {@link FastDocumentFactory}, one per distinct string.
 */
public class XPaths {

	private static final Map XPATH_CACHE = LazyMap.decorate(new HashMap(), new Transformer() {
		public Object transform(Object input) {
			return FastDocumentFactory.getInstance().createXPath((String) input);
		}
	});

	private XPaths() {
	}

	/**
	 * On a miss, LazyMap writes into the HashMap, so even lookups have to be synchronized.
	 */
	public static synchronized XPath getXPath(String expr) {
		return (XPath) XPATH_CACHE.get(expr);
	}

}
