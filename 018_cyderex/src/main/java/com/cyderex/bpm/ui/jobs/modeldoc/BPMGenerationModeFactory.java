/*
 * Decides how each BPM documentation kind is written. For PDF it returns a PDFGenerationMode that
 * is given BPMPDFCreator as its creator class. Every other kind is handed unchanged to the default
 * factory. There is one shared instance, and it holds no state, so callers can use INSTANCE from
 * anywhere.
 */
package com.cyderex.bpm.ui.jobs.modeldoc;

import com.cyderex.bpm.ui.jobs.modeldoc.modes.pdf.BPMPDFCreator;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode.IGeneratorJob;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeFactory;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory.Kind;
import com.cyderex.commons.mf.ui.modeldoc.modes.DefaultGenerationModeFactory;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFGenerationMode;

import java.io.File;
import java.io.Writer;

import org.osgi.framework.Bundle;

/**
 * The modes that write the BPM documentation: PDF through the BPM creator, the HTML kinds through
 * the default factory (which has no RTF mode). Singleton; use INSTANCE.
 */
public final class BPMGenerationModeFactory implements IGenerationModeFactory {

	public static final BPMGenerationModeFactory INSTANCE = new BPMGenerationModeFactory();

	/**
	 * Private so that INSTANCE is the only instance.
	 */
	private BPMGenerationModeFactory() {
	}

	@Override
	public final IGenerationMode getGenerationMode(Kind kind, IGenerationModeKindFactory generationModeKindFactory,
			GenerationDocInfo generationDocInfo, File targetDir, IGeneratorJob generatorJob, Bundle bundle,
			String templateFolderName, Writer log) {
		// Only PDF is handled here. A BPM-specific mode for another kind would need its own branch
		// before the delegation below.
		if (kind == Kind.PDF) {
			// The creator is passed as a class object, not as an instance.
			return new PDFGenerationMode(generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle,
					templateFolderName, log, BPMPDFCreator.class);
		}
		// All arguments are forwarded as received, so for every kind except PDF the result is
		// whatever the default factory returns for that kind.
		return DefaultGenerationModeFactory.INSTANCE.getGenerationMode(kind, generationModeKindFactory, generationDocInfo,
				targetDir, generatorJob, bundle, templateFolderName, log);
	}
}
