/*
 * Shows a list of model elements in a table and lets the user reorder them with Up and Down
 * buttons, then returns the whole list in its new order. The constructor stores the list,
 * createDialogArea builds the table, buttons and listeners, and computeResult reads the order back
 * from the viewer. Each move copies the viewer's current input, swaps entries in the copy and sets
 * the copy as the new input, so the list passed to the constructor is not modified by this class.
 * Button enablement follows the selection and is recomputed after every move.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class OrderLinkedResourcesDialog extends SelectionStatusDialog {
	private TableViewer viewer;
	/**
	 * Initial list shown in the table; after the first move the viewer holds its own copy and this
	 * field keeps the original order.
	 */
	private List elements;
	/**
	 * Text of the label above the table; it must be set before the dialog area is created, since
	 * it is read only when that label is built.
	 */
	private String description;
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setColumnCount(int colCount) {
	}
	
	public void setColumnHeaders(String[] headers) {		
	}
	
	public void setComparators(ViewerComparator[] comparators) {
	}

	public OrderLinkedResourcesDialog(String title, Shell parent,
			List elements, boolean singleSelection) {
		super(parent);
		setTitle(title);
		this.elements = elements;
		description = "Choose an element:";
	}


	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd= new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		return area;
	}
	
	private Composite createSelectionComponent(Composite parent) {
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);
		Label label = DialogUtils.createLabel(selComponent, description, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		
		// SWT.MULTI allows several rows to be selected, so a block of rows can be moved in one
		// step.
		final Table table = DialogUtils.createTable(selComponent, SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		table.setFont(JFaceResources.getDialogFont());		
		gd= new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = convertWidthInCharsToPixels(40);
		gd.heightHint = convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);
		viewer = new TableViewer(table);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// ArrayContentProvider shows each list entry as one row, in list order.
		viewer.setInput(elements);
		
		Composite buttonComposite = DialogUtils.createComposite(selComponent, SWT.NONE);
		gd= new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);
		Button upButton = DialogUtils.createButton(buttonComposite, "Up");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		upButton.setLayoutData(gd);
		// Both buttons start disabled because the table starts with no selection.
		upButton.setEnabled(false);
		Button downButton = DialogUtils.createButton(buttonComposite, "Down");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		downButton.setLayoutData(gd);
		downButton.setEnabled(false);
		
		upButton.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				List elems = (List)viewer.getInput();
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(((IStructuredSelection)viewer.getSelection()).toList());
				// Walking forward from index 1, each selected element swaps with the one before
				// it. Example: [A,B,C,D] with C and D selected becomes [A,C,B,D] at i=2, then
				// [A,C,D,B] at i=3, so a selected block moves up one place together. Index 0 is
				// never moved, and the button is disabled while the first row is selected.
				for (int i = 1, n = table.getItemCount(); i < n; i++) {
					Object elem = newElems.get(i);
					if (selection.contains(elem)) {
						Object elem2 = newElems.get(i-1);
						newElems.set(i-1, elem);
						newElems.set(i, elem2);
					}
				}
				// Setting the reordered copy as input redraws the table in the new order.
				viewer.setInput(newElems);
				// The selection may now sit on the first or last row, so enablement is recomputed.
				updateMoveButtons(upButton, downButton, table);
			}
		});
		
		downButton.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				List elems = (List)viewer.getInput();
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(((IStructuredSelection)viewer.getSelection()).toList());
				// Walks backward, with index n-i-1 running from n-2 down to 0, so each selected
				// element swaps with its successor before the element above it is checked.
				// Example: [A,B,C,D] with A and B selected becomes [A,C,B,D] at index 1, then
				// [C,A,B,D] at index 0.
				for (int i = 1, n = table.getItemCount(); i < n; i++) {
					Object elem = newElems.get(n-i-1);
					if (selection.contains(elem)) {
						Object elem2 = newElems.get(n-i);
						newElems.set(n-i, elem);
						newElems.set(n-i-1, elem2);
					}
				}
				viewer.setInput(newElems);
				updateMoveButtons(upButton, downButton, table);
			}
		});
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateMoveButtons(upButton, downButton, table);
			}
		});

		// The help context id is the plug-in prefix plus the simple name of the class.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(selComponent, "com.cyderex.ide.ui." + getClass().getSimpleName());
		return selComponent;
	}
	
	/**
	 * Up is disabled when the first row is in the selection and Down when the last row is, since
	 * either move would run past the end; with nothing selected both are off.
	 */
	private void updateMoveButtons(Button upButton, Button downButton, Table table) {
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		if (selection.size() > 0) {
			upButton.setEnabled(!(selection.toList().contains(viewer.getElementAt(0))));
			downButton.setEnabled(!(selection.toList().contains(viewer.getElementAt(table.getItemCount()-1))));
		} else {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
	}

	/**
	 * The result is the full reordered list held by the viewer, not only the selected rows.
	 */
	protected void computeResult() {
		List newList = (List) viewer.getInput();
		setSelectionResult(newList.toArray());
	}


	/**
	 * Labels every row with the element's path attribute, passed through the shared WebML label
	 * provider, and uses the workbench's generic file icon; the column index is ignored.
	 */
	private static final class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {
		public TableLabelProvider() {
			super();
		}

		public String getColumnText(Object element, int columnIndex) {
			IMFElement elem = (IMFElement) element;
			return WebMLElementLabelProvider.INSTANCE.getText(elem.valueOf("@path"));
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return PlatformUI.getWorkbench().getSharedImages()
					.getImage("IMG_OBJ_FILE");
		}
	}
}
