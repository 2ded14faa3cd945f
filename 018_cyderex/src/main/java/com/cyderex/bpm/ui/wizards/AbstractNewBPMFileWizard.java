/*
 * Creates a new file in a business-modeling project by rendering a Groovy template that ships
 * inside the UI bundle. init narrows a resource selection to its project. addPages builds a
 * creation page whose container tree lists only business-modeling projects and whose paths are
 * redirected into a per-type subfolder. performFinish gets a file handle from that page, locates
 * the template, and runs a workspace operation that evaluates the template, with a getUUID closure
 * backed by computeUUID, and writes the text as the file contents. Failures are shown in dialogs,
 * and getCreatedFile then returns null.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.wizards.MFContainerContentProvider;
import com.cyderex.commons.mf.ui.wizards.MFWizardNewFileCreationPage;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyClassLoader2;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.osgi.framework.Bundle;

public abstract class AbstractNewBPMFileWizard extends BasicNewResourceWizard implements INewWizard {
   /**
    * extension and defaultFileName prefill the page. defaultTemplateFile is a path inside the
    * bundle. folderName is the project subfolder that new files go into. The title, type name and
    * image are used for the wizard texts and banner.
    */
   public AbstractNewBPMFileWizard(final String $extension, final String $defaultFileName,
         final String $defaultTemplateFile, final String $folderName, final String $windowTitleName,
         final String $fileTypeName, final ImageDescriptor $windowImageDescriptor) {
      extension = $extension;
      defaultFileName = $defaultFileName;
      defaultTemplateFile = $defaultTemplateFile;
      folderName = $folderName;
      windowTitleName = $windowTitleName;
      fileTypeName = $fileTypeName;
      windowImageDescriptor = $windowImageDescriptor;
   }

   private MFWizardNewFileCreationPage mainPage;

   private final String windowTitleName;

   protected final String fileTypeName;

   private final String extension;

   /**
    * Not final, because setDefaultFileName may change it; it only reaches the page if set before
    * addPages runs.
    */
   private String defaultFileName;

   protected final String defaultTemplateFile;

   private final String folderName;

   /**
    * Set by performFinish and read through getCreatedFile; it stays null after any failed or
    * cancelled finish.
    */
   private IFile createdFile;

   private final ImageDescriptor windowImageDescriptor;

   public void setDefaultFileName(final String $defaultFileName) {
      // defaultString maps null to "", so the page never receives a null file name.
      defaultFileName = StringUtils.defaultString($defaultFileName);
   }

   /*
    * (non-Javadoc) Method declared on BasicNewResourceWizard.
    */
   @Override
   public void createPageControls(final Composite $pageContainer) {
      super.createPageControls($pageContainer);
   }

   @Override
   public void addPages() {
      // page
      mainPage = new MFWizardNewFileCreationPage(this.getClass().getSimpleName() + "Page1", getSelection()) {
         @Override
         protected MFContainerContentProvider createContainerContentProvider() {
            return new MFContainerContentProvider() {
               @Override
               public Object[] getChildren(final Object $element) {
                  // project
                  if (($element instanceof IProject) && BusinessModelingNature.isBusinessModelingProject((IProject) $element)) {
                     // Business-modeling projects are leaves here, so the tree shows only the
                     // workspace and its projects, not their folders.
                     return new Object[0];
                  }

                  // workspace
                  if ($element instanceof IWorkspace) {
                     // The array is copied into an ArrayList because the list from Arrays.asList
                     // has a fixed size and would reject it.remove().
                     final List<Object> $result = new ArrayList<Object>(Arrays.asList(super.getChildren($element)));
                     for (final Iterator<Object> it = $result.iterator(); it.hasNext();) {
                        final Object $obj = it.next();
                        if ($obj instanceof IProject) {
                           // Only business-modeling projects are kept; any other project is
                           // removed here, and any non-project child is removed below.
                           if (!BusinessModelingNature.isBusinessModelingProject((IProject) $obj)) {
                              it.remove();
                           }
                           continue;
                        }
                        it.remove();
                     }
                     return $result.toArray();
                  }
                  // Any element other than the workspace or a business-modeling project has no
                  // children in this tree.
                  return new Object[0];
               }
            };
         }

         @Override
         protected IPath adjustPath(final IPath $path) {
            // Passing false means the subfolder is only located, not created, while the user is
            // still editing the path.
            return AbstractNewBPMFileWizard.adjustPath($path, folderName, false);
         }

         @Override
         public IPath getContainerFullPath() {
            return AbstractNewBPMFileWizard.adjustPath(super.getContainerFullPath(), folderName, false);
         }

         @Override
         protected boolean validateFullResourcePath(IPath fullPath) {
            // Hands the check to the wizard's overridable hook, which by default accepts every
            // path.
            return AbstractNewBPMFileWizard.this.validateFullResourcePath(fullPath);
         }

         @Override
         public IFile createNewFile() {
            if (getNewFile() == null) {
               // On the first creation the container path is redirected with true, which creates
               // the type subfolder inside a business-modeling project before the file is made
               // there.
               return super.createNewFile(AbstractNewBPMFileWizard.adjustPath(super.getContainerFullPath(),
                     folderName, true));
            }
            // The file has already been created.
            return super.createNewFile();
         }
      };
      mainPage.setTitle("Location");
      mainPage.setDescription("Choose where to create a new " + fileTypeName + ".");
      mainPage.setFileExtension(extension);
      mainPage.setFileName(defaultFileName);
      mainPage.setImageDescriptor(windowImageDescriptor);
      addPage(mainPage);
   }

   protected boolean validateFullResourcePath(final IPath $fullPath) {
      return true;
   }
   
   /**
    * Replaces a path that names a business-modeling project with the full path of that project's
    * folderName subfolder, e.g. /P becomes /P/Diagrams when folderName is "Diagrams". A path that
    * does not resolve to a resource, or that names anything else, is returned unchanged. A
    * CoreException is rethrown unchecked, so callers do not handle a checked exception.
    */
   private static final IPath adjustPath(final IPath $path, final String $folderName, final boolean $ensureExists) {
      IPath $result = $path;

      IResource $resource = ResourcesPlugin.getWorkspace().getRoot().findMember($path);
      if (($resource instanceof IProject) && BusinessModelingNature.isBusinessModelingProject((IProject) $resource)) {
         try {
            $resource = BusinessModelingProjectWizard.ensureSubFolderExists((IProject) $resource, $folderName,
                  $ensureExists);
         } catch (final CoreException $exc) {
            throw new RuntimeException($exc);
         }
         $result = $resource.getFullPath();
      }
      
      return $result;
   }

   /*
    * (non-Javadoc) Method declared on BasicNewResourceWizard.
    */
   @Override
   public void init(final IWorkbench $workbench, IStructuredSelection $currentSelection) {
      // find BPM-project if resource selected
      if ($currentSelection != null) {
         // Only the first selected element is checked. A selected resource is replaced by its
         // project so the page starts at the project, which adjustPath then redirects into the
         // subfolder; a selection that is not a resource is kept as is.
         final Object $obj = $currentSelection.getFirstElement();
         if ($obj instanceof IResource) {
            final IProject $project = ((IResource) $obj).getProject();
            $currentSelection = new StructuredSelection($project);
         }
      }

      super.init($workbench, $currentSelection);
      setWindowTitle("New " + windowTitleName);
      setNeedsProgressMonitor(true);
   }

   @Override
   public final boolean performFinish() {
      // Cleared first so that a failed finish does not leave an earlier file visible through
      // getCreatedFile.
      createdFile = null;
      final IFile file = mainPage.createNewFile();
      // A null handle from the page ends the finish with no dialog from this method.
      if (file == null) {
         return false;
      }

      File templateFile = null;
      try {
         templateFile = getDefaultTemplateFile(defaultTemplateFile);
         Assert.isNotNull(templateFile);
      } catch (final CoreException e1) {
         ExceptionDialog.openException(MFUIPlugin.getActiveWorkbenchShell(), "Creation Problems",
               "Unable to create a new " + fileTypeName, e1);
         return false;
      }
      // createNewFile shows its own error dialogs and returns null on cancel or failure, so a null
      // result only needs to stop the finish.
      createdFile = createNewFile(file, templateFile, getContainer(), fileTypeName);
      if (createdFile == null) {
         return false;
      }

      // Open the created file in the editor
      if (openFileWhenDone()) {
         MFUIPlugin
               .openFile(createdFile, true, getContainer().getCurrentPage().getControl().getDisplay());
      }

      return true;
   }

   /**
    * Subclasses can override this to skip opening the editor; by default the new file is opened.
    */
   protected boolean openFileWhenDone() {
      return true;
   }

   public final IFile getCreatedFile() {
      return createdFile;
   }

   protected static File getDefaultTemplateFile(final String $defaultTemplateFile) throws CoreException {
      try {
         final Bundle bundle = Platform.getBundle("com.cyderex.bpm.ui");
         // The template path is looked up as an entry of the "com.cyderex.bpm.ui" bundle and
         // converted to a local file URL. Any failure, such as a missing entry, is rethrown as a
         // CoreException that names the path.
         return new File(FileLocator.toFileURL(bundle.getEntry($defaultTemplateFile)).getFile());
      } catch (final Throwable $exc) {
         throw new CoreException(new Status(Status.ERROR, "com.cyderex.bpm.ui", 0, "Could not read "
               + $defaultTemplateFile, $exc));
      }
   }

   void createElement(final IFile $handle, final Map<String, Object> $params, final File $templateFile,
         final IProgressMonitor monitor) throws CoreException, OperationCanceledException {
      InputStream inStream = null;
      try {
         // All 1000 units are handed to the sub-monitor that writes the file; template evaluation
         // does not report progress.
         monitor.beginTask("", 1000);

         final Binding $binding = new Binding();
         final GroovyRegistry $registry = new GroovyRegistry();
         final ClassLoader $threadClassLoader = Thread.currentThread().getContextClassLoader();
         // The template is compiled with a Groovy class loader whose parent is the thread's
         // context class loader.
         final GroovyClassLoader2 $groovyClassLoader = new GroovyClassLoader2($threadClassLoader);
         final GroovyTemplate $groovyTemplate = $registry.getGroovyTemplate($templateFile, null, $groovyClassLoader);
         final StringWriter $writer = new StringWriter();

         // Templates call getUUID(node); Groovy dispatches that call to doCall, which asks the
         // subclass's computeUUID for the value.
         final Closure $uuidClosure = new Closure($groovyTemplate) {
            public String doCall(final Object $node) {
               return computeUUID($node);
            }
         };
         $binding.setProperty("getUUID", $uuidClosure);

         // When the operation comes from createCreationOperation, $params is an empty map, so the
         // template gets its data only through the binding.
         $groovyTemplate.evaluate($binding, $params, $writer);

         // stream from string
         final String $data = $writer.toString();
         inStream = IOUtils.toInputStream($data);
         final SubProgressMonitor $subMonitor = new SubProgressMonitor(monitor, 1000);
         // An existing handle has its contents replaced; otherwise the file is created. Both calls
         // pass force set to true.
         if ($handle.exists()) {
            $handle.setContents(inStream, true, true, $subMonitor);
         } else {
            $handle.create(inStream, true, $subMonitor);
         }
      } catch (TransformException $exc) {
         throw new CoreException(new Status(Status.ERROR, "com.cyderex.bpm.ui", 0, "Could not execute "
               + $templateFile, $exc));
      } finally {
         // Runs on both success and failure, so the stream is closed and the monitor finished even
         // when the template throws.
         IOUtils.closeQuietly(inStream);
         monitor.done();
      }
   }

   protected abstract String computeUUID(final Object $plan);

   /**
    * Wrapping the work in a WorkspaceModifyOperation runs the file creation as a single workspace
    * change.
    */
   final WorkspaceModifyOperation createCreationOperation(final IFile $handle, final File $templateFile) {
      final Map<String, Object> $params = new HashMap<String, Object>();
      return new WorkspaceModifyOperation() {
         @Override
         protected void execute(final IProgressMonitor monitor) throws CoreException {
            createElement($handle, $params, $templateFile, monitor);
         }
      };
   }

   protected final IFile createNewFile(final IFile $fileHandle, final File $templateFile,
         final IWizardContainer $wizardContainer, final String $name) {
      Shell shell = null;
      if ($wizardContainer != null) {
         shell = $wizardContainer.getShell();
      } else {
         shell = MFUIPlugin.getActiveWorkbenchShell();
      }

      // The file-system path is computed before the run so it can be named in the case-conflict
      // message below.
      final String path = $fileHandle.getLocation().toFile().toString();
      final WorkspaceModifyOperation $op = createCreationOperation($fileHandle, $templateFile);
      try {
         if ($wizardContainer != null) {
            // Forked and cancelable. Without a wizard container, a progress dialog of its own runs
            // the operation instead.
            $wizardContainer.run(true, true, $op);
         } else {
            final ProgressMonitorDialog $monitorDialog = new ProgressMonitorDialog(shell);
            $monitorDialog.setOpenOnRun(true);
            $monitorDialog.run(true, true, $op);
         }
         return $fileHandle;
      } catch (final InterruptedException exc1) {
         // Cancelling returns null without a dialog.
         return null;
      } catch (final InvocationTargetException exc2) {
         final Throwable $t = exc2.getTargetException();
         if ($t instanceof CoreException) {
            // This code means a file that differs only in letter case already exists, so a
            // specific message is shown instead of the generic dialog.
            if (((CoreException) $t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
               MessageDialog.openError(shell, "Creation Problems", NLS.bind(
                     "The underlying file system is case insensitive."
                     + "There is an existing file which conflicts with ''{0}''.", path));
            } else {
               ExceptionDialog.openException(MFUIPlugin.getActiveWorkbenchShell(), "Creation Problems",
                     "Unable to create a new " + $name, $t);
            }
         } else {
            // CoreExceptions are handled above, but unexpected runtime
            // exceptions and errors may still occur.
            BPMUIPlugin.getDefault().getLog().log(
                  new Status(Status.ERROR, "com.cyderex.bpm.ui", 0, $t.toString(), $t));
            MessageDialog.openError(shell, "Creation Problems", NLS.bind(
                  "Internal error: {0}", $t.getMessage()));
         }
         // Every error path ends here with null, after the problem has been shown to the user.
         return null;
      }
   }
}
