/*
 * Entity node that reports itself read-only and reads its name and text from the delegate on every
 * call. XPath results are built as plain text nodes carrying the delegate's text under the given
 * parent.
 */
package com.cyderex.generator.expand;

import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Node;
import org.dom4j.tree.AbstractEntity;
import org.dom4j.tree.DefaultText;

class ProxyEntity extends AbstractEntity {

	private static final long serialVersionUID = -3850264750027473202L;
	private Entity delegate;
	
	public ProxyEntity(Entity delegate) {
		this.delegate = delegate;
	}

	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	public String getName() {
		return this.delegate.getName();
	}
	
	@Override
	public String getText() {
		return this.delegate.getText();
	}
	
	@Override
	protected Node createXPathResult(Element parent) {
		return new DefaultText(parent, delegate.getText());
	}
}
