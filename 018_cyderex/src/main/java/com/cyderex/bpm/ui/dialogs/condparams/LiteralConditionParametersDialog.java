/*
 * Shows a resizable selection dialog for one BPM node, with a parameter control above a table that
 * has one row per condition parameter model taken from a LiteralConditionParametersDialogModel.
 * The ColumnType enum fixes the column order, and its constant names serve as column properties.
 * The label provider works by column position, while the cell modifier and editors work by
 * property name. Edits go through LiteralConditionCellModifier, which either turns editor values
 * into EnumValue lists or opens a checked list dialog for case values, and then stores the result
 * with ContentValue.setValue. Model change events and cell edits both end in a viewer refresh
 * followed by updateStatusBar. The dialog's result is the model object itself.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.condparams.AbstractConditionParameterSet.IConditionParametersDialogModelChangeListener;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * A dialog box for specifying condition parameters.<br>
 */
public class LiteralConditionParametersDialog extends SelectionStatusDialog {

	/**
	 * Help context id attached to the dialog area in createDialogArea.
	 */
	private final String helpId;

	private final LiteralConditionParametersDialogModel dialogModel;

	/**
	 * Created in createMainPanel. A model change event arriving before that point would
	 * dereference null in refreshViewer, where the catch logs it.
	 */
	private TableViewer viewer;

	static final class ViewerLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/**
		 * Constant order is the table column order and also the index into the editors array built
		 * in createMainPanel. Widths are in average characters of the dialog font.
		 */
		public static enum ColumnType {

			COLUMN_TARGET_CONNECTOR("Target", 50),
			COLUMN_VALUE("Value", 35),
			/**
			 * Untitled narrow column that shows only an edit icon for case-value rows.
			 */
			COLUMN_EDIT_CASE_VALUES("", 4);

			public final String title;

			public final int width;

			private ColumnType(String title, int width) {
				this.title = title;
				this.width = width;
			}

			/**
			 * Linear search in values(), equal to the ordinal; for example, COLUMN_VALUE gives 1.
			 */
			public int getPosition() {
				return ArrayUtils.indexOf(values(),this);
			}

		}

		private final LiteralConditionCellModifier cellModifier;

		public ViewerLabelProvider(LiteralConditionCellModifier cellModifier) {
			this.cellModifier = cellModifier;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Elements are the condition parameter models supplied as viewer input by the dialog
			// model.
			ConditionParameterModel model = (ConditionParameterModel) element;
			if (columnIndex == ColumnType.COLUMN_TARGET_CONNECTOR.getPosition()) {
				return model.getConditionLabel();
			}
			if (columnIndex == ColumnType.COLUMN_VALUE.getPosition()) {
				ContentValue contentValue = model.getContentValue();
				// A non-blank error message replaces the value text, and getColumnImage then shows
				// the error icon in the same cell.
				if(StringUtils.isNotBlank(contentValue.getErrorMsg())){
					return contentValue.getErrorMsg();
				}
				return contentValue.getText();
			}
			if (columnIndex == ColumnType.COLUMN_EDIT_CASE_VALUES.getPosition()) {
				return null;
			}
			return null;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			ConditionParameterModel model = (ConditionParameterModel) element;
			if (columnIndex == ColumnType.COLUMN_TARGET_CONNECTOR.getPosition()) {
				return model.getConditionImage();
			}
			ContentValue contentValue = model.getContentValue();
			if (columnIndex == ColumnType.COLUMN_VALUE.getPosition() && StringUtils.isNotBlank(contentValue.getErrorMsg())) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);	
			} else
			if (columnIndex == ColumnType.COLUMN_EDIT_CASE_VALUES.getPosition()) {
				// Shows no icon where the cell modifier refuses the edit column, that is when
				// there is no parameter or the type is not a case-value type.
				if(!cellModifier.canModify(element, ColumnType.values()[columnIndex].name())){
					return null;
				}
				List<EnumValue> content = new ArrayList<EnumValue>(contentValue.getContent());
				// The disabled-style icon marks a row with no case values selected yet.
				if(content.isEmpty()) {
					return BPMImages.get(BPMImages.Key.EDIT_CASEVALUE_DIS);
				}
				return BPMImages.get(BPMImages.Key.EDIT_CASEVALUE);
			} else {
				return null;
			}
		}

	}

	/**
	 * @param bpmNode
	 */
	public LiteralConditionParametersDialog(Shell shell, IBPMNode bpmNode) {
		super(shell);
		this.helpId = "com.cyderex.bpm.ui.ConditionValuesDialog"; //$NON-NLS-1$
		this.dialogModel = new LiteralConditionParametersDialogModel(bpmNode);
		// Only CONTENT_VALUE_MODIFIED is expected; any other change type fails the assertion
		// before the refresh runs.
		dialogModel.addConditionParametersDialogModelChangeListener(new IConditionParametersDialogModelChangeListener() {

			@Override
			public void conditionParametersDialogModelChanged(ChangeType changeType, ConditionParameterModel conditionParameterModel, Object arg) {
				Assert.isTrue(changeType == ChangeType.CONTENT_VALUE_MODIFIED);
				refreshViewer();
			}

		});
		setTitle("Condition Values");
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Skips refresh while the viewer is busy updating, but still updates the status bar.
	 * Exceptions are logged instead of thrown so that listener callbacks cannot abort.
	 */
	private void refreshViewer() {
		try {
			if (!viewer.isBusy()) {
				viewer.refresh();
			}
			updateStatusBar();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Order matters here: createMainPanel creates the viewer, the result is set, the model is
		// started, and only then are its rows handed to the viewer and shown.
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite mainPanel = createMainPanel(dialogArea);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred height of 400 pixels; the panel still grows with the resizable shell.
		gd.heightHint = 400;
		mainPanel.setLayoutData(gd);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(dialogArea, helpId);
		computeResult();
		dialogModel.start();
		viewer.setInput(dialogModel.getConditionParameterModelList());
		refreshViewer();
		return dialogArea;
	}

	@Override
	protected void computeResult() {
		// Wraps the model in a one-element array, which getDialogModel checks for.
		setSelectionResult(new Object[] { this.dialogModel });
	}

	/**
	 * @return the dialogModel
	 */
	public LiteralConditionParametersDialogModel getDialogModel() {
		// Returns the model only when the result is exactly one element, asserted to be this
		// dialog's model; otherwise returns null.
		Object[] res = getResult();
		if (res != null && res.length == 1) {
			Assert.isTrue(dialogModel == res[0]);
			return (LiteralConditionParametersDialogModel) res[0];
		}
		return null;
	}

	private Composite createMainPanel(Composite dialogArea) {
		// Lays out a two-column row holding a right-aligned label and the descriptor's own
		// control, with the table below filling the remaining space.
		Composite mainPanel = DialogUtils.createComposite(dialogArea, SWT.NONE);
		GridLayout gridLayout = DialogUtils.createSimpleGridLayout();
		gridLayout.verticalSpacing = 6;
		mainPanel.setLayout(gridLayout);

		Composite parameterPanel = DialogUtils.createComposite(mainPanel,SWT.NONE);
		GridLayout parameterPanelGridLayout = DialogUtils.createSimpleGridLayout(2,false);
		parameterPanelGridLayout.verticalSpacing = 6;
		parameterPanelGridLayout.horizontalSpacing = 6;
		parameterPanel.setLayout(parameterPanelGridLayout);
		GridData parameterPanelGridData = new GridData(SWT.FILL, SWT.FILL,true, false);
		parameterPanel.setLayoutData(parameterPanelGridData);
		
		Label parameterLabel = new Label(parameterPanel, SWT.NONE);
		parameterLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		parameterLabel.setText("Parameter:");
		dialogModel.getParameterDescriptor().createControl(parameterPanel);
		viewer = new TableViewer(mainPanel, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		final Table table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The GC exists only to read dialog-font metrics for converting character widths to
		// pixels, and it is disposed straight away.
		GC gc = new GC(table);
		gc.setFont(JFaceResources.getDialogFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		final ViewerLabelProvider.ColumnType[] columnTypes = ViewerLabelProvider.ColumnType .values();
		String[] properties = new String[columnTypes.length];
		for (int i = 0; i < properties.length; i++) {
			ViewerLabelProvider.ColumnType columnType = columnTypes[i];
			properties[i] = columnType.name();
			TableColumn column = new TableColumn(table, SWT.LEFT, i);
			column.setText(columnType.title);
			Integer width = columnType.width;
			if (width == null) {
				width = new Integer(column.getText().length());
			}
			// A width of 50 characters becomes 50 times the font's average character width, in
			// pixels.
			column.setWidth(Dialog.convertWidthInCharsToPixels(fontMetrics,
					width));
			table.showColumn(column);
		}
		// Besides refreshing, forces a redraw so the icons and error text repaint even when the
		// refresh was skipped.
		LiteralConditionCellModifier cellModifier = new LiteralConditionCellModifier() {

			@Override
			protected void refresh() {
				if (!viewer.isBusy()) {
					viewer.refresh();
				}
				viewer.getControl().redraw();
				updateStatusBar();
			}

		};
		viewer.setCellModifier(cellModifier);
		// Editors are indexed by column position. The text editor on the target column never
		// activates, because canModify returns false for that property.
		CellEditor[] editors = new CellEditor[properties.length];
		editors[0] = new TextCellEditor(table, SWT.LEFT);
		editors[1] = new ConditionValueComboBoxCellEditor(viewer, SWT.LEFT);
		editors[2] = new CheckboxCellEditor(table);
		viewer.setCellEditors(editors);
		// These enum names are the property strings that canModify, getValue and modify compare
		// against.
		viewer.setColumnProperties(properties);
		viewer.setLabelProvider(new ViewerLabelProvider(cellModifier));
		viewer.setContentProvider(new ArrayContentProvider());
		return mainPanel;
	}

	/**
	 * Empty hook, called after every refresh; subclasses can override it.
	 */
	protected void updateStatusBar() {
	}

	/**
	 * Subclasses supply refresh, which modify calls after every edit.
	 */
	abstract static class LiteralConditionCellModifier implements ICellModifier {

		public LiteralConditionCellModifier() {
		}

		@Override
		public boolean canModify(Object element, String property) {
			ConditionParameterModel model = (ConditionParameterModel) element;
			ParameterDescriptor parameterDescriptor = model
					.getParameterDescriptor();
			if (parameterDescriptor.getParameter() == null) {
				return false;
			}
			ContentValue.Type pType = parameterDescriptor.getValueType();
			if (ViewerLabelProvider.ColumnType.COLUMN_VALUE.name().equals(property)) {
				if (pType != ContentValue.Type.PARAMETER_CASE_VALUE
						&& pType != ContentValue.Type.PROPERTY_CASE_VALUE) {
					return true;
				}
				return false;
			}
			if (ViewerLabelProvider.ColumnType.COLUMN_EDIT_CASE_VALUES.name().equals(property)) {
				if (pType == ContentValue.Type.PARAMETER_CASE_VALUE || pType == ContentValue.Type.PROPERTY_CASE_VALUE) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Object getValue(Object element, String property) {
			ConditionParameterModel model = (ConditionParameterModel) element;
			ParameterDescriptor parameterDescriptor = model
					.getParameterDescriptor();
			ContentValue.Type pType = parameterDescriptor.getValueType();
			if (ViewerLabelProvider.ColumnType.COLUMN_VALUE.name().equals(property)) {
				return new AbstractConditionComboBoxCellEditor.ConditionComboBoxCellEditorValue(
						getValueToModify(model), model);
			} else
			if (ViewerLabelProvider.ColumnType.COLUMN_EDIT_CASE_VALUES.name().equals(property)) {
				if(ContentValue.Type.PARAMETER_CASE_VALUE == pType || ContentValue.Type.PROPERTY_CASE_VALUE == pType){
					return Boolean.TRUE;
				}
			}
			return null;
		}

		@Override
		public void modify(Object element, String property, Object value) {
			// JFace may pass the table item rather than the row, so the model is taken from the
			// item's data.
			ConditionParameterModel model = (ConditionParameterModel) (element instanceof ConditionParameterModel ? element : ((Widget) element).getData());
			// The finally block refreshes even if a modification throws or the property matches
			// neither column.
			try {
				if (ViewerLabelProvider.ColumnType.COLUMN_VALUE.name().equals(property)) {
					modifyValue(model, value);
					return;
				}
				if (ViewerLabelProvider.ColumnType.COLUMN_EDIT_CASE_VALUES.name().equals(property)) {
					// A checkbox toggle only opens the case-value dialog; the toggled value is
					// ignored.
					editCaseValues(model);
					return;
				}
			} finally {
				refresh();
			}
		}

		protected abstract void refresh();

		/**
		 * Maps content to positions among the available values, falling back to the default's
		 * position. With available [A,B,C] and default B, content [C] gives [2] and empty content
		 * gives [1]. A failed assertion (null, duplicate or missing default) is logged, and
		 * whatever list was built so far is returned.
		 */
		private final static List<Integer> computeIndex(
				ParameterDescriptor processParametersItem, List<EnumValue> content) {
			List<Integer> indexList = new ArrayList<Integer>();
			try {
				int index = 0;
				int defaultIndex = -1;
				EnumValue defaultEnumValue = processParametersItem
						.getDefaultEnumValue();
				Assert.isNotNull(defaultEnumValue);
				for (EnumValue availableEnumValue : processParametersItem
						.getAvailableEnumValues()) {
					if (content.contains(availableEnumValue)) {
						indexList.add(Integer.valueOf(index));
					}
					if (defaultEnumValue.equals(availableEnumValue)) {
						Assert.isTrue(defaultIndex == -1);
						defaultIndex = index;
					}
					index++;
				}
				if (indexList.isEmpty()) {
					Assert.isTrue(defaultIndex >= 0);
					indexList.add(Integer.valueOf(defaultIndex));
				}
				return (indexList);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
			return (indexList);
		}

		/**
		 * FREE type returns the first entry's label, or the default EnumValue object when the
		 * content is empty. Case-value types throw, and the other types get index lists from
		 * computeIndex.
		 */
		public static Object getValueToModify(ConditionParameterModel model) {
			ParameterDescriptor parameterDescriptor = model.getParameterDescriptor();
			ContentValue.Type pType = parameterDescriptor.getValueType();
			ContentValue currentValue = model.getContentValue();
			List<EnumValue> content = currentValue.getContent();
			if (ContentValue.Type.FREE == pType) {
				if(content.isEmpty()){
					return parameterDescriptor.getDefaultEnumValue();
				}
				return (content.get(0).label);
			}
			if (ContentValue.Type.PARAMETER_CASE_VALUE == pType || ContentValue.Type.PROPERTY_CASE_VALUE == pType) {
				throw new RuntimeException("Invalid call");
			}
			return (computeIndex(parameterDescriptor, content));
		}

		/**
		 * An out-of-range index is logged, and the default value is returned in place of the
		 * missing entry.
		 */
		private static final EnumValue computeContentValue(ParameterDescriptor processParametersItem, int index) {
			try {
				return processParametersItem.getAvailableEnumValues().get(index);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
			return (processParametersItem.getDefaultEnumValue());
		}

		@SuppressWarnings("unchecked")
		public static void modifyValue(ConditionParameterModel model, Object value) {
			ParameterDescriptor parameterDescriptor = model.getParameterDescriptor();
			ContentValue.Type pType = parameterDescriptor.getValueType();
			ContentValue contentValue = model.getContentValue();
			List<EnumValue> newContent = new ArrayList<EnumValue>();
			if (ContentValue.Type.FREE == pType) {
				newContent.add(EnumValue.createEnumFreeValue((String)value));
			} else {
				if(value != null){
					List<Integer> indexList = new ArrayList<Integer>();
					if (value instanceof Integer) {
						indexList.add((Integer) value);
					} else {
						List<Integer> valueAsList = (List<Integer>) value;
						indexList.addAll(valueAsList);
					}
					for (Integer index :indexList) {
						EnumValue enumValue = computeContentValue(model.getParameterDescriptor(), index.intValue());
						if(enumValue != null){
							newContent.add(enumValue);
						}
					}
				}
			}
			contentValue.setValue(pType, newContent);
		}

		public static void editCaseValues(ConditionParameterModel model) {
			ParameterDescriptor parameterDescriptor = model.getParameterDescriptor();
			ContentValue.Type pType = parameterDescriptor.getValueType();
			ContentValue contentValue = model.getContentValue();
			List<EnumValue> content = contentValue.getContent();
			List<EnumValue> avilableContent = parameterDescriptor.getAvailableEnumValues();
			// With nothing available to choose, no dialog is opened.
			if(avilableContent.isEmpty()){
				return;
			}
			CheckedListSelectionDialog<EnumValue> selDialog = new CheckedListSelectionDialog<EnumValue>(MFUIPlugin.getActiveWorkbenchShell(), avilableContent, false );
			selDialog.setLabelProvider(EnumValue.LABEL_PROVIDER);
			selDialog.setTitle("Input Case Value Selection");
			selDialog.setDescription(new StringBuilder("Select Case Values for '").append(model.getConditionLabel()).append("':").toString());
			selDialog.setInitialElementSelections(content);
			// Cancelling leaves the content unchanged.
			if (selDialog.open() != CheckedListSelectionDialog.OK) {
				return;
			}
			List<Object> newValues = Arrays.<Object>asList(selDialog.getResult());
			// List.equals compares order as well as elements, so the same values in a different
			// order are still stored.
			if(newValues != null && !newValues.equals(content)){
				List<EnumValue> newContent = new ArrayList<EnumValue>();
				for (Object newValue : newValues) {
					EnumValue caseValue = (EnumValue) newValue;
					Assert.isNotNull(caseValue);
					newContent.add(caseValue);
				}
				contentValue.setValue(pType, newContent);
			}
		}

	}

}
