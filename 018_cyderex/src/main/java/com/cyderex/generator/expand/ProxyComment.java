/*
 * Comment node that reports itself read-only and reads its text from the delegate on every call.
 * XPath results are built as plain text nodes under the given parent.
 */
package com.cyderex.generator.expand;

import org.dom4j.Comment;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.AbstractComment;
import org.dom4j.tree.DefaultText;

class ProxyComment extends AbstractComment {

	private static final long serialVersionUID = -2427609393799261612L;
	private Comment delegate;
	
	public ProxyComment(Comment delegate) {
		this.delegate = delegate;
	}
	
	public boolean isReadOnly() {
		return true;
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
