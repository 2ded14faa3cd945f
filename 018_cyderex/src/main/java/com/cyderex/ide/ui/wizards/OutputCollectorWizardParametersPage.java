/*
 * Offers the output parameters of the source unit chosen earlier in the wizard as a checklist, so
 * the user can pick which ones to add to the unit. Whenever the page is shown, the source unit's
 * outputs are computed again. Outputs whose label already matches an OutputCollectorParameter name
 * on the unit are dropped, and the rest are sorted. Every check change rebuilds the "parameters"
 * entry of the shared wizard context from the checked rows. The page is complete only while that
 * list is non-empty.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.dom4j.Element;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class OutputCollectorWizardParametersPage extends WizardPage {

	/**
	 * The unit the wizard works on. Its existing OutputCollectorParameter names decide which
	 * source outputs are hidden.
	 */
	private IUnit unit;
	private CheckboxTableViewer viewer;
	private Table table;
	private Button selectAllButton;
	private Button deselectAllButton;
	/**
	 * This map is shared with the wizard's other pages. This page reads "unit" and "sourceUnit"
	 * from it and writes "parameters" to it.
	 */
	private Map<String, Object> wizardContext;

	protected OutputCollectorWizardParametersPage(Map<String, Object> wizardContext) {
		super("OutputParametersPage");
		this.wizardContext = wizardContext;
		this.unit = (IUnit) wizardContext.get("unit");
		setTitle("Output Parameters Selection");
		setDescription("Select the output parameters that will be exposed outside the module and passed along to the original unit.");
		// The page becomes complete only when updateWizardContext finds at least one checked row.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		// create the composite to hold the widgets
		Composite topComponent = new Composite(parent, SWT.NONE);
		// There are two columns: the sash holding the checklist on the left, and the button panel
		// on the right.
		GridLayout layout = new GridLayout(2, false);
		topComponent.setLayout(layout);
		
		SashForm sashComposite = new SashForm(topComponent, SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashComposite.setLayoutData(data);

		viewer = CheckboxTableViewer.newCheckList(sashComposite, 
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		this.table = viewer.getTable();
		this.table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		viewer.setLabelProvider(new InputCollectorWizardParametersPage.ParameterLabelProvider(unit));
		viewer.setContentProvider(new ArrayContentProvider());		
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		TableColumn tc = new TableColumn(table, SWT.NONE, 0);
		tc.setWidth(convertWidthInCharsToPixels(80));
		
		// Each toggle rebuilds the whole "parameters" list instead of adding or removing one
		// entry.
		viewer.addCheckStateListener(new ICheckStateListener() {
			@SuppressWarnings("synthetic-access")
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
		
		selectAllButton = DialogUtils.createButton(rightPanel, "Select All");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		selectAllButton.setLayoutData(gd);
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Calling setChecked on table items in code fires no check-state event, so the
				// listener above does not run and the context must be refreshed after the loop.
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
		
		setControl(topComponent);
	
		// set the font on every control
		InputCollectorWizardUnitPage.applyFont(topComponent, getFont());
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topComponent, 
				"com.cyderex.ide.ui." + getClass().getSimpleName());
    }
	
	private void updateWizardContext()
	{
		// Rows are collected in table order, and row index i is used as viewer element i, since no
		// sorter or filter is set on this viewer. For example, checking rows 0 and 2 of three
		// stores a two-element list, while unchecking everything stores an empty list and clears
		// page completion.
		List<Element> parameters = new ArrayList<Element>();
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {				
				parameters.add((Element) viewer.getElementAt(i));
			}
		}
		wizardContext.put("parameters", parameters);
		setPageComplete(!parameters.isEmpty());
	}	
	
	@SuppressWarnings("unchecked")
	private void fillParametersTable()
	{
		List<IMFElement> parameters = (List<IMFElement>) wizardContext.get("parameters");
		if (parameters == null) {
			parameters = ListUtils.EMPTY_LIST;
		}
		
		// "sourceUnit" comes from the unit-selection page. The folder holding the root element's
		// file is passed on as projectDir.
		IUnit sourceUnit = (IUnit) wizardContext.get("sourceUnit");
		IMFRootElement rootElement = sourceUnit.getRootElement();
		String projectDir = MFPlugin.getDefault().getFile(rootElement).getLocation()
			.toFile().getParentFile().getAbsolutePath();
		
		Element unitOutputs = null;
		try {
			// On any Throwable the error dialog is shown and the method returns, so the table
			// keeps whatever rows it already held.
			unitOutputs = LinkHelper.getUnitOutputParameters(sourceUnit, projectDir);
		} catch (Throwable e) {
			ExceptionDialog.openException(getShell(), "Exception occurred", 
					"Unable to computes the source unit output parameters", e);
			return;
		}
		
		// The XPath gathers OutputParameter elements at any depth under the returned element, and
		// the loop below removes entries from this list in place.
		List<Element> sourceOutputs = unitOutputs.selectNodes("//OutputParameter");
		Set<String> currentParams = new HashSet<String>();
		for (IMFElement param : unit.selectElements("OutputCollectorParameter")) {
			currentParams.add(param.valueOf("@name"));			
		}
		
		// An output is hidden when its label equals the name of an existing
		// OutputCollectorParameter. For example, if the unit already has "total", a source output
		// labelled "total" is not offered again.
		Iterator<Element> iterator = sourceOutputs.iterator();
		while (iterator.hasNext()) {
			Element output = iterator.next();
			if (currentParams.contains(output.valueOf("@label"))) {
				iterator.remove();
			}
		}
		
		// With nothing left, the table is emptied and a warning is shown. Sorting is done only
		// when there are rows.
		if (sourceOutputs.isEmpty()) {
			setMessage("No output parameters to add has been found for the selected unit.", WizardPage.WARNING);
		} else {
			setMessage(null);
			Collections.sort(sourceOutputs, InputCollectorWizardParametersPage.PARAMETER_COMPARATOR);
		}
		
		this.table.removeAll();
		this.viewer.setInput(sourceOutputs);
	}
		
	@Override
	public void setVisible(boolean visible) {
		// The table is refilled every time the page is shown, so a different source unit picked on
		// the earlier page takes effect. The new rows start unchecked, so the following
		// updateWizardContext stores an empty list and marks the page incomplete, which discards
		// any earlier picks.
		if (visible) {
			fillParametersTable();			
			updateWizardContext();
		}
		super.setVisible(visible);
	}	
	
}
