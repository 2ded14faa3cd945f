/*
 * Element that forwards valueOf, selectSingleNode and selectNodes to the FastDocumentFactory that
 * created it, so every query goes through that factory's caches.
 */
package com.cyderex.dom4j;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.util.UserDataElement;

final class FastElement extends UserDataElement {

	private static final long serialVersionUID = -9164173311715904430L;

	/**
	 * Set once at construction and used by every query method.
	 */
	private FastDocumentFactory docFactory;

	public FastElement(QName qname, FastDocumentFactory docFactory) {
		super(qname);
		this.docFactory = docFactory;
	}

	public String valueOf(String xpath) {
		return docFactory.valueOf(this, xpath);
	}

	public Node selectSingleNode(String xpath) {
		return docFactory.selectSingleNode(this, xpath);
	}

	public List selectNodes(String xpath) {
		return docFactory.selectNodes(this, xpath);
	}

	/**
	 * Adds the element directly at the given index of this element's content.
	 */
	public void add(int index, Element element) {
		addNode(index, element);
	}

}
