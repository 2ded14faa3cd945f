/*
 * Dialog that lists database failures read from a dom4j error element and shows the details of the
 * selected one. The constructor turns the element into a list of entries, and the table viewer
 * shows one row per entry. Selecting a row copies its StackTrace and Statement child texts into
 * two read-only text areas. The first entry is selected after the area is built, so its details
 * show when the dialog opens.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class DBExceptionDialog extends Dialog {

	private TableViewer viewer;

	private Text stackTrace;

	private Text statement;

	private String title;

	private List<Element> viewerInput;

	/**
	 * Each Failure child of dbError becomes a row; when there is none, dbError itself is the
	 * single row, so the list is never empty. A null title falls back to the JFace
	 * Problem_Occurred string, and the shell is made resizable.
	 */
	public DBExceptionDialog(Shell shell, String title, Element dbError) {
		super(shell);
		this.title = title == null ? JFaceResources.getString("Problem_Occurred") : title;
		setShellStyle(getShellStyle() | SWT.RESIZE);
		viewerInput = new ArrayList<Element>();
		if (dbError.selectSingleNode("Failure") != null) {
			viewerInput.addAll(dbError.selectNodes("Failure"));
		} else {
			viewerInput.add(dbError);
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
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

		// The heading shows the row count, for example Occurred Errors [3] for three Failure
		// children.
		Label label = DialogUtils.createLabel(selComponent, "Occurred Errors [" + viewerInput.size() + "]", SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);

		Table table = DialogUtils.createTable(selComponent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		// A single headerless column, 100 average characters wide, whose width also serves as the
		// table's width hint; the table is 12 rows high.
		int colWidth = convertWidthInCharsToPixels(100);
		table.setHeaderVisible(false);
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setWidth(convertWidthInCharsToPixels(100));
		table.setFont(JFaceResources.getDialogFont());

		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = colWidth;
		gd.heightHint = convertHeightInCharsToPixels(12);
		table.setLayoutData(gd);
		viewer = new TableViewer(table);
		viewer.setLabelProvider(new LabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());

		label = DialogUtils.createLabel(selComponent, "Cause:", SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
		// The Cause area shows the selected entry's StackTrace, read-only, with the table's
		// background.
		stackTrace = DialogUtils.createTextArea(selComponent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = convertHeightInCharsToPixels(14);
		stackTrace.setLayoutData(gd);
		stackTrace.setEditable(false);
		stackTrace.setBackground(viewer.getTable().getBackground());

		label = DialogUtils.createLabel(selComponent, "Failed SQL Statement:", SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
		statement = DialogUtils.createTextArea(selComponent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = convertHeightInCharsToPixels(8);
		statement.setLayoutData(gd);
		// Starts disabled; the selection listener enables it only when the entry has a non-blank
		// Statement.
		statement.setEnabled(false);
		statement.setEditable(false);
		statement.setBackground(viewer.getTable().getBackground());

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Only the first selected element is used; valueOf yields an empty string for a
				// missing child, so a missing StackTrace clears the Cause area.
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				Element exc = (Element) sel.getFirstElement();
				stackTrace.setText(exc.valueOf("StackTrace"));
				String stmt = exc.valueOf("Statement");
				if (StringUtils.isBlank(stmt)) {
					statement.setText("");
					statement.setEnabled(false);
				} else {
					statement.setText(stmt);
					statement.setEnabled(true);
				}
			}
		});
		viewer.setInput(viewerInput);
		// Selecting the first entry is posted to the event loop so that it runs after the dialog
		// area is built; it fires the listener above and fills both text areas.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				viewer.setSelection(new StructuredSelection(viewerInput.get(0)));
			}
		});
		return selComponent;
	}

	/**
	 * Every row gets the workbench's shared error icon; the row text comes from getText.
	 */
	private static class LabelProvider extends org.eclipse.jface.viewers.LabelProvider {

		@Override
		public Image getImage(Object element) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		}

		/**
		 * Row text prefers a non-blank Comment, then SQL Statement N when statementIndex parses as
		 * an int, else ErrorMessage. For example, an empty Comment with statementIndex 3 reads SQL
		 * Statement 3. A missing or non-numeric attribute becomes -1 and falls through.
		 */
		@Override
		public String getText(Object element) {
			if (element instanceof Element) {
				Element exc = (Element) element;
				int stmtIndex = NumberUtils.toInt(exc.valueOf("@statementIndex"), -1);
				String comment = exc.valueOf("Comment").trim();
				if (!StringUtils.isBlank(comment)) {
					return comment;
				}
				if (stmtIndex != -1) {
					return "SQL Statement " + stmtIndex;
				}
				return exc.valueOf("ErrorMessage");

			} else {
				return super.getText(element);
			}
		}
	}

}
