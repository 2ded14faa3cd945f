/*
 * CDATA node whose text is read from the delegate on every call. When XPath needs a result under a
 * parent, a plain text node carrying that text is built.
 */
package com.cyderex.generator.expand;

import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.AbstractCDATA;
import org.dom4j.tree.DefaultText;

class ProxyCDATA extends AbstractCDATA {

	private static final long serialVersionUID = -610700442262354045L;
	private CDATA delegate;
	
	public ProxyCDATA(CDATA delegate) {
		this.delegate = delegate;
	}
	@Override
	public String getText() {
		return delegate.getText();
	}
	
	@Override
	protected Node createXPathResult(Element parent) {
		return new DefaultText(parent, delegate.getText());
	}
}
