package com.cyderex.commons.dom4j;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.util.UserDataElement;

/**
 * <i>dom4j</i> model element implementation. It can be expanded
 * by setting an instance of {@link IElementExpander} as {@link IExpandableDocument#setElementExpander(IElementExpander)} 
 * in the containing document.
 * <p> 
 * This implementation is based on {@link UserDataElement}.
 */
public class FastElement extends UserDataElement implements IExpandableElement {

    /**
	 * Id used for serialisation
	 */
	private static final long serialVersionUID = -9164173311715904430L;

	/**
	 * Default list size for attributes.
	 */
	private static final int DEFAULT_ATTRIBUTE_LIST_SIZE = 10;

	/**
     * Creates a new FastElement with a name.
     * 
     * @param name is the name of the element.
     */
    public FastElement(String name) {
        super(name);
    }

    /**
     * Creates a new FastElement with a qualifed name.
     * 
     * @param qname is the QName of the element.
     */
    public FastElement(QName qname) {
        super(qname);
    }

    /* 
     * (non-Javadoc)
     * @see org.dom4j.tree.AbstractElement#add(int, org.dom4j.Element)
     */
    public void add(int index, Element element) {
        addNode(index, element);
    }

	/**
	 * The property is read once, when the class is loaded, and any value enables it. In that mode
	 * each query runs both the inherited dom4j XPath and the fast path, and throws on any
	 * disagreement.
	 */
	private static final boolean COMPARE_DOM = System.getProperty("wr.compareDom") != null;
    
	/* (non-Javadoc)
	 * @see org.dom4j.tree.AbstractNode#valueOf(java.lang.String)
	 */
	@Override
	final public String valueOf(String xpath) {
		if (COMPARE_DOM) {
			String oldValue = super.valueOf(xpath);
			String newValue = Elements.valueOf(this, xpath);
			if (!oldValue.equals(newValue)) {
				throw new IllegalStateException(getQualifiedName() + "->" + xpath + ":" + oldValue + " vs " + newValue);
			}
			return newValue;
		} else {
			return Elements.valueOf(this, xpath);
		}
	}

	/* (non-Javadoc)
	 * @see org.dom4j.tree.AbstractNode#selectSingleNode(java.lang.String)
	 */
	@Override
	final public Node selectSingleNode(String xpath) {
		if (COMPARE_DOM) {
			Node oldNode = super.selectSingleNode(xpath);
			Node newNode = Elements.selectSingleNode(this, xpath);
			// The check compares identity, so both paths must return the same node instance or
			// both return null.
			if (oldNode != newNode) {
				throw new IllegalStateException(getQualifiedName() + "->" + xpath + ":" + oldNode + " vs " + newNode);
			}
			return newNode;
		} else {
			return Elements.selectSingleNode(this, xpath);
		}
	}

	/* (non-Javadoc)
	 * @see org.dom4j.tree.AbstractNode#selectNodes(java.lang.String)
	 */
	@Override
	final public List<?> selectNodes(String xpath) {
		if (COMPARE_DOM) {
			List<?> oldNodes = super.selectNodes(xpath);
			List<?> newNodes = Elements.selectNodes(this, xpath);
			// List equality depends on order, so the same nodes in a different order also throw.
			if (!oldNodes.equals(newNodes)) {
				throw new IllegalStateException(getQualifiedName() + "->" + xpath + ":" + oldNodes + " vs " + newNodes);
			}
			return newNodes;
		} else {
			return Elements.selectNodes(this, xpath);
		}
	}

	/* 
     * (non-Javadoc)
     * @see org.dom4j.tree.AbstractElement#createAttributeList()
     */
    protected List<?> createAttributeList() {
        return super.createAttributeList();
    }
    
    /* 
     * (non-Javadoc)
     * @see org.dom4j.tree.AbstractElement#createAttributeList(int)
     */
    protected List<?> createAttributeList(int size) {
        return super.createAttributeList(size);
    }
    
    /* 
     * (non-Javadoc)
     * @see org.dom4j.tree.AbstractElement#attributeList()
     */
    protected List<?> attributeList() {
        // With no expander, or an expander that returns null, the element's stored list is used
        // with default capacity 10.
        return interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
    }

    /* 
     * (non-Javadoc)
     * @see org.dom4j.tree.AbstractElement#attributeList(int)
     */
    protected List<?> attributeList(int attributeCount) {
        return interceptAttributeList(attributeCount);
    }
    
    /**
     * Sets attributes of the element.
     * @param attributes the list of attributes to put in the element
     */
    public void setAttributes(List attributes) {
        super.setAttributeList(attributes);
    }
        
    /* 
     * (non-Javadoc)
     * @see org.dom4j.tree.AbstractElement#attribute(org.dom4j.QName)
     */
    public Attribute attribute(QName qName) {
    	// The expander is asked first, and a null answer falls back to the stored attribute.
    	return interceptAttribute(qName);
    }
    
    /**
     * Tries to expand the element with an <i>element expander</i>,
     * by returning a custom attribute for the provided QName, if the element expander returns null
     * the super() implementation of the method is returned. 
     * @param qName the qualified name of the attribute 
     * @return the attribute
     */
    private Attribute interceptAttribute(QName qName) {
    	Attribute attribute = null;
    	// A detached element has no document. instanceof is false for null, so stored attributes
    	// are used.
    	Document doc = getDocument();
    	if (doc instanceof IExpandableDocument && ((IExpandableDocument) doc).getElementExpander() != null) {
    		attribute = ((IExpandableDocument) doc).getElementExpander().attribute(this, qName);
    	}
    	if (attribute == null) {
    		return super.attribute(qName);
    	}
    	return attribute;
    }
    
    /**
     * Tries to expand the element with an <i>element expander</i>,
     * by returning a custom list of attributes.
     * @param size the size of the list 
     * @return the list of attributes
     */
    private List<?> interceptAttributeList(int size) {
    	List<?> attributes = null;
    	Document doc = getDocument();
    	if (doc instanceof IExpandableDocument && ((IExpandableDocument) doc).getElementExpander() != null) {
    		attributes = ((IExpandableDocument) doc).getElementExpander().attributeList(this);
    	}
    	if (attributes == null) {
    		return super.attributeList(size);
    	}
    	return attributes;
    }
    
	@Override
	public List<?> shadowAttributes() {
		// The shadow methods call super directly and bypass the expander. This lets an expander
		// read stored attributes without calling back into itself.
		return super.attributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
	}

	@Override
	public Attribute shadowAttribute(QName qName) {
		return super.attribute(qName);
	}
	
    /**
     * Gets the fast document factory of the element document.
     * @return the fast document factory
     */
    FastDocumentFactory getFastDocumentFactory() {
    	return (FastDocumentFactory) getDocumentFactory();
    }
    
}
