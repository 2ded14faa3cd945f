package com.cyderex.commons.startup.internal.data;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.IActivationFile;

public interface IActivationFileWriter {
	ActivationFileSavingResult preCheck(IActivationFile result, Object code);
	ActivationFileSavingResult write(IActivationFile result, Object code, Configuration conf);
}
