/*
 * Base for model-documentation generation modes that fixes the "ModelDoc" argument of the generic
 * mode. It also supplies a creator string, built once from the product version and build id and
 * shared by every mode instance.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes;

import com.cyderex.commons.mf.modeldoc.modes.AbstractGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.startup.ProductUtils;

import java.io.File;
import java.io.Writer;

import org.osgi.framework.Bundle;

public abstract class AbstractMFModelGenerationMode extends AbstractGenerationMode {

  /**
   * Browser id passed to the workbench browser support when HTML output is opened.
   */
  public static final String EDITOR_BROWSER_ID = "com.cyderex.mf.ui.modeldoc.editorBrowser";

  public AbstractMFModelGenerationMode(IGenerationModeKindFactory.Kind info, IGenerationModeKindFactory generationModeKindFactory, GenerationDocInfo generationDocInfo, File targetDir,
      IGenerationMode.IGeneratorJob generatorJob, Bundle bundle, String templateFolderName, Writer log) {
    super(info, generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle, templateFolderName, "ModelDoc", log);
  }

  /**
   * Evaluated once at class load. For example, version 2.1 with build 77 gives "ModelDoc  Ver.2.1
   * / 77", with two spaces before Ver.
   */
  private static final String CREATOR_VALUE = new StringBuilder("ModelDoc  Ver.").append(ProductUtils.VERSION).append(" / ").append(ProductUtils.BUILD_ID).toString();

  public final String getCreatorValue() {
    return CREATOR_VALUE;
  }


}
