package com.cyderex.commons.mf.model;

import com.cyderex.commons.mf.IMFLoadProcessor;

/**
 * This class represent an MF load processor for a specific Model MF
 */
public abstract class AbstractMFLoadProcessor implements IMFLoadProcessor {

	private final String modelId;

	/**
	 * The model id is kept exactly as given. Null is not rejected here, and getModelId is final,
	 * so subclasses cannot report a different id.
	 */
	public AbstractMFLoadProcessor(String modelId) {
		this.modelId = modelId;
	}
	
	/**
	 * Returns the modelId of the Model that uses this load processor
	 */
	public final String getModelId() {
		return modelId;
	}

}
