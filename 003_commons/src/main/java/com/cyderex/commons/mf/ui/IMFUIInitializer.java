package com.cyderex.commons.mf.ui;

/**
 * The class that as defined will be called at initialization time
 */
public interface IMFUIInitializer {

	/**
	 * Called at initialization time
	 */
	public void init();
	
}
