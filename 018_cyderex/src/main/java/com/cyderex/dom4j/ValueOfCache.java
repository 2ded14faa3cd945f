/*
 * Answers Element.valueOf(xpath) requests through a provider that is built once per expression
 * string and kept in a lazily filled map. Attribute shortcuts such as "@id" or "@p:id" are read
 * straight off the element by qualified name. Anything else goes through an XPath created by the
 * document factory, so repeated calls with the same string skip re-analysis.
 */
package com.cyderex.dom4j;

import com.cyderex.commons.dom.Elements;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.XPath;

/**
 * 
 * Detect simple xpath expression used as argument of {@link org.dom4j.Element#valueOf(String)} and optimize the provider of their values.
 */
final class ValueOfCache {
	
	/**
	 * Abstract value provider for the {@link org.dom4j.Element#valueOf(String)} XPath expressions.
	 */
	private static abstract class ValueOfProvider {
		/**
		 * Returns the value for elem. The attribute providers pass "" as the default for an absent
		 * attribute, which matches what XPath string evaluation gives for an empty node set.
		 */
		public abstract String get(Element elem);
	}
	
	/**
	 * Value provider for the given local attribute.
	 */
	private static class LocalAttributeProvider extends ValueOfProvider {
		
		private QName qName;

		public LocalAttributeProvider(String localName) {
			qName = QName.get(localName, Namespace.NO_NAMESPACE);
		}
		
		public String get(Element elem) {
			return elem.attributeValue(qName, "");
		}
	}

	/**
	 * Value provider for the given qualified attribute.
	 */
	private static class QualifiedAttributeProvider extends ValueOfProvider {
		
		private QName qName;
		
		public QualifiedAttributeProvider(String localName, String namespaceURI) {
			qName = QName.get(localName, Namespace.get(namespaceURI));
		}
		
		public String get(Element elem) {
			return elem.attributeValue(qName, "");
		}
	}
	
	/**
	 * Standard XPath value provider.
	 */
	private static class XPathValueOfProvider extends ValueOfProvider {
		
		private XPath xpath;
		
		public XPathValueOfProvider(String expr, FastDocumentFactory docFactory) {
			this.xpath = docFactory.createXPath(expr); 
		}

		public String get(Element elem) {
			return xpath.valueOf(elem);
		}
	}
	
	private final FastDocumentFactory docFactory;
	private final Map cache;
	
	public ValueOfCache(FastDocumentFactory docFactory) {
		// The transformer reads docFactory through the outer instance only when a key is first
		// requested, so assigning the field after this point still works.
		Transformer valueOfTransformer = new Transformer() {
			public Object transform(Object o) {
				String xpath = (String) o;
				// For example, "@id" splits to one token and gets a LocalAttributeProvider, while
				// "@p:id" splits to two tokens and its prefix is resolved through the factory's
				// map. "@a:b:c", an unknown prefix or a missing map all fall through to the full
				// XPath provider.
				if (xpath.length() > 0 && xpath.charAt(0) == '@') {
					String name = xpath.substring(1);
					String[] tokens = StringUtils.splitPreserveAllTokens(name, ':');
					if (tokens.length == 1) {
						if (Elements.isPrefixOrName(name)) {
							return new LocalAttributeProvider(name);
						}
					} else if (tokens.length == 2 && Elements.isPrefixOrName(tokens[0]) && Elements.isPrefixOrName(tokens[1])) {
						Map namespaceURIs = ValueOfCache.this.docFactory.getXPathNamespaceURIs();
						if (namespaceURIs != null) {
							String namespaceURI = (String) namespaceURIs.get(tokens[0]);
							if (namespaceURI != null) {
								return new QualifiedAttributeProvider(tokens[1], namespaceURI);
							}
						}
					}
				}
				return new XPathValueOfProvider(xpath, ValueOfCache.this.docFactory);
			}
		};
		// LazyMap calls the transformer on the first get of a missing key and stores the result,
		// so each distinct expression is analysed once per cache.
		cache = LazyMap.decorate(new HashMap(), valueOfTransformer);
		if(docFactory == null) {
			throw new NullPointerException();
		}
		this.docFactory = docFactory;
	}

	public String valueOf(Element elem, String xpath) {
		return ((ValueOfProvider)cache.get(xpath)).get(elem);
	}
}
