/*
 * Shows a resizable dialog where the user picks one database schema from a given list. Schemas are
 * sorted case-insensitively by their name attribute and shown with a schema icon. The OK button
 * starts disabled and is enabled once the table selection changes, and a double-click confirms
 * directly. An optional Ignore button closes the dialog through the same OK path but sets a flag
 * so that computeResult leaves the selection result unset. The description text is read only when
 * the dialog area is built, so setDescription must be called before the dialog opens.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class SchemaSelectionDialog extends SelectionStatusDialog {

	private List<ISchema> schemas;
	private TableViewer viewer;
	private String description;
	private boolean showIgnoreButton;
	/**
	 * Set only by the Ignore button; when true, computeResult skips storing the selection, so
	 * callers see no chosen schema.
	 */
	private boolean skip = false;
	
	public SchemaSelectionDialog(Shell parent, List<ISchema> schemas, boolean showIgnoreButton) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle("Default database schema missing");
		// Default prompt; it is replaced by setDescription only if that call runs before
		// createSelectionComponent reads this field.
		description = "Choose the default database schema:";
		this.schemas = schemas;
		this.showIgnoreButton = showIgnoreButton;
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);
		Label label = DialogUtils.createLabel(selComponent, description, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
		// SINGLE limits the selection to at most one schema, so the result array has zero or one
		// element.
		Table table = DialogUtils.createTable(selComponent, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		int colWidth = convertWidthInCharsToPixels(50);
		table.setHeaderVisible(false);
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setWidth(convertWidthInCharsToPixels(40));
		table.setFont(JFaceResources.getDialogFont());
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = colWidth;
		gd.heightHint = convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);
		viewer = new TableViewer(table);
		viewer.setLabelProvider(new LabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// The comparator compares label texts, so rows are ordered by the @name value from
		// LabelProvider, ignoring case.
		viewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		viewer.setInput(schemas);
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Enables OK on any selection change, without checking whether the new selection
				// is empty.
				getOkButton().setEnabled(true);
			}
		});
		return selComponent;
	}
	
	protected final void createButtonsForButtonBar(Composite parent) {
		// OK stays disabled until the viewer's selection listener enables it.
		createButton(parent, OK, IDialogConstants.OK_LABEL, false).setEnabled(false);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		if(showIgnoreButton) {
			Button ignore = createButton(parent, IDialogConstants.IGNORE_ID, IDialogConstants.IGNORE_LABEL, false);
			ignore.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					skip = true;
					// Goes through okPressed so the dialog closes as with OK, while skip keeps
					// computeResult from storing a result.
					okPressed();
				}
			});
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	
	protected void computeResult() {
		if(!skip) {
			// Runs when OK, Ignore or a double-click triggers okPressed, and stores the viewer's
			// current selection as an array in the dialog result.
			setSelectionResult(((IStructuredSelection)viewer.getSelection()).toArray());
		}
	}
	
	private class LabelProvider extends org.eclipse.jface.viewers.LabelProvider {
		@Override
		public Image getImage(Object element) {
			return WebMLImages.get(WebMLImages.Key.DB_SCHEMA);
			}
		@Override
		public String getText(Object element) {
			if(element instanceof ISchema) {
				ISchema schema = (ISchema) element;
				// The label text is the schema's name attribute, which also decides the sort
				// order.
				return schema.valueOf("@name");
			}
			return super.getText(element);
		}
	}
}
