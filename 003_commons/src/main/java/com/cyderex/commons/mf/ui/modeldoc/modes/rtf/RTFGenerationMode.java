/*
 * Collects every generated page into one dom4j tree and turns it into a single RTF file at the end
 * of the run. Each generate call appends the page element passed as "pageNode" to a shared root
 * and records the project revision and creation date. notifyEndGeneration then hands the whole
 * tree to RTFCreatorHelper.createRTF with the configured creator class, so it must follow the
 * generate calls for all pages.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.rtf;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocContext;
import com.cyderex.commons.mf.ui.modeldoc.modes.AbstractMFModelGenerationMode;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFGenerationMode;
import com.cyderex.commons.net.JobCanceledException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

/**
 * A generation mode which collects the whole model documentation 
 * under one single root element and creates one RTF file from it
 */
public class RTFGenerationMode extends AbstractMFModelGenerationMode {

	/**
	 * Left null when construction hits a JobCanceledException; otherwise every page is written
	 * into this one file.
	 */
	private File targetFile;
	private Element rootElement;
	/**
	 * Overwritten on each generate call, so the value from the last page is the one passed to the
	 * RTF creator.
	 */
	private String projectVersion;
	private String creationDate;
	private final String targetFileName;
	private final Class<? extends RTFCreator> creatorClass;

	public RTFGenerationMode(IGenerationModeKindFactory generationModeKindFactory, GenerationDocInfo generationDocInfo, File targetDir, IGenerationMode.IGeneratorJob job, Bundle bundle, String templateFolderName, Writer log, Class<? extends RTFCreator> creatorClass) {
		super(IGenerationModeKindFactory.Kind.RTF, generationModeKindFactory, generationDocInfo, targetDir, job, bundle, templateFolderName, log);
		
		this.creatorClass = creatorClass;
		
		// Store the target file name
		this.targetFileName = getGenerationModeKind().getFileToOpen();

		try {
			// Initialize the root element
			this.rootElement = DocumentHelper.createElement("MODEL_DOC_ROOT_ELEMENT");
			// Attaching the root to a throwaway dom4j Document gives the tree an owning document.
			org.dom4j.Document tempDocument = DocumentHelper.createDocument();
			tempDocument.setRootElement(rootElement);

			// Initialize the target file
			this.targetFile = new File(targetDir, this.targetFileName);
		} catch (Exception e) {
			this.targetFile = null;
			// A canceled job is swallowed and leaves targetFile null; any other failure aborts
			// construction.
			if (!(e instanceof JobCanceledException)) {
				throw new RuntimeException(e);
			}
		}
	}
	
	@Override
	public String computeTargetFileName(String pid) {
		// The page id is ignored, so all pages map to the same file name and share one RTF output.
		return targetFileName;
	}

	@Override
	public void generate(String targetFileName, int totalWord, Map<String, Object> params, IProgressMonitor monitor) {
		try {
			// Compute project version
			this.projectVersion = StringUtils.defaultString(generationDocInfo.getProjectRevision());

			// Compute creation date
			this.creationDate = StringUtils.defaultString(generationDocInfo.creationDateAsString);
			
			// Append the element to the root
			Element element = (Element) params.get("pageNode");
			// Nothing reaches disk here; the tree is only written in notifyEndGeneration.
			rootElement.add(element);
		} catch (Exception e) {
			throwException(e);
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyEndGeneration(IModelDocContext modelDocContext, GenerationSettings generationSettings, IProgressMonitor monitor) {
		try {
			// Create the target file RTF
			MFUIPlugin.ImageFormat imageFormat = ((AbstractModelDocContext) modelDocContext).getImageFormat();
			RTFCreatorHelper.createRTF(targetDir, targetFile, rootElement, imageFormat.extension, generationSettings.getMaxDiagramWidth(), 
					projectVersion, creationDate, generationSettings.getCompanyName(), generationDocInfo, 
					getCreatorValue(), modelId, modelDocXMLFolderName, modelDocStyleFolderName, 
					getGenerationModeKindFactory().getCommentDataTypesMap(generationSettings), monitor, log, creatorClass);
		} catch (Exception e) {
			this.throwException(e);
		} finally {
			// monitor.done() runs whether or not creation succeeded; an Exception from it goes to
			// throwException, while Errors are dropped.
			try {
				if (monitor != null) {
					monitor.done();
				}
			} catch (Exception e) {
				this.throwException(e);
			} catch (Throwable e) {
				// ignored
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void openCreateFile(File targetDir) {
		try {
			String param = "file:///" + this.targetFile;
			if (param.startsWith("file:")) {
				param = param.substring(5);
				while (param.startsWith("/")) {
					param = param.substring(1);
				}
				param = "file:///" + param;
			}
			// Opens the file in a workbench browser shown as an editor; any failure is only
			// logged.
			IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
			IWebBrowser browser = browserSupport.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.NAVIGATION_BAR | IWorkbenchBrowserSupport.LOCATION_BAR, "com.cyderex.mf.ui.modeldoc.editorBrowser", null, null);
			browser.openURL(new URL(param.toString()));
		} catch (Throwable e) {
			this.logException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void adjustBulkGeneration(File targetDir) throws IOException {
		// Uses the file fixed in the constructor, not the targetDir argument.
		PDFGenerationMode.adjust_PDF_RTF_BulkGeneration(targetFile);
	}

}
