/*
 * Creates an IGenerationMode from the same inputs that AbstractGenerationMode's constructor takes,
 * except the XML folder name.
 */
package com.cyderex.commons.mf.modeldoc.modes;

import java.io.File;
import java.io.Writer;

import org.osgi.framework.Bundle;

public interface IGenerationModeFactory {

	public IGenerationMode getGenerationMode(
			IGenerationModeKindFactory.Kind info,
			IGenerationModeKindFactory generationModeKindFactory,
			GenerationDocInfo generationDocInfo,
			File targetDir,
			IGenerationMode.IGeneratorJob generatorJob,
			Bundle bundle,
			String templateFolderName,
			Writer log);
	
}
