/*
 * Lists the conditional visibility entries of one model element in a single-column table and lets
 * the user add, edit, remove or import entries, with the selected entry's script shown read-only
 * below the table. The constructor builds the condition choices once as two parallel lists of ids
 * and names and hands them to every edit and import dialog opened from here. The table and every
 * button handler work directly on the list passed in by the caller, not on a copy, and call
 * refresh so the viewer shows each change. On OK, computeResult returns that list's current
 * contents as the selection result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionalVisibilityDialog extends SelectionStatusDialog {

	/**
	 * The empty list is replaced in the constructor by the caller's list; the viewer, the handlers
	 * and computeResult all share that one list object.
	 */
	private List<ConditionalVisibilityInfo> dialogInput = new ArrayList<ConditionalVisibilityInfo>();
	/**
	 * Parallel lists: first holds ids and second holds display names, so an id and its name share
	 * the same index.
	 */
	private Pair<List<String>, List<String>> conds;
	private IMFElement element;
	private VisibilityConditionTypes.Type type;
	
	public ConditionalVisibilityDialog(Shell parent, List<ConditionalVisibilityInfo> dialogInput, VisibilityConditionTypes.Type type, IMFElement element) {
		super(parent);
		setTitle("Conditional "+type.state);
		setShellStyle(getShellStyle()|SWT.RESIZE);
		this.element = element;
		this.type = type;
		this.dialogInput = dialogInput;
		// Computed once and reused by every edit and import dialog opened from this dialog.
		this.conds = getAvailableConditionExpressions(element);
	}
	
	public static final Pair<List<String>, List<String>> getAvailableConditionExpressions(IMFElement elem) {
		List<String> idRefsList = new ArrayList<String>();
		List<String> namesList = new ArrayList<String>();
		java.util.List<IConditionExpression> conditions = WebModelHelper
				.getAvailableConditionExpressions(elem);
		// A null result from the helper counts as no conditions; sorting reorders the returned
		// list in place.
		if (conditions != null) {
			Collections.sort(conditions, new Comparator<IConditionExpression>() {
				public int compare(IConditionExpression o1,
						IConditionExpression o2) {
					// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
					return o1.valueOf("@name").compareTo(o2.valueOf("@name"));
				}
			});
			for (IConditionExpression cond : conditions) {
				String id = cond.valueOf("@id");
				String name = cond.valueOf("@name");
				// An entry is added only when both id and name are non-empty, and always to both
				// lists together, so the indexes stay aligned.
				if (!name.equals("") && !id.equals("")) {
					idRefsList.add(id);
					namesList.add(name);
				}
			}
		}
		List<IVariable> booleanVars = WebModelHelper
				.getAvailableBooleanVariables(elem);
		if (booleanVars != null && !booleanVars.isEmpty()) {
			Collections.sort(booleanVars, new Comparator<IVariable>() {
				public int compare(IVariable o1, IVariable o2) {
					return o1.valueOf("@name").compareTo(o2.valueOf("@name"));
				}
			});
			// The separator has a null id so that its name has a matching slot at the same index.
			// It is added whenever the variable list is non-empty, even if every variable is later
			// skipped.
			idRefsList.add(null);
			namesList.add("------------");
			for (IVariable var : booleanVars) {
				String id = var.valueOf("@id");
				String name = var.valueOf("@name");
				if (!name.equals("") && !id.equals("")) {
					idRefsList.add(id);
					namesList.add(name);
				}
			}

		}
		return new Pair<List<String>, List<String>>(Collections.unmodifiableList(idRefsList), Collections
				.unmodifiableList(namesList));
	}
	
	/**
	 * Makes the selection component fill the area so it grows when the resizable shell is
	 * enlarged.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite)super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		return area;
	}

	/**
	 * Two-column grid: the table sits on the left with the button column on the right, while both
	 * labels and the preview text span both columns.
	 */
	private Composite createSelectionComponent(Composite parent) {
		// create composite
        Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 0;
        layout.marginWidth=0;
		composite.setLayout(layout);

        Label label = new Label (composite, SWT.NONE);
        label.setText("Create, edit, or remove conditional " + StringUtils.lowerCase(type.state) + " for '"+WebMLElementLabelProvider.INSTANCE.getText(element)+"':");
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
        label.setLayoutData(gd);

		// SWT.SINGLE limits selection to one row, which is why the handlers only read
		// getFirstElement.
		final Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
        table.setLinesVisible(true);
		gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 60);
        gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 8);
        table.setLayoutData(gd);
        TableColumn column = new TableColumn(table , SWT.LEFT, 0 );
        column.setWidth(DialogUtils.convertWidthInCharsToPixels(composite, 60));
        final TableViewer tableViewer = new TableViewer(table);
        tableViewer.setContentProvider(new ArrayContentProvider());
        // Rows are sorted by their label text, so the table order can differ from the list order
        // that computeResult returns.
        tableViewer.setComparator(new ViewerComparator());
        // The viewer holds the same list the handlers modify; ArrayContentProvider rereads it on
        // each refresh().
        tableViewer.setInput(dialogInput);
        
        // buttons
        Composite buttonsComposite = new Composite(composite, SWT.NONE);
        gd = new GridData(GridData.FILL_VERTICAL);
        buttonsComposite.setLayoutData(gd);
        layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonsComposite.setLayout(layout);

        final Button newButton = DialogUtils.createButton(buttonsComposite, " New... ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.BEGINNING;
        newButton.setLayoutData(gd);

        final Button editButton = DialogUtils.createButton(buttonsComposite, " Edit... ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.BEGINNING;
        editButton.setLayoutData(gd);
        // Edit and Remove need a selected row; the selection listener enables them.
        editButton.setEnabled(false);

        final Button removeButton = DialogUtils.createButton(buttonsComposite, " Remove ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.BEGINNING;
        removeButton.setLayoutData(gd);
        removeButton.setEnabled(false);

        final Button importButton = DialogUtils.createButton(buttonsComposite, " Import... ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.BEGINNING;
        importButton.setLayoutData(gd);
        
        label = new Label(composite, SWT.NONE);
        label.setText("Expression:");
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
        label.setLayoutData(gd);
        
        final Text text = new Text(composite, SWT.WRAP | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
        gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
        gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 10);
        text.setLayoutData(gd);
        text.setEditable(false);
        
        
        // Keeps Edit/Remove enablement and the script preview in step with the selection; an empty
        // selection disables both buttons and clears the preview.
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
        		IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
        		editButton.setEnabled(!selection.isEmpty());
        		removeButton.setEnabled(!selection.isEmpty());
        		if (!selection.isEmpty()) {
        			ConditionalVisibilityInfo info = (ConditionalVisibilityInfo)selection.getFirstElement();
        			text.setText(info.getScript());
        		} else {
        			text.setText("");
        		}
            }
        });
        
        // Passing null info makes the edit dialog start from a blank entry. The new entry is added
        // to the list and selected, and the selection listener then enables Edit/Remove and shows
        // its script.
        newButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		ConditionalVisibilityEditDialog dialog = new ConditionalVisibilityEditDialog(
						getShell(), null, conds, element.getRootElement(), type);
				if (dialog.open() == IDialogConstants.OK_ID) {
					ConditionalVisibilityInfo info = (ConditionalVisibilityInfo)dialog.getResult()[0];
					dialogInput.add(info);
					tableViewer.refresh();
					tableViewer.setSelection(new StructuredSelection(info), true);
				}
        	}
		});
        
        // List.remove(Object) drops the first element equal to the selected entry.
        removeButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
        		dialogInput.remove(selection.getFirstElement());
        		tableViewer.refresh();
        	}
		});
        
        // The edit dialog works on a copy of the selected entry, so Cancel leaves it untouched. On
        // OK, copy() writes the edited values into the existing object, so that object keeps its
        // place in the list.
        editButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
        		if (!selection.isEmpty()) {
        			ConditionalVisibilityInfo oldInfo = (ConditionalVisibilityInfo)selection.getFirstElement();
        			ConditionalVisibilityEditDialog dialog = new ConditionalVisibilityEditDialog(
							getShell(), oldInfo, conds, element.getRootElement(), type);
					if (dialog.open() == IDialogConstants.OK_ID) {
						ConditionalVisibilityInfo info = (ConditionalVisibilityInfo)dialog.getResult()[0];
						oldInfo.copy(info);
						tableViewer.refresh();
						tableViewer.setSelection(new StructuredSelection(info), true);
					}
        		}
        	}
		});
        
        // A null result from the import dialog is ignored even after OK, so nothing is added.
        importButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
				ConditionalVisibilityImportDialog dialog = new ConditionalVisibilityImportDialog(
						getShell(), conds, element, type);
				if (dialog.open() == IDialogConstants.OK_ID) {
					ConditionalVisibilityInfo info = (ConditionalVisibilityInfo)dialog.getResult()[0];
					if (info != null) {
						dialogInput.add(info);
						tableViewer.refresh();
						tableViewer.setSelection(new StructuredSelection(info), true);
					}
				}
        	}
		});
        // The help context id is built from this class's simple name.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui."+this.getClass().getSimpleName());
        return composite;
	}

	@Override
	protected void computeResult() {
		// Returns every entry in the list, in list order rather than the table's sorted order.
		setSelectionResult(dialogInput.toArray());
	}


}
