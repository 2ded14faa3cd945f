/*
 * Attribute whose name and value are read from the delegate on every call, so later changes to the
 * delegate show through.
 */
package com.cyderex.generator.expand;

import org.dom4j.Attribute;
import org.dom4j.QName;
import org.dom4j.tree.AbstractAttribute;

class ProxyAttribute extends AbstractAttribute {
	
	private static final long serialVersionUID = -1419150416240306448L;
	private Attribute delegate;
	
	public ProxyAttribute(Attribute delegate) {
		this.delegate = delegate;
	}

	@Override
	public QName getQName() {
		return delegate.getQName();
	}

	@Override
	public String getValue() {
		return delegate.getValue();
	}
}
