/*
 * Provides the base of a resizable dialog where the user edits a list of child rows in a table,
 * with one column per Property that a subclass supplies. A Helper supplies the starting rows and
 * builds new ones, and is also registered as an input listener. Every add, remove or move replaces
 * the table input list as a whole, and each replacement that differs from the old list is
 * announced to listeners. Cell editors implement IDialogCellEditor, so Tab, Return, F2 and the
 * arrow keys can walk from cell to cell, wrapping across rows and appending a row past the end.
 * Closing compares the current rows with the starting ones and asks for confirmation before
 * changes are dropped outside the dialog buttons.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditChildInfo;
import com.cyderex.commons.mf.ui.editors.MFAbstractButtonCellEditor;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Subclasses supply the column Properties, one cell editor per column, and the text, image, edit
 * check, value and update for each cell. The dialog builds the table, buttons and key handling
 * around them. The result that computeResult sets is null when the rows equal the starting rows,
 * and otherwise holds the current rows as an array.
 */
@SuppressWarnings("restriction")
public abstract class AbstractMultiEditDialog<H extends AbstractMultiEditDialog.Helper>
		extends SelectionStatusDialog {

	/**
	 * Tells whether the arrow keys may move the editing to another cell.
	 */
	public interface IDialogCellEditor {
		/**
		 * True lets Left and Right, handled by CellEditorTraverseListener, leave this editor for
		 * the previous or next cell.
		 */
		boolean canMoveWhenHorizontalArrowPressed();

		/**
		 * True lets Up and Down move the editing to the same column of the neighbouring row; Down
		 * on the last row appends a row.
		 */
		boolean canMoveWhenVerticalArrowPressed();
	}

	/**
	 * Created in createSelectionComponent. The add, remove and move actions replace its input, a
	 * List of EditChildInfo, through setInputElements instead of changing it in place.
	 */
	private TableViewer viewer;

	/**
	 * Buttons returned by createAddButtons; updateButtons enables each of them on every update,
	 * whatever is selected.
	 */
	private List<Button> addButtons;

	/**
	 * Enabled only while the selection is non-empty and every selected row passes canBeRemoved;
	 * the DEL key follows its enabled state.
	 */
	private Button removeButton;

	/**
	 * Up and Down stay null when useMovingButtons returns false, so every use checks them for
	 * null.
	 */
	private Button upButton;

	private Button downButton;

	/**
	 * Footer label that updateDialog fills with the row and selection counts; it is null until the
	 * footer is built.
	 */
	private Label counterLabel;

	private final String headerLabelText;
	private final String dialogHelpId;
	/**
	 * Help context that CommentCellEditor sets on the shell of its comment dialog.
	 */
	private final String commentDialogHelpId;
	/**
	 * Singular noun for one row; the counter text adds an s to it for any count but one.
	 */
	private final String childLowerCaseLabel;
	/**
	 * Source of the starting rows and of new rows; the constructor also registers it as an input
	 * listener.
	 */
	private final H editHelper;

	protected final H getEditHelper() {
		return editHelper;
	}

	/**
	 * Built together, once, by checkPropertiesMap from the list that getProperties returns.
	 */
	private Map<String, Property> propertiesByName;
	private Map<Integer, Property> propertiesByIndex;
	private List<Property> properties;
	private String[] propertyIds;
	/**
	 * Maps each cell editor to its column and is filled by createCellEditors, so shared code such
	 * as the traverse listener can find the column of the editor it serves.
	 */
	private Map<IDialogCellEditor, Integer> cellEditorIndexMap;

	public AbstractMultiEditDialog(Shell parent, H editHelper, String title,
			String headerLabelText, String helpId, String commentDialogHelpId,
			String childLowerCaseLabel) {
		super(parent);

		// The helper is added before the fields below are set, so it hears every later input
		// change, including the first fill of the table when that fill holds any rows.
		addListener(editHelper);

		setTitle(title);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.editHelper = editHelper;
		this.headerLabelText = headerLabelText;
		this.dialogHelpId = helpId;
		this.commentDialogHelpId = commentDialogHelpId;
		this.childLowerCaseLabel = childLowerCaseLabel;

		// The starting rows are fetched here, separately from the rows that createDialogInput
		// later puts in the table, and kept unmodifiable. computeResult compares the two with
		// List.equals, so the helper must return equal lists on both calls for an unchanged dialog
		// to give a null result.
		setInitialElementSelections(Collections
				.<Object> unmodifiableList(editHelper.createEditChildInfoList()));
	}

	protected final List<? extends EditChildInfo> createDialogInput() {
		return editHelper.createEditChildInfoList();
	}

	private final EditChildInfo createNewEditChildInfo(Object data) {
		return editHelper.createNewEditChildInfo(data);
	}

	private final void setViewer(TableViewer viewer) {
		// Cell modifier
		TableCellModifier tableCellModifier = new TableCellModifier(this);
		viewer.setCellModifier(tableCellModifier);
		// Label provider
		TableLabelProvider tableLabelProvider = new TableLabelProvider(this);
		viewer.setLabelProvider(tableLabelProvider);
	}

	/**
	 * Calls createProperties only once and reuses the list; the list order is the column order
	 * that every index-based lookup relies on.
	 */
	protected List<Property> getProperties() {
		if (properties == null) {
			properties = createProperties();
		}
		return properties;
	}

	protected abstract List<Property> createProperties();

	/**
	 * Returns at once when both maps exist, so the first call fixes the maps and the id array for
	 * the life of the dialog. The integer key is the list position, not Property.index, while
	 * createSelectionComponent places columns by Property.index, so each Property's index must
	 * equal its position for lookups by column to find the right property. With duplicate names,
	 * the name map keeps the last property.
	 */
	protected final void checkPropertiesMap() {
		if ((propertiesByName != null) && (propertiesByIndex != null)) {
			return;
		}
		propertiesByName = new HashMap<String, Property>();
		propertiesByIndex = new HashMap<Integer, Property>();
		int index = 0;
		final List<String> propertyIdsTemp = new ArrayList<String>();
		for (Property property : getProperties()) {
			propertiesByName.put(property.name, property);
			propertiesByIndex.put(index, property);
			propertyIdsTemp.add(property.name);
			index++;
		}
		// These ids become the viewer's column properties, so ICellModifier calls arrive with a
		// property name that getPropertyFor(String) resolves.
		propertyIds = propertyIdsTemp.toArray(new String[0]);
	}

	protected final Property getPropertyFor(String name) {
		checkPropertiesMap();
		return propertiesByName.get(name);
	}

	protected final Property getPropertyFor(int propertyIndex) {
		checkPropertiesMap();
		return propertiesByIndex.get(propertyIndex);
	}

	/**
	 * Returns the cached array itself, not a copy.
	 */
	protected final String[] getPropertyIds() {
		checkPropertiesMap();
		return propertyIds;
	}

	/**
	 * Unboxing the mapped Integer throws when the editor is not in the map or the map is not built
	 * yet; the stack trace is then printed and -1 is returned.
	 */
	protected final int getIndexFor(IDialogCellEditor cellEditor) {
		try {
			return cellEditorIndexMap.get(cellEditor);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Create CellEditor for the specified property
	 * 
	 * @param viewer
	 * @param property
	 * @return CellEditor
	 */
	protected abstract CellEditor createCellEditor(TableViewer viewer,
			Property property);

	/**
	 * Builds one editor per property in list order and records each editor's column, replacing any
	 * earlier cellEditorIndexMap.
	 */
	protected final CellEditor[] createCellEditors(TableViewer viewer) {
		final List<Property> properties = getProperties();
		final CellEditor[] editors = new CellEditor[properties.size()];
		CellEditor cellEditor = null;
		cellEditorIndexMap = new HashMap<IDialogCellEditor, Integer>();
		int index = 0;
		for (Property property : properties) {
			cellEditor = createCellEditor(viewer, property);
			// A null editor fails this assertion, and an editor that does not implement
			// IDialogCellEditor fails the cast below with a ClassCastException.
			Assert.isNotNull(cellEditor,
					"Missing cell editor for property : " + property);
			editors[index] = cellEditor;
			cellEditorIndexMap.put((IDialogCellEditor) cellEditor, index);
			index++;
		}
		return editors;
	}

	/**
	 * Creates the top level control for this dialog
	 * 
	 * @param parent
	 *            The parent composite to contain the dialog area
	 * @return The dialog area control
	 */
	@Override
	protected final Control createDialogArea(Composite parent) {
		// The selection component is laid out to fill the whole dialog area.
		final Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);

		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);

		return area;
	}

	/**
	 * Two-column header: the header text stretches across the first column and an empty label
	 * takes the second.
	 */
	protected final void fillHeaderComposite(final Composite parent) {
		GridLayout gl;
		Label label;
		GridData gd;
		gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);
		label = DialogUtils.createLabel(parent, headerLabelText, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
		DialogUtils.createLabel(parent, "", SWT.NONE);
	}

	/**
	 * Same layout as the header; its first label becomes counterLabel, which updateDialog fills.
	 */
	protected final void fillFooterComposite(final Composite parent) {
		GridLayout gl;
		GridData gd;
		gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);
		counterLabel = DialogUtils.createLabel(parent, "", SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		counterLabel.setLayoutData(gd);
		DialogUtils.createLabel(parent, "", SWT.NONE);
	}

	/**
	 * Builds, in this order, the header, the table with its columns and editors, the button column
	 * and the footer, then wires the key, tooltip, move, drag and scroll handlers. The columns
	 * must exist before the cell editors are made and before column lookups by index. The final
	 * updateDialog call runs once counterLabel and every button exist.
	 */
	private final Composite createSelectionComponent(Composite parent) {
		Table table;

		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);

		Composite comp = DialogUtils.createComposite(selComponent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		comp.setLayoutData(gd);
		fillHeaderComposite(comp);

		int style = SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.MULTI | SWT.BORDER;

		table = DialogUtils.createTable(selComponent, SWT.BORDER | style);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// Return or Tab with no modifier key starts editing the single selected row at column 0,
		// or at the next directly editable cell after it. Setting TRAVERSE_NONE stops focus from
		// leaving the table.
		table.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				if ((e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_TAB_NEXT)
						&& e.stateMask == 0) {
					editFirstColumnOrNextPossible(0);
					e.detail = SWT.TRAVERSE_NONE;
				}
			}
		});
		table.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// F2 acts like Return. DEL removes rows only while the Remove button is enabled,
				// so rows that fail canBeRemoved are kept, and the key is consumed either way.
				if (e.keyCode == SWT.F2 && e.stateMask == 0) {
					editFirstColumnOrNextPossible(0);
					e.doit = false;
				}
				else if (e.keyCode == SWT.DEL && e.stateMask == 0) {
					if ((removeButton != null) && removeButton.isEnabled()) {
						removeRows();
					}
					e.doit = false;
				}
			}
		});

		// Sum of the column widths in characters, each counted as at least one, used as the
		// table's width hint.
		int widthChars = 0;
		viewer = new TableViewer(table);
		CustomTableToolTip.setToolTip(table,
				new CustomTableToolTip.ToolTipListener() {

					@Override
					public boolean fillToolTipLabel(Label label, TableItem item,
							TableColumn tableColumn, int columnIndex) {
						// A tooltip is shown only for live widgets in a column of non-zero width,
						// and only when computeToolTipText returns non-null text.
						if ((label != null) && !label.isDisposed() && (item != null) && !item.isDisposed() && (tableColumn != null) && (tableColumn.getWidth() > 0)) {
							String columnToolTip = computeToolTipText(item,
									tableColumn, columnIndex);
							if (columnToolTip == null) {
								return false;
							}
							label.setText(columnToolTip);
							return true;
						}
						return false;
					}
				});

		for (Property prop : getProperties()) {
			// The column is inserted at prop.index, so properties must come in ascending index
			// order starting at 0, or the insertion index falls out of range.
			TableColumn column = new TableColumn(table, SWT.LEFT, prop.index);
			if (prop.label != null) {
				column.setText(prop.label);
			}
			// An unsupported property gets width -1 here; it still adds one character to the width
			// hint, and the loop below locks its width.
			int width = getPropertyWidth(prop);
			widthChars += Math.max(width, 1);
			column.setWidth(convertWidthInCharsToPixels(width));
		}

		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = convertWidthInCharsToPixels(widthChars);
		// At least two rows tall; the default getVisibleRowsCount asks for 38 character heights.
		gd.heightHint = convertHeightInCharsToPixels(Math.max(
				getVisibleRowsCount(), 2));
		table.setLayoutData(gd);

		CellEditor[] editors = createCellEditors(viewer);
		for (int c = 0; c < editors.length; c++) {
			if (editors[c] == null) {
				editors[c] = new TextCellEditor(table, SWT.READ_ONLY);
			}
		}
		viewer.setColumnProperties(getPropertyIds());
		viewer.setCellEditors(editors);
		setViewer(viewer);

		viewer.setContentProvider(new ArrayContentProvider());

		// The rows shown come from a second helper call, not from the initial selections list.
		final List<? extends EditChildInfo> inputDialog = createDialogInput();
		setInputElements(inputDialog);
		// The first row, if any, is selected and revealed, so Return or F2 can start editing at
		// once.
		if (!inputDialog.isEmpty()) {
			viewer.setSelection(new StructuredSelection(inputDialog.get(0)),
					true);
		}

		for (Property property : getProperties()) {
			TableColumn tableColumn = table.getColumn(property.index);
			// Columns of non-resizable or unsupported properties are locked at their width.
			if (!property.resizable || !isSupported(property)) {
				tableColumn.setResizable(false);
			}
			if (StringUtils.isNotBlank(property.tooltip)) {
				tableColumn.setToolTipText(property.tooltip);
			}
		}

		Composite buttonComposite = DialogUtils.createComposite(selComponent,
				SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);

		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);
		// Subclasses may return several add buttons; updateButtons enables each of them.
		addButtons = createAddButtons(buttonComposite);

		removeButton = DialogUtils.createButton(buttonComposite, " Remove ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		removeButton.setLayoutData(gd);
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				removeRows();
			}
		});

		if (useMovingButtons()) {

			// An empty label 15 pixels high separates Remove from the move buttons.
			final Label separator = new Label(buttonComposite, SWT.NONE);
			final GridData separatorGridData = new GridData(
					GridData.FILL_HORIZONTAL);
			separatorGridData.heightHint = 15;
			separator.setLayoutData(separatorGridData);
			upButton = DialogUtils.createButton(buttonComposite, "Up");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			upButton.setLayoutData(gd);
			upButton.setEnabled(false);
			downButton = DialogUtils.createButton(buttonComposite, "Down");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			downButton.setLayoutData(gd);
			downButton.setEnabled(false);
			DialogUtils.LoopFire.addListener(upButton,
					new DialogUtils.LoopFire() {

						public void run() {
							// Works on a copy of the input and swaps each selected row with the
							// one above it, walking down from the second row, so a run of selected
							// rows moves up as a block. Example: with rows A B C and B and C
							// selected, i=1 gives B A C, then i=2 finds C selected and swaps it
							// with A, giving B C A. The row at index 0 never moves, and Up is
							// disabled while it is selected.
							final List<EditChildInfo> elems = (List<EditChildInfo>) viewer
									.getInput();
							List<EditChildInfo> newElems = new ArrayList<EditChildInfo>(
									elems);
							final Set<EditChildInfo> selection = new HashSet<EditChildInfo>(
									((IStructuredSelection) viewer
											.getSelection()).toList());
							final int n = table.getItemCount();
							for (int i = 1; i < n; i++) {
								final EditChildInfo elem = newElems.get(i);
								if (selection.contains(elem)) {
									final EditChildInfo elem2 = newElems
											.get(i - 1);
									newElems.set(i - 1, elem);
									newElems.set(i, elem2);
								}
							}
							setInputElements(newElems);
							updateDialog();
						}
					});
			DialogUtils.LoopFire.addListener(downButton,
					new DialogUtils.LoopFire() {

						public void run() {
							// Mirror of Up: walks upward from the second-to-last row and swaps
							// each selected row with the one below it. Example: with rows A B C
							// and A selected, i=1 checks B, then i=2 finds A at index 0 and swaps
							// it with B, giving B A C.
							final List<EditChildInfo> elems = (List<EditChildInfo>) viewer
									.getInput();
							List<EditChildInfo> newElems = new ArrayList<EditChildInfo>(
									elems);
							final Set<EditChildInfo> selection = new HashSet<EditChildInfo>(
									((IStructuredSelection) viewer
											.getSelection()).toList());
							final int n = table.getItemCount();
							for (int i = 1; i < n; i++) {
								final EditChildInfo elem = newElems.get(n - i
										- 1);
								if (selection.contains(elem)) {
									final EditChildInfo elem2 = newElems.get(n
											- i);
									newElems.set(n - i, elem);
									newElems.set(n - i - 1, elem2);
								}
							}
							setInputElements(newElems);
							updateDialog();
						}
					});
			// Rows can also be reordered by dragging; after the manager's default drop handling,
			// the buttons and counter are refreshed.
			StructuredViewerDNDManager.addDNDListener(viewer, DND.DROP_MOVE,
					new StructuredViewerDNDManager.DefaultListener() {

						@Override
						public void drop(Widget targetWidget,
								ISelection selection,
								StructuredViewer viewer) {
							super.drop(targetWidget, selection, viewer);
							updateDialog();
						}
					});
		}
		// Every selection change refreshes the buttons and the counter.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				updateDialog();
			}
		});

		// Scrolling deactivates every cell editor; an error from any one is ignored so that the
		// rest still run.
		table.getVerticalBar().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (editors == null) {
					return;
				}
				for (CellEditor cellEditor : editors) {
					try {
						cellEditor.deactivate();
					}
					catch (Throwable e1) {
					}
				}
			}
		});

		comp = DialogUtils.createComposite(selComponent, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		comp.setLayoutData(gd);
		fillFooterComposite(comp);

		// First refresh of the buttons and counter, once all controls exist.
		updateDialog();
		// Size and location are saved and restored under getDialogSettingsKey, by default the
		// runtime class name, so each subclass keeps its own bounds.
		setDialogBoundsSettings(Dialogs.getDialogSettings(MFUIPlugin
				.getDefault(), getDialogSettingsKey()), Dialog.DIALOG_PERSISTSIZE
				| Dialog.DIALOG_PERSISTLOCATION);

		// Help is offered only when a help id was given.
		setHelpAvailable(!Strings.isNullOrEmpty(dialogHelpId));
		if (isHelpAvailable()) {
			PlatformUI.getWorkbench().getHelpSystem()
					.setHelp(selComponent, dialogHelpId);
		}
		return selComponent;
	}

	protected String getDialogSettingsKey() {
		return getClass().getName();
	}

	/**
	 * Returning false hides a property: its column gets width -1 and its width is locked.
	 */
	protected boolean isSupported(Property property) {
		return true;
	}

	protected final int getPropertyWidth(Property property) {
		if (!isSupported(property)) {
			return -1;
		}
		return property.width;
	}

	/**
	 * The default adds one button that appends a row built from null data at the end and starts
	 * editing it. The button starts disabled until the first updateButtons call enables it.
	 */
	protected List<Button> createAddButtons(Composite buttonComposite) {
		final List<Button> btns = new ArrayList<Button>();

		Button addButton = DialogUtils.createButton(buttonComposite, "&Add");
		GridData addButtonGridData = new GridData(
				GridData.FILL_HORIZONTAL);
		addButtonGridData.verticalAlignment = GridData.BEGINNING;
		addButton.setLayoutData(addButtonGridData);
		addButton.setEnabled(false);
		addButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				addRow(false, null);
			}
		});
		btns.add(addButton);

		return btns;
	}

	/**
	 * The default shows no tooltip; return text for a cell to show one.
	 */
	protected String computeToolTipText(TableItem item,
			TableColumn tableColumn, int columnIndex) {
		return null;
	}

	/**
	 * When false, the Up and Down buttons and drag-and-drop reordering are left out.
	 */
	protected boolean useMovingButtons() {
		return true;
	}

	/**
	 * Height hint for the table in character rows; values below 2 are raised to 2.
	 */
	protected int getVisibleRowsCount() {
		return 38;
	}

	/**
	 * Replaces the viewer input, treating null as empty, and notifies listeners only when the new
	 * list differs from the old one by List.equals. Before the viewer exists, the list is only
	 * compared with an empty list and announced, not stored.
	 */
	@SuppressWarnings("unchecked")
	protected final void setInputElements(List elems) {
		if (elems == null) {
			elems = Collections.emptyList();
		}
		List oldElems = viewer != null ? (List<Object>) viewer.getInput()
				: null;
		if (oldElems == null) {
			oldElems = Collections.emptyList();
		}
		if (viewer != null) {
			viewer.setInput(elems);
		}
		if (!oldElems.equals(elems)) {
			notifyInputChanged(oldElems, elems);
		}
	}

	/**
	 * Id of the last dialog button pressed; it stays -1 when the window is closed any other way,
	 * and close then handles it like an escape.
	 */
	private int pressedButtonId = -1;

	@Override
	protected final void buttonPressed(int buttonId) {
		if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
			getShell().forceFocus();
		}
		// The id is recorded before the superclass runs, since the button handling may call close,
		// which reads it.
		pressedButtonId = buttonId;
		super.buttonPressed(buttonId);
	}

	@Override
	public final boolean close() {
		// Any dialog button closes at once; any other close goes through handleEscape, and a false
		// return keeps the dialog open when the user declines.
		if ((pressedButtonId >= 0) || handleEscape()) {
			return super.close();
		}
		return false;
	}

	private boolean handleEscape() {
		// The result is built first. Null means the rows equal the starting rows, so the dialog
		// closes without asking; otherwise a confirmation dialog decides.
		computeResult();
		if (getResult() == null) {
			return true;
		}
		return MessageDialog.openConfirm(getParentShell(), "Confirm Close",
				"Closing this dialog all unsaved changes will be lost. Continue?");
	}

	/**
	 * Computes the result of the selection dialog.
	 * A null value means no modification occurred to the selected elements.
	 */
	protected final void computeResult() {
		// The initial selections were set in the constructor; an absent list counts as empty.
		List<?> intElemSels = getInitialElementSelections();
		if (intElemSels == null) {
			intElemSels = new ArrayList();
		}
		List<?> currentElemSels = (List<?>) viewer.getInput();
		// ObjectUtils.equals calls List.equals, so size, order and each element's equals decide.
		// Example: starting rows A B and current rows B A give the result array [B, A]. Whether an
		// edited row counts as a change depends on EditChildInfo.equals.
		if (ObjectUtils.equals(intElemSels, currentElemSels)) {
			setSelectionResult(null);
			return;
		}
		setSelectionResult(currentElemSels.toArray());
	}

	/**
	 * Builds a row through the helper and, when inserting, places it after the last selected row,
	 * otherwise at the end. It then selects the row and starts editing at getFirstEditableColumn.
	 * A null from the helper adds nothing, and the finally block refreshes the buttons and counter
	 * on every path, including that early return.
	 */
	protected final void addRow(boolean inserting, Object data) {
		try {
			final List<EditChildInfo> selectedElements = getMultiEditChildInfo(viewer);
			final EditChildInfo selEditChildInfo = (selectedElements != null)
					&& (!selectedElements.isEmpty()) ? selectedElements
					.get(selectedElements.size() - 1) : null;
			List<EditChildInfo> newElems = new ArrayList<EditChildInfo>(
					(List<EditChildInfo>) viewer.getInput());
			EditChildInfo editChildInfo = createNewEditChildInfo(data);
			if (editChildInfo == null) {
				return;
			}
			if (inserting && (selEditChildInfo != null)) {
				// Example: with rows A B C and B, at index 1, the last selected row, the new row N
				// goes to index 2, giving A B N C.
				int index = newElems.indexOf(selEditChildInfo);
				newElems.add(index + 1, editChildInfo);
			}
			else {
				newElems.add(editChildInfo);
			}
			setInputElements(newElems);
			viewer.setSelection(new StructuredSelection(editChildInfo), true);
			editFirstColumnOrNextPossible(getFirstEditableColumn());
		}
		finally {
			updateDialog();
		}
	}

	/**
	 * Return first editable column index
	 * 
	 * @return first editable column index
	 */
	protected abstract int getFirstEditableColumn();

	private final void removeRows() {
		try {
			final List<EditChildInfo> selectedElements = getMultiEditChildInfo(viewer);
			if (selectedElements.isEmpty()) {
				return;
			}

			final List<EditChildInfo> inputElems = Collections
					.<EditChildInfo> unmodifiableList((List<EditChildInfo>) viewer
							.getInput());
			// Selected rows are sorted from the last table position to the first.
			Collections.sort(selectedElements, new Comparator<EditChildInfo>() {

				public int compare(EditChildInfo o1, EditChildInfo o2) {
					int i1 = inputElems.indexOf(o1);
					int i2 = inputElems.indexOf(o2);
					return -(i1 - i2);
				}
			});

			// Picks the row to select after removal: for each selected row from the bottom up, the
			// row just above it, skipped if that row is selected too. The search stops at the
			// first hit, or when a selected row sits at the top. Example: with rows A B C D and C
			// and D selected, D's neighbour C is selected, C's is B, so B is chosen. With A and B
			// selected, nothing is found, and the fallback below picks C, the first remaining row.
			EditChildInfo newEditChildInfo = null;
			for (Iterator<EditChildInfo> i = selectedElements.iterator(); (newEditChildInfo == null)
					&& i.hasNext();) {
				EditChildInfo editChildInfo = i.next();
				int index = inputElems.indexOf(editChildInfo) - 1;
				if (index < 0) {
					break;
				}
				newEditChildInfo = inputElems.get(index);
				if (selectedElements.contains(newEditChildInfo)) {
					newEditChildInfo = null;
				}
			}

			List<EditChildInfo> newElems = new ArrayList<EditChildInfo>(
					inputElems);
			newElems.removeAll(selectedElements);
			setInputElements(newElems);
			if ((newEditChildInfo == null) && !newElems.isEmpty()) {
				newEditChildInfo = newElems.get(0);
			}
			if (newEditChildInfo != null) {
				viewer.getTable().setFocus();
				viewer
						.setSelection(new StructuredSelection(newEditChildInfo),
								true);
			}
		}
		finally {
			updateDialog();
		}
	}

	/**
	 * By default reserved rows cannot be removed; updateButtons disables Remove if any selected
	 * row fails this.
	 */
	protected boolean canBeRemoved(EditChildInfo editChildInfo) {
		return !editChildInfo.isReserved();
	}

	/**
	 * Up is off while the first row is selected and Down while the last is; with nothing selected,
	 * Up, Down and Remove are all off. The add buttons are always turned on here.
	 */
	private final void updateButtons() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();

		if (selection.size() > 0) {
			Table table = viewer.getTable();

			List<?> selectionList = selection.toList();

			if (upButton != null) {
				upButton.setEnabled(!selectionList.contains(viewer
						.getElementAt(0)));
			}
			if (downButton != null) {
				downButton.setEnabled(!selectionList.contains(viewer
						.getElementAt(table.getItemCount() - 1)));
			}
			boolean removeEnable = true;
			for (Object obj : selectionList) {
				EditChildInfo editChildInfo = (EditChildInfo) obj;
				if (!canBeRemoved(editChildInfo)) {
					removeEnable = false;
					break;
				}
			}
			removeButton.setEnabled(removeEnable);
		}
		else {
			if (upButton != null) {
				upButton.setEnabled(false);
			}
			if (downButton != null) {
				downButton.setEnabled(false);
			}
			removeButton.setEnabled(false);
		}

		for (Button addButton : addButtons) {
			addButton.setEnabled(true);
		}
	}

	/**
	 * Refreshes the buttons, then the counter text. Example with the label "row": 3 rows with 2
	 * selected give "3 rows - 2  selected", and 1 row gives "1 row".
	 */
	private final void updateDialog() {
		updateButtons();

		if ((counterLabel != null) && !counterLabel.isDisposed()) {
			String s1;
			String s2;
			int size;
			final List<?> elems = (List<?>) viewer.getInput();
			size = elems.size();
			s1 = size + " " + childLowerCaseLabel + (size != 1 ? "s" : "");

			IStructuredSelection selection = (IStructuredSelection) viewer
					.getSelection();
			int selectionSize = selection.size();
			s2 = selectionSize + "  selected";
			counterLabel.setText(s1 + " - " + s2);
		}
	}

	/**
	 * Returns the selected row only when exactly one element is selected and it is an
	 * EditChildInfo; otherwise null, which stops cell navigation.
	 */
	protected final static EditChildInfo getSingleEditChildInfo(
			TableViewer viewer) {
		final IStructuredSelection structuredSelection = (IStructuredSelection) viewer
				.getSelection();
		if ((structuredSelection != null) && (structuredSelection.size() == 1)) {
			Object obj = structuredSelection.getFirstElement();
			if (!(obj instanceof EditChildInfo)) {
				return null;
			}
			return (EditChildInfo) obj;
		}
		return null;
	}

	/**
	 * Steps one row forward or back from the given row; past either end it wraps when loopFlag is
	 * set, and otherwise returns null. Example with 3 rows: moving forward from index 2 gives
	 * index 0 with looping and null without it. A row not in the input has index -1, so moving
	 * forward from it gives the first row.
	 */
	protected final static EditChildInfo getNextEditChildInfo(
			TableViewer viewer, final EditChildInfo editChildInfo,
			boolean nextFlag, boolean loopFlag) {
		List<EditChildInfo> elements = Collections
				.<EditChildInfo> unmodifiableList((List<EditChildInfo>) viewer
						.getInput());
		final int size = elements.size();
		final int startingRow = elements.indexOf(editChildInfo);
		int index = startingRow;
		if (nextFlag) {
			index++;
			if (index >= size) {
				if (loopFlag) {
					index = 0;
				}
				else {
					return null;
				}
			}
		}
		else {
			index--;
			if (index < 0) {
				if (loopFlag) {
					index = size - 1;
				}
				else {
					return null;
				}
			}
		}
		return elements.get(index);
	}

	/**
	 * Returns a new, mutable list of the selected elements, so removeRows may sort it; each
	 * element must be an EditChildInfo, or the cast throws.
	 */
	private final static List<EditChildInfo> getMultiEditChildInfo(
			TableViewer viewer) {
		final IStructuredSelection structuredSelection = (IStructuredSelection) viewer
				.getSelection();
		final List<EditChildInfo> res = new ArrayList<EditChildInfo>();
		if (structuredSelection != null) {
			for (Object obj : structuredSelection.toArray()) {
				final EditChildInfo editChildInfo = (EditChildInfo) obj;
				res.add(editChildInfo);
			}
			return res;
		}
		return res;
	}

	/**
	 * Starts editing the single selected row at the given column, or at the next directly editable
	 * cell after it, wrapping through later rows and back. Does nothing and returns false when not
	 * exactly one row is selected.
	 */
	private final boolean editFirstColumnOrNextPossible(int column) {
		return editPossibleColumn(new ColumnEditChildInfo(column,
				getSingleEditChildInfo(viewer)), true, true, true);
	}

	/**
	 * Pairs a column index with a row; equality and hash use both, so it works as a cell position.
	 */
	private final static class ColumnEditChildInfo {

		private final int column;
		@Nullable
		private final EditChildInfo editChildInfo;

		private ColumnEditChildInfo(int column,
				@Nullable EditChildInfo editChildInfo) {
			this.column = column;
			this.editChildInfo = editChildInfo;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof ColumnEditChildInfo) {
				final ColumnEditChildInfo other = (ColumnEditChildInfo) obj;
				if (Objects.equal(column, other.column)
						&& Objects.equal(editChildInfo, other.editChildInfo)) {
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(column, editChildInfo);
		}
	}

	/**
	 * Walks cells from p, forward or backward, and returns false once a cell editor becomes active
	 * with an enabled control. With runNow false, the starting cell itself is skipped. With
	 * acceptLoop false, the walk returns true as soon as it wraps past the starting row and
	 * column. Otherwise it returns false after coming back round to the starting cell.
	 */
	private final boolean editPossibleColumn(ColumnEditChildInfo p,
			boolean nextFlag, boolean acceptLoop, boolean runNow) {
		if (p == null) {
			return false;
		}
		int column = p.column;
		final EditChildInfo firstEditChildInfo = p.editChildInfo;
		int newColumn = column;
		EditChildInfo editChildInfo = firstEditChildInfo;
		if (editChildInfo == null) {
			return false;
		}
		final List<EditChildInfo> elements = Collections
				.<EditChildInfo> unmodifiableList((List<EditChildInfo>) viewer
						.getInput());
		final int startingRow = elements.indexOf(firstEditChildInfo);
		do {
			// The column index also serves as a position in the property list, so the list order
			// must match the table columns.
			Property prop = getProperties().get(newColumn);
			if (runNow && prop.isDirectEditable) {
				viewer.editElement(editChildInfo, newColumn);
				// An editor counts as started only when it is active and its control is enabled,
				// so a combo that activate disables is passed over.
				if (viewer.isCellEditorActive()) {
					final CellEditor cellEditor = viewer.getCellEditors()[newColumn];
					final Control ctrl = cellEditor != null ? cellEditor
							.getControl() : null;
					if ((ctrl != null) && ctrl.isEnabled()) {
						return false;
					}
				}
			}
			// Every cell after the first one is tried.
			runNow = true;
			p = nextFlag ? nextColumn(newColumn, editChildInfo) : prevColumn(
					newColumn, editChildInfo);
			newColumn = p.column;
			editChildInfo = p.editChildInfo;
			if (!acceptLoop) {
				// Wrap test: moving forward, a position at or before the start in both row and
				// column means the walk went past the last cell. Example with 3 columns and 1 row,
				// starting at column 2: the next cell is column 0 of the same row, and 0 <= 2 and
				// 0 <= 0, so true is returned and editNextCell adds a row.
				final int newRow = elements.indexOf(editChildInfo);
				if (nextFlag) {
					if ((newColumn <= column) && (newRow <= startingRow)) {
						return true;
					}
				}
				else {
					if ((newColumn >= column) && (newRow >= startingRow)) {
						return true;
					}
				}
			}
		} while ((newColumn != column) || (editChildInfo != firstEditChildInfo));
		return false;
	}

	/**
	 * Next cell in reading order: past the last table column it goes to column 0 of the next row,
	 * and past the last row back to the first. Example with 3 columns: column 2 of row 1 gives
	 * column 0 of row 2.
	 */
	@SuppressWarnings("unchecked")
	private final ColumnEditChildInfo nextColumn(int column,
			EditChildInfo editChildInfo) {
		int columnCount = viewer.getTable().getColumnCount();
		int newColumn = column + 1;
		if (newColumn >= columnCount) {
			newColumn = 0;
			List<EditChildInfo> elements = (List<EditChildInfo>) viewer
					.getInput();
			int row = elements.indexOf(editChildInfo);
			row++;
			if (row >= elements.size()) {
				row = 0;
			}
			editChildInfo = elements.get(row);
		}
		return new ColumnEditChildInfo(newColumn, editChildInfo);
	}

	/**
	 * Mirror of nextColumn: before column 0 it goes to the last column of the previous row, and
	 * from the first row to the last. Example with 3 columns and 3 rows: column 0 of row 0 gives
	 * column 2 of row 2.
	 */
	@SuppressWarnings("unchecked")
	private final ColumnEditChildInfo prevColumn(int column,
			EditChildInfo editChildInfo) {
		int columnCount = viewer.getTable().getColumnCount();
		int newColumn = column - 1;
		if (newColumn < 0) {
			newColumn = columnCount - 1;
			List<EditChildInfo> elements = (List<EditChildInfo>) viewer
					.getInput();
			int row = elements.indexOf(editChildInfo);
			row--;
			if (row < 0) {
				row = elements.size() - 1;
			}
			editChildInfo = elements.get(row);
		}
		return new ColumnEditChildInfo(newColumn, editChildInfo);
	}

	/**
	 * Text editor in which Left and Right stay in the text, while Up, Down and Tab move between
	 * cells through CellEditorTraverseListener.
	 */
	protected class NameCellEditor extends TextCellEditor implements
			IDialogCellEditor {

		public NameCellEditor(Composite parent) {
			super(parent);
		}

		public NameCellEditor(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		protected Control createControl(Composite parent) {
			final Control ctrl = super.createControl(parent);
			ctrl.addTraverseListener(new CellEditorTraverseListener(this));
			return ctrl;
		}

		public boolean canMoveWhenHorizontalArrowPressed() {
			return false;
		}

		public boolean canMoveWhenVerticalArrowPressed() {
			return true;
		}
	}

	/**
	 * Masks the typed text: the style constructor adds SWT.PASSWORD, and both constructors end
	 * with '*' as the echo character.
	 */
	protected final class PasswordCellEditor extends NameCellEditor {

		public PasswordCellEditor(Composite parent) {
			super(parent);
		}

		public PasswordCellEditor(Composite parent, int style) {
			super(parent, style | SWT.PASSWORD);
		}

		@Override
		protected Control createControl(Composite parent) {
			Text text = (Text) super.createControl(parent);
			text.setEchoChar('*');
			return text;
		}
	}

	/**
	 * Same key behaviour as NameCellEditor, with only the default style.
	 */
	protected final class GenericTextCellEditor extends TextCellEditor
			implements IDialogCellEditor {

		public GenericTextCellEditor(Composite parent) {
			super(parent);
		}

		@Override
		protected Control createControl(Composite parent) {
			final Control ctrl = super.createControl(parent);
			ctrl.addTraverseListener(new CellEditorTraverseListener(this));
			return ctrl;
		}

		public boolean canMoveWhenHorizontalArrowPressed() {
			return false;
		}

		public boolean canMoveWhenVerticalArrowPressed() {
			return true;
		}
	}

	/**
	 * Base for combo editors whose value is the index of the selected item, which is -1 when none
	 * is selected.
	 */
	protected abstract static class AbstractComboBoxCellEditor extends
			MFComboBoxCellEditor {

		public AbstractComboBoxCellEditor(Table table, String[] items,
				int style, boolean automaticShowDropDown) {
			super(table, items, style, automaticShowDropDown);
		}

		@Override
		protected Control createControl(Composite parent) {
			CCombo combo = (CCombo) super.createControl(parent);
			// Every default-selection (Enter) listener present after the superclass builds the
			// combo is removed, iterating over a copy of the array. Each must be a TypedListener
			// wrapping a SelectionListener, or the casts throw.
			final Listener[] listeners = combo.getListeners(SWT.DefaultSelection);
			if (listeners != null) {
				for (Listener listener : new ArrayList<Listener>(Arrays.<Listener>asList(listeners))) {
					final TypedListener typedListener = (TypedListener) listener;
					final SelectionListener selectionListener = (SelectionListener) typedListener.getEventListener();
					combo.removeSelectionListener(selectionListener);
				}
			}
			return combo;
		}

		@Override
		protected Object doGetValue() {
			return new Integer(getComboBox().getSelectionIndex());
		}
	}

	/**
	 * Read-only combo that opens its list automatically; Left and Right move to other cells, while
	 * Up and Down do not.
	 */
	protected final class DefaultComboBoxCellEditor extends
			AbstractComboBoxCellEditor implements IDialogCellEditor {

		public DefaultComboBoxCellEditor(Table widget, String[] items) {
			super(widget, items, SWT.READ_ONLY, true);
		}

		@Override
		protected Control createControl(Composite parent) {
			final Control ctrl = super.createControl(parent);
			ctrl.addTraverseListener(new CellEditorTraverseListener(this));
			return ctrl;
		}

		public boolean canMoveWhenHorizontalArrowPressed() {
			return true;
		}

		public boolean canMoveWhenVerticalArrowPressed() {
			return false;
		}
	}

	/**
	 * Combo that also accepts free text. Each time it is activated, its items and whether it may
	 * be edited come from getActivateData for the selected row, and its value is the text rather
	 * than an index.
	 */
	protected abstract class EditableCombBoxCellEditor extends
			AbstractComboBoxCellEditor implements IDialogCellEditor {

		private final TableViewer viewer;

		public EditableCombBoxCellEditor(TableViewer viewer) {
			super(viewer.getTable(), new String[] { "" }, SWT.NONE, true);
			this.viewer = viewer;
		}

		@Override
		protected Control createControl(Composite parent) {
			final CCombo comboBox = (CCombo) super.createControl(parent);
			comboBox.setEditable(true);
			comboBox.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					// A printable key pressed while the list is open replaces the text with that
					// character, puts the caret after it and closes the list later on the UI
					// thread. Example: typing 'x' with the list open leaves the text "x" with the
					// caret at position 1.
					final int ch = e.character;
					if ((ch != 0) && comboBox.getListVisible()) {
						comboBox.getDisplay().asyncExec(new Runnable() {

							public void run() {
								if ((comboBox != null)
										&& !comboBox.isDisposed()) {
									comboBox.setListVisible(false);
								}
							}
						});
						comboBox.setText(String.valueOf((char) ch));
						Point point = new Point(comboBox.getText().length(), 0);
						point.y = point.x;
						comboBox.setSelection(point);
					}
				}
			});
			comboBox.addTraverseListener(new CellEditorTraverseListener(this));
			return comboBox;
		}

		@Override
		protected void doSetValue(Object value) {
			// An Integer selects by index, and any other value is looked up among the items, where
			// a miss gives -1. Null is treated as the empty string. If nothing ends up selected
			// and the value is a String, it is kept as free text.
			CCombo comboBox = getComboBox();
			Integer index = null;
			if (value == null) {
				value = "";
			}
			if (value instanceof Integer) {
				index = (Integer) value;
			}
			else {
				index = ArrayUtils.indexOf(comboBox.getItems(), value);
			}
			super.doSetValue(index);
			if ((comboBox.getSelectionIndex() < 0) && (value instanceof String)) {
				comboBox.setText((String) value);
			}
		}

		@Override
		protected Object doGetValue() {
			CCombo comboBox = getComboBox();
			return comboBox.getText();
		}

		/**
		 * Returns the items and enabled state for the given row, which is null when not exactly
		 * one row is selected; a null result shows a single empty item and disables the combo.
		 */
		protected abstract ItemsInfo getActivateData(EditChildInfo editChildInfo);

		@Override
		public void activate() {
			String[] items = new String[] { "" };
			EditChildInfo editChildInfo = getSingleEditChildInfo(viewer);
			ItemsInfo activateData = getActivateData(editChildInfo);
			boolean enable = false;
			if (activateData != null) {
				items = activateData.items;
				enable = activateData.enable;
			}

			final CCombo comboBox = getComboBox();
			// The current text is saved and put back around setItems, which rebuilds the item
			// list.
			String oldText = comboBox.getText();
			setItems(items);
			comboBox.setText(oldText);
			// When the combo is not enabled, the editor is deactivated and its control disabled,
			// so editPossibleColumn passes on to the next cell.
			if (enable) {
				comboBox.setEditable(true);
				comboBox.setEnabled(true);
				super.activate();
			}
			else {
				comboBox.setEditable(false);
				comboBox.setEnabled(false);
				super.deactivate();
			}
		}

		/**
		 * Left and Right leave the cell only while the drop-down list is shown.
		 */
		public final boolean canMoveWhenHorizontalArrowPressed() {
			CCombo combo = getComboBox();
			return combo.getListVisible();
		}

		public final boolean canMoveWhenVerticalArrowPressed() {
			return false;
		}
	}

	/**
	 * Items and enabled flag for EditableCombBoxCellEditor.activate. Objects.equal compares arrays
	 * by reference, so two instances are equal only when they share the same items array.
	 */
	protected static final class ItemsInfo {

		private final String[] items;
		private final boolean enable;

		public ItemsInfo(String[] items, boolean enable) {
			this.items = items;
			this.enable = enable;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof ItemsInfo) {
				final ItemsInfo other = (ItemsInfo) obj;
				if (Objects.equal(items, other.items)
						&& Objects.equal(enable, other.enable)) {
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(items, enable);
		}
	}

	/**
	 * Button-based editor whose arrow-key behaviour is fixed at construction.
	 */
	protected abstract class AbstractButtonCellEditor extends
			MFAbstractButtonCellEditor implements IDialogCellEditor {

		private final boolean canMoveWhenHorizontalArrowPressed;
		private final boolean canMoveWhenVerticalArrowPressed;

		public AbstractButtonCellEditor(Composite parent,
				boolean canMoveWhenHorizontalArrowPressed,
				boolean canMoveWhenVerticalArrowPressed) {
			super(parent);
			this.canMoveWhenHorizontalArrowPressed = canMoveWhenHorizontalArrowPressed;
			this.canMoveWhenVerticalArrowPressed = canMoveWhenVerticalArrowPressed;
		}

		@Override
		public LayoutData getLayoutData() {
			// Makes the button as wide as its column and right-aligned. If the column lookup
			// fails, for example with the index -1 from getIndexFor, the default layout data is
			// used.
			final LayoutData layoutData = new LayoutData();
			try {
				final Table table = (Table) getControl().getParent();
				TableColumn tableColumn = table
						.getColumn(getIndexFor(this));
				if (tableColumn != null) {
					layoutData.minimumWidth = tableColumn.getWidth();
					layoutData.horizontalAlignment = SWT.RIGHT;
					layoutData.grabHorizontal = false;
				}
			}
			catch (Throwable e) {
			}
			return layoutData;
		}

		public final boolean canMoveWhenHorizontalArrowPressed() {
			return canMoveWhenHorizontalArrowPressed;
		}

		public final boolean canMoveWhenVerticalArrowPressed() {
			return canMoveWhenVerticalArrowPressed;
		}
	}

	/**
	 * Button cell that runs an action: a press reads the row's current value, asks getNewValue for
	 * a replacement and stores it if it differs and is valid. The arrow keys may move in both
	 * directions.
	 */
	protected abstract class AbstractActionButtonCellEditor extends
			AbstractButtonCellEditor {

		private final TableViewer viewer;

		private Image image;

		public AbstractActionButtonCellEditor(TableViewer viewer) {
			super(viewer.getTable(), true, true);
			this.viewer = viewer;
			// This runs the subclass's doSetValue with null before the subclass constructor body,
			// so overrides must accept null.
			doSetValue(null);
		}

		protected final TableViewer getViewer() {
			return viewer;
		}

		/**
		 * The image is taken once, from the label provider, for the row selected at that time and
		 * this editor's column, and is reused for every later paint; a missing image is replaced
		 * by a blank one.
		 */
		private final Image getButtonImage() {
			if (image == null) {
				EditChildInfo editChildInfo = getSingleEditChildInfo(viewer);
				image = ((ITableLabelProvider) viewer.getLabelProvider())
						.getColumnImage(editChildInfo, getIndexFor(this));
				if (image == null) {
					image = MFImages.BLANK.get();
				}
			}
			return image;
		}

		@Override
		protected final Control createControl(Composite parent) {
			final Button btn = (Button) super.createControl(parent);
			// Paints over the native button: clears an area 10 pixels larger than the button with
			// the background, draws a dashed frame 2 pixels smaller than the button, and places
			// the image at the top-left corner.
			btn.addPaintListener(new PaintListener() {

				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					if ((btn == null) || btn.isDisposed()) {
						return;
					}
					Point size = btn.getSize();
					Rectangle rect = new Rectangle(0, 0, size.x + 10,
							size.y + 10);
					gc.setBackground(btn.getBackground());
					gc.setForeground(btn.getBackground());
					gc.fillRectangle(rect);

					rect = new Rectangle(rect.x, rect.y, size.x - 2, size.y - 2);
					gc.setForeground(btn.getForeground());
					gc.setLineDash(new int[] { 2, 2 });
					gc.drawRectangle(rect);

					Image image = getButtonImage();
					if (image != null) {
						gc.drawImage(image, rect.x, rect.y);
					}
				}
			});
			btn.addTraverseListener(new CellEditorTraverseListener(this));
			return btn;
		}

		@Override
		protected final void buttonPressedByMouse() {
			buttonPressed();
		}

		/**
		 * Nothing happens unless exactly one row is selected. A null from getNewValue, such as a
		 * cancelled dialog, or an equal value leaves the cell unchanged. A value that fails
		 * isCorrect sets an error message with the value as {0}. Finished is fired in every case
		 * past the first check, then the table takes focus and the row is reselected.
		 */
		@Override
		protected final void buttonPressed() {
			EditChildInfo editChildInfo = getSingleEditChildInfo(viewer);
			if (editChildInfo == null) {
				return;
			}
			Object oldValue = getOldValue(editChildInfo);
			doSetValue(oldValue);
			Object newValue = getNewValue(oldValue);
			if ((newValue != null)
					&& !ObjectUtils.equals(oldValue, newValue)) {
				boolean newValidState = isCorrect(newValue);
				if (newValidState) {
					markDirty();
					doSetValue(newValue);
				}
				else {
					setErrorMessage(MessageFormat.format(getErrorMessage(),
							new Object[] { newValue.toString() }));
				}
			}
			fireButtonPressedFinished();
			viewer.getTable().setFocus();
			viewer.setSelection(new StructuredSelection(editChildInfo), true);
		}

		protected abstract Object getOldValue(EditChildInfo editChildInfo);

		protected abstract Object getNewValue(Object oldValue);

		@Override
		protected final boolean dependsOnExternalFocusListener() {
			// The editor does not ask for the external focus listener, and the focusLost override
			// below does nothing.
			return false;
		}

		@Override
		protected final void focusLost() {
		}

	}

	/**
	 * Checkbox-style editor whose value is the button's selection as a Boolean; a mouse press
	 * toggles it, and the painter draws the on or off image.
	 */
	protected abstract class BooleanCellEditor extends
			AbstractButtonCellEditor {

		private final Image imageOn;

		private final Image imageOff;

		public BooleanCellEditor(Composite parent, Image imageOn,
				Image imageOff, boolean canMoveWhenHorizontalArrowPressed,
				boolean canMoveWhenVerticalArrowPressed) {
			super(parent, canMoveWhenHorizontalArrowPressed,
					canMoveWhenVerticalArrowPressed);
			this.imageOn = imageOn;
			this.imageOff = imageOff;
		}

		protected final Image getImageOn() {
			return imageOn;
		}

		protected final Image getImageOff() {
			return imageOff;
		}

		@Override
		protected final int getButtonStyle() {
			return SWT.CHECK;
		}

		@Override
		protected final Object doGetValue() {
			return getButton().getSelection();
		}

		@Override
		protected final void doSetValue(Object value) {
			// Only a Boolean is accepted, and the button must exist, or the assertion fails.
			Assert.isTrue((getButton() != null) && (value instanceof Boolean));
			getButton().setSelection((Boolean) value);
		}

		@Override
		protected final void buttonPressedByMouse() {
			// Reads the current value, marks the editor dirty, stores the opposite value and
			// reports the press finished; for example, true becomes false.
			boolean v = (Boolean) getValue();
			markDirty();
			doSetValue(!v);
			fireButtonPressedFinished();
		}

		@Override
		protected final Control createControl(Composite parent) {
			final Button btn = (Button) super.createControl(parent);
			btn.addPaintListener(createButtonPaintListener(btn));
			btn.addTraverseListener(new CellEditorTraverseListener(this));
			return btn;
		}

		/**
		 * Overridable painter; the default clears the button area, draws a dashed frame and shows
		 * the on or off image for the current selection.
		 */
		protected PaintListener createButtonPaintListener(final Button btn) {
			return new PaintListener() {

				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					if ((btn == null) || btn.isDisposed()) {
						return;
					}
					Point size = btn.getSize();
					Rectangle rect = new Rectangle(0, 0, size.x + 10,
							size.y + 10);
					gc.setBackground(btn.getBackground());
					gc.setForeground(btn.getBackground());
					gc.fillRectangle(rect);

					rect = new Rectangle(rect.x, rect.y, size.x - 2, size.y - 2);
					gc.setForeground(btn.getForeground());
					gc.setLineDash(new int[] { 2, 2 });
					gc.drawRectangle(rect);

					Image img = btn.getSelection() ? getImageOn()
							: getImageOff();
					if (img != null) {
						gc.drawImage(img, rect.x, rect.y);
					}

				}
			};
		}
	}

	/** The images of a checkbox column, as the CheckBoxCellEditor shows them. */
	protected static final Image CHECKBOX_ON_IMG = MFImages.CHECKBOX_TRUE.get();

	protected static final Image CHECKBOX_OFF_IMG = MFImages.CHECKBOX_FALSE.get();

	/** The greyed images of a checkbox column whose cells can't be edited. */
	protected static final Image CHECKBOX_ON_DIS_IMG = disabledImage(CHECKBOX_ON_IMG);

	protected static final Image CHECKBOX_OFF_DIS_IMG = disabledImage(CHECKBOX_OFF_IMG);

	/**
	 * Builds a greyed copy with SWT.IMAGE_DISABLE on the source image's device; a missing source
	 * gives null.
	 */
	private static Image disabledImage(Image image) {
		return image == null ? null : new Image(image.getDevice(), image, SWT.IMAGE_DISABLE);
	}

	/**
	 * Boolean editor that draws the checkbox images from MFImages.
	 */
	protected class CheckBoxCellEditor extends BooleanCellEditor {

		public CheckBoxCellEditor(Composite parent,
				boolean canMoveWhenHorizontalArrowPressed,
				boolean canMoveWhenVerticalArrowPressed) {
			super(parent, MFImages.CHECKBOX_TRUE.get(),
					MFImages.CHECKBOX_FALSE.get(),
					canMoveWhenHorizontalArrowPressed,
					canMoveWhenVerticalArrowPressed);
		}

	}

	/**
	 * Edits a row's comment in a multi-line dialog opened from the cell button; the stored value
	 * is always a non-null string.
	 */
	protected class CommentCellEditor extends AbstractActionButtonCellEditor {

		private String value;

		private final MultiLineInputDialog commentEditDialog;

		public CommentCellEditor(TableViewer viewer, String titleDialog) {
			super(viewer);
			// The dialog is made once per editor, on the shell active at construction, and opened
			// again on each press with the current comment. Its shell gets the comment help id and
			// a preferred width of 100 characters.
			commentEditDialog = new MultiLineInputDialog(Workbenches
					.getActiveShell(), titleDialog, null) {

				@Override
				protected void configureShell(Shell shell) {
					super.configureShell(shell);
					PlatformUI.getWorkbench().getHelpSystem().setHelp(shell,
							commentDialogHelpId);
				}

				@Override
				protected int getPreferredWidthInChars() {
					return 100;
				}
			};
		}

		@Override
		protected Object getOldValue(EditChildInfo editChildInfo) {
			return editChildInfo.getComment();
		}

		@Override
		protected Object getNewValue(Object oldValue) {
			// A comment that is not a string, including null, opens the dialog empty; Cancel gives
			// null, which buttonPressed treats as no change.
			if (!(oldValue instanceof String)) {
				oldValue = "";
			}
			if (commentEditDialog.open((String) oldValue) == Window.OK) {
				return commentEditDialog.getValue();
			}
			return null;
		}

		@Override
		protected Object doGetValue() {
			return StringUtils.defaultString(value);
		}

		@Override
		protected void doSetValue(Object value) {
			Assert.isTrue((value instanceof String) || (value == null));
			this.value = StringUtils.defaultString((String) value);
		}

	}

	/**
	 * Key handling shared by the dialog cell editors. Tab and Shift+Tab are checked first and
	 * always move; the arrow keys move only as the editor allows. Each handled key sets
	 * TRAVERSE_NONE so that normal focus traversal does not also run.
	 */
	protected final class CellEditorTraverseListener implements TraverseListener {

		private final IDialogCellEditor dialogCellEditor;

		public CellEditorTraverseListener(IDialogCellEditor dialogCellEditor) {
			Assert.isNotNull(dialogCellEditor);
			this.dialogCellEditor = dialogCellEditor;
		}

		public void keyTraversed(TraverseEvent e) {
			EditChildInfo editChildInfo = getSingleEditChildInfo(viewer);
			switch (e.detail) {
			case SWT.TRAVERSE_TAB_PREVIOUS: {
				editPrevCell(editChildInfo);
				e.detail = SWT.TRAVERSE_NONE;
				return;
			}
			case SWT.TRAVERSE_TAB_NEXT: {
				editNextCell(editChildInfo);
				e.detail = SWT.TRAVERSE_NONE;
				return;
			}
			}
			if (dialogCellEditor.canMoveWhenHorizontalArrowPressed()) {
				switch (e.keyCode) {
				case SWT.ARROW_LEFT: {
					editPrevCell(editChildInfo);
					e.detail = SWT.TRAVERSE_NONE;
					return;
				}
				case SWT.ARROW_RIGHT: {
					editNextCell(editChildInfo);
					e.detail = SWT.TRAVERSE_NONE;
					return;
				}
				}
			}
			if (dialogCellEditor.canMoveWhenVerticalArrowPressed()) {
				EditChildInfo newEditChildInfo = null;
				switch (e.keyCode) {
				// Up wraps from the first row to the last and keeps this editor's column, trying
				// later cells if that one cannot be edited.
				case SWT.ARROW_UP: {
					newEditChildInfo = getNextEditChildInfo(viewer,
							editChildInfo, false, true);
					if (newEditChildInfo != null) {
						viewer.setSelection(new StructuredSelection(
								newEditChildInfo), true);
						editFirstColumnOrNextPossible(getIndexFor(dialogCellEditor));
					}
					e.detail = SWT.TRAVERSE_NONE;
					return;
				}
				// Down from the last row appends a new row and edits it from
				// getFirstEditableColumn instead of wrapping.
				case SWT.ARROW_DOWN: {
					newEditChildInfo = getNextEditChildInfo(viewer,
							editChildInfo, true, false);
					if (newEditChildInfo == null) {
						addRow(false, null);
					}
					else {
						viewer.setSelection(new StructuredSelection(
								newEditChildInfo), true);
						editFirstColumnOrNextPossible(getIndexFor(dialogCellEditor));
					}
					e.detail = SWT.TRAVERSE_NONE;
					return;
				}
				}
			}
		}

		/**
		 * Skips the current cell and walks forward without wrapping; a true result means the walk
		 * passed the last cell, so a row is appended and edited. Example: Tab in the last editable
		 * cell of the last row adds a row.
		 */
		private void editNextCell(EditChildInfo editChildInfo) {
			boolean changedRow = editPossibleColumn(new ColumnEditChildInfo(
					getIndexFor(dialogCellEditor), editChildInfo), true, false,
					false);
			if (changedRow) {
				addRow(false, null);
			}
		}

		/**
		 * Starts at the cell before this one and walks backward, wrapping across rows, so
		 * Shift+Tab in the first cell goes to the last editable cell of the last row.
		 */
		private void editPrevCell(EditChildInfo editChildInfo) {
			editPossibleColumn(prevColumn(getIndexFor(dialogCellEditor),
					editChildInfo), false, true, true);
		}
	}

	/**
	 * Describes one column: name is the column property id and map key, index is the table
	 * position, and width is in characters. Both edit flags take the same argument, and the
	 * tooltip defaults to the empty string, which sets no column tooltip.
	 */
	protected final static class Property {

		public final String name;
		public final int index;
		public final String label;
		public final int width;
		public final boolean isDirectEditable;
		public final boolean isEditable;
		public final boolean resizable;
		public final String tooltip;

		public Property(String name, int index, String label, int width,
				boolean isEditable, boolean resizable) {
			this(name, index, label, width, isEditable, resizable, "");
		}

		public Property(String name, int index, String label, int width,
				boolean isEditable, boolean resizable, String tooltip) {
			this.name = name;
			this.index = index;
			this.label = label;
			this.width = width;
			this.isDirectEditable = isEditable;
			this.isEditable = isEditable;
			this.resizable = resizable;
			Assert.isTrue(!isDirectEditable || isEditable);
			this.tooltip = tooltip;
		}

		@Override
		public String toString() {
			return new StringBuilder().append(Property.class.getSimpleName())
					.append("[").append(index).append("] ").append(label)
					.append(" name='").append(name).append("'").append(
							" isDirectEditable=").append(isDirectEditable)
					.append(" isEditable=").append(isEditable).append(
							" resizable=").append(resizable).toString();
		}
	}

	/**
	 * Bridges JFace cell editing to the dialog's canModify, getValueToModify and modify, resolving
	 * the property by name. Any error is logged and turned into a refusal, an empty value or no
	 * change.
	 */
	protected final static class TableCellModifier implements ICellModifier {

		private AbstractMultiEditDialog<?> multiEditDialog;

		public TableCellModifier(AbstractMultiEditDialog<?> multiEditDialog) {
			this.multiEditDialog = multiEditDialog;
		}

		public final boolean canModify(Object element, String property) {
			try {
				if (!(element instanceof EditChildInfo)) {
					return false;
				}
				final Property prop = multiEditDialog.getPropertyFor(property);
				if ((prop == null) || !prop.isEditable) {
					return false;
				}
				return multiEditDialog.canModify((EditChildInfo) element, prop);
			}
			catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), MFUIPlugin
						.getDefault().getBundle());
				return false;
			}
		}

		public final Object getValue(Object element, String property) {
			try {
				if (!(element instanceof EditChildInfo)) {
					return "";
				}
				final Property prop = multiEditDialog.getPropertyFor(property);
				if (prop == null) {
					return "";
				}
				return multiEditDialog.getValueToModify((EditChildInfo) element,
						prop);
			}
			catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), MFUIPlugin
						.getDefault().getBundle());
				return "";
			}
		}

		public final void modify(Object element, String property, Object value) {
			try {
				// JFace passes the table item here rather than the row, so the row is read from
				// the item's data.
				TableItem tableItem = (TableItem) element;
				element = tableItem.getData();
				final Property prop = multiEditDialog.getPropertyFor(property);
				if ((element instanceof EditChildInfo) && (prop != null)) {
					boolean test = multiEditDialog.modify(
							(EditChildInfo) element, prop, value);
					// The row is redrawn only when the subclass reports a change.
					if (test) {
						multiEditDialog.viewer.refresh(element);
					}
				}
			}
			catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), MFUIPlugin
						.getDefault().getBundle());
			}
		}
	}

	/**
	 * Resolves each column index to a Property by list position and asks the dialog for text,
	 * image, colours and font. Elements that are not rows get their string form, "null" for null,
	 * and default styling.
	 */
	protected final static class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider, ITableFontProvider,
			ITableColorProvider {

		private AbstractMultiEditDialog<?> multiEditDialog;

		public TableLabelProvider(AbstractMultiEditDialog<?> multiEditDialog) {
			this.multiEditDialog = multiEditDialog;
		}

		protected final boolean canModify(EditChildInfo editChildInfo,
				Property property) {
			return multiEditDialog.canModify(editChildInfo, property);
		}

		public final String getColumnText(Object element, int columnIndex) {
			if (element instanceof EditChildInfo) {
				final EditChildInfo editChildInfo = (EditChildInfo) element;
				final Property property = multiEditDialog
						.getPropertyFor(columnIndex);
				return multiEditDialog.getColumnText(editChildInfo, property);
			}
			return new StringBuilder().append(element).toString();
		}

		@Override
		public final Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof EditChildInfo) {
				final Property property = multiEditDialog
						.getPropertyFor(columnIndex);
				return multiEditDialog
						.getColumnImage((EditChildInfo) element, property);
			}
			return null;
		}

		public Color getForeground(Object element, int columnIndex) {
			if (element instanceof EditChildInfo) {
				final Property property = multiEditDialog
						.getPropertyFor(columnIndex);
				return multiEditDialog.getForegroundColor(
						(EditChildInfo) element, property);
			}
			return null;
		}

		public Color getBackground(Object element, int columnIndex) {
			if (element instanceof EditChildInfo) {
				final Property property = multiEditDialog
						.getPropertyFor(columnIndex);
				return multiEditDialog.getBackgroundColor(
						(EditChildInfo) element, property);
			}
			return null;
		}

		public Font getFont(Object element, int columnIndex) {
			if (element instanceof EditChildInfo) {
				final Property property = multiEditDialog
						.getPropertyFor(columnIndex);
				return multiEditDialog.getFont((EditChildInfo) element,
						property);
			}
			return null;
		}

	}

	/**
	 * A null colour or font means the table default; override these to style a cell.
	 */
	public Color getBackgroundColor(EditChildInfo editChildInfo,
			Property property) {
		return null;
	}

	public Color getForegroundColor(EditChildInfo editChildInfo,
			Property property) {
		return null;
	}

	public Font getFont(EditChildInfo editChildInfo, Property property) {
		return null;
	}

	/**
	 * Per-cell hooks that the label provider and cell modifier call with the Property of the
	 * column.
	 */
	public abstract String getColumnText(EditChildInfo editChildInfo,
			Property property);

	public abstract Image getColumnImage(EditChildInfo editChildInfo,
			Property property);

	public abstract boolean canModify(EditChildInfo editChildInfo,
			Property property);

	public abstract Object getValueToModify(EditChildInfo editChildInfo,
			Property property);

	/**
	 * Modify property value.
	 * 
	 * @param editChildInfo
	 *            EditChildInfo object to update
	 * @param property
	 *            Property to update
	 * @param value
	 *            New value
	 * @return true if the element was modified and must be refreshed, false otherwise
	 */
	public abstract boolean modify(EditChildInfo editChildInfo,
			Property property, Object value);

	public interface IListener {

		/**
		 * Receives the old and new input lists whenever setInputElements replaces the rows with a
		 * list that differs.
		 */
		void inputChanged(List<?> oldInput, List<?> newInput);
	}

	/**
	 * Listeners in registration order, without duplicates.
	 */
	private final List<IListener> myListeners = new ArrayList<IListener>();

	/**
	 * @param listener
	 *            the listener to add.
	 */
	public final void addListener(IListener listener) {
		// Null and already registered listeners are ignored.
		if ((myListeners == null) || (listener == null)
				|| myListeners.contains(listener)) {
			return;
		}
		myListeners.add(listener);
	}

	/**
	 * @param listener
	 *            the listener to remove.
	 */
	public final void removeListener(IListener listener) {
		if ((myListeners == null) || (listener == null)
				|| !myListeners.contains(listener)) {
			return;
		}
		myListeners.remove(listener);
	}

	/**
	 * Notify that the input has changed for this dialog
	 */
	protected final void notifyInputChanged(List<?> oldInput, List<?> newInput) {
		// Iterates over a copy, so a listener may add or remove listeners while being notified; an
		// exception from one listener is logged and the rest are still called.
		for (IListener listener : new ArrayList<IListener>(myListeners)) {
			try {
				listener.inputChanged(oldInput, newInput);
			}
			catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), MFUIPlugin
						.getDefault().getBundle());
			}
		}
	}

	/**
	 * Supplies the rows: createEditChildInfoList is called once for the starting rows and once for
	 * the table, and createNewEditChildInfo builds a row for addRow, where a null return cancels
	 * the add. As an IListener, it is told of every input change.
	 */
	public interface Helper extends IListener {

		Object getElement();

		List<? extends EditChildInfo> createEditChildInfoList();

		EditChildInfo createNewEditChildInfo(Object data);
	}
}
