/*
 * Builds the master side of the logic editor: a section holding a tree over the unit document, a
 * context menu to add or delete script elements, and forwarding of tree selections to the managed
 * form so the details block can show the matching page. The content provider lets through only the
 * Unit element and its four script child kinds; the label provider turns those tag names into
 * readable text and adds problem ticks to icons. Every action edits the dom4j tree directly, then
 * marks the editor page dirty and refreshes all editor pages; adding also selects and reveals the
 * new node.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.editors.ScriptNodesLabelProvider;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;
import com.cyderex.ide.units.editors.UnitTypeEditor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class LogicHierarchyPart extends SectionPart {

  private LogicPage editorPage;
  private TreeViewer treeViewer;

  public LogicHierarchyPart(Composite parent, FormToolkit toolkit, LogicPage editorPage) {
    super(parent, toolkit, Section.DESCRIPTION | Section.TITLE_BAR | Section.EXPANDED | Section.TWISTIE);
    this.editorPage = editorPage;

    getSection().setText("Hierarchical Structure");
    Composite client = createClientComposite(getSection(), 1, toolkit);
    treeViewer = new TreeViewer(client, SWT.H_SCROLL | SWT.V_SCROLL | toolkit.getBorderStyle());
    // Expanding two levels makes the root Unit and its script children visible as soon as the
    // input is set.
    treeViewer.setAutoExpandLevel(2);
    Control control = treeViewer.getControl();
    GridData gd = new GridData(GridData.FILL_BOTH);
    control.setLayoutData(gd);

    UnitTypeContentProvider contentProvider = new UnitTypeContentProvider();
    treeViewer.setContentProvider(contentProvider);
    treeViewer.setLabelProvider(new UnitTypeLabelProvider(editorPage.getEditorInput()));
    // The input is the editor's dom4j Document; getElements maps it to its single root element.
    treeViewer.setInput(((UnitTypeEditor) editorPage.getEditor()).getUnitDocument());
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
        @Override
        public void selectionChanged(SelectionChangedEvent e) {
          // Passing the selection to the managed form is what lets the details part switch to the
          // page for the selected element.
          getManagedForm().fireSelectionChanged(LogicHierarchyPart.this, e.getSelection());
        }

    });

    createActions();
    MenuManager popupMenuManager = new MenuManager();
    IMenuListener listener = new IMenuListener() {
        @Override
        public void menuAboutToShow(IMenuManager menuMgr) {
          fillContextMenu(menuMgr);
        }
    };
    popupMenuManager.addMenuListener(listener);
    // The menu is emptied before every showing, so fillContextMenu rebuilds it from the current
    // selection each time.
    popupMenuManager.setRemoveAllWhenShown(true);
    Menu menu = popupMenuManager.createContextMenu(treeViewer.getControl());
    control.setMenu(menu);
  }

  @Override
  public void refresh() {
    super.refresh();
    treeViewer.refresh();
    boolean content = UnitTypeConfigurationHelper.isContent(editorPage.getUnitElement());
    if (!content) {
      treeViewer.setSelection(StructuredSelection.EMPTY);
    }
  }

  private IAction addContextFreeAction;
  private IAction addAutoExpandAction;
  private IAction addHistoryAction;
  private IAction addMultiConditionAction;
  private IAction deleteAction;

  /**
   * The four add actions share the script icon and differ only in the tag name they insert; delete
   * detaches the selected element from its parent.
   */
  private void createActions() {
    addContextFreeAction = new AddScriptElementAction("IsContextFreeUnit", "Add Context Free Script");
    addContextFreeAction.setImageDescriptor(UnitsImages.getDescriptor(UnitsImages.Key.SCRIPT));
    addHistoryAction = new AddScriptElementAction("IsHistoryUnit", "Add History Script");
    addHistoryAction.setImageDescriptor(UnitsImages.getDescriptor(UnitsImages.Key.SCRIPT));
    addMultiConditionAction = new AddScriptElementAction("IsMultiConditionUnit",
        "Add Multi Condition Script");
    addMultiConditionAction.setImageDescriptor(UnitsImages.getDescriptor(UnitsImages.Key.SCRIPT));
    addAutoExpandAction = new AddScriptElementAction("AutoExpand", "Add Auto Expand Script");
    addAutoExpandAction.setImageDescriptor(UnitsImages.getDescriptor(UnitsImages.Key.SCRIPT));
    ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
    deleteAction = new Action("Delete", sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
        @Override
        public void run() {
          // Delete is offered only for a single selected element that is not Unit (see
          // fillContextMenu), so this is that element.
          Element elem = getSingleSelectedElement();
          elem.detach();
          editorPage.setDirty();
          editorPage.refreshEditorPages();
        }

    };
  }

  /**
   * Nothing is shown on a read-only page or without exactly one Element selected. For Unit, each
   * script kind is offered only while Unit has no child of that name: for example, with isContent
   * true and an IsHistoryUnit child already present, the menu offers context free and multi
   * condition, plus auto expand if no AutoExpand child exists. Any other element gets a separator
   * and Delete.
   */
  private void fillContextMenu(IMenuManager menuMgr) {
    if (editorPage.isReadOnly()) {
      return;
    }
    Element elem = getSingleSelectedElement();
    if (elem == null) {
      return;
    }
    String name = elem.getName();
    if (name.equals("Unit")) {
      // The three "Is..." scripts depend on isContent, while AutoExpand is offered regardless.
      boolean content = UnitTypeConfigurationHelper.isContent(editorPage.getUnitElement());
      if (content) {
        if (elem.element("IsContextFreeUnit") == null) {
          menuMgr.add(addContextFreeAction);
        }

        if (elem.element("IsHistoryUnit") == null) {
          menuMgr.add(addHistoryAction);
        }

        if (elem.element("IsMultiConditionUnit") == null) {
          menuMgr.add(addMultiConditionAction);
        }
      }

      if (elem.element("AutoExpand") == null) {
        menuMgr.add(addAutoExpandAction);
      }
    } else {
      menuMgr.add(new Separator());
      menuMgr.add(deleteAction);
    }
  }

  /**
   * Creates a composite with 4-pixel margins and numCols grid columns and makes it the section's
   * client.
   */
  protected final Composite createClientComposite(Section section, int numCols, FormToolkit toolkit) {
    Composite client = toolkit.createComposite(section);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 4;
    layout.marginHeight = 4;
    layout.numColumns = numCols;
    client.setLayout(layout);
    section.setClient(client);
    toolkit.paintBordersFor(client);
    return client;
  }

  protected final void setFillGrabTableLayoutData(Control control, int colspan) {
    TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
    td.colspan = colspan;
    control.setLayoutData(td);
  }

  public TreeViewer getTreeViewer() {
    return treeViewer;
  }

  /**
   * Returns null unless exactly one item is selected and that item is a dom4j Element.
   */
  private Element getSingleSelectedElement() {
    IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
    if (sel.size() != 1) {
      return null;
    }
    if (sel.getFirstElement() instanceof Element) {
      return (Element) sel.getFirstElement();
    }
    return null;
  }

  private void selectAndReveal(Element elem) {
    // Selecting with reveal true fires a selection change, so the details page follows the new
    // element.
    treeViewer.setSelection(new StructuredSelection(elem), true);
    treeViewer.reveal(elem);
  }

  private static final class UnitTypeContentProvider implements ITreeContentProvider {

    /**
     * Tag names shown in the tree; children with any other name are filtered out.
     */
    private static final Set<String> VISIBLE_TAGS;
    static {
      VISIBLE_TAGS = new HashSet<String>();

      VISIBLE_TAGS.add("Unit");
      VISIBLE_TAGS.add("IsContextFreeUnit");
      VISIBLE_TAGS.add("IsHistoryUnit");
      VISIBLE_TAGS.add("IsMultiConditionUnit");
      VISIBLE_TAGS.add("AutoExpand");
    }

    @Override
    public Object[] getChildren(Object obj) {
      if (obj instanceof Element) {
        Element elem = (Element) obj;
        // Works on a copy, since removing from the list returned by elements() would remove the
        // children from the document itself.
        List children = new ArrayList(elem.elements());
        for (Iterator i = children.iterator(); i.hasNext();) {
          Element child = (Element) i.next();
          String name = child.getName();
          if (!VISIBLE_TAGS.contains(name)) {
            i.remove();
          }
        }
        return children.toArray();
      } else {
        // Document
        return new Object[]{
                            ((Document) obj).getRootElement()
        };
      }
    }

    @Override
    public Object getParent(Object obj) {
      if (obj instanceof Element) {
        Element elem = (Element) obj;
        Element parentElem = elem.getParent();
        // The root element has no parent, so it falls back to its Document, matching getChildren,
        // which maps the Document to the root.
        return parentElem != null ? parentElem : elem.getDocument();
      }
      return null;
    }

    @Override
    public boolean hasChildren(Object element) {
      // Runs the full filter, so a node whose children all have tags outside VISIBLE_TAGS shows no
      // expand arrow.
      if (getChildren(element).length > 0) {
        return true;
      }
      return false;
    }

    @Override
    public Object[] getElements(Object inputElement) {
      // For the Document input this yields one top node, the root element.
      return getChildren(inputElement);
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public void dispose() {
    }

  }

  private static final class UnitTypeLabelProvider extends ScriptNodesLabelProvider {
    public UnitTypeLabelProvider(IEditorInput input) {
      // Non-file inputs pass a null file to the label provider superclass.
      super(input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null);
    }

    @Override
    public String getText(Object obj) {
      Element elem = (Element) obj;
      String name = elem.getName();
      if ("Unit".equals(name)) {
        return "Unit";
      } else if ("IsContextFreeUnit".equals(name)) {
        return "Is Context Free";
      } else if ("IsHistoryUnit".equals(name)) {
        return "Is History";
      } else if ("IsMultiConditionUnit".equals(name)) {
        return "Is Multi Condition";
      } else if ("AutoExpand".equals(name)) {
        return "Auto Expand Script";
      }
      // Tags without a readable name are shown as they are.
      return name;
    }

    @Override
    public Image getImage(Object obj) {
      Element elem = (Element) obj;
      String elemName = elem.getName();
      Image image;
      if (elemName.equals("Unit")) {
        image = UnitsImages.get(UnitsImages.Key.UNIT);
      } else {
        image = UnitsImages.get(UnitsImages.Key.SCRIPT);
      }

      // Picks the Unit or script icon, then the inherited decorateWithProblemTicks adds problem
      // overlays for this element.
      return decorateWithProblemTicks(image, elem);
    }

  }

  /**
   * Adds an empty child named elemName under the single selected element.
   */
  protected class AddScriptElementAction extends Action {
    private String elemName;

    public AddScriptElementAction(String elemName, String text) {
      super(text);
      this.elemName = elemName;
    }

    @Override
    public void run() {
      Element parentElem = getSingleSelectedElement();
      Element newElem = DocumentHelper.createElement(elemName);
      // xml:space="preserve" asks XML processors to keep whitespace in the script text exactly as
      // typed.
      newElem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
      // elements() is the live child list, so this appends the new element as the last child in
      // the document itself.
      parentElem.elements().add(newElem);

      editorPage.setDirty();
      editorPage.refreshEditorPages();
      // Selects after the pages are refreshed, so the new node already exists in the tree when it
      // is revealed.
      selectAndReveal(newElem);
    }
  }
}
