/*
 * Implements a dom4j element that holds no storage of its own: its parent, document, name,
 * attribute list and content list all come from abstract intercept hooks that subclasses supply.
 * Parent and document are both derived from the single branch returned by interceptParentBranch.
 * The parent, document and name setters always throw. Attribute and content reads wrap the hook's
 * list in a facade, and the set methods replace that list's entries in place. XPath queries are
 * handed to the Elements helpers.
 */
package com.cyderex.generator.expand;

import com.cyderex.commons.dom.Elements;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.tree.AbstractElement;

/** 
 * An abstract {@link org.dom4j.Element} implementation that takes care of the parent,
 * document, QName, attributes and content. 
 */
abstract class StubElement extends AbstractElement {
	private static final long serialVersionUID = 516402917738920862L;
	/**
	 * Size hints passed to the intercept hooks when no count is given.
	 */
	protected static final int DEFAULT_ATTRIBUTE_LIST_SIZE = 10;
	protected static final int DEFAULT_CONTENT_LIST_SIZE = 5;

	@Override
	public Element getParent() {
		// When the branch is a Document, this element is top-level and has no parent, so only an
		// Element branch is returned as the parent.
		Branch parent = interceptParentBranch();
		if(parent instanceof Element) {
			return (Element)parent;
		}
		return null;
	}
	
	@Override
	public void setParent(Element parent) {
		throw new UnsupportedOperationException("Unable to modify an element with no storage");
	}

	@Override
	public Document getDocument() {
		Branch parent = interceptParentBranch();
		if(parent instanceof Document) {
			return (Document)parent;
		} else if(parent instanceof Element) {
			return ((Element)parent).getDocument();
		}
		return null;
	}
	
	@Override
	public void setDocument(Document document) {
		throw new UnsupportedOperationException("Unable to modify an element with no storage");
	}
	
	@Override
	public boolean supportsParent() {
		return true;
	}

	@Override
	public QName getQName() {
		return interceptQName();
	}
	
	@Override
	public void setQName(QName qname) {
		throw new UnsupportedOperationException("Unable to modify an element with no storage");
	}

	@Override
	public List<Attribute> attributes() {
		return new ContentListFacade2<Attribute>(this, attributeList());
	}
	
	protected List<Attribute> attributeList() {
		return interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
	}
	
	protected List<Attribute> attributeList(int attributeCount) {
		return interceptAttributeList(attributeCount);
	}
	
	@Override
	public void setAttributes(List attributes) {
		List<Attribute> attrs = interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
		// A null list from the hook means there is no attribute storage: passing null is then a
		// no-op, while a non-null list throws.
		if(attrs == null && attributes != null) {
			throw new UnsupportedOperationException("Unable to modify an element with no storage");
		}
		if(attrs != null) {
			// The old entries are cleared first, so afterwards the list holds exactly the given
			// attributes in their given order.
			attrs.clear();
			if(attributes != null) {
				attrs.addAll(attributes);
			}
		}
	}
	
	@Override
	public List<Node> content() {
		return new ContentListFacade2<Node>(this, contentList());
	}
	
	protected List<Node> contentList() {
		return interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
	}
	
	public void clearContent() {
		List<Node> nodes = interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
		// Unlike setContent with a non-null list, clearing does nothing when there is no content
		// storage.
		if(nodes != null) nodes.clear();
	}
	
	public void setContent(List content) {
		List<Node> nodes = interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
		if(nodes == null && content != null) {
			throw new UnsupportedOperationException("Unable to modify an element with no storage");
		}
		if(nodes != null) {
			nodes.clear();
			if(content != null) {
				nodes.addAll(content);
			}
		}
	}
	
	
	protected abstract Branch interceptParentBranch();
	
	protected abstract QName interceptQName();
	
	/**
	 * These final create methods route to the same hooks, so subclasses control list creation only
	 * through the intercept methods.
	 */
	protected final List<Attribute> createAttributeList() {
		return interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
	}

	protected final List<Attribute> createAttributeList(int size) {
		return interceptAttributeList(size);
	}
	
	protected abstract List<Attribute> interceptAttributeList(int size);
	
	protected final List<Node> createContentList() {
		return interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
	}

	protected final List<Node> createContentList(int size) {
		return interceptContentList(size);
	}
	
	protected abstract List<Node> interceptContentList(int size);
	
	public final String valueOf(String xpath) {
		return Elements.valueOf(this, xpath);
	}
	
	public final Node selectSingleNode(String xpath) {
		return Elements.selectSingleNode(this, xpath);
	}
	
	public final List selectNodes(String xpath) {
		return Elements.selectNodes(this, xpath);
	}
}
