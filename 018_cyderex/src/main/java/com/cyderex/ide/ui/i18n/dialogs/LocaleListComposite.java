/*
 * Shows the locales of one I18NInfo in a single-selection tree and lets the user add, duplicate,
 * delete and mark a locale as default through a context menu that changes with the selection. The
 * viewer input is a TreeRootNode wrapping the I18NInfo, so the content provider yields that
 * I18NInfo as the one top node, labelled "Locales", with its locales as children. Each action
 * changes the shared I18NInfo first and then refreshes the viewer, so the tree reads its rows back
 * from the model. Other code reads the current choice through getTreeViewer and getSelectedLocale.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.actions.DuplicateLocaleAction;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class LocaleListComposite
    extends Composite {

  /**
   * Created once in the constructor; the actions, the menu listener and both selection getters all
   * read its selection.
   */
  private TreeViewer treeViewer;

  public LocaleListComposite(Composite parent, final I18NInfo i18n) {
    super(parent, SWT.NONE);
    setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
    setLayout(new GridLayout());

    //viewer
    treeViewer = new TreeViewer(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    treeViewer.setContentProvider(new TreeContentProvider());
    treeViewer.setLabelProvider(new TreeLabelProvider());
    // Sorts siblings by their label text ignoring case, so locales appear alphabetically whatever
    // order the model keeps them in.
    treeViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
    // Level 2 expands the "Locales" node as soon as the input is set, so the locale rows are
    // created and visible at once.
    treeViewer.setAutoExpandLevel(2);

    GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
    gd.widthHint = DialogUtils.convertWidthInCharsToPixels(parent, 35);
    gd.heightHint = DialogUtils.convertHeightInCharsToPixels(parent, 15);

    Tree tree = treeViewer.getTree();
    tree.setLayoutData(gd);

    //context menu
    IAction addLocaleAction = new Action("Add Locale",
        WebMLImages.getDescriptor(WebMLImages.Key.ADD_LOCALE_WIZ)) {

      @Override
      @SuppressWarnings({ "synthetic-access" })
      public void run() {
        // Collects the Locale of each existing entry so the selection dialog can report a pick
        // already in the project as an error.
        Set<Locale> existingLocales = new HashSet<>();
        for (LocaleInfo li : i18n.getLocales()) {
          existingLocales.add(li.asLocale());
        }
        LocaleSelectionDialog dialog = new LocaleSelectionDialog(null, existingLocales, getShell());
        // A locale is added only on OK; cancelling leaves the model untouched.
        if (dialog.open() == Window.OK) {
          Locale newLocale = (Locale)dialog.getFirstResult();
          LocaleInfo newLocaleInfo = new LocaleInfo(newLocale, i18n);
          i18n.addLocale(newLocaleInfo);
          //update the ui
          treeViewer.refresh();
          // Selecting the new entry fires the viewer's selection listeners, so listeners such as
          // the one in LocalizeComposite switch to it.
          treeViewer.setSelection(new StructuredSelection(newLocaleInfo));
        }

      }
    };

    ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
    IAction deleteAction = new Action("Delete", sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {

      @Override
      @SuppressWarnings({ "synthetic-access" })
      public void run() {
        // Acts only on a locale row; with the "Locales" node or nothing selected it does nothing.
        if (getTreeSelectedElement() instanceof LocaleInfo) {
          // Answering no returns before the model is changed.
          if (!MessageDialog.openQuestion(Workbenches.getActiveShell(), "Delete",
              "Are you sure you want to delete the selected locale?")) {
            return;
          }
          i18n.removeLocale((LocaleInfo)getTreeSelectedElement());
          treeViewer.refresh();
        }

      }
    };

    IAction setDefaultLocaleAction = new Action("Set Default",
        WebMLImages.getDescriptor(WebMLImages.Key.I18N_DEFAULT)) {

      @Override
      @SuppressWarnings({ "synthetic-access" })
      public void run() {
        if (getTreeSelectedElement() instanceof LocaleInfo) {
          i18n.setDefaultLocale((LocaleInfo)getTreeSelectedElement());
          treeViewer.refresh();
        }
      }
    };
    
    // One instance serves every showing of the menu; the listener points it at the currently
    // selected locale each time the menu opens.
    DuplicateLocaleAction duplicateLocaleAction = new DuplicateLocaleAction(i18n, treeViewer);

    MenuManager popupMenuManager = new MenuManager();
    // Builds the menu entries for the current selection: the "Locales" node offers only Add; a
    // locale row offers Duplicate, Set Default (left out when it already is the default, together
    // with its separator) and Delete; an empty selection gives an empty menu.
    IMenuListener listener = new IMenuListener() {

      @SuppressWarnings({ "synthetic-access" })
      public void menuAboutToShow(IMenuManager menuMgr) {
        Object selectedElem = getTreeSelectedElement();
        if (selectedElem instanceof I18NInfo) {
          menuMgr.add(addLocaleAction);
        } else if (selectedElem instanceof LocaleInfo) {
          menuMgr.add(duplicateLocaleAction);
          duplicateLocaleAction.setLocaleInfo((LocaleInfo)selectedElem);
          if (!((LocaleInfo)selectedElem).isDefault()) {
            menuMgr.add(setDefaultLocaleAction);
            menuMgr.add(new Separator());
          }
          menuMgr.add(deleteAction);
        }

      }
    };
    popupMenuManager.addMenuListener(listener);
    // Clears the previous entries before each showing, so the listener's adds do not pile up
    // across openings.
    popupMenuManager.setRemoveAllWhenShown(true);
    Menu menu = popupMenuManager.createContextMenu(tree);
    tree.setMenu(menu);

    //set the input
    treeViewer.setInput(new TreeRootNode(i18n));
  }

  /**
   * Returns the first selected element or null; the tree is created with SWT.SINGLE, so there is
   * at most one.
   */
  private Object getTreeSelectedElement() {
    ISelection sel = treeViewer.getSelection();
    if (sel instanceof IStructuredSelection) {
      IStructuredSelection ssel = (IStructuredSelection)sel;
      return ssel.getFirstElement();
    }
    return null;
  }

  public TreeViewer getTreeViewer() {
    return treeViewer;
  }

  /**
   * Returns null when nothing or the "Locales" node is selected, so callers must handle null.
   */
  public LocaleInfo getSelectedLocale() {
    ISelection sel = treeViewer.getSelection();
    if (sel instanceof IStructuredSelection) {
      IStructuredSelection ssel = (IStructuredSelection)sel;
      if (ssel.getFirstElement() instanceof LocaleInfo) {
        return (LocaleInfo)ssel.getFirstElement();
      }
    }
    return null;
  }

  /**
   * Maps a TreeRootNode to its one wrapped node, an I18NInfo to its locales, and anything else to
   * no children.
   */
  private final static  class TreeContentProvider implements ITreeContentProvider {

    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof TreeRootNode) {
        return new Object[] { ((TreeRootNode)parentElement).getNode() };
      }
      if (parentElement instanceof I18NInfo) {
        return ((I18NInfo)parentElement).getLocales().toArray();
      }
      return ArrayUtils.EMPTY_OBJECT_ARRAY;
    }

    public Object getParent(Object element) {
      return null;
    }

    /**
     * Computes the children just to test for emptiness, so an I18NInfo with no locales shows no
     * expand arrow.
     */
    public boolean hasChildren(Object element) {
      if (getChildren(element).length > 0)
        return true;
      return false;
    }

    /**
     * With the TreeRootNode input this yields the single I18NInfo as the only top-level row.
     */
    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
  }

  private final class TreeLabelProvider
      extends LabelProvider
      implements ITableColorProvider {

    @Override
    public String getText(Object element) {
      if (element instanceof I18NInfo)
        return "Locales";
      // Locale rows fall back to LabelProvider's text, which is the element's toString.
      return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
      // The default locale gets the default icon; every other row, the "Locales" node included,
      // gets the plain i18n icon.
      if (element instanceof LocaleInfo) {
        LocaleInfo locale = (LocaleInfo)element;
        if (locale.isDefault()) 
          return WebMLImages.get(WebMLImages.Key.I18N_DEFAULT);
      }
      return WebMLImages.get(WebMLImages.Key.I18N);
    }

    public Color getBackground(Object element, int columnIndex) {
      return null;
    }

    /**
     * Every row's text is drawn blue; a null background keeps the tree's default.
     */
    public Color getForeground(Object element, int columnIndex) {
      return ColorConstants.blue;
    }
  }

  /**
   * Lets the viewer input differ from the visible top node: given the I18NInfo directly,
   * getElements would return its locales and the "Locales" node would not appear.
   */
  private final static class TreeRootNode {

    private Object node;

    /**
     * Constructor<br>
     * Initializes the node
     * 
     * @param node
     */
    public TreeRootNode(Object node) {
      this.node = node;
    }

    /**
     * Getter
     * 
     * @return the node
     */
    public Object getNode() {
      return node;
    }
  }
}
