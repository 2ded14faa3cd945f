package com.cyderex.commons.mf.model;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFSaveProcessor;

import org.eclipse.core.resources.IFile;

/**
 * This class represent an MF persist processor for a specific Model MF
 */
public abstract class AbstractMFSaveProcessor implements IMFSaveProcessor {

	private final String modelId;

	/**
	 * The model id is fixed at construction. getModelId is final, so every subclass reports
	 * exactly the id it was built with.
	 */
	public AbstractMFSaveProcessor(String modelId) {
		this.modelId = modelId;
	}
	
	/**
	 * Returns the modelId of the Model that uses this persist processor
	 */
	public final String getModelId() {
		return modelId;
	}
	
	/**
	 * The default implementation of this method is to return true optimistically.
	 */
	public boolean aboutToSave(IMFRootElement model, IFile file) {
		return true;
	}

}
