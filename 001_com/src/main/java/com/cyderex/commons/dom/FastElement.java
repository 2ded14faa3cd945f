/*
 * A dom4j element that sends its XPath queries to Elements and reads each attribute from its
 * document's expander first, falling back to the attributes stored on the element. The shadow
 * methods always read the stored attributes and skip the expander.
 */
package com.cyderex.commons.dom;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.util.UserDataElement;

/**
 * Element of the {@link FastDocumentFactory}: simple XPath expressions are answered by
 * {@link Elements} without running the XPath engine, and the attributes can come from the
 * {@link IElementExpander} of its {@link IExpandableDocument}.
 */
public class FastElement extends UserDataElement {

	private static final long serialVersionUID = 4557512178437286012L;

	public FastElement(String name) {
		super(name);
	}

	public FastElement(QName qname) {
		super(qname);
	}

	/**
	 * All three XPath entry points go to Elements, so string, single-node and list queries take
	 * the same path.
	 */
	public String valueOf(String xpath) {
		return Elements.valueOf(this, xpath);
	}

	public Node selectSingleNode(String xpath) {
		return Elements.selectSingleNode(this, xpath);
	}

	public List selectNodes(String xpath) {
		return Elements.selectNodes(this, xpath);
	}

	public Attribute attribute(QName qName) {
		IElementExpander expander = getElementExpander();
		// The expander is asked first: a non-null answer hides any stored attribute of that name,
		// and null falls through to super.
		Attribute attribute = expander != null ? expander.attribute(this, qName) : null;
		return attribute != null ? attribute : super.attribute(qName);
	}

	protected List attributeList() {
		return attributeList(DEFAULT_CONTENT_LIST_SIZE);
	}

	/**
	 * The size is used only on the fallback path, where super may create the stored list.
	 */
	protected List attributeList(int size) {
		IElementExpander expander = getElementExpander();
		List attributes = expander != null ? expander.attributeList(this) : null;
		return attributes != null ? attributes : super.attributeList(size);
	}

	/**
	 * The stored attributes, behind the expander.
	 */
	public List shadowAttributes() {
		// Meant for use inside expanders: calling attribute or attributeList there would ask the
		// expander again.
		return super.attributeList(DEFAULT_CONTENT_LIST_SIZE);
	}

	/**
	 * The stored attribute, behind the expander.
	 */
	public Attribute shadowAttribute(QName qName) {
		return super.attribute(qName);
	}

	/**
	 * The expander is looked up on every call, so setting one on the document takes effect for all
	 * its elements at once.
	 */
	private IElementExpander getElementExpander() {
		// A detached element, or one of another kind of document, has no expander.
		Document doc = getDocument();
		return doc instanceof IExpandableDocument ? ((IExpandableDocument) doc).getElementExpander() : null;
	}

}
