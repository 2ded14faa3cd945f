/*
 * Contract for saving a code of type D: preCheck and write each return an
 * ActivationFileSavingResult.
 */
package com.cyderex.commons.startup.internal.data;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.IActivationFile;

public interface IActivationFileWriter<D> {
	ActivationFileSavingResult preCheck(IActivationFile result, D code);
	ActivationFileSavingResult write(IActivationFile result, D code, Configuration conf);
}
