/*
 * Read-only description of an output kind, as implemented by AbstractGenerationModeKind.
 */
package com.cyderex.commons.mf.modeldoc.modes;

public interface IGenerationModeKind {

	public String getId();
	
	public String getLabel();
	
	public String getDefaultStyleFolderName();
	
	public String getFileToOpen();
	
}
