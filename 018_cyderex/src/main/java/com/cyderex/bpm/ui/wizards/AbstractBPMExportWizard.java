/*
 * Base for export wizards that write workspace files out to a folder on the local file system. In
 * init, a subclass hook builds the only page from the current selection. performFinish reads the
 * target folder and the files from the shared wizardContext map and saves the folder in the dialog
 * settings. It then exports each file through the subclass hooks computeTargetFile and doExport.
 * Each file is handled on its own: an error or a declined overwrite fails that file and the
 * overall result, but the remaining files are still exported.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This class is an abstract class to extract from selected bpm files in to
 * another file considering two main scenarios:
 * <p>
 * a) exactly one file resource is selected;
 * </p>
 * <p>
 * b) several files are selected.
 * </p>
 * 
 * 
 */
public abstract class AbstractBPMExportWizard extends Wizard implements IExportWizard {
   public AbstractBPMExportWizard(final String $title) {
      title = $title;
   }

   private final String title;

   private BPMExportWizardPage mainPage;

   /**
    * Holds the state shared with pages and subclasses. performFinish reads "location" (a String
    * folder path), "file" (a single IFile) and "files" (a List of IFile).
    */
   private Map<String, Object> wizardContext = new HashMap<String, Object>();

   protected final Map<String, Object> getWizardContext() {
      return this.wizardContext;
   }

   /*
    * (non-Javadoc) Method declared on IWorkbenchWizard.
    */
   @Override
   public void init(final IWorkbench $workbench, final IStructuredSelection $currentSelection) {
      setWindowTitle(title);
      setNeedsProgressMonitor(true);
      setDialogSettings(BPMUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));

      // The page is only created here and is added later in addPages, so init must run first or
      // addPages would add a null page.
      mainPage = createBPMExportWizardPage($currentSelection);
   }

   protected abstract BPMExportWizardPage createBPMExportWizardPage(final IStructuredSelection $currentSelection);

   @Override
   public void addPages() {
      super.addPages();
      addPage(mainPage);
   }

   protected abstract boolean doExport(final IFile fileToExport, final File outputFile) throws Throwable;

   protected abstract File computeTargetFile(final File $targetFolder, final IFile fileToExport);

   @Override
   public final boolean performFinish() {
      // "location" must be set before finishing; a missing value makes new File(null) throw a
      // NullPointerException.
      final File targetFolder = new File((String) this.wizardContext.get("location"));

      final IDialogSettings settings = this.getDialogSettings();
      if (settings != null) {
         // The key is the concrete class's simple name plus "_location", e.g.
         // "XmlExportWizard_location", so each export wizard remembers its own folder.
         settings.put(this.getClass().getSimpleName() + "_location", ((String) this.wizardContext.get("location")));
      }

      // if this exportation supports the one-file-exportation mode
      final IFile fileToImport = (IFile) this.wizardContext.get("file");
      final List<IFile> filesToImport = new ArrayList<IFile>();
      // A single "file" wins only if it is non-null and still exists; otherwise "files" is used
      // and must then be a non-null list.
      if ((fileToImport != null) && fileToImport.exists()) {
         filesToImport.add(fileToImport);
      } else {// several-files exportation is considered
         filesToImport.addAll((List<IFile>) this.wizardContext.get("files"));
      }

      boolean result = true; // from all file-export-operations
      for (final IFile srcFile : filesToImport) {
         // The &= form still runs every export after a failure; the result is true only if all
         // succeed, and true for an empty list.
         result &= doPerformFinish(srcFile, targetFolder);
      }

      return result;
   }

   /**
    * Exports one file.
    */
   private boolean doPerformFinish(final IFile fileToImport, final File targetFolder) {

      try {
         final File outFile = computeTargetFile(targetFolder, fileToImport);
         // Declining the overwrite prompt fails only this file; the loop in performFinish goes on
         // with the next one.
         if (outFile.exists()
               && !MessageDialog.openConfirm(getShell(), "Overwrite File", "A file with the name "
                     + outFile.getName() + " already exists in the selected location. Do you want to overwrite it?")) {
            return false;
         }

         if (doExport(fileToImport, outFile)) {
            return true;
         }
         return false;
      } catch (final Throwable exc) {
         // A CoreException gets the detailed exception dialog, while any other Throwable shows
         // only its message. Either way this file counts as failed.
         if (exc instanceof CoreException) {
            ExceptionDialog.openException(getShell(), "Export problems", "Unable to export the diagram", exc);
         } else {
            MessageDialog.openError(getContainer().getShell(), "Export problems", NLS.bind(
                  "Internal error: {0}", exc.getMessage()));
         }
         return false;
      }
   }
}
