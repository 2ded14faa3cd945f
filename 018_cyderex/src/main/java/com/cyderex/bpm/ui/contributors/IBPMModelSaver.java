package com.cyderex.bpm.ui.contributors;

import com.cyderex.bpm.model.IBPMProject;

import org.eclipse.core.resources.IFile;

/**
 * Implementations are contributed as BPMModelSaver elements and created from their class
 * attribute.
 */
public interface IBPMModelSaver {

	/**
	 * Manipulates the model that the bpm model saver belongs to before it is saved.
	 * @param bpm the project
	 * @param apmFile the file being saved
	 * @return true if the modified model should be saved again
	 */
	public boolean aboutToSave(IBPMProject bpm, IFile apmFile) throws Exception;

}
