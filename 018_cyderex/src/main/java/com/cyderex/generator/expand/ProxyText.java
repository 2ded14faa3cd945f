package com.cyderex.generator.expand;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.tree.AbstractText;
import org.dom4j.tree.DefaultText;

/**
 * A proxy text node, which simply forwards operations to a delegate text node.
 */
class ProxyText extends AbstractText {
	private static final long serialVersionUID = 3213212886493397394L;
	/** The delegate text node */
	private Text delegate;
	
	/**
	 * Constructs a new proxy that delegates to the specified text node.
	 * @param delegate the delegate text node 
	 */
	public ProxyText(Text delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Always read-only, because the text is always read from the delegate.
	 */
	public boolean isReadOnly() {
		return true;
	}
	
	public String getText() {
		return delegate.getText();
	}
	
	/**
	 * XPath results get a new text node holding the delegate's text at call time, attached to the
	 * given parent.
	 */
	protected Node createXPathResult(Element parent) {
		return new DefaultText(parent, delegate.getText());
	}
}
