/*
 * Builds and drives the signal editor's form page: a parameters table and an analyst note text,
 * both read from getSignalEditor().getSignal(). Changes to the signal are not written from the
 * widgets; each builds a SignalOperation that holds the old and new state, gets the editor's undo
 * context in execute and is handed to SignalEditor.executeOperation. refresh then pulls the
 * current signal into the table and the note, so undo and redo show in the same way as edits.
 * readOnly is fixed at construction and blocks every editing path: the buttons, the cell modifier,
 * the note's editability and its focusLost handler.
 */
package com.cyderex.bpm.ui.editors.signal;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.core.signal.SignalException;
import com.cyderex.bpm.core.signal.SignalParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The single "General" form page of a signal editor: the table of the parameters that the signal
 * carries (name and type; add, remove, move up and down) and the analyst note. Every change is an
 * undoable operation in the editor's undo context; the editor refreshes the page after it runs,
 * and tracks the page's dirty state against the saved signal.
 */
public class SignalGeneralPage extends FormPage {

	/**
	 * Column property key; ParameterCellModifier and ParameterValueOperation compare against it to
	 * tell the name column from the type column.
	 */
	private static final String NAME = "name"; //$NON-NLS-1$

	private static final String TYPE = "type"; //$NON-NLS-1$

	private final boolean readOnly;

	/**
	 * Read by isDirty; change it only through setDirty so the editor is told.
	 */
	private boolean dirty;

	/**
	 * Null until createFormContent runs, which refresh checks for.
	 */
	private ParametersTable pageTable;

	/**
	 * Null before createFormContent; refresh also checks that it is not disposed.
	 */
	private Text analystNoteText;

	public SignalGeneralPage(SignalEditor editor, boolean readOnly) {
		super(editor, "general", "General"); //$NON-NLS-1$
		this.readOnly = readOnly;
	}

	private SignalEditor getSignalEditor() {
		return (SignalEditor) getEditor();
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * The editor is told only on a real change.
	 */
	protected final void setDirty(boolean newValue) {
		if (dirty == newValue) {
			return;
		}
		dirty = newValue;
		// editorDirtyStateChanged makes the editor fire its dirty-property change so the workbench
		// asks isDirty again.
		getEditor().editorDirtyStateChanged();
	}

	@Override
	public final boolean isDirty() {
		return dirty;
	}

	/**
	 * Valid only after the page content is created.
	 */
	public final ParametersTable getPageTable() {
		return pageTable;
	}

	/**
	 * Shows the editor's signal again (after an operation, undo or redo).
	 */
	public void refresh() {
		// Guards against a refresh from undo or redo that arrives before the page content exists.
		if (pageTable != null) {
			pageTable.refresh();
		}
		if (analystNoteText != null && !analystNoteText.isDisposed()) {
			String note = getSignalEditor().getSignal().getAnalystNote();
			// The text is set only on a real difference, so a refresh with an unchanged note
			// leaves the widget's text alone.
			if (!note.equals(analystNoteText.getText())) {
				analystNoteText.setText(note);
			}
		}
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.setText("Signal " + getSignalEditor().getSignal().getSignalName()); //$NON-NLS-1$
		form.getBody().setLayout(new GridLayout(1, false));

		pageTable = new ParametersTable(form.getBody(), toolkit);
		// Registering the section as a form part lets the managed form refresh it together with
		// the page.
		managedForm.addPart(pageTable);

		Section noteSection = toolkit.createSection(form.getBody(), Section.TITLE_BAR);
		noteSection.setText("Analyst Note"); //$NON-NLS-1$
		noteSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		analystNoteText = toolkit.createText(noteSection, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL); //$NON-NLS-1$
		GridData noteData = new GridData(GridData.FILL_HORIZONTAL);
		noteData.heightHint = 80;
		analystNoteText.setLayoutData(noteData);
		analystNoteText.setEditable(!readOnly);
		noteSection.setClient(analystNoteText);
		// the note is changed as one operation when the text loses the focus
		analystNoteText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Signal signal = getSignalEditor().getSignal();
				String text = analystNoteText.getText();
				// Leaving the field without an edit creates no operation, so the undo history gets
				// only real note changes; a read-only page never writes.
				if (!readOnly && signal != null && !text.equals(signal.getAnalystNote())) {
					execute(new AnalystNoteOperation(signal, text));
				}
			}
		});
		// Fills the table and the note from the signal once all widgets exist.
		refresh();
	}

	private void execute(SignalOperation operation) {
		// The editor's undo context ties the operation to this editor's undo and redo history.
		operation.addContext((IUndoContext) getSignalEditor().getAdapter(IUndoContext.class));
		SignalEditor.executeOperation(operation);
	}

	/**
	 * The section with the parameters table and its buttons.
	 */
	public final class ParametersTable extends SectionPart {

		private final TableViewer viewer;

		private final Button addButton;

		private final Button removeButton;

		private final Button upButton;

		private final Button downButton;

		ParametersTable(Composite parent, FormToolkit toolkit) {
			super(parent, toolkit, Section.TITLE_BAR);
			Section section = getSection();
			section.setText("Parameters"); //$NON-NLS-1$
			section.setLayoutData(new GridData(GridData.FILL_BOTH));
			Composite client = toolkit.createComposite(section);
			client.setLayout(new GridLayout(2, false));
			section.setClient(client);

			// MULTI lets Remove take several rows at once, while Up and Down need exactly one
			// selected row.
			Table table = toolkit.createTable(client, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			table.setLayoutData(new GridData(GridData.FILL_BOTH));
			for (String header : new String[] { "Name", "Type" }) { //$NON-NLS-1$ //$NON-NLS-2$
				TableColumn column = new TableColumn(table, SWT.LEFT);
				column.setText(header);
				column.setWidth(200);
			}
			viewer = new TableViewer(table);
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			viewer.setLabelProvider(new ParameterLabelProvider());
			// Column properties pair with the cell editors by position: NAME with the text editor,
			// and TYPE with the read-only combo over ParameterClipboardHandler.TYPES, whose value
			// is an index.
			viewer.setColumnProperties(new String[] { NAME, TYPE });
			viewer.setCellEditors(new CellEditor[] { new TextCellEditor(table),
					new ComboBoxCellEditor(table, ParameterClipboardHandler.TYPES, SWT.READ_ONLY) });
			viewer.setCellModifier(new ParameterCellModifier());

			Composite buttons = toolkit.createComposite(client);
			buttons.setLayout(new GridLayout(1, true));
			buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
			addButton = createButton(toolkit, buttons, "&Add"); //$NON-NLS-1$
			removeButton = createButton(toolkit, buttons, "Remove"); //$NON-NLS-1$
			upButton = createButton(toolkit, buttons, "Up"); //$NON-NLS-1$
			downButton = createButton(toolkit, buttons, "Down"); //$NON-NLS-1$
			addButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					addParameter();
				}
			});
			removeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					removeParameters();
				}
			});
			upButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					moveParameter(-1);
				}
			});
			downButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					moveParameter(1);
				}
			});
			// Every selection change re-evaluates which buttons apply.
			viewer.addSelectionChangedListener(event -> updateButtons());
		}

		private Button createButton(FormToolkit toolkit, Composite parent, String label) {
			Button button = toolkit.createButton(parent, label, SWT.PUSH);
			button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			return button;
		}

		@Override
		public void refresh() {
			super.refresh();
			// The form part can be refreshed after its table is disposed; nothing is touched then.
			if (viewer.getTable().isDisposed()) {
				return;
			}
			// toArray gives the viewer a fresh array on each refresh, taken from the list as the
			// signal holds it now.
			viewer.setInput(getSignalEditor().getSignal().getParameterList().toArray());
			updateButtons();
		}

		private void updateButtons() {
			List<SignalParameter> parameters = getSignalEditor().getSignal().getParameterList();
			List<SignalParameter> selected = getSelectedParameters();
			addButton.setEnabled(!readOnly);
			removeButton.setEnabled(!readOnly && !selected.isEmpty());
			boolean single = !readOnly && selected.size() == 1;
			// Up needs a single selected parameter that is not first, and Down one that is not
			// last: with [A, B, C] and B selected both are enabled, with C selected only Up. These
			// bounds keep index + delta in moveParameter inside the list.
			upButton.setEnabled(single && parameters.indexOf(selected.get(0)) > 0);
			downButton.setEnabled(single && parameters.indexOf(selected.get(0)) < parameters.size() - 1);
		}

		@SuppressWarnings("unchecked")
		private List<SignalParameter> getSelectedParameters() {
			// Copies the selection into a new list so callers can keep it or change it.
			return new ArrayList<SignalParameter>(((IStructuredSelection) viewer.getSelection()).toList());
		}

		/**
		 * Selects and shows the parameter with the uuid (markers of the signal's problems).
		 */
		public void selectSignalParameter(String uuid) {
			SignalParameter parameter = getSignalEditor().getSignal().getParameterByUUID(uuid);
			if (parameter != null) {
				// true scrolls the table to reveal the parameter; an unknown uuid selects nothing.
				viewer.setSelection(new StructuredSelection(parameter), true);
			}
		}

		private void addParameter() {
			Signal signal = getSignalEditor().getSignal();
			// A working copy; the signal's own list is replaced only when the operation runs.
			List<SignalParameter> parameters = new ArrayList<SignalParameter>(signal.getParameterList());
			SignalParameter parameter = signal.createParameter(BPMHelper.computeUUID());
			// Named from the list before the new parameter is added, so it gets the first free
			// "Parameter N".
			parameter.setName(computeNewName(parameters));
			// The first entry of TYPES is the default type of a new parameter.
			parameter.setType(ParameterClipboardHandler.TYPES[0]);
			parameters.add(parameter);
			execute(new ParameterListOperation("Add Parameter", signal, parameters)); //$NON-NLS-1$
			// Selected after execute, once the operation has put the parameter into the signal's
			// list.
			viewer.setSelection(new StructuredSelection(parameter), true);
		}

		private void removeParameters() {
			Signal signal = getSignalEditor().getSignal();
			List<SignalParameter> parameters = new ArrayList<SignalParameter>(signal.getParameterList());
			// removeAll drops every selected parameter from the working copy in one operation, so
			// a single undo restores them all.
			parameters.removeAll(getSelectedParameters());
			execute(new ParameterListOperation("Remove Parameter", signal, parameters)); //$NON-NLS-1$
		}

		private void moveParameter(int delta) {
			Signal signal = getSignalEditor().getSignal();
			List<SignalParameter> parameters = new ArrayList<SignalParameter>(signal.getParameterList());
			SignalParameter parameter = getSelectedParameters().get(0);
			int index = parameters.indexOf(parameter);
			// Remove, then insert at index + delta: with [A, B, C], moving B up (delta -1) gives
			// [A, C] and then [B, A, C], and moving B down gives [A, C] and then [A, C, B].
			parameters.remove(index);
			parameters.add(index + delta, parameter);
			execute(new ParameterListOperation("Move Parameter", signal, parameters)); //$NON-NLS-1$
			// Reselects the moved parameter so repeated Up or Down clicks keep acting on it.
			viewer.setSelection(new StructuredSelection(parameter), true);
		}
	}

	/**
	 * "Parameter N" with the first N that no parameter has.
	 */
	static String computeNewName(List<SignalParameter> parameters) {
		// Example: names "Parameter 1" and "Parameter 3" give "Parameter 2". The loop ends because
		// a finite list cannot hold every index; each index rescans the whole list.
		int index = 1;
		while (true) {
			String name = "Parameter " + index; //$NON-NLS-1$
			boolean used = false;
			for (SignalParameter parameter : parameters) {
				used |= name.equals(parameter.getName());
			}
			if (!used) {
				return name;
			}
			index++;
		}
	}

	private static final class ParameterLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			SignalParameter parameter = (SignalParameter) element;
			// Column 0 shows the name and every other column shows the type.
			return columnIndex == 0 ? parameter.getName() : parameter.getType();
		}
	}

	private final class ParameterCellModifier implements ICellModifier {

		public boolean canModify(Object element, String property) {
			// Every cell can be edited unless the page is read-only.
			return !readOnly;
		}

		public Object getValue(Object element, String property) {
			SignalParameter parameter = (SignalParameter) element;
			if (NAME.equals(property)) {
				return parameter.getName();
			}
			// The combo works with indexes; a type that is not in TYPES gives -1 and is shown as
			// the first entry.
			int index = Arrays.asList(ParameterClipboardHandler.TYPES).indexOf(parameter.getType());
			return Integer.valueOf(Math.max(index, 0));
		}

		public void modify(Object element, String property, Object value) {
			// JFace can pass the table item instead of the element; the item's data is the
			// parameter.
			if (element instanceof Item) {
				element = ((Item) element).getData();
			}
			SignalParameter parameter = (SignalParameter) element;
			String newValue;
			if (NAME.equals(property)) {
				// Names are trimmed, and an empty or whitespace-only name is dropped, so the old
				// name stays.
				newValue = StringUtils.trimToEmpty((String) value);
				if (newValue.length() == 0) {
					return;
				}
			} else {
				int index = ((Integer) value).intValue();
				// The combo gives -1 when no entry was chosen; that value is ignored.
				if (index < 0) {
					return;
				}
				newValue = ParameterClipboardHandler.TYPES[index];
			}
			String oldValue = NAME.equals(property) ? parameter.getName() : parameter.getType();
			// An unchanged value creates no operation and so adds no undo entry.
			if (!ObjectUtils.equals(oldValue, newValue)) {
				execute(new ParameterValueOperation(parameter, property, oldValue, newValue));
			}
		}
	}

	/**
	 * An undoable change of the signal; execute and redo apply it, undo reverts it.
	 */
	private abstract static class SignalOperation extends AbstractOperation {

		SignalOperation(String label) {
			super(label);
		}

		/**
		 * forward true applies the change and false reverts it; this one method serves execute,
		 * redo and undo.
		 */
		protected abstract void apply(boolean forward) throws SignalException;

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// execute is the first redo, so both take the same path.
			return redo(monitor, info);
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				apply(true);
				return Status.OK_STATUS;
			} catch (SignalException e) {
				// A SignalException is wrapped so the operation history receives it as an
				// ExecutionException with the same message.
				throw new ExecutionException(e.getMessage(), e);
			}
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				apply(false);
				return Status.OK_STATUS;
			} catch (SignalException e) {
				throw new ExecutionException(e.getMessage(), e);
			}
		}
	}

	private static final class ParameterListOperation extends SignalOperation {

		private final Signal signal;

		private final List<SignalParameter> oldParameters;

		private final List<SignalParameter> newParameters;

		ParameterListOperation(String label, Signal signal, List<SignalParameter> newParameters) {
			super(label);
			this.signal = signal;
			// Snapshot taken at construction, before execute runs, so undo restores the list as it
			// was when the operation was built.
			this.oldParameters = new ArrayList<SignalParameter>(signal.getParameterList());
			// Stored as given; each caller passes a list it built for this operation alone.
			this.newParameters = newParameters;
		}

		@Override
		protected void apply(boolean forward) throws SignalException {
			// Replaces the whole list, so one undo reverts an add, a remove or a move in one step.
			signal.setParameterList(forward ? newParameters : oldParameters);
		}
	}

	private static final class ParameterValueOperation extends SignalOperation {

		private final SignalParameter parameter;

		private final String property;

		private final String oldValue;

		private final String newValue;

		ParameterValueOperation(SignalParameter parameter, String property, String oldValue, String newValue) {
			// The label follows the edited column: NAME gives the name label, any other property
			// the type label.
			super(NAME.equals(property) ? "Change Parameter Name" : "Change Parameter Type"); //$NON-NLS-1$ //$NON-NLS-2$
			this.parameter = parameter;
			this.property = property;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		@Override
		protected void apply(boolean forward) {
			// Sets the value on the parameter instance itself; the parameter list is not touched.
			String value = forward ? newValue : oldValue;
			if (NAME.equals(property)) {
				parameter.setName(value);
			} else {
				parameter.setType(value);
			}
		}
	}

	private static final class AnalystNoteOperation extends SignalOperation {

		private final Signal signal;

		private final String oldNote;

		private final String newNote;

		AnalystNoteOperation(Signal signal, String newNote) {
			super("Change Analyst Note"); //$NON-NLS-1$
			this.signal = signal;
			// The old note is read when the operation is built, which focusLost does just before
			// running it.
			this.oldNote = signal.getAnalystNote();
			this.newNote = newNote;
		}

		@Override
		protected void apply(boolean forward) {
			signal.setAnalystNote(forward ? newNote : oldNote);
		}
	}
}
