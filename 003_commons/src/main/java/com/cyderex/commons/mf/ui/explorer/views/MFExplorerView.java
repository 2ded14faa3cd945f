/*
 * Abstract Eclipse view that shows the workspace root in a tree viewer. Subclasses supply the
 * content provider, label provider, filter, comparator, action group and part listener, and this
 * class adds working-set toggling and configuration on top. createPartControl builds the viewer
 * first, then drag and drop, providers, listeners, context menu and action bars, so
 * mainActionGroup exists only once initActionBars has run. The working-set model is created lazily
 * from the memento kept by init, and saveState writes it back. The showWorkingSets flag mirrors a
 * plug-in preference and is reread whenever the toggle action runs.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.contributors.IMFExplorerContributor;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.startup.RunningMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jdt.internal.ui.workingsets.WorkingSetConfigurationDialog;
import org.eclipse.jdt.internal.ui.workingsets.WorkingSetModel;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.part.PluginTransfer;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.navigator.LocalSelectionTransfer;
import org.eclipse.ui.views.navigator.NavigatorDragAdapter;
import org.eclipse.ui.views.navigator.NavigatorDropAdapter;

public abstract class MFExplorerView extends ViewPart {

  /* Data key marking a tree viewer as owned by an MF explorer view */
  private static final String BELONG_TO_MFEXPLORER_VIEW_DATA_KEY = "$BELONG_TO_MFEXPLORER_VIEW_DATA_KEY$";

  /**
   * Read from the plug-in preference store when the view instance is constructed;
   * updateWorkingSets keeps the field and the store in step after that.
   */
  private boolean showWorkingSets = MFUIPlugin.getDefault().getPreferenceStore().getBoolean("showWorkingSets");

  private TreeViewer viewer;

  private IPartListener2 partListener;

  /**
   * Refreshes the tree on every perspective activation before calling the subclass hook; any
   * Throwable is logged against the plug-in bundle instead of propagating out of the listener.
   */
  private final PerspectiveAdapter _perspectiveAdapter = new PerspectiveAdapter() {
    @Override
    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
      try {
        viewer.refresh();
        MFExplorerView.this.perspectiveActivated(page, perspective);
      } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
    }
  };

  private MFExplorerMainActionGroup mainActionGroup;

  /**
   * Built on the first context-menu display and reused afterwards; it stays null until then, which
   * handleDispose allows for.
   */
  private List<IMFExplorerContributor.MFExplorerMenuContributor> menuContributors;

  private IAction showWorkingSet;

  private IAction configureWorkingSets;

  private IAction collapseAllAction;

  /**
   * Kept from init so the working-set model can be restored from it later, and so saveState can
   * pass it through unchanged if the viewer was never created.
   */
  private IMemento fMemento;

  /**
   * Created lazily by getWorkingSetModel; it stays null until a working-set method runs, so
   * handleDispose and saveState check for null.
   */
  private WorkingSetModel fWorkingSetModel;

  @Override
  public void init(IViewSite site, IMemento memento) throws PartInitException {
    super.init(site, memento);
    fMemento = memento;
  }

  public final MFExplorerMainActionGroup getMFExplorerMainActionGroup() {
    return mainActionGroup;
  }

  /**
   * Runs each time the popup menu is about to show, after the menu manager has removed all items.
   * It rebuilds the main group's entries for the current selection, then appends each
   * contributor's submenu to the additions group.
   */
  protected final void fillContextMenu(IMenuManager menu) {
    IStructuredSelection selection = (IStructuredSelection) getViewer().getSelection();
    this.mainActionGroup.setContext(new ActionContext(selection));

    this.mainActionGroup.fillContextMenu(menu);
    // the sub-menus of the plug-ins' explorer contributors, for the selection
    if (menuContributors == null) {
      menuContributors = new ArrayList<IMFExplorerContributor.MFExplorerMenuContributor>();
      for (IMFExplorerContributor contributor : MFUIPlugin.getMFUIContributorsByType(IMFExplorerContributor.class)) {
        menuContributors.addAll(contributor.getMenuContributors(getSite()));
      }
    }
    for (IMFExplorerContributor.MFExplorerMenuContributor contributor : menuContributors) {
      // Each contributor receives the selection before createSubMenu so its submenu can reflect
      // it; a null submenu adds nothing.
      contributor.selectionChanged(selection);
      MenuManager subMenu = contributor.createSubMenu();
      if (subMenu != null) {
        menu.appendToGroup(IWorkbenchActionConstants.MB_ADDITIONS, subMenu);
      }
    }
  }

  /**
   * Each step is guarded because dispose may run before createPartControl, or before any
   * working-set method has created the model.
   */
  protected final void handleDispose() {
    if (mainActionGroup != null) {
      this.mainActionGroup.dispose();
    }
    for (int i = 0; menuContributors != null && i < menuContributors.size(); i++) {
      menuContributors.get(i).dispose();
    }
    if (fWorkingSetModel != null) {
      fWorkingSetModel.dispose();
    }
  }

  /**
   * Assumes initActionBars has already created mainActionGroup; open events arrive through the
   * listener added in createPartControl.
   */
  protected final void handleOpen(OpenEvent event) {
    IStructuredSelection selection = (IStructuredSelection) event.getSelection();
    this.mainActionGroup.runDefaultAction(selection);
  }

  /**
   * Called once during createPartControl and again on every selection change; it does nothing
   * while the action group does not exist yet.
   */
  protected final void updateActionBars(IStructuredSelection selection) {
    if (mainActionGroup != null) {
      this.mainActionGroup.setContext(new ActionContext(selection));
      this.mainActionGroup.updateActionBars();
    }
  }

  public final boolean isShowWorkingSets() {
    return showWorkingSets;
  }

  /**
   * The boolean is the new preference value itself. The field is then reread from the store so
   * both agree; for example, passing false stores false, unchecks the action and refreshes the
   * tree.
   */
  protected final void updateWorkingSets(boolean updateStore, IAction showWorkingSet) {
    MFUIPlugin.getDefault().getPreferenceStore().setValue("showWorkingSets", updateStore);
    showWorkingSets = MFUIPlugin.getDefault().getPreferenceStore().getBoolean("showWorkingSets");
    showWorkingSet.setChecked(isShowWorkingSets());
    getViewer().refresh();
  }

  protected abstract void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective);

  @Override
  public void createPartControl(Composite parent) {
    // The viewer is tagged so belongToMFExplorerView can recognise it later from any Viewer
    // reference.
    this.viewer = createTreeViewer(parent);
    this.viewer.setData(BELONG_TO_MFEXPLORER_VIEW_DATA_KEY, Boolean.TRUE);
    initDragAndDrop();
    viewer.setContentProvider(createExplorerContentProvider());
    viewer.setLabelProvider(createExplorerLabelProvider());
    viewer.setComparator(createExplorerComparator());
    viewer.addFilter(createExplorerFilter());
    // Input is set after the providers, comparator and filter, so the first population already
    // uses them.
    viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
    viewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(DoubleClickEvent event) {
        handleDoubleClick(event);
      }
    });
    viewer.addOpenListener(new IOpenListener() {
      @Override
      public void open(OpenEvent event) {
        handleOpen(event);
      }
    });
    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        handleSelectionChanged(event);
      }
    });
    getSite().setSelectionProvider(viewer);
    initContextMenu();
    initActionBars();
    // Initial call so the actions reflect the current selection before any selection event
    // arrives.
    updateActionBars((IStructuredSelection) viewer.getSelection());
    partListener = createPartListener();
    // Both this listener and the perspective listener are removed again in dispose.
    getSite().getWorkbenchWindow().getPartService().addPartListener(partListener);
    getSite().getWorkbenchWindow().addPerspectiveListener(_perspectiveAdapter);
  }

  protected abstract MFExplorerFilter createExplorerFilter();

  protected abstract MFExplorerComparator createExplorerComparator();

  protected abstract DecoratingStyledCellLabelProvider createExplorerLabelProvider();

  protected abstract MFExplorerContentProvider createExplorerContentProvider();

  protected abstract TreeViewer createTreeViewer(Composite parent);

  protected abstract IPartListener2 createPartListener();

  /**
   * Returns all sets while the model still needs configuration, and otherwise only the active
   * ones. The JDT Others set is dropped and the subclass hook may edit the list. The result is
   * written back to the model when anything changed, and duplicate names are then removed from the
   * returned array only, after the model was updated.
   */
  public final IWorkingSet[] getActiveWorkingSets() {
    WorkingSetModel fWorkingSetModel = getWorkingSetModel();
    IWorkingSet[] activeWorkingSets;
    if (fWorkingSetModel.needsConfiguration()) {
      activeWorkingSets = fWorkingSetModel.getAllWorkingSets();
    } else {
      activeWorkingSets = fWorkingSetModel.getActiveWorkingSets();
    }

    List<IWorkingSet> list = Lists.newArrayList();
    boolean changed = false;
    for (IWorkingSet ws : activeWorkingSets) {
      if (!"org.eclipse.jdt.internal.ui.OthersWorkingSet".equals(ws.getId())) {
        list.add(ws);
        // changed becomes true as soon as any non-Others set is kept. For example, active {A,
        // Others} gives list {A} with changed true, while an empty active array leaves changed
        // false unless processActiveWorkingSets returns true.
        changed = true;
      }
    }

    changed |= processActiveWorkingSets(list);
    activeWorkingSets = list.toArray(new IWorkingSet[0]);

    if (changed) {
      try {
        fWorkingSetModel.setActiveWorkingSets(activeWorkingSets);
      } catch (IllegalArgumentException e) {
        if (!RunningMode.isTestsMode()) {
          Throwables.propagate(e);
        }
      }
    }

    // drop working sets with duplicate names, keeping the first one
    List<IWorkingSet> newwss = Lists.newArrayList();
    Set<String> names = Sets.newHashSet();
    for (IWorkingSet ws : activeWorkingSets) {
      String name = ws.getName();
      if (!names.contains(name)) {
        names.add(name);
        newwss.add(ws);
      }
    }
    activeWorkingSets = newwss.toArray(new IWorkingSet[0]);
    return activeWorkingSets;
  }

  /**
   * The working sets of the workbench, without the JDT "Others" set.
   */
  public static final List<IWorkingSet> getWorkingSets() {
    List<IWorkingSet> workingSets = new ArrayList<IWorkingSet>();
    for (IWorkingSet ws : PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSets()) {
      if (!"org.eclipse.jdt.internal.ui.OthersWorkingSet".equals(ws.getId())) {
        workingSets.add(ws);
      }
    }
    return workingSets;
  }

  /**
   * Subclass hook that may edit the list in place. Its return value tells getActiveWorkingSets
   * whether to write the list back to the model; the default makes no change and returns false.
   */
  protected boolean processActiveWorkingSets(List<IWorkingSet> list) {
    return false;
  }

  /**
   * Opens the JDT configuration dialog listing every set except Others, with the current active
   * sets preselected. On OK it stores the chosen sets and the sorting flag in the model, re-adding
   * Others at the end so it stays active even though the dialog never showed it.
   */
  private final void openConfigurationDialog() {
    WorkingSetModel fWorkingSetModel = getWorkingSetModel();
    List workingSets = new ArrayList(Arrays.asList(fWorkingSetModel.getAllWorkingSets()));
    IWorkingSet otherWS = null;
    for (Iterator<IWorkingSet> i = workingSets.iterator(); i.hasNext();) {
      IWorkingSet ws = i.next();
      if ("org.eclipse.jdt.internal.ui.OthersWorkingSet".equals(ws.getId())) {
        otherWS = ws;
        i.remove();
      }
    }
    // getActiveWorkingSets may itself write to the model before the dialog opens.
    IWorkingSet[] activeWorkingSets = getActiveWorkingSets();
    boolean isSortingEnabled = fWorkingSetModel.isSortingEnabled();
    WorkingSetConfigurationDialog dialog = new WorkingSetConfigurationDialog(Workbenches.getActiveShell(),
        (IWorkingSet[]) workingSets.toArray(new IWorkingSet[workingSets.size()]), isSortingEnabled);
    dialog.setSelection(activeWorkingSets);
    if (dialog.open() == Window.OK) {
      isSortingEnabled = dialog.isSortingEnabled();
      activeWorkingSets = dialog.getSelection();
      List<IWorkingSet> list = Lists.newArrayList(activeWorkingSets);
      if (!list.contains(otherWS)) {
        list.add(otherWS);
      }
      activeWorkingSets = list.toArray(new IWorkingSet[0]);

      fWorkingSetModel.setActiveWorkingSets(activeWorkingSets, isSortingEnabled);
      getViewer().refresh();
    }
  }

  /**
   * Falls back on createWorkingSetModel, which builds a model without saved state when restoring
   * fails, and checkNotNull guards the result.
   */
  private WorkingSetModel getWorkingSetModel() {
    if (fWorkingSetModel == null) {
      createWorkingSetModel();
    }
    Preconditions.checkNotNull(fWorkingSetModel);
    return fWorkingSetModel;
  }

  private void createWorkingSetModel() {
    // SafeRunner reports a failure from run and calls handleException, so an unreadable memento
    // leads to a model built without saved state rather than a failed view.
    SafeRunner.run(new ISafeRunnable() {
      @Override
      public void run() throws Exception {
        fWorkingSetModel = new WorkingSetModel(fMemento);
      }

      @Override
      public void handleException(Throwable exception) {
        fWorkingSetModel = new WorkingSetModel(null);
      }
    });
  }

  /*
   * @see ViewPart#saveState(IMemento)
   */
  @Override
  public void saveState(IMemento memento) {
    // When the view was never created, for example because it stayed hidden, the memento from init
    // is copied through unchanged so its state is kept.
    if (viewer == null && fMemento != null) {
      memento.putMemento(fMemento);
      return;
    }
    // Otherwise only an existing model writes its state; if none was created, nothing is saved.
    if (fWorkingSetModel != null) {
      fWorkingSetModel.saveState(memento);
    }
  }

  /**
   * Creates the main action group and three built-in actions, then lets the subclass create its
   * own. The toolbar is laid out as show-working-sets, subclass items, collapse-all; the view menu
   * is a working-set group followed by subclass entries.
   */
  private void initActionBars() {
    IActionBars bars = getViewSite().getActionBars();
    IToolBarManager toolBarManager = bars.getToolBarManager();

    mainActionGroup = createMainActionGroup();

    showWorkingSet = new Action("Show Working Sets", IAction.AS_CHECK_BOX) {
      @Override
      public void run() {
        // Toggles by passing the negated current value, so going from shown to hidden stores
        // false.
        updateWorkingSets(!isShowWorkingSets(), this);
      }
    };
    showWorkingSet.setImageDescriptor(MFImages.SHOW_WORKING_SETS.getDescriptor());
    showWorkingSet.setChecked(isShowWorkingSets());

    configureWorkingSets = new Action("Configure Working Sets...", IAction.AS_UNSPECIFIED) {
      @Override
      public void run() {
        openConfigurationDialog();
      }
    };

    collapseAllAction = new Action("Collapse All", MFImages.COLLAPSE_ALL.getDescriptor()) {
      @Override
      public void run() {
        getViewer().collapseAll();
      }
    };

    createActions();

    toolBarManager.add(this.showWorkingSet);
    fillToolBar(toolBarManager);
    toolBarManager.add(collapseAllAction);

    IMenuManager menu = bars.getMenuManager();
    menu.add(new Separator("working_set_action_group"));
    menu.add(showWorkingSet);
    menu.add(configureWorkingSets);
    fillMenu(menu);

    toolBarManager.add(menu);
  }

  protected abstract MFExplorerMainActionGroup createMainActionGroup();

  protected abstract void createActions();

  protected abstract void fillMenu(IMenuManager menu);

  protected abstract void fillToolBar(IToolBarManager toolBarManager);

  /**
   * Only the first selected element is toggled; other selected elements and elements that cannot
   * expand are left as they are.
   */
  protected void handleDoubleClick(DoubleClickEvent event) {
    IStructuredSelection selection = (IStructuredSelection) event.getSelection();

    Object element = selection.getFirstElement();

    if (viewer.isExpandable(element)) {
      viewer.setExpandedState(element, !viewer.getExpandedState(element));
    }
  }

  protected void handleSelectionChanged(SelectionChangedEvent event) {
    IStructuredSelection sel = (IStructuredSelection) event.getSelection();
    updateActionBars(sel);
  }

  @Override
  public void setFocus() {
    viewer.getTree().setFocus();
  }

  private void initContextMenu() {
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    // Clearing before each showing lets fillContextMenu rebuild the menu every time without
    // duplicating entries.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      @Override
      public void menuAboutToShow(final IMenuManager manager) {
        fillContextMenu(manager);
      }
    });
    Menu menu = menuMgr.createContextMenu(viewer.getTree());
    viewer.getTree().setMenu(menu);
    // Registering with the site lets workbench contributions target this popup menu, with the
    // viewer as the selection provider.
    getSite().registerContextMenu(menuMgr, viewer);
  }

  @Override
  public void dispose() {
    handleDispose();
    getSite().getWorkbenchWindow().removePerspectiveListener(_perspectiveAdapter);
    getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
    super.dispose();
  }

  public final TreeViewer getViewer() {
    return this.viewer;
  }

  public TreeViewer getTreeViewer() {
    return getViewer();
  }

  private void initDragAndDrop() {
    // Drag offers copy and move over local selection, resource, file and plug-in transfers; drop
    // also accepts the default operation and has feedback turned off.
    int ops = DND.DROP_COPY | DND.DROP_MOVE;
    Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getInstance(), ResourceTransfer.getInstance(), FileTransfer.getInstance(),
        PluginTransfer.getInstance() };
    viewer.addDragSupport(ops, transfers, new NavigatorDragAdapter(viewer));

    NavigatorDropAdapter adapter = new NavigatorDropAdapter(viewer);
    adapter.setFeedbackEnabled(false);
    viewer.addDropSupport(ops | DND.DROP_DEFAULT, transfers, adapter);
  }

  /**
   * True only for viewers tagged in createPartControl; null or untagged viewers give false.
   */
  public final static boolean belongToMFExplorerView(Viewer viewer) {
    if (viewer == null) {
      return false;
    }
    return Boolean.TRUE.equals(viewer.getData(BELONG_TO_MFEXPLORER_VIEW_DATA_KEY));
  }

  /**
   * Looks the action up in the main action group's workspace group, so initActionBars must have
   * run first.
   */
  public IAction getActionById(String actionId) {
    return this.mainActionGroup.getWorkspaceGroup().getActionById(actionId);
  }

}
