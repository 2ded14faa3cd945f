/*
 * Operation that creates an element of the given public type through the model factory for its
 * model id, and returns the new element.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;

/**
 * An operation to create a new MFElement.
 */
public final class CreateMFOperation extends AbstractMFOperation {
	private Class<? extends IMFElement> publicType;

	public CreateMFOperation(Class<? extends IMFElement> publicType, String modelId) {
		super(modelId);
		this.publicType = publicType;
	}

	@Override
	public Object execute() {
		return MFRegistry.getModelFactory(this.getModelId()).createElement(this.publicType);
	}
}
