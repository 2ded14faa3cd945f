/*
 * Plugs WR-specific sorting, content, filtering, labelling, a custom tree viewer and an action
 * group into the MFExplorerView base through its factory methods. Three flags (layout hierarchy,
 * all projects, model folder) start from the plugin preference store. Check-box actions change
 * them by writing the store, reading it back and refreshing the viewer. The flags only count in
 * the WR perspective: elsewhere the accessors return fixed defaults and perspectiveActivated
 * disables the actions. A part listener selects, in the tree, the file behind each activated
 * editor. The tree viewer widens label-change events so that related group nodes and style-project
 * children are redrawn too.
 */
package com.cyderex.ide.ui.explorer.views;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.PartAdapter2;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerComparator;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerContentProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerFilter;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerLabelProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.explorer.actions.WRExplorerMainActionGroup;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.editors.UnitTemplateEditorInput;
import com.cyderex.ide.units.editors.UnitTypeEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

public final class WRExplorerView extends MFExplorerView {

  /**
   * Read once when the view instance is created. After that, only the update methods below change
   * these fields, and they keep field, store and check mark in step.
   */
  private boolean showHierarchy = WRUIPlugin.getDefault().getPreferenceStore()
      .getBoolean("showHierarchy");
  private boolean showAllProjects = WRUIPlugin.getDefault()
      .getPreferenceStore().getBoolean("showAllProjects");
  private boolean showModelFolder = WRUIPlugin.getDefault()
      .getPreferenceStore().getBoolean("showModelFolder");

  private IAction showLayoutGroupsAction;
  private IAction showProjects;
  private IAction showModelFolderAction;

  /**
   * Gives the elements whose state adorns a group node: a style group's children as resources, or
   * the projects of the other-working-set node. Any other object yields null.
   */
  private static final MFExplorerLabelProvider.AdornmentElementsProvider WR_ADORNMENT_ELEMENTS_PROVIDER = new MFExplorerLabelProvider.AdornmentElementsProvider() {

    @Override
    public Object[] getAdornmentElements(Object obj) {
      if (obj instanceof IStyleGroupNode) {
        return ((IStyleGroupNode) obj).getChildrenAsResources();
      } else if (obj instanceof OtherWorkingSetGroupNode) {
        return WRExplorerHelper.getOtherProjects().toArray();
      } else {
        return null;
      }
    }

  };

  /**
   * Outside the WR perspective the stored flag is ignored and this returns true. For example,
   * showAllProjects=false in another perspective still shows all projects; only inside WR does
   * false hide them.
   */
  public boolean isShowAllProjects() {
    if (!this.showAllProjects && isWRPerspective()) {
      return false;
    }
    return true;
  }

  /**
   * Unlike the two other accessors, this defaults to false. The hierarchy appears only when the
   * preference is set and the WR perspective is active.
   */
  public boolean isShowHierarchy() {
    if (this.showHierarchy && isWRPerspective()) {
      return true;
    }
    return false;
  }

  /**
   * Same rule as isShowAllProjects: the model folder is shown unless the flag is false and WR is
   * the active perspective.
   */
  public boolean isShowModelFolder() {
    if (!this.showModelFolder && isWRPerspective()) {
      return false;
    }
    return true;
  }

  private final boolean isWRPerspective() {
    return "com.cyderex.ide.ui.WRPerspective".equals(MFUIPlugin.getPerspectiveId());
  }

  /**
   * This dereferences all three action fields, so createActions must have run before the first
   * perspective event. Disabling the toggles elsewhere matches the accessors ignoring the flags
   * outside WR.
   */
  protected void perspectiveActivated(IWorkbenchPage page,
      IPerspectiveDescriptor perspective) {
    boolean isWRPerspective = isWRPerspective();
    this.showLayoutGroupsAction.setEnabled(isWRPerspective);
    this.showProjects.setEnabled(isWRPerspective);
    this.showModelFolderAction.setEnabled(isWRPerspective);
  }

  protected IPartListener2 createPartListener() {
    return new PartListener2();
  }

  protected void fillMenu(IMenuManager menu) {
    menu.add(this.showProjects);
    menu.add(new Separator("wr_filter_action_group"));
    menu.add(this.showLayoutGroupsAction);
    menu.add(this.showModelFolderAction);
  }

  protected void fillToolBar(IToolBarManager toolBarManager) {
    toolBarManager.add(this.showLayoutGroupsAction);
  }

  protected MFExplorerComparator createExplorerComparator() {
    return new WRExplorerComparator(this);
  }

  protected MFExplorerContentProvider createExplorerContentProvider() {
    return new WRExplorerContentProvider(this);
  }

  protected MFExplorerFilter createExplorerFilter() {
    return new WRExplorerFilter(this);
  }

  /**
   * Delegates to the static factory so that other callers get identical labelling.
   */
  protected DecoratingStyledCellLabelProvider createExplorerLabelProvider() {
    return createDecoratingLabelProvider();
  }

  public static final DelegatingStyledCellLabelProvider.IStyledLabelProvider createLabelProvider() {
    return new WRExplorerLabelProvider(WR_ADORNMENT_ELEMENTS_PROVIDER);
  }

  /**
   * Wraps the WR label provider with the workbench's shared label decorator. The null third
   * argument passes no decoration context.
   */
  public static final DecoratingStyledCellLabelProvider createDecoratingLabelProvider() {
    return new DecoratingStyledCellLabelProvider(createLabelProvider(),
        MFUIPlugin.getDefault().getWorkbench().getDecoratorManager()
            .getLabelDecorator(), null);
  }

  protected TreeViewer createTreeViewer(Composite parent) {
    return new WRExplorerTreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL
        | SWT.MULTI);
  }

  protected void createActions() {
    this.showLayoutGroupsAction = new Action("Show Layout Groups",
        IAction.AS_CHECK_BOX) {

      @Override
      public void run() {
        // Each toggle passes the negation of the current field, so one click flips the stored
        // preference.
        updateHierarchyView(!WRExplorerView.this.showHierarchy, this);
      }
    };
    this.showLayoutGroupsAction
        .setImageDescriptor(WebMLImages
            .getDescriptor(WebMLImages.Key.SHOW_LAYOUT_NODES));
    this.showLayoutGroupsAction.setChecked(this.showHierarchy);
    this.showProjects = new Action("Show All Projects", IAction.AS_CHECK_BOX) {

      @Override
      public void run() {
        updateShowAllProjects(!WRExplorerView.this.showAllProjects, this);
      }

    };
    this.showProjects.setChecked(this.showAllProjects);
    this.showModelFolderAction = new Action("Show Model Folder",
        IAction.AS_CHECK_BOX) {

      @Override
      public void run() {
        updateModelFolderView(!WRExplorerView.this.showModelFolder, this);
      }

    };
    this.showModelFolderAction
        .setImageDescriptor(WebMLImages
            .getDescriptor(WebMLImages.Key.MODEL_FOLDER));
    this.showModelFolderAction.setChecked(this.showModelFolder);
  }

  /**
   * The flag is written, then read back so that field and store agree. The check mark is synced,
   * and the refresh makes the providers and filter query the accessors again. updateStore is the
   * new flag value, not a switch.
   */
  private void updateShowAllProjects(boolean updateStore, IAction showProjects) {
    WRUIPlugin.getDefault().getPreferenceStore()
        .setValue("showAllProjects", updateStore);
    this.showAllProjects = WRUIPlugin.getDefault().getPreferenceStore()
        .getBoolean("showAllProjects");
    showProjects.setChecked(this.showAllProjects);
    getViewer().refresh();
  }

  private void updateHierarchyView(boolean updateStore, IAction toggleAction) {
    WRUIPlugin.getDefault().getPreferenceStore()
        .setValue("showHierarchy", updateStore);
    this.showHierarchy = WRUIPlugin.getDefault().getPreferenceStore()
        .getBoolean("showHierarchy");
    toggleAction.setChecked(this.showHierarchy);
    getViewer().refresh();
  }

  private void updateModelFolderView(boolean updateStore,
      IAction toggleAction) {
    WRUIPlugin.getDefault().getPreferenceStore()
        .setValue("showModelFolder", updateStore);
    this.showModelFolder = WRUIPlugin.getDefault().getPreferenceStore()
        .getBoolean("showModelFolder");
    toggleAction.setChecked(this.showModelFolder);
    getViewer().refresh();
  }

  private class WRExplorerTreeViewer extends TreeViewer {
    public WRExplorerTreeViewer(Composite parent, int style) {
      super(parent, style);
    }

    /**
     * Adds elements to the event before delegating, so that nodes whose labels depend on the
     * changed elements are updated too. With working sets shown, each resource is preceded by its
     * project's group nodes: a changed file in project P whose group set is {G} becomes [G, file].
     * This pass does not remove duplicates. With the hierarchy shown, the children of each listed
     * style project are appended once. A null element list is passed on unchanged.
     */
    @Override
    protected void handleLabelProviderChanged(
        LabelProviderChangedEvent btEvent) {
      Object[] elements = btEvent.getElements();
      IBaseLabelProvider source = (IBaseLabelProvider) btEvent.getSource();
      if (isShowWorkingSets() && elements != null) {
        Map<IProject, Set<Object>> groupNodes = WRExplorerHelper
            .getGroupNodesMap();
        List<Object> newElementsList = new ArrayList<Object>();
        for (Object elem : elements) {
          Set<Object> groups = null;
          if (elem instanceof IResource) {
            IProject prj = ((IResource) elem).getProject();
            // Elements that are not resources leave groups null and are kept alone.
            groups = groupNodes.get(prj);
          }
          if (groups != null && !groups.isEmpty()) {
            newElementsList.addAll(groups);
          }
          newElementsList.add(elem);
        }
        btEvent = new LabelProviderChangedEvent(source,
            newElementsList.toArray());
      }
      // Read again because the working-set pass may have replaced the event.
      elements = btEvent.getElements();
      if (showHierarchy && elements != null) {
        List<Object> newElementsList = new ArrayList<Object>(
            Arrays.asList(elements));
        // Relies on the viewer's content provider being a WRExplorerContentProvider; any other
        // provider makes this cast throw.
        WRExplorerContentProvider contentProvider = (WRExplorerContentProvider) getContentProvider();
        for (Object elem : elements) {
          if (elem instanceof IProject
              && WRExplorerHelper.isStyleProject((IProject) elem)) {
            Object[] children = contentProvider.getChildren(elem);
            if (children != null) {
              for (Object child : children) {
                // The contains check keeps each child from being added twice, including children
                // already in the event.
                if (!newElementsList.contains(child)) {
                  newElementsList.add(child);
                }
              }
            }
          }
        }
        btEvent = new LabelProviderChangedEvent(source,
            newElementsList.toArray());
      }
      super.handleLabelProviderChanged(btEvent);
    }
  }

  protected final MFExplorerMainActionGroup createMainActionGroup() {
    return new WRExplorerMainActionGroup(this);
  }

  /**
   * On each editor activation, tries one way of finding the editor's file after another and
   * selects the first file found, then returns. If none is found, it may log a warning instead.
   */
  public class PartListener2 extends PartAdapter2 {

    @Override
    public void partActivated(IWorkbenchPartReference partRef) {
      // With false the part is not restored. An unrestored part gives null, fails every instanceof
      // check and is ignored.
      IWorkbenchPart part = partRef.getPart(false);
      if (part instanceof IEditorPart) {
        IEditorInput editorInput = ((IEditorPart) part).getEditorInput();

        // External style projects and unit types select their Layout.xml or Unit.xml under their
        // absolute path. Workspace ones fall through to the input-based branches below.
        if (part instanceof LayoutConfigurationEditor) {
          IStyleProject styleProject = ((LayoutConfigurationEditor) part)
              .getStyleProject();
          if (styleProject != null && !styleProject.isWorkspaceProject()) {
            File file = new File(styleProject.getAbsolutePath(), "Layout.xml");
            getViewer().setSelection(new StructuredSelection(file), true);
            return;
          }
        } else if (part instanceof UnitTypeEditor) {
          IUnitType unitType = ((UnitTypeEditor) part).getUnitType();
          if (unitType != null && !unitType.isWorkspaceUnitType()) {
            File file = new File(unitType.getAbsolutePath(), "Unit.xml");
            getViewer().setSelection(new StructuredSelection(file), true);
            return;
          }
        }

        // Only the first matching input type in this else-if chain is tried. A null file from that
        // branch skips the later ones and falls through to the warning.
        if (editorInput instanceof UnitTemplateEditorInput) {
          File file = ((UnitTemplateEditorInput) editorInput).getFile();
          if (file != null) {
            getViewer().setSelection(new StructuredSelection(file), true);
            return;
          }
        } else if (editorInput instanceof IFileEditorInput) {
          IFile file = ((IFileEditorInput) editorInput).getFile();
          if (file != null) {
            getViewer().setSelection(new StructuredSelection(file), true);
            return;
          }
        } else if (editorInput instanceof TemplateEditorInput) {
          TemplateEditorInput templateEditorInput = (TemplateEditorInput) editorInput;
          @SuppressWarnings("deprecation")
          File file = templateEditorInput.getFile();
          if (file != null) {
            getViewer().setSelection(new StructuredSelection(file), true);
            return;
          }
        } else if (editorInput instanceof IPathEditorInput) {
          IPath path = ((IPathEditorInput) editorInput).getPath();
          // A null path leaves file null, so nothing is selected.
          File file = path != null ? path.toFile() : null;
          if (file != null) {
            getViewer().setSelection(new StructuredSelection(file), true);
            return;
          }
        }
        // Nothing was selected. Only editors from com.cyderex packages, excluding
        // com.cyderex.ide.store, are logged. Other editors are ignored silently.
        if (part != null
            && part.getClass().getName().startsWith("com.cyderex.")
            && !part.getClass().getName().startsWith("com.cyderex.ide.store.")) {
          WRUIStartupPlugin.logWarningMessage(
              new StringBuilder(WRExplorerView.class.getSimpleName())
                  .append(" cannot select the input of part ").append(part)
                  .append(
                      editorInput != null ? " editorInput=" + editorInput : "")
                  .toString(), "com.cyderex.ide.ui");
        }
      }
    }

  }

}
