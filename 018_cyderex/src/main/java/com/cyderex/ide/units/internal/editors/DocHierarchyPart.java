/*
 * Shows the unit's dom4j document as a tree inside a form section, hiding configuration tags, and
 * lets the user add or delete description elements from a context menu and reorder siblings with
 * Up and Down buttons. The tree's input is the editor's unit Document, which the content provider
 * maps to its root element and then to each element's non-hidden children. Every edit changes the
 * shared dom4j tree in place and then calls setDirty and refreshEditorPages on the owning page.
 * Each tree selection is forwarded to the managed form so a details part can follow it, and it
 * also recomputes whether Up and Down are enabled.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.UnitsImages;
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
import org.dom4j.Namespace;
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
import org.eclipse.jface.viewers.LabelProvider;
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
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class DocHierarchyPart extends SectionPart {
    /**
     * Owning page, consulted for the read-only flag and used to mark the document dirty and
     * refresh the editor after each edit.
     */
    private DocPage editorPage;
    private TreeViewer treeViewer;
    private IAction addInputDescriptionAction;
    private IAction addBeanDescriptionAction;
    private IAction addOutputDescriptionAction;
    private IAction deleteAction;
    private Button upButton;
    private Button downButton;

    public DocHierarchyPart(Composite parent, FormToolkit toolkit, DocPage editorPage) {
        // TWISTIE makes the section collapsible, and EXPANDED makes it start open.
        super(parent, toolkit, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE);
        this.editorPage = editorPage;        
        getSection().setText("Hierarchical Structure");
        
        // Two columns: the tree fills the first and the Up/Down button column sits in the second.
        Composite client = createClientComposite(getSection(), 2, toolkit);
        treeViewer = new TreeViewer(client, SWT.V_SCROLL
                | SWT.H_SCROLL | toolkit.getBorderStyle());
        // The root element is the single top-level node, so level 2 opens it and shows its visible
        // children at once.
        treeViewer.setAutoExpandLevel(2);
        Control control = treeViewer.getControl();
        GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL
                | GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL);
        control.setLayoutData(gd);

        UnitTypeContentProvider contentProvider = new UnitTypeContentProvider();
        treeViewer.setContentProvider(contentProvider);
        treeViewer.setLabelProvider(new UnitTypeLabelProvider());
        // The input is the whole Document rather than an element; getElements turns it into the
        // root element.
        treeViewer.setInput(((UnitTypeEditor) editorPage.getEditor()).getUnitDocument());

        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
            public void selectionChanged(SelectionChangedEvent e) {
                // Publishing the selection on the managed form lets the master-details block's
                // details part switch to the page for the selected element.
                getManagedForm().fireSelectionChanged(DocHierarchyPart.this, e.getSelection());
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
        // The menu is emptied before each showing and rebuilt by fillContextMenu, so its entries
        // always match the current selection and read-only state.
        popupMenuManager.setRemoveAllWhenShown(true);
        Menu menu = popupMenuManager.createContextMenu(treeViewer.getControl());
        control.setMenu(menu);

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
        // Both buttons start disabled, and updateButtonsEnabledState never changes them on a
        // read-only page.
        upButton.setEnabled(false);
        downButton = toolkit.createButton(buttonComposite, "Down", SWT.NONE);
        downButton.setFont(parent.getFont());
        downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        downButton.setEnabled(false);
        
        // This second listener keeps the button state in step with every selection change,
        // including selections made in code by selectAndReveal.
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateButtonsEnabledState();
            }
        });

        upButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The move works on visible positions, because hidden tags can sit between visible
                // siblings. Example: real children [A, Description, B] show as [A, B]; moving B up
                // finds A as the previous visible item and puts B directly before A, giving [B, A,
                // Description].
                Element elem = getSingleSelectedElement();
                if (elem == null) {
                    return;
                }
                // The root element has no parent, but the buttons are disabled while the root is
                // selected.
                Element parentElem = elem.getParent();
                Object[] treeElems = contentProvider.getChildren(parentElem);
                int treeIndex = ArrayUtils.indexOf(treeElems, elem);
                if (treeIndex > 0) {
                    Object prevElem = treeElems[treeIndex - 1];
                    // dom4j backs this list with the parent element, so inserting into it changes
                    // the document itself.
                    List allElems = parentElem.elements();
                    int index = allElems.indexOf(prevElem);
                    if (index >= 0) {
                        // Detaching first keeps the element from being in the parent twice after
                        // the insert.
                        elem.detach();
                        allElems.add(index, elem);
                        editorPage.setDirty();
                        editorPage.refreshEditorPages();
                        updateButtonsEnabledState();
                    }
                }
            }
        });
        downButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Element elem = getSingleSelectedElement();
                if (elem == null) {
                    return;
                }
                Element parentElem = elem.getParent();
                
                // This mirrors Up: the element goes directly after the next visible sibling and
                // skips any hidden elements between them.
                Object[] treeElems = contentProvider.getChildren(parentElem);
                int treeIndex = ArrayUtils.indexOf(treeElems, elem);
                // The last visible child has no next visible sibling, so nothing moves.
                if (treeIndex < treeElems.length - 1) {
                    Object nextElem = treeElems[treeIndex + 1];
                    List allElems = parentElem.elements();
                    int index = allElems.indexOf(nextElem);
                    if (index >= 0) {
                        elem.detach();
                        allElems.add(index + 1, elem);
                        editorPage.setDirty();
                        editorPage.refreshEditorPages();
                        updateButtonsEnabledState();
                    }
                }
            }
        });
    }
    
    /**
     * Enables Up when the selected element is not the first child element of its parent, and Down
     * when it is not the last. The count covers all real child elements, including hidden ones.
     * Nothing is selected, a multi-selection or the root element disables both buttons.
     */
    private void updateButtonsEnabledState() {
        if (editorPage.isReadOnly()) {
            return;
        }
        Element elem = getSingleSelectedElement();
        if (elem == null) {
            upButton.setEnabled(false);
            downButton.setEnabled(false);
        } else {
            Element parentElem = elem.getParent();
            if (parentElem == null) {
                upButton.setEnabled(false);
                downButton.setEnabled(false);
            } else {
                List elems = parentElem.elements();
                int index = elems.indexOf(elem);
                upButton.setEnabled(index > 0);
                downButton.setEnabled(index < elems.size() - 1);
            }
        }
    }
   
    /**
     * The managed form calls this once the part has been marked stale, as DocPage.refresh does; it
     * re-reads the tree from the live document and recomputes the buttons.
     */
    @Override
    public void refresh() {
    	super.refresh();
        treeViewer.refresh();
        updateButtonsEnabledState();
    }
    
    /**
     * The three add actions differ only in the element name they create, their label and their
     * icon. Delete removes whatever single element is selected.
     */
    private void createActions() {
        ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
        addInputDescriptionAction = new AddDescriptionAction("InputDescription",
                "Add Input Description", UnitsImages.getDescriptor(UnitsImages.Key.INPUT_DESCRIPTION));
        addOutputDescriptionAction = new AddDescriptionAction("OutputDescription",
                "Add Output Description", UnitsImages.getDescriptor(UnitsImages.Key.OUTPUT_DESCRIPTION));
        addBeanDescriptionAction = new AddDescriptionAction("BeanDescription",  
                "Add Bean Description", sharedImages.getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
        deleteAction = new Action("Delete", sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)){
            @Override
            public void run() {
                Element elem = getSingleSelectedElement();
                // The context menu offers Delete only while exactly one description element is
                // selected, so elem is set when the action runs from there.
                elem.detach();
                editorPage.setDirty();
                editorPage.refreshEditorPages();
            }
        };
    }    

    /**
     * A Unit element gets the add entries; Bean Description is offered only while the unit has no
     * BeanDescription child, so at most one is added this way, while input and output descriptions
     * can repeat. Description elements get Delete, and any other element, or a read-only page,
     * gets an empty menu.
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
            menuMgr.add(addInputDescriptionAction);
            menuMgr.add(addOutputDescriptionAction);
            if (elem.element("BeanDescription") == null) {
                menuMgr.add(addBeanDescriptionAction);
            }
        } else if (name.equals("InputDescription") || name.equals("OutputDescription") || name.equals("BeanDescription")) {
            menuMgr.add(new Separator());
            menuMgr.add(deleteAction);
        }
    }

    /**
     * Creates a padded grid composite with numCols columns and installs it as the section's
     * client, so it expands and collapses with the section.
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

    protected final void setFillGrabTableLayoutData(Control control, int colspan) {
        TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
        td.colspan = colspan;
        control.setLayoutData(td);
    }
    
    /**
     * Lets the master-details block pass the same viewer to the details pages it creates.
     */
    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    /**
     * Adds one element of the given tag name under the selected element; fillContextMenu offers
     * these actions only while a Unit is selected.
     */
    protected class AddDescriptionAction extends Action {
        private String elemName;
        public AddDescriptionAction(String elemName, String text, ImageDescriptor imageDescriptor) {
            super(text, imageDescriptor);
            this.elemName = elemName;
        }
        @Override
        public void run() {
            Element parentElem  = getSingleSelectedElement();
            Element newElem = DocumentHelper.createElement(elemName);
            // The standard xml:space="preserve" attribute marks the new element's text whitespace
            // as significant.
            newElem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
            // The new element is appended as the last child of the Unit through the backed list.
            parentElem.elements().add(newElem);
            editorPage.setDirty();
            editorPage.refreshEditorPages();
            // Selecting the new element fires the selection listeners, so its details page opens
            // and the buttons update.
            selectAndReveal(newElem);
        }
    }

    private static final class UnitTypeContentProvider implements ITreeContentProvider {
        /**
         * Elements with these tag names, and everything under them, are left out of the tree but
         * remain in the document.
         */
        private static final Set<String> HIDDEN_TAGS = new HashSet<String>();
        static {
            HIDDEN_TAGS.add("AutoExpand");
            HIDDEN_TAGS.add("Description");
            HIDDEN_TAGS.add("EnumItem");
            HIDDEN_TAGS.add("ExpandLayoutAttributes");
            HIDDEN_TAGS.add("ExpandLayoutFields");
            HIDDEN_TAGS.add("ExpandLayoutLinks");
            HIDDEN_TAGS.add("ExpandLayoutUnit");            
            HIDDEN_TAGS.add("I18NLabels");
            HIDDEN_TAGS.add("IsContextFreeUnit");
            HIDDEN_TAGS.add("IsEnabled");
            HIDDEN_TAGS.add("IsHistoryUnit");
            HIDDEN_TAGS.add("IsMultiConditionUnit");
            HIDDEN_TAGS.add("LayoutAttributes");
            HIDDEN_TAGS.add("LayoutAttributeItem");
            HIDDEN_TAGS.add("SubmitLinkIds");
            HIDDEN_TAGS.add("LayoutFields");
            HIDDEN_TAGS.add("LayoutLinks");
            HIDDEN_TAGS.add("KOLinkCodes");
            HIDDEN_TAGS.add("OKLinkCodes");
        }
        public UnitTypeContentProvider() {
        }
        @Override
        public Object[] getChildren(Object obj) {
            if (obj instanceof Element) {
                Element elem = (Element) obj;
                // The list is copied before filtering so that removing hidden tags never touches
                // the document's own child list.
                List children = new ArrayList(elem.elements());
                Iterator i = children.iterator();
                while (i.hasNext()) {
                    Element child = (Element) i.next();
                    String name = child.getName();
                    if (HIDDEN_TAGS.contains(name)) {
                        i.remove();
                    }
                }
                return children.toArray();
            } else {
                // Any input that is not an Element is taken to be the Document, whose only tree
                // child is its root element.
                return new Object[] { ((Document) obj).getRootElement() };
            }
        }

        @Override
        public Object getParent(Object obj) {
            if (obj instanceof Element) {
                Element elem = (Element) obj;
                Element parentElem = elem.getParent();
                if (parentElem != null) {
                    return parentElem;
                } else {
                    return elem.getDocument();
                }
            }
            return null;
        }
        
        @Override
        public boolean hasChildren(Object element) {
            // Uses the filtered children, so an element whose children are all hidden shows no
            // expand arrow.
            if (this.getChildren(element).length > 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    private static final class UnitTypeLabelProvider extends LabelProvider {
        public UnitTypeLabelProvider() {
        }
        @Override
        public String getText(Object obj) {
            Element elem = (Element) obj;
            String name = elem.getName();
            if ("Unit".equals(name)) {
                return "Unit";
            } else if ("IsEnabled".equals(name)) {
                return "Enabled Condition";
            } else if ("ServiceDataProvider".equals(name)) {
                return "ServiceDataProvider [" + elem.valueOf("@type") + "]";
            } else if ("SubUnit".equals(name)
                    || "Selector".equals(name)) {
                return UnitTypeConfigurationHelper.getNormalizedLabel(elem,
                        UnitTypeConfigurationHelper.getAttribute(elem, "elementName"));
            } else if ("SubUnitReference".equals(name)) {
                String text = UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", "elementName");
                // An empty normalized label falls back to the generic text "Sub Unit Ref".
                if (text.equals("")) {
                    return "Sub Unit Ref";
                }
                return text;
            } else if (IUnitProperty.KNOWN_ELEMENTS.contains(name)) {
                // These three property kinds fall back to elementName; every other known property
                // falls back to attributeName.
                if (name.equals("SortAttributesProperty") || name.equals("ListProperty") || name.equals("TextProperty")) {
                    return UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", "elementName");
                } else {
                    return UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", "attributeName");
                }
            } else if (name.equals("EnumItem")) {
                return UnitTypeConfigurationHelper.getNormalizedAttribute(elem, "label", "value");
            }
            return name;
        }

        @Override
        public Image getImage(Object obj) {
            Element elem = (Element) obj;
            String elemName = elem.getName();
            if (elemName.equals("Unit")){
                return UnitsImages.get(UnitsImages.Key.UNIT);
            } else if (elemName.equals("ServiceDataProvider")) {
                return UnitsImages.get(UnitsImages.Key.SERVICE_DATA_PROVIDER);
            } else if (elemName.equals("Selector")) {
                return UnitsImages.get(UnitsImages.Key.SELECTOR);
            } else if (elemName.equals("SubUnit")) {
                return UnitsImages.get(UnitsImages.Key.SUB_UNIT);
            } else if (elemName.equals("SubUnitReference")) {
                return UnitsImages.get(UnitsImages.Key.SUB_UNIT_REF);
            } else if (elemName.equals("IsEnabled")) {
                return UnitsImages.get(UnitsImages.Key.ENABLED);
            } else if (elemName.equals("EnumItem")) {
                return UnitsImages.get(UnitsImages.Key.ENUM_ITEM);
            } else if (elemName.equals("InputDescription")) {
                return UnitsImages.get(UnitsImages.Key.INPUT_DESCRIPTION);
            } else if (elemName.equals("OutputDescription")) {
                return UnitsImages.get(UnitsImages.Key.OUTPUT_DESCRIPTION);
            } else if (elemName.equals("BeanDescription")) {
                return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
            }
            return UnitsImages.getByUnitPropertyType(elemName);
        }
    }
    
   
    /**
     * Returns null for an empty selection, a multi-selection or a non-Element item, and callers
     * treat null as nothing to act on.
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
        // Selecting with reveal true and then revealing ensures the new item is expanded into view
        // even under a collapsed parent.
        treeViewer.setSelection(new StructuredSelection(elem), true);
        treeViewer.reveal(elem);
    }    

}
