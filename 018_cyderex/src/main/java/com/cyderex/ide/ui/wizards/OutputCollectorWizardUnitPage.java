/*
 * Lets the user choose which incoming link, and so which source unit, feeds the unit being edited.
 * Each table row pairs an incoming link of the unit with that link's parent element, and rows are
 * sorted by link label without regard to case. Selecting a row writes "link" and "sourceUnit" into
 * the shared wizard context and completes the page. Double-clicking a row does the same and also
 * moves the wizard to the next page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;

public class OutputCollectorWizardUnitPage extends WizardPage {

	private IUnit unit;
	private TableViewer viewer;
	private Map<String, Object> wizardContext;

	protected OutputCollectorWizardUnitPage(Map<String, Object> wizardContext) {
		super("UnitPage");
		this.wizardContext = wizardContext;
		// This is the unit whose incoming links fill the table.
		this.unit = (IUnit) wizardContext.get("unit");
		setTitle("Unit Selection");
		setDescription("Select the source unit.");
		setPageComplete(false);
	}
	
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		// create the composite to hold the widgets
		Composite topComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		topComponent.setLayout(layout);

		// create the table
		Table table = DialogUtils.createTable(topComponent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Outgoing Link");
		col.setWidth(convertWidthInCharsToPixels(40));
		
		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Source Unit");
		col.setWidth(convertWidthInCharsToPixels(40));
		
		table.setFont(JFaceResources.getDialogFont());
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = convertWidthInCharsToPixels(80);
		gd.heightHint = convertHeightInCharsToPixels(20);
		
		table.setLayoutData(gd);	
		
		viewer = new TableViewer(table);
		// The label provider gets each row as an IMFElement[] of {link, source unit}, one entry
		// for each of the two columns.
		viewer.setLabelProvider(new InputCollectorWizardUnitPage.LabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		List<IMFElement[]> sourceUnits = getSourceUnits();
		// toArray turns each two-element row into a single table element.
		viewer.setInput(sourceUnits.toArray());
		// This requires the "wizard" entry of the context to be an OutputCollectorWizard. Its next
		// page after this one is then shown directly.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Object[] firstRow = (Object[]) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
				wizardContext.put("link", firstRow[0]);
				wizardContext.put("sourceUnit", firstRow[1]);
				setPageComplete(true);
				OutputCollectorWizard wizard = (OutputCollectorWizard) wizardContext.get("wizard");
				wizard.getContainer().showPage(wizard.getNextPage(OutputCollectorWizardUnitPage.this));
				
			}
		});
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// A later selection overwrites both keys, so "link" and "sourceUnit" always come
				// from the same row.
				Object[] firstRow = (Object[]) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
				wizardContext.put("link", firstRow[0]);
				wizardContext.put("sourceUnit", firstRow[1]);
				setPageComplete(true);
			}
		});		
		
		setControl(topComponent);
		
		// set the font on every control
		InputCollectorWizardUnitPage.applyFont(topComponent, getFont());
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topComponent, 
				"com.cyderex.ide.ui." + getClass().getSimpleName());
	}
	
	private List<IMFElement[]> getSourceUnits() {
		// The links from WebModelHelper.getIncomingLinks, called with all three flags true, are
		// copied into a new list before sorting, so the helper's own list is not reordered. Two
		// links leaving the same unit give two rows that share the same source unit.
		List<IMFElement[]> result = new ArrayList<IMFElement[]>();
		List<IGenericLink> links = new ArrayList<IGenericLink>(
				WebModelHelper.getIncomingLinks(unit, true, true, true));
		Collections.sort(links, WebMLCaseInsensitiveLabelComparator.INSTANCE);
		for (IGenericLink link : links) {
			IMFElement[] temp = new IMFElement[2];
			temp[0] = link;
			temp[1] = link.getParentElement();
			result.add(temp);
		}
		return result;
	}	
	
	
}
