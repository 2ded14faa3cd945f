/*
 * process may reject the loaded model by throwing MFException.
 */
package com.cyderex.commons.mf;

/**
 * Processes a loaded model root. getModelId names the model kind it targets.
 */
public interface IMFLoadProcessor {

	String getModelId();

	void process(IMFRootElement model) throws MFException;
}
