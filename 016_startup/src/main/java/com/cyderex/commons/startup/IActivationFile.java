package com.cyderex.commons.startup;

import com.cyderex.commons.startup.internal.data.ActivationFileValidation;
import com.cyderex.commons.startup.internal.data.IActivationFileWriter;

/**
 * Activation file with a temporary and a final form; active and abort act on the temporary one.
 */
public interface IActivationFile {

	/**
	 * Every activation file name begins with this prefix.
	 */
	public static final String PREFIX_FILE_NAME = "CydeRex8-";

	public boolean existsFinalFile();

	public boolean existsTempFile();

	public boolean delete();

	public boolean active();

	public boolean abort();

	public String getName();

	/**
	 * Tries to validate the activation file and, if valid, updates the configuration to be consistent with
	 * the data read from the activation file.
	 * 
	 * @param configuration
	 * @return null when the activation file is valid, otherwise the validation error
	 */
	public ActivationFileValidation updateConfiguration(Configuration configuration);

	public String getUser();

	public IActivationFileWriter getWriterFor(Object content);

	public IConfigurationOptions configureOptions(Object content, Configuration configuration);

	public boolean isActivated();

}
