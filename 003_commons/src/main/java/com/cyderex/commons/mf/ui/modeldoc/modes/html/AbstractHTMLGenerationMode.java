/*
 * Shared base for the HTML modes. It names the page start, body and end templates, opens the
 * finished output in a workbench browser, and rejects bulk adjustment.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.html;

import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.modeldoc.modes.AbstractMFModelGenerationMode;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

abstract class AbstractHTMLGenerationMode extends AbstractMFModelGenerationMode {

  /**
   * Paths relative to the template folder; subclasses prepend the folder name and resolve them as
   * bundle entries.
   */
  protected final static String PAGE_START_TEMPLATE = "HTML/PageStart.template";
  protected final static String PAGE_BODY_TEMPLATE = "HTML/PageBody.template";
  protected final static String PAGE_END_TEMPLATE = "HTML/PageEnd.template";

  public AbstractHTMLGenerationMode(IGenerationModeKindFactory.Kind info, IGenerationModeKindFactory generationModeKindFactory, GenerationDocInfo generationDocInfo, File targetDir,
      IGenerationMode.IGeneratorJob generatorJob, Bundle bundle, String templateFolderName, Writer log) {
    super(info, generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle, templateFolderName, log);
  }

  /**
   * Opens the generated file in the workbench browser.
   */
  @Override
  public final void openCreateFile(File targetDir) {
    try {
      String href = new StringBuilder("file:///").append(targetDir).append("/").append(getGenerationModeKind().getFileToOpen()).toString();
      if (href.startsWith("file:")) {
        // normalize to exactly three slashes after the scheme
        href = href.substring(5);
        while (href.startsWith("/")) {
          href = href.substring(1);
        }
        href = new StringBuilder("file:///").append(href).toString();
      }

      IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
      IWebBrowser browser = support.createBrowser(
          46,
          EDITOR_BROWSER_ID,
          null, null);

      browser.openURL(new URL(href.toString()));
    } catch (Throwable e) {
      // Any failure, such as a malformed URL or unavailable browser support, is passed to
      // logException instead of being thrown from here.
      logException(e);
    }
  }

  @Override
  public final void adjustBulkGeneration(File targetDir) throws IOException {
    // HTML modes do not support bulk adjustment; every call throws.
    throw new RuntimeException("Unsupported method");
  }
}
