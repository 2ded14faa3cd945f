/*
 * Shows the Layout page's master section: five check boxes bound to placement flags on the unit
 * element, and a tree of the unit document's script elements with a context menu to add or delete
 * them. Each check box handler writes its flag through UnitTypeConfigurationHelper and marks the
 * page dirty. refresh() reads the flags back into the boxes and enables the controls from them.
 * The tree's content provider hides every child whose tag is not in a fixed set, and tree
 * selections are passed to the managed form so a details part can follow. Menu actions edit the
 * dom4j tree in place, then mark the page dirty and ask it to refresh all editor pages.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.editors.ScriptNodesLabelProvider;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsImages.Key;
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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

public class LayoutHierarchyPart extends SectionPart {
  /**
   * Owning page; supplies the unit element, the read-only state and the dirty flag, and every edit
   * here goes through it.
   */
  private LayoutPage editorPage;
  private Button unitButton;
  private Button formBasedButton;
  private Button attributesButton;
  private Button fieldsButton;
  private Button linksButton;
  private TreeViewer treeViewer;
  /**
   * Actions are built once in createActions and re-added each time the context menu is rebuilt.
   */
  private IAction addLayoutAttributesAction;
  private IAction addLayoutAttributeItemAction;
  private IAction addLayoutFieldsAction;
  private IAction addLayoutLinksAction;
  private IAction addI18NLabelsAction;
  private IAction addSubmitLinkIdsAction;
  private IAction deleteAction;
  
  public LayoutHierarchyPart(Composite parent, FormToolkit toolkit, LayoutPage editorPage) {
    // Title bar with description and a twistie, starting expanded.
    super(parent, toolkit, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE);
    this.editorPage = editorPage;
    getSection().setText("Hierarchical Structure");
    
    Composite client = createClientComposite(getSection(), 1, toolkit);
    
    unitButton = toolkit.createButton(client, "Can place in grid", SWT.CHECK);
    unitButton.setImage(UnitsImages.get(Key.UNIT));
    unitButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // In read-only mode the click is undone: refresh() resets the box from the value stored on
        // the element.
        if (editorPage.isReadOnly()) {
          refresh();
        } else {
          // The flag is stored as the string "true" or "false".
          UnitTypeConfigurationHelper.setAttribute(editorPage.getUnitElement(), "canPlaceLayoutUnit", Boolean.toString(unitButton.getSelection()));
          editorPage.setDirty();
          // Only this handler refreshes after writing, because the enabled state of the other four
          // boxes and the tree depends on canPlaceLayoutUnit.
          refresh();
        }
      }
    });
    
    formBasedButton = toolkit.createButton(client, "Form based", SWT.CHECK);
    formBasedButton.setImage(UnitsImages.get(Key.FORM));
    formBasedButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (editorPage.isReadOnly()) {
          refresh();        
        } else {        
          UnitTypeConfigurationHelper.setAttribute(editorPage.getUnitElement(), "formBased", Boolean.toString(formBasedButton.getSelection()));
          editorPage.setDirty();
        }
      }
    });
    
    attributesButton = toolkit.createButton(client, "Can place individual layout attributes in grid", SWT.CHECK);
    attributesButton.setImage(UnitsImages.get(Key.LAYOUT_ATTRIBUTE));
    attributesButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (editorPage.isReadOnly()) {
          refresh();
        } else {
          UnitTypeConfigurationHelper.setAttribute(editorPage.getUnitElement(), "canPlaceLayoutAttributes", Boolean.toString(attributesButton.getSelection()));
          editorPage.setDirty();
        }
      }
    });
    
    fieldsButton = toolkit.createButton(client, "Can place individual layout fields in grid", SWT.CHECK);
    fieldsButton.setImage(UnitsImages.get(Key.LAYOUT_FIELD));
    fieldsButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (editorPage.isReadOnly()) {
          refresh();
        } else {
          UnitTypeConfigurationHelper.setAttribute(editorPage.getUnitElement(), "canPlaceLayoutFields", Boolean.toString(fieldsButton.getSelection()));
          editorPage.setDirty();
        }
      }
    });
    
    linksButton = toolkit.createButton(client, "Can place individual layout links in grid", SWT.CHECK);
    linksButton.setImage(UnitsImages.get(Key.LAYOUT_LINK));
    linksButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (editorPage.isReadOnly()) {
          refresh();
        } else {
          UnitTypeConfigurationHelper.setAttribute(editorPage.getUnitElement(), "canPlaceLayoutLinks", Boolean.toString(linksButton.getSelection()));
          editorPage.setDirty();
        }
      }
    });
    
    treeViewer = new TreeViewer(client, SWT.H_SCROLL | SWT.V_SCROLL | toolkit.getBorderStyle());
    // Level 2 opens the input's first level, so the root Unit element shows already expanded with
    // its script children visible.
    treeViewer.setAutoExpandLevel(2);
    Control control = treeViewer.getControl();
   
    GridData gd = new GridData(GridData.FILL_BOTH);
    control.setLayoutData(gd);
    UnitTypeContentProvider contentProvider = new UnitTypeContentProvider();
    treeViewer.setContentProvider(contentProvider);
    treeViewer.setLabelProvider(new UnitTypeLabelProvider(editorPage.getEditorInput()));
    // The input is the dom4j Document; getElements turns it into its single root element.
    treeViewer.setInput(((UnitTypeEditor) editorPage.getEditor()).getUnitDocument());
    
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent e) {
        // Forwarding the selection lets a details part in the same managed form switch to the page
        // for the selected element.
        getManagedForm().fireSelectionChanged(LayoutHierarchyPart.this, e.getSelection());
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
    // selection and read-only state.
    popupMenuManager.setRemoveAllWhenShown(true);
    Menu menu = popupMenuManager.createContextMenu(treeViewer.getControl());
    control.setMenu(menu);
  }
  
  @Override
  public void refresh() {
    super.refresh();
    treeViewer.refresh();
    
    boolean content = UnitTypeConfigurationHelper.isContent(editorPage.getUnitElement());
    // For a unit that is not content, the selection is cleared so no details page stays tied to
    // the disabled tree.
    if (!content) {
      treeViewer.setSelection(StructuredSelection.EMPTY);
    }
    
    boolean canPlaceLayoutUnit = UnitTypeConfigurationHelper.canPlaceLayoutUnit(editorPage.getUnitElement());
    unitButton.setSelection(canPlaceLayoutUnit);
    formBasedButton.setSelection(UnitTypeConfigurationHelper.isFormBased(editorPage.getUnitElement()));
    attributesButton.setSelection(UnitTypeConfigurationHelper.canPlaceLayoutAttributes(editorPage.getUnitElement()));
    fieldsButton.setSelection(UnitTypeConfigurationHelper.canPlaceLayoutFields(editorPage.getUnitElement()));
    linksButton.setSelection(UnitTypeConfigurationHelper.canPlaceLayoutLinks(editorPage.getUnitElement()));
    
    unitButton.setEnabled(content);
    // Example: content true and canPlaceLayoutUnit false leaves only the unit box enabled; the
    // other four boxes and the tree are disabled until that box is checked.
    formBasedButton.setEnabled(canPlaceLayoutUnit && content);
    attributesButton.setEnabled(canPlaceLayoutUnit && content);
    fieldsButton.setEnabled(canPlaceLayoutUnit && content);
    linksButton.setEnabled(canPlaceLayoutUnit && content);
    treeViewer.getTree().setEnabled(canPlaceLayoutUnit && content);
  }

  /**
   * The six add actions differ only in the tag name they create, their menu text and their icon;
   * delete is the one action with its own run().
   */
  private void createActions() {
    addLayoutAttributesAction = new AddScriptElementAction("LayoutAttributes", "Add Layout Attributes Script");
    addLayoutAttributesAction.setImageDescriptor(UnitsImages.getDescriptor(Key.LAYOUT_ATTRIBUTE));
    addLayoutAttributeItemAction = new AddScriptElementAction("LayoutAttributeItem", "Add Layout Attribute Item Script");
    addLayoutAttributeItemAction.setImageDescriptor(UnitsImages.getDescriptor(Key.LAYOUT_ATTRIBUTE));
    addLayoutFieldsAction = new AddScriptElementAction("LayoutFields", "Add Layout Fields Script");
    addLayoutFieldsAction.setImageDescriptor(UnitsImages.getDescriptor(Key.LAYOUT_FIELD));
    addLayoutLinksAction = new AddScriptElementAction("LayoutLinks", "Add Layout Links Script");
    addLayoutLinksAction.setImageDescriptor(UnitsImages.getDescriptor(Key.LAYOUT_LINK));
    addI18NLabelsAction = new AddScriptElementAction("I18NLabels", "Add Localization Keys Script");
    addI18NLabelsAction.setImageDescriptor(UnitsImages.getDescriptor(Key.LOCALE));
    addSubmitLinkIdsAction = new AddScriptElementAction("SubmitLinkIds", "Add Submit Link Identifiers Script");
    addSubmitLinkIdsAction.setImageDescriptor(UnitsImages.getDescriptor(Key.LAYOUT_LINK));
    ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
    // Delete appears in the menu only when a single non-Unit element is selected; detach() removes
    // that element and its whole subtree from the document.
    deleteAction = new Action("Delete", sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
      @Override
      public void run() {
        Element elem = getSingleSelectedElement();
        elem.detach();
        editorPage.setDirty();
        editorPage.refreshEditorPages();
      }
    };
  }

  /**
   * Called on every menu showing. The menu stays empty when the page is read-only or when the
   * selection is not exactly one element.
   */
  private void fillContextMenu(IMenuManager menuMgr) {
    if (editorPage.isReadOnly()) {
      // read only: no menu
      return;
    }
    Element elem = getSingleSelectedElement();
    if (elem == null)
      return;
    String name = elem.getName();
    if (name.equals("Unit")) {
      // Each add action appears only while the Unit has no child with that tag, so the menu never
      // adds a second copy of a script element.
      if (elem.element("LayoutAttributes") == null) {
        menuMgr.add(addLayoutAttributesAction);
      }
      if (elem.element("LayoutAttributeItem") == null) {
        menuMgr.add(addLayoutAttributeItemAction);
      }
      if (elem.element("LayoutFields") == null) {
        menuMgr.add(addLayoutFieldsAction);
      }
      if (elem.element("LayoutLinks") == null) {
        menuMgr.add(addLayoutLinksAction);
      }
      if (elem.element("I18NLabels") == null) {
        menuMgr.add(addI18NLabelsAction);
      }
      // Submit link identifiers are offered only when the unit is also form based.
      if (elem.element("SubmitLinkIds") == null && UnitTypeConfigurationHelper.isFormBased(editorPage.getUnitElement())) {
        menuMgr.add(addSubmitLinkIdsAction);
      }
    } else {
      // Any other element the tree shows gets only Delete.
      menuMgr.add(new Separator());        
      menuMgr.add(deleteAction);
    }
  }

  /**
   * Builds a grid composite with 4-pixel margins and numCols columns, and sets it as the section's
   * body. The constructor passes 1 column, so the check boxes and the tree stack vertically.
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

  /**
   * Applies TableWrapData that fills and grabs space across colspan columns, which matches a
   * parent laid out with TableWrapLayout.
   */
  protected final void setFillGrabTableLayoutData(Control control, int colspan) {
    TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
    td.colspan = colspan;
    control.setLayoutData(td);
  }
  
  public TreeViewer getTreeViewer() {
    return treeViewer;
  }
  
  /**
   * Returns null when the selection is empty, holds more than one item, or is not a dom4j Element.
   */
  private Element getSingleSelectedElement() {
    IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
    if (sel.size() != 1)
      return null;
    if (sel.getFirstElement() instanceof Element) {
      return (Element) sel.getFirstElement();
    } else {
      return null;
    }
  }
  
  private void selectAndReveal(Element elem) {
    // The true flag asks the viewer to reveal the selection; reveal() then scrolls the element
    // into view.
    treeViewer.setSelection(new StructuredSelection(elem), true);
    treeViewer.reveal(elem);
  }

  /**
   * Maps the Document input to its root element, and maps each element to its child elements whose
   * tags appear in VISIBLE_TAGS.
   */
  private static final class UnitTypeContentProvider implements ITreeContentProvider {
    private static final Set<String> VISIBLE_TAGS = new HashSet<String>();
    static {
      VISIBLE_TAGS.add("Unit");
      VISIBLE_TAGS.add("LayoutAttributes");
      VISIBLE_TAGS.add("LayoutAttributeItem");
      VISIBLE_TAGS.add("SubmitLinkIds");
      VISIBLE_TAGS.add("LayoutFields");
      VISIBLE_TAGS.add("LayoutLinks");
      VISIBLE_TAGS.add("I18NLabels");
    }
    
    public Object[] getChildren(Object obj) {
      if (obj instanceof Element) {
        Element elem = (Element) obj;
        // Copying the list is required: dom4j's elements() list is live (AddScriptElementAction
        // attaches through it), so removing from it directly would delete nodes from the document.
        List children = new ArrayList(elem.elements());
        for (Iterator i = children.iterator(); i.hasNext();) {
          Element child = (Element) i.next();
          String name = child.getName();
          if (!VISIBLE_TAGS.contains(name)) {
            i.remove();
          }
        }
        return children.toArray();
      }
      else
        return new Object[] { ((Document) obj).getRootElement() };
    }

    public Object getParent(Object obj) {
      if (obj instanceof Element) {
        Element elem = (Element) obj;
        // The root has no parent element, so its Document is returned instead, matching the
        // viewer's input.
        Element parentElem = elem.getParent();
        if (parentElem != null)
          return parentElem;
        else
          return elem.getDocument();
      }
      else
        return null;
    }

    public boolean hasChildren(Object element) {
      // Builds the full filtered child list just to test whether it is empty.
      if (getChildren(element).length > 0)
        return true;
      else
        return false;
    }

    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
  }

  /**
   * Gives the base label provider the workspace file behind the editor input, or null when the
   * input is not file based.
   */
  private static final class UnitTypeLabelProvider extends ScriptNodesLabelProvider {

    public UnitTypeLabelProvider(IEditorInput input) {
      super(input instanceof IFileEditorInput? ((IFileEditorInput) input).getFile(): null);
    }
    
    @Override
    public String getText(Object obj) {
      Element elem = (Element) obj;
      String name = elem.getName();
      if ("Unit".equals(name)) {
        return "Unit";        
      }
      if ("LayoutAttributes".equals(name)) {
        return "Layout Attributes";
      }
      if ("LayoutAttributeItem".equals(name)) {
        return "Layout Attribute Item";
      }
      if ("LayoutFields".equals(name)) {
        return "Layout Fields";
      }
      if ("LayoutLinks".equals(name)) {
        return "Layout Links";
      }
      if ("I18NLabels".equals(name)) {
        return "Localization Keys";
      }
      if ("SubmitLinkIds".equals(name)) {
        return "Submit Link Identifiers";
      }
      // A tag with no readable label is shown by its raw name.
      return name;
    }

    @Override
    public Image getImage(Object obj) {
      Element elem = (Element) obj;
      String elemName = elem.getName();
      Image image;
      if (elemName.equals("Unit")) {
        image = UnitsImages.get(Key.UNIT);
      } else if (elemName.equals("LayoutAttributes")) {
        image = UnitsImages.get(Key.LAYOUT_ATTRIBUTE);
      } else if (elemName.equals("LayoutAttributeItem")) {
        image = UnitsImages.get(Key.LAYOUT_ATTRIBUTE);
      } else if (elemName.equals("LayoutFields")) {
        image = UnitsImages.get(Key.LAYOUT_FIELD);
      } else if (elemName.equals("LayoutLinks")) {
        image = UnitsImages.get(Key.LAYOUT_LINK);
      } else if (elemName.equals("I18NLabels")) {
        image = UnitsImages.get(Key.LOCALE);
      } else if (elemName.equals("SubmitLinkIds")) {
        image = UnitsImages.get(Key.LAYOUT_LINK);
      } else {
        image = null;
      }
      
      // The icon, which may be null for an unknown tag, is passed with the element to the base
      // class's problem-tick decoration.
      return decorateWithProblemTicks(image, elem);
    }
  }
  
  /**
   * Appends an empty child with the given tag under the single selected element, then selects the
   * new node.
   */
  protected class AddScriptElementAction extends Action {
    private String elemName;

    public AddScriptElementAction(String elemName, String text) {
      super(text);
      this.elemName = elemName;
    }

    @Override
    public void run() {
      Element parentElem = LayoutHierarchyPart.this.getSingleSelectedElement();
      Element newElem = DocumentHelper.createElement(elemName);
      // script section needs xml:space=preserve
      newElem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
      // Adding to the live elements() list attaches the new element to its parent.
      parentElem.elements().add(newElem);
      editorPage.setDirty();
      editorPage.refreshEditorPages();
      // Selection comes after refreshEditorPages so the viewer already contains the new node.
      selectAndReveal(newElem);
    }
  }

}
