/*
 * Hands out XPath objects keyed by their expression text. Each one is compiled on its first
 * request through a LazyMap, and the factory's prefix-to-URI map is attached when one exists.
 * Later requests for the same string return the same instance.
 */
package com.cyderex.dom4j;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.dom4j.DocumentFactory;
import org.dom4j.XPath;
import org.dom4j.xpath.DefaultXPath;

/**
 * 
 * XPathCache is a cache for {@link org.dom4j.XPath} instances,
 * created on first request with the namespace URIs of the document factory.
 */
final class XPathCache {
	private DocumentFactory docFactory;
	private Map cache;
	
	public XPathCache(DocumentFactory docFactory) {
		Transformer xpathTransformer = new Transformer() {
			public Object transform(Object o) {
				String expr = (String) o;
				DefaultXPath xpath = new DefaultXPath(expr);
				Map nsURIs = XPathCache.this.docFactory.getXPathNamespaceURIs();
				// When the factory has no namespace map, the XPath is left without any prefix
				// bindings.
				if (nsURIs != null) {
					xpath.setNamespaceURIs(nsURIs);
				}
				return xpath;
			}
		};
		cache = LazyMap.decorate(new HashMap(), xpathTransformer);
		if(docFactory == null) {
			throw new NullPointerException();
		}
		this.docFactory = docFactory;
	}

	public XPath get(String expr) {
		return (XPath) cache.get(expr);
	}
}
