/*
 * Declares the save hook for one kind of model: aboutToSave can refuse to write a model to a file,
 * and process is handed the model.
 */
package com.cyderex.commons.mf;

import org.eclipse.core.resources.IFile;

/**
 * Save hook for models of the kind named by getModelId.
 */
public interface IMFSaveProcessor {

	String getModelId();

	/**
	 * @return false to stop the saving of the model into the file
	 */
	boolean aboutToSave(IMFRootElement model, IFile file);

	void process(IMFRootElement model);
}
