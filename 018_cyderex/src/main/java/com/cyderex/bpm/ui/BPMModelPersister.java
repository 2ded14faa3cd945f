/*
 * Reads, writes and locates process model files with the "bpm" extension in workspace projects.
 * Reading hands a file's contents and project to the inherited reader and wraps the root element
 * it returns. Writing serializes a root element through the writer filter into memory, then
 * replaces the file's contents. A case-insensitive ".bpm" suffix test decides which files count as
 * models for titles, deletion and the scan of the "Processes" folder.
 */
package com.cyderex.bpm.ui;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.ui.editors.BPMProjectEditorWriterFilter;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.model.AbstractModelPersister;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

public final class BPMModelPersister extends AbstractModelPersister {

  public BPMModelPersister() {
    super("bpm"); //$NON-NLS-1$
  }

  @Override
  public String getModelFolderName() {
    return null;
  }

  public String getModelTitle(IEditorInput input) {
    // Inputs that are not file inputs become null here, so they skip straight to the generic name
    // fallback below.
    IFileEditorInput fileEditorInput = (IFileEditorInput) (input instanceof IFileEditorInput ? input : null);
    if (fileEditorInput != null) {
      IFile file = fileEditorInput.getFile();
      // Only existing model files get the extension stripped: "Order.bpm" gives "Order" and
      // "a.b.bpm" gives "a.b", because only the text after the last dot is dropped.
      if (isBPMFile(file)) {
        return StringUtils.substringBeforeLast(file.getName(), "."); //$NON-NLS-1$
      }
    }
    if (input != null) {
      return input.getName();
    }
    return ""; //$NON-NLS-1$
  }

  @Override
  public final MFModelResourcesInfo.ResourcesInfo readModel(IFile projectFile, IProgressMonitor monitor)
      throws MFException, CoreException {
    IMFRootElement oldRootElement = readModel(projectFile.getContents(),
        projectFile.getProject());
    return new MFModelResourcesInfo.ResourcesInfo(oldRootElement);
  }

  @Override
  public Set<IFile> writeModel(IMFRootElement inputModel, IFile file,
      boolean registering) throws IOException, CoreException {
    Set<IFile> changedResources = new HashSet<IFile>();
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    // The whole model is built in memory first, so the file is touched only after serialization
    // has finished.
    inputModel.write(outStream, BPMProjectEditorWriterFilter.INSTANCE);
    // The two true flags force the write even if the workspace copy is out of sync, and keep the
    // previous contents in local history.
    file.setContents(new ByteArrayInputStream(outStream.toByteArray()), true,
        true, null);
    outStream.close();
    changedResources.add(file);
    return changedResources;
  }

  @Override
  public boolean isAffectedByDelete(IFile file) {
    return isBPMFileName(file.getName());
  }

  @Override
  public Collection<IFile> getEditableFiles(IProject project) {
    Set<IFile> res = new HashSet<IFile>();
    try {
      IFolder folder = project.getFolder("Processes"); //$NON-NLS-1$
      if (folder == null || !folder.exists()) {
        return res;
      }
      // Collects the folder's direct files and the files one level down in its subfolders; deeper
      // nesting is not searched.
      for (IResource resource : folder.members()) {
        if (resource instanceof IFile && isBPMFileName(resource.getName())) {
          res.add((IFile) resource);
        }
        else if (resource instanceof IFolder) {
          for (IResource subResource : ((IFolder) resource).members()) {
            if (subResource instanceof IFile
                && isBPMFileName(subResource.getName())) {
              res.add((IFile) subResource);
            }
          }
        }
      }
    }
    catch (Throwable e) {
      // A failure is logged, and the files found up to that point are still returned.
      WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui"); //$NON-NLS-1$
    }
    return Collections.unmodifiableSet(res);
  }

  public static final boolean isBPMFile(IFile file) {
    if (file != null && file.exists()) {
      return isBPMFileName(file.getName());
    }
    return false;
  }

  /**
   * Compares upper-cased forms, so "x.BPM" and "x.bpm" both match, while a bare "bpm" with no dot
   * does not; null gives false.
   */
  public static final boolean isBPMFileName(String fileName) {
    if (fileName != null
        && fileName.toUpperCase()
            .endsWith('.' + "bpm".toUpperCase())) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  @Override
  public IMFCommentProvider getCommentProvider() {
    return BPMCommentProvider.INSTANCE;
  }
}
