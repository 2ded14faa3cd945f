/*
 * Lets the user pick which entity attributes and outgoing relationship roles become new fields of
 * a content unit, and in what order, through a checkable, reorderable list. Each time the page is
 * shown, the list is rebuilt from the entity in the shared wizard map, leaving out items whose
 * normalized names match fields the unit already has. Any check, move, drag or bulk button
 * rewrites the checked elements (in row order) and the preload flag back into that map. The page
 * counts as complete only while at least one row is checked.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public class FieldWizardFieldsPage extends WizardPage {
    
    private IContentUnit unit;
    private CheckboxTableViewer viewer;
    private Table table;
    private Button upButton;
    private Button downButton;
    private Button preloadFieldsCheck;
    private Button selectAllButton;
    private Button deselectAllButton;
    private Button deselectDerivedButton;
    private Button selectAttributesButton;
    private Button deselectRolesButton;
    /**
     * Map shared with the other wizard pages; this page reads "unit", "entity", "elements" and
     * "enableMultipleCardFields", and writes "elements" and "preloadFields".
     */
    private Map wizardContext;

    protected FieldWizardFieldsPage(Map wizardContext) {
        super("FieldsPage");
		this.wizardContext = wizardContext;
		// The unit is read once, at construction, so it must already be in the map; the entity, by
		// contrast, is read each time the page is shown.
		unit = (IContentUnit)this.wizardContext.get("unit");
		setTitle("Attributes and Relationships Selection");
		setDescription("Select the attributes and relationships to edit.");
		// Stays incomplete until updateWizardContext finds a checked row.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topComponent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		topComponent.setLayout(layout);
		SashForm sashComposite = new SashForm(topComponent, SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashComposite.setLayoutData(data);
		viewer = CheckboxTableViewer.newCheckList(
			sashComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);
		table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setLabelProvider(new LabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		// A single fixed-width column, about 80 average characters wide, holds the labels, with
		// headers and grid lines hidden.
		TableColumn tc = new TableColumn(table, SWT.NONE, 0);
		tc.setWidth(convertWidthInCharsToPixels(80));
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				updateMoveButtons(upButton, downButton, table);
			}
		});
		// Every user check toggle republishes the checked list, so the map always mirrors the
		// table.
		viewer.addCheckStateListener(new ICheckStateListener() {
			
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateWizardContext();
			}
		});
		Composite rightPanel = new Composite(topComponent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		rightPanel.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		rightPanel.setLayout(layout);
		upButton = DialogUtils.createButton(rightPanel, "Up");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		upButton.setLayoutData(gd);
		upButton.setEnabled(false);
		downButton = DialogUtils.createButton(rightPanel, "Down");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		downButton.setLayoutData(gd);
		downButton.setEnabled(false);
		DialogUtils.LoopFire.addListener(upButton, new DialogUtils.LoopFire() {
			
			public void run() {
				// Shifts each selected row up by one, scanning top to bottom on a copy of the
				// input. For [A,B,C] with B and C selected, i=1 gives [B,A,C] and i=2 gives
				// [B,C,A], so a contiguous block moves together. The button is disabled when the
				// first row is selected, so index 0 never has to move.
				List elems = (List)viewer.getInput();
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(
					((IStructuredSelection)viewer.getSelection()).toList());
				int n = table.getItemCount();
				for (int i=1; i<n; i++) {
					Object elem = newElems.get(i);
					if (selection.contains(elem)) {
						Object elem2 = newElems.get(i-1);
						newElems.set(i-1, elem);
						newElems.set(i, elem2);
					}
				}
				viewer.setInput(newElems);
				updateMoveButtons(upButton, downButton, table);
				// Row order is part of the result, so the context is rebuilt after every move.
				updateWizardContext();
			}
		});
		DialogUtils.LoopFire.addListener(downButton, new DialogUtils.LoopFire() {
			
			public void run() {
				// Mirror of the up move: it scans from index n-2 down to 0 and swaps each selected
				// row with the row below it. For [A,B,C] with A and B selected, it gives [A,C,B]
				// and then [C,A,B].
				List elems = (List)viewer.getInput();
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(
					((IStructuredSelection)viewer.getSelection()).toList());
				int n = table.getItemCount();
				for (int i=1; i<n; i++) {
					Object elem = newElems.get(n-i-1);
					if (selection.contains(elem)) {
						Object elem2 = newElems.get(n-i);
						newElems.set(n-i, elem);
						newElems.set(n-i-1, elem2);
					}
				}
				viewer.setInput(newElems);
				updateMoveButtons(upButton, downButton, table);
				updateWizardContext();
			}
		});
		StructuredViewerDNDManager.addDNDListener(
			viewer, DND.DROP_MOVE,
			new StructuredViewerDNDManager.DefaultListener() {
				
				@Override
				public void drop(
						Widget targetWidget, ISelection selection,
						StructuredViewer viewer) {
					// The drop reorders the rows first; buttons and context are refreshed
					// afterwards, so that they read the new order.
					super.drop(targetWidget, selection, viewer);
					updateMoveButtons(upButton, downButton, table);
					updateWizardContext();
				}
			});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				updateMoveButtons(upButton, downButton, table);
			}
		});
		selectAllButton = DialogUtils.createButton(rightPanel, "Select All");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		selectAllButton.setLayoutData(gd);
		selectAllButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Checks set directly on TableItems do not go through the check listener, so each
				// bulk button calls updateWizardContext itself.
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].setChecked(true);
				}
				updateWizardContext();
			}
		});
		deselectAllButton = DialogUtils.createButton(rightPanel, "Deselect All");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		deselectAllButton.setLayoutData(gd);
		deselectAllButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].setChecked(false);
				}
				updateWizardContext();
			}
		});
		deselectDerivedButton = DialogUtils.createButton(rightPanel, "Deselect Derived");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		deselectDerivedButton.setLayoutData(gd);
		deselectDerivedButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					// Relies on viewer element i and table item i being the same row.
					IMFElement element = (IMFElement) viewer.getElementAt(i);
					if (DataModelHelper.isDerived(element)) {
						items[i].setChecked(false);
					}
				}
				updateWizardContext();
			}
		});
		selectAttributesButton = DialogUtils.createButton(rightPanel, "Select Attributes");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		selectAttributesButton.setLayoutData(gd);
		selectAttributesButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					if (viewer.getElementAt(i) instanceof IAttribute) {
						items[i].setChecked(true);
					}
				}
				updateWizardContext();
			}
		});
		deselectRolesButton = DialogUtils.createButton(rightPanel, "Select Roles");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		deselectRolesButton.setLayoutData(gd);
		// Despite the field name, this handler checks every relationship-role row and leaves the
		// others as they are.
		deselectRolesButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					if (viewer.getElementAt(i) instanceof IRelationshipRole) {
						items[i].setChecked(true);
					}
				}
				updateWizardContext();
			}
		});
		Composite bottomPanel = new Composite(topComponent, SWT.NONE);
		gd = new GridData(GridData.GRAB_HORIZONTAL);
		gd.horizontalSpan = 2;
		bottomPanel.setLayoutData(gd);
		bottomPanel.setLayout(new GridLayout(2, true));
		preloadFieldsCheck = DialogUtils.createCheckButton(bottomPanel,
				"Mark new fields as preloaded");
		gd = new GridData(GridData.FILL_VERTICAL);
		gd.horizontalSpan = 2;
		gd.heightHint = 20;
		preloadFieldsCheck.setLayoutData(gd);
		preloadFieldsCheck.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				updateWizardContext();
			}
		});
		setControl(topComponent);
		applyFont(topComponent, getFont());
        // Registers a context-help id built from this class's simple name.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(topComponent, "com.cyderex.ide.ui."+this.getClass().getSimpleName());
	}
	
	private void updateMoveButtons(
			Button upButton, Button downButton, Table table) {
		// Up is enabled only when the first row is not selected, and down only when the last row
		// is not. With no selection, both are disabled, which also covers an empty table.
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		if (selection.size()>0) {
			upButton.setEnabled(
				!selection.toList().contains(
					viewer.getElementAt(0)));
			downButton.setEnabled(
				!selection.toList().contains(
					viewer.getElementAt(table.getItemCount()-1)));
		} else {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
	}
	
	private void updateWizardContext() {
		// Collects the checked elements in table order, so the order chosen with up, down or drag
		// is what later pages receive.
		List<IMFElement> elements = new ArrayList<IMFElement>();
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				elements.add((IMFElement) viewer.getElementAt(i));
			}
		}
		wizardContext.put("elements", elements);
		wizardContext.put("preloadFields", preloadFieldsCheck.getSelection());
		setPageComplete(!elements.isEmpty());
	}
	
	private void fillElementsTable() {
		// A previous visit's choices are reused: they keep their order and their checks when the
		// list is rebuilt.
		List<IMFElement> elements = (List<IMFElement>)wizardContext.get("elements");
		if (elements==null) {
			elements = ListUtils.EMPTY_LIST;
		}
		// Normalized names of the unit's existing Field, SelectionField and MultiSelectionField
		// children, used below to hide entity members that already have a field.
		Set<String> attrFields = new HashSet<String>();
		Set<String> role1NFields = new HashSet<String>(); 
		Set<String> roleNNFields = new HashSet<String>();
		for (IMFElement field:unit.selectElements("Field")) {
			attrFields.add(normalize(field.valueOf("@name")));
		}
		for (IMFElement field:unit.selectElements("SelectionField")) {
			role1NFields.add(normalize(field.valueOf("@name")));
		}
		for (IMFElement field:unit.selectElements("MultiSelectionField")) {
			roleNNFields.add(normalize(field.valueOf("@name")));
		}
		List temp = new ArrayList();
		IEntity entity = (IEntity)wizardContext.get("entity");
		List<IAttribute> attributeList = new ArrayList<IAttribute>(); 
		// Attributes come first in the order given by the space-separated ids in @attributeOrder;
		// ids that resolve to nothing are skipped. Any attributes not listed there are then
		// appended in getAllAttributeList order.
		if (!StringUtils.isBlank(entity.valueOf("@attributeOrder"))) {
			String[] ss = StringUtils.split(entity.valueOf("@attributeOrder"), " ");
			for (String attrId:ss) {
				IAttribute attr = (IAttribute) entity.getElementById(attrId);
				if (attr!=null) {
					attributeList.add(attr);
				}
			}
		}
		for (IAttribute attribute:entity.getAllAttributeList()) {
			if (!attributeList.contains(attribute)) {
				attributeList.add(attribute);
			}
		}
		for (IAttribute attribute:attributeList) {
			if (acceptAttribute(attribute, attrFields, role1NFields)) {
				temp.add(attribute);
			}
		}
		List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>();
		for (IRelationshipRole role:DataModelHelper.getAllOutgoingRelationshipRoles(entity)) {
			if (acceptRole(role, role1NFields, roleNNFields)) {
				roles.add(role);
			}
		}
		// Roles are sorted by label, without regard to case, and always follow the attributes.
		Collections.sort(roles, WebMLCaseInsensitiveLabelComparator.INSTANCE);
		temp.addAll(roles);
		List items = new ArrayList();
		// Merges the earlier choice with what is now available. Previously chosen elements that
		// still qualify come first and are taken out of temp; the rest are removed in place from
		// the list held in the map. For example, previous [R1,A2] and temp [A1,A2,R1] give items
		// [R1,A2,A1].
		for (Iterator iter = elements.iterator(); iter.hasNext();) {
			Object elem = iter.next();
			if (temp.contains(elem)) {
				items.add(elem);
				temp.remove(elem);
			} else {
				iter.remove();
			}
		}
		items.addAll(temp);
		if (items.isEmpty()) {
			setMessage("No fields to add has been found for the selected entity.", WARNING);
		} else {
			setMessage(null);
		}
		// The table is cleared before new input, so rows from an earlier visit do not linger.
		table.removeAll();
		viewer.setInput(items);
		TableItem[] tableItems = table.getItems();
		boolean derivedElementsFound = false;
		for (int i=0; i<tableItems.length; i++) {
			IMFElement element = (IMFElement)items.get(i);
			if (DataModelHelper.isDerived(element)) {
				derivedElementsFound = true;
			}
			// Only elements carried over from the earlier choice start checked; newly found ones
			// start unchecked.
			tableItems[i].setChecked(
				elements.contains(element));
		}
		// Deselect Derived is enabled only if at least one listed element is derived.
		deselectDerivedButton.setEnabled(derivedElementsFound);
	}
	
	private boolean acceptAttribute(IAttribute attribute, Set<String> attrFields, Set<String> role1NFields) {
		String attrName = normalize(attribute.valueOf("@name"));
		// An attribute is hidden when a Field or SelectionField with the same normalized name
		// exists, so "first_name" is dropped if a field named "First Name" is already there.
		if (attrFields.contains(attrName)) {
			return false;
		}
		if (role1NFields.contains(attrName)) {
			return false;
		}
		return true;
	}
	
	private boolean acceptRole(IRelationshipRole role, Set<String> role1NFields, Set<String> roleNNFields) {
		String roleName = normalize(role.valueOf("@name"));
		// A role counts as many-valued only when its @maxCard is exactly "N".
		boolean isMany = role.valueOf("@maxCard").equals("N");
		// A single-valued role is hidden if its name matches a SelectionField, and a many-valued
		// role if it matches a MultiSelectionField.
		if ((!isMany && role1NFields.contains(roleName)) || (isMany && roleNNFields.contains(roleName))) {
			return false;
		}
		IEntity targetEntity = DataModelHelper.getTargetEntity(role);
		String entityName = normalize(targetEntity.valueOf("@name"));
		// Next the target entity's name is checked: against MultiSelectionField names when
		// multiple-card fields are enabled and the role is many-valued, otherwise against
		// SelectionField names.
		if (Boolean.TRUE.equals(wizardContext.get("enableMultipleCardFields")) && isMany) {
			return !roleNNFields.contains(entityName);
		}
		return !role1NFields.contains(entityName);
	}
	
	// removes all non-alphanumeric characters and upper-cases the result
	private String normalize(String string) {
		// The non-alphanumeric characters in the input become the split set, so "first_name 2"
		// splits on "_" and " " into first, name and 2. These are joined to "firstname2" and
		// returned as "FIRSTNAME2".
		String sep = CharSetUtils.delete(string, "a-zA-Z0-9");
		String[] words = StringUtils.split(string, sep);
		string = StringUtils.join(words);
		return string.toUpperCase();
	}
	
	public void setVisible(boolean visible) {
		if (visible) {
			// Rebuilt on every show, so a different entity picked on an earlier page is reflected.
			// This is done before super.setVisible, so the list and completion state are ready
			// when the page appears.
			fillElementsTable();
			updateWizardContext();
		}
		super.setVisible(visible);
	}
	
    private static void applyFont(Control control, Font font) {
        if (control instanceof Composite) {
            Control[] children = ((Composite)control).getChildren();
            for (int i = 0; i < children.length; i++) {
                applyFont(children[i], font);
            }
        }
    }
    
    private static class LabelProvider extends AbstractMFElementLabelProvider.Wrapper {
    	
    	// the web model's own label provider is registered once: this one wraps it
    	LabelProvider() {
    		super(WebMLElementLabelProvider.INSTANCE);
    	}

    	public String getText(Object element) {
    		// A role label gets its own and its inverse role's @maxCard appended, for example
    		// "Orders  [N:1]".
    		String text = super.getText(element);
    		if (element instanceof IRelationshipRole) {
    			IRelationshipRole role = (IRelationshipRole)element;
    			text += "  [";
    			text += role.valueOf("@maxCard")+":";
    			text += DataModelHelper.getInverseRole(role).valueOf("@maxCard");
    			text += "]";
    		}
    		return text;
    	}
    }
}
