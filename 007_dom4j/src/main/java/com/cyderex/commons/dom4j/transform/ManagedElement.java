package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Strings;

import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassRegistry;
import groovy.runtime.metaclass.org.dom4j.tree.DefaultElementMetaClass;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.Text;

/**
 * A managed element. It keeps track of the changes to the attributes,
 * namespaces, value and children of the target element.
 * 
 */
final class ManagedElement extends ManagedBranch<Element> implements Element {

	static {
		// Groovy resolves dynamic calls through the metaclass registry, so this wrapper gets a
		// DefaultElementMetaClass built on its current metaclass. Any failure is rethrown and
		// aborts class initialisation, which leaves the class unusable.
		MetaClassRegistry registry = GroovySystem.getMetaClassRegistry();
		try {
			MetaClass previousMetaClass = registry
					.getMetaClass(ManagedElement.class);
			InvokerHelper.getMetaRegistry().setMetaClass(ManagedElement.class,
					new DefaultElementMetaClass(previousMetaClass));
		} catch (Exception ex) {
			throw new RuntimeException(
					"Unable to register metaclass for element class "
							+ ManagedElement.class.getName(), ex);
		}
	}

	/**
	 * Encapsulates the specified element such that its changes can be managed.
	 * 
	 * @param element
	 *            The element to wrap.
	 * @param manager
	 *            The change manager.
	 */
	ManagedElement(Element element, ChangeManager manager) {
		super(element, manager);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getQName()
	 */
	public QName getQName() {
		// Reads go straight to the target element because they change nothing the manager has to
		// record.
		return this.node().getQName();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#setQName(org.dom4j.QName)
	 */
	public void setQName(QName qname) {
		// A rename goes through the manager rather than the target's own setQName, so the change
		// is recorded.
		this.manager().updateNodeName(this.node(), qname);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getNamespace()
	 */
	public Namespace getNamespace() {
		return this.node().getNamespace();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getQName(java.lang.String)
	 */
	public QName getQName(String qualifiedName) {
		return this.node().getQName(qualifiedName);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getNamespaceForPrefix(java.lang.String)
	 */
	public Namespace getNamespaceForPrefix(String prefix) {
		return this.node().getNamespaceForPrefix(prefix);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getNamespaceForURI(java.lang.String)
	 */
	public Namespace getNamespaceForURI(String uri) {
		return this.node().getNamespaceForURI(uri);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getNamespacesForURI(java.lang.String)
	 */
	public List getNamespacesForURI(String uri) {
		return this.node().getNamespacesForURI(uri);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getNamespacePrefix()
	 */
	public String getNamespacePrefix() {
		return this.node().getNamespacePrefix();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getNamespaceURI()
	 */
	public String getNamespaceURI() {
		return this.node().getNamespaceURI();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getQualifiedName()
	 */
	public String getQualifiedName() {
		return this.node().getQualifiedName();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#additionalNamespaces()
	 */
	public List additionalNamespaces() {
		return this.node().additionalNamespaces();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#declaredNamespaces()
	 */
	public List declaredNamespaces() {
		return this.node().declaredNamespaces();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#addAttribute(java.lang.String, java.lang.String)
	 */
	public Element addAttribute(String name, String value) {
		// The plain name is turned into a QName first, so both overloads share one code path.
		this.doAddAttribute(this.createQName(name), value);
		return this;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#addAttribute(org.dom4j.QName, java.lang.String)
	 */
	public Element addAttribute(QName qName, String value) {
		this.doAddAttribute(qName, value);
		return this;
	}

	/**
	 * Adds the specified attribute to this element.
	 * 
	 * @param qName
	 *            The qualified name of the attribute.
	 * @param value
	 *            The attribute value.
	 */
	private void doAddAttribute(QName qName, String value) {
		// A null value removes every attribute with this name, not only the first. The loop keeps
		// asking for the attribute until none is left.
		if (value == null) {
			// A null value removes all attributes with the given name
			Attribute oldAttr;
			while ((oldAttr = this.node().attribute(qName)) != null) {
				// Each attribute is removed before it is recorded. This element is passed as the
				// old parent because the attribute no longer has one.
				this.node().remove(oldAttr);
				this.manager().recordChangedParent(oldAttr, this.node());
			}
		} else {
			// An existing attribute has its value changed through the manager. Otherwise a new
			// attribute is created, and an empty value is passed on as null.
			Attribute oldAttr = this.node().attribute(qName);
			if (oldAttr != null) {
				this.manager().updateNodeValue(oldAttr, value);
			} else {
				this.manager().createAttribute(this.node(), qName, 
						Strings.emptyToNull(value));
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#addComment(java.lang.String)
	 */
	public Element addComment(String comment) {
		// Added children are created by the manager so that each creation is tracked.
		this.manager().createComment(this.node(), comment);
		return this;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#addCDATA(java.lang.String)
	 */
	public Element addCDATA(String cdata) {
		this.manager().createCDATA(this.node(), cdata);
		return this;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#addEntity(java.lang.String, java.lang.String)
	 */
	public Element addEntity(String name, String text) {
		this.manager().createEntity(this.node(), name);
		return this;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#addNamespace(java.lang.String, java.lang.String)
	 */
	public Element addNamespace(String prefix, String uri) {
		// Namespace declarations go straight to the target element and are not recorded by the
		// manager.
		this.node().addNamespace(prefix, uri);
		return this;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#addProcessingInstruction(java.lang.String, java.lang.String)
	 */
	public Element addProcessingInstruction(String target, String text) {
		this.manager().createProcessingInstruction(this.node(), 
				target, text);
		return this;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#addProcessingInstruction(java.lang.String, java.util.Map)
	 */
	public Element addProcessingInstruction(String target, Map data) {
		// Always throws. Only the string form of the processing instruction is supported.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#addText(java.lang.String)
	 */
	public Element addText(String text) {
		this.manager().createText(this.node(), text);
		return this;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#add(org.dom4j.Attribute)
	 */
	public void add(Attribute attribute) {
		// The argument is unwrapped so that the target tree only ever holds raw nodes. The old
		// parent is read before the add, because adding reparents the node.
		attribute = this.unwrap(attribute, Attribute.class);
		Element oldParent = attribute.getParent();
		this.node().add(attribute);
		this.manager().recordChangedParent(attribute, oldParent);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#add(org.dom4j.CDATA)
	 */
	public void add(CDATA cdata) {
		cdata = this.unwrap(cdata, CDATA.class);
		Element oldParent = cdata.getParent();
		this.node().add(cdata);
		this.manager().recordChangedParent(cdata, oldParent);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#add(org.dom4j.Entity)
	 */
	public void add(Entity entity) {
		entity = this.unwrap(entity, Entity.class);
		Element oldParent = entity.getParent();
		this.node().add(entity);
		this.manager().recordChangedParent(entity, oldParent);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#add(org.dom4j.Text)
	 */
	public void add(Text text) {
		text = this.unwrap(text, Text.class);
		Element oldParent = text.getParent();
		this.node().add(text);
		this.manager().recordChangedParent(text, oldParent);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#add(org.dom4j.Namespace)
	 */
	public void add(Namespace namespace) {
		// Namespaces are not unwrapped or recorded. This matches addNamespace and
		// remove(Namespace).
		this.node().add(namespace);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#remove(org.dom4j.Attribute)
	 */
	public boolean remove(Attribute attribute) {
		// The old parent is read before removal. A change is recorded only when the target reports
		// that it really removed the node.
		attribute = this.unwrap(attribute, Attribute.class);
		Element oldParent = attribute.getParent();
		boolean changed = this.node().remove(attribute);
		if (changed) {
			this.manager().recordChangedParent(attribute, oldParent);
		}
		return changed;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#remove(org.dom4j.CDATA)
	 */
	public boolean remove(CDATA cdata) {
		cdata = this.unwrap(cdata, CDATA.class);
		Element oldParent = cdata.getParent();
		boolean changed = this.node().remove(cdata);
		if (changed) {
			this.manager().recordChangedParent(cdata, oldParent);
		}
		return changed;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#remove(org.dom4j.Entity)
	 */
	public boolean remove(Entity entity) {
		entity = this.unwrap(entity, Entity.class);
		Element oldParent = entity.getParent();
		boolean changed = this.node().remove(entity);
		if (changed) {
			this.manager().recordChangedParent(entity, oldParent);
		}
		return changed;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#remove(org.dom4j.Namespace)
	 */
	public boolean remove(Namespace namespace) {
		return this.node().remove(namespace);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#remove(org.dom4j.Text)
	 */
	public boolean remove(Text text) {
		text = this.unwrap(text, Text.class);
		Element oldParent = text.getParent();
		boolean changed = this.node().remove(text);
		if (changed) {
			this.manager().recordChangedParent(text, oldParent);
		}
		return changed;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getText()
	 */
	public String getText() {
		return this.node().getText();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getTextTrim()
	 */
	public String getTextTrim() {
		return this.node().getTextTrim();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getStringValue()
	 */
	public String getStringValue() {
		return this.node().getStringValue();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#getData()
	 */
	public Object getData() {
		return this.node().getData();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#setData(java.lang.Object)
	 */
	public void setData(Object data) {
		this.node().setData(data);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attributes()
	 */
	public List attributes() {
		// Returned nodes are wrapped, so changes made through them are also tracked.
		return this.wrap(this.node().attributes());
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#setAttributes(java.util.List)
	 */
	public void setAttributes(List attributes) {
		// Always throws, like the other bulk or value setters below. Attribute changes must go
		// through addAttribute.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attributeCount()
	 */
	public int attributeCount() {
		return this.node().attributeCount();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attributeIterator()
	 */
	public Iterator attributeIterator() {
		return this.wrap(this.node().attributeIterator());
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attribute(int)
	 */
	public Attribute attribute(int index) {
		return this.wrap(this.node().attribute(index));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attribute(java.lang.String)
	 */
	public Attribute attribute(String name) {
		return this.wrap(this.node().attribute(name));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attribute(org.dom4j.QName)
	 */
	public Attribute attribute(QName qName) {
		return this.wrap(this.node().attribute(qName));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attributeValue(java.lang.String)
	 */
	public String attributeValue(String name) {
		return this.node().attributeValue(name);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attributeValue(java.lang.String, 
	 *  java.lang.String)
	 */
	public String attributeValue(String name, String defaultValue) {
		return this.node().attributeValue(name, defaultValue);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attributeValue(org.dom4j.QName)
	 */
	public String attributeValue(QName qName) {
		return this.node().attributeValue(qName);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#attributeValue(org.dom4j.QName, java.lang.String)
	 */
	public String attributeValue(QName qName, String defaultValue) {
		return this.node().attributeValue(qName, defaultValue);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#setAttributeValue(java.lang.String, java.lang.String)
	 */
	public void setAttributeValue(String name, String value) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#setAttributeValue(org.dom4j.QName, java.lang.String)
	 */
	public void setAttributeValue(QName qName, String value) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#element(java.lang.String)
	 */
	public Element element(String name) {
		return this.wrap(this.node().element(name));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#element(org.dom4j.QName)
	 */
	public Element element(QName qName) {
		return this.wrap(this.node().element(qName));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elements()
	 */
	public List elements() {
		return this.wrap(this.node().elements());
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elements(java.lang.String)
	 */
	public List elements(String name) {
		return this.wrap(this.node().elements(name));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elements(org.dom4j.QName)
	 */
	public List elements(QName qName) {
		return this.wrap(this.node().elements(qName));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elementIterator()
	 */
	public Iterator elementIterator() {
		return this.wrap(this.node().elementIterator());
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elementIterator(java.lang.String)
	 */
	public Iterator elementIterator(String name) {
		return this.wrap(this.node().elementIterator(name));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elementIterator(org.dom4j.QName)
	 */
	public Iterator elementIterator(QName qName) {
		return this.wrap(this.node().elementIterator(qName));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#isRootElement()
	 */
	public boolean isRootElement() {
		return this.node().isRootElement();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#hasMixedContent()
	 */
	public boolean hasMixedContent() {
		return this.node().hasMixedContent();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#isTextOnly()
	 */
	public boolean isTextOnly() {
		return this.node().isTextOnly();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#appendAttributes(org.dom4j.Element)
	 */
	public void appendAttributes(Element element) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#createCopy()
	 */
	public Element createCopy() {
		// The copy is wrapped too, so edits to it pass through the same manager.
		return this.wrap(this.node().createCopy());
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#createCopy(java.lang.String)
	 */
	public Element createCopy(String name) {
		return this.wrap(this.node().createCopy(name));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#createCopy(org.dom4j.QName)
	 */
	public Element createCopy(QName qName) {
		return this.wrap(this.node().createCopy(qName));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elementText(java.lang.String)
	 */
	public String elementText(String name) {
		return this.node().elementText(name);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elementText(org.dom4j.QName)
	 */
	public String elementText(QName qname) {
		return this.node().elementText(qname);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elementTextTrim(java.lang.String)
	 */
	public String elementTextTrim(String name) {
		return this.node().elementTextTrim(name);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Element#elementTextTrim(org.dom4j.QName)
	 */
	public String elementTextTrim(QName qname) {
		return this.node().elementTextTrim(qname);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getXPathResult(int)
	 */
	public Node getXPathResult(int index) {
		// The XPath result is wrapped like every other node handed out.
		return this.wrap(this.node().getXPathResult(index));
	}

}
