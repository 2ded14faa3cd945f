/*
 * Provides the toolbar and global action handlers for a multi-page editor and rebinds them to
 * whichever page becomes active. init registers the retarget actions and collects the action ids,
 * then calls super.init, which in turn asks contributeToToolBar to place undo, redo, the zoom
 * combo and the palette tool actions. On each page switch, setActivePage looks up every collected
 * id in the active editor's own ActionRegistry and hooks that editor's ZoomManager into the combo.
 * dispose undoes the part listeners that the retarget actions added to the page.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.actions.ToolBarPaletteToolEntryAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.RedoRetargetAction;
import org.eclipse.gef.ui.actions.UndoRetargetAction;
import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public class MFMultiEditorContributor extends MultiPageEditorActionBarContributor {
  /**
   * Shared, read-only lists built once in the static block; each entry wraps one zoom tool entry,
   * or one insert-space tool entry, from MFGraphEditor and asks for the large icon.
   */
  public static final List<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo> TOOLBAR_PALETTE_ZOOM_ACTIONS;

  public static final List<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo> TOOLBAR_PALETTE_INSERT_SPACE_ACTIONS;

    private ActionRegistry registry = new ActionRegistry();

  /**
   * Every id that setActivePage binds as a global action handler: the plain workbench ids added in
   * init plus the id of every action passed to addAction.
   */
  private List<String> actionIds = new ArrayList();

  /**
   * Kept so dispose can remove each retarget action from the page's part listeners.
   */
  private List<IAction> retargetActions = new ArrayList();

  /**
   * Null until contributeToToolBar runs, and also null if createZoomComboContributionItem returns
   * null; setActivePage checks for that.
   */
  private ZoomComboContributionItem zoomItem;

  /**
   * Lazy cache for getToolBarPaletteActionInfoList, so the show flags are read only on the first
   * call.
   */
  private List<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo> toolBarPaletteActions;

  static {
    List<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo> zoomList = new ArrayList();
    for (ToolEntry toolEntry : MFGraphEditor.createZoomToolEntries()) {
      zoomList.add(new ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo(toolEntry) {
        public boolean useLargeIcon() {
          return true;
        }
      });
    }
    TOOLBAR_PALETTE_ZOOM_ACTIONS = Collections.unmodifiableList(zoomList);

    List<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo> insertSpaceList = new ArrayList();
    for (ToolEntry toolEntry : MFGraphEditor.createInsertSpaceToolEntries()) {
      insertSpaceList.add(new ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo(toolEntry) {
        public boolean useLargeIcon() {
          return true;
        }
      });
    }
    TOOLBAR_PALETTE_INSERT_SPACE_ACTIONS = Collections.unmodifiableList(insertSpaceList);
  }

  /**
   * Retarget actions must be registered before super.init, because that call runs
   * contributeToToolBar, which finds undo, redo and the palette actions through getAction.
   */
  public void init(IActionBars bars) {
    Iterator iterator = this.getToolBarPaletteActionInfoList().iterator();

    while(iterator.hasNext()) {
      ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo info = (ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo)iterator.next();
      RetargetAction action = info.createRetargetAction();
      if (action != null) {
        this.addRetargetAction(action);
      }
    }

    // These ids only become global handlers; they get no local action here, so the active editor's
    // registry must supply them in setActivePage.
    this.actionIds.add(ActionFactory.PRINT.getId());
    this.actionIds.add(ActionFactory.SELECT_ALL.getId());
    this.actionIds.add(ActionFactory.CUT.getId());
    this.actionIds.add(ActionFactory.COPY.getId());
    this.actionIds.add(ActionFactory.PASTE.getId());
    this.actionIds.add("org.eclipse.gef.direct_edit");
    this.actionIds.add(ActionFactory.DELETE.getId());
    this.addRetargetAction(new UndoRetargetAction());
    this.addRetargetAction(new RedoRetargetAction());
    this.addRetargetAction(new RetargetAction("org.eclipse.gef.toggle_grid_visibility", "Show Grid", 2));
    this.addRetargetAction(new RetargetAction("org.eclipse.gef.toggle_snapto_geometry", "Snap to Geometry", 2));
    super.init(bars);
  }

  protected IAction getAction(String id) {
    return this.registry.getAction(id);
  }

  /**
   * Registering and recording the id together means every contributed action is also rebound on
   * each page switch.
   */
  protected void addAction(IAction action) {
    this.registry.registerAction(action);
    this.actionIds.add(action.getId());
  }

  /**
   * The action listens to part changes on the page, so getPage must already be set when this runs.
   */
  protected final void addRetargetAction(RetargetAction action) {
    this.addAction(action);
    this.retargetActions.add(action);
    this.getPage().addPartListener(action);
  }

  /**
   * For each collected id, installs the active editor's own action as the global handler; an id
   * the editor's registry does not know gets a null handler.
   */
  public final void setActivePage(IEditorPart activeEditor) {
    IActionBars bars = this.getActionBars();
    if (activeEditor != null) {
      ActionRegistry registry = activeEditor.getAdapter(ActionRegistry.class);

      for(int i = 0; i < this.actionIds.size(); ++i) {
        String id = this.actionIds.get(i);
        bars.setGlobalActionHandler(id, registry.getAction(id));
      }
    }

    bars.updateActionBars();
    // Points the zoom combo at the active page's ZoomManager so zooming affects the page the user
    // is looking at.
    if (this.zoomItem != null && activeEditor != null) {
      this.zoomItem.setZoomManager(activeEditor.getAdapter(ZoomManager.class));
    }

  }

  public void contributeToToolBar(IToolBarManager tbm) {
    this.zoomItem = this.createZoomComboContributionItem(this.getPage());
    // Undo, redo and the separator go in only together with the zoom combo, so a subclass
    // returning null from createZoomComboContributionItem drops all three.
    if (this.zoomItem != null) {
      tbm.add(this.getAction(ActionFactory.UNDO.getId()));
      tbm.add(this.getAction(ActionFactory.REDO.getId()));
      tbm.add(new Separator());
      tbm.add(this.zoomItem);
    }

    Iterator iterator = this.getToolBarPaletteActionInfoList().iterator();

    while(iterator.hasNext()) {
      ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo info = (ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo)iterator.next();
      // Uses only the actions that init managed to register; an info whose createRetargetAction
      // returned null is skipped here.
      IAction action = this.getAction(info.id);
      if (action != null) {
        tbm.add(action);
      }
    }

  }

  protected ZoomComboContributionItem createZoomComboContributionItem(IPartService partService) {
    return new ZoomComboContributionItem(this.getPage());
  }

  /**
   * Both flags default to false, so the list stays empty unless a subclass overrides
   * showToolBarZoomActions or showToolBarInsertSpaceActions; with both on, the zoom entries come
   * first.
   */
  public final List<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo> getToolBarPaletteActionInfoList() {
    if (this.toolBarPaletteActions == null) {
      List<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo> actions = new ArrayList();
      if (this.showToolBarZoomActions()) {
        actions.addAll(TOOLBAR_PALETTE_ZOOM_ACTIONS);
      }

      if (this.showToolBarInsertSpaceActions()) {
        actions.addAll(TOOLBAR_PALETTE_INSERT_SPACE_ACTIONS);
      }

      this.toolBarPaletteActions = Collections.unmodifiableList(actions);
    }

    return this.toolBarPaletteActions;
  }

  public boolean showToolBarInsertSpaceActions() {
    return false;
  }

  public boolean showToolBarZoomActions() {
    return false;
  }

  /**
   * Removes the part listeners added in addRetargetAction, then disposes every action held in the
   * local registry.
   */
  public final void dispose() {
    super.dispose();

    for(int i = 0; i < this.retargetActions.size(); ++i) {
      RetargetAction action = (RetargetAction)this.retargetActions.get(i);
      this.getPage().removePartListener(action);
    }

    this.registry.dispose();
  }

}
