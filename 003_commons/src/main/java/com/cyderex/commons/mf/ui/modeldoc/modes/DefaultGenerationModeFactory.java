/*
 * Singleton that turns a generation kind into a mode object. MULTI_HTML yields a page-per-file
 * mode and SINGLE_HTML a one-file mode; both receive the remaining arguments unchanged, with the
 * style folder serving as their template folder. Any other kind fails an assertion.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes;

import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeFactory;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.modeldoc.modes.html.MultiHTMLGenerationMode;
import com.cyderex.commons.mf.ui.modeldoc.modes.html.SingleHTMLGenerationMode;

import java.io.File;
import java.io.Writer;

import org.eclipse.core.runtime.Assert;
import org.osgi.framework.Bundle;

public final class DefaultGenerationModeFactory implements IGenerationModeFactory {

  public static DefaultGenerationModeFactory INSTANCE = new DefaultGenerationModeFactory();

  /**
   * Private so that INSTANCE stays the only instance created.
   */
  private DefaultGenerationModeFactory() {

  }

  public final IGenerationMode getGenerationMode(IGenerationModeKindFactory.Kind info, IGenerationModeKindFactory generationModeKindFactory, GenerationDocInfo generationDocInfo, File targetDir,
      IGenerationMode.IGeneratorJob generatorJob, Bundle bundle, String styleFolderName, Writer log) {
    if (info == IGenerationModeKindFactory.Kind.MULTI_HTML) {
      return new MultiHTMLGenerationMode(generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle, styleFolderName, log);
    } else if (info == IGenerationModeKindFactory.Kind.SINGLE_HTML) {
      return new SingleHTMLGenerationMode(generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle, styleFolderName, log);
    }
    // Assert.isNotNull with null always throws an AssertionFailedException carrying this message,
    // so for other kinds the caller gets that exception rather than the null below.
    Assert.isNotNull(null, "Cannot create generation modo for :" + info);
    return null;
  }
}
