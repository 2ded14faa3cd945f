/*
 * Adapts the untyped writer calls of IActivationFileWriter to typed hooks. preCheck and write cast
 * the activation file to A and the data to D, then hand them to doPreCheck and doWrite. This lets
 * a subclass work with its own file class and data type.
 */
package com.cyderex.commons.startup.internal.data;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.IActivationFile;

public abstract class AbstractActivationFileWriter<A extends IActivationFile, D> implements IActivationFileWriter {

	/**
	 * Final so that subclasses supply only the typed hooks.
	 */
	@Override
	public final ActivationFileSavingResult preCheck(IActivationFile activationFile, Object data) {
		return this.doPreCheck((A) activationFile, (D) data);
	}

	protected abstract ActivationFileSavingResult doPreCheck(A activationFile, D data);

	@Override
	public final ActivationFileSavingResult write(IActivationFile activationFile, Object data, Configuration configuration) {
		return this.doWrite((A) activationFile, (D) data, configuration);
	}

	protected abstract ActivationFileSavingResult doWrite(A activationFile, D data, Configuration configuration);

}
