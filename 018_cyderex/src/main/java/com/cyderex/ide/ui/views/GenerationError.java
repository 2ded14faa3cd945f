/*
 * Turns the generation errors recorded in the project's .Temp~/Generation.xml into entries a view
 * can show. readErrors gets the model for the project file, parses that XML and wraps each
 * Generation/Exception element in a GenerationError. The constructor matches the error's target to
 * a model element to fix its XPath, icon, label and graph editor path; if none is found it falls
 * back to the raw target id. Reason and cause are read from the kept XML element on each call.
 * getTemplateMarker stays null until markTemplateEvaluateProblem has run and found a workspace
 * file.
 */
package com.cyderex.ide.ui.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.transform.groovy.EvaluateProblem;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.resources.GenerationErrorMarker;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

public final class GenerationError {

	private Element errorElem;

	private IFile projectFile;

	private Image image;

	private String text;

	private String xpath;
	
	private String rootXPath;

	private String graphEditorInputPath;

	private IMarker templateMarker = null;

	/**
	 * The target is looked up by final id first. Exactly one full id means that element is used;
	 * zero or several ids fall back to the rootXPath attribute. With no web project or no match, a
	 * target of "Project" points at "//WebProject"; any other target is used as the XPath itself.
	 */
	private GenerationError(Element errorElem, IFile projectFile, IWebProject webProject) {
		this.errorElem = errorElem;
		this.projectFile = projectFile;
		// A missing target attribute becomes "", which reaches the fallback branch unless the
		// rootXPath lookup succeeds.
		String targetId = errorElem.attributeValue("target", "");
		if(webProject!=null) {
			rootXPath = errorElem.attributeValue("rootXPath", "");
			Set<String> ids = webProject.getIdsByFinalId(targetId);
			IMFElement modelElem = null;
			if(ids!=null && ids.size()==1) {
				String fullId = ids.iterator().next();
				modelElem = webProject.getElementById(fullId);
			} else {
				modelElem = webProject.selectSingleElement(rootXPath);
			}
			if (modelElem != null) {
				xpath = ((IWebMLElement)modelElem).getXPath();
				image = WebMLElementLabelProvider.INSTANCE.getImage(modelElem);
				text = WebMLElementLabelProvider.INSTANCE.getText(modelElem) + " - " + getReason();
				graphEditorInputPath = AbstractWebMLSelectionHandler.computeGraphEditorInputPath(modelElem);
				// Returning here skips the project-level fallback below, so the resolved element's
				// values are kept.
				return;
			}
		}
		if ("Project".equalsIgnoreCase(targetId)) {
			xpath = "//WebProject";
			rootXPath = xpath;
		} else {
			// The raw target id serves as the XPath, and the error shows the project icon.
			xpath = targetId;  
			rootXPath = errorElem.attributeValue("rootXPath", "");
		}
		image = WebMLImages.get(WebMLImages.Key.PROJECT);
		text = targetId + " - " + getReason();
		graphEditorInputPath = rootXPath;
	}

	public static List<GenerationError> readErrors(IFile projectFile) {
		// A model that is not an IWebProject (or none) yields an empty list rather than null.
		Object modelObj = MFPlugin.getDefault().getModel(projectFile);
		if(!(modelObj instanceof IWebProject)) {
			return Collections.emptyList();
		} else {
			IWebProject webProject = (IWebProject) modelObj;
		
			// The path is relative to the project that contains projectFile, not to the file
			// itself.
			IFile genErrorFile = projectFile.getProject().getFile(".Temp~/Generation.xml");
			if (!genErrorFile.isAccessible()) {
				return Collections.emptyList();
			}
			
			List<GenerationError> errors = new ArrayList<GenerationError>();
			SAXReader saxReader = new SAXReader();
			saxReader.setEncoding("UTF-8");
			// Turns off external entities and external DTD loading for this read; a parser that
			// rejects any of these keeps its defaults.
			try {
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				// parser does not support these features; read with its defaults
			}
			InputStream inStream = null;
			Document outputDoc = null;
			try {
				inStream = genErrorFile.getContents();
				outputDoc = saxReader.read(inStream);
				// Selects the Exception children of the root Generation element; any other layout
				// gives no errors.
				List errorElems = outputDoc.selectNodes("Generation/Exception");
				for(Iterator i=errorElems.iterator(); i.hasNext(); ) {
					Element errorElem = (Element)i.next();
					errors.add(new GenerationError(errorElem, projectFile, webProject));
				}
			} catch (CoreException e) {
				WRUIStartupPlugin.logException(e,
					"Unable to parse Generation.xml", "com.cyderex.ide.ui");
			} catch (DocumentException e) {
				WRUIStartupPlugin.logException(e,
					"Unable to parse Generation.xml", "com.cyderex.ide.ui");
			} finally {
				// Also called when getContents failed and inStream is still null.
				IOUtils.closeQuietly(inStream);
			}
			return errors;
		}
	}

	public String getText() {
		return text;
	}

	public Image getImage() {
		return image;
	}
	
	public IFile getProjectFile() {
		return projectFile;
	}

	public String getXPath() {
		return xpath;
	}
	
	public String getRootXPath() {
		return rootXPath;
	}

	public String getGraphEditorInputPath() {
		return graphEditorInputPath;
	}

	public String getReason() {
		return errorElem.valueOf("Reason");
	}

	public String getCause() {
		return errorElem.valueOf("Cause");
	}

	/**
	 * Runs only when the error carries a TemplateEvaluateProblem child. The problem's file is
	 * matched to workspace files by canonical location, and the marker goes on the first match. If
	 * no file matches, or anything throws (and is logged), templateMarker stays unchanged.
	 */
	public void markTemplateEvaluateProblem() {
		if (errorElem.element("TemplateEvaluateProblem") != null) {
			try {
				EvaluateProblem problem = (EvaluateProblem)XMLUtils.deserializeObject(errorElem.element("TemplateEvaluateProblem"));
				IPath templatePath = Path.fromOSString(problem.getFile().getCanonicalPath());
				IFile[] templateFiles = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(templatePath);
				if (templateFiles.length > 0) {
					templateMarker = GenerationErrorMarker.addTemplateError(templateFiles[0], problem);
				}
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
			}
		}
	}

	public IMarker getTemplateMarker() {
		return templateMarker;
	}
}
