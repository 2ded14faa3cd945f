package com.cyderex.commons.dom4j;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassRegistry;
import groovy.runtime.metaclass.org.dom4j.tree.DefaultElementMetaClass;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;

public final class Elements {

	/**
	 * Accepts only ASCII letters, digits, '-' and '_'. A '.', ':' or non-ASCII character makes
	 * isPrefixOrName false.
	 */
	private static final CharMatcher PREFIX_OR_NAME_CHAR_MATCHERS = CharMatcher.is('-').or(CharMatcher.is('_'))
			.or(CharMatcher.inRange('a', 'z')
					.or(CharMatcher.inRange('A', 'Z').or(CharMatcher.inRange('0', '9')))).precomputed();

	/**
	 * Allows one optional leading '_'. The next character may not be '_', a digit or a non-word
	 * character, and the name may not start with lowercase "xml". The rest may be word characters,
	 * '.' or '-'. For example, "item-1", "_a" and "Xml" pass, while "__a", "1a", "xmlData", "a:b"
	 * and "élément" fail.
	 */
	private static final Pattern XML_ELEMENT_NAME_PATTERN = Pattern
			.compile("^_?(?!(xml|[_\\d\\W]))([\\w.-]+)$");

	private Elements() {
	}

	// wraps the current Groovy meta-class of the given element class
	public static void registerMetaClass(final Class<? extends DefaultElement> cl) {
		final MetaClassRegistry registry = GroovySystem.getMetaClassRegistry();
		final MetaClass mcl = registry.getMetaClass(cl);
		InvokerHelper.getMetaRegistry().setMetaClass(cl, new DefaultElementMetaClass(mcl));
	}

	/**
	 * Returns the value of the given XPath evaluated on this element. If the
	 * element is in a fast document, then its fast accessor is used.
	 * 
	 * @see Node#valueOf(String)
	 */
	public static String valueOf(Element elem, String xpath) {
		// Elements of a fast document are evaluated through their factory's fast accessor instead
		// of dom4j's XPath engine.
		if (elem instanceof FastElement) {
			return ((FastElement) elem).getFastDocumentFactory().getFastAccessor().valueOf(elem,
					xpath);
		}
		return elem.valueOf(xpath);
	}

	/**
	 * Returns the first node selected by the given XPath on this element. If the
	 * element is in a fast document, then its fast accessor is used.
	 * 
	 * @see Node#selectSingleNode(String)
	 */
	public static Node selectSingleNode(Element elem, String xpath) {
		return doSelectSingleNode(elem, xpath);
	}

	/**
	 * Returns the first node selected by the given XPath on the node. If the node
	 * is a fast element, then its fast accessor is used.
	 * 
	 * @see Node#selectSingleNode(String)
	 */
	private static Node doSelectSingleNode(Node node, String xpath) {
		if (node instanceof FastElement) {
			return ((FastElement) node).getFastDocumentFactory().getFastAccessor()
					.selectSingleNode((FastElement) node, xpath);
		}
		return node.selectSingleNode(xpath);
	}

	/**
	 * Returns the nodes selected by the given XPath on this element. If the
	 * element is in a fast document, then its fast accessor is used.
	 * 
	 * @see Node#selectNodes(String)
	 */
	public static List<Node> selectNodes(Element elem, String xpath) {
		return doSelectNodes(elem, xpath);
	}
	
	/**
	 * Returns the nodes selected by the given XPath on the node. If the node is a
	 * fast element, then its fast accessor is used.
	 * 
	 * @see Node#selectNodes(String)
	 */
	private static List<Node> doSelectNodes(Node node, String xpath) {
		if (node instanceof FastElement) {
			return ((FastElement) node).getFastDocumentFactory().getFastAccessor()
					.selectNodes((FastElement) node, xpath);
		}
		return node.selectNodes(xpath);
	}

	public static List<Element> elements(Element parent) {
		return parent.elements();
	}

	public static List<Element> elements(Element parent, String name) {
		return parent.elements(name);
	}

	public static List<Element> elements(Element parent, QName qName) {
		return parent.elements(qName);
	}

	public static Iterator<Element> elementIterator(Element parent) {
		return parent.elementIterator();
	}

	public static Iterator<Element> elementIterator(Element parent, String name) {
		return parent.elementIterator(name);
	}

	public static Iterator<Element> elementIterator(Element parent, QName qName) {
		return parent.elementIterator(qName);
	}

	/**
	 * The iterable is live: each call to iterator() reads the parent's current children.
	 */
	public static Iterable<Element> elementIterable(final Element parent) {
		return new Iterable<Element>() {
			@Override
			public Iterator<Element> iterator() {
				return elementIterator(parent);
			}
		};
	}

	public static Iterable<Element> elementIterable(final Element parent, final String name) {
		return new Iterable<Element>() {
			@Override
			public Iterator<Element> iterator() {
				return elementIterator(parent, name);
			}
		};
	}

	public static Iterable<Element> elementIterable(final Element parent, final QName qName) {
		return new Iterable<Element>() {
			@Override
			public Iterator<Element> iterator() {
				return elementIterator(parent, qName);
			}
		};
	}

	public static Iterable<Attribute> attributeIterable(final Element elem) {
		return new Iterable<Attribute>() {
			@Override
			public Iterator<Attribute> iterator() {
				return elem.attributeIterator();
			}
		};
	}

	public static List<Attribute> attributes(Element elem) {
		return elem.attributes();
	}

	public static Iterator<Attribute> attributeIterator(Element elem) {
		return elem.attributeIterator();
	}

	public static List<Element> selectElements(Document document, String xpath) {
		return asElementList(doSelectNodes(document, xpath));
	}

	public static List<Element> selectElements(Element elem, String xpath) {
		return asElementList(doSelectNodes(elem, xpath));
	}

	public static Element selectSingleElement(Document document, String xpath) {
		return asElement(doSelectSingleNode(document, xpath));
	}

	public static Element selectSingleElement(Element elem, String xpath) {
		return asElement(doSelectSingleNode(elem, xpath));
	}

	/**
	 * Every selected node must be an Element, or IllegalArgumentException is thrown. Null entries
	 * are kept as null.
	 */
	private static List<Element> asElementList(List<?> objects) {
		List<Element> result = Lists.newArrayListWithCapacity(objects.size());
		for (Object object : objects) {
			result.add(asElement(object));
		}
		return result;
	}

	private static Element asElement(Object object) {
		try {
			// A null cast succeeds, so an empty single-node selection returns null rather than
			// throwing.
			return (Element) object;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("The xpath selects results that are not elements");
		}
	}

	public static List<Element> selectChildElements(Element parent, String... names) {
		// Names are joined into an XPath union and inserted verbatim, so each one must be a valid
		// step. For example, ("a", "b") becomes "a|b", which selects children named a or b in
		// document order.
		return selectElements(parent, Joiner.on('|').join(names));
	}

	static final boolean isPrefixOrName(String s) {
		return PREFIX_OR_NAME_CHAR_MATCHERS.matchesAllOf(s);
	}

	public static boolean isValidElementName(String s) {
		if (s == null)
			return false;
		// The ^ and $ anchors make find() require the whole string to match.
		return XML_ELEMENT_NAME_PATTERN.matcher(s).find();
	}
}
