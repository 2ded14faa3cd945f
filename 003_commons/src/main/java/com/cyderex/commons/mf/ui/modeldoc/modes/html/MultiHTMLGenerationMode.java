/*
 * Writes each page to its own UTF-8 HTML file under the target directory. It renders the start,
 * body and end Groovy templates in turn and concatenates their output. The root model type's page
 * takes the mode's file-to-open name, so the browser opens it, while other pages are named after
 * their id. Each file is closed as soon as it is written, so the end-of-generation hook has
 * nothing to do.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.html;

import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

public class MultiHTMLGenerationMode extends AbstractHTMLGenerationMode {

  private final String[] templates = new String[] { PAGE_START_TEMPLATE,
      PAGE_BODY_TEMPLATE,
      PAGE_END_TEMPLATE };

  public MultiHTMLGenerationMode(IGenerationModeKindFactory generationModeKindFactory, GenerationDocInfo generationDocInfo, File targetDir, IGenerationMode.IGeneratorJob generatorJob,
      Bundle bundle, String templateFolderName, Writer log) {
    super(IGenerationModeKindFactory.Kind.MULTI_HTML, generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle, templateFolderName, log);
  }

  @Override
  public String computeTargetFileName(String pageId) {
    // A pageId equal to the root type's qualified class name maps to the file to open. Anything
    // else gets ".html" appended, so a null id would give "null.html".
    if (MFRegistry.getModelFactory(modelId).getRootTypeClassQualifiedName().equals(pageId))
      return getGenerationModeKind().getFileToOpen();
    else
      return new StringBuilder(String.valueOf(pageId)).append(".html").toString();
  }

  /**
   * Writes one HTML page per call, built from the start, body and end templates.
   */
  @Override
  public void generate(String targetFileName, int totalWord, Map<String, Object> params, IProgressMonitor monitor) {
    if ((templates != null) && (templates.length > 0)) {
      // Adds the creator to the caller's own map, so the map still holds it after this call.
      params.put("modelDocCreator", getCreatorValue());
      Writer fileWriter = null;
      String fileWriterSrc = "";
      try {
        File targetFile = new File(targetDir, targetFileName);
        // Creates any missing directories, which matters when targetFileName contains subfolders.
        targetFile.getParentFile().mkdirs();
        fileWriterSrc = targetFile.getCanonicalPath();
        fileWriter = new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8");

        // Spreads the progress budget by integer division: a totalWord of 10 over 3 templates
        // gives 3 ticks each, and the remaining 1 is never reported.
        int ticks = totalWord / templates.length;
        for (String template : templates) {
          URL url = bundle.getEntry(new StringBuilder(String.valueOf(templateFolderName)).append('/').append(template).toString());
          URL templateURL = FileLocator.toFileURL(url);

          StringWriter sw = new StringWriter();
          // Rendering into a StringWriter first means a template's text reaches the file only
          // after it has rendered fully.
          generatorJob.runGroovyTemplate(new File(templateURL.getFile()), params, sw, monitor, ticks, log);
          fileWriter.write(sw.toString());
        }
      } catch (Exception e) {
        throwException(e);
      } finally {
        IOUtils.closeQuietly(fileWriter);
        try {
          // Logs the path even after a failure. The path stays empty if the failure came before
          // the canonical path was resolved, and errors while logging are ignored.
          log.write(new StringBuilder("Created ").append(fileWriterSrc).append("\n").toString());
        } catch (Throwable e) {
          // ignore
        }
        fileWriter = null;
      }
    }
  }

  @Override
  public void notifyEndGeneration(IModelDocContext modelDocContext, GenerationSettings generationSettings, IProgressMonitor monitor) {
  }

}
