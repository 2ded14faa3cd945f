/*
 * Base for model operations that stores the model id given at construction for subclasses to read.
 */
package com.cyderex.commons.mf.operations;

public abstract class AbstractMFOperation implements IMFOperation {
	private final String modelId;

	public AbstractMFOperation(String modelId) {
		this.modelId = modelId;
	}
	
	protected final String getModelId() {
		return modelId;
	}
}
