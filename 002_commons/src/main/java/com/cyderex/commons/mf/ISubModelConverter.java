/*
 * Describes one conversion step: the version it produces, its owning model converter, and an
 * optional handler that asks the user first.
 */
package com.cyderex.commons.mf;

/**
 * One step of a model conversion: converts a model to its version.
 */
public interface ISubModelConverter {

	String getVersion();

	/**
	 * @return the id of this step: its model converter and its version
	 */
	String getId();

	IMFModelConverter getModelConverter();

	/**
	 * @return the class name of the handler that asks the user before this step, or null
	 */
	String getManualConversionHandlerClassName();
}
