/*
 * Operation that creates a generic element of the given public type with the given element name.
 * The model factory is looked up by model id each time it executes.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;

/**
 * An operation to create a new generic MFElement.
 */
public final class CreateGenericMFOperation extends AbstractMFOperation {
	private final Class<? extends IMFElement> publicType;
	private final String elemName;

	public CreateGenericMFOperation(Class<? extends IMFElement> publicType, String elemName, String modelId) {
		super(modelId);
		this.elemName = elemName;
		this.publicType = publicType;
	}

	@Override
	public Object execute() {
		return MFRegistry.getModelFactory(this.getModelId()).createGenericElement(this.publicType, this.elemName);
	}
}
