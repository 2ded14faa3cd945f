/*
 * Creates dom4j documents and elements that send XPath work through per-factory caches. Instances
 * come only from newFactory, which can freeze the XPath namespace map. Each document it creates is
 * bound to this factory and cannot be rebound. FastElement calls back into valueOf,
 * selectSingleNode and selectNodes, which delegate to the value cache and the node-matcher cache,
 * while createXPath goes through the XPath cache and the predicate cache is handed to the matcher
 * code.
 */
package com.cyderex.dom4j;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.IteratorUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.util.UserDataDocumentFactory;

/**
 * This factory implementation optimizes dom4j usage by introducing:
 * <ul>
 * <li>XPath expression caching</li>
 * <li>Convenience return value caching</li>
 * </ul>
 */
public final class FastDocumentFactory extends UserDataDocumentFactory {

	private static final long serialVersionUID = 8107640950178416919L;

	/**
	 * Create a new instance with an empty namespace map
	 * 
	 * @return the new factory instance
	 */
	public static FastDocumentFactory newFactory() {
		return new FastDocumentFactory();
	}

	/**
	 * Create a new instance with a pre-set namespace map and mutability
	 * 
	 * @param xpathNamespaceURIs
	 *            the namespace map
	 * @param immutableNamespaces
	 *            true if the namespace map must be immutable, false otherwise
	 * @return the new factory instance
	 */
	public static FastDocumentFactory newFactory(Map xpathNamespaceURIs,
			boolean immutableNamespaces) {
		// A null map becomes an empty mutable HashMap before it is installed.
		if (xpathNamespaceURIs == null) {
			xpathNamespaceURIs = new HashMap();
		}
		FastDocumentFactory factory = new FastDocumentFactory();
		// Must run before makeImmutableNamespaces, because setXPathNamespaceURIs throws
		// IllegalStateException once the namespaces are frozen.
		factory.setXPathNamespaceURIs(xpathNamespaceURIs);
		if (immutableNamespaces) {
			factory.makeImmutableNamespaces();
		}
		return factory;
	}

	private FastDocumentFactory() {
	}

	/**
	 * Each cache is created per factory and keeps a reference back to it.
	 */
	private transient XPathCache xpathCache = new XPathCache(this);
	private transient ValueOfCache valueOfCache = new ValueOfCache(this);
	private transient NodeMatcherCache nodeMatcherCache = new NodeMatcherCache(
			this);
	private transient ElementPredicateCache elemPredicateCache = new ElementPredicateCache(
			this);
	private boolean immutableNamespaces;

	private void makeImmutableNamespaces() {
		// Repeat calls leave the already frozen map in place.
		if (immutableNamespaces) {
			return;
		}
		Map nsURIs = getXPathNamespaceURIs();
		if (nsURIs == null) {
			setXPathNamespaceURIs(Collections.EMPTY_MAP);
		} else {
			// Copies before wrapping, so later changes to the caller's map do not reach the
			// factory.
			setXPathNamespaceURIs(Collections
					.unmodifiableMap(new HashMap(nsURIs)));
		}
		immutableNamespaces = true;
	}

	public void setXPathNamespaceURIs(Map namespaceURIs) {
		// Once the namespaces are frozen, any attempt to replace the map fails.
		if (immutableNamespaces) {
			throw new IllegalStateException();
		}
		super.setXPathNamespaceURIs(namespaceURIs);
	}

	public Document createDocument() {
		FastDocumentImpl doc = new FastDocumentImpl();
		doc.setDocumentFactory(this);
		// Locking after the factory is set makes every later setDocumentFactory call on this
		// document throw IllegalStateException.
		doc.makeDocumentFactoryImmutable();
		return doc;
	}

	public Element createElement(QName qname) {
		return new FastElement(qname, this);
	}

	public XPath createXPath(String xpathExpression)
			throws InvalidXPathException {
		return xpathCache.get(xpathExpression);
	}

	String valueOf(Element elem, String xpath) {
		return valueOfCache.valueOf(elem, xpath);
	}

	Node selectSingleNode(Element elem, String xpath) {
		// Picks a matcher by the expression's shape and returns its first element, or null when
		// nothing matches.
		return nodeMatcherCache.get(xpath).selectFirst(elem);
	}

	List selectNodes(Element elem, String xpath) {
		// Copies the matcher's lazy iterator into a new list.
		return IteratorUtils.toList(nodeMatcherCache.get(xpath).select(elem));
	}

	ElementPredicateCache getElementPredicateCache() {
		return elemPredicateCache;
	}

	public static DocumentFactory getInstance() {
		// Hides the inherited static singleton accessor, so factories come only from newFactory.
		throw new IllegalStateException();
	}

	private static final class FastDocumentImpl extends DefaultDocument
			implements FastDocument {

		private static final long serialVersionUID = -2289582819112979153L;

		private boolean immutableDocFactory;

		public DocumentFactory getDocumentFactory() {
			return super.getDocumentFactory();
		}

		public void makeDocumentFactoryImmutable() {
			this.immutableDocFactory = true;
		}

		public void setDocumentFactory(DocumentFactory docFactory) {
			if (immutableDocFactory) {
				throw new IllegalStateException();
			}
			super.setDocumentFactory(docFactory);
		}

	}

}
