/*
 * Shows the unit-type XML document as an editable tree inside a form section and lets the user
 * restructure it. The tree gets its items from an inner content provider that hides a fixed set of
 * tags, and a label provider picks each item's text and icon from its element name. Each time the
 * context menu opens, it is rebuilt from the single selected element. It offers add actions that
 * append a pre-filled child element, an Enabled Condition action and a Delete action, and Up and
 * Down buttons reorder siblings. Every change edits the shared dom4j document in place, then marks
 * the editor page dirty and asks it to refresh its pages.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.editors.ScriptNodesLabelProvider;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsImages.Key;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;
import com.cyderex.ide.units.editors.UnitTypeEditor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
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

/**
 * A form part that displays a hierarchical tree viewer for the unit
 * properties.
 */
public class PropertyHierarchyPart extends SectionPart {

  /**
   * Owning page: it answers read-only checks, is marked dirty after each edit and is asked to
   * refresh its pages afterwards.
   */
  private SubElementsPage editorPage;
  /**
   * Reorder controls; they start disabled and only updateButtonsEnabledState enables them, which
   * it never does on a read-only page.
   */
  private Button upButton, downButton;
  private TreeViewer treeViewer;
  /**
   * Context-menu actions, built once in createActions and reused; fillContextMenu decides which of
   * them appear for the selected element's tag name.
   */
  private IAction addAttributePropertyAction;
  private IAction addAttributesPropertyAction;
  private IAction addBooleanPropertyAction;
  private IAction addContentTypePropertyAction;
  private IAction addContextParametersPropertyAction;
  private IAction addDBPropertyAction;
  private IAction addEntityPropertyAction;
  private IAction addEnumPropertyAction;
  private IAction addEnumItemAction;
  private IAction addFilePropertyAction;
  private IAction addFloatPropertyAction;
  private IAction addIntegerPropertyAction;
  private IAction addIsEnabledAction;
  private IAction addJobPropertyAction;
  private IAction addListPropertyAction;
  private IAction addOrderingPropertyAction;
  private IAction addPasswordPropertyAction;
  private IAction addRelationshipRolePropertyAction;
  private IAction addRelationshipRoleChainPropertyAction;
  private IAction addSelectorAction;
  private IAction addSiteViewPropertyAction;
  private IAction addSMTPServerPropertyAction;
  private IAction addSortAttributesPropertyAction;
  private IAction addSubUnitAction;
  private IAction addSubUnitRefAction;
  private IAction addStoreProcedurePropertyAction;
  private IAction addStringPropertyAction;
  private IAction addTextPropertyAction;
  private IAction addTypePropertyAction;
  private IAction addWebServiceProviderPropertyAction;
  private IAction addXSDTypePropertyAction;
  private IAction addServiceDataProviderAction;
  /**
   * Detaches the selected element; fillContextMenu offers it for every element except Unit.
   */
  private IAction deleteAction;

  /**
   * Creates a new instance.
   * @param parent the parent composite
   * @param toolkit the form toolkit
   * @param editorPage the editor page
   */
  public PropertyHierarchyPart(Composite parent, FormToolkit toolkit,
      final SubElementsPage editorPage) {
    super(parent, toolkit, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE);
    this.editorPage = editorPage;

    getSection().setText("Hierarchical Structure");
    // Two columns: the tree fills the first and the Up/Down button column sits in the second.
    Composite client = createClientComposite(getSection(), 2, toolkit);
    treeViewer = new TreeViewer(client, SWT.V_SCROLL | SWT.H_SCROLL
        | toolkit.getBorderStyle());
    // Level 2 expands the root element so its direct children are visible as soon as the input is
    // set.
    treeViewer.setAutoExpandLevel(2);
    Control control = treeViewer.getControl();
    GridData gd = new GridData(GridData.FILL_BOTH);
    control.setLayoutData(gd);
    final UnitTypeContentProvider contentProvider = new UnitTypeContentProvider();
    treeViewer.setContentProvider(contentProvider);
    // The label provider receives the editor input so it can resolve the workspace file for
    // problem decoration.
    treeViewer.setLabelProvider(new UnitTypeLabelProvider(editorPage.getEditorInput()));
    // The input is the editor's unit document; the content provider turns it into a single root
    // element at the top of the tree.
    treeViewer.setInput(((UnitTypeEditor) editorPage.getEditor()).getUnitDocument());
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      
      @Override
      public void selectionChanged(SelectionChangedEvent e) {
        // Forwards every tree selection to the managed form so other parts of the form can follow
        // it.
        getManagedForm().fireSelectionChanged(PropertyHierarchyPart.this, e.getSelection());
      }
    });

    // Build the actions
    createActions();

    // Build the contextual menu
    MenuManager popupMenuManager = new MenuManager();
    IMenuListener listener = new IMenuListener() {
      public void menuAboutToShow(IMenuManager menuMgr) {
        fillContextMenu(menuMgr);
      }
    };
    popupMenuManager.addMenuListener(listener);
    // The menu is emptied before each showing, so fillContextMenu rebuilds it for the current
    // selection instead of piling up entries.
    popupMenuManager.setRemoveAllWhenShown(true);
    Menu menu = popupMenuManager.createContextMenu(control);
    control.setMenu(menu);

    // Build the up/down buttons
    Composite buttonComposite = toolkit.createComposite(client);
    toolkit.paintBordersFor(buttonComposite);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    buttonComposite.setLayout(layout);
    buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
    upButton = toolkit.createButton(buttonComposite, "Up", SWT.NONE);
    upButton.setFont(parent.getFont());
    upButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Both buttons stay disabled until a selection makes a move possible.
    upButton.setEnabled(false);
    downButton = toolkit.createButton(buttonComposite, "Down", SWT.NONE);
    downButton.setFont(parent.getFont());
    downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    downButton.setEnabled(false);
    // A second listener keeps the buttons' enabled state in step with the selection.
    treeViewer.addSelectionChangedListener(
        new ISelectionChangedListener() {
          public void selectionChanged(SelectionChangedEvent event) {
            updateButtonsEnabledState();
          }
        });
    upButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Moves work only on exactly one selected element; an empty or multiple selection does
        // nothing.
        Element elem = getSingleSelectedElement();
        if (elem == null) {
          return;
        }
        Element parentElem = elem.getParent();
        // Neighbours come from the content provider, so only visible siblings count: hidden tags
        // between two visible elements are not treated as neighbours.
        Object[] treeElems = contentProvider.getChildren(parentElem);
        int treeIndex = ArrayUtils.indexOf(treeElems, elem);
        if (treeIndex > 0) {
          Object prevElem = treeElems[treeIndex - 1];
          List<Element> allElems = parentElem.elements();
          // The neighbour's position is looked up in the parent's full child list, because
          // positions in the filtered tree and in the XML differ when hidden tags sit between
          // siblings.
          int index = allElems.indexOf(prevElem);
          if (index >= 0) {
            // The element is detached before being reinserted, so the parent does not hold it
            // twice.
            elem.detach();
            allElems.add(index, elem);
            // The document was changed in place, so the page must be marked dirty and its pages
            // redrawn to show the new order.
            PropertyHierarchyPart.this.editorPage.setDirty();
            PropertyHierarchyPart.this.editorPage.refreshEditorPages();
          }
        }
      }
    });
    downButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Element elem = getSingleSelectedElement();
        if (elem == null) {
          return;
        }
        Element parentElem = elem.getParent();
        Object[] treeElems = contentProvider.getChildren(parentElem);
        int treeIndex = ArrayUtils.indexOf(treeElems, elem);
        // Guards the last visible sibling, which has no next neighbour to move past.
        if (treeIndex < treeElems.length - 1) {
          Object nextElem = treeElems[treeIndex + 1];
          List<Element> allElems = parentElem.elements();
          int index = allElems.indexOf(nextElem);
          if (index >= 0) {
            elem.detach();
            // The insert index is one past the neighbour's index, which was taken before the
            // detach.
            allElems.add(index + 1, elem);
            PropertyHierarchyPart.this.editorPage.setDirty();
            PropertyHierarchyPart.this.editorPage.refreshEditorPages();
          }
        }
      }
    });
  }

  /**
   * Enables Up and Down from the selected element's position among all of its parent's child
   * elements, hidden ones included. For example, with three child elements and the first one
   * selected, index 0 disables Up and enables Down.
   */
  private void updateButtonsEnabledState() {
    // On a read-only page the buttons keep the disabled state set in the constructor.
    if (editorPage.isReadOnly()) {
      return;
    }
    Element elem = getSingleSelectedElement();
    if (elem == null) {
      upButton.setEnabled(false);
      downButton.setEnabled(false);
    } else {
      Element parentElem = elem.getParent();
      // The root element has no parent element, so it can never be moved.
      if (parentElem == null) {
        upButton.setEnabled(false);
        downButton.setEnabled(false);
      } else {
        List<Element> elems = parentElem.elements();
        int index = elems.indexOf(elem);
        upButton.setEnabled(index > 0);
        downButton.setEnabled(index < elems.size() - 1);
      }
    }
  }

  @Override
  public void refresh() {
    // Refreshes the form part, then re-reads the tree from the current document, then re-evaluates
    // the buttons because the selected element's position may have changed.
    super.refresh();
    treeViewer.refresh();
    updateButtonsEnabledState();
  }

  /**
   * Builds one AddSubElementAction per child type, each with the XML tag to create, the menu text
   * and an icon. Its initializeElement sets default attributes before the element is attached, and
   * these become the starting values the user then edits. Actions whose initializeElement does
   * nothing create a bare element.
   */
  private void createActions() {
    addAttributePropertyAction = new AddSubElementAction(
        "AttributeProperty", "Add Attribute Property",
        UnitsImages.getDescriptor(Key.ATTRIBUTE_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "attribute");
        newElem.addAttribute("entityIdExpr", "@entity");
        newElem.addAttribute("includeDerived", "true");
      }
    };
    addAttributesPropertyAction = new AddSubElementAction(
        "AttributesProperty", "Add Attributes Property",
        UnitsImages.getDescriptor(Key.ATTRIBUTES_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "attributes");
        newElem.addAttribute("entityIdExpr", "@entity");
        newElem.addAttribute("includeDerived", "true");
      }
    };
    addBooleanPropertyAction = new AddSubElementAction(
        "BooleanProperty", "Add Boolean Property",
        UnitsImages.getDescriptor(Key.BOOLEAN_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "boolean");
      }
    };
    addContentTypePropertyAction = new AddSubElementAction(
        "ContentTypeProperty", "Add Content Type Property",
        UnitsImages.getDescriptor(Key.CONTENT_TYPE_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "contentType");
        newElem.addAttribute("typeAttributeName", "type");
      }
    };
    addDBPropertyAction = new AddSubElementAction(
        "DBProperty", "Add Database Property",
        UnitsImages.getDescriptor(Key.DB_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "db");
      }
    };
    addEntityPropertyAction = new AddSubElementAction(
        "EntityProperty", "Add Entity Property",
        UnitsImages.getDescriptor(Key.ENTITY_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "entity");
        newElem.addAttribute("includeDerived", "true");
      }
    };
    addEnumPropertyAction = new AddSubElementAction(
        "EnumProperty", "Add Enumeration Property",
        UnitsImages.getDescriptor(Key.ENUM_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "enum");
      }
    };
    addEnumItemAction = new AddSubElementAction(
        "EnumItem", "Add Enumeration Item",
        UnitsImages.getDescriptor(Key.ENUM_ITEM)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("value", "value");
      }
    };
    addFilePropertyAction = new AddSubElementAction(
        "FileProperty", "Add File Property",
        UnitsImages.getDescriptor(Key.FILE_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "file");
      }
    };
    addFloatPropertyAction = new AddSubElementAction(
        "FloatProperty", "Add Float Property",
        UnitsImages.getDescriptor(Key.FLOAT_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "float");
      }
    };
    addContextParametersPropertyAction = new AddSubElementAction(
        "ContextParametersProperty", "Add Context Parameters Property",
        UnitsImages.getDescriptor(Key.CONTEXT_PARAMETERS_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "contextParameters");
        newElem.addAttribute("multiple", "true");
      }
    };
    addIntegerPropertyAction = new AddSubElementAction(
        "IntegerProperty", "Add Integer Property",
        UnitsImages.getDescriptor(Key.INTEGER_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "integer");
      }
    };
    // Enabled conditions start empty; fillContextMenu offers this action under any element whose
    // tag name ends in Property.
    addIsEnabledAction = new AddSubElementAction(
        "IsEnabled", "Add Enabled Condition",
        UnitsImages.getDescriptor(Key.ENABLED)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        // Do nothing
      }
    };
    addJobPropertyAction = new AddSubElementAction(
        "JobProperty", "Add Job Property",
        UnitsImages.getDescriptor(Key.JOB_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "job");
        newElem.addAttribute("type", "all");
      }
    };
    addListPropertyAction = new AddSubElementAction(
        "ListProperty", "Add List Property",
        UnitsImages.getDescriptor(Key.LIST_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("elementName", "Item");
        newElem.addAttribute("attributeName", "value");
      }
    };
    addOrderingPropertyAction = new AddSubElementAction(
        "OrderingProperty", "Add Ordering Property",
        UnitsImages.getDescriptor(Key.ORDERING_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "elements");
        newElem.addAttribute("elementsExpr", "ElementType1|ElementType2");
      }
    };
    addPasswordPropertyAction = new AddSubElementAction(
        "PasswordProperty", "Add Password Property",
        UnitsImages.getDescriptor(Key.PASSWORD_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "password");
      }
    };
    addRelationshipRolePropertyAction = new AddSubElementAction(
        "RelationshipRoleProperty", "Add Relationship Role Property",
        UnitsImages.getDescriptor(Key.REL_ROLE_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "relationship");
        newElem.addAttribute("includeDerived", "true");
      }
    };
    addRelationshipRoleChainPropertyAction = new AddSubElementAction(
        "RelationshipRoleChainProperty", "Add Relationship Role Chain Property",
        UnitsImages.getDescriptor(Key.REL_ROLE_CHAIN_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "relationship");
        newElem.addAttribute("includeDerived", "true");
      }
    };
    addSelectorAction = new AddSubElementAction(
        "Selector", "Add Selector",
        UnitsImages.getDescriptor(Key.SELECTOR)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("elementName", "Selector");
        newElem.addAttribute("entityIdExpr", "../../@entity");
        newElem.addAttribute("defaultPolicy", "true");
      }
    };
    addSiteViewPropertyAction = new AddSubElementAction(
        "SiteViewProperty", "Add Site View Property",
        UnitsImages.getDescriptor(Key.SITE_VIEW_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "siteView");
        newElem.addAttribute("type", "all");
      }
    };
    addSMTPServerPropertyAction = new AddSubElementAction(
        "SMTPServerProperty", "Add SMTP Server Property",
        UnitsImages.getDescriptor(Key.SMTP_SERVER_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "smtpServer");
      }
    };
    addSortAttributesPropertyAction = new AddSubElementAction(
        "SortAttributesProperty", "Add Sort Attributes Property",
        UnitsImages.getDescriptor(Key.SORT_ATTRIBUTES_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("elementName", "SortAttribute");
        newElem.addAttribute("attributeName", "attribute");
        newElem.addAttribute("entityIdExpr", "@entity");
      }
    };
    addStoreProcedurePropertyAction = new AddSubElementAction(
        "StoreProcedureProperty", "Add Store Procedure Property",
        UnitsImages.getDescriptor(Key.STORE_PROCEDURE_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "procedure");
        newElem.addAttribute("databaseIdExpr", "@db");
      }
    };
    addStringPropertyAction = new AddSubElementAction(
        "StringProperty", "Add String Property",
        UnitsImages.getDescriptor(Key.STRING_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "string");
      }
    };
    addSubUnitAction = new AddSubElementAction(
        "SubUnit", "Add Sub-Unit",
        UnitsImages.getDescriptor(Key.SUB_UNIT)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("elementName", "SubUnit");
      }
    };
    addSubUnitRefAction = new AddSubElementAction(
        "SubUnitReference", "Add Sub-Unit Reference",
        UnitsImages.getDescriptor(Key.SUB_UNIT_REF)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        // Do nothing
      }
    };
    addTextPropertyAction = new AddSubElementAction(
        "TextProperty", "Add Text Property",
        UnitsImages.getDescriptor(Key.TEXT_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("elementName", "Text");
      }
    };
    addTypePropertyAction = new AddSubElementAction(
        "TypeProperty", "Add Type Property",
        UnitsImages.getDescriptor(Key.TYPE_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("typeAttributeName", "type");
        newElem.addAttribute("subTypeAttributeName", "subType");
      }
    };
    addWebServiceProviderPropertyAction = new AddSubElementAction(
        "WebServiceProviderProperty", "Add Web Service Provider Property",
        UnitsImages.getDescriptor(Key.WEB_SERVICE_PROVIDER_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "webServiceProvider");
      }
    };
    addXSDTypePropertyAction = new AddSubElementAction(
        "XSDTypeProperty", "Add XSD Type Property",
        UnitsImages.getDescriptor(Key.XSD_TYPE)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        newElem.addAttribute("attributeName", "xsdType");
        newElem.addAttribute("schemaExpr", "@schemaFile");
      }
    };
    addServiceDataProviderAction = new AddSubElementAction(
        "ServiceDataProvider", "Add Service Data Provider",
        UnitsImages.getDescriptor(Key.SERVICE_DATA_PROVIDER)) {
      protected void initializeElement(Element newElem, Element parentElem) {
        // Do nothing
      }
    };
    // Delete uses the workbench's shared delete icon.
    ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
    deleteAction = new Action(
        "Delete",
        sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
      public void run() {
        Element elem = getSingleSelectedElement();
        // Detaching removes the element and its whole subtree from the document; the action relies
        // on fillContextMenu only showing it when exactly one element is selected.
        elem.detach();
        editorPage.setDirty();
        editorPage.refreshEditorPages();
      }
    };
  }

  /**
   * Chooses menu entries by the tag name of the single selected element. Unit, SubUnit and
   * Selector get every property type plus Selector and Sub-Unit. SubUnit and Selector also get
   * Sub-Unit Reference, while Unit gets Service Data Provider instead. ServiceDataProvider offers
   * only Boolean, String and Enumeration properties, and EnumProperty offers Enumeration Item.
   */
  private void fillContextMenu(IMenuManager menuMgr) {
    // Read-only pages and empty or multiple selections get an empty menu, so no action can run
    // without a single target element.
    if (editorPage.isReadOnly()) {
      return;
    }
    Element elem = getSingleSelectedElement();
    if (elem == null) {
      return;
    }
    String name = elem.getName();
    if (name.equals("Unit")
        || name.equals("SubUnit")
        || name.equals("Selector")) {
      menuMgr.add(addAttributePropertyAction);
      menuMgr.add(addAttributesPropertyAction);
      menuMgr.add(addBooleanPropertyAction);
      menuMgr.add(addContentTypePropertyAction);
      menuMgr.add(addContextParametersPropertyAction);
      menuMgr.add(addDBPropertyAction);
      menuMgr.add(addEntityPropertyAction);
      menuMgr.add(addEnumPropertyAction);
      menuMgr.add(addFilePropertyAction);
      menuMgr.add(addFloatPropertyAction);
      menuMgr.add(addIntegerPropertyAction);
      menuMgr.add(addJobPropertyAction);
      menuMgr.add(addListPropertyAction);
      menuMgr.add(addOrderingPropertyAction);
      menuMgr.add(addPasswordPropertyAction);
      menuMgr.add(addRelationshipRolePropertyAction);
      menuMgr.add(addRelationshipRoleChainPropertyAction);
      menuMgr.add(addSiteViewPropertyAction);
      menuMgr.add(addSMTPServerPropertyAction);
      menuMgr.add(addSortAttributesPropertyAction);
      menuMgr.add(addStoreProcedurePropertyAction);
      menuMgr.add(addStringPropertyAction);
      menuMgr.add(addTextPropertyAction);
      menuMgr.add(addTypePropertyAction);
      menuMgr.add(addWebServiceProviderPropertyAction);
      menuMgr.add(addXSDTypePropertyAction);
      menuMgr.add(new Separator());
      menuMgr.add(addSelectorAction);
      menuMgr.add(addSubUnitAction);
      if (!name.equals("Unit")) {
        menuMgr.add(addSubUnitRefAction);
      } else {
        menuMgr.add(new Separator());
        menuMgr.add(addServiceDataProviderAction);
      }
    } else if (name.equals("ServiceDataProvider")) {
      menuMgr.add(addBooleanPropertyAction);
      menuMgr.add(addStringPropertyAction);
      menuMgr.add(addEnumPropertyAction);
    } else if ("EnumProperty".equals(name)) {
      menuMgr.add(addEnumItemAction);
    }
    // Checked apart from the branches above, so EnumProperty gets both Enumeration Item and
    // Enabled Condition, while Unit, SubUnit and Selector get neither.
    if (name.endsWith("Property")) {
      menuMgr.add(addIsEnabledAction);
    }
    // Unit cannot be deleted; every other element can. For example, a selected Selector's menu
    // ends with Sub-Unit Reference, a separator and Delete.
    if (!name.equals("Unit")) {
      menuMgr.add(new Separator());
      menuMgr.add(deleteAction);
    }
  }

  /**
   * Returns the selected element only when exactly one item is selected and it is a dom4j Element;
   * otherwise it returns null, which callers treat as no target.
   */
  private Element getSingleSelectedElement() {
    IStructuredSelection sel =
        (IStructuredSelection) treeViewer.getSelection();
    if (sel.size() != 1) {
      return null;
    }
    if (sel.getFirstElement() instanceof Element) {
      return (Element) sel.getFirstElement();
    }
    return null;
  }

  /**
   * Selects the element and scrolls it into view; callers run it after a refresh so the viewer
   * already holds an item for the element.
   */
  private void selectAndReveal(Element elem) {
    treeViewer.setSelection(new StructuredSelection(elem), true);
    treeViewer.reveal(elem);
  }

  
  /**
   * Creates the section body with a grid of numCols columns and 4-pixel margins, installs it as
   * the section's client and paints toolkit borders for its children.
   */
  protected final Composite createClientComposite(Section section,
      int numCols, FormToolkit toolkit) {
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
   * Gives the control TableWrapData that fills and grabs space across colspan columns; it only
   * takes effect in a parent using a TableWrapLayout.
   */
  protected final void setFillGrabTableLayoutData(Control control,
      int colspan) {
    TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
    td.colspan = colspan;
    control.setLayoutData(td);
  }

  /**
   * Maps the dom4j document onto the tree. A Document yields its root element, and an Element
   * yields its child elements minus those whose tag is in HIDDEN_TAGS. Only element children are
   * listed, so attributes and text never appear as tree items.
   */
  private static final class UnitTypeContentProvider implements ITreeContentProvider {
    /**
     * Tags left out of the tree. These children stay in the document, and the button code's
     * lookups in the full child list still see them.
     */
    private static final Set<String> HIDDEN_TAGS = new HashSet<String>();
    static {
      HIDDEN_TAGS.add("AutoExpand");
      HIDDEN_TAGS.add("BeanDescription");
      HIDDEN_TAGS.add("Description");
      HIDDEN_TAGS.add("ExpandLayoutAttributes");
      HIDDEN_TAGS.add("ExpandLayoutFields");
      HIDDEN_TAGS.add("ExpandLayoutLinks");
      HIDDEN_TAGS.add("ExpandLayoutUnit");
      HIDDEN_TAGS.add("I18NLabels");
      HIDDEN_TAGS.add("InputDescription");
      HIDDEN_TAGS.add("IsContextFreeUnit");
      HIDDEN_TAGS.add("IsHistoryUnit");
      HIDDEN_TAGS.add("IsMultiConditionUnit");
      HIDDEN_TAGS.add("LayoutAttributes");
      HIDDEN_TAGS.add("LayoutAttributeItem");
      HIDDEN_TAGS.add("SubmitLinkIds");
      HIDDEN_TAGS.add("LayoutFields");
      HIDDEN_TAGS.add("LayoutLinks");
      HIDDEN_TAGS.add("KOLinkCodes");
      HIDDEN_TAGS.add("OutputDescription");
      HIDDEN_TAGS.add("OKLinkCodes");
    }
    public void dispose() {
      // Do nothing
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      // Do nothing
    }

    public Object[] getChildren(Object obj) {
      if (obj instanceof Element) {
        Element elem = (Element) obj;
        // The child list is copied, so removing hidden tags leaves the document untouched. For
        // example, children Description, StringProperty and IsEnabled give StringProperty and
        // IsEnabled.
        List<Element> children = new ArrayList<Element>(elem.elements());
        Iterator<Element> i = children.iterator();
        while (i.hasNext()) {
          Element child = i.next();
          String name = child.getName();
          if (HIDDEN_TAGS.contains(name)) {
            i.remove();
          }
        }
        return children.toArray();
      } else {
        // Any non-Element is taken to be the Document input.
        return new Object[] { ((Document) obj).getRootElement() };
      }
    }

    public Object getParent(Object obj) {
      if (obj instanceof Element) {
        Element elem = (Element) obj;
        Element parentElem = elem.getParent();
        if (parentElem != null) {
          return parentElem;
        } else {
          // The root element's parent is its Document, which matches getChildren returning the
          // root for the Document.
          return elem.getDocument();
        }
      }
      return null;
    }

    public boolean hasChildren(Object element) {
      // Works from the filtered children, so an element whose only children are hidden shows no
      // expand arrow.
      if (getChildren(element).length > 0) {
        return true;
      }
      return false;
    }

    public Object[] getElements(Object inputElement) {
      // Top-level items are the input Document's children, that is, its single root element.
      return getChildren(inputElement);
    }
  }

  private static final class UnitTypeLabelProvider extends ScriptNodesLabelProvider {
    public UnitTypeLabelProvider(IEditorInput input) {
      // Passes the workspace file only for file-based editor inputs; any other input gives null.
      super(input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null);
    }

    public String getText(Object obj) {
      // Casts without a check because the content provider only yields elements.
      Element elem = (Element) obj;
      String name = elem.getName();
      if ("Unit".equals(name)) {
        return "Unit";
      } else if ("IsEnabled".equals(name)) {
        return "Enabled Condition";
      } else if ("ServiceDataProvider".equals(name)) {
        // Reads the type attribute through an XPath expression; for example, type "rest" shows as
        // "ServiceDataProvider [rest]".
        return new StringBuilder("ServiceDataProvider [").append(elem.valueOf("@type")).append("]").toString();
      } else if ("SubUnit".equals(name)
          || "Selector".equals(name)) {
        return UnitTypeConfigurationHelper.getNormalizedLabel(elem,
            UnitTypeConfigurationHelper.getAttribute(elem, "elementName"));
      } else if ("SubUnitReference".equals(name)) {
        String text = UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", "elementName");
        // An empty normalized label falls back to a fixed text so the node is never blank.
        if (text.equals("")) {
          return "Sub Unit Ref";
        }
        return text;
      } else if (IUnitProperty.KNOWN_ELEMENTS.contains(name)) {
        if (name.equals("SortAttributesProperty")
            || name.equals("ListProperty")
            || name.equals("TextProperty")) {
          return UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", "elementName");
        } else if (name.equals("TypeProperty")) {
          return UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", "typeAttributeName");
        } else {
          return UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", "attributeName");
        }
      } else if (name.equals("EnumItem")) {
        return UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", "value");
      } else {
        // Tags not matched above show their raw tag name.
        return name;
      }
    }

    /**
     * Chooses a fixed icon for structural tags and looks up property icons by tag name. It then
     * passes the icon and the element to the inherited decorateWithProblemTicks.
     */
    public Image getImage(Object obj) {
      Element elem = (Element) obj;
      final Image image;
      String elemName = elem.getName();
      if (elemName.equals("Unit")) {
        image = UnitsImages.get(Key.UNIT);
      } else if (elemName.equals("ServiceDataProvider")) {
        image = UnitsImages.get(Key.SERVICE_DATA_PROVIDER);
      } else if (elemName.equals("Selector")) {
        image = UnitsImages.get(Key.SELECTOR);
      } else if (elemName.equals("SubUnit")) {
        image = UnitsImages.get(Key.SUB_UNIT);
      } else if (elemName.equals("SubUnitReference")) {
        image = UnitsImages.get(Key.SUB_UNIT_REF);
      } else if (elemName.equals("IsEnabled")) {
        image = UnitsImages.get(Key.ENABLED);
      } else if (elemName.equals("EnumItem")) {
        image = UnitsImages.get(Key.ENUM_ITEM);
      } else {
        image = UnitsImages.getByUnitPropertyType(elemName);
      }
      return decorateWithProblemTicks(image, elem);
    }
  }
  
  /**
   * Menu action that appends a new child element to the selected element; subclasses supply
   * default attributes through initializeElement.
   */
  protected abstract class AddSubElementAction extends Action {
    /**
     * Tag name of the element this action creates.
     */
    private String elemName;

    public AddSubElementAction(String elemName, String text, ImageDescriptor descr) {
      super(text, descr);
      this.elemName = elemName;
    }

    public void run() {
      // The selected element becomes the parent; the menu only shows this action while exactly one
      // element is selected.
      Element parentElem = getSingleSelectedElement();
      // The new element is created detached and initialised before it is attached to the parent.
      Element newElem = DocumentHelper.createElement(elemName);
      initializeElement(newElem, parentElem);
      // Appended as the last child, so it appears after its visible siblings.
      parentElem.elements().add(newElem);
      editorPage.setDirty();
      editorPage.refreshEditorPages();
      // Selection comes after the page refresh so the viewer already has an item for the new
      // element. Through the selection listeners it also updates the buttons and notifies the
      // form.
      selectAndReveal(newElem);
    }

    /**
     * Sets default attributes on the new, still detached element; the parent element is passed
     * along as well.
     */
    protected abstract void initializeElement(Element newElem, Element parentElem);
  }

  /**
   * Exposes the tree viewer to code outside this part.
   */
  public TreeViewer getTreeViewer() {
    return treeViewer;
  }
}
