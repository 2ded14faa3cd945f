package com.cyderex.commons.mf.ui;

import com.cyderex.commons.mf.IBusinessBackendProject;

/**
 * UI side of a business backend project: its model and labels resolved by id reference.
 */
public interface IBusinessBackendProjectUI {
	
	/**
	 * Returns the model object associated with this entity
	 */	
	public IBusinessBackendProject getModel();
	
	public String getLabelByIdRef(String idRef);
	
}
