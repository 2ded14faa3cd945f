/*
 * Shows a resizable dialog for editing one row's condition expression in one of two ways. The
 * first way is a table of condition parameters with an All/Any matching choice; the second is a
 * raw script editor. An ExpressionModel built from the row holds the conditions. Its change events
 * either refresh the table or reload its input. Cell edits go through the cell modifier and end in
 * a refresh. When OK is pressed, the selected tab decides the result: the Script tab returns the
 * script text, and the Editor tab returns the expression computed by the model. Callers read that
 * result with getExpression after open returns.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.dialogs.condparams.AbstractConditionComboBoxCellEditor.ConditionComboBoxCellEditorValue;
import com.cyderex.bpm.ui.dialogs.condparams.AbstractConditionParameterSet.IConditionParametersDialogModelChangeListener;
import com.cyderex.bpm.ui.dialogs.condparams.AbstractConditionParameterSet.IConditionParametersDialogModelChangeListener.ChangeType;
import com.cyderex.bpm.ui.dialogs.condparams.ContentValue.Type;
import com.cyderex.bpm.ui.dialogs.condparams.EditConditionExpressionDialog.ViewerLabelProvider.ColumnType;
import com.cyderex.bpm.ui.dialogs.condparams.ExpressionConditionParametersDialogModel.ExpressionModel;
import com.cyderex.bpm.ui.dialogs.condparams.ExpressionConditionParametersDialogModel.Row;
import com.cyderex.bpm.ui.dialogs.condparams.LiteralConditionParametersDialog.LiteralConditionCellModifier;
import com.cyderex.bpm.ui.properties.items.ScriptPropertyItem;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.viewers.AbstractScriptViewer;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * The dialog's outcome is the expression string kept in the expression field, not a
 * SelectionStatusDialog result list.
 */
public class EditConditionExpressionDialog extends SelectionStatusDialog {
	private final String helpId;
	/**
	 * Holds the conditions shown in the table and the matching mode. It is built from row in the
	 * constructor, and its listener keeps the table in step with it.
	 */
	private final ExpressionModel dialogModel;
	private Button matchAllBtn;
	private Button matchAnyBtn;
	private TableViewer viewer;
	/**
	 * Created in the constructor but given a control only in createScriptPanel. open disposes it
	 * once the dialog has closed.
	 */
	private final AbstractScriptViewer scriptViewer;
	private TabFolder tabFolder;
	private final Row row;
	/**
	 * Stays null unless OK was pressed. It is reset at every button press, so Cancel leaves it
	 * null.
	 */
	private String expression;

	public EditConditionExpressionDialog(Shell parentShell, Row row) {
		super(parentShell);
		this.row = row;
		this.helpId = "";
		dialogModel = new ExpressionModel(row);
		// Model changes go to one of two refresh paths. A content-value change keeps the current
		// input and only redraws it. Every other change type reloads the whole list, because rows
		// may have been added or removed.
		dialogModel.addConditionParametersDialogModelChangeListener(new IConditionParametersDialogModelChangeListener() {
			@Override
			public void conditionParametersDialogModelChanged(ChangeType changeType, ConditionParameterModel conditionParameterModel, Object arg) {
				if (changeType == ChangeType.CONTENT_VALUE_MODIFIED) {
					EditConditionExpressionDialog.this.refreshViewer();
				} else {
					EditConditionExpressionDialog.this.resetInput();
				}
			}
		});
		// Script editor whose code assist and classpath come from the row's connector. Each falls
		// back to the ScriptViewer default when the connector yields nothing.
		scriptViewer = new ScriptViewer(true) {

			@Override
			protected IScriptProposalProvider getProposalProvider() {
				// A null provider from the connector means no specific assist is available, so the
				// superclass provider is used.
				IScriptProposalProvider proposalProvider = ScriptPropertyItem.createScriptProposalProvider(row.connector);
				if (proposalProvider != null) {
					return proposalProvider; 
				}
				return super.getProposalProvider();
			}
			
			@Override
			protected IClasspathInfo getClasspathInfo() {
				// Builds the classpath from the connector's root element; a null result falls back
				// to the default classpath info.
				IClasspathInfo classpathInfo = MFUIPlugin.createClasspathInfo(row.connector.getRootElement());
				if (classpathInfo != null) {
					return classpathInfo; 
				}
				return super.getClasspathInfo();
			}
		};
		setTitle("Condition Values");
		// Adds SWT.RESIZE to the inherited style so the table and script panels can grow with the
		// shell.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Redraws the table from the model and copies the model's match-all flag into the two radio
	 * buttons. Any Throwable is logged, not rethrown, so a failed refresh does not escape into the
	 * model's change notification.
	 */
	private void refreshViewer() {
		try {
			// Model events can arrive before createEditorPanel has built the table or after the
			// dialog is disposed; in both cases there is nothing to refresh.
			if (viewer == null || viewer.getTable() == null || viewer.getTable().isDisposed()) {
				return;
			}
			viewer.refresh();
            // The radios are set from the model rather than the other way round, so a model change
            // made elsewhere shows up in the buttons.
            final boolean isMatchAll = dialogModel.isMatchAll();
            matchAllBtn.setSelection(isMatchAll);
            matchAnyBtn.setSelection(!isMatchAll);
            updateStatusBar();
        } catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	/**
	 * Replaces the table input with the model's current list and then refreshes. Unlike
	 * refreshViewer it does not check the viewer, so it must run only after createEditorPanel.
	 */
	private void resetInput() {
		viewer.setInput(dialogModel.getConditionParameterModelList());
		refreshViewer();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.SelectionStatusDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {
		// The widgets are built before the model is started and before resetInput runs. Those
		// steps write into viewer and the radio buttons, which must already exist.
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite mainPanel = createMainPanel(dialogArea);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Fixes the preferred height at 400 pixels; the width comes from the script panel's
		// 120-character hint.
		gd.heightHint = 400;
		mainPanel.setLayoutData(gd);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(dialogArea, helpId);
		// A no-op in this class; the result is delivered through getExpression instead.
		computeResult();
		dialogModel.start();
		scriptViewer.setScript(row.getExpressionValue());
		// Loads the model's list into the table only now, after start, so the first display shows
		// the started model.
		resetInput();
		return dialogArea;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#open()
	 */
	@Override
	public int open() {
		// Under JFace's default blocking open, super.open returns after the dialog closes. The
		// script viewer is disposed then, so getScript must already have been read in
		// buttonPressed.
		int result = super.open();
		scriptViewer.dispose();
		return result;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Cleared first so that any button other than OK yields a null expression.
		expression = null;
		if (buttonId == Window.OK) {
			// The Script tab is created last in createMainPanel. With two tabs, item count 2 means
			// index 1 is Script and index 0 is Editor.
			if (tabFolder.getSelectionIndex() == tabFolder.getItemCount() - 1) {
				expression = scriptViewer.getScript();
			} else {
				expression = dialogModel.calculateExpressionValue();
			}
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Overrides the SelectionStatusDialog hook with an empty body; no selection result is
	 * computed.
	 */
	protected void computeResult() {
	}
	
	/**
	 * Returns null when the dialog was cancelled or closed without OK.
	 */
	public String getExpression() {
		return expression;
	}	
	
	private Composite createMainPanel(Composite dialogArea) {
		Composite mainPanel = DialogUtils.createComposite(dialogArea, SWT.NONE);
        GridLayout gridLayout = DialogUtils.createSimpleGridLayout();
        mainPanel.setLayout(gridLayout);
        tabFolder = new TabFolder(mainPanel, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The index advances per tab, giving Editor 0 and Script 1. buttonPressed relies on Script
		// staying the last tab.
		int index = 0;
		{
			// Editor
			TabItem editorItem = new TabItem(tabFolder, SWT.NONE, index++);  
			editorItem.setText("Editor");
			final Composite editorPanel = createEditorPanel(tabFolder);
			editorItem.setControl(editorPanel);
		}
		{
			// Script
			final TabItem scriptItem = new TabItem(tabFolder, SWT.NONE, index++);  
			scriptItem.setText("Script");
			final Composite scriptPanel = createScriptPanel(tabFolder);
			scriptItem.setControl(scriptPanel);
		}
		return mainPanel;
	}

	private Composite createScriptPanel(Composite parentComposite) {
		Composite scriptPanel = DialogUtils.createComposite(parentComposite, SWT.NONE);
        GridLayout gridLayout = DialogUtils.createSimpleGridLayout();
        gridLayout.marginHeight = 14;
        gridLayout.marginWidth = 14;
        gridLayout.verticalSpacing = 6;
        scriptPanel.setLayout(gridLayout);
		final GridData scriptCtrlGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Sizes the script control at 30 lines by 120 average characters of the dialog font.
		scriptCtrlGridData.heightHint =  convertHeightInCharsToPixels(30);
		scriptCtrlGridData.widthHint =  convertWidthInCharsToPixels(120);
		final Control scriptCtrl = scriptViewer.createControl(scriptPanel, SWT.BORDER);
		scriptCtrl.setLayoutData(scriptCtrlGridData);
		applyDialogFont(scriptPanel);
		return scriptPanel;
	}

	private Composite createEditorPanel(Composite parentComposite) {
		Composite editorPanel = DialogUtils.createComposite(parentComposite, SWT.NONE);
        GridLayout gridLayout = DialogUtils.createSimpleGridLayout();
        gridLayout.marginHeight = 14;
        gridLayout.marginWidth = 14;
        gridLayout.verticalSpacing = 6;
        editorPanel.setLayout(gridLayout);

		viewer = new TableViewer(editorPanel, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		final Table table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// A temporary GC measures the dialog font so column widths can be given in characters. It
		// is disposed right after the metrics are read.
		GC gc = new GC(table);
		gc.setFont(JFaceResources.getDialogFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		ViewerLabelProvider.ColumnType[] columnTypes = ViewerLabelProvider.ColumnType.values();
		String[] properties = new String[columnTypes.length];
		for (int i = 0; i < properties.length; i++) {
			ViewerLabelProvider.ColumnType columnType = columnTypes[i];
			// Each column property is the ColumnType name. The cell modifier compares these exact
			// strings to decide what a cell does.
			properties[i] = columnType.name();
			TableColumn column = new TableColumn(table, SWT.LEFT, i);
			column.setText(columnType.title);
			Integer width = columnType.width;
			if (width == null) {
				width = new Integer(column.getText().length());
			}
			// Width in characters times the font's average character width; for example, the
			// Parameter column asks for 50 characters.
			column.setWidth(Dialog.convertWidthInCharsToPixels(fontMetrics, width));
			table.showColumn(column);
		}
		// Every cell modification ends in this refresh. It redraws the table and updates the
		// status bar, even when the model sends no event.
		ExpressionConditionCellModifier cellModifier = new ExpressionConditionCellModifier() {
			@Override
			protected void refresh() {
				viewer.refresh();
				viewer.getControl().redraw();
				EditConditionExpressionDialog.this.updateStatusBar();
			}
		};
		viewer.setCellModifier(cellModifier);

		CellEditor[] editors = new CellEditor[properties.length];
		// Editor slots follow ColumnType order: 0 parameter, 1 operator, 2 value, 3 edit case
		// values, 4 delete.
		editors[0] = new ConditionParameterComboBoxCellEditor(viewer, SWT.LEFT);
		editors[1] = new ConditionOperatorComboBoxCellEditor(viewer, SWT.LEFT);
		editors[2] = new ConditionValueComboBoxCellEditor(viewer, SWT.LEFT);
		// The checkbox editors act as click buttons. Activating them makes the viewer call modify,
		// which then edits case values or deletes the row.
		editors[3] = new CheckboxCellEditor(table);
		editors[4] = new CheckboxCellEditor(table);
		viewer.setCellEditors(editors);
		viewer.setColumnProperties(properties);
		viewer.setLabelProvider(new ViewerLabelProvider(cellModifier));
		viewer.setContentProvider(new ArrayContentProvider());

		Composite buttonPanel = DialogUtils.createComposite(editorPanel, SWT.NONE);
		buttonPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		buttonPanel.setLayout(DialogUtils.createSimpleGridLayout(2, false));

        // Matching Panel
		final Composite matchingPanel = new Composite(buttonPanel, SWT.NONE);
		matchingPanel.setFont(matchingPanel.getParent().getFont());
		GridData matchingPanelGridData = new GridData(SWT.FILL, SWT.FILL,true,false,1,1);
		matchingPanel.setLayoutData(matchingPanelGridData);
        final GridLayout matchingPanelGridLayout = new GridLayout(3, false);
		matchingPanelGridLayout.verticalSpacing = 4;
		matchingPanelGridLayout.horizontalSpacing = 4;
		matchingPanelGridLayout.marginHeight = 0;
		matchingPanelGridLayout.marginWidth = 0;
		matchingPanel.setLayout(matchingPanelGridLayout);
        final Label matchingLabel = DialogUtils.createLabel(matchingPanel, "Matching: ", SWT.NONE);
		matchingLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		// Shared by both radios. SWT fires selection on the button being deselected too, but
		// either event reads matchAllBtn, so the model receives the same flag.
		SelectionListener matchingButtonSelectionListener = new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				dialogModel.setMatchAll(matchAllBtn.getSelection());
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		matchAllBtn = new Button(matchingPanel, SWT.RADIO);
		matchAllBtn.setText("All");
		matchAllBtn.addSelectionListener(matchingButtonSelectionListener);
		matchAllBtn.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));

		matchAnyBtn = new Button(matchingPanel, SWT.RADIO);
		matchAnyBtn.setText("Any");
		matchAnyBtn.addSelectionListener(matchingButtonSelectionListener);
		matchAnyBtn.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
		// add button
		Button addBtn = new Button(buttonPanel, SWT.PUSH);
		addBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		addBtn.setText("   Add   ");
		addBtn.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				try {
					// Only adds to the model. The model's change listener reloads the table, and
					// any failure is logged rather than shown.
					dialogModel.addConditionParameterModel();
				} catch (Throwable e1) {
					WRUIStartupPlugin.logException(e1, "com.cyderex.bpm.ui");
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		return editorPanel;
	}

	/**
	 * An empty hook that runs after each table refresh.
	 */
	protected void updateStatusBar() {
	}

	static final class ViewerLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * The order of the constants sets the column order, the editor slots and the property
		 * names. Width is a number of average characters.
		 */
		public static enum ColumnType {
			COLUMN_PARAMETER		("Parameter"   			   	, 50),
			COLUMN_OPERATOR			("Operator"   			   	, 15),
			COLUMN_VALUE			("Value"   					, 35),
			COLUMN_EDIT_CASE_VALUES	(""   						, 4),
			COLUMN_DELETE_CONDITION	(""   						, 4),
			;
			public final String title;
			public final int width;

			private ColumnType(String title, int width) {
				this.title = title;
				this.width = width;
			}

			/**
			 * Returns the ordinal through a search over values(). It matches the table column
			 * index because the columns are created in values() order.
			 */
			public int getPosition() {
				return ArrayUtils.indexOf(values(), this);
			}
		}
		final private ExpressionConditionCellModifier cellModifier;

		public ViewerLabelProvider(ExpressionConditionCellModifier cellModifier) {
			this.cellModifier = cellModifier;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		public String getColumnText(Object element, int columnIndex) {
			// Assumes every table element is an ExpressionConditionParameterModel, because the
			// input is the model's condition list.
			ExpressionConditionParameterModel model = (ExpressionConditionParameterModel) element;
			if (columnIndex == ColumnType.COLUMN_PARAMETER.getPosition()) {
	            return model.getConditionLabel();
				
			} else if (columnIndex == ColumnType.COLUMN_OPERATOR.getPosition()) {
				ConditionOperator condOp = model.getConditionOperator(); 
				return condOp.label;

			} else if (columnIndex == ColumnType.COLUMN_VALUE.getPosition()) {
				ContentValue contentValue = model.getContentValue();
				// A non-blank error message replaces the value text, and getColumnImage adds an
				// error icon to the same cell.
				if (StringUtils.isNotBlank(contentValue.getErrorMsg())) {
					return contentValue.getErrorMsg();
				}
				return contentValue.getText();
			} else if (columnIndex == ColumnType.COLUMN_EDIT_CASE_VALUES.getPosition()) {
				// The two action columns show only images, no text.
				return null;
			}
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			ConditionParameterModel model = (ConditionParameterModel) element; 
			if (columnIndex == ColumnType.COLUMN_PARAMETER.getPosition()) {
	            return model.getConditionImage();
			}
			
			ContentValue contentValue = model.getContentValue();
			if (columnIndex == ColumnType.COLUMN_VALUE.getPosition()) {
				if (StringUtils.isNotBlank(contentValue.getErrorMsg())) {
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
				}
			} else if (columnIndex == ColumnType.COLUMN_EDIT_CASE_VALUES.getPosition()) {
				// Shows an icon only when the cell can be edited, that is, for parameter or
				// property case-value types.
				if (cellModifier.canModify(element, ColumnType.values()[columnIndex].name())) {
					// in this column, in some cases we have to change icon, length of the list is used to decide which icon to show  
					List<EnumValue> content = new ArrayList<EnumValue>(contentValue.getContent());
					// The icon depends on whether any case values are set. An empty content list
					// shows the disabled-looking variant, and a non-empty one shows the normal
					// edit icon.
					if (content.isEmpty()) {
						return BPMImages.get(BPMImages.Key.EDIT_CASEVALUE_DIS);
					} else {
						return BPMImages.get(BPMImages.Key.EDIT_CASEVALUE);
					}
				} else {
					return null;
				}
			} else if (columnIndex == ColumnType.COLUMN_DELETE_CONDITION.getPosition()) {
				// Every row gets a delete icon, matching canModify, which always allows the delete
				// cell.
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE);
			}
			return null;
		}
	}

	/**
	 * Decides which cells are editable, supplies their editor values and applies edits back to the
	 * model. Subclasses provide refresh, which modify always calls at the end.
	 */
	private abstract class ExpressionConditionCellModifier implements ICellModifier {
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
		 */
		public boolean canModify(Object element, String property) {
			ExpressionConditionParameterModel model = (ExpressionConditionParameterModel) element;
			ParameterDescriptor parameterDescriptor = model.getParameterDescriptor();
			Type pType = parameterDescriptor.getValueType();
			if (ColumnType.COLUMN_PARAMETER.name().equals(property)) {
				return true;

			} else if (ViewerLabelProvider.ColumnType.COLUMN_OPERATOR.name().equals(property)) {
				final List<ConditionOperator> conditionOperatorList = model.getParameterDescriptor().getAvailableConditionOperators();
				// With no operators available, the cell has no choices to offer, so editing is
				// disabled.
				if (conditionOperatorList == null || conditionOperatorList.isEmpty()) {
					return false;	// nothing to do on cell
				} else {
					return true;
				}
				
			} else if (ColumnType.COLUMN_VALUE.name().equals(property)) {
				// disable change of value for case type parameters/properties
				if (pType == Type.PARAMETER_CASE_VALUE || pType == Type.PROPERTY_CASE_VALUE) {
					// Case-value types cannot edit the value column directly; they use the
					// edit-case-values column instead.
					return false;
				}
				return true;
				
			} else if (ColumnType.COLUMN_EDIT_CASE_VALUES.name().equals(property)) {
				// enable edit case values cell
				if (pType == Type.PARAMETER_CASE_VALUE || pType == Type.PROPERTY_CASE_VALUE) {
					// Only case-value types get this action. Other types fall through to the final
					// false.
					return true;
				}
				
			} else if (ColumnType.COLUMN_DELETE_CONDITION.name().equals(property)) {
				// enable delete condition cell
				return true;
			}
			return false;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
		 */
		public Object getValue(Object element, String property) {
			final ExpressionConditionParameterModel model = (ExpressionConditionParameterModel) element;
			final ParameterDescriptor parameterDescriptor = model.getParameterDescriptor();
			final Type pType = parameterDescriptor.getValueType();
			
			// The parameter column starts with no selected index and passes only the model to the
			// combo editor.
			if (ColumnType.COLUMN_PARAMETER.name().equals(property)) {
				// no selected index for the parameter column
				return new ConditionComboBoxCellEditorValue(null, model);

			} else if (ColumnType.COLUMN_OPERATOR.name().equals(property)) {
				// return the index of the selected operator in the available operator list
				final List<ConditionOperator> conditionOperatorList = model.getParameterDescriptor().getAvailableConditionOperators();
				// The current operator's position in the available list. indexOf returns -1 if the
				// current operator is not in the list.
				return new ConditionComboBoxCellEditorValue(conditionOperatorList.indexOf(model.getConditionOperator()), model);

			} else if (ColumnType.COLUMN_VALUE.name().equals(property)) {
				// return the value to modify
				return new ConditionComboBoxCellEditorValue(LiteralConditionCellModifier.getValueToModify(model), model);

			} else if (ColumnType.COLUMN_EDIT_CASE_VALUES.name().equals(property)) {
				if (ContentValue.Type.PARAMETER_CASE_VALUE == pType || ContentValue.Type.PROPERTY_CASE_VALUE == pType) {
	         		// The checkbox editor needs a Boolean. Non-case types fall through to null,
	         		// but canModify already blocks them.
	         		return Boolean.TRUE;
				}
			} else if (ColumnType.COLUMN_DELETE_CONDITION.name().equals(property)) {
         		return Boolean.TRUE;
			}
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String, java.lang.Object)
		 */
		public void modify(Object element, String property, Object value) {
			// JFace can pass either the row model or the TableItem; the item's data holds the
			// model.
			ExpressionConditionParameterModel model = (ExpressionConditionParameterModel) (element instanceof ExpressionConditionParameterModel ? element : ((Widget) element).getData());
			try {
				if (ViewerLabelProvider.ColumnType.COLUMN_OPERATOR.name().equals(property)) {
					Integer intValue = (Integer) value;
	             	final List<ConditionOperator> conditionOperatorList = model.getParameterDescriptor().getAvailableConditionOperators();
	             	
					// The combo editor returns an index into the same available-operator list that
					// getValue used.
					final ConditionOperator condOp = conditionOperatorList.get(intValue);
					model.setConditionOperator(condOp);
					return;

				} else if (ViewerLabelProvider.ColumnType.COLUMN_VALUE.name().equals(property)) {
					LiteralConditionCellModifier.modifyValue(model, value);
					return;
					
				} else if (ViewerLabelProvider.ColumnType.COLUMN_EDIT_CASE_VALUES.name().equals(property)) {
					LiteralConditionCellModifier.editCaseValues(model);
					return;
					
				} else if (ViewerLabelProvider.ColumnType.COLUMN_DELETE_CONDITION.name().equals(property)) {
					// delete ConditionParameterModel from container
					dialogModel.deleteConditionParameterModel(model);
				}
				// in any other case do nothing
			} finally {
				// Runs on every path, including the early returns and any exception, so the table
				// and status bar always show the latest model.
				refresh();
			}
		}

		/**
		 * Supplied by the dialog's anonymous subclass, which refreshes the viewer and updates the
		 * status bar.
		 */
		protected abstract void refresh();
	}
}
