/*
 * Static factory for activation files. It rejects a null serial type or an empty file name,
 * accepts only the CRM-based serial type, and builds an ActivationFileCRMBased for the given name
 * and credentials.
 */
package com.cyderex.commons.startup.internal.data;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.IActivationFile;
import com.cyderex.commons.startup.SerialType;

public final class ActivationFileFactory {

	private ActivationFileFactory() {
	}

	public static IActivationFile create(SerialType serialType, String fileName, CredentialsInfo credentialsInfo) {
		Preconditions.checkNotNull(serialType);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(fileName));
		
		Preconditions.checkArgument(SerialType.CRM_BASED == serialType);

		return new ActivationFileCRMBased(fileName, credentialsInfo);
	}
}
