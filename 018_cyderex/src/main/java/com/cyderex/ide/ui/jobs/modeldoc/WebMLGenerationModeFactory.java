/*
 * Picks the document generation mode for an output kind. PDF and RTF get modes that render with
 * this module's own creator classes, and every other kind is handed to the default factory. All
 * use goes through the single shared INSTANCE, since the constructor is private.
 */
package com.cyderex.ide.ui.jobs.modeldoc;

import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode.IGeneratorJob;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeFactory;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory.Kind;
import com.cyderex.commons.mf.ui.modeldoc.modes.DefaultGenerationModeFactory;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFGenerationMode;
import com.cyderex.commons.mf.ui.modeldoc.modes.rtf.RTFGenerationMode;
import com.cyderex.ide.ui.jobs.modeldoc.modes.pdf.WebMLPDFCreator;
import com.cyderex.ide.ui.jobs.modeldoc.modes.rtf.WebMLRTFCreator;

import java.io.File;
import java.io.Writer;

import org.osgi.framework.Bundle;

public final class WebMLGenerationModeFactory implements IGenerationModeFactory {
    public static WebMLGenerationModeFactory INSTANCE = new WebMLGenerationModeFactory();

    private WebMLGenerationModeFactory() {
    }

    /**
     * Kinds are compared by identity. Each matching mode receives all arguments unchanged plus the
     * creator class it should instantiate, and unmatched kinds, including null, reach the default
     * factory with the same arguments.
     */
    @Override
    public final IGenerationMode getGenerationMode(Kind info, IGenerationModeKindFactory generationModeKindFactory, GenerationDocInfo generationDocInfo, File targetDir, IGeneratorJob generatorJob, Bundle bundle, String templateFolderName, Writer log) {
    	if (info == Kind.PDF) {
			return new PDFGenerationMode(generationModeKindFactory,
					generationDocInfo, targetDir, generatorJob, bundle,
					templateFolderName, log, WebMLPDFCreator.class);
    	}
        if (info == Kind.RTF) {
            return new RTFGenerationMode(generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle, templateFolderName, log, WebMLRTFCreator.class);
        }
        return DefaultGenerationModeFactory.INSTANCE.getGenerationMode(info, generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle, templateFolderName, log);
    }
}
