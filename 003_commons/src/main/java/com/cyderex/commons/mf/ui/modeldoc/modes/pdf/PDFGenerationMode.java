/*
 * Collects the page nodes of a model-doc run into one in-memory XML tree and turns it into a
 * single PDF at the end. Each generate call adds the pageNode from its params under a shared root,
 * and notifyEndGeneration passes the whole tree, with the chosen creator class, to
 * PDFCreatorHelper.createPDF. computeTargetFileName returns the same file for any page id,
 * openCreateFile shows that file in a workbench browser editor, and bulk generation moves the PDF
 * up next to its folder and deletes the folder.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.pdf;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocContext;
import com.cyderex.commons.mf.ui.modeldoc.modes.AbstractMFModelGenerationMode;
import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

public class PDFGenerationMode extends AbstractMFModelGenerationMode {

    private File targetFile;
    private Element rootElement;
    
    private String projectVersion;
    private String creationDate;
    
	private final String targetFileName;
    private final Class<? extends PDFCreator> creatorClass;
    
    
	public PDFGenerationMode(
			IGenerationModeKindFactory generationModeKindFactory, 
			GenerationDocInfo generationDocInfo,
			File targetDir,
            IGenerationMode.IGeneratorJob generatorJob,
            Bundle bundle,
            String templateFolderName,
            Writer log,
            Class<? extends PDFCreator> creatorClass
    ) {
		super(IGenerationModeKindFactory.Kind.PDF, generationModeKindFactory, generationDocInfo, targetDir, generatorJob, bundle, templateFolderName, log);
		this.creatorClass=creatorClass;
		
		targetFileName=getGenerationModeKind().getFileToOpen();
		try {
            // The root is attached to a fresh document so later XPath calls on it have a document
            // to work from.
            rootElement=DocumentHelper.createElement("MODEL_DOC_ROOT_ELEMENT");
            DocumentHelper.createDocument().setRootElement(rootElement);
        	targetFile=new File(targetDir, targetFileName);
		} catch (Exception e) {
			// A cancelled job leaves targetFile null without an error, while any other failure is
			// rethrown wrapped in a RuntimeException.
			targetFile=null;
			if (!(e instanceof JobCanceledException)){
				throw new RuntimeException(e);
			}
		}
	}

	
	@Override
	public String computeTargetFileName(String pageId) {
		return this.targetFileName;
	}

	
	@Override
	public void generate(String targetFileName, int totalWord, Map<String, Object> params, IProgressMonitor monitor) {
        try {
        	// Refreshed on every call, with nulls turned into empty strings, so the values from
        	// the last generated page are used for the PDF.
        	this.projectVersion=StringUtils.defaultString(this.generationDocInfo.getProjectRevision());
        	this.creationDate=StringUtils.defaultString(this.generationDocInfo.creationDateAsString);
        	
            Element element;
            element = (Element) params.get("pageNode");
			// Page nodes pile up in call order under the shared root; nothing is rendered until
			// notifyEndGeneration.
			rootElement.add(element);
			
			
        } catch (Exception e) {
            throwException(e);
        }
		
	}
	
	@Override
	public void notifyEndGeneration(IModelDocContext modelDocContext, GenerationSettings generationSettings, IProgressMonitor monitor) {
        try {
    		MFUIPlugin.ImageFormat imageFormat=( (AbstractModelDocContext) modelDocContext ).getImageFormat();
			// Runs once for the whole collected tree; the diagram extension comes from the
			// context's image format, so the context must be an AbstractModelDocContext.
			PDFCreatorHelper.createPDF(
				this.targetDir,
				this.targetFile,
				this.rootElement,
				imageFormat.extension,
				this.generationDocInfo.getTitle(),
				projectVersion,
				creationDate,
				generationSettings.getCompanyName(),
				generationDocInfo,
				getCreatorValue(),
				modelId,
				modelDocXMLFolderName,
				modelDocStyleFolderName,
				getGenerationModeKindFactory().getCommentDataTypesMap(generationSettings),
				monitor,
                log,
                creatorClass
    		);
        } catch (Exception e) {
            throwException(e);
        } finally {
        	try {
        		// monitor.done is called even when creation fails; errors from done are passed on,
        		// while non-Exception throwables are swallowed.
        		if (monitor != null) {
        			monitor.done();
        		}
        	} catch (Exception e2) {
        		throwException(e2);
        	} catch (Throwable e1) {
        	}
        }
	}


	
    @Override
    public void openCreateFile(File targetDir) {
        try {
        	String href;
        	
        	href="file:///" + this.targetFile;
        	if (href.startsWith("file:")){
        		// normalize to exactly three slashes after the scheme
    			for (href=href.substring("file:".length()); href.startsWith("/"); href=href.substring(1)){
    			}
    			href="file:///" + href;
        	}
        	
    		IWorkbenchBrowserSupport browserSupport=PlatformUI.getWorkbench().getBrowserSupport();
    		
    		// Opens the PDF in a browser shown as an editor with navigation, location and status
    		// bars; any failure is only logged.
    		IWebBrowser browser=browserSupport.createBrowser(
    				IWorkbenchBrowserSupport.NAVIGATION_BAR | IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.STATUS |IWorkbenchBrowserSupport.AS_EDITOR,
    				"com.cyderex.mf.ui.modeldoc.editorBrowser",
    				null,
    				null
    				);
    		browser.openURL(new URL(href.toString()));
    	}catch(Throwable e){
    		logException(e);
    	}
    }


  
    @Override
    public void adjustBulkGeneration(File targetDir) throws IOException {
    	adjust_PDF_RTF_BulkGeneration(this.targetFile);
    }

    /**
     * Example: out/Model1/doc.pdf is copied to out/Model1.pdf, and then out/Model1 is deleted
     * along with everything in it.
     */
    public static final void adjust_PDF_RTF_BulkGeneration(File targetFile) throws IOException{
    	File newFile;
    	String newName;
       	File parentFolder;
    	String ext;
    	
        
    	parentFolder=targetFile.getParentFile();
    	newName=parentFolder.getName();
    	ext=StringUtils.substringAfterLast(targetFile.getName(), ".");
    	newFile=new File(parentFolder.getParentFile(), newName + "." + ext);
    	
    	
    	if (Integer.parseInt("2")>=3){
    		MFDebugHelper.printOutTraceLine();
    		System.err.println("PDFGenerationMode.adjust_PDF_RTF_BulkGeneration()");
    		System.err.println("oldFile=" + targetFile);
    		System.err.println("newFile=" + newFile);
    		System.err.println("deleteToRemove=" + parentFolder);
    	}
    	
    	// The old file is deleted first so the copy replaces it, and the Assert stops before the
    	// folder is deleted if the copy did not produce a file.
    	newFile.delete();
    	FileUtils.copyFile(targetFile, newFile);
    	Assert.isTrue(newFile.isFile());
    	FileUtils.deleteDirectory(parentFolder);
    	
    
    }

}
