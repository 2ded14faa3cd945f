/*
 * Base class for the output modes of the model documentation generator. The constructor checks its
 * inputs and copies the id and label from the given Kind. It then creates the target directory and
 * asks the factory for the matching IGenerationModeKind, which the final getters expose.
 * Subclasses render templates through the protected fields (target directory, template folder,
 * bundle, job and log writer). They report failures with the two helpers: throwException rethrows
 * and logException writes to the log.
 */
package com.cyderex.commons.mf.modeldoc.modes;

import com.cyderex.commons.net.JobCanceledException;

import java.io.File;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.Assert;
import org.osgi.framework.Bundle;

public abstract class AbstractGenerationMode implements IGenerationMode{

	/**
	 * The id and label come from the Kind enum constant, not from the GenerationDocInfo.
	 */
	private final String id;
	private final String label;

	protected final File targetDir;
	protected final IGenerationMode.IGeneratorJob generatorJob;
	protected final Writer log;
	protected final Bundle bundle;
	protected final String templateFolderName;
	protected final IGenerationModeKindFactory.Kind info;
	protected final GenerationDocInfo generationDocInfo;
	protected final IGenerationModeKindFactory generationModeKindFactory;
	protected final IGenerationModeKind generationModeKind;
	public final String modelId;
	public final String modelDocXMLFolderName;
	public final String modelDocStyleFolderName;

	public AbstractGenerationMode(
			IGenerationModeKindFactory.Kind info,
			IGenerationModeKindFactory generationModeKindFactory,
			GenerationDocInfo generationDocInfo,
			File targetDir,
			IGeneratorJob generatorJob,
			Bundle bundle,
			String templateFolderName,
			String modelDocXMLFolderName,
			Writer log) {
		super();
		this.modelId = generationDocInfo.modelId;
		this.modelDocXMLFolderName = modelDocXMLFolderName;
		this.modelDocStyleFolderName = generationDocInfo.styleFolderName;

		this.generationModeKindFactory = generationModeKindFactory;
		Assert.isNotNull(generationModeKindFactory);

		this.info = info;
		this.id = info.id;
		Assert.isTrue(!StringUtils.isBlank(this.id));
		// A null or empty label falls back to the id, which the line above has just checked to be
		// non-blank.
		this.label = StringUtils.defaultIfEmpty(info.label,this.id);
		
		Assert.isNotNull(targetDir);
		this.targetDir = targetDir;
		// The directories are created up front so subclasses can write into targetDir, and an
		// existing directory is left as it is.
		this.targetDir.mkdirs();
		this.generatorJob = generatorJob;
		Assert.isNotNull(generatorJob);
		this.log = log;
		Assert.isNotNull(log);
		this.bundle = bundle;
		Assert.isNotNull(bundle);
		this.templateFolderName = templateFolderName;
		Assert.isTrue(!StringUtils.isBlank(this.templateFolderName));
		this.generationDocInfo = generationDocInfo;
		Assert.isNotNull(generationDocInfo);
		// The kind is resolved once here, and the factory must return non-null for this Kind or
		// construction fails the assert.
		this.generationModeKind = generationModeKindFactory.getGenerationModeKind(info);
		Assert.isNotNull(this.generationModeKind);
	}

	@Override
	public final IGenerationModeKindFactory.Kind getKind() {
		return this.info;
	}
	
	@Override
	public final String getId() {
		return this.id;
	}

	@Override
	public final String getLabel() {
		return this.label;
	}

	@Override
	public final IGenerationModeKindFactory getGenerationModeKindFactory() {
		return this.generationModeKindFactory;
	}

	@Override
	public final IGenerationModeKind getGenerationModeKind() {
		return this.generationModeKind;
	}


	/**
	 * Wraps any exception in an unchecked RuntimeException, except JobCanceledException, which is
	 * dropped so that a canceled job returns normally from this call.
	 */
	protected final void throwException(Exception e){
		if(!(e instanceof JobCanceledException)) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Appends the full stack trace under a '# Exception' heading. Any failure while writing it is
	 * swallowed, so logging an error cannot throw in turn.
	 */
	protected final void logException(Throwable e) {
		try {
			this.log.write("\n# Exception\n" + ExceptionUtils.getFullStackTrace(e) + "\n");
		} catch (Throwable e1) {
			//ignore
		}
	}
	
}
