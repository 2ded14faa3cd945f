/*
 * Base for import wizards that copy one local file into a workspace project and open the result.
 * In init, a subclass hook builds the only page. performFinish reads the source path and target
 * project from the shared wizardContext map and saves the path in the dialog settings. It then
 * asks the subclass for the target file name, confirms any replacement, and calls doImport.
 * Exceptions are shown in dialogs and make finishing fail; a successful import opens the file in
 * an editor.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This class is an abstract class to import a file in to a project.
 * 
 */
public abstract class AbstractBPMImportWizard extends Wizard implements IImportWizard {
   public AbstractBPMImportWizard(final String $title) {
      title = $title;
   }

   private final String title;

   private BPMImportWizardPage mainPage;

   /**
    * performFinish reads "location" (the source file path as a String) and "project" (the target
    * IProject) from this map.
    */
   private Map<String, Object> wizardContext = new HashMap<String, Object>();

   protected final Map<String, Object> getWizardContext() {
      return this.wizardContext;
   }

   /*
    * (non-Javadoc) Method declared on IWorkbenchWizard.
    */
   @Override
   public final void init(final IWorkbench $workbench, final IStructuredSelection $currentSelection) {
      setWindowTitle(title);
      setNeedsProgressMonitor(true);
      setDialogSettings(BPMUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));

      // As in the export wizard, addPages relies on this page, so init must be called before it.
      mainPage = createBPMImportWizardPage($currentSelection);
   }

   protected abstract BPMImportWizardPage createBPMImportWizardPage(final IStructuredSelection $currentSelection);

   @Override
   public final void addPages() {
      super.addPages();
      addPage(mainPage);
   }

   protected abstract String computeTargetFileName(final File fileToImport, final IProject targetProject);

   /**
    * Returns <code>false</code> if the import is aborted or fails,
    * <code>null</code> if it succeeded.
    */
   protected Boolean doPerformFinish(final File fileToImport, final IFile targetFile) throws Throwable {
      if (targetFile.exists()
            && !MessageDialog.openConfirm(getShell(), "Replace", "The file " + targetFile.getName()
                  + " already exists in the project. Ok to replace?")) {
         return false;
      }

      if (!doImport(fileToImport, targetFile)) {
         return false;
      }
      return null;
   }

   protected abstract boolean doImport(final File fileToImport, final IFile targetFile) throws Throwable;

   public final boolean performFinish() {
      final File fileToImport = new File((String) this.wizardContext.get("location"));
      final IProject targetProject = (IProject) this.wizardContext
            .get("project");
      final IDialogSettings settings = this.getDialogSettings();
      if (settings != null) {
         settings.put(this.getClass().getSimpleName() + "_location", ((String) this.wizardContext.get("location")));
      }
      final String targetFileName = computeTargetFileName(fileToImport, targetProject);
      // targetProject must be non-null. The computed name is taken relative to the project, so
      // "models/a.bpm" names a file inside that folder of the project.
      final IFile targetFile = targetProject.getFile(targetFileName);

      // perform import
      try {
         final Boolean $result = this.doPerformFinish(fileToImport, targetFile);
         // null means continue and open the editor. A returned false is passed through, and a
         // subclass returning true would end here and skip the editor.
         if ($result != null) {
            return $result;
         }
      } catch (final Throwable exc) {
         if (exc instanceof CoreException) {
            ExceptionDialog.openException(getShell(), "Import problems", "Unable to import the diagram", exc);
         } else {
            MessageDialog.openError(getContainer().getShell(), "Import problems", NLS.bind("Internal error: {0}",
                  exc.getMessage()));
         }
         // Both error branches report the problem and end with false, so the editor step is never
         // reached after an exception.
         return false;
      }

      // open in editor
      if (targetFile.exists()) {
         // The file is opened only if it exists after the import, which covers a doImport that
         // reports success without creating the file.
         MFUIPlugin.openFile(targetFile, true, getContainer().getCurrentPage().getControl().getDisplay());
      }

      return true;
   }
}
