/*
 * Lets the user view, add, edit and remove named variables on a workbench preference page. It
 * works on an in-memory map and writes that map back through WRVariablesUtils.storeVariables on OK
 * or Apply. createContents builds a group holding a two-column table viewer and three buttons.
 * Each button handler changes the map, rebuilds the table input from the map's entries, and then
 * re-derives which buttons are enabled from the current selection. Table selection changes also
 * drive refreshButtons, which asks WRVariablesUtils whether the selected variable is read-only or
 * predefined.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.dialogs.EditVariableDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class VariablesPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	private TableViewer tableViewer;
	private Map<String, String> vars;
	private Button removeButton;
	private Button editButton;
	private Button addButton;

	public VariablesPreferencePage() {
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
		// The page edits this sorted copy, not the stored variables, so rows list by name and
		// nothing is saved until performOk.
		vars = new TreeMap<String, String>(WRVariablesUtils.getVariables());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.LEFT);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createVariablesGroup(composite);
		// The help context id is the plugin prefix plus the simple class name, giving
		// "com.cyderex.ide.ui.VariablesPreferencePage".
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.cyderex.ide.ui." + getClass().getSimpleName());
		// The group and its table already sit inside composite, which is attached to parent; the
		// control returned is an extra empty child of composite.
		return new Composite(composite, SWT.NONE);
	}

	private void createVariablesGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Variables");
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two grid columns: the table fills the left cell and the button stack takes the right
		// one.
		group.setLayout(new GridLayout(2,false));

		Table table = new Table(group, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The table's hint width of 75 characters equals the Name and Value column widths below,
		// 30 plus 45.
		gd.widthHint = convertWidthInCharsToPixels(75);
		gd.heightHint = convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);
		
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText("Name");
		column.setWidth(this.convertWidthInCharsToPixels(30));
		table.showColumn(column);
		
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText("Value");
		column.setWidth(this.convertWidthInCharsToPixels(45));
		table.showColumn(column);
		
		tableViewer = new TableViewer(table);
		tableViewer.setLabelProvider(new TableLabelProvider());
		
		tableViewer.setContentProvider(new ArrayContentProvider());
		// The label and content providers must be set before refreshTable calls setInput; the
		// buttons do not exist yet, and refreshTable does not touch them.
		refreshTable();
		
		
		Composite buttonsComp = new Composite(group, SWT.NONE);
		buttonsComp.setLayout(new GridLayout());
		buttonsComp.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
		
		addButton = new Button(buttonsComp, SWT.PUSH);
		addButton.setText("Add Variable...");
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The add dialog starts with an empty name and value and is given the map's live
				// key set.
				EditVariableDialog dialog = new EditVariableDialog(getShell(), true, "", "", vars.keySet());
				if(dialog.open() == Dialog.OK){
					Object[] result = dialog.getResult();
					String key = (String)result[0];
					String value = (String)result[1];
					vars.put(key, value);
					refreshTable();
					// refreshTable rebuilt the input from the map's entries, so the loop finds the
					// entry with the new key among those same entries and selects it. Because the
					// TreeMap orders by key, the new row appears in name order.
					for(Entry<String, String> entry: vars.entrySet()) {
						if(key.equals(entry.getKey())) {
							tableViewer.setSelection(new StructuredSelection(entry));
							break;
						}
					}
					// Recomputes edit and remove enablement for the newly selected row.
					refreshButtons();
				}
			}
		});
		
		editButton = new Button(buttonsComp, SWT.PUSH);
		editButton.setText("Edit Variable...");
		editButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This handler can only run while the button is enabled, which refreshButtons
				// allows only when a row is selected, so var is taken as non-null here.
				Entry<String, String> var = getSelectedVariable();
				String currentName = var.getKey();
				String currentValue = var.getValue();
				EditVariableDialog dialog = new EditVariableDialog(getShell(), false, currentName, currentValue, vars.keySet());
				if(dialog.open()==Dialog.OK){
					Object[] newValues = dialog.getResult();
					// The value is stored under the name the dialog returns, not under
					// currentName.
					vars.put((String)newValues[0], (String)newValues[1]);
					refreshTable();
					refreshButtons();
				}
			}
		});
		// Edit and Remove start disabled because nothing is selected until the user picks a row.
		editButton.setEnabled(false);
		
		removeButton = new Button(buttonsComp, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Entry<String, String> var = getSelectedVariable();
				if (var != null) {
					vars.remove(var.getKey());
					refreshTable();
					refreshButtons();
				}
			}
		});
		removeButton.setEnabled(false);
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				refreshButtons();
			}
		});
	}

	/**
	 * Edit is allowed unless the variable is read-only; Remove also requires it not to be
	 * predefined. For example, a predefined but writable variable can be edited but not removed,
	 * and a read-only one can do neither.
	 */
	private void refreshButtons() {
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		if(selection.size()>0){
			editButton.setEnabled(!WRVariablesUtils.isReadOnlyVariable(getSelectedVariable().getKey()));
			removeButton.setEnabled(!(WRVariablesUtils.isPredefinedVariable(getSelectedVariable().getKey()))&& !WRVariablesUtils.isReadOnlyVariable(getSelectedVariable().getKey()));
		}
		else{
			editButton.setEnabled(false);
			removeButton.setEnabled(false);
		}
	}

	/**
	 * Returns null for a non-structured selection, and getFirstElement yields null for an empty
	 * one. The cast holds because refreshTable feeds the viewer only map entries.
	 */
	@SuppressWarnings("unchecked")
	private Entry<String, String> getSelectedVariable() {
		ISelection sel = tableViewer.getSelection();
		if (!(sel instanceof IStructuredSelection)) {
			return null;
		}
		return (Entry<String, String>) ((IStructuredSelection) sel).getFirstElement();
	}

	@Override
	public boolean performOk() {
		WRVariablesUtils.storeVariables(vars);
		return true;
	}

	@Override
	public void performApply() {
		// Apply stores the same map as OK, so both buttons persist identical state.
		performOk();
	}

	@Override
	public void performDefaults() {
		// Only the page's copy is reset; it is stored on OK or Apply, so Cancel keeps the stored
		// variables.
		vars.clear();
		WRVariablesUtils.addDefaults(vars);
		refreshTable();
	}

	private void refreshTable() {
		// A fresh list is built from the entry set on each call, so the viewer picks up additions
		// and removals made to the map since the last refresh.
		tableViewer.setInput(new ArrayList<Entry<String, String>>(vars.entrySet()));
	}

	/**
	 * Column 0 wraps the key in variable syntax, so key "home" displays as "${home}"; any other
	 * column index shows the value. No images are shown.
	 */
	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider  {

		@Override
		public String getColumnText(Object element,
				int columnIndex) {
			Map.Entry<?, ?> var = (Entry<?, ?>)element;
			if (columnIndex == 0) {
				return "${" + var.getKey() + "}";
			} else {
				return (String) var.getValue();
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		
	}
}
