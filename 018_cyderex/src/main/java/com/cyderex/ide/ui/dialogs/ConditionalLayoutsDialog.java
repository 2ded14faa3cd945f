/*
 * Edits a list of conditional layouts for one model element, changing the caller's list in place
 * and returning its contents as the result. The constructor fetches and sorts the layout names of
 * the given type available to the element's referenced projects; these names decide which rows are
 * colored as errors and are passed to the edit and import dialogs. New and Import append the
 * result of ConditionalLayoutEditDialog or ConditionalLayoutImportDialog, Edit copies the edited
 * values into the selected entry, and Remove deletes it. Each change is followed by a table
 * refresh, which re-colors the rows.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionalLayoutsDialog extends SelectionStatusDialog {

	/**
	 * Replaced in the constructor by the caller's list, which every button handler mutates
	 * directly.
	 */
	private List<ConditionalLayoutInfo> dialogInput = new ArrayList<ConditionalLayoutInfo>();
	private List<String> layoutNames;
	private IMFElement element;
	private IElementLayout.Type layoutType;

	public ConditionalLayoutsDialog(Shell parent, List<ConditionalLayoutInfo> dialogInput, IElementLayout.Type layoutType, IMFElement element) {
		super(parent);
		this.setTitle("Conditional Layouts");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.layoutType = layoutType;
		this.dialogInput = dialogInput;
		// Names visible from the projects referenced by the element's root; sorted in place so the
		// list handed to the other dialogs is alphabetical.
		layoutNames = StylesPlugin.getStyleModel().getElementLayoutNames(layoutType,
				MFPlugin.getDefault().getReferencedProjects(element.getRootElement()));
		this.element = element;
		Collections.sort(layoutNames);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite selComponent = createSelectionComponent(area);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);

		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		GridData gd = null;

		Label label = new Label(composite, SWT.NONE);
		label.setText("Create, edit, or remove conditional layouts for '" + WebMLElementLabelProvider.INSTANCE.getText(element) + "':");
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		Table table = new Table(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.H_SCROLL);
		table.setLinesVisible(true);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 60);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 8);
		table.setLayoutData(gd);
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(composite, 60));
		// Entries whose name is missing from layoutNames are drawn in the platform error color,
		// others in the normal list foreground.
		final Color errorColor = JFaceColors.getErrorText(table.getDisplay());
		final Color blackColor = table.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND);

		// Overrides refresh so every refresh, including those from the button handlers, re-applies
		// the coloring after the rows are rebuilt; the disposed check stops coloring once the
		// table is gone, and any failure is printed rather than propagated.
		final TableViewer tableViewer = new TableViewer(table) {
			public void refresh() {
				super.refresh();
				if (table.isDisposed())
					return;
				try {
					for (TableItem item : table.getItems()) {
						ConditionalLayoutInfo info = (ConditionalLayoutInfo) item.getData();
						if (!layoutNames.contains(info.getName())) {
							item.setForeground(errorColor);
						} else {
							item.setForeground(blackColor);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

		tableViewer.setContentProvider(new ArrayContentProvider());
		// With no getText override, LabelProvider shows toString, which is the layout name, and
		// the default ViewerComparator sorts the rows by that label.
		tableViewer.setComparator(new ViewerComparator());
		tableViewer.setLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				return StylesImages.get(StylesImages.Key.ATTRIBUTE_LAYOUT);
			}
		});
		tableViewer.setInput(dialogInput);
		// Runs the overridden refresh, coloring the initial rows.
		tableViewer.refresh();

		Composite buttonsComposite = new Composite(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonsComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonsComposite.setLayout(layout);

		final Button newButton = DialogUtils.createButton(buttonsComposite, " New... ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		newButton.setLayoutData(gd);

		final Button editButton = DialogUtils.createButton(buttonsComposite, " Edit... ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		editButton.setLayoutData(gd);
		// Edit and Remove start disabled; the selection listener enables them only while a row is
		// selected.
		editButton.setEnabled(false);

		final Button removeButton = DialogUtils.createButton(buttonsComposite, " Remove ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		removeButton.setLayoutData(gd);
		removeButton.setEnabled(false);

		final Button importButton = DialogUtils.createButton(buttonsComposite, " Import... ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		importButton.setLayoutData(gd);

		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("Expression:");
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label2.setLayoutData(gd);

		final Text text = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 10);
		text.setLayoutData(gd);
		// Read-only: it only shows the script of the selected entry.
		text.setEditable(false);
		// Listeners registration
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				// Both buttons follow the selection, and the expression box shows the first
				// selected entry's script or is emptied when nothing is selected.
				editButton.setEnabled(!selection.isEmpty());
				removeButton.setEnabled(!selection.isEmpty());
				if (!selection.isEmpty()) {
					ConditionalLayoutInfo info = (ConditionalLayoutInfo) selection.getFirstElement();
					text.setText(info.getScript());
				} else {
					text.setText("");
				}
			}
		});
		newButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Passes null instead of an existing entry; the first result entry is taken as the
				// new ConditionalLayoutInfo.
				ConditionalLayoutEditDialog dialog = new ConditionalLayoutEditDialog(getShell(), null, layoutNames);
				if (dialog.open() == Window.OK) {
					ConditionalLayoutInfo info = (ConditionalLayoutInfo) dialog.getResult()[0];
					dialogInput.add(info);
					tableViewer.refresh();
					// Selecting and revealing the new row fires the selection listener, which
					// fills the expression box and enables Edit and Remove.
					tableViewer.setSelection(new StructuredSelection(info), true);
				}
			}
		});
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				// List.remove matches by equals, so it removes the first entry with the same name
				// and script as the selected one.
				dialogInput.remove(selection.getFirstElement());
				tableViewer.refresh();
			}
		});
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				if (!selection.isEmpty()) {
					ConditionalLayoutInfo oldInfo = (ConditionalLayoutInfo) selection.getFirstElement();
					ConditionalLayoutEditDialog dialog = new ConditionalLayoutEditDialog(getShell(), oldInfo, layoutNames);
					if (dialog.open() == Window.OK) {
						ConditionalLayoutInfo info = (ConditionalLayoutInfo) dialog.getResult()[0];
						// The edited values are copied into the existing entry, so the list keeps
						// the same object and the caller's list sees the change.
						oldInfo.copy(info);
						tableViewer.refresh();
						tableViewer.setSelection(new StructuredSelection(info), true);
					}
				}
			}
		});
		importButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				ConditionalLayoutImportDialog dialog = new ConditionalLayoutImportDialog(getShell(), layoutNames, element, layoutType);
				if (dialog.open() == Window.OK) {
					ConditionalLayoutInfo info = (ConditionalLayoutInfo) dialog.getResult()[0];
					// The import dialog returns a null entry when no conditional layout was
					// selected, for example after a double-click on an ancestor node; nothing is
					// added then.
					if (info != null) {
						dialogInput.add(info);
						tableViewer.refresh();
						tableViewer.setSelection(new StructuredSelection(info), true);
					}
				}
			}
		});
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());
		return composite;
	}

	@Override
	protected void computeResult() {
		// Result holds the current entries in list order, including any whose name is not in
		// layoutNames.
		this.setSelectionResult(dialogInput.toArray());
	}
}
