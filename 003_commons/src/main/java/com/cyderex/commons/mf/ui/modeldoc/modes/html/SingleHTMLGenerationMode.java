/*
 * Streams a whole documentation run into one UTF-8 HTML file whose writer is held open across
 * calls. Construction opens the file and writes the start template filled with document metadata.
 * Each public generate call appends one rendered body. notifyEndGeneration appends the end
 * template, logs the file and releases the writer. Bodies sent after notifyEndGeneration find the
 * writer already null.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.html;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.net.JobCanceledException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

/**
 * Writes all pages into a single HTML file: the start template on creation,
 * a body per page and the end template when generation ends.
 */
public class SingleHTMLGenerationMode extends AbstractHTMLGenerationMode {

  /**
   * Shared by every write; opened in the constructor, and closed and cleared only by
   * notifyEndGeneration.
   */
  private Writer fileWriter = null;
  private String fileWriterSrc = "";

  /**
   * Initialized after the superclass constructor returns but before the constructor body runs, so
   * it is ready when the file is opened.
   */
  private final String targetFileName = getGenerationModeKind().getFileToOpen();

  public SingleHTMLGenerationMode(IGenerationModeKindFactory generationModeKindFactory, GenerationDocInfo generationDocInfo, File targetDir, IGenerationMode.IGeneratorJob generatorJob,
      Bundle bundle, String templateFolderName, Writer log) {
    super(IGenerationModeKindFactory.Kind.SINGLE_HTML, generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle, templateFolderName, log);
    try {
      File targetFile = new File(targetDir, targetFileName);
      fileWriter = new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8");
      fileWriterSrc = targetFile.getCanonicalPath();
    } catch (Exception e) {
      // A JobCanceledException is swallowed, leaving fileWriter null; any other failure is wrapped
      // in a RuntimeException.
      if (!(e instanceof JobCanceledException)) {
        throw new RuntimeException(e);
      }
    }
    generate(PAGE_START_TEMPLATE);
  }

  private void generate(String template) {
    try {
      URL url = bundle.getEntry(new StringBuilder(String.valueOf(templateFolderName)).append('/').append(template).toString());
      URL templateURL = FileLocator.toFileURL(url);

      StringWriter sw = new StringWriter();
      
      // Start and end templates get a fresh map of document metadata instead of page parameters. A
      // null author becomes an empty string.
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("modelDocTitle", generationDocInfo.getTitle());
      params.put("modelDocCreator", getCreatorValue());
      params.put("modelDocProjectRevision", generationDocInfo.getProjectRevision());
      params.put("modelDocGenerationDate", generationDocInfo.creationDateAsString);
      params.put("modelDocAuthor", StringUtils.defaultString(generationDocInfo.getAuthor()));
      params.put("modelDocCompanyName", generationDocInfo.getCompanyName());

      // A null monitor and zero ticks mean the start and end templates report no progress.
      generatorJob.runGroovyTemplate(new File(templateURL.getFile()), params, sw, null, 0, log);
      fileWriter.write(sw.toString());
    } catch (Exception e) {
      throwException(e);
    }
  }

  @Override
  public String computeTargetFileName(String pageId) {
    // Every page resolves to the one shared file.
    return targetFileName;
  }

  @Override
  public void generate(String targetFileName, int totalWord, Map<String, Object> params, IProgressMonitor monitor) {
    try {
      // The targetFileName argument shadows the field and is not read. Output always goes to the
      // open writer, with one progress tick per page.
      URL url = bundle.getEntry(new StringBuilder(String.valueOf(templateFolderName)).append('/').append(PAGE_BODY_TEMPLATE).toString());
      URL templateURL = FileLocator.toFileURL(url);

      StringWriter sw = new StringWriter();
      generatorJob.runGroovyTemplate(new File(templateURL.getFile()), params, sw, monitor, 1, log);
      fileWriter.write(sw.toString());
    } catch (Exception e) {
      throwException(e);
    }

  }

  @Override
  public void notifyEndGeneration(IModelDocContext modelDocContext, GenerationSettings generationSettings, IProgressMonitor monitor) {
    try {
      generate(PAGE_END_TEMPLATE);
    } finally {
      // Runs even if the end template fails, so the file is still logged and closed. The writer is
      // then nulled so it cannot be written to again.
      try {
        log.write(new StringBuilder("Created ").append(fileWriterSrc).append("\n").toString());
      } catch (Throwable e) {
        // ignore
      }
      IOUtils.closeQuietly(fileWriter);
      fileWriter = null;
    }

  }

}
