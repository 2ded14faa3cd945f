/*
 * Base persister for one model id. It parses a stream into a dom4j Document using the reader
 * registered for that id, and lets subclasses adjust the Document. It then binds the Document to
 * an IMFRootElement through the registry's factory, using the converter first when one exists. The
 * script, Java-project and comment hooks all default to null.
 */
package com.cyderex.commons.mf.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.IJavaProject;

/**
 * This class represent a Model MF persister for a specific Model MF
 *
 */
public abstract class AbstractModelPersister implements IModelPersister{

	private final String modelId;

	public AbstractModelPersister(String modelId) {
		this.modelId = modelId;
	}
	
	public final String getModelId() {
		return modelId;
	}
	
	/**
	 * A null stream fails at once. The finally block closes the stream whether parsing succeeds or
	 * throws. Parse and conversion failures are rewrapped as MFException. No progress monitor is
	 * passed, so convert reports no progress here.
	 */
	public final IMFRootElement readModel(InputStream inStream, IProject project) throws MFException {
		if (inStream == null) { 
			throw new MFException("Could not read from a null input stream");
		}
		try {
			Document doc = MFPlugin.createReader(modelId).read(inStream);
			processReadDocument(doc);
			return convert(doc, modelId, project, null);
		} catch (IMFModelConverter.ModelConverterException e) {
			throw new MFException(e);
		} catch (DocumentException e) {
			throw new MFException(e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}
	
	/**
	 * Runs on the freshly parsed Document before conversion, so an override can rewrite it; it
	 * does nothing by default.
	 */
	protected void processReadDocument(Document doc) {
	}
	
	/**
	 * A missing factory is an error. A missing converter or a null project just skips conversion
	 * and binds the Document as it is.
	 */
	protected static final IMFRootElement convert(Document doc, String modelId, IProject project, SubMonitor bindingSubMonitor) throws MFException, IMFModelConverter.ModelConverterException, DocumentException {
		MFFactory factory = MFRegistry.getModelFactory(modelId);
		if (factory == null) {
			throw new MFException("Could not find a model factory for model id='"+modelId+"'");
		}
		IMFModelConverter converter = MFRegistry.getModelConverter(modelId);
		IMFRootElement rootElement = null;
		if (converter != null && project != null) {
			IMFModelConverter.ModelConvertionReport modelConvertionReport = new IMFModelConverter.ModelConvertionReport();
			rootElement = converter.convert(doc, factory, project, modelConvertionReport, bindingSubMonitor);
			// When the report asks for binding, the converter's result is discarded. If the
			// Document root already carries a bound IMFRootElement, it is first unbound into a new
			// Document, and that Document is then bound.
			if (modelConvertionReport.isRequireBinding()) {
				Object data = doc.getRootElement().getData();
				if (data instanceof IMFRootElement) {
					doc = factory.unbindDocument((IMFRootElement)data);
				}
				rootElement = factory.bindDocument(doc);
			}
		} else {
			rootElement = factory.bindDocument(doc);
		}
		
		// Clears the "sample" and "sample2" attributes on the bound root, which is cast to
		// MFElement. Each attempt is wrapped separately, so a ModelAccessException on the first
		// does not stop the second.
		try {
			((MFElement)rootElement).setAttribute("sample", null);
		} catch (ModelAccessException e) {}
		
		try {
			((MFElement)rootElement).setAttribute("sample2", null);
		} catch (ModelAccessException e) {}
		
		// The null check is needed because readModel passes no monitor.
		if (bindingSubMonitor != null) {
			bindingSubMonitor.done();
		}
		
		return rootElement;
	}

	/**
	 * The default implementation of this method is to return null optimistically.
	 */
	public IGroovyModel getGroovyModel(IProject project) {
		return null;
	}

	/**
	 * The default implementation of this method is to return null optimistically.
	 */
	public IGroovyParameterAdapter getScriptParameterAdapter(IProject project) {
		return null;
	}
	
	/***
	 * @param project 
	 * @return The otherwise unreachable Java parameters as Java projects. These will be added to Groovy to be accessible. 
	 */
	public List<IJavaProject> getReferencedJavaProjects(IProject project) throws IOException, CoreException {
		return null;
	}

	/**
	 * The default implementation of this method is to return null optimistically.
	 */
	public IMFCommentProvider getCommentProvider() {
		return null;
	}

	
}
