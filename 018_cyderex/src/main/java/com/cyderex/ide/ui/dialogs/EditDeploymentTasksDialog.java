/*
 * Lets the user build an ordered list of deployment tasks from the available task types. The left
 * table lists the helper's sorted types and the right table holds the task list; buttons, a
 * double-click, the Delete key and drag-and-drop add, remove and reorder tasks. The tables' inputs
 * are plain lists that each edit replaces through setInput, and getTasks and getTypes return
 * copies of them, so the viewer input is the shared state. After each change updateDialog sets
 * button enablement from the current selections. Selecting exactly one task loads it into the
 * EditTaskPanel and shows its type's description; computeResult reports the task list only if it
 * differs from the list created at construction.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * The result holds the edited task list as an Object array, or null when the list matches the one
 * created at construction.
 */
public class EditDeploymentTasksDialog extends SelectionStatusDialog {
	private static final String HELP_ID_REF = "EditDeploymentTasksDialog";
	/**
	 * Width of the types table and description text in characters, converted to pixels with the
	 * dialog font; the tasks table uses the same 45 as a literal.
	 */
	public static final int TABLE_WIDTH = 45;

	/**
	 * Table height in character rows.
	 */
	private static final int TABLE_HEIGHT = 20;

	/**
	 * Supplies the sorted type list, the initial tasks and each new task, and is also handed to
	 * the EditTaskPanel.
	 */
	private final EditDeploymentTasksHelper helper;

	private TableViewer typesTableViewer;

	private TableViewer tasksTableViewer;

	private EditTaskPanel editTaskPanel;

	private Text descrText;

	private Label attributeTitleLabel;

	private Button addButton;

	private Button removeButton;

	private Button upButton;

	private Button downButton;

	public EditDeploymentTasksDialog(Shell parent, IDeploymentPlan deploymentPlan) {
		super(parent);
		this.setTitle("Deployment Tasks");
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
		this.helper = new EditDeploymentTasksHelper(deploymentPlan);
		// This list is the baseline computeResult compares against. The table gets its own list
		// from a second createTasks call, so an untouched list counts as unchanged only through
		// the tasks' equals method.
		this.setInitialElementSelections(Collections.unmodifiableList(this.helper.createTasks()));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = this.createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		GridData gd;
		GridLayout layout;
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		layout = new GridLayout();
		// Four columns: types table, add/remove buttons, tasks table, up/down buttons; the four
		// header labels fill the same cells in that order.
		layout.numColumns = 4;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);
		DialogUtils.createLabel(selComponent, "Available Tasks:", SWT.NONE);
		DialogUtils.createLabel(selComponent, "", SWT.NONE);
		DialogUtils.createLabel(selComponent, "Tasks:", SWT.NONE);
		DialogUtils.createLabel(selComponent, "", SWT.NONE);
		Table typesTable = DialogUtils.createTable(selComponent,
				SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.MULTI);
		typesTable.setFont(JFaceResources.getDialogFont());
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = this.convertWidthInCharsToPixels(TABLE_WIDTH);
		gd.heightHint = this.convertHeightInCharsToPixels(TABLE_HEIGHT);
		typesTable.setLayoutData(gd);
		this.typesTableViewer = new TableViewer(typesTable);
		this.typesTableViewer.setLabelProvider(new EditDeploymentTasksDialog.TypesTableLabelProvider());
		this.typesTableViewer.setContentProvider(new ArrayContentProvider());
		this.setTypes(this.helper.sortedTypes);
		this.typesTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// A type selection shows that type's description, blank unless exactly one type is
				// selected, and clears the edit panel and its title.
				EditDeploymentTasksDialog.this.setSelectedType(EditDeploymentTasksDialog.this.getSelectedSingleType());
				EditDeploymentTasksDialog.this.setCurrentEditingTask((EditDeploymentTasksHelper.Task) null);
				EditDeploymentTasksDialog.this.updateDialog();
			}
		});
		this.typesTableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-clicking appends one new task per selected type, the same as the Add
				// button.
				EditDeploymentTasksDialog.this.addTasks(false);
			}
		});
		Composite centerButtonComposite = DialogUtils.createComposite(selComponent, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.widthHint = this.convertWidthInCharsToPixels(16);
		centerButtonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		centerButtonComposite.setLayout(layout);
		this.fillCenterButtonComposite(centerButtonComposite);
		Table tasksTable = DialogUtils.createTable(selComponent,
				SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.MULTI);
		tasksTable.setFont(JFaceResources.getDialogFont());
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = this.convertWidthInCharsToPixels(45);
		gd.heightHint = this.convertHeightInCharsToPixels(TABLE_HEIGHT);
		tasksTable.setLayoutData(gd);
		this.tasksTableViewer = new TableViewer(tasksTable);
		this.tasksTableViewer.setLabelProvider(new EditDeploymentTasksDialog.TasksTableLabelProvider());
		this.tasksTableViewer.setContentProvider(new ArrayContentProvider());
		this.setTasks(this.helper.createTasks());
		this.tasksTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				EditDeploymentTasksHelper.Task selectedTask = EditDeploymentTasksDialog.this
						.getSelectedSingleTask();
				// The panel edits a task only when exactly one is selected; with none or several
				// it is cleared, and the description follows the selected task's type.
				EditDeploymentTasksDialog.this.setCurrentEditingTask(selectedTask);
				EditDeploymentTasksDialog.this
						.setSelectedType(selectedTask != null ? selectedTask.getType() : null);
				EditDeploymentTasksDialog.this.updateDialog();
			}
		});
		tasksTable.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// MOD2 is Shift. Plain Delete removes the selected tasks without asking;
				// Shift+Delete, with or without other modifiers, asks for confirmation and then
				// removes every task. Delete with other modifiers but no Shift is left alone.
				boolean shiftPressed = (e.stateMask & SWT.MOD2) != 0;
				if (e.keyCode == SWT.DEL && (e.stateMask == 0 || shiftPressed)) {
					EditDeploymentTasksDialog.this.removeTasks(shiftPressed, shiftPressed);
					// Stops the table's own handling of a key press consumed here.
					e.doit = false;
				}

			}
		});
		Composite rightButtonComposite = DialogUtils.createComposite(selComponent, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.widthHint = this.convertWidthInCharsToPixels(12);
		rightButtonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		rightButtonComposite.setLayout(layout);
		this.fillRightButtonComposite(rightButtonComposite);
		// Empty spacer row spanning all four columns.
		DialogUtils.createLabel(selComponent, "", SWT.NONE)
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		DialogUtils.createLabel(selComponent, "Description type:", SWT.NONE)
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Shows the type id of the task being edited, above the edit panel.
		this.attributeTitleLabel = DialogUtils.createLabel(selComponent, "", SWT.NONE);
		this.attributeTitleLabel
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		this.descrText = DialogUtils.createTextArea(selComponent,
				SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = this.convertWidthInCharsToPixels(TABLE_WIDTH);
		this.descrText.setLayoutData(gd);
		// Read-only and painted with the parent's background, so it reads as a label rather than
		// an input.
		this.descrText.setEditable(false);
		this.descrText.setBackground(this.descrText.getParent().getBackground());
		this.editTaskPanel = new EditTaskPanel(selComponent, this.helper);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		// Fixed pixel height for the edit panel, which spans the three columns to the right of the
		// description.
		gd.heightHint = 110;
		this.editTaskPanel.setLayoutData(gd);
		// Starts with an empty description until a selection sets one.
		this.setSelectedType((DeploymentTaskType) null);

		List<EditDeploymentTasksHelper.Task> tasks = this.getTasks();
		if(!tasks.isEmpty()) {
			// Preselects the first task when the list is not empty.
			this.setSelectedTasks(Collections.singletonList(tasks.get(0)));
		}
		this.tasksTableViewer.getTable().setFocus();
		// Sets the initial button enablement from the selections made above.
		this.updateDialog();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(selComponent,
				"com.cyderex.ide.ui.EditDeploymentTasksDialog");
		return selComponent;
	}

	private void fillCenterButtonComposite(Composite centerButtonComposite) {
		GridData gd = null;
		this.addButton = DialogUtils.createButton(centerButtonComposite, "&Add -->");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		this.addButton.setLayoutData(gd);
		// Stays disabled until updateButtons sees a selected type.
		this.addButton.setEnabled(false);
		this.addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				EditDeploymentTasksDialog.this.addTasks(false);
			}
		});
		this.removeButton = DialogUtils.createButton(centerButtonComposite, "<-- Re&move");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		this.removeButton.setLayoutData(gd);
		this.removeButton.setEnabled(false);
		this.removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				EditDeploymentTasksDialog.this.removeTasks(false, false);
			}
		});
	}

	/**
	 * Appends one new task per type, every type when allFlag is set or else the selected ones in
	 * table order, after the existing tasks, then selects only the new tasks. With tasks [X] and
	 * types A and B selected, the list becomes [X, A', B'] with A' and B' selected. Only called
	 * with false here.
	 */
	private void addTasks(boolean allFlag) {
		List<DeploymentTaskType> types = allFlag ? this.getTypes() : this.getSelectedTypes();
		List<EditDeploymentTasksHelper.Task> tasks = new ArrayList(this.getTasks());
		List<EditDeploymentTasksHelper.Task> addedTasks = new ArrayList();
		Iterator<DeploymentTaskType> i = types.iterator();
		while(i.hasNext()) {
			DeploymentTaskType type = i.next();
			addedTasks.add(this.helper.createTask(type));
		}
		tasks.addAll(addedTasks);
		this.setTasks(tasks);
		this.setSelectedTasks(addedTasks);
		this.tasksTableViewer.getTable().setFocus();
		this.updateDialog();
	}

	/**
	 * With allFlag set, newTasks stays empty, so every task is cleared; otherwise the selected
	 * tasks go and a neighbouring row is chosen to stay selected. When confirmDialogFlag is set
	 * and the user cancels, nothing changes.
	 */
	private void removeTasks(boolean allFlag, boolean confirmDialogFlag) {
		if(!confirmDialogFlag || MessageDialog.openConfirm(this.getShell(), "Delete Tasks",
				"Do you want to delete all tasks?")) {
			EditDeploymentTasksHelper.Task taskToSelect = null;
			List<EditDeploymentTasksHelper.Task> newTasks = new ArrayList();
			if(!allFlag) {
				final List<EditDeploymentTasksHelper.Task> tasks = Collections
						.unmodifiableList(this.getTasks());
				List<EditDeploymentTasksHelper.Task> selectedTasks = new ArrayList(
						this.getSelectedTasks());
				// Sorts the selection by descending table position, so the search below starts
				// from the lowest selected row.
				Collections.sort(selectedTasks,
						new Comparator<EditDeploymentTasksHelper.Task>() {
							public int compare(EditDeploymentTasksHelper.Task o1, EditDeploymentTasksHelper.Task o2) {
								int i1 = tasks.indexOf(o1);
								int i2 = tasks.indexOf(o2);
								return -(i1 - i2);
							}
						});
				Iterator<EditDeploymentTasksHelper.Task> i = selectedTasks.iterator();

				// Picks the row just above a selected task, moving on when that row is selected
				// too. With tasks [A,B,C,D] and B, D selected, D's predecessor C is chosen. With
				// A, B selected, B's predecessor A is itself selected and A has no predecessor, so
				// the loop stops and the fallback below picks C.
				while(taskToSelect == null && i.hasNext()) {
					EditDeploymentTasksHelper.Task attrInfo = i.next();
					int index = tasks.indexOf(attrInfo) - 1;
					if(index < 0) {
						break;
					}

					taskToSelect = tasks.get(index);
					if(selectedTasks.contains(taskToSelect)) {
						taskToSelect = null;
					}
				}

				newTasks.addAll(tasks);
				// removeAll drops every element equal to a selected task.
				newTasks.removeAll(selectedTasks);
				if(taskToSelect == null && !newTasks.isEmpty()) {
					// Fallback: the first remaining task, or no selection at all if the list is
					// now empty.
					taskToSelect = newTasks.get(0);
				}
			}

			this.setTasks(newTasks);
			if(taskToSelect != null) {
				this.setSelectedTasks(Collections.singletonList(taskToSelect));
			}

			this.updateDialog();
		}
	}

	/**
	 * The title shows the task's type id; a null task clears the title and is still passed to the
	 * panel, which then shows nothing to edit.
	 */
	private void setCurrentEditingTask(EditDeploymentTasksHelper.Task task) {
		if(task != null) {
			this.attributeTitleLabel.setText(new StringBuilder("Selected Task: ").append(task.getTypeId()).toString());
		} else {
			this.attributeTitleLabel.setText("");
		}

		this.editTaskPanel.setTask(task);
	}

	private void fillRightButtonComposite(Composite rightButtonComposite) {
		GridData gd = null;
		this.upButton = DialogUtils.createButton(rightButtonComposite, "Up");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		this.upButton.setLayoutData(gd);
		this.upButton.setEnabled(false);
		this.downButton = DialogUtils.createButton(rightButtonComposite, "Down");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		this.downButton.setLayoutData(gd);
		this.downButton.setEnabled(false);
		// Moves each selected task one row up. The forward scan swaps a selected element with its
		// predecessor, so a contiguous block moves together: [A,B,C] with B and C selected becomes
		// [B,C,A]. updateDialog disables Up once the first row is selected.
		DialogUtils.LoopFire.addListener(this.upButton, new DialogUtils.LoopFire() {
			public void run() {
				List elems = (List) EditDeploymentTasksDialog.this.tasksTableViewer.getInput();
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(((IStructuredSelection) EditDeploymentTasksDialog.this.tasksTableViewer
						.getSelection()).toList());
				int n = EditDeploymentTasksDialog.this.tasksTableViewer.getTable().getItemCount();

				for(int i = 1; i < n; ++i) {
					Object elem = newElems.get(i);
					if(selection.contains(elem)) {
						Object elem2 = newElems.get(i - 1);
						newElems.set(i - 1, elem);
						newElems.set(i, elem2);
					}
				}

				EditDeploymentTasksDialog.this.tasksTableViewer.setInput(newElems);
				EditDeploymentTasksDialog.this.updateDialog();
			}
		});
		// Mirror of Up: the scan runs from the second-to-last row toward the first and swaps each
		// selected element with the one below it, so [A,B,C] with A and B selected becomes
		// [C,A,B].
		DialogUtils.LoopFire.addListener(this.downButton, new DialogUtils.LoopFire() {
			public void run() {
				List elems = (List) EditDeploymentTasksDialog.this.tasksTableViewer.getInput();
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(((IStructuredSelection) EditDeploymentTasksDialog.this.tasksTableViewer
						.getSelection()).toList());
				int n = EditDeploymentTasksDialog.this.tasksTableViewer.getTable().getItemCount();

				for(int i = 1; i < n; ++i) {
					Object elem = newElems.get(n - i - 1);
					if(selection.contains(elem)) {
						Object elem2 = newElems.get(n - i);
						newElems.set(n - i, elem);
						newElems.set(n - i - 1, elem2);
					}
				}

				EditDeploymentTasksDialog.this.tasksTableViewer.setInput(newElems);
				EditDeploymentTasksDialog.this.updateDialog();
			}
		});
		// After a drag-and-drop reorder, refreshes the buttons, since the first or last row may
		// have changed.
		StructuredViewerDNDManager
				.addDNDListener(this.tasksTableViewer, 2, new StructuredViewerDNDManager.DefaultListener() {
					@Override
					public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer) {
						super.drop(targetWidget, selection, viewer);
						EditDeploymentTasksDialog.this.updateDialog();
					}
				});
	}

	/**
	 * The one refresh point called after every change; only button states depend on it.
	 */
	private void updateDialog() {
		this.updateButtons();
	}

	/**
	 * Up is off when the first task is selected and Down when the last one is; with no selected
	 * task both are off. A selected task implies a non-empty list, so get(0) always finds an
	 * element.
	 */
	private void updateButtons() {
		List<EditDeploymentTasksHelper.Task> tasks = this.getTasks();
		List<DeploymentTaskType> selectedTypes = this.getSelectedTypes();
		List<EditDeploymentTasksHelper.Task> selectedTasks = this.getSelectedTasks();
		if(selectedTasks.isEmpty()) {
			this.upButton.setEnabled(false);
			this.downButton.setEnabled(false);
		} else {
			this.upButton.setEnabled(!selectedTasks.contains(tasks.get(0)));
			this.downButton.setEnabled(!selectedTasks.contains(tasks.get(tasks.size() - 1)));
		}

		this.addButton.setEnabled(!selectedTypes.isEmpty());
		this.removeButton.setEnabled(!selectedTasks.isEmpty());
	}

	/**
	 * Compares the constructor's baseline list with the current tasks, order included. An equal
	 * list gives a null result; otherwise the result is the full current list in table order.
	 */
	protected void computeResult() {
		List<?> intElemSels = this.getInitialElementSelections();
		// A null baseline is treated as empty, so an empty task list then counts as unchanged.
		if(intElemSels == null) {
			intElemSels = new ArrayList();
		}

		List<EditDeploymentTasksHelper.Task> currentElemSels = this.getTasks();
		if(ObjectUtils.equals(intElemSels, currentElemSels)) {
			this.setSelectionResult((Object[]) null);
		} else {
			this.setSelectionResult(currentElemSels.toArray());
		}

	}

	private void setTypes(List<DeploymentTaskType> types) {
		this.typesTableViewer.setInput(types);
	}

	private void setTasks(List<EditDeploymentTasksHelper.Task> tasks) {
		this.tasksTableViewer.setInput(tasks);
	}

	private List<DeploymentTaskType> getTypes() {
		return new ArrayList((List) this.typesTableViewer.getInput());
	}

	private List<EditDeploymentTasksHelper.Task> getTasks() {
		return new ArrayList((List) this.tasksTableViewer.getInput());
	}

	private void setSelectedType(DeploymentTaskType type) {
		String txt = "";
		if(type != null) {
			// A type without a description shows an empty text.
			txt = StringUtils.defaultString(type.description);
		}

		this.descrText.setText(txt);
	}

	private void setSelectedTasks(List<EditDeploymentTasksHelper.Task> tasks) {
		// Null clears the selection; reveal set to true scrolls the selected rows into view.
		if(tasks == null) {
			tasks = new ArrayList();
		}
		this.tasksTableViewer.setSelection(new StructuredSelection(new ArrayList(tasks)), true);
	}

	/**
	 * Returns the viewer's selection sorted by position in the viewer's input list, whatever order
	 * the rows were clicked in; each comparison makes two indexOf scans of the input.
	 */
	private static final List<?> getSelectedObjects(TableViewer viewer) {
		final List<?> input = (List) viewer.getInput();
		List<Object> list = new ArrayList(((IStructuredSelection) viewer.getSelection()).toList());
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				int i1 = input.indexOf(o1);
				int i2 = input.indexOf(o2);
				return i1 - i2;
			}
		});
		return list;
	}

	private List<DeploymentTaskType> getSelectedTypes() {
		return new ArrayList(getSelectedObjects(this.typesTableViewer));
	}

	private List<EditDeploymentTasksHelper.Task> getSelectedTasks() {
		return new ArrayList(getSelectedObjects(this.tasksTableViewer));
	}

	private EditDeploymentTasksHelper.Task getSelectedSingleTask() {
		List<EditDeploymentTasksHelper.Task> selectedTasks = this.getSelectedTasks();
		// Null when nothing or more than one task is selected.
		return selectedTasks.size() == 1 ? selectedTasks.get(0) : null;
	}

	private DeploymentTaskType getSelectedSingleType() {
		List<DeploymentTaskType> selectedTypes = this.getSelectedTypes();
		return selectedTypes.size() == 1 ? selectedTypes.get(0) : null;
	}

	/**
	 * Types table rows show the type id and the type's deployment-task image.
	 */
	private static final class TypesTableLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public TypesTableLabelProvider() {
		}

		public String getColumnText(Object element, int columnIndex) {
			return ((DeploymentTaskType) element).id;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return WebMLElementLabelProvider.getDeploymentTaskImage((DeploymentTaskType) element);
		}
	}

	/**
	 * Tasks table rows show the task's type id and its type's image, so two tasks of one type look
	 * the same.
	 */
	private static final class TasksTableLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public TasksTableLabelProvider() {
		}

		public String getColumnText(Object element, int columnIndex) {
			return ((EditDeploymentTasksHelper.Task) element).getTypeId();
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return WebMLElementLabelProvider
					.getDeploymentTaskImage(((EditDeploymentTasksHelper.Task) element).getType());
		}
	}
}
