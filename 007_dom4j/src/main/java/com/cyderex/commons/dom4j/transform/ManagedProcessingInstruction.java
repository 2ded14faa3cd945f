package com.cyderex.commons.dom4j.transform;

import java.util.Map;

import org.dom4j.ProcessingInstruction;

/**
 * A managed processing instruction.
 * 
 */
final class ManagedProcessingInstruction extends
		ManagedNode<ProcessingInstruction> implements ProcessingInstruction {

	/**
	 * Returns an instance of this class which wraps the specified processing
	 * instruction.
	 * 
	 * @param pi
	 *            The processing instruction to wrap.
	 * @param handler
	 *            The change manager.
	 */
	ManagedProcessingInstruction(ProcessingInstruction pi,
			ChangeManager handler) {
		super(pi, handler);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.ProcessingInstruction#getTarget()
	 */
	public String getTarget() {
		return this.node().getTarget();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.ProcessingInstruction#setTarget(java.lang.String)
	 */
	public void setTarget(String target) {
		// The target is changed as a name through the manager, so the change is recorded.
		this.manager().updateNodeName(this.node(), this.createQName(target));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.ProcessingInstruction#getText()
	 */
	public String getText() {
		return this.node().getText();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.ProcessingInstruction#getValue(java.lang.String)
	 */
	public String getValue(String name) {
		return this.node().getValue(name);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.ProcessingInstruction#getValues()
	 */
	public Map getValues() {
		return this.node().getValues();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.ProcessingInstruction#setValue(java.lang.String, 
	 *  java.lang.String)
	 */
	public void setValue(String name, String value) {
		// Always throws, as do setValues and removeValue. Only the target and the text can change.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.ProcessingInstruction#setValues(java.util.Map)
	 */
	public void setValues(Map data) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.ProcessingInstruction#removeValue(java.lang.String)
	 */
	public boolean removeValue(String name) {
		throw new UnsupportedOperationException();
	}

}
