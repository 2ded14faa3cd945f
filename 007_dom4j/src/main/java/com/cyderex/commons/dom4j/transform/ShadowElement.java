/*
 * Wraps a dom4j Element and remembers the QName it had before its first effective setQName, so
 * getQName and the namespace getters report the old name until acceptChangedName. Namespace
 * lookups, the declared and additional namespace lists, isRootElement and the two createCopy
 * overloads without a QName go straight to the wrapped element. Adding or removing a Namespace
 * also passes through to it. Operations on attributes, child elements, text, CDATA, entities,
 * processing instructions, data, XPath results and createCopy(QName) throw
 * UnsupportedOperationException, so content below the element can be neither read nor changed
 * through the shadow.
 */
package com.cyderex.commons.dom4j.transform;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.Text;

final class ShadowElement extends ShadowBranch<Element> implements Element {

	/**
	 * QName held before the first effective setQName; null means the element has not been renamed.
	 */
	private QName originalQName = null;

	/**
	 * The element passes through ShadowBranch and ShadowNode to be held as the wrapped node.
	 */
	ShadowElement(final Element element) {
		super(element);
	}

	/**
	 * @see Element#getQName()
	 */
	@Override
	public QName getQName() {
		// While a rename is recorded this returns the old QName, even though the wrapped element
		// already has the new one.
		if (this.originalQName != null) {
			return this.originalQName;
		}
		return getNode().getQName();
	}

	/**
	 * @see Element#setQName(QName)
	 */
	@Override
	public void setQName(QName qname) {
		if (this.originalQName != null) {

			// Renaming "a" to "b" and back to "a" makes qname equal the record, which clears it so
			// hasChangedName returns false again.
			if (this.originalQName.equals(qname)) {
				this.originalQName = null;
			}
		} else {
			// No rename is recorded yet; setQName with a QName equal to the current one records
			// nothing.
			final QName currentQName = getNode().getQName();
			if (!currentQName.equals(qname)) {
				this.originalQName = currentQName;
			}
		}
		// The wrapped element always receives the new QName, whichever branch ran above.
		getNode().setQName(qname);
	}

	/**
	 * @see Element#getNamespace()
	 */
	@Override
	public Namespace getNamespace() {
		// Namespace, prefix, URI and qualified name all read from the same recorded QName, so they
		// stay consistent with getQName.
		if (this.originalQName != null) {
			return this.originalQName.getNamespace();
		}
		return getNode().getNamespace();
	}

	/**
	 * @see Element#getQName(String)
	 */
	@Override
	public QName getQName(final String qualifiedName) {
		// Resolved by the wrapped element against its current namespaces, not against the recorded
		// original name.
		return getNode().getQName(qualifiedName);
	}

	/**
	 * @see Element#getNamespaceForPrefix(String)
	 */
	@Override
	public Namespace getNamespaceForPrefix(final String prefix) {
		// Prefix and URI lookups are delegated unchanged and see the wrapped element's current
		// declarations.
		return getNode().getNamespaceForPrefix(prefix);
	}

	/**
	 * @see Element#getNamespaceForURI(String)
	 */
	@Override
	public Namespace getNamespaceForURI(final String uri) {
		return getNode().getNamespaceForURI(uri);
	}

	/**
	 * @see Element#getNamespacesForURI(String)
	 */
	@Override
	public List getNamespacesForURI(final String uri) {
		return getNode().getNamespacesForURI(uri);
	}

	/**
	 * @see Element#getNamespacePrefix()
	 */
	@Override
	public String getNamespacePrefix() {
		if (this.originalQName != null) {
			return this.originalQName.getNamespacePrefix();
		}
		return getNode().getNamespacePrefix();
	}

	/**
	 * @see Element#getNamespaceURI()
	 */
	@Override
	public String getNamespaceURI() {
		if (this.originalQName != null) {
			return this.originalQName.getNamespaceURI();
		}
		return getNode().getNamespaceURI();
	}

	/**
	 * @see Element#getQualifiedName()
	 */
	@Override
	public String getQualifiedName() {
		if (this.originalQName != null) {
			return this.originalQName.getQualifiedName();
		}
		return getNode().getQualifiedName();
	}

	/**
	 * @see Element#additionalNamespaces()
	 */
	@Override
	public List additionalNamespaces() {
		// Returned exactly as the wrapped element gives it; no shadow wrapping is applied to the
		// list or its entries.
		return getNode().additionalNamespaces();
	}

	/**
	 * @see Element#declaredNamespaces()
	 */
	@Override
	public List declaredNamespaces() {
		return getNode().declaredNamespaces();
	}

	/**
	 * @see Element#addAttribute(String, String)
	 */
	@Override
	public Element addAttribute(final String name, final String value) {
		// Attribute additions throw before any change, so the wrapped element's attributes stay as
		// they were.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#addAttribute(QName, String)
	 */
	@Override
	public Element addAttribute(final QName qName, final String value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#addComment(String)
	 */
	@Override
	public Element addComment(final String comment) {
		// Comments, CDATA, entities, processing instructions and text cannot be added through the
		// shadow; each of these adders throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#addCDATA(String)
	 */
	@Override
	public Element addCDATA(final String cdata) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#addEntity(String, String)
	 */
	@Override
	public Element addEntity(final String name, final String text) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#addNamespace(String, String)
	 */
	@Override
	public ShadowElement addNamespace(final String prefix, final String uri) {
		// Declares the namespace on the wrapped element, then returns this wrapper, not the
		// wrapped element, so chained calls stay on the shadow.
		getNode().addNamespace(prefix, uri);
		return this;
	}

	/**
	 * @see Element#addProcessingInstruction(String, String)
	 */
	@Override
	public Element addProcessingInstruction(final String target, final String text) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#addProcessingInstruction(String, Map)
	 */
	@Override
	public Element addProcessingInstruction(final String target, final Map data) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#addText(String)
	 */
	@Override
	public Element addText(final String text) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#add(Attribute)
	 */
	@Override
	public void add(final Attribute attribute) {
		// All add overloads for attributes, CDATA, entities and text throw; add(Namespace) below
		// is the only one here that delegates.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#add(CDATA)
	 */
	@Override
	public void add(final CDATA cdata) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#add(Entity)
	 */
	@Override
	public void add(final Entity entity) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#add(Text)
	 */
	@Override
	public void add(final Text text) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#add(Namespace)
	 */
	@Override
	public void add(final Namespace namespace) {
		// Passes the namespace straight to the wrapped element; the recorded QName is not
		// affected.
		getNode().add(namespace);
	}

	/**
	 * @see Element#remove(Attribute)
	 */
	@Override
	public boolean remove(final Attribute attribute) {
		// Removal of attributes, CDATA, entities and text throws, leaving the wrapped element
		// untouched.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#remove(CDATA)
	 */
	@Override
	public boolean remove(final CDATA cdata) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#remove(Entity)
	 */
	@Override
	public boolean remove(final Entity entity) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#remove(Namespace)
	 */
	@Override
	public boolean remove(final Namespace namespace) {
		// Returns whatever the wrapped element reports for the removal.
		return getNode().remove(namespace);
	}

	/**
	 * @see Element#remove(Text)
	 */
	@Override
	public boolean remove(final Text text) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#getText()
	 */
	@Override
	public String getText() {
		// Text, trimmed text and string value of the element are all refused.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#getTextTrim()
	 */
	@Override
	public String getTextTrim() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#getStringValue()
	 */
	@Override
	public String getStringValue() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#getData()
	 */
	@Override
	public Object getData() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#setData(Object)
	 */
	@Override
	public void setData(Object data) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attributes()
	 */
	@Override
	public List attributes() {
		// Every attribute accessor below, by index, name or QName, with or without a default,
		// throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#setAttributes(List)
	 */
	@Override
	public void setAttributes(List attributes) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attributeCount()
	 */
	@Override
	public int attributeCount() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attributeIterator()
	 */
	@Override
	public Iterator attributeIterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attribute(int)
	 */
	@Override
	public Attribute attribute(int index) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attribute(String)
	 */
	@Override
	public Attribute attribute(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attribute(QName)
	 */
	@Override
	public Attribute attribute(QName qName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attributeValue(String)
	 */
	@Override
	public String attributeValue(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attributeValue(String, String)
	 */
	@Override
	public String attributeValue(String name, String defaultValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attributeValue(QName)
	 */
	@Override
	public String attributeValue(QName qName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#attributeValue(QName, String)
	 */
	@Override
	public String attributeValue(QName qName, String defaultValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#setAttributeValue(String, String)
	 */
	@Override
	public void setAttributeValue(String name, String value) {
		// Attribute values cannot be set through the shadow by either name form.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#setAttributeValue(QName, String)
	 */
	@Override
	public void setAttributeValue(QName qName, String value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#element(String)
	 */
	@Override
	public Element element(String name) {
		// Child element lookups and iterators, by name, by QName or unfiltered, all throw.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#element(QName)
	 */
	@Override
	public Element element(QName qName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elements()
	 */
	@Override
	public List elements() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elements(String)
	 */
	@Override
	public List elements(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elements(QName)
	 */
	@Override
	public List elements(QName qName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elementIterator()
	 */
	@Override
	public Iterator elementIterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elementIterator(String)
	 */
	@Override
	public Iterator elementIterator(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elementIterator(QName)
	 */
	@Override
	public Iterator elementIterator(QName qName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#isRootElement()
	 */
	@Override
	public boolean isRootElement() {
		// Delegated, so the answer reflects where the wrapped element currently sits.
		return getNode().isRootElement();
	}

	/**
	 * @see Element#hasMixedContent()
	 */
	@Override
	public boolean hasMixedContent() {
		// Content-shape queries are refused along with all other content access.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#isTextOnly()
	 */
	@Override
	public boolean isTextOnly() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#appendAttributes(Element)
	 */
	@Override
	public void appendAttributes(Element element) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#createCopy()
	 */
	@Override
	public Element createCopy() {
		// The copy is made by the wrapped element from its current state, so after a rename it
		// carries the new QName, and it is not a shadow.
		return getNode().createCopy();
	}

	/**
	 * @see Element#createCopy(String)
	 */
	@Override
	public Element createCopy(String name) {
		// Delegated like createCopy(); the result is a copy of the wrapped element under the given
		// name.
		return getNode().createCopy(name);
	}

	/**
	 * @see Element#createCopy(QName)
	 */
	@Override
	public Element createCopy(QName qName) {
		// Unlike the other two createCopy overloads, the QName form throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elementText(String)
	 */
	@Override
	public String elementText(String name) {
		// Child text lookups, trimmed or not, throw like the other child accessors.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elementText(QName)
	 */
	@Override
	public String elementText(QName qname) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elementTextTrim(String)
	 */
	@Override
	public String elementTextTrim(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#elementTextTrim(QName)
	 */
	@Override
	public String elementTextTrim(QName qname) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Element#getXPathResult(int)
	 */
	@Override
	public Node getXPathResult(int index) {
		// Throws for any index.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see AbstractShadowNode#hasChangedName()
	 */
	@Override
	final boolean hasChangedName() {
		// True exactly while a rename is recorded, that is, while getQName differs from the
		// wrapped element's QName.
		if (this.originalQName != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see AbstractShadowNode#acceptChangedName()
	 */
	@Override
	final void acceptChangedName() {
		// Forgets the old QName, so getQName and the namespace getters then report the wrapped
		// element's current name.
		this.originalQName = null;
	}

	final void setOriginalQName(QName originalQName) {
		// Sets the record directly without comparing it to the current QName; passing null clears
		// it.
		this.originalQName = originalQName;
	}

}
