package com.cyderex.commons.mf.model;

import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;

/**
 * A Model MF persister is responsible for reading/writing a specific Model MF
 * 
 * 
 */
public interface IModelPersister {

	/**
	 * Returns the model id of the Model MF managed by this persister
	 */
	public String getModelId();

	/**
	 * Reads the Model MF from the input stream and returns the corresponding Model MF root element
	 * 
	 * @param inStream
	 *            The input stream with the Model MF
	 * @param project
	 *            The project containing the file to read
	 * @return The Model MF root element
	 * @throws MFException
	 */
	public IMFRootElement readModel(InputStream inStream, IProject project) throws MFException;

	/**
	 * Overload that reads from a workspace file and reports progress. Unlike the stream variant,
	 * it also declares CoreException.
	 */
	public MFModelResourcesInfo.ResourcesInfo readModel(IFile file, IProgressMonitor monitor) throws MFException, CoreException;

	/** Reads a workspace file without progress reporting. */
	public default MFModelResourcesInfo.ResourcesInfo readModel(IFile file) throws MFException, CoreException {
		return readModel(file, null);
	}

	/**
	 * Returns the name of the folder where the model of this persister is read/written
	 */
	public String getModelFolderName();

	/**
	 * Writes the Model MF root element to the output file
	 * 
	 * @param rootElement The Model MF root element
	 * @param file The file where write the Model MF
	 * @param keepFormatting Do not reformat wherever possible
	 * 
	 * @return The set of Model MF files that was read and then written
	 * @throws IOException
	 * @throws CoreException 
	 */
	public Set<IFile> writeModel(IMFRootElement rootElement, IFile file, boolean keepFormatting) throws IOException, CoreException;
	
	/***
	 * @param project 
	 * @return The otherwise unreachable Java parameters as Java projects. These will be added to Groovy to be accessible. 
	 */
	public List<IJavaProject> getReferencedJavaProjects(IProject project) throws IOException, CoreException ;
	
	/**
	 *
	 * @param project 
	 * @return The model built on the basis of script-related functions. 
	 */
	public IGroovyModel getGroovyModel(IProject project) ;	
	
	/**
	 *
	 * @param project 
	 * @return An adapter for script parameter based evaluations. 
	 */
	public IGroovyParameterAdapter getScriptParameterAdapter(IProject project);
	
	/**
	 * @return True if this model is potentially affected by the deleted file (only this file!). 
	 */
	public boolean isAffectedByDelete(IFile file);
	
	/***
	 * @param project 
	 * @return The files that can be editable within CydeRex. 
	 */
	Collection<IFile> getEditableFiles(IProject project);
	
	/**
	 * AbstractModelPersister returns null here by default, so callers must allow for a persister
	 * that has no comment provider.
	 */
	public IMFCommentProvider getCommentProvider();
	
}
