/*
 * Shows a list of strings in a multi-select table where the user can add entries, and optionally
 * rename them and move them up or down with buttons or drag and drop. The table's input list of
 * StringWrapper rows is the working state. Every handler builds or changes that list, sets it as
 * input, then refreshes previewResult and the button states. On OK, computeResult turns the rows
 * back into strings in table order. The label provider, validator, description and help id are
 * read only when the shell and dialog area are built, so they must be set before open.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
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
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Selection dialog that allows to add, rename and remove some elements.
 * <p>
 * If reordering buttons are enabled, the buttons UP and DOWN
 * allow the selected elements to be moved by one position.
 *
 */
public class DynamicListSelectionDialog extends SelectionStatusDialog {

	private TableViewer viewer;

	private IBaseLabelProvider labelProvider;

	/**
	 * Initial strings, read once when the table is built. Later edits go to the viewer's wrapped
	 * input list, never to this list.
	 */
	private List<String> values;

	private String description;

	private Button addButton;

	private Button renameButton;

	private Button removeButton;

	private Button upButton;

	private Button downButton;

	private boolean enableReordingButtons;

	private boolean enableRenameButton;

	private IInputValidator validator;

	/**
	 * Unmodifiable snapshot of the current strings, rebuilt after each change. It stays null until
	 * the dialog area exists.
	 */
	private List<String> previewResult;

	private String helpContextId;

	/**
	 * The Add dialog uses this title and the next field's message. Rename uses its own fixed
	 * texts.
	 */
	private String inputDialogTitle = "New Value";
	
	private String inputDialogMessage = "Define a new value:";

	public DynamicListSelectionDialog(Shell parent, List<String> values) {
		this(parent, values, true, true);
	}

	/**
	 * enableEditButton decides whether the Rename button is created at all, so renameButton stays
	 * null when it is false.
	 */
	public DynamicListSelectionDialog(Shell parent, List<String> values,
			boolean enableReordingButtons, boolean enableEditButton) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.enableReordingButtons = enableReordingButtons;
		this.enableRenameButton = enableEditButton;
		this.values = values;
		// Sets a default label text. Calling setDescription after construction but before open
		// replaces it, because the label reads the field only while the dialog area is built.
		setDescription("Choose an element:"); //$NON-NLS-1$
	}

	public void setValidator(IInputValidator validator) {
		this.validator = validator;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}
	
	public void configureShell(Shell shell)  {
		super.configureShell(shell);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
	}

	protected final Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		return area;
	}

	/**
	 * Builds a two-column grid: the description label spans both columns, with the table on the
	 * left and a column of buttons on the right.
	 */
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

		Table table = DialogUtils.createTable(selComponent, SWT.MULTI
				| SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setFont(JFaceResources.getDialogFont());
		gd = new GridData(GridData.FILL_BOTH);
		// Gives the table a preferred size of 50 characters by 20 lines in the dialog font.
		gd.widthHint = convertWidthInCharsToPixels(50);
		gd.heightHint = convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);

		viewer = new TableViewer(table);
		viewer.setLabelProvider(labelProvider);
		viewer.setContentProvider(new ArrayContentProvider());
		// From here on the viewer's input, not the values field, holds the rows. Each string
		// becomes its own wrapper object.
		viewer.setInput(StringWrapper.wrap(values));
		updatePreviewResult();

		Composite buttonComposite = DialogUtils
				.createComposite(selComponent, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);

		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);

		addButton = DialogUtils.createButton(buttonComposite, "Add..."); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = 1;
		addButton.setLayoutData(gd);

		if (enableRenameButton) {
			renameButton = DialogUtils
					.createButton(buttonComposite, "  Rename...  "); //$NON-NLS-1$
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = 1;
			renameButton.setLayoutData(gd);
		}

		removeButton = DialogUtils.createButton(buttonComposite, "Remove"); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = 1;
		removeButton.setLayoutData(gd);

		// Empty 10-pixel-high composite that separates the edit buttons from the Up and Down
		// buttons.
		Composite spacerComposite = DialogUtils.createComposite(buttonComposite,
				SWT.NONE);
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.heightHint = 10;
		spacerComposite.setLayoutData(gd);

		if (enableReordingButtons) {
			upButton = DialogUtils.createButton(buttonComposite, "Up"); //$NON-NLS-1$
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = 1;
			upButton.setLayoutData(gd);
			upButton.setEnabled(false);

			downButton = DialogUtils.createButton(buttonComposite, "Down"); //$NON-NLS-1$
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = 1;
			downButton.setLayoutData(gd);
			downButton.setEnabled(false);
		}

		// Nothing is selected yet, so this leaves Remove, Rename, Up and Down disabled.
		updateButtons();

		addButton.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unchecked")
			public void widgetSelected(SelectionEvent e) {
				InputDialog inputDialog = new InputDialog(addButton.getShell(),
						inputDialogTitle,
						inputDialogMessage, "",
						validator);
				if (inputDialog.open() == Window.OK) {
					List<StringWrapper> values = (List<StringWrapper>) viewer
							.getInput();
					// Copies the current rows into a new list and appends the new value to the
					// copy, then hands the copy to setInput.
					List<StringWrapper> newValues = new ArrayList<StringWrapper>(
							values);
					StringWrapper newValue = new StringWrapper(inputDialog
							.getValue());
					newValues.add(newValue);
					viewer.setInput(newValues);
					// Selects the new row and scrolls it into view, so a row added at the end of a
					// long list stays visible.
					viewer.setSelection(new StructuredSelection(newValue), true);
					updatePreviewResult();
					updateButtons();
				}
			}
		});

		if (enableRenameButton) {
			renameButton.addSelectionListener(new SelectionAdapter() {
				@SuppressWarnings("unchecked")
				public void widgetSelected(SelectionEvent e) {
					// SWT returns -1 when no row is selected, which the guard below skips.
					int index = viewer.getTable().getSelectionIndex();
					if (index >= 0) {
						List<StringWrapper> values = (List<StringWrapper>) viewer
								.getInput();
						InputDialog inputDialog = new InputDialog(addButton
								.getShell(), "Edit Value", //$NON-NLS-1$
								"Edit the value:", values.get(index).toString(), //$NON-NLS-1$
								validator);
						if (inputDialog.open() == Window.OK) {
							StringWrapper updatedValue = new StringWrapper(
									inputDialog.getValue());
							// Replaces the wrapper in the current input list in place. Setting the
							// same list again makes the viewer show the new text.
							values.set(index, updatedValue);
							viewer.setInput(values);
							viewer.setSelection(
									new StructuredSelection(updatedValue), true);
							updatePreviewResult();
							updateButtons();
						}
					}
				}
			});
		}

		removeButton.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unchecked")
			public void widgetSelected(SelectionEvent e) {
				List<StringWrapper> values = (List<StringWrapper>) viewer
						.getInput();
				List<StringWrapper> newValues = new ArrayList<StringWrapper>(
						values);
				// Indices are sorted and then removed from highest to lowest, so each removal
				// leaves the lower indices in place. For example, selecting rows 1 and 3 of five
				// removes row 3 and then row 1. Going upward, removing row 1 first would shift the
				// old row 4 into index 3, and that row would be removed instead.
				int[] indices = viewer.getTable().getSelectionIndices();
				Arrays.sort(indices);
				for (int i = indices.length - 1; i >= 0; i--) {
					newValues.remove(indices[i]);
				}
				viewer.setInput(newValues);
				updatePreviewResult();
				updateButtons();
			}
		});

		if (enableReordingButtons) {
			DialogUtils.LoopFire.addListener(upButton, new DialogUtils.LoopFire() {
				@SuppressWarnings("unchecked")
				public void run() {
					List<StringWrapper> values = (List) viewer.getInput();
					List<StringWrapper> newValues = new ArrayList<StringWrapper>(
							values);
					int[] indices = viewer.getTable().getSelectionIndices();
					Arrays.sort(indices);
					// Works in ascending order so each selected row swaps with the one above it
					// before the next is handled, and a block moves up together. For example, with
					// [a,b,c] and rows 1 and 2 selected, the first swap gives [b,a,c] and the
					// second gives [b,c,a]. Row 0 is skipped.
					for (int i = 0; i < indices.length; i++) {
						int index = indices[i];
						if (index > 0) {
							StringWrapper temp = newValues.get(index - 1);
							newValues.set(index - 1, newValues.get(index));
							newValues.set(index, temp);
						}
					}
					viewer.setInput(newValues);
					updatePreviewResult();
					updateButtons();
				}
			});

			DialogUtils.LoopFire.addListener(downButton, new DialogUtils.LoopFire() {
				@SuppressWarnings("unchecked")
				public void run() {
					List<StringWrapper> values = (List) viewer.getInput();
					List<StringWrapper> newValues = new ArrayList<StringWrapper>(
							values);
					int[] indices = viewer.getTable().getSelectionIndices();
					Arrays.sort(indices);
					// Mirror of Up, in descending order so the lowest selected row moves first.
					// For example, with [a,b,c] and rows 0 and 1 selected, the first swap gives
					// [a,c,b] and the second gives [c,a,b]. The last row is skipped.
					for (int i = indices.length - 1; i >= 0; i--) {
						int index = indices[i];
						if (index < newValues.size() - 1) {
							StringWrapper temp = newValues.get(index + 1);
							newValues.set(index + 1, newValues.get(index));
							newValues.set(index, temp);
						}
					}
					viewer.setInput(newValues);
					updatePreviewResult();
					updateButtons();
				}
			});

			// Drag-and-drop moves are registered only when reordering is enabled. After the
			// default drop, the preview and button states are refreshed to match the new order.
			StructuredViewerDNDManager.addDNDListener(viewer, DND.DROP_MOVE,
					new StructuredViewerDNDManager.DefaultListener() {
						public void drop(Widget targetWidget,
								ISelection selection, StructuredViewer viewer) {
							super.drop(targetWidget, selection, viewer);
							updatePreviewResult();
							updateButtons();
						}
					});
		}

		// Keeps the button states in step with every selection change made by the user or by the
		// setSelection calls above.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtons();
			}
		});

		return selComponent;
	}

	/**
	 * Rename is enabled only for a single selected row and Remove for any selection. Up is
	 * disabled when the first row is selected and Down when the last row is selected. The last-row
	 * lookup runs only when something is selected, so the item count is at least one there.
	 */
	private final void updateButtons() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		if (selection.size() > 0) {
			if (enableRenameButton) {
				if (selection.size() == 1) {
					renameButton.setEnabled(true);
				} else {
					renameButton.setEnabled(false);
				}
			}
			removeButton.setEnabled(true);
			if (enableReordingButtons) {
				upButton.setEnabled(!selection.toList().contains(
						viewer.getElementAt(0)));
				downButton
						.setEnabled(!selection.toList().contains(
								viewer.getElementAt(viewer.getTable()
										.getItemCount() - 1)));
			}
		} else {
			if (enableRenameButton) {
				renameButton.setEnabled(false);
			}
			removeButton.setEnabled(false);
			if (enableReordingButtons) {
				upButton.setEnabled(false);
				downButton.setEnabled(false);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected final void computeResult() {
		setSelectionResult(StringWrapper.unwrap(
				(List<StringWrapper>) viewer.getInput()).toArray());
	}

	@SuppressWarnings("unchecked")
	protected final void updatePreviewResult() {
		previewResult = Collections.unmodifiableList(StringWrapper
				.unwrap((List<StringWrapper>) viewer.getInput()));
	}

	/**
	 * Access the dialog value
	 * 
	 * @return List<String> of the current elements
	 */
	public List<String> getPreviewResult() {
		// Until the dialog area is created, this is empty, even when the initial values are not.
		if (previewResult == null) {
			return Collections.EMPTY_LIST;
		}
		return previewResult;
	}

	/**
	 * Rows are compared by object identity because equals is not overridden. Two equal strings are
	 * therefore separate rows, and setSelection picks exactly the wrapper that was just created.
	 */
	private static final class StringWrapper {

		private String s;

		public StringWrapper(String s) {
			super();
			this.s = s;
		}

		public String toString() {
			return s;
		}

		/**
		 * Keeps the order and makes one new wrapper for each string, duplicates included.
		 */
		public static List<StringWrapper> wrap(List<String> strings) {
			List<StringWrapper> wrappers = new ArrayList<StringWrapper>(strings
					.size());
			for (String s : strings) {
				wrappers.add(new StringWrapper(s));
			}
			return wrappers;
		}

		/**
		 * Reads each row back through toString, which returns the wrapped string unchanged.
		 */
		public static List<String> unwrap(List<StringWrapper> wrappers) {
			List<String> strings = new ArrayList<String>(wrappers.size());
			for (StringWrapper wrapper : wrappers) {
				strings.add(wrapper.toString());
			}
			return strings;
		}
	}

	/**
	 * configureShell reads this id when the shell is created, so it must be set before open.
	 */
	public void setHelpContextId(String helpContextId) {
		this.helpContextId = helpContextId;
	}

	/**
	 * Only the Add dialog uses this message. The Rename dialog keeps its fixed "Edit the value:"
	 * prompt.
	 */
	public void setInputDialogMessage(String inputDialogMessage) {
		this.inputDialogMessage = inputDialogMessage;
	}

	public void setInputDialogTitle(String inputDialogTitle) {
		this.inputDialogTitle = inputDialogTitle;
	}
}
