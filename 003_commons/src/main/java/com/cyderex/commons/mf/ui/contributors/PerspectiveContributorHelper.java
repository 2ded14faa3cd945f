/*
 * Adjusts the workbench for the perspective contributors. install starts a background thread that
 * moves onto the UI thread to register a window listener. That listener runs once for every open
 * window and for each window opened later. For each window it hides the wizards that the
 * contributors list as invalid, hides the top trim's search field, and makes sure a js file
 * mapping exists. Separately, createInitialLayout lets each contributor add shortcuts and action
 * sets when a perspective's layout is built.
 */
package com.cyderex.commons.mf.ui.contributors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPartDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.dialogs.WizardCollectionElement;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

public final class PerspectiveContributorHelper {
  
  
  /**
   * Returns right away: doInstall runs on a new thread, and anything thrown there or while
   * starting the thread is logged, not passed to the caller.
   */
  public static void install() {
    try {
      Runnable runnable = new Runnable() {
        public void run() {
          try {
            doInstall();
          }
          catch (Throwable t) {
            Logs.logError(t, null);
          }
        }
      };
      new Thread(runnable, "Perspective contributors installation").start();
    }
    catch (Throwable t) {
      Logs.logError(t, null);
    }  
  }

  private static void doInstall() {
    
    final IWindowListener windowListener = new IWindowListener() {

      // Each step has its own try block, so a failure in one is logged and the later steps still
      // run.
      public void windowOpened(final IWorkbenchWindow window) {
        try {
          // delay before applying the window setup
          Thread.sleep(1200);
        }
        catch (Throwable e) {
          Logs.logError(e, e.getLocalizedMessage(), null);
        }
        /*
         * Remove the invalid wizards from the current perspective
         */
        try {
          // Works on the global wizard registries, not on this window, so it runs again for every
          // window that opens.
          removeInvalidWizardsFromCurrentPerspective();
        }
        catch (Throwable t) {
          Logs.logError(t, t.getLocalizedMessage(), null);
        }

        /*
         * Remove the quick access search field
         */
        try {
          removeQuickAccessField(window);
        }
        catch (Throwable t) {
          Logs.logError(t, t.getLocalizedMessage(), null);
        }

        
        /*
         * set Default JS editor
         */
        try {
          setDefaultJsEditor();
        }
        catch (Throwable t) {
          Logs.logError(t, t.getLocalizedMessage(), null);
        }
      }

      public void windowClosed(IWorkbenchWindow window) {
      }

      public void windowActivated(IWorkbenchWindow window) {
      }

      public void windowDeactivated(IWorkbenchWindow window) {
      }
    };
    
    /*
     * Install a listener to setup at window opening
     */
    try {
      // Off the UI thread, installation is deferred to a UIJob, which runs on the UI thread once
      // it executes: the window setup changes the window's model and widgets.
      if (Display.getCurrent() != null) {
        // Display.getCurrent is non-null only on a thread that has a display, so the listener is
        // installed directly there.
        installWindowListener(windowListener);
      }
      else {
        UIJob workbenchJob = new UIJob("Removing invalid wizards") {
          public IStatus runInUIThread(IProgressMonitor monitor) {
            try {
              installWindowListener(windowListener);
            }
            catch (Throwable t) {
              Logs.logError(t, t.getLocalizedMessage(), null);
            }
            // Always reports OK; a failure is only logged.
            return Status.OK_STATUS;
          }
        };
        workbenchJob.schedule();
      }
    }
    catch (Throwable t) {
      Logs.logError(t, t.getLocalizedMessage(), null);
    }
    
  }

  private PerspectiveContributorHelper() {
  }

  /**
   * Runs on a new thread whose only job is to queue doSetDefaultJsEditor with asyncExec, so the
   * mapping changes later on the UI thread. If the display is already disposed, nothing is queued.
   */
  private static void setDefaultJsEditor() {
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          Display display = Displays.getDisplay();
          if (display.isDisposed()) {
            return;
          }
          display.asyncExec(new Runnable() {
            public void run() {
              try {
                doSetDefaultJsEditor();
              }
              catch (Throwable t) {
                Logs.logError(t, null);
              }
            }
          });
        }
        catch (Throwable t) {
          Logs.logError(t, null);
        }
      }
    };
    new Thread(runnable).start();
  }
  
  /**
   * Adds a "*.js" mapping bound to the default text editor, unless a mapping named "*" with
   * extension js (in any case) already exists. Each existing mapping must be a FileEditorMapping,
   * or arraycopy into the typed array throws ArrayStoreException.
   */
  static void doSetDefaultJsEditor() {
    EditorRegistry registry = (EditorRegistry) PlatformUI.getWorkbench().getEditorRegistry();
    IFileEditorMapping[] mappings= registry.getFileEditorMappings();
    for (IFileEditorMapping mapping : mappings) {
      if (mapping.getName().equals("*") && mapping.getExtension().equalsIgnoreCase("js")) {
        // Already defined
        return;
      }
    }
    // One slot longer than the current mappings. For example, with 5 mappings the new array has
    // length 6, slots 0 to 4 are copied, and slot 5 gets the new mapping.
    FileEditorMapping[] newMappings = new FileEditorMapping[mappings.length + 1];
    System.arraycopy(mappings, 0, newMappings, 0, mappings.length);
    Preconditions.checkState(newMappings[mappings.length] == null);
    FileEditorMapping newFileEditorMapping = new FileEditorMapping("*", "js");
    newMappings[mappings.length] = newFileEditorMapping;
    EditorDescriptor editor = (EditorDescriptor)registry.findEditor("org.eclipse.ui.DefaultTextEditor");
    newFileEditorMapping.addEditor(editor);
    // The editor is both added to the mapping and made its default, then saveAssociations persists
    // the new mapping set.
    newFileEditorMapping.setDefaultEditor(editor);
    registry.setFileEditorMappings(newMappings);
    registry.saveAssociations();
    
  }
  
  /**
   * Replays windowOpened for the windows that are already open before registering the listener, so
   * windows created before install are set up too.
   */
  private final static void installWindowListener(IWindowListener windowListener) {
    IWorkbench workbench = PlatformUI.getWorkbench();
    IWorkbenchWindow[] wws = workbench.getWorkbenchWindows();
    if (wws != null) for(IWorkbenchWindow window : wws) {
      windowListener.windowOpened(window);
    }
    workbench.addWindowListener(windowListener);
  }
  
  /**
   * Each contributor, in the order the plugin returns them, adds its new-wizard shortcuts and then
   * its action sets for the layout's perspective id.
   */
  public final static void createInitialLayout(IPageLayout layout) {
    doCreateInitialLayout(layout);
  }
  
  private final static void doCreateInitialLayout(IPageLayout layout) {
    List<IMFPerspectiveContributor> contributors = MFUIPlugin.getMFUIContributorsByType(IMFPerspectiveContributor.class);
    String perspectiveId = layout.getDescriptor().getId();
    // A missing id is only logged; the contributors are still asked, with that null or empty id.
    if (Strings.isNullOrEmpty(perspectiveId)) {
      Logs.logError("Missing perspective id", MFUIPlugin.getDefault().getBundle());
    }
    for (IMFPerspectiveContributor perspectiveContributor : contributors) {
      for (String newWizardShortcut : perspectiveContributor.getNewWizardShortcutList(perspectiveId)) {
        layout.addNewWizardShortcut(newWizardShortcut);
      }
      for (String actionSet : perspectiveContributor.getActionSetList(perspectiveId)) {
        layout.addActionSet(actionSet);
      }
    }
  }

  @SuppressWarnings({"restriction" })
  private static void removeQuickAccessField(IWorkbenchWindow window) {
    // Casts to the internal WorkbenchWindow to reach the top trim. Only the first child with id
    // "SearchField" is hidden, made unrendered and tagged; break stops the search there.
    MTrimBar topTrim = ((WorkbenchWindow)window).getTopTrim();
    for (MTrimElement element : topTrim.getChildren()) {
      if ("SearchField".equals(element.getElementId())) {
        element.setVisible(false);
        element.setToBeRendered(false);
        element.getTags().add("HIDDEN_EXPLICITLY");
        break;
      }
    }
  }

  private static void removeInvalidWizardsFromCurrentPerspective() {
    try {
      // Every contributor adds category-id to wizard-id pairs to one shared map; HashMultimap
      // keeps each pair only once even if several contributors add it.
      HashMultimap<String, String> invalidWizardIds = HashMultimap.create();
      List<IMFPerspectiveContributor> contributors = MFUIPlugin.getMFUIContributorsByType(IMFPerspectiveContributor.class);
      for (IMFPerspectiveContributor perspectiveContributor : contributors) {
        perspectiveContributor.getInvalidWizardIds(invalidWizardIds);
      }
      if (invalidWizardIds.isEmpty()) {
        return;
      }
      // The map view groups the ids by category. The same view is applied to the new, import and
      // export wizard registries.
      Map<String, Collection<String>> invalidWizardIdsMap = invalidWizardIds.asMap();

      removeInvalidWizards(WorkbenchPlugin.getDefault().getNewWizardRegistry(), invalidWizardIdsMap);
      removeInvalidWizards(WorkbenchPlugin.getDefault().getImportWizardRegistry(), invalidWizardIdsMap);
      removeInvalidWizards(WorkbenchPlugin.getDefault().getExportWizardRegistry(), invalidWizardIdsMap);
    }
    catch (Throwable t) {
      Logs.logError(t, t.getLocalizedMessage(), null);
    }
  }
  
  /**
   * Looks only at the direct child categories of the root. In "org.eclipse.ui.Examples" it removes
   * the child categories whose id is listed; in any other category it removes the wizards whose id
   * is listed. For example, {"cat.a" -> ["w1"]} removes w1 only from cat.a, and a w1 in another
   * category stays.
   */
  private static void removeInvalidWizards(IWizardRegistry wizardRegistry, Map<String, Collection<String>> invalidWizardIdsMap) {
    
    WizardCollectionElement wizardElements = (WizardCollectionElement)wizardRegistry.getRootCategory();
    Object[] children = wizardElements.getChildren();
    if (children == null) {
      return;
    }
    for (Object child : children) {
      if (child instanceof WizardCollectionElement) {
        WizardCollectionElement childCat = (WizardCollectionElement)child;
        String categoryId = childCat.getId();
        Collection<String> invalidWizardIds = invalidWizardIdsMap.get(categoryId);
        /*
         * Check if the child contains (in the first descendant level) a non valid wizard  
         */
        if (invalidWizardIds != null && !invalidWizardIds.isEmpty()) {
          
          if ("org.eclipse.ui.Examples".equals(categoryId)) {
            Object[] examplesChildren = childCat.getChildren();
            if (examplesChildren != null) {
              for (Object examplesChild : examplesChildren) {
                if (examplesChild instanceof WizardCollectionElement) {
                  WizardCollectionElement examplesChildCat = (WizardCollectionElement)examplesChild;
                  String wizardId = examplesChildCat.getId();
                  /*
                   * Check if the example category is among the invalid wizards
                   */
                  if (invalidWizardIds != null && invalidWizardIds.contains(wizardId)) {
                    /*
                     * Remove the invalid wizard
                     */
                    childCat.remove(examplesChildCat);
                  }
                }
              }
            }
          }
          else {
            IWizardDescriptor[] cyderexChildren = childCat.getWizards();
            if (cyderexChildren != null) {
              for (Object cyderexChild : cyderexChildren) {
                // Only descriptors that are IWorkbenchPartDescriptor provide the id checked here;
                // any others are skipped.
                if (cyderexChild instanceof IWorkbenchPartDescriptor) {
                  IWorkbenchPartDescriptor cyderexChildPartDescr = (IWorkbenchPartDescriptor)cyderexChild;
                  String wizardId = cyderexChildPartDescr.getId();
                  if (invalidWizardIds != null && invalidWizardIds.contains(wizardId)) {
                    // The cast to IAdaptable picks the remove overload that takes a wizard element
                    // rather than a category.
                    childCat.remove((IAdaptable) cyderexChildPartDescr);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

}
