/*
 * Pairs a per-model builder with the handler it builds. The builder turns the handler class name
 * that a sub-model converter gives into an instance, and returns null when it does not know the
 * name. For a project, the handler converts without asking when isSample says it is a sample.
 * Otherwise continueToConvert decides whether convert runs.
 */
package com.cyderex.commons.mf;

import java.io.IOException;

import org.eclipse.core.resources.IProject;

/**
 * A conversion of a project that asks the user first (it may not be undone).
 */
public interface IManualModelConversionHandler {

	/**
	 * Makes the handler named by a model converter for its model.
	 */
	public interface ManualModelConversionHandlerBuilder {

		String getModelId();

		/**
		 * @param className the handler class name given by the model converter
		 * @return the handler, or null when the name is unknown
		 */
		IManualModelConversionHandler build(String className);
	}

	String getModelId();

	/**
	 * @return the message shown to the user before converting
	 */
	String getMessage();

	/**
	 * Sample projects are converted without asking.
	 */
	boolean isSample(IProject project) throws IOException;

	/**
	 * @return whether the user wants the conversion
	 */
	boolean continueToConvert(IProject project);

	void convert(IProject project);
}
