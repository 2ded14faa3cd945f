/*
 * Shows a newly added resource as a read-only tree inside a compare. The base class reads the
 * model; if that fails, the composite keeps only its layout and has no tree. The input is a
 * wrapper around the root, so the root appears as the single top node. Children come from tree
 * node configs looked up by each element's public type. Labels come from the compare label
 * provider, with default LabelProvider behaviour as a fallback. A context menu offers expand and
 * collapse actions.
 */
package com.cyderex.commons.mf.ui.compare;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class NewResourceTreeContentMergeComposite extends AbstractNewResourceContentMergeComposite {

  private TreeViewer treeViewer;

  public NewResourceTreeContentMergeComposite(MFContentMergeViewer viewer, ITypedElement typedElement, Composite parent, TabbedPropertySheetWidgetFactory toolkit, IMFCompareManager<IMFElement> compareManager) {
    super(parent, SWT.BORDER, compareManager);

    // Zero margins and spacing let the tree fill the whole composite.
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 0;
    setLayout(layout);

    ReadModelInfo readModelInfo = readModel(viewer.getCompareConfiguration(), typedElement);
    // On a failed read, treeViewer stays null and no tree is created.
    if (readModelInfo == null) {
      return;
    }
    IMFRootElement root = readModelInfo.root;
    IProject project = readModelInfo.project;      
    
    treeViewer = new TreeViewer(this, SWT.SINGLE | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    // Level 2 opens the root and shows its direct children on first display.
    treeViewer.setAutoExpandLevel(2);
    Tree tree = treeViewer.getTree();
    GridData xmlText_gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    xmlText_gd.horizontalSpan = 2;
    tree.setLayoutData(xmlText_gd);    

    // Both label methods ask the compare label provider with the project read alongside the model.
    // A null answer, or an object that is not a model element, falls back to LabelProvider, which
    // gives no image and the object's toString.
    treeViewer.setLabelProvider(new LabelProvider() {
      @Override
      public Image getImage(Object element) {
        Image img = null;
        if (element instanceof IMFElement) {
          img = compareManager.getCompareLabelProvider().getImage((IMFElement)element, project);
        }
        if (img != null) {
          return img;
        }
        return super.getImage(element);
      }

      @Override
      public String getText(Object element) {
        String text = null;
        if (element instanceof IMFElement) {
          text = compareManager.getCompareLabelProvider().getText((IMFElement)element, project);
        }
        if (text != null) {
          return text;
        }
        return super.getText(element);
      }
    });
    
    treeViewer.setContentProvider(new ContentProvider(getCompareManager().getTreeNodeConfigs()));
    
    // The manager's comparator sorts the children returned by the content provider.
    treeViewer.setComparator(getCompareManager().getTreeViewerComparator());
    
    // Wrapping lets getElements tell the input apart from a real element and return the root
    // itself as the only top-level item.
    treeViewer.setInput(new RootWrapper(root));
    
    MenuManager popupMenuManager = new MenuManager();
    popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, true));
    popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, false));
    tree.setMenu(popupMenuManager.createContextMenu(tree));
  }

  /**
   * Computes tree children from the config map. getChildren and hasChildren both go through
   * getElements, so hasChildren builds the full child list just to test whether it is empty.
   */
  private final static class ContentProvider implements ITreeContentProvider {
    
    /**
     * The map is keyed by an element's public type; each entry lists the configs that contribute
     * children for that type.
     */
    private final Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig<? extends IMFElement>>> treeNodeConfigs;
        
    @SuppressWarnings("unchecked")
    public ContentProvider(Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig<? extends IMFElement>>> treeNodeConfigs) {
      this.treeNodeConfigs = Preconditions.checkNotNull(treeNodeConfigs);
    }

    public Object[] getChildren(Object parentElement) {
      return getElements(parentElement);
    }

    public Object getParent(Object element) {
      // Other objects, including the wrapper, have no parent.
      if (element instanceof IMFElement) {
        return ((IMFElement)element).getParentElement();
      }
      return null;
    }

    public boolean hasChildren(Object element) {
      Object[] children = getElements(element);
      if (children != null && children.length > 0) {
        return true;
      }
      return false;
    }

    @SuppressWarnings("unchecked")
    public Object[] getElements(Object inputElement) {
      // The wrapper yields a one-element array holding the root.
      if (inputElement instanceof RootWrapper) {
        return new Object[]{((RootWrapper)inputElement).wrapper};
      }
      if (!(inputElement instanceof IMFElement)) {
        return ArrayUtils.EMPTY_OBJECT_ARRAY;
      }
      IMFElement element = (IMFElement) inputElement;
      // A type with no configs, or an empty list, makes the element a leaf.
      List<IMFTreeNodeConfig<?>> treeNodeConfigList = (List)treeNodeConfigs.get(element.getPublicType());
      if (treeNodeConfigList != null && !treeNodeConfigList.isEmpty()) {
        List<IMFElement> objects = getModelChildren(element, treeNodeConfigList);
        if (objects != null) {
          return objects.toArray(new IMFElement[0]);
        }
      }
      return ArrayUtils.EMPTY_OBJECT_ARRAY;
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    /**
     * Merges the children of every config in list order. Entries that are not model elements are
     * dropped, and elements already collected (by equals) are skipped. For example, configs
     * yielding [a, b] and [b, c] give [a, b, c]. Null or empty config results add nothing, and the
     * returned list is never null.
     */
    private static final List<IMFElement> getModelChildren(IMFElement element, List<IMFTreeNodeConfig<?>> treeNodeConfigList) {
      List<IMFElement> children = Lists.newArrayList();
      for (IMFTreeNodeConfig<?> child: treeNodeConfigList) {
        @SuppressWarnings("unchecked")
        IMFTreeNodeConfig<IMFElement> treeNodeConfig = (IMFTreeNodeConfig<IMFElement>) child;
        List<?> list = treeNodeConfig.getModelChildren(element);
        if (list != null && !list.isEmpty()) {
          for (Object obj: list) {
            if (obj instanceof IMFElement && !children.contains(obj)) {
              children.add((IMFElement) obj);              
            }
          }
        }
      }
      return children;
    }
    
  }

  /**
   * Holds the root so that the viewer input differs from the root element itself.
   */
  private final static class RootWrapper {
    
    public final Object wrapper;
    
    RootWrapper(Object wrapper) {
      this.wrapper = wrapper;
    }
    
  }
  
}
