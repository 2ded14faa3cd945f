/*
 * Inserts an element under a parent, relative to a sibling, then reports the insertion to the
 * model's operation manager. A flag chooses between addChild and addChildAfter placement.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

public class AddChildMFOperation extends AbstractMFOperation {
	protected IMFElement elem;
	private IMFElement parent;
	private IMFElement nextSibling;
	protected final IMFRootElement rootElem;
	private boolean afterMode;

	/**
	 * A null elem fails in elem.getModelId() before its check runs; nextSibling may be null.
	 */
	public AddChildMFOperation(IMFElement elem, IMFElement parent, IMFElement nextSibling, IMFRootElement rootElem) {
		super(elem.getModelId());
		this.elem = Preconditions.checkNotNull(elem);
		this.parent = Preconditions.checkNotNull(parent);
		this.nextSibling = nextSibling;
		this.rootElem = Preconditions.checkNotNull(rootElem);
	}

	/**
	 * Must be called before execute to take effect; the default false uses addChild and true uses
	 * addChildAfter.
	 */
	public final void setAfterMode(boolean afterMode) {
		this.afterMode = afterMode;
	}

	protected final IMFElement getParent() {
		return parent;
	}

	/**
	 * parent must be an MFElement or the cast throws ClassCastException; the result is always
	 * null.
	 */
	public Object execute() {
		if (afterMode) {
			((MFElement) parent).addChildAfter(elem, nextSibling);
		} else {
			((MFElement) parent).addChild(elem, nextSibling);
		}
		MFRegistry.getOperationManager(getModelId()).added(elem, rootElem);
		return null;
	}
}
