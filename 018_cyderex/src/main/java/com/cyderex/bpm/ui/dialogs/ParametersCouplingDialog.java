/*
 * Shows a table of parameter couplings in which each row maps a source to a fixed target, with an
 * optional indexing check column. The source is either a pool parameter picked from a combo or
 * free text. The rows are the ParametersCouplingInfo objects in the caller's list, and the cell
 * modifier writes edits straight into those objects, so computeResult hands the same objects back.
 * setSignalCouplingType chooses the column headers and images, and setEnabledIndexing controls the
 * index column. Both are read when the dialog area is built, so they must be called before open. A
 * guess button fills empty sources whose target matches an input parameter name.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BPMImages.Key;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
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
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ParametersCouplingDialog extends SelectionStatusDialog {

	/**
	 * Column widths in characters; their sum, 88, becomes the table's width hint, while column 0
	 * itself is drawn 32 pixels wide or hidden at 0.
	 */
	private static final int[] COLUMN_WIDTHS = new int[] { 8, 40, 40 };

	private static final String[] COLUMN_NAMES = new String[] { "", "Source Pool Parameter", "Target Pool Parameter" };

	private static final String[] COLUMN_NAMES_SIGNAL_INPUT = new String[] { "", "Source Pool Parameter",
			"Target Signal Parameter" };

	private static final String[] COLUMN_NAMES_SIGNAL_OUTPUT = new String[] { "", "Source Signal Parameter",
			"Target Pool Parameter" };

	private static final Key[] COLUMN_IMAGES = new Key[] { Key.INDEXED_PARAM, Key.SOURCE_PARAM, Key.TARGET_PARAM };

	private static final Key[] COLUMN_IMAGES_SIGNAL_INPUT = new Key[] { Key.INDEXED_PARAM, Key.SOURCE_PARAM,
			Key.PARAMETER };

	private static final Key[] COLUMN_IMAGES_SIGNAL_OUTPUT = new Key[] { Key.INDEXED_PARAM, Key.PARAMETER,
			Key.TARGET_PARAM };
	/**
	 * When false, the first column has zero width, its checkbox value always reads false, and
	 * modify ignores edits to it.
	 */
	private boolean eneblaIndexing;

	private TableViewer viewer;

	private List<ParametersCouplingInfo> inputDialog;

	private List<String> inputParameters;

	private Button guessButton;

	private final String helpId;

	private String[] columnNames = COLUMN_NAMES;

	private Key[] columnImages = COLUMN_IMAGES;

	/**
	 * inputDialog is the row list edited in place; inputParameters supplies the combo choices, and
	 * the combo's selection index is looked up in it.
	 */
	public ParametersCouplingDialog(Shell parent, List<ParametersCouplingInfo> inputDialog, List<String> inputParameters,
			String helpId) {
		super(parent);
		this.helpId = helpId;
		setTitle("Parameters");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.inputDialog = inputDialog;
		this.inputParameters = inputParameters;
		eneblaIndexing = false;
	}

	/**
	 * With true the third column is labelled as a signal parameter target; with false the second
	 * column is labelled as a signal parameter source.
	 */
	public void setSignalCouplingType(boolean input) {
		if (input) {
			columnNames = ParametersCouplingDialog.COLUMN_NAMES_SIGNAL_INPUT;
			columnImages = ParametersCouplingDialog.COLUMN_IMAGES_SIGNAL_INPUT;
		} else {
			columnNames = ParametersCouplingDialog.COLUMN_NAMES_SIGNAL_OUTPUT;
			columnImages = ParametersCouplingDialog.COLUMN_IMAGES_SIGNAL_OUTPUT;
		}
	}

	public void setEnabledIndexing(boolean enabled) {
		this.eneblaIndexing = enabled;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		final Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(area, helpId);
		return area;
	}

	protected void fillHeaderComposite(Composite parent) {
		final GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);

		final Label label = DialogUtils.createLabel(parent, "Edit parameters coupling:", SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
	}

	private Composite createSelectionComponent(Composite parent) {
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

		Table table = DialogUtils.createTable(selComponent,
				SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn column = null;
		int widthChars = 0;
		for (int c = 0; c < columnNames.length; c++) {
			column = new TableColumn(table, SWT.NONE, c);
			column.setText(columnNames[c]);
			int width = convertWidthInCharsToPixels(COLUMN_WIDTHS[c]);
			// Only the index column has a fixed width; the two parameter columns can be resized.
			column.setResizable(c > 0);
			if (c == 0) {
				column.setAlignment(SWT.CENTER);
				// the indexing column is only visible when indexing is enabled
				width = eneblaIndexing ? 32 : 0;
			} else {
				column.setAlignment(SWT.LEFT);
			}

			column.setImage(BPMImages.get(columnImages[c]));
			widthChars += COLUMN_WIDTHS[c];
			column.setWidth(width);
		}
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = convertWidthInCharsToPixels(widthChars);
		gd.heightHint = convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);

		viewer = new TableViewer(table);
		// Cell editors and column properties always come from COLUMN_NAMES, whatever headers
		// setSignalCouplingType chose, so the modifier matches properties against COLUMN_NAMES in
		// every mode.
		final CellEditor[] editors = new CellEditor[COLUMN_NAMES.length];
		editors[0] = new CheckboxCellEditor(table);
		// The combo choices are the input parameter names in list order, so a combo index maps
		// back through inputParameters.get.
		editors[1] = new MFComboBoxCellEditor(table, inputParameters.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
				SWT.NONE) {
			@Override
			protected void doSetValue(Object value) {
				// An Integer selects a list entry; a String, the free text kept in sourceValue, is
				// shown as typed; any other value clears the text.
				if (value instanceof Integer) {
					super.doSetValue(value);
				} else {
					if (value instanceof String) {
						CCombo comboBox = getComboBox();
						comboBox.setText((String) value);
					} else {
						getComboBox().setText("");
					}

				}
			}

			@Override
			protected Object doGetValue() {
				// ComboBoxCellEditor reports -1 when the text matches no entry, so typed free text
				// comes back as a String instead of an index.
				Integer s = (Integer) super.doGetValue();
				if (s.intValue() == -1) {
					return getComboBox().getText();
				} else {
					return s;
				}

			}
		};
		editors[2] = new TextCellEditor(table);
		viewer.setColumnProperties(COLUMN_NAMES);
		viewer.setCellEditors(editors);
		viewer.setCellModifier(new ICellModifier() {

			// JFace passes the TableItem here rather than the row, so the row is read from the
			// item's data.
			public void modify(Object element, String property, Object value) {
				TableItem tableItem = (TableItem) element;
				Object data = tableItem.getData();
				if (data instanceof ParametersCouplingInfo) {
					ParametersCouplingInfo info = (ParametersCouplingInfo) data;
					if (COLUMN_NAMES[0].equals(property)) {
						if (eneblaIndexing) {
							// A row without a named source can never be indexed, even when its
							// checkbox is clicked.
							info.indexed = StringUtils.isBlank(info.source) ? false : (Boolean) value;
						}
					} else if (COLUMN_NAMES[1].equals(property)) {
						if (value instanceof Integer) {
							Integer newValue = (Integer) value;
							// Picking a list entry sets source and drops any literal; typing text
							// does the opposite, so typing 42 leaves source null and sourceValue
							// 42.
							info.source = inputParameters.get(newValue);
							info.sourceValue = null;
						} else if (value instanceof String) {
							info.source = null;
							info.sourceValue = (String) value;

						}
						// Clearing the source also clears indexing, so indexed stays true only on
						// rows that have a source.
						if (StringUtils.isBlank(info.source)) {
							info.indexed = false;
						}

					}
				}
				viewer.refresh(data);
			}

			// Only the index and source columns are editable; the target column stays read-only.
			public boolean canModify(Object element, String property) {
				if (COLUMN_NAMES[0].equals(property) || COLUMN_NAMES[1].equals(property))
					return true;
				return false;
			}

			public Object getValue(Object element, String property) {
				if (element instanceof ParametersCouplingInfo) {
					ParametersCouplingInfo info = (ParametersCouplingInfo) element;
					if (COLUMN_NAMES[0].equals(property)) {
						return (eneblaIndexing && info.indexed) ? true : false;
					} else if (COLUMN_NAMES[1].equals(property)) {
						// Returns the combo index when source is one of the input parameters;
						// otherwise it returns the literal sourceValue, which doSetValue shows as
						// text.
						int index = inputParameters.indexOf(info.source);
						return (index >= 0) ? index : info.sourceValue;
					} else if (COLUMN_NAMES[2].equals(property)) {
						return info.target;
					}

				}
				return "";
			}

		});
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setInput(inputDialog);
		if (eneblaIndexing) {
			TableColumn indexingColumn = viewer.getTable().getColumn(0);
			indexingColumn.setToolTipText("Distribute values to sub processes");
		}
		table.getVerticalBar().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					((ComboBoxCellEditor) editors[2]).deactivate();
				} catch (Throwable e1) {
				}
			}

		});

		Composite buttonComposite = DialogUtils.createComposite(selComponent, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);
		guessButton = DialogUtils.createButton(buttonComposite, "");
		guessButton.setToolTipText("Guess Coupling");
		guessButton.setImage(BPMImages.get(Key.GUESS_COUPLING));
		guessButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Gives each row with an empty source the input parameter whose name equals its
				// target. For example, target amount with amount in inputParameters gets source
				// amount. Rows that already have a source are left alone.
				for (ParametersCouplingInfo inputDialogEl : inputDialog) {
					for (String inputParameter : inputParameters) {
						if (StringUtils.isEmpty(inputDialogEl.source) && inputDialogEl.target.equals(inputParameter)) {
							inputDialogEl.source = inputParameter;
						}
					}
				}
				viewer.refresh(inputDialog);
			}
		});
		return selComponent;
	}

	@Override
	protected void computeResult() {
		// The result array holds the same row objects the table edited, in list order.
		setSelectionResult(inputDialog.toArray());
	}

	/**
	 * A null argument becomes an empty list; before the dialog area exists there is no viewer, and
	 * the call does nothing.
	 */
	protected void setInputElements(List newElems) {
		if (newElems == null) {
			newElems = Collections.EMPTY_LIST;
		}
		if (viewer != null) {
			viewer.setInput(newElems);
		}
	}

	protected List getInputElements() {
		// Returns a read-only view of the viewer's current input; the dialog area must already
		// exist, since viewer is null until then.
		return Collections.unmodifiableList((List) viewer.getInput());
	}

	private final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * Column 1 shows the named source or, when that is null or empty, the literal value;
		 * column 0 has no text and shows only an image.
		 */
		public String getColumnText(Object element, int columnIndex) {
			ParametersCouplingInfo info = (ParametersCouplingInfo) element;
			if (columnIndex == 1) {
				return StringUtils.defaultIfEmpty(info.source, info.sourceValue);
			} else if (columnIndex == 2) {
				return info.target;
			} else {
				return null;
			}
		}

		public Image getColumnImage(Object element, int columnIndex) {
			ParametersCouplingInfo info = (ParametersCouplingInfo) element;
			// The image stands in for a checkbox: disabled for rows without a source, otherwise
			// checked or unchecked according to indexed.
			if (columnIndex == 0 && eneblaIndexing) {
				if (StringUtils.isBlank(info.source)) {
					return BPMImages.get(BPMImages.Key.CHECKBOX_DISABLED);
				} else {
					if (info.indexed) {
						return BPMImages.get(BPMImages.Key.CHECKBOX_TRUE);
					} else {
						return BPMImages.get(BPMImages.Key.CHECKBOX_FALSE);
					}
				}
			}
			return null;
		}

	}

}
