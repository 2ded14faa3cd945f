/*
 * Contract for the persistence of one model id. It reads models from a file or a stream, and
 * writes them to a file with a staging flag, returning a set of files. It also gives each project
 * a groovy model, a script parameter adapter, its referenced Java projects and its editable files.
 * It answers questions on delete impact, editor titles and the model folder name, and supplies a
 * comment provider.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.ui.groovymodel.IGroovyModel;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.ui.IEditorInput;

public interface IModelPersister {

    public String getModelId();
    
    /**
     * The file variant returns a resources info instead of a bare root element.
     */
    public abstract MFModelResourcesInfo.ResourcesInfo readModel(IFile modelFile) throws MFException, CoreException ;

    public abstract IMFRootElement readModel(InputStream inStream, IProject project)
            throws MFException;

    public abstract String getModelFolderName();

    public abstract Set<IFile> writeModel(IMFRootElement model, IFile file, boolean staging) throws IOException, CoreException ;

    public abstract String getModelTitle(IEditorInput input);

    public abstract List<IJavaProject> getReferencedJavaProjects(IProject project) throws IOException, CoreException ;

    public abstract IGroovyModel getGroovyModel(IProject project);

    public abstract IGroovyParameterAdapter getScriptParameterAdapter(IProject project);
    
    public abstract boolean isAffectedByDelete(IFile deletedFile);
    
    public abstract Collection<IFile> getEditableFiles(IProject p);
    
    public abstract IMFCommentProvider getCommentProvider();

}
