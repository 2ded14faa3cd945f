package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.model.IModelPersister;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * A {@link IModelCreationPreChecker} is used to make a pre-check before the
 * creation of a model
 */
public interface IModelCreationPreChecker {
  
  /**
   * Checks whether the given editor input is dirty
   * 
   * @param editorInput the editor input to use for the check
   * @param modelPersister the model persister opened on the editor input
   * 
   * @return <code>true</code> if the editor input and/or the model persister is dirty
   */
  public boolean isDirty(IFileEditorInput editorInput, IModelPersister modelPersister);

  /**
   * Performs the pre-checks on the given model file.
   * 
   * @param modelFile the model file on which to perform the pre-check
   * @param level the level to check
   * @param site the site of editor.
   * @param monitor the progress monitor used to run the checks
   * 
   * @return <code>true</code> if the check is ok; otherwise <code>false</code>
   * @throws MFException on error
   */
  public boolean check(IFile modelFile, String level, IWorkbenchPartSite site, IProgressMonitor monitor)
      throws MFException, IMFModelConverter.ModelConverterException;

}
