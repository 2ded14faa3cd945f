/*
 * Builds an SWT group holding a two-column name/value table with Edit, New and Remove buttons, and
 * converts between that table and one preference string of name=value pairs joined by '|'.
 * setInput parses the string into the shared values list of two-element arrays, which the
 * TableViewer displays. The button and double-click listeners change that list in place and set it
 * again as the viewer input, and getNewPreferenceValue reads the table rows back into a string.
 * createControl must run before setInput, and setInput before any listener fires, since they rely
 * on the viewer and the list.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.dialogs.EditNameValueDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class NameValueTable {

	/**
	 * Each element is a String[] of name and value, so the column index picks the array slot
	 * directly; no images are shown.
	 */
	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			String[] info = (String[]) element;
			return info[columnIndex];
		}
	}

	private Table valueTable;
	private TableViewer tableViewer;
	private String groupTitle;
	/**
	 * Rows shown by the viewer; list lookups match by array identity, since String[] does not
	 * override equals, so two rows with equal text are still told apart.
	 */
	private List<String[]> values;
	private String nameColumnTitle;
	private String valueColumnTitle;
	/**
	 * Holds the last protected index, one below the count passed in, so an index greater than this
	 * marks an editable row.
	 */
	private int predefinedValuesCount;
	private boolean validateJavaClassNames = false;

	/**
	 * Font metrics to use for determining pixel sizes.
	 */
	private FontMetrics fontMetrics;

	/**
	 * Creates a new name/value table; the first <code>predefinedValuesCount</code> entries cannot be edited or removed.
	 */
	public NameValueTable(String groupTitle, String nameColumnTitle, String valueColumnTitle, int predefinedValuesCount) {
		this.groupTitle = groupTitle;
		this.nameColumnTitle = nameColumnTitle;
		this.valueColumnTitle = valueColumnTitle;
		// With a count of 2 this stores 1, so rows 0 and 1 fail the index > 1 tests below and rows
		// from 2 on can be edited; a count of 0 stores -1, and an empty selection's indexOf of -1
		// still fails the test.
		this.predefinedValuesCount = predefinedValuesCount - 1;
	}

	public void createControl(Composite parent) {
		// Metrics must be read before any width or height below is converted from characters to
		// pixels.
		initializeFontMetrics(parent);
		Group group = new Group(parent, SWT.NONE);
		group.setText(groupTitle);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gd);
		group.setLayout(new GridLayout(2, false));

		// SINGLE selection lets every listener act on the first selected element alone.
		valueTable = new Table(group, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
		valueTable.setLinesVisible(true);
		valueTable.setHeaderVisible(true);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = convertWidthInCharsToPixels(75);
		gd.heightHint = convertHeightInCharsToPixels(6);
		valueTable.setLayoutData(gd);

		TableColumn tc = new TableColumn(valueTable, SWT.NONE, 0);
		tc.setResizable(true);
		tc.setText(nameColumnTitle);
		// The name column is at least 16 characters wide, and wider only when its title is longer.
		tc.setWidth(convertWidthInCharsToPixels(Math.max(16, nameColumnTitle.length())));

		tc = new TableColumn(valueTable, SWT.NONE, 1);
		tc.setResizable(true);
		tc.setText(valueColumnTitle);
		tc.setWidth(convertWidthInCharsToPixels(75));

		tableViewer = new TableViewer(valueTable);
		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				String[] info = (String[]) sel.getFirstElement();
				// Double clicks on predefined rows are ignored.
				if (values.indexOf(info) > predefinedValuesCount) {
					Shell shell = tableViewer.getControl().getShell();
					EditNameValueDialog dialog = new EditNameValueDialog(//
							shell, info, new String[] { nameColumnTitle + ':', valueColumnTitle + ':' }, false,
							validateJavaClassNames);
					if (dialog.open() == Window.OK) {
						String[] newInfo = (String[]) dialog.getResult();
						if (newInfo != null && StringUtils.isNotBlank(newInfo[0]) && StringUtils.isNotBlank(newInfo[1])) {
							// The selected array is changed in place, so the list keeps the same
							// element, and setting the input again makes the viewer show the new
							// text; a blank name or value from the dialog leaves the row
							// unchanged.
							info[0] = newInfo[0];
							info[1] = newInfo[1];

							tableViewer.setInput(values);
						}
					}
				}
			}
		});

		Composite buttonComposite = new Composite(group, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);

		final Button editButton = DialogUtils.createButton(buttonComposite, "Edit...");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		editButton.setLayoutData(gd);
		editButton.setEnabled(false);

		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				String[] info = (String[]) sel.getFirstElement();
				// Same edit path as the double-click listener; the button is enabled only for
				// editable rows.
				if (values.indexOf(info) > predefinedValuesCount) {
					Shell shell = tableViewer.getControl().getShell();
					EditNameValueDialog dialog = new EditNameValueDialog(//
							shell, info, new String[] { nameColumnTitle + ':', valueColumnTitle + ':' }, false,
							validateJavaClassNames);
					if (dialog.open() == Window.OK) {
						String[] newInfo = (String[]) dialog.getResult();
						if (newInfo != null && StringUtils.isNotBlank(newInfo[0]) && StringUtils.isNotBlank(newInfo[1])) {
							info[0] = newInfo[0];
							info[1] = newInfo[1];

							tableViewer.setInput(values);
						}
					}
				}
			}
		});

		final Button addButton = DialogUtils.createButton(buttonComposite, "New...");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		addButton.setLayoutData(gd);
		addButton.setEnabled(true);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog gets a fresh empty pair, and its result, not this array, is what gets
				// added.
				String[] newInfo = new String[] { "", "" };
				Shell shell = tableViewer.getControl().getShell();
				EditNameValueDialog dialog = new EditNameValueDialog(//
						shell, newInfo, new String[] { nameColumnTitle + ':', valueColumnTitle + ':' }, true,
						validateJavaClassNames);
				if (dialog.open() == Window.OK) {
					newInfo = (String[]) dialog.getResult();
					if (newInfo != null && StringUtils.isNotBlank(newInfo[0]) && StringUtils.isNotBlank(newInfo[1])) {
						// New rows are appended after all existing ones.
						values.add(newInfo);
						tableViewer.setInput(values);
					}
				}
			}
		});

		final Button removeButton = DialogUtils.createButton(buttonComposite, "Remove");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		removeButton.setLayoutData(gd);
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				// Removes by identity of the selected array; there is no index check here because
				// the selection listener disables the button for predefined rows.
				values.remove(sel.getFirstElement());
				tableViewer.setInput(values);
			}
		});

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				Object elemInfo = sel.getFirstElement();
				// Enables Edit and Remove only for rows past the protected ones; an empty
				// selection yields indexOf -1 and disables both.
				if (values.indexOf(elemInfo) > predefinedValuesCount) {
					editButton.setEnabled(true);
					removeButton.setEnabled(true);
				} else {
					editButton.setEnabled(false);
					removeButton.setEnabled(false);
				}
			}
		});

	}

	protected void initializeFontMetrics(Control testControl) {
		// A temporary GC measures the dialog font and is disposed right after; the cached metrics
		// drive both pixel conversions.
		GC gc = new GC(testControl);
		gc.setFont(JFaceResources.getDialogFont());
		fontMetrics = gc.getFontMetrics();
		gc.dispose();
	}

	/**
	 * Returns the number of pixels corresponding to the height of the given number of characters.
	 * 
	 * @param chars the number of characters
	 * @return the number of pixels
	 */
	private int convertHeightInCharsToPixels(int chars) {
		return Dialog.convertHeightInCharsToPixels(fontMetrics, chars);
	}

	/**
	 * Returns the number of pixels corresponding to the width of the given number of characters.
	 * 
	 * @param chars the number of characters
	 * @return the number of pixels
	 */
	private int convertWidthInCharsToPixels(int chars) {
		return Dialog.convertWidthInCharsToPixels(fontMetrics, chars);
	}

	public String getNewPreferenceValue() {
		StringBuffer buffer = new StringBuffer();
		// Reads the rendered row text in viewer order, not the list; for rows (a,1) and (b,2) the
		// loop builds 'a=1|b=2|' and the trailing '|' is then deleted.
		for (TableItem item : valueTable.getItems()) {
			buffer.append(item.getText(0) + "=" + item.getText(1));
			buffer.append("|");
		}
		// Skipping this for an empty table avoids deleteCharAt(-1), so no rows give an empty
		// string.
		if (buffer.length() > 0) {
			buffer.deleteCharAt(buffer.lastIndexOf("|"));
		}
		return buffer.toString();
	}

	public void setInput(String preferenceValue) {
		values = new ArrayList<String[]>();
		// Commons-lang split drops empty tokens, so 'a=1||b=2' yields two rows and an empty string
		// yields none.
		String[] stringValues = StringUtils.split(preferenceValue, "|");
		for (int i = 0; i < stringValues.length; i++) {
			// A limit of 2 splits on the first '=' only, so 'k=x=y' becomes name 'k' and value
			// 'x=y'.
			String[] entry = stringValues[i].split("=", 2);
			values.add(entry);
		}
		tableViewer.setInput(values);
	}

	/**
	 * The flag is read when each dialog is built, so it affects only dialogs opened after this
	 * call.
	 */
	public void setValidateJavaClassNames(boolean validate) {
		this.validateJavaClassNames = validate;
	}
}
