/*
 * Shows one model element as a node in a GEF tree outline, taking nearly all of its behaviour from
 * an IMFTreeNodeConfig: children, text, image, container policy, direct-edit handler and
 * double-click handler. createEditPolicies installs the policies and creates the direct-edit
 * manager only when a handler is offered for tree nodes, and performRequest later depends on that
 * manager. The config's children are passed through the graph editor's selection handler before
 * display. The expansion helpers work only while the widget is a TreeItem.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editpolicies.DefaultComponentEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultDirectEditPolicy;

import java.util.List;

import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.tools.DragTreeItemsTracker;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * This class implements the edit part for
 * {@link com.cyderex.commons.mf.IMFElement} objects
 * displayed in the edited model tree outline.
 */
public final class DefaultTreeNodeEditPart extends AbstractTreeEditPart {

  /** The node configuration. */
  private final IMFTreeNodeConfig nodeConfig;

  /**
   * The direct edit manager (not null if the node configuration provides a
   * direct edit handler).
   */
  private TreeDirectEditManager directEditManager;

  /**
   * Constructor.
   * 
   * @param nodeConfig The node configuration of the model node.
   */
  public DefaultTreeNodeEditPart(IMFTreeNodeConfig nodeConfig) {
    this.nodeConfig = nodeConfig;
  }

  /**
   * Getter for the node configuration.
   * 
   * @return The node configuration.
   */
  public final IMFTreeNodeConfig getNodeConfig() {
    return nodeConfig;
  }

  @Override
  protected void createEditPolicies() {
    super.createEditPolicies();
    // The config decides how children may be added or moved under this node.
    installEditPolicy(EditPolicy.TREE_CONTAINER_ROLE, nodeConfig.createTreeContainerEditPolicy());
    installEditPolicy(EditPolicy.COMPONENT_ROLE, new DefaultComponentEditPolicy());
    IMFDirectEditHandler directEditHandler = nodeConfig.getDirectEditHandler();
    // Without a handler that is available for tree nodes, directEditManager stays null and
    // direct-edit requests are ignored in performRequest.
    if (directEditHandler != null && directEditHandler.isAvailableForTreeNode()) {
      installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DefaultDirectEditPolicy(directEditHandler));
      directEditManager = new TreeDirectEditManager(this, TextCellEditor.class, directEditHandler);
    }
  }

  @Override
  public RootEditPart getRoot() {
    // The root is found through the parent, so a part that has been detached gets null instead of
    // failing.
    return getParent() != null ? getParent().getRoot() : null;
  }

  @Override
  protected void unregisterModel() {
    if (getRoot() == null) {
      // Nothing to unregister from once detached from the root.
      return;
    }
    super.unregisterModel();
  }

  @Override
  protected void removeChildVisual(EditPart childEditPart) {
    // Children are assumed to be TreeEditParts. A missing widget means there is nothing to remove,
    // and an already disposed one is not disposed again.
    TreeEditPart treeEditPart = (TreeEditPart) childEditPart;
    Widget widget = treeEditPart.getWidget();
    if (widget == null) {
      return;
    }
    if (!widget.isDisposed()) {
      widget.dispose();
    }
    // Clearing the reference stops the child from keeping a disposed item.
    treeEditPart.setWidget(null);
  }

  /**
   * Getter for the model as
   * {@link com.cyderex.commons.mf.IMFElement}.
   * 
   * @return The model element.
   */
  private IMFElement getMFModel() {
    return (IMFElement) getModel();
  }

  @Override
  protected List<?> getModelChildren() {
    // Any failure in the filtering step is logged, and the unfiltered config children are
    // returned. This includes a viewer that is not an MFGraphTreeViewer.
    List<?> children = nodeConfig.getModelChildren(getMFModel());
    try {
      MFGraphTreeViewer graphTreeViewer = (MFGraphTreeViewer) getViewer();
      MFGraphEditor graphEditor = graphTreeViewer.getGraphEditor();
      if (graphEditor != null) {
        // Filtering applies only while the viewer is attached to a graph editor.
        children = graphEditor.getSelectionHandler().filterOutTreeModelChildren(children, graphEditor);
      }
    } catch (Throwable e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
    }
    return children;
  }

  @Override
  public DragTracker getDragTracker(Request req) {
    return new DragTreeItemsTracker(this);
  }

  @Override
  public final void refreshVisuals() {
    // When this part's widget is the Tree itself rather than an item, there is no node text or
    // image to set.
    if (getWidget() instanceof Tree) {
      return;
    }
    setWidgetText(nodeConfig.getText(getMFModel()));
    setWidgetImage(nodeConfig.getImage(getMFModel()));
  }

  @Override
  public final void performRequest(Request request) {
    // Direct edit needs three things: a manager, an IMFElement model and a root element whose
    // project is editable.
    if (request.getType() == RequestConstants.REQ_DIRECT_EDIT) {
      Object model = getModel();
      if (directEditManager != null && model instanceof IMFElement) {
        boolean isEditableProject = MFMultiEditor.isEditableProject(((IMFElement) model).getRootElement());
        if (isEditableProject) {
          directEditManager.show();
        }
      }
    } else if (request.getType() == RequestConstants.REQ_OPEN) {
      IMFDoubleClickHandler handler = nodeConfig.getDoubleClickHandler();
      // The double-click handler goes first, and returning true consumes the request. Otherwise
      // the node flips its state, so a collapsed node calls toggleExpand(true, false).
      if (handler != null
          && handler.handleDoubleClick(this, new IMFDoubleClickHandler.DefaultTreeNodeRequest(request))) {
        return;
      }
      toggleExpand(!isExpanded(), false);
    }
  }

  public final void toggleExpand(boolean expand, boolean recursively) {
    // Does nothing unless the widget is a TreeItem.
    if (widget instanceof TreeItem) {
      TreeItem item = (TreeItem) widget;
      toggleExpand(item, expand, recursively);
    }
  }

  /**
   * Sets the item's own state before recursing depth-first into the items that already exist below
   * it.
   */
  protected final void toggleExpand(TreeItem item, boolean expand, boolean recursively) {
    if (item == null) {
      return;
    }
    item.setExpanded(expand);
    if (!recursively) {
      return;
    }
    TreeItem[] treeItems = item.getItems();
    for (int i = 0; treeItems != null && i < treeItems.length; i++) {
      toggleExpand(treeItems[i], expand, recursively);
    }
  }

  /**
   * Reports false for any widget that is not a TreeItem.
   */
  public final boolean isExpanded() {
    if (widget instanceof TreeItem) {
      TreeItem item = (TreeItem) widget;
      return item.getExpanded();
    }
    return false;
  }

  /**
   * Counts only the tree items already created, not the model children the config would supply.
   */
  public final boolean hasChildren() {
    if (widget instanceof TreeItem) {
      TreeItem item = (TreeItem) widget;
      TreeItem[] treeItems = item.getItems();
      if (treeItems != null && treeItems.length > 0) {
        return true;
      }
      return false;
    }
    return false;
  }

}
