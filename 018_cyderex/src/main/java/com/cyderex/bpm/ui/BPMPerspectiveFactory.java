/*
 * Builds the BPM perspective's initial workbench layout and trims the action sets shown while it
 * is active. The workbench calls createInitialLayout, which reads a preference to pick one of two
 * pane arrangements. It then adds the same view shortcuts and action sets for both. The first
 * instance also registers one statically held perspective listener on the active workbench window.
 * Each time this perspective is activated, that listener hides a fixed list of action sets on the
 * page.
 */
package com.cyderex.bpm.ui;

import com.cyderex.bpm.ui.explorer.views.BPMExplorerView;
import com.cyderex.bpm.ui.views.BPMDocumentationView;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.contributors.PerspectiveContributorHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.activities.WorkbenchActivityHelper;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;

/**
 * <p>
 * BPM Perspective factory.
 * </p>
 */
public class BPMPerspectiveFactory implements IPerspectiveFactory {

  /**
   * Perspective id
   */
  public static final String PERSPECTIVE_ID = "com.cyderex.bpm.ui.BPMPerspective"; //$NON-NLS-1$

  /**
   * Available pane layouts of the perspective
   */
  public static enum BPMPerspectiveType {
    /**
     * Default layout: explorer, properties and aerial view stacked on the left, with problems and
     * documentation below the editor.
     */
    PANE_LAYOUT_5,
    PANE_LAYOUT_1
  }

  /**
   * Registers, once, a listener that turns off unwanted action sets when the
   * perspective is activated
   */
  public BPMPerspectiveFactory() {
    // The static field limits registration to the first construction, so later instances add no
    // duplicate listeners. The listener is attached only to the window that was active at that
    // moment.
    if (PERSPECTIVE_LISTENER == null) {
      Set<String> cmdsToRemove = new HashSet<String>();
      cmdsToRemove.add("org.eclipse.ui.externaltools.ExternalToolsSet"); //$NON-NLS-1$
      cmdsToRemove.add("org.eclipse.ui.edit.text.actionSet.navigation");//$NON-NLS-1$
      cmdsToRemove
          .add("org.eclipse.ui.edit.text.actionSet.annotationNavigation");//$NON-NLS-1$
      cmdsToRemove.add("com.cyderex.ide.ui.doc.user.actionSet");//$NON-NLS-1$
      PERSPECTIVE_LISTENER = new IPerspectiveListener() {
        public void perspectiveChanged(IWorkbenchPage page,
            IPerspectiveDescriptor perspectiveDescr, String changeId) {
        }

        public void perspectiveActivated(IWorkbenchPage page,
            IPerspectiveDescriptor perspectiveDescr) {
          // The id comparison is what ties this shared listener to the BPM perspective;
          // activations of other perspectives are ignored.
          if (cmdsToRemove != null && !cmdsToRemove.isEmpty()
              && perspectiveDescr != null
              && BPMPerspectiveFactory.PERSPECTIVE_ID
                  .equals(perspectiveDescr.getId())) {
            List<IActionSetDescriptor> toRemove = new ArrayList<IActionSetDescriptor>();
            for (IActionSetDescriptor actionSetDesc : WorkbenchPlugin
                .getDefault().getActionSetRegistry().getActionSets()) {
              // Action sets that workbench activities filter out are skipped, so only visible sets
              // whose id is in the removal list get hidden.
              if (!WorkbenchActivityHelper.filterItem(actionSetDesc)
                  && cmdsToRemove.contains(actionSetDesc.getId())) {
                toRemove.add(actionSetDesc);
              }
            }
            // Eclipse 4's page turns action sets off one by one through its public API.
            if (toRemove != null && !toRemove.isEmpty()) {
              for (IActionSetDescriptor actionSetDesc : toRemove) {
                // Runs on every activation, so sets the user re-enabled are hidden again the next
                // time the perspective is activated.
                page.hideActionSet(actionSetDesc.getId());
              }
            }
          }
        }
      };
      MFUIPlugin.getActiveWorkbenchWindow().addPerspectiveListener(
          PERSPECTIVE_LISTENER);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout
   * )
   */
  public void createInitialLayout(IPageLayout layout) {
    String perspectiveType = BPMUIPlugin.getDefault().getPreferenceStore()
        .getString("BPM_PERSPECTIVE_TYPE"); //$NON-NLS-1$
    BPMPerspectiveType type = null;
    try {
      // A stored "PANE_LAYOUT_1" selects the one-pane layout. An empty value or "pane_layout_1"
      // throws and falls back to the default, because enum names are case-sensitive.
      type = BPMPerspectiveType.valueOf(perspectiveType);
    }
    catch (IllegalArgumentException e) {
      // unset or unknown preference value: use the default layout
    }
    if (type == null) {
      type = BPMPerspectiveType.PANE_LAYOUT_5;
    }
    if (type == BPMPerspectiveType.PANE_LAYOUT_5) {
      createInitialPaneLayout5(layout);
    }
    else if (type == BPMPerspectiveType.PANE_LAYOUT_1) {
      createInitialPaneLayout1(layout);
    }

    // The shortcuts and action sets below are added whichever layout was chosen.
    layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
    layout.addShowViewShortcut("org.eclipse.search.ui.views.SearchView");//$NON-NLS-1$
    layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
    layout
        .addShowViewShortcut(BPMDocumentationView.ID_BPM_DOCUMENTATION_VIEW);
    layout.addShowViewShortcut("org.eclipse.ui.views.ResourceNavigator");//$NON-NLS-1$
    layout.addShowViewShortcut("org.eclipse.ui.views.TaskList");//$NON-NLS-1$
    layout.addShowViewShortcut("org.eclipse.ui.views.ProgressView");//$NON-NLS-1$
    layout.addActionSet("com.cyderex.bpm.ui.actionSet");//$NON-NLS-1$
    layout.addActionSet("com.cyderex.bpm.ui.transform.actionSet");//$NON-NLS-1$
    // Shared perspective contributions are applied last, after this perspective's own views and
    // action sets.
    PerspectiveContributorHelper.createInitialLayout(layout);
  }

  /**
   * Creates the layout with the explorer, properties, aerial view and a
   * bottom folder around the editor area.
   * 
   * @param layout
   */
  private void createInitialPaneLayout5(IPageLayout layout) {
    String editorArea = layout.getEditorArea();

    // Folders are placed by id relative to earlier ones, so "left" must exist before
    // "leftBottom2", and that one before "leftBottom3". The ratio gives that fraction of the
    // reference part's space to the left or top side: here the left column gets 24% of the width.
    IFolderLayout leftFolder = layout.createFolder("left", //$NON-NLS-1$
        IPageLayout.LEFT, (float) 0.24, editorArea);
    leftFolder.addView(BPMExplorerView.class.getName());
    leftFolder.addPlaceholder("org.eclipse.ui.views.ResourceNavigator"); //$NON-NLS-1$

    // The explorer keeps the top 42% of the left column, and properties takes the lower 58%.
    IFolderLayout leftFolder2 = layout.createFolder("leftBottom2", //$NON-NLS-1$
        IPageLayout.BOTTOM, (float) 0.42, "left"); //$NON-NLS-1$
    leftFolder2.addView(IPageLayout.ID_PROP_SHEET);

    // The aerial view takes the lower 35% of the properties folder's space.
    IFolderLayout leftFolder3 = layout.createFolder("leftBottom3", //$NON-NLS-1$
        IPageLayout.BOTTOM, (float) 0.65, "leftBottom2"); //$NON-NLS-1$
    leftFolder3.addView("com.cyderex.ide.ui.views.WRAerialView"); //$NON-NLS-1$

    // The editor keeps 85% of its height, and the bottom folder gets the remaining 15%.
    IFolderLayout bottomFolder = layout.createFolder("bottom", //$NON-NLS-1$
        IPageLayout.BOTTOM, (float) 0.85, editorArea);
    bottomFolder.addView(IPageLayout.ID_PROBLEM_VIEW);
    bottomFolder.addView(BPMDocumentationView.ID_BPM_DOCUMENTATION_VIEW);
  }

  /**
   * Creates the layout with only the properties view below the editor area.
   * 
   * @param layout
   */
  private void createInitialPaneLayout1(IPageLayout layout) {
    String editorArea = layout.getEditorArea();

    // The editor keeps 70% of the height, and the properties view gets the lower 30%.
    IFolderLayout bottomFolder = layout.createFolder("bottom", //$NON-NLS-1$
        IPageLayout.BOTTOM, (float) 0.70, editorArea);
    bottomFolder.addView(IPageLayout.ID_PROP_SHEET);
  }

  /**
   * Shared by all instances; it stays null until the first constructor call registers the
   * listener.
   */
  private static IPerspectiveListener PERSPECTIVE_LISTENER;
}
