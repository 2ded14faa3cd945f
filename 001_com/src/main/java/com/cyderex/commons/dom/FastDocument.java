/*
 * A dom4j document bound to FastDocumentFactory from construction. It also stores an element
 * expander that callers set and read back. The expander is only held here; this class never
 * invokes it.
 */
package com.cyderex.commons.dom;

import org.dom4j.DocumentFactory;
import org.dom4j.tree.DefaultDocument;

public class FastDocument extends DefaultDocument implements IExpandableDocument {

	private static final long serialVersionUID = -6159425331558507401L;

	private IElementExpander expander;

	public FastDocument() {
		// Setting the factory in the constructor means nodes created through this document come
		// from FastDocumentFactory.
		setDocumentFactory(FastDocumentFactory.getInstance());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dom4j.tree.DefaultDocument#getDocumentFactory()
	 */
	public final DocumentFactory getDocumentFactory() {
		return super.getDocumentFactory();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.dom.IExpandableDocument#setElementExpander(com.cyderex.commons.dom.IElementExpander)
	 */
	public void setElementExpander(IElementExpander expander) {
		// There is no default, so getElementExpander() returns null until a caller sets one.
		this.expander = expander;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.dom.IExpandableDocument#getElementExpander()
	 */
	public IElementExpander getElementExpander() {
		return expander;
	}

}
