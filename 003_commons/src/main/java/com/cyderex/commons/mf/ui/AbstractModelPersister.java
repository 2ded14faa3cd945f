/*
 * Base model persister that holds a model id and implements reading from a stream. It parses XML
 * with the reader registered for the id and lets subclasses adjust the dom4j document. It then
 * binds the document into a root element through the registered factory, running the converter
 * first when both a converter and a project exist. The groovy model, script parameter adapter,
 * referenced Java projects and comment provider default to null.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.groovymodel.IGroovyModel;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;

public abstract class AbstractModelPersister implements IModelPersister {

    private final String modelId;

    public AbstractModelPersister(String modelId) {
        this.modelId = modelId;
    }

    public final String getModelId() {
        return modelId;
    }

    /**
     * The stream is closed whether reading succeeds or fails. Converter and dom4j errors are
     * rethrown wrapped in MFException.
     */
    public final IMFRootElement readModel(InputStream inStream, IProject project)
            throws MFException {
        if (inStream == null)
            throw new MFException("Could not read from a null input stream");
        try {
            org.dom4j.Document doc = MFPlugin.createReader(modelId).read(inStream);
            processReadDocument(doc);
            return convert(doc, modelId, project);
        } catch (IMFModelConverter.ModelConverterException e) {
            throw new MFException(e);
        } catch (DocumentException e) {
            throw new MFException(e);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Hook run on the parsed document before conversion and binding; it does nothing by default.
     */
    protected void processReadDocument(Document doc) {
    }

    /**
     * Throws MFException when no factory is registered for modelId. With a converter and a
     * project, convert runs first, but the element bound afterwards is what gets returned. If the
     * document root then carries a bound root element as data, unbindDocument regenerates the
     * document from it before binding again.
     */
    protected static final IMFRootElement convert(Document doc, String modelId,
            IProject project) throws MFException, IMFModelConverter.ModelConverterException, DocumentException {
        MFFactory factory = MFRegistry.getModelFactory(modelId);
        if (factory == null)
            throw new MFException(
                    "Could not find a model factory for model id='" + modelId
                            + "'");
        IMFModelConverter converter = MFRegistry.getModelConverter(modelId);
        IMFRootElement rootElement = null;
        if (converter != null && project != null) {
            rootElement = converter.convert(doc, factory, project, new IMFModelConverter.ModelConvertionReport(), null);
            Object data = doc.getRootElement().getData();
            if (data instanceof IMFRootElement)
                doc = factory.unbindDocument((IMFRootElement) data);
            rootElement = factory.bindDocument(doc);
        } else {
            rootElement = factory.bindDocument(doc);
        }
        ((MFElement) rootElement).setAttribute("sample", null);
        ((MFElement) rootElement).setAttribute("sample2", null);
        return rootElement;
    }

    /**
     * This and the next three defaults return null; subclasses override the ones they support.
     */
    public IGroovyModel getGroovyModel(IProject project) {
        return null;
    }

    public IGroovyParameterAdapter getScriptParameterAdapter(IProject project) {
        return null;
    }


    public List<IJavaProject> getReferencedJavaProjects(IProject project) throws IOException, CoreException {
        return null;
    }
    
    public IMFCommentProvider getCommentProvider() {
    	return null;
    }

}
