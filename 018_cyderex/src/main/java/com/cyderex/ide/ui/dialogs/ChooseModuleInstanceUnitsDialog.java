/*
 * Shows a checkbox tree of the units whose ids are passed in, placed under their ancestor elements
 * up to the web model, and returns the ids of the checked units. The tree is built from a
 * parent-to-children map that the children provider reads. Check changes feed updateResult, which
 * rewrites the dialog result as unit id strings. The Select All and Deselect All buttons set check
 * states through selectResources. Every passed unit starts checked.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory.IChildrenProvider;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.SelectionDialog;

public class ChooseModuleInstanceUnitsDialog extends SelectionDialog {
  
  /**
   * Created in createSelectionComponent, so updateResult and selectResources may only run after
   * the dialog area exists.
   */
  private CheckboxTreeViewer treeViewer;
  /**
   * Immutable copy of the caller's ids; it is both the set of units placed in the tree and the set
   * checked by Select All.
   */
  private final Set<String> initIds;
  private final IWebModel webModel;

  
  public ChooseModuleInstanceUnitsDialog(Shell parentShell, Set<String> initIds, IWebProject webProject) {
    super(parentShell);
    setTitle("Choose Module Instance Units");
    setShellStyle(getShellStyle() | SWT.RESIZE);
    setHelpAvailable(false);
    this.webModel = webProject.getWebModel();
    // A null id set is treated as empty, so the map built later gets no entries.
    if(initIds == null)
      initIds = new HashSet<String>();
    // Copying detaches the dialog from later changes to the caller's set.
    this.initIds = Collections.unmodifiableSet(new HashSet<String>(initIds));
  }
  
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    createSelectionComponent(area);
    return area;
  }

  private Composite createSelectionComponent(Composite parent) {
    Composite mainComposite = DialogUtils.createComposite(parent, SWT.NONE);
    mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    mainComposite.setLayout(layout);
    
    DialogUtils.createLabel(mainComposite, "Select the units", SWT.NONE);
    
    Composite selComponent = DialogUtils.createComposite(mainComposite, SWT.NONE);
    selComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    selComponent.setLayout(layout);
    
    // maps each parent to its children on the path from every unit up to the web model,
    // skipping the content/operation unit containers
    final Map<Object, Set<Object>> map = new HashMap<Object, Set<Object>>();
    // Example: a unit U inside a content-units container C whose parent is X gives X→{U}; the walk
    // then goes on from X, adding X to its parent's set, until the element reached is the web
    // model or null. Units sharing ancestors add to the same sets, so each ancestor appears once.
    for (String moduleId : initIds) {
      IMFElement element = webModel.getElementById(moduleId);
      // Bounds the upward walk: loop-- > 0 first fails on the 101st pass, so the assertion throws
      // if a unit needs more than 100 steps to reach the web model.
      int loop = 100;
      do {
        IMFElement p = element.getParentElement();
        // Only one container level is skipped; the element is then recorded directly under the
        // container's parent.
        if (p instanceof IContentUnits || p instanceof IOperationUnits) {
          p = p.getParentElement();
        }
        
        Set<Object> set = map.get(p);
        if (set == null) {
          set = new HashSet<Object>();
          map.put(p, set);
        }
        
        set.add(element);
        element = p;
        Assert.isTrue(loop-- > 0);
      } while (element != null && !(element instanceof IWebModel));
    }
    
    // Children come straight from the map, so an element with no entry gets null from getChildren.
    IChildrenProvider childrenProvider = new IChildrenProvider() {
        @SuppressWarnings("unchecked")
        public Collection<?> getChildren(Object element) {
          return map.get(element);
         }

        public Object getRoot() {
          return webModel;
        }
        
    };
    
    // SWT.SINGLE limits the selection to one row, while any number of rows can be checked; every
    // user check change rebuilds the result.
    treeViewer = StaticCheckboxTreeViewerFactory.createCheckboxTreeViewer(selComponent, SWT.BORDER | SWT.SINGLE, 
        new ICheckStateListener() {
          @SuppressWarnings("synthetic-access")
          public void checkStateChanged(CheckStateChangedEvent event) {
            updateResult();
          }
        }, WebMLElementLabelProvider.INSTANCE, childrenProvider);
    // Expanding all levels shows every unit without the user opening its ancestors.
    treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
    treeViewer.expandAll();
    
    Tree tree = treeViewer.getTree();
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.heightHint = convertHeightInCharsToPixels(30);
    gd.widthHint = convertWidthInCharsToPixels(60);
    tree.setLayoutData(gd);
    tree.setFont(selComponent.getFont());

    Composite rightComponent = DialogUtils.createComposite(selComponent, SWT.NONE);
    rightComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    rightComponent.setLayout(layout);
    
    Button selectAllButton = DialogUtils.createButton(rightComponent, "Select All");
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment = SWT.BEGINNING;
    selectAllButton.setLayoutData(gd);
    selectAllButton.addSelectionListener(new SelectionAdapter() {
      @SuppressWarnings("synthetic-access")
      public void widgetSelected(SelectionEvent e) {
        setAllChecked(true);
      }
    });
    
    Button deselectAllButton = DialogUtils.createButton(rightComponent, " Deselect All ");
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment = SWT.BEGINNING;
    deselectAllButton.setLayoutData(gd);
    deselectAllButton.addSelectionListener(new SelectionAdapter() {
      @SuppressWarnings("synthetic-access")
      public void widgetSelected(SelectionEvent e) {
        setAllChecked(false);
      }
    });
    
    // Initial state: every passed unit checked and the result filled, so pressing OK at once
    // returns all initial ids.
    setAllChecked(true);
    updateResult();
    
    return mainComposite;
  }
  
  @SuppressWarnings("unchecked")
  protected void updateResult() {
    List<String> newResult = new ArrayList<String>();
    Object[] checkedElements = treeViewer.getCheckedElements();
    for (Object element : checkedElements) {
      Object node = element; 
      if(node instanceof StaticCheckboxTreeViewerFactory.Node)
        node = ((StaticCheckboxTreeViewerFactory.Node) node).object;
      if(node instanceof IUnit)
        newResult.add(((IUnit)node).valueOf("@id"));
    }
    setResult(newResult);
  }
  
  /**
   * true checks the nodes matching the initial ids; false passes null, which matches nothing and
   * so leaves every node unchecked.
   */
  private void setAllChecked(boolean b) {
    selectResources(b ? initIds : null);
  }
  
  @SuppressWarnings("unchecked")
  private void selectResources(Set<String> ids) {
    StaticCheckboxTreeViewerFactory.Node rootNode = (StaticCheckboxTreeViewerFactory.Node) treeViewer.getInput();
    Set<StaticCheckboxTreeViewerFactory.Node> nodes = rootNode.getNodes();
    treeViewer.setCheckedElements(ArrayUtils.EMPTY_OBJECT_ARRAY);
    for (StaticCheckboxTreeViewerFactory.Node node : nodes) {
      node.check(false);
    }
    Set<StaticCheckboxTreeViewerFactory.Node> checkedNodes = new HashSet<StaticCheckboxTreeViewerFactory.Node>();
    for (StaticCheckboxTreeViewerFactory.Node node : nodes) {
      Object obj = node.object; 
      if (ids != null && obj instanceof IMFElement
          && ids.contains(((IMFElement) obj).valueOf("@id"))) {
        checkedNodes.add(node);
      }
    }
    treeViewer.setCheckedElements(checkedNodes.toArray());
    for (StaticCheckboxTreeViewerFactory.Node node : checkedNodes) {
      node.check(true);
    }
  }
  
  
  /**
   * Copies the result into a set, dropping duplicates; the casts hold because updateResult stores
   * only strings.
   */
  public Set<String> getChooseModuleInstanceUnitIds() {
    Set<String> res = new HashSet<String>();
    for (Object r : getResult()) {
      res.add((String)r);
    }
    return res;
  }
}
