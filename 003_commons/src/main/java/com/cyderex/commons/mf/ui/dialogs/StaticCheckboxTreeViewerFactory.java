/*
 * Builds a checkbox tree viewer over `Node` wrappers, with the whole tree built eagerly from an
 * `IChildrenProvider`. Each `Node` holds its own tri-state and mirrors changes into the viewer. A
 * check event sets a node and its subtree, then recomputes every ancestor from its children. The
 * root node maps wrapped objects to nodes. `TreeProvider` serves as content provider, label
 * provider and check listener, and forwards events to an optional caller listener after the model
 * is updated.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

@SuppressWarnings({"rawtypes", "unchecked"})
public class StaticCheckboxTreeViewerFactory {
  
  // A null or empty child collection marks a leaf.
  public interface IChildrenProvider {
  
    public Object getRoot();
  
    public Collection<?> getChildren(Object parent);
  }


  public static final class  Node {

    private final CheckboxTreeViewer treeViewer;
    public final Object object;
    public final Node parent;
    public enum State {
      CHECKED, UNCHECKED, GRAYED
    }
    /**
     * Starts unchecked; the viewer is touched only when the state later changes.
     */
    private State state = State.UNCHECKED;
    private final List<Node> children = new ArrayList<Node>();
    /**
     * `nodes` is filled only on the root. `rootNode` is set by `register` on every node, including
     * the root itself.
     */
    private Map<Object, Node> nodes;
    private Node rootNode;

    private Node(CheckboxTreeViewer treeViewer, Object object, Node parent) {
      this.treeViewer = treeViewer;
      this.object = object;
      this.parent = parent;
    }

    private void register(Node node) {
      Assert.isNotNull(parent == null, "Invalid call (available only for root node)");
      if (nodes == null)
        nodes = new HashMap<Object, Node>();
      // If the same object occurs twice, the later node replaces the earlier one in the lookup.
      nodes.put(node.object, node);
      node.rootNode = this;
    }

    /**
     * Works only on nodes built through `createRootNode`, and returns null for unknown objects.
     */
    public Node getNodeFor(Object object) {
      return rootNode.nodes.get(object);
    }

    public Set<Node> getNodes() {
      return new HashSet<Node>(rootNode.nodes.values());
    }

    /**
     * Appends wrappers without registering or filling them; `fillNode` does that afterwards.
     */
    public void addWrappingChildren(Collection<?> newChildren) {
      for (Object child : newChildren) {
        children.add(new Node(treeViewer, child, this));
      }
    }

    public List<Node> getChildren() {
      return children;
    }

    public State getState() {
      return state;
    }

    /**
     * The viewer is updated only on a real change and while the tree widget is alive, so the model
     * can still change after disposal. `setGrayChecked(false)` clears both the check and gray
     * marks, and `setGrayChecked(true)` sets both.
     */
    void setState(State state) {
      State oldState = getState();
      this.state = state;
      if (oldState != state && treeViewer != null && treeViewer.getTree() != null && !treeViewer.getTree().isDisposed()) {
        if (state == State.CHECKED) {
          treeViewer.setGrayed(this, false);
          treeViewer.setChecked(this, true);
        } else if (state == State.UNCHECKED) {
          treeViewer.setGrayChecked(this, false);
        } else if (state == State.GRAYED) {
          treeViewer.setGrayChecked(this, true);
        }
      }
    }

    /**
     * Sets the whole subtree top-down, then recomputes the ancestors. Every descendant's call also
     * recomputes its ancestors again.
     */
    void setChecked(boolean checked) {
      setState(checked ? State.CHECKED : State.UNCHECKED);
      for (Node child : children) {
        child.setChecked(checked);
      }
      updateParentState();
    }

    /**
     * Only `CHECKED` is compared, so `check(false)` on a grayed node returns without change, while
     * `check(true)` proceeds. Routing through `TreeProvider` also notifies the caller's listener.
     */
    public void check(boolean checked) {
      if (checked == (getState() == State.CHECKED))
        return;

      TreeProvider treeProvider = (TreeProvider) treeViewer.getContentProvider();
      treeProvider.checkStateChanged(new CheckStateChangedEvent(treeViewer, this, checked));
    }

    /**
     * Leaves keep their own state. Example: children `CHECKED` and `UNCHECKED` give `GRAYED`, and
     * the loop stops once both flags are false. Only `GRAYED` children also give `GRAYED`.
     */
    protected void recomputeState() {
      if (children.isEmpty()) {
        return;
      }
      boolean allChecked = true;
      boolean allUnchecked = true;
      for (Node child : children) {
        State childState = child.getState();
        if (childState != State.CHECKED)
          allChecked = false;
        if (childState != State.UNCHECKED)
          allUnchecked = false;

        if (!allChecked && !allUnchecked)
          break;
      }
      if (allChecked)
        setState(State.CHECKED);
      else if (allUnchecked)
        setState(State.UNCHECKED);
      else {
        setState(State.GRAYED);
      }
    }

    protected void updateParentState() {
      if (parent == null) {
        return;
      }
      parent.recomputeState();
      parent.updateParentState();
    }

    /**
     * Registers and fills in pre-order, so the root is registered first. A cycle among children
     * recurses without end.
     */
    public static final Node createRootNode(CheckboxTreeViewer treeViewer, Object root,
        IChildrenProvider childrenProvider) {
      Node rootNode = new Node(treeViewer, root, null);
      rootNode.fillNode(childrenProvider, rootNode);
      return rootNode;
    }

    private final void fillNode(IChildrenProvider childrenProvider, Node rootNode) {
      rootNode.register(this);
      Collection<?> children = childrenProvider.getChildren(object);
      if (children == null || children.isEmpty())
        return;
      
      addWrappingChildren(children);
      for (Node child : getChildren()) {
        child.fillNode(childrenProvider, rootNode);
      }
    }

  };

  // `SWT.CHECK` is always added. The comparator sorts siblings by label text case-insensitively.
  // The root node is the input, so it is hidden and its children are the top level.
  public static final CheckboxTreeViewer createCheckboxTreeViewer(Composite parent, int style,
      final ICheckStateListener checkStateListener, final ILabelProvider labelProvider, IChildrenProvider childrenProvider) {
    Tree treeWidget = new Tree(parent, style | SWT.CHECK);
    CheckboxTreeViewer treeViewer = new CheckboxTreeViewer(treeWidget);

    TreeProvider treeProvider = new TreeProvider(checkStateListener, labelProvider);
    treeViewer.setContentProvider(treeProvider);
    treeViewer.setLabelProvider(treeProvider);
    treeViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
    treeViewer.addCheckStateListener(treeProvider);

    Object root = childrenProvider.getRoot();
    Node rootNode = Node.createRootNode(treeViewer, root, childrenProvider);
    treeViewer.setInput(rootNode);

    return treeViewer;
  }

  static final class TreeProvider extends LabelProvider implements ITreeContentProvider, ICheckStateListener {

    final ICheckStateListener checkStateListener;
    private final ILabelProvider labelProvider;

    public TreeProvider(ICheckStateListener checkStateListener, ILabelProvider labelProvider) {
      this.checkStateListener = checkStateListener;
      this.labelProvider = labelProvider;
    }

    /**
     * Any non-`Node` element, including a null input, has no children.
     */
    public Object[] getChildren(Object element) {
      if (element instanceof Node) {
        return ((Node) element).getChildren().toArray();
      }
      return ArrayUtils.EMPTY_OBJECT_ARRAY;
    }

    public boolean hasChildren(Object element) {
      if (getChildren(element).length > 0)
        return true;
      else
        return false;
    }

    public Object[] getElements(Object element) {
      return getChildren(element);
    }

    /**
     * Top-level nodes return the root node; a non-`Node` element throws `ClassCastException`.
     */
    public Object getParent(Object element) {
      return ((Node) element).parent;
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    /**
     * Shows a busy cursor while the model updates. The caller's listener runs only for `Node`
     * elements and after the states are set. Errors are logged, not rethrown.
     */
    public void checkStateChanged(final CheckStateChangedEvent event) {
      BusyIndicator.showWhile(null, new Runnable() {
        public void run() {
          try {
            Object element = event.getElement();
            boolean checked = event.getChecked();
            if (element instanceof Node) {
              ((Node) element).setChecked(checked);
              if (checkStateListener != null) {
                checkStateListener.checkStateChanged(event);
              }
            }
          } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
          }
        }
      });
    }
    
    /**
     * Unwraps the node first. Without a label provider, `LabelProvider` supplies no image.
     */
    @Override
    public Image getImage(Object element) {
      if (element instanceof Node) {
        element = ((Node) element).object;
      }
      if (labelProvider != null) {
        return labelProvider.getImage(element);
      }
      else
        return super.getImage(element);
    }
    
    /**
     * Unwraps the node first. Without a label provider, `LabelProvider` uses the object's
     * `toString`.
     */
    @Override
    public String getText(Object element) {
      if (element instanceof Node) {
        element = ((Node) element).object;
      }
      if (labelProvider != null) {
        return labelProvider.getText(element);
      }
      else
        return super.getText(element);
    }
  }
}
