/*
 * Builds the form section of a business-object editor page that shows the root's properties in a
 * six-column editable table, with a tabbed text area below it for the root's project documentation
 * and analyst note. Every user edit is wrapped in an undoable operation made by the nested factory
 * and passed to BOEditor.executeOperation under the editor's undo context. This covers cell edits,
 * add, remove and reorder, and typing in the two tabs. One kind of operation swaps single field
 * values on one element, using stored new and old pairs. The other kind replaces the whole
 * property list through setInputElements, which writes the list into the root and resets the
 * viewer input. Each operation records the viewer selection when it first runs, restores it on
 * undo, and selects its affected rows on redo.
 */
package com.cyderex.bpm.ui.editors.bo;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.core.bo.IBOElement;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.BOSelectionDialog;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.bpm.ui.warnings.FixDuplicatedBOUUID;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.CustomTableToolTip;
import com.cyderex.commons.mf.ui.dialogs.DynamicListSelectionDialog;
import com.cyderex.commons.mf.ui.dialogs.EditableTable;
import com.cyderex.commons.mf.ui.dialogs.MultiLineInputDialog;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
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
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.ide.IDE;

/**
 * The column order built in the constructor, PROPERTIES and createCellEditors must line up index
 * for index. The constructor asserts that the column count equals PROPERTIES.length, and
 * createCellEditors asserts that the editor count equals it too.
 */
public class BOGeneralPageTable extends SectionPart {

	/**
	 * Header texts for the text columns; the three icon-button columns (case values, project
	 * documentation, analyst note) get empty headers.
	 */
	public static final String TABLE_HEADER_PROPERTY_NAME = "Property Name";

	public static final String TABLE_HEADER_TYPE = "Type";

	public static final String TABLE_HEADER_SELECTION_POLICY = "Selection Policy";

	/**
	 * Supplies the BORoot being edited, the current project and the owning editor, whose undo
	 * context every operation on this page uses.
	 */
	private final BOGeneralPage editorPage;

	/**
	 * Supplies cell editors, the cell modifier, the label provider and the button panel. It also
	 * routes add, remove and reorder into list operations instead of changing the model directly.
	 */
	private _EditableTable editableTable;

	private TableViewer viewer;

	/**
	 * Captured only on the first refresh.
	 */
	private IProject currentProject;

	/**
	 * The four buttons come from fillButtonPanel in the order add, remove, up, down; updateButtons
	 * recomputes their enabled states.
	 */
	private Button addButton;

	private Button removeButton;

	private Button upButton;

	private Button downButton;

	private Text analystNoteText;

	/**
	 * Turns user edits of the analyst note tab into root-level operations; refreshAnalystNoteText
	 * wraps its programmatic setText in a non-user change so that loading the model records no
	 * operation.
	 */
	private TextChangeHelper analystNoteTextListener;

	private Text projectDocumentationText;

	private TextChangeHelper projectDocumentationTextListener;

	/**
	 * Groups the operation labels, the two change descriptions and the two operations that apply
	 * them.
	 */
	static final class _OperationFactory {

		/**
		 * Each label becomes the start of an operation's undo/redo label; callers append a space
		 * and then the new value or the affected property names.
		 */
		enum OperationType {
			CREATE_NEW_PROPERTY("Add Property"), DELETE_PROPERTIES("Delete Properties"), REORDER_PROPERTIES(
					"Reorder Properties"), CHANGE_NAME("Rename Property"), CHANGE_TYPE(
					"Change Property type"), CHANGE_REFERENCED_ITEM(
					"Change Property referenced item"), CHANGE_PROPERTY_PROJECT_DOCUMENTATION(
					"Change Property project documentation"), CHANGE_PROPERTY_ANALYST_NOTE(
					"Change Property analyst note"), CHANGE_PROJECT_DOCUMENTATION(
					"Change project documentation"), CHANGE_ANALYST_NOTE(
					"Change analyst note"), CHANGE_CASE_VALUES(
					"Change Case Values"), CHANGE_SELECTION_POLICY(
					"Change Selection Policy");

			public final String label;

			OperationType(String label) {
				this.label = StringUtils.defaultString(label);
			}
		}

		/**
		 * Picks the operation from the runtime type of data. It returns null when the label is
		 * null, when the description holds no real change, or when data is neither kind. Callers
		 * pass the result straight to executeOperation, which returns false for null, so an edit
		 * that changes nothing adds no undo entry.
		 */
		public static final _AbstractOperation getOperation(
				String operationLabel, Object data, IUndoContext undoContext,
				TableViewer viewer) {
			if (operationLabel == null)
				return null;
			if (data instanceof ChangeElementInfo) {
				ChangeElementInfo info = (ChangeElementInfo) data;
				if (info.isEmpty())
					return null;
				return new ChangeElementOperation(operationLabel, info,
						undoContext, viewer);
			}
			if (data instanceof ChangeListInfo) {
				ChangeListInfo info = (ChangeListInfo) data;
				if (info.isEmpty())
					return null;
				return new ChangeListOperation(operationLabel, info,
						undoContext, viewer);
			}
			return null;
		}

		/**
		 * Wraps doRedo and doUndo with selection handling: execute snapshots the viewer selection,
		 * redo selects the rows registered through addElementToSelect, and undo puts the snapshot
		 * back.
		 */
		abstract static class _AbstractOperation extends AbstractOperation {

			private final TableViewer viewer;

			/**
			 * Kept in insertion order without duplicates; addElementToSelect rejects repeats.
			 */
			private final List elementsToSelect = new ArrayList();

			private final List oldSelectedElements = new ArrayList();

			/**
			 * Turns true once any element is registered; while false, redo leaves the viewer
			 * selection as it is.
			 */
			private boolean enableSelection = false;

			public _AbstractOperation(
					String label, TableViewer viewer) {
				super(label);
				this.viewer = viewer;
			}

			void addElementToSelect(Object element) {
				if (element == null)
					return;
				// A collection is refused here so that a list is never stored as one selected
				// element; collections go through addElementsToSelect, which adds their members
				// one by one.
				Assert.isTrue(!(element instanceof Collection), "Invalid type '"
						+ element.getClass() + "'");
				if (elementsToSelect.contains(element))
					return;
				elementsToSelect.add(element);
				enableSelection = true;
			}

			void addElementsToSelect(Collection elements) {
				if (elements == null)
					return;
				for (Object element : elements)
					addElementToSelect(element);
			}

			public final IStatus execute(IProgressMonitor monitor,
					IAdaptable adaptableInfo) throws ExecutionException {
				// The snapshot is taken only in execute; a redo from history calls redo directly
				// and keeps this first snapshot, so undo returns to the selection that existed
				// when the change was first made.
				oldSelectedElements.addAll(((IStructuredSelection) viewer
						.getSelection()).toList());
				return redo(monitor, adaptableInfo);
			}

			/**
			 * A null list leaves the selection untouched. Any failure is only logged, so a
			 * selection problem after the model has already changed does not turn the operation's
			 * result into a failure. The list is copied so the selection does not share the
			 * operation's own list.
			 */
			private void updateSelection(List selection) {
				try {
					if (selection == null)
						return;
					viewer.setSelection(new StructuredSelection(new ArrayList(
							selection)), true);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e,
							"com.cyderex.bpm.ui");
				}
			}

			public final IStatus redo(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				// The model changes first and the selection second, so the rows being selected are
				// already part of the updated input.
				IStatus res = doRedo();
				updateSelection(enableSelection ? elementsToSelect : null);
				return res;
			}

			protected abstract IStatus doRedo() throws ExecutionException;

			public final IStatus undo(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				IStatus res = doUndo();
				updateSelection(oldSelectedElements);
				return res;
			}

			protected abstract IStatus doUndo() throws ExecutionException;

		}

		/**
		 * Holds single-field changes for one element. Each field is a Pair of new value (first)
		 * and old value (second), or null when that field does not change. The setters read the
		 * old value from the element when they are called, so they must run before the operation
		 * applies anything.
		 */
		static final class ChangeElementInfo {

			public final IBOElement element;

			public Pair<String, String> uuidInfo;

			/**
			 * Used only for the UUID change, where it is handed to
			 * FixDuplicatedBOUUID.changeRootUUID together with the new or old UUID.
			 */
			@Deprecated
			private BOEditor editor;

			public Pair<String, String> nameInfo;

			public Pair<String, String> typeInfo;

			public Pair<String, String> selectionPolicyInfo;

			public Pair<String, String> referencedItemInfo;

			public Pair<String, String> analystNoteInfo;

			public Pair<String, String> projectDocumentationInfo;

			public Pair<List<BOProperty.BOCaseValue>, List<BOProperty.BOCaseValue>> caseValuesInfo;

			private ChangeElementInfo(IBOElement element) {
				this.element = element;
			}

			/**
			 * Null lists count as empty; lists equal by List.equals, same elements in the same
			 * order, give null so nothing is recorded. For example, old null and new empty become
			 * two empty lists and return null.
			 */
			private Pair<List<BOProperty.BOCaseValue>, List<BOProperty.BOCaseValue>> createChange(
					List<BOProperty.BOCaseValue> newValue,
					List<BOProperty.BOCaseValue> oldValue) {
				if (oldValue == null)
					oldValue = new ArrayList<BOProperty.BOCaseValue>();
				if (newValue == null)
					newValue = new ArrayList<BOProperty.BOCaseValue>();
				if (oldValue.equals(newValue))
					return null;
				return new Pair(newValue, oldValue);
			}

			/**
			 * Null and empty text count as the same value. For example, clearing a note that is
			 * stored as null gives "" against "" and returns null, so no operation is created.
			 */
			private Pair<String, String> createChange(String newValue,
					String oldValue) {
				oldValue = StringUtils.defaultString(oldValue);
				newValue = StringUtils.defaultString(newValue);
				if (oldValue.equals(newValue))
					return null;
				return new Pair(newValue, oldValue);
			}

			@Deprecated
			public void setUUIDChange(String newValue, BOEditor editor) {
				// Casts to BORoot, whereas the name, type, policy, referenced item and case value
				// setters cast to BOProperty; only the analyst note and project documentation
				// setters work on any IBOElement.
				this.uuidInfo = createChange(newValue, ((BORoot) element)
						.getUUID());
				this.editor = editor;
			}

			public void setNameChange(String newValue) {
				this.nameInfo = createChange(newValue, ((BOProperty) element)
						.getName());
			}

			public void setTypeChange(String newValue) {
				this.typeInfo = createChange(newValue, ((BOProperty) element)
						.getType());
			}

			public void setSelectionPolicyInfo(String newValue) {
				// The current flag is turned into the text "multiple" or "single" so it can be
				// compared with the new text. ChangeElementOperation maps it back by testing
				// equality with "multiple". For example, a multiple-policy property set to
				// "single" stores ("single","multiple"); redo clears the flag and undo sets it
				// again.
				this.selectionPolicyInfo = createChange(newValue,
						((BOProperty) element).isMultipleSelectionPolicy() ? "multiple"
								: "single");
			}

			public void setAnalystNoteChange(String newValue) {
				this.analystNoteInfo = createChange(newValue,
						element.getAnalystNote());
			}

			public void setProjectDocumentationChange(String newValue) {
				this.projectDocumentationInfo = createChange(newValue,
						element.getProjectDocumentation());
			}

			public void setReferencedItemChange(String newValue) {
				this.referencedItemInfo = createChange(newValue,
						((BOProperty) element).getReferencedItem());
			}

			public void setCaseValuesChange(List<BOProperty.BOCaseValue> newValue) {
				this.caseValuesInfo = createChange(newValue,
						((BOProperty) element).getBOCaseValues());
			}

			/**
			 * True when no setter recorded a change, which makes getOperation return null.
			 */
			public boolean isEmpty() {
				if ((uuidInfo == null) && (nameInfo == null)
						&& (typeInfo == null)
						&& (selectionPolicyInfo == null)
						&& (referencedItemInfo == null)
						&& (analystNoteInfo == null)
						&& (projectDocumentationInfo == null)
						&& (caseValuesInfo == null))
					return true;
				return false;
			}

		}

		/**
		 * Redo writes the first value of every non-null pair and undo writes the second. Several
		 * fields set on one info object therefore change and revert together as one undo step.
		 */
		static final class ChangeElementOperation extends _AbstractOperation {

			public final ChangeElementInfo info;

			public ChangeElementOperation(
					String operationLabel,
					ChangeElementInfo info, IUndoContext undoContext,
					TableViewer viewer) {
				super(operationLabel, viewer);
				addContext(undoContext);
				this.info = info;
			}

			@Override
			public IStatus doRedo() throws ExecutionException {
				try {
					Pair<String, String> c;
					if ((c = info.uuidInfo) != null)
						FixDuplicatedBOUUID.changeRootUUID((BORoot) info.element,
								c.first, info.editor);
					if ((c = info.nameInfo) != null)
						((BOProperty) info.element).setName(c.first);
					if ((c = info.typeInfo) != null)
						((BOProperty) info.element).setType(c.first);
					if ((c = info.selectionPolicyInfo) != null)
						((BOProperty) info.element)
								.setMultipleSelectionPolicy("multiple"
										.equals(c.first));
					if ((c = info.analystNoteInfo) != null)
						info.element.setAnalystNote(c.first);
					if ((c = info.projectDocumentationInfo) != null)
						info.element.setProjectDocumentation(c.first);
					if ((c = info.referencedItemInfo) != null)
						((BOProperty) info.element).setReferencedItem(c.first);
					Pair<List<BOProperty.BOCaseValue>, List<BOProperty.BOCaseValue>> c2;

					if ((c2 = info.caseValuesInfo) != null)
						((BOProperty) info.element).setBOCaseValues(c2.first);
				} catch (Throwable e) {
					// Any Throwable from the setters is rethrown as ExecutionException so the
					// operation history sees the failure.
					throw new ExecutionException(e.getLocalizedMessage(), e);
				}
				return Status.OK_STATUS;
			}

			@Override
			public IStatus doUndo() throws ExecutionException {
				try {
					Pair<String, String> c;
					if ((c = info.uuidInfo) != null)
						FixDuplicatedBOUUID.changeRootUUID((BORoot) info.element,
								c.second, info.editor);
					if ((c = info.nameInfo) != null)
						((BOProperty) info.element).setName(c.second);
					if ((c = info.typeInfo) != null)
						((BOProperty) info.element).setType(c.second);
					if ((c = info.selectionPolicyInfo) != null)
						((BOProperty) info.element)
								.setMultipleSelectionPolicy("multiple"
										.equals(c.second));
					if ((c = info.analystNoteInfo) != null)
						info.element.setAnalystNote(c.second);
					if ((c = info.projectDocumentationInfo) != null)
						info.element.setProjectDocumentation(c.second);
					if ((c = info.referencedItemInfo) != null)
						((BOProperty) info.element).setReferencedItem(c.second);
					Pair<List<BOProperty.BOCaseValue>, List<BOProperty.BOCaseValue>> c2;

					if ((c2 = info.caseValuesInfo) != null)
						((BOProperty) info.element).setBOCaseValues(c2.second);
				} catch (Throwable e) {
					throw new ExecutionException(e.getLocalizedMessage(), e);
				}
				return Status.OK_STATUS;
			}

		}

		/**
		 * Snapshots of the whole row list before and after an add, remove or reorder. Both lists
		 * are copied and made unmodifiable, so later changes to the caller's lists cannot change
		 * what redo and undo restore. A null list becomes an empty one.
		 */
		static final class ChangeListInfo {

			public final BOGeneralPageTable generalPageTable;

			public final List<Object> newList;

			public final List<Object> oldList;

			private ChangeListInfo(
					BOGeneralPageTable generalPageTable, List newList,
					List oldList) {
				this.generalPageTable = generalPageTable;
				this.newList = newList != null ? Collections
						.unmodifiableList(new ArrayList<Object>(newList))
						: Collections.emptyList();
				this.oldList = oldList != null ? Collections
						.unmodifiableList(new ArrayList<Object>(oldList))
						: Collections.emptyList();
			}

			/**
			 * True when both snapshots hold the same elements in the same order, for example a
			 * reorder that leaves every row in place.
			 */
			public boolean isEmpty() {
				return oldList.equals(newList);
			}

		}

		/**
		 * Redo and undo each replace the whole list through setInputElements on the owning table.
		 * That call writes the list into the root and resets the viewer input, so rows added by
		 * redo disappear again on undo.
		 */
		static final class ChangeListOperation extends _AbstractOperation {

			public final ChangeListInfo info;

			public ChangeListOperation(
					String operationLabel,
					ChangeListInfo info, IUndoContext undoContext,
					TableViewer viewer) {
				super(operationLabel, viewer);
				addContext(undoContext);
				this.info = info;
			}

			@Override
			public IStatus doRedo() throws ExecutionException {
				try {
					info.generalPageTable.setInputElements(info.newList);
				} catch (Throwable e) {
					throw new ExecutionException(e.getLocalizedMessage(), e);
				}
				return Status.OK_STATUS;
			}

			@Override
			public IStatus doUndo() throws ExecutionException {
				try {
					info.generalPageTable.setInputElements(info.oldList);
				} catch (Throwable e) {
					throw new ExecutionException(e.getLocalizedMessage(), e);
				}
				return Status.OK_STATUS;
			}

		}

	}

	/**
	 * Makes refresh load the property list from the root only once; later refreshes only redraw
	 * the viewer.
	 */
	private boolean firstRefresh = true;

	public final Composite client;

	/**
	 * Builds a vertical sash with the table and its button panel on top and the documentation and
	 * note tabs below. The columns are created before the TableViewer is configured because
	 * setColumnProperties is checked against the table's real column count.
	 */
	public BOGeneralPageTable(final Composite parent,
			final FormToolkit toolkit, final BOGeneralPage editorPage) {
		super(parent, toolkit, Section.NO_TITLE | Section.EXPANDED);
		this.editorPage = editorPage;
		this.client = createClientComposite(getSection(), 1, toolkit);
		final SashForm sashForm = new SashForm(client, SWT.VERTICAL);
		sashForm.setBackground(client.getBackground());
		sashForm.setSashWidth(3);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		final Composite tablePanel = new Composite(sashForm, SWT.NONE);
		tablePanel.setBackground(client.getBackground());
		tablePanel.setFont(tablePanel.getParent().getFont());
		final GridData myPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		tablePanel.setLayoutData(myPanelGridData);
		final GridLayout myPanelGridLayout = new GridLayout(2, false);
		myPanelGridLayout.marginHeight = 0;
		myPanelGridLayout.marginWidth = 0;
		tablePanel.setLayout(myPanelGridLayout);
		final Table table = toolkit.createTable(tablePanel, SWT.FULL_SELECTION
				| SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		table.setFont(JFaceResources.getDialogFont());
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// Return or Tab with no modifier starts editing at the first editable column instead of
		// moving focus; setting detail to TRAVERSE_NONE cancels the normal traversal.
		table.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				if ((e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_TAB_NEXT)
						&& e.stateMask == 0) {
					editableTable.editFirstColumnOrNextPossible(0);
					e.detail = SWT.TRAVERSE_NONE;
				}
			}
		});
		// F2 starts editing. Delete removes the selected rows through the editable table, which
		// ends in setInputElements and so in an undoable remove. Both keys set doit to false so
		// the keystroke is consumed.
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.F2 && e.stateMask == 0) {
					editableTable.editFirstColumnOrNextPossible(0);
					e.doit = false;
				} else if (e.keyCode == SWT.DEL && e.stateMask == 0) {
					editableTable.removeRows();
					e.doit = false;
				}
			}
		});
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Columns are created in PROPERTIES order: name, type, case values, selection policy, then
		// two documentation/note button columns. Widths are given in dialog-font characters, and
		// the three button columns are 4 characters wide.
		TableColumn nameTableColumn = new TableColumn(table, SWT.LEFT, 0);
		nameTableColumn.setWidth(DialogUtils.convertWidthInCharsToPixels(table,
				35));
		nameTableColumn.setText(TABLE_HEADER_PROPERTY_NAME);
		TableColumn typeTableColumn = new TableColumn(table, SWT.LEFT, 1);
		typeTableColumn.setWidth(DialogUtils.convertWidthInCharsToPixels(table,
				25));
		typeTableColumn.setText(TABLE_HEADER_TYPE);
		TableColumn caseValuesTableColumn = new TableColumn(table, SWT.LEFT, 2);
		caseValuesTableColumn.setWidth(DialogUtils.convertWidthInCharsToPixels(
				table, 4));
		caseValuesTableColumn.setText("");
		TableColumn multipleSelectionPolicTableColumn = new TableColumn(table,
				SWT.LEFT, 3);
		multipleSelectionPolicTableColumn
				.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 20));
		multipleSelectionPolicTableColumn.setText(TABLE_HEADER_SELECTION_POLICY);
		TableColumn analystNoteTableColumn = new TableColumn(table, SWT.LEFT, 4);
		analystNoteTableColumn.setWidth(DialogUtils.convertWidthInCharsToPixels(
				table, 4));
		analystNoteTableColumn.setText("");
		TableColumn projectDocumentationTableColumn = new TableColumn(table,
				SWT.LEFT, 5);
		projectDocumentationTableColumn
				.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 4));
		projectDocumentationTableColumn.setText("");
		viewer = new TableViewer(table);
		viewer.setColumnProperties(PROPERTIES);
		final int columnsCount = viewer.getTable().getColumnCount();
		// Stops a column being added without a matching PROPERTIES entry, which would shift every
		// property-to-column mapping.
		Assert.isTrue(columnsCount == PROPERTIES.length, "Columns and properties don't match "
				+ "(Columns="
				+ columnsCount
				+ " Properties="
				+ PROPERTIES.length);
		editableTable = new _EditableTable(viewer, toolkit);
		CellEditor[] editors = editableTable.createCellEditors();
		// Any slot left null gets a read-only text editor, so every column has an editor;
		// createCellEditors here fills all six slots.
		for (int c = 0; editors != null && c < editors.length; c++)
			if (editors[c] == null)
				editors[c] = new TextCellEditor(table, SWT.READ_ONLY);
		if (editors != null)
			viewer.setCellEditors(editors);
		viewer.setCellModifier(editableTable.createTableCellModifier());
		viewer.setLabelProvider(editableTable.createTableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// Passes table selection to the managed form so other parts of the form are notified with
		// this part as the source.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				getManagedForm().fireSelectionChanged(BOGeneralPageTable.this,
						e.getSelection());
			}
		});
		// A tooltip is shown only on the case values column (index 2) of non-boolean properties,
		// with one line per case value. For example, values A and B give "A\nB\n". Returning false
		// means no tooltip, which also happens when the property has no case values.
		CustomTableToolTip.setToolTip(table,
				new CustomTableToolTip.ToolTipListener() {
					public boolean fillToolTipLabel(Label label,
							TableItem item, TableColumn tableColumn,
							int columnIndex) {
						if (label == null || label.isDisposed())
							return false;
						if (item == null || item.isDisposed())
							return false;
						if (tableColumn == null || tableColumn.getWidth() <= 0)
							return false;
						String columnToolTip = null;
						Object data = item.getData();
						if (data instanceof BOProperty) {
							if (columnIndex == 2) {
								BOProperty p = (BOProperty) data;
								if (!"boolean".equalsIgnoreCase(p.getType())) {
									StringBuffer sb = new StringBuffer();
									for (BOProperty.BOCaseValue cv : p
											.getBOCaseValues())
										sb.append(cv.getValue() + "\n");
									if (sb.length() > 0) {
										columnToolTip = sb.toString();
									}
								}
							}
						}
						if (columnToolTip == null)
							return false;
						label.setText(columnToolTip);
						return true;
					}
				});
		final Composite buttonComposite = toolkit.createComposite(tablePanel);
		// The panel returns its buttons as add, remove, up, down, and the fields below rely on
		// that order.
		final Button buttons[] = editableTable.fillButtonPanel(buttonComposite);
		addButton = buttons[0];
		removeButton = buttons[1];
		upButton = buttons[2];
		downButton = buttons[3];
		final Composite commentsPanel = toolkit.createComposite(sashForm);
		final GridData commentPanelGridData = new GridData(GridData.FILL_BOTH);
		commentPanelGridData.grabExcessVerticalSpace = false;
		commentsPanel.setLayoutData(commentPanelGridData);
		final GridLayout commentsPanelGridLayout = DialogUtils
				.createSimpleGridLayout();
		commentsPanelGridLayout.marginTop = 5;
		commentsPanel.setLayout(commentsPanelGridLayout);
		// Two tabs, project documentation first and analyst note second; setSelection(0) opens the
		// documentation tab.
		final CTabFolder fTabFolder = new CTabFolder(commentsPanel, SWT.NONE);
		toolkit.adapt(fTabFolder, true, true);
		toolkit.getColors().initializeSectionToolBarColors();
		final Color selectedColor = toolkit.getColors().getColor(
				IFormColors.TB_BG);
		fTabFolder.setSelectionBackground(new Color[] { selectedColor,
				toolkit.getColors().getBackground() }, new int[] { 100 }, true);
		fTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		final CTabItem projectDocumentationItem = new CTabItem(fTabFolder,
				SWT.NULL);
		projectDocumentationItem
				.setText(BPMElementLabelProvider
						.getGenericText(IProjectDocumentation.class));
		projectDocumentationItem.setImage(BPMImages
				.get(BPMImages.Key.TAB_PROJECT_DOCUMENTATION));
		final Composite projectDocumentationComp = DialogUtils.createComposite(
				fTabFolder, SWT.NONE);
		projectDocumentationComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		projectDocumentationComp.setLayout(DialogUtils
				.createSimpleGridLayout());
		projectDocumentationText = toolkit.createText(projectDocumentationComp,
				"", SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		projectDocumentationText.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Records the whole text as a project documentation change on the root, not on the
		// selected property. The operation label is the type label plus the full new text. If the
		// text matches the stored value after null/empty normalisation, getOperation returns null
		// and executeOperation does nothing.
		projectDocumentationTextListener = new TextChangeHelper() {
			@SuppressWarnings("unchecked")
			@Override
			public void textChanged(final Control control) {
				_OperationFactory._AbstractOperation op = null;
				final _OperationFactory.ChangeElementInfo info = new _OperationFactory.ChangeElementInfo(editorPage
						.getBORoot());
				final String newComment = projectDocumentationText.getText();
				info.setProjectDocumentationChange(newComment);
				op = _OperationFactory.getOperation(
						_OperationFactory.OperationType.CHANGE_PROJECT_DOCUMENTATION.label
								+ ' ' + newComment, info, getUndoContext(),
						viewer);
				if (op != null)
					op.addElementToSelect(info.element);
				executeOperation(op);
			}

		};
		projectDocumentationTextListener
				.startListeningTo(projectDocumentationText);
		projectDocumentationItem.setControl(projectDocumentationComp);
		final CTabItem analystNoteItem = new CTabItem(fTabFolder, SWT.NULL);
		analystNoteItem.setText(BPMElementLabelProvider
				.getGenericText(IAnalystNotes.class));
		analystNoteItem.setImage(BPMImages.get(BPMImages.Key.TAB_COMMENT));
		final Composite analystNoteComp = DialogUtils.createComposite(
				fTabFolder, SWT.NONE);
		analystNoteComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		analystNoteComp.setLayout(DialogUtils.createSimpleGridLayout());
		analystNoteText = toolkit.createText(analystNoteComp, "",
				SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		analystNoteText.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Same flow as the documentation listener, applied to the root's analyst note.
		analystNoteTextListener = new TextChangeHelper() {
			@SuppressWarnings("unchecked")
			@Override
			public void textChanged(final Control control) {
				_OperationFactory._AbstractOperation op = null;
				final _OperationFactory.ChangeElementInfo info = new _OperationFactory.ChangeElementInfo(editorPage
						.getBORoot());
				final String newComment = analystNoteText.getText();
				info.setAnalystNoteChange(newComment);
				op = _OperationFactory.getOperation(
						_OperationFactory.OperationType.CHANGE_ANALYST_NOTE.label
								+ ' ' + newComment, info, getUndoContext(),
						viewer);
				if (op != null)
					op.addElementToSelect(info.element);
				executeOperation(op);
			}

		};
		analystNoteTextListener.startListeningTo(analystNoteText);
		analystNoteItem.setControl(analystNoteComp);
		fTabFolder.setSelection(0);
		// The table area takes 70 parts and the tab area 30 parts of the sash height.
		sashForm.setWeights(new int[] { 70, 30 });
		// The viewer has no input or selection yet, so this leaves remove, up and down disabled
		// and add enabled.
		updateGUI();
	}

	/**
	 * The finally block ends the non-user change even if setText throws, so later typing is still
	 * recorded as user edits.
	 */
	private void refreshAnalystNoteText() {
		final String txt = editorPage.getBORoot().getAnalystNote();
		try {
			analystNoteTextListener.startNonUserChange();
			analystNoteText.setText(txt);
		} finally {
			analystNoteTextListener.finishNonUserChange();
		}
	}

	/**
	 * Same bracketing as refreshAnalystNoteText, for the project documentation tab.
	 */
	private void refreshProjectDocumentationText() {
		final String txt = editorPage.getBORoot()
				.getProjectDocumentation();
		try {
			projectDocumentationTextListener.startNonUserChange();
			projectDocumentationText.setText(txt);
		} finally {
			projectDocumentationTextListener.finishNonUserChange();
		}
	}

	/**
	 * Selects the root's property with this UUID; an unknown UUID leaves the current selection
	 * unchanged.
	 */
	public void selectBOPRoperty(String uuid) {
		BOProperty property = editorPage.getBORoot().getPropertyByUUID(uuid);
		if (property != null)
			viewer.setSelection(new StructuredSelection(property));
	}

	/**
	 * Binds the generic editable table to BOProperty rows. Every property is directly editable
	 * here, although canModify still limits the case value and policy columns. Each committed cell
	 * edit becomes a ChangeElementOperation in modify.
	 */
	private final class _EditableTable extends EditableTable {

		private final FormToolkit toolkit;

		public _EditableTable(TableViewer viewer, FormToolkit toolkit) {
			super(viewer);
			this.toolkit = toolkit;
		}

		@Override
		public boolean isDirectEditable(String property) {
			return true;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object createNewRowElement() {
			// The outer method returns null while the add button is disabled, which is the case
			// while any row has an empty name.
			return BOGeneralPageTable.this.createNewRowElement();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setInputElements(List newElements, List oldElements,
				EditableTableOperationType opType) {
			String operationLabel = null;
			Set elementsToSelect = new HashSet();
			final _OperationFactory.ChangeListInfo info = new _OperationFactory.ChangeListInfo(BOGeneralPageTable.this,
					newElements, oldElements);
			if (EditableTableOperationType.OP_TYPE_ADD == opType) {
				List<String> names = new ArrayList<String>();
				// Added rows are those absent from the old list; they are named in the label and
				// selected after redo.
				for (Object object : newElements) {
					if (!oldElements.contains(object)) {
						names.add(((BOProperty) object).getName());
						elementsToSelect.add(object);
					}
				}
				operationLabel = _OperationFactory.OperationType.CREATE_NEW_PROPERTY.label
						+ ' ' + StringUtils.join(names, ' ');
			} else if (EditableTableOperationType.OP_TYPE_REMOVE == opType) {
				List<String> names = new ArrayList<String>();
				// Removed rows are those absent from the new list; they are named and registered
				// for selection.
				for (Object object : oldElements) {
					if (!newElements.contains(object)) {
						names.add(((BOProperty) object).getName());
						elementsToSelect.add(object);
					}
				}
				operationLabel = _OperationFactory.OperationType.DELETE_PROPERTIES.label + ' '
						+ StringUtils.join(names, ' ');
			} else if (EditableTableOperationType.OP_TYPE_REORDER == opType) {
				List<String> names = new ArrayList<String>();
				int index = 0;
				// A row is named when its position changed. For example, old [a,b,c] and new
				// [b,a,c] give the label "Reorder Properties b a", because c stays at index 2.
				for (Object object : newElements) {
					if (oldElements.indexOf(object) != index)
						names.add(((BOProperty) object).getName());
					index++;
				}
				// A reorder keeps the moved rows selected by reselecting whatever is selected now.
				elementsToSelect
						.addAll(((IStructuredSelection) viewer.getSelection())
								.toList());
				operationLabel = _OperationFactory.OperationType.REORDER_PROPERTIES.label + ' '
						+ StringUtils.join(names, ' ');
			}
			_OperationFactory._AbstractOperation op = _OperationFactory.getOperation(
					operationLabel, info, getUndoContext(), viewer);
			if (op != null)
				op.addElementsToSelect(elementsToSelect);
			executeOperation(op);
		}

		@Override
		public void updateGUI() {
			BOGeneralPageTable.this.updateGUI();
		}

		@Override
		public void changed() {
		}

		@Override
		public Button createButton(Composite buttonComposite, String label) {
			return toolkit.createButton(buttonComposite, label, SWT.PUSH);
		}

		/**
		 * Slot i edits PROPERTIES[i]. Type and selection policy are combo boxes whose values are
		 * indices into the ParameterClipboardHandler arrays. Case values, project documentation
		 * and analyst note open dialogs from a button in the cell.
		 */
		public CellEditor[] createCellEditors() {
			CellEditor[] editors = new CellEditor[6];
			editors[0] = new EditableTable.NameCellEditor(viewer.getTable());
			editors[1] = new EditableTable.DefaultComboBoxCellEditor(viewer.getTable(), ParameterClipboardHandler.TYPES);
			editors[2] = new CaseValuesEditor(viewer);
			editors[3] = new EditableTable.DefaultComboBoxCellEditor(viewer.getTable(),
					ParameterClipboardHandler.SELECTION_POLICY_VALUES);
			editors[4] = new ProjectDocumentationEditor(viewer);
			editors[5] = new AnalystNoteEditor(viewer);
			Assert.isTrue(PROPERTIES.length == editors.length, "Invalid length (Properties vs CellEditors)");
			return editors;
		}

		/**
		 * The dialog is created once per editor instance and reopened with the row's current text
		 * on each edit.
		 */
		public class ProjectDocumentationEditor extends
				EditableTable.AbstractActionButtonCellEditor {

			private String value;

			private final MultiLineInputDialog projectDocumentationEditDialog = new MultiLineInputDialog(
					MFUIPlugin.getActiveWorkbenchShell(),
					BPMElementLabelProvider
							.getGenericText(IProjectDocumentation.class), null) {
				@Override
				protected void configureShell(Shell shell) {
					super.configureShell(shell);
					PlatformUI
							.getWorkbench()
							.getHelpSystem()
							.setHelp(shell,
									"com.cyderex.bpm.ui.ProjectDocumentationDialog");
				}

				@Override
				protected int getPreferredWidthInChars() {
					return 100;
				}
			};

			public ProjectDocumentationEditor(TableViewer viewer) {
				super(viewer);
			}

			@Override
			protected final Object getOldValue(Object rowElement) {
				return ((IBOElement) rowElement).getProjectDocumentation();
			}

			@Override
			protected Object getNewValue(Object oldValue) {
				if (!(oldValue instanceof String))
					oldValue = "";
				if (projectDocumentationEditDialog.open((String) oldValue) == Window.OK) {
					return projectDocumentationEditDialog.getValue();
				}
				return null;
			}

			@Override
			protected Object doGetValue() {
				return StringUtils.defaultString(value);
			}

			@Override
			protected void doSetValue(Object value) {
				Assert.isTrue(((value instanceof String) || (value == null)));
				// Null is stored as "", so doGetValue never returns null.
				this.value = StringUtils.defaultString((String) value);
			}

			/**
			 * The button icon shows whether the row's project documentation is empty or filled;
			 * the incoming image and enabled flag are ignored.
			 */
			@Override
			protected Image computeButtonImage(Object element,
					Image candidatedImage, boolean enabled) {
				final IBOElement boElement = (IBOElement) element;
				if (StringUtils.isEmpty(boElement.getProjectDocumentation()))
					return BPMImages
							.get(BPMImages.Key.PROJECT_DOCUMENTATIONS_EMPTY);
				return BPMImages.get(BPMImages.Key.PROJECT_DOCUMENTATIONS_FULL);
			}

		}

		/**
		 * Same structure as ProjectDocumentationEditor, reading and writing the row's analyst note
		 * through its own reused dialog.
		 */
		public class AnalystNoteEditor extends
				EditableTable.AbstractActionButtonCellEditor {

			private String value;

			private final MultiLineInputDialog analystNoteEditDialog = new MultiLineInputDialog(
					MFUIPlugin.getActiveWorkbenchShell(),
					BPMElementLabelProvider
							.getGenericText(IAnalystNotes.class), null) {
				@Override
				protected void configureShell(Shell shell) {
					super.configureShell(shell);
					PlatformUI
							.getWorkbench()
							.getHelpSystem()
							.setHelp(shell,
									"com.cyderex.bpm.ui.AnalystNotesDialog");
				}

				@Override
				protected int getPreferredWidthInChars() {
					return 100;
				}
			};

			public AnalystNoteEditor(TableViewer viewer) {
				super(viewer);
			}

			@Override
			protected final Object getOldValue(Object rowElement) {
				return ((IBOElement) rowElement).getAnalystNote();
			}

			@Override
			protected Object getNewValue(Object oldValue) {
				if (!(oldValue instanceof String))
					oldValue = "";
				if (analystNoteEditDialog.open((String) oldValue) == Window.OK) {
					return analystNoteEditDialog.getValue();
				}
				return null;
			}

			@Override
			protected Object doGetValue() {
				return StringUtils.defaultString(value);
			}

			@Override
			protected void doSetValue(Object value) {
				Assert.isTrue(((value instanceof String) || (value == null)));
				this.value = StringUtils.defaultString((String) value);
			}

			/**
			 * Shows the disabled comment icon when the note is empty and the normal one otherwise.
			 */
			@Override
			protected Image computeButtonImage(Object element,
					Image candidatedImage, boolean enabled) {
				final IBOElement boElement = (IBOElement) element;
				if (StringUtils.isEmpty(boElement.getAnalystNote()))
					return MFImages.get(MFImages.Key.COMMENT_VALUE_DIS);
				return MFImages.get(MFImages.Key.COMMENT_VALUE);
			}

		}

		/**
		 * Edits a property's case values as a list of strings in a dialog and maps the result back
		 * to BOCaseValue objects.
		 */
		public class CaseValuesEditor extends
				EditableTable.AbstractActionButtonCellEditor {

			private List<BOProperty.BOCaseValue> values;

			public CaseValuesEditor(TableViewer viewer) {
				super(viewer);
			}

			@Override
			protected final Object getOldValue(Object rowElement) {
				return ((BOProperty) rowElement).getBOCaseValues();
			}

			/**
			 * Existing values are indexed by their text, so a kept string reuses the same
			 * BOCaseValue object, and a new string gets a fresh one from the root with a new UUID.
			 * For example, old [X(id1), Y(id2)] edited to ["Y","Z"] returns [Y(id2), new Z]. If
			 * two old values share a text, the map keeps the last one. Cancel, or a result equal
			 * to the old strings in order, returns null.
			 */
			@Override
			protected Object getNewValue(Object oldValue) {
				List<BOProperty.BOCaseValue> oldCaseValues = new ArrayList<BOProperty.BOCaseValue>();
				if (oldValue instanceof List)
					oldCaseValues.addAll((List<BOProperty.BOCaseValue>)oldValue);
				List<String> oldValues = new ArrayList<String>();
				Map<String, BOProperty.BOCaseValue> caseValueMap = new HashMap<String, BOProperty.BOCaseValue>();
				for (BOProperty.BOCaseValue caseValue : oldCaseValues) {
					oldValues.add(caseValue.getValue());
					caseValueMap.put(caseValue.getValue(), caseValue);
				}
				DynamicListSelectionDialog selDialog = new DynamicListSelectionDialog(
						MFUIPlugin.getActiveWorkbenchShell(), oldValues);
				selDialog.setHelpContextId("com.cyderex.bpm.ui.CaseValuesDialog");
				selDialog.setLabelProvider(BPMElementLabelProvider.INSTANCE);
				selDialog.setTitle("Case Values");
				selDialog.setDescription("Edit the items:");
				if (selDialog.open() == Window.OK) {
					List<Object> newValues = Arrays.asList(selDialog
							.getResult());
					if (newValues != null && !newValues.equals(oldValues)) {
						List<BOProperty.BOCaseValue> newCaseValues = new ArrayList<BOProperty.BOCaseValue>();
						for (Object newValue : newValues) {
							BOProperty.BOCaseValue caseValue = caseValueMap
									.get(newValue);
							if (caseValue == null) {
								BORoot root = editorPage.getBORoot();
								caseValue = root.createBOCaseValue(
										BPMHelper.computeUUID(),
										(String) newValue);
							}
							newCaseValues.add(caseValue);
						}
						return newCaseValues;
					}
				}
				return null;
			}

			/**
			 * Created on first use so doGetValue and doSetValue never see null.
			 */
			private List<BOProperty.BOCaseValue> getValues() {
				if (values == null)
					values = new ArrayList<BOProperty.BOCaseValue>();
				return values;
			}

			@Override
			protected Object doGetValue() {
				// Returns an unmodifiable copy so callers cannot change the editor's stored list.
				return Collections.unmodifiableList(new ArrayList<BOProperty.BOCaseValue>(
						getValues()));
			}

			@Override
			protected final void doSetValue(Object value) {
				Assert.isTrue(((value instanceof List) || (value == null)));
				// Clears first, so a null value leaves the editor with an empty list.
				getValues().clear();
				if (value instanceof List)
					getValues().addAll((List<BOProperty.BOCaseValue>)value);
			}

			@Override
			protected Image computeButtonImage(Object element,
					Image candidatedImage, boolean enabled) {
				// A disabled cell shows no icon; otherwise the icon shows whether the property has
				// any case values.
				if (!enabled)
					return null;
				final BOProperty p = (BOProperty) element;
				if (!p.getBOCaseValues().isEmpty())
					return BPMImages.get(BPMImages.Key.EDIT_CASEVALUE);
				return BPMImages.get(BPMImages.Key.EDIT_CASEVALUE_DIS);
			}

		}

		/**
		 * Button cell editor that lets the user pick a referenced business object through
		 * BOSelectionDialog, starting from the editor's file and the current reference.
		 */
		public class RefCellEditor extends
				EditableTable.AbstractActionButtonCellEditor {

			private String currentValue;

			public RefCellEditor(TableViewer viewer) {
				super(viewer, MFImages
						.get(MFImages.Key.BROWSE));
			}

			@SuppressWarnings("unused")
			public RefCellEditor(TableViewer viewer, Image imageEnabled,
					Image imageDisabled) {
				super(viewer, imageEnabled, imageDisabled);
			}

			@Override
			protected final Object getOldValue(Object rowElement) {
				return ((BOProperty) rowElement).getReferencedItem();
			}

			@Override
			protected Object getNewValue(Object oldValue) {
				return BOSelectionDialog.chooseBusinessObject(
						MFUIPlugin.getActiveWorkbenchShell(), ((BOEditor) editorPage
								.getEditor()).getFile(), (String) oldValue);
			}

			@Override
			protected final Object doGetValue() {
				return StringUtils.defaultString(currentValue);
			}

			@Override
			protected final void doSetValue(Object value) {
				// Null is stored as "", so doGetValue and the assert below always see a string.
				if (value == null)
					value = "";
				Assert.isTrue(value instanceof String,
						"Invalid value '" + value + "' Expected "
								+ String.class);
				this.currentValue = (String) value;
			}

		}

		/**
		 * Opens the business object named by the current reference in a BOEditor instead of
		 * choosing a new one. getNewValue returns null in every case, and lookup or opening errors
		 * are only logged.
		 */
		public final class OpenRefItemEditor extends RefCellEditor {

			public OpenRefItemEditor(TableViewer viewer) {
				super(viewer, BPMImages
						.get(BPMImages.Key.OPEN_BUSINESS_OBJECT), BPMImages
						.get(BPMImages.Key.OPEN_BUSINESS_OBJECT_DIS));
			}

			@Override
			protected Object getNewValue(Object oldValue) {
				try {
					final IFile file = BOHelper.findBOFile(((String) oldValue),
							true);
					if (file != null && file.exists()) {
						IDE.openEditor(MFUIPlugin.getActiveWorkbenchPage(),
								file, BOEditor.class.getName());
					}
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e,
							"com.cyderex.bpm.ui");
				}
				return null;
			}

		}

		/**
		 * The case values column is editable only for non-boolean types. Selection policy is
		 * editable only for non-boolean types that already have at least one case value, and every
		 * other column is always editable. For example, a "string" property with no case values
		 * allows case values but not policy.
		 */
		@Override
		public boolean canModify(Object element, String property) {
			final BOProperty p = (BOProperty) element;
			if (PROPERTIES[2].equals(property))
				return !p.getType().equalsIgnoreCase("boolean");
			else if (PROPERTIES[3].equals(property)) {
				if (p.getType().equalsIgnoreCase("boolean")
						|| (p.getBOCaseValues().isEmpty()))
					return false;
				return true;
			}
			return true;
		}

		@Override
		public Object getValueToModify(Object element, String property) {
			final BOProperty p = (BOProperty) element;
			if (PROPERTIES[0].equals(property)) {
				return p.getName();
			} else if (PROPERTIES[1].equals(property)) {
				return ArrayUtils.indexOf(ParameterClipboardHandler.TYPES,
						p.getType());
			} else if (PROPERTIES[2].equals(property)) {
				return null;
			} else if (PROPERTIES[3].equals(property)) {
				if (p.isMultipleSelectionPolicy())
					return 1;
				return 0;
			} else if (PROPERTIES[4].equals(property)) {
				return null;
			} else if (PROPERTIES[5].equals(property)) {
				return null;
			}
			return null;
		}

		@Override
		public boolean modify(Object element, String property, Object value) {
			_OperationFactory._AbstractOperation op = null;
			_OperationFactory.ChangeElementInfo info = new _OperationFactory.ChangeElementInfo((BOProperty) element);
			if (PROPERTIES[0].equals(property)) {
				final String newName = (String) value;
				// A rename is refused only when another property already uses the name.
				// Re-entering the current name passes this check, then createChange finds no
				// change and no operation runs.
				if (!ObjectUtils.equals(newName, ((BOProperty) info.element).getName())
						&& editorPage.getBORoot()
								.getPropertyByName(newName) != null) {
					MessageDialog
							.openError(
									MFUIPlugin.getActiveWorkbenchShell(),
									"Error",
									"The name "
											+ newName
											+ " is already used. Please specify a different name.");
					return false;
				}
				info.setNameChange(newName);
				op = _OperationFactory.getOperation(
						_OperationFactory.OperationType.CHANGE_NAME.label
								+ ' ' + newName, info, getUndoContext(), viewer);
			} else if (PROPERTIES[1].equals(property)) {
				final int index = ((Integer) value).intValue();
				// Changing the type also clears the referenced item in the same operation. For
				// example, a property with reference R moved to a new type stores (newType,
				// oldType) and ("", R), so one undo restores both.
				final String newType = ParameterClipboardHandler.TYPES[index];
				info.setTypeChange(newType);
				info.setReferencedItemChange("");
				op = _OperationFactory.getOperation(
						_OperationFactory.OperationType.CHANGE_TYPE.label
								+ ' ' + newType, info, getUndoContext(), viewer);
			} else if (PROPERTIES[2].equals(property)) {
				List<BOProperty.BOCaseValue> newCaseValues = (List<BOProperty.BOCaseValue>) value;
				info.setCaseValuesChange(newCaseValues);
				op = _OperationFactory.getOperation(
						_OperationFactory.OperationType.CHANGE_CASE_VALUES.label
								+ ' ' + newCaseValues, info, getUndoContext(), viewer);
			} else if (PROPERTIES[3].equals(property)) {
				final int index = ((Integer) value).intValue();
				final String newSelectionPolicyInfo = ParameterClipboardHandler.SELECTION_POLICY_VALUES[index];
				info.setSelectionPolicyInfo(newSelectionPolicyInfo);
				op = _OperationFactory.getOperation(
						_OperationFactory.OperationType.CHANGE_SELECTION_POLICY.label
								+ ' ' + newSelectionPolicyInfo, info,
						getUndoContext(), viewer);
			} else if (PROPERTIES[4].equals(property)) {
				final String newProjectDocumentation = (String) value;
				info.setProjectDocumentationChange(newProjectDocumentation);
				op = _OperationFactory.getOperation(
						_OperationFactory.OperationType.CHANGE_PROPERTY_PROJECT_DOCUMENTATION.label
								+ ' ' + newProjectDocumentation, info,
						getUndoContext(), viewer);
			} else if (PROPERTIES[5].equals(property)) {
				final String newAnalystNote = (String) value;
				info.setAnalystNoteChange(newAnalystNote);
				op = _OperationFactory.getOperation(
						_OperationFactory.OperationType.CHANGE_PROPERTY_ANALYST_NOTE.label
								+ ' ' + newAnalystNote, info, getUndoContext(), viewer);
			}
			// The edited row is selected again after redo.
			if (op != null)
				op.addElementToSelect(info.element);
			return executeOperation(op);
		}

		@Override
		public Image getColumnImage(Object element, String property) {
			// Only the name column carries an icon; every other column returns null.
			final BOProperty boProperty = (BOProperty) element;
			if (PROPERTIES[0].equals(property))
				return BPMImages.get(BPMImages.Key.BUSINESS_OBJECT_PROPERTY);
			return null;
		}

		@Override
		public String getColumnText(Object element, String property) {
			// The type column is blank when the property has a referenced item, and the selection
			// policy column is blank when canModify refuses it. For example, a non-boolean
			// property with case values and multiple policy shows SELECTION_POLICY_VALUES[1].
			// Other columns return null.
			final BOProperty p = (BOProperty) element;
			if (PROPERTIES[0].equals(property))
				return p.getName();

			else if (PROPERTIES[1].equals(property))
				if (!StringUtils.isBlank(p.getReferencedItem()))
					return "";
				else
					return p.getType();
			else if (PROPERTIES[3].equals(property)) {
				if (!canModify(element, property))
					return "";
				final int index = ((Integer) getValueToModify(element,
						property)).intValue();
				return ParameterClipboardHandler.SELECTION_POLICY_VALUES[index];
			}
			return null;
		}

		@Override
		public Color getForegroundColor(Object element, String property) {
			return super.getForegroundColor(element, property);
		}

	}

	/**
	 * Null means there is no change, so nothing runs and false is returned; otherwise the result
	 * comes from BOEditor.executeOperation.
	 */
	private static final boolean executeOperation(IUndoableOperation op)
			{
		if (op == null)
			return false;
		return BOEditor.executeOperation(op);
	}

	private final IUndoContext getUndoContext() {
		return getUndoContext((BOEditor) editorPage
				.getEditor());
	}

	/**
	 * Every operation built here shares the context the editor adapts to, so it lands in that
	 * editor's undo history; the assert fails when the editor provides none.
	 */
	private static final IUndoContext getUndoContext(BOEditor editor) {
		IUndoContext undoContext = (IUndoContext) editor
				.getAdapter(IUndoContext.class);
		Assert.isNotNull(undoContext, "Missing " + IUndoContext.class.getSimpleName());
		return undoContext;
	}

	/**
	 * Builds, but does not execute, an operation that clears a property's referenced item. It
	 * returns null when the reference is already empty or null. It reaches the viewer through the
	 * editor's general page, so that page must already exist.
	 */
	public static final IUndoableOperation getCleanupBusinessObjectReferenceOperation(
			BOProperty element,
			BOEditor editor) {
		TableViewer tableViewer = editor.getGeneralPage().getPageTable().viewer;
		_OperationFactory.ChangeElementInfo info = new _OperationFactory.ChangeElementInfo(element);
		String newRef = "";
		info.setReferencedItemChange(newRef);
		_OperationFactory._AbstractOperation op = _OperationFactory.getOperation(
				_OperationFactory.OperationType.CHANGE_REFERENCED_ITEM.label
						+ ' ' + newRef, info, getUndoContext(editor),
						tableViewer);
		if (op != null)
			op.addElementToSelect(info.element);
		return op;
	}

	/**
	 * Builds, but does not execute, an operation that gives the root a newly computed UUID, using
	 * the same editor's general page viewer and undo context; undo restores the previous UUID.
	 */
	public static IUndoableOperation getChangeBusinessObjectUUIDOperation(
			BORoot element, BOEditor editor) {
		TableViewer tableViewer = editor.getGeneralPage().getPageTable().viewer;
		_OperationFactory.ChangeElementInfo info = new _OperationFactory.ChangeElementInfo(element);
		String newUUID = BPMHelper.computeUUID();
		info.setUUIDChange(newUUID, editor);
		_OperationFactory._AbstractOperation op = _OperationFactory.getOperation(
				"Change UUID " + newUUID, info, getUndoContext(editor),
				tableViewer);
		if (op != null)
			op.addElementToSelect(info.element);
		return op;
	}

	@Override
	public void refresh() {
		super.refresh();
		if (firstRefresh) {
			currentProject = editorPage.getCurrentProject();
			List propertyList = editorPage.getBORoot().getPropertyList();
			setInputElements(propertyList);
			if (!propertyList.isEmpty())
				viewer.setSelection(new StructuredSelection(propertyList.get(0)), true);
			firstRefresh = false;
		} else
			viewer.refresh();
		refreshAnalystNoteText();
		refreshProjectDocumentationText();
	}

	/**
	 * Casts every row to BOProperty, replaces the root's property list, then sets the viewer input
	 * to the given list. Does nothing while the viewer is null. A BOException from the root is
	 * logged and the viewer input is still set.
	 */
	protected final void setInputElements(List<Object> rowElementList) {
		if (rowElementList == null)
			rowElementList = Collections.emptyList();
		if (viewer != null) {
			BORoot root = editorPage.getBORoot();
			List<BOProperty> newPropertyList = new ArrayList<BOProperty>();
			for (Object rowElement : rowElementList)
				newPropertyList.add((BOProperty) rowElement);
			try {
				root.setPropertyList(newPropertyList);
			} catch (BOException e) {
				WRUIStartupPlugin.logException(e,
						"com.cyderex.bpm.ui");
			}
			viewer.setInput(rowElementList);
		}
	}

	/**
	 * Reloads everything through refresh.
	 */
	public void adjustValues() {
		refresh();
	}

	/**
	 * Only recomputes button states.
	 */
	public void adjustEnabledStates() {
		updateButtons();
	}

	private final void updateGUI() {
		updateButtons();
	}

	/**
	 * Returns null while the add button is disabled, that is while some row still has no name, so
	 * at most one unnamed row is added at a time. Otherwise the root creates a property with a
	 * fresh UUID.
	 */
	private final Object createNewRowElement() {
		if (!addButton.isEnabled())
			return null;
		return editorPage.getBORoot()
				.createBOProperty(BPMHelper.computeUUID());
	}

	/**
	 * Up is disabled when the first row is selected, down when the last row is selected, and
	 * remove whenever nothing is selected. For example, with three rows and rows 0 and 2 selected,
	 * up and down are off and remove is on.
	 */
	private final void updateButtons() {
		final IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		if (selection.size() > 0) {
			final Table table = viewer.getTable();
			final List<?> selectionList = selection.toList();
			upButton.setEnabled(!selectionList.contains(viewer.getElementAt(0)));
			downButton.setEnabled(!selectionList.contains(viewer
					.getElementAt(table.getItemCount() - 1)));
			removeButton.setEnabled(true);
		} else {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
			removeButton.setEnabled(false);
		}
		Object input = viewer.getInput();
		if (input != null) {
			// adding is disabled while a row without a name exists
			for (Object rowElement : (List) input) {
				if (StringUtils.isEmpty(((BOProperty) rowElement).getName())) {
					addButton.setEnabled(false);
					// Returning here skips the final enable below.
					return;
				}
			}
		}
		addButton.setEnabled(true);
	}

	/**
	 * Makes a composite with numCols columns and 4-pixel margins, installs it as the section's
	 * client and paints form borders for its children.
	 */
	protected final Composite createClientComposite(Section section,
			int numCols, FormToolkit toolkit) {
		Composite client = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 4;
		layout.numColumns = numCols;
		client.setLayout(layout);
		section.setClient(client);
		toolkit.paintBordersFor(client);
		return client;
	}

	/**
	 * Index i names column i and cell editor i; canModify, getValueToModify, modify and the label
	 * methods compare the incoming property string against these entries.
	 */
	public static final String[] PROPERTIES = { "NAME",
			"TYPE", "CASE_VALUES", "MULTIPLE_SELECTION_POLICY",
			"PROJECT_DOCUMENTATION", "ANALYST_NOTE" };

}
