/*
 * Sets one attribute of a model element to a value computed by the subclass and keeps the previous
 * value for undo. setElement and setAttributeQName must be called before execute or getValue.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;

public abstract class AbstractBendpointCommand
		extends
			AbstractMFCommand {

	private IMFElement elem;
	private String attrQName;
	private String oldValue;
	private String newValue;

	public AbstractBendpointCommand( String modelId) {
		super(modelId);
	}

	public final void setElement(IMFElement elem) {
		this.elem = elem;
		setRootElement(elem.getRootElement());
	}

	public final void setAttributeQName(String attrQName) {
		this.attrQName = attrQName;
	}

	public final String getValue() {
		return elem.valueOf(new StringBuilder(String.valueOf('@')).append(attrQName).toString());
	}

	protected abstract String computeNewValue();

	@Override
	public final void execute() {
		oldValue = elem.valueOf(new StringBuilder(String.valueOf('@')).append(attrQName).toString());
		// An empty current value is treated as absent, so undo passes null to setAttribute.
		if ("".equals(oldValue)) {
			oldValue = null;
		}
		// computeNewValue may call getValue, which at this point still returns the old attribute
		// value.
		newValue = computeNewValue();
		setAttribute(elem, attrQName, newValue);
		endOperationSession();
		reveal(elem);
	}

	@Override
	public final void undo() {
		setAttribute(elem, attrQName, oldValue);
		endOperationSession();
		reveal(elem);
	}

	@Override
	public final void redo() {
		setAttribute(elem, attrQName, newValue);
		endOperationSession();
		reveal(elem);
	}

}
