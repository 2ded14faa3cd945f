/*
 * Processing instruction that reads its target, text and values from the delegate on every call.
 * It reports itself read-only, yet setTarget is passed through to the delegate.
 */
package com.cyderex.generator.expand;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.tree.AbstractProcessingInstruction;
import org.dom4j.tree.DefaultProcessingInstruction;

class ProxyProcessingInstruction extends AbstractProcessingInstruction {

	private static final long serialVersionUID = -7390842482543056219L;
	private ProcessingInstruction delegate;
	
	public ProxyProcessingInstruction(ProcessingInstruction delegate) {
		this.delegate = delegate;
	}
	
	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	public String getTarget() {
		return this.delegate.getTarget();
	}
	
	@Override
	public void setTarget(String target) {
		this.delegate.setTarget(target);
	}
	
	@Override
	public String getText() {
		return this.delegate.getText();
	}

	@Override
	public String getValue(String name) {
		return this.delegate.getValue(name);
	}
	
	@Override
	public Map getValues() {
		return this.delegate.getValues();
	}
	
	@Override
	protected Node createXPathResult(Element parent) {
		// The XPath result is a separate instruction built from the delegate's current target and
		// text, parented to the given element.
		return new DefaultProcessingInstruction(parent, 
				this.delegate.getTarget(), getText());
	}
}
