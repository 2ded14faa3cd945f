/*
 * Edits a page's variables as a working set of VarInfo copies rather than the model objects. The
 * constructor snapshots the page's variables and the ids of its content units. The dialog area
 * pairs a name-sorted table with a PropertyPanel that writes edits straight into the selected
 * VarInfo. The New and Remove buttons add and drop entries, and units are picked through a tree
 * dialog opened by chooseUnitId. computeResult hands back the whole set, so the result reflects
 * additions, removals and edits but nothing in the page is changed here.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.startup.commons.dialogs.StackLayoutHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.VariableUpdateStrategy;
import com.cyderex.ide.core.operations.VariableUpdateStrategy.ParameterInfo;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsImages.Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class VariablesDialog extends SelectionStatusDialog {

	/**
	 * Status with an empty message, passed to updateStatus to clear any earlier error from the
	 * status line.
	 */
	private static final Status OK_STATUS = new Status(Status.OK, "com.cyderex.ide.ui", Status.OK, "", null);

	/**
	 * Working set of variables: the table's input and the source of computeResult; New, Remove and
	 * the property panel all change it in place.
	 */
	private Set<VarInfo> dialogInput;
	/**
	 * Set only while exactly one row is selected; null for an empty or multiple selection.
	 */
	private VarInfo selectedVarInfo;
	private TableViewer tableViewer;

	private final IAbstractPage abstractPage;
	/**
	 * Ids of content units that are direct children of any ContentUnits element found below the
	 * page; a chosen unit outside this set is flagged in the unit label.
	 */
	private Set<String> availableUnitIds;
	private IMFIdProvider idProvider;
	/**
	 * Ids already handed out by getFreeVarName in this dialog; passed to getFirstFreeId and grown
	 * by each id it returns.
	 */
	private Set<String> usedIds;
	
	/**
	 * Mutable copy of a variable's name, unit id, parameter and value. The setters map null or
	 * empty to "" and trim every field except value, so no field is ever null and equals can
	 * compare them directly.
	 */
	public static class VarInfo {
		
		private String name;
		private String unitId;
		private String param;
		private String value;
		
		/**
		 * Reads the four attributes of the model variable; a missing attribute ends up as "".
		 */
		public VarInfo(IVariable variable) {
			setName(variable.valueOf("@name"));
			setUnitId(variable.valueOf("@unitId"));
			setParam(variable.valueOf("@parameter"));
			setValue(variable.valueOf("@value"));
		}
		
		/**
		 * Blank entry used by the New button before it gets a generated name.
		 */
		public VarInfo() {
			setName("");
			setUnitId("");
			setParam("");
			setValue("");
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			// For example, " count " is stored as "count" and null as "".
			this.name = StringUtils.defaultIfEmpty(name, "").trim();
		}

		public String getUnitId() {
			return unitId;
		}

		public void setUnitId(String unitId) {
			this.unitId = StringUtils.defaultIfEmpty(unitId, "").trim();
		}

		public String getParam() {
			return param;
		}

		public void setParam(String param) {
			this.param = StringUtils.defaultIfEmpty(param, "").trim();
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			// Unlike the other setters, leading and trailing spaces of the value are kept.
			this.value = StringUtils.defaultIfEmpty(value, "");
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof VarInfo)) {
				return false;
			}
			VarInfo v1 = (VarInfo)obj;
			if (!v1.getName().equals(getName())) {
				return false;
			}
			if (!v1.getUnitId().equals(getUnitId())) {
				return false;
			}
			if (!v1.getParam().equals(getParam())) {
				return false;
			}
			if (!v1.getValue().equals(getValue())) {
				return false;
			}
			return true;
		}
		
	}
	
	/**
	 * Editor for the single selected VarInfo, built as two stacked cards: card 0 holds the fields
	 * and card 1 a placeholder text. Every change is written straight into varInfo, the same
	 * object held in dialogInput, so the table and the result see it without copying.
	 */
	private class PropertyPanel {
		private VarInfo varInfo;
		private StackLayoutHelper stackLayoutHelper;
		private Text nameText;
		private Label unitNameImage;
		private Label unitNameLabel;
		private CCombo2 parameterCombo;
		/**
		 * Label and name pairs for the current unit's parameters, in combo order; the combo shows
		 * labels while VarInfo stores names.
		 */
		private List<ParameterInfo> paramInfos = new ArrayList<ParameterInfo>();
		private Text valueText;

		public PropertyPanel() {
		}
		
		/**
		 * true shows the editor card 0, false the placeholder card 1; the indices follow the card
		 * order built in createComposite.
		 */
		private void turn(boolean onFlag) {
			stackLayoutHelper.turnCard(onFlag ? 0 : 1);
		}
		
		public Composite createComposite(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setFont(parent.getFont());
			Composite[] cards = new Composite[2];
			cards[0] = createPanel(composite);
			cards[1] = createEmptyPanel(composite);
			stackLayoutHelper = new StackLayoutHelper(cards);
			// Starts on the placeholder because no variable is bound yet.
			turn(false);
			return composite;
		}

		private Composite createEmptyPanel(Composite parent) {
			Composite panel = new Composite(parent, SWT.NONE);
			panel.setFont(parent.getFont());
			GridData gd = new GridData(GridData.FILL_BOTH);
			panel.setLayoutData(gd);
			GridLayout gl = new GridLayout(); 
			panel.setLayout(gl);
			Label label = new Label(panel, SWT.NONE);
			label.setFont(parent.getFont());
			label.setText("Select a single variable");
			gd = new GridData(GridData.FILL_BOTH);
			label.setLayoutData(gd);
			return panel;
		}

		/**
		 * Four-column grid: name, parameter and value rows are a label plus a field spanning three
		 * columns; the unit row is label, unit display, choose button and clear button.
		 */
		private Composite createPanel(Composite parent) {
			GridData gd = null;
			GridLayout gl = null;
			Composite panel = new Composite(parent, SWT.NONE);
			panel.setFont(parent.getFont());
			gd = new GridData(GridData.FILL_BOTH);
			panel.setLayoutData(gd);
			gl = new GridLayout(4, false); 
			panel.setLayout(gl);
			
			Label nameLabel = new Label(panel, SWT.NONE);
			nameLabel.setFont(parent.getFont());
			nameLabel.setText("Name:");
			
			nameText = new Text(panel, SWT.BORDER);
			nameText.setFont(parent.getFont());
			gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = gl.numColumns - 1;
			nameText.setLayoutData(gd);
			Listener nameTextListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					nameChanged();
				}
			};
			// The name is rechecked on focus loss, each modification and each key press and
			// release, so the status line follows typing.
			nameText.addListener(SWT.FocusOut, nameTextListener);
			nameText.addListener(SWT.Modify, nameTextListener);
			nameText.addListener(SWT.KeyDown, nameTextListener);
			nameText.addListener(SWT.KeyUp, nameTextListener);

			Label unitIdLabel = new Label(panel, SWT.NONE);
			unitIdLabel.setFont(parent.getFont());
			unitIdLabel.setText("Unit:");
			
			// Bordered composite holding an icon and a label so the read-only unit display looks
			// like an input field.
			Composite unitNameComp = new Composite(panel, SWT.BORDER);
			unitNameComp.setLayoutData(new GridData(GridData.FILL_BOTH));
			GridLayout unitNameCompLayout = new GridLayout(2, false);
			unitNameCompLayout.horizontalSpacing = 0;
			unitNameCompLayout.marginLeft = 0;
			unitNameCompLayout.marginHeight = 0;
			unitNameComp.setLayout(unitNameCompLayout);
			
			unitNameImage = new Label(unitNameComp, SWT.NONE);
			unitNameImage.setFont(parent.getFont());
			gd = new GridData(GridData.FILL_VERTICAL);
			// Reserves space for the icon even when no unit is set.
			gd.widthHint = 20;
			unitNameImage.setLayoutData(gd);
			
			unitNameLabel = new Label(unitNameComp, SWT.NONE);
			unitNameLabel.setFont(parent.getFont());
			unitNameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL));
			
			Button chooseUnitBtn = new Button(panel, SWT.PUSH);
			chooseUnitBtn.setText("...");
			chooseUnitBtn.setFont(parent.getFont());
			chooseUnitBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					chooseUnit();
				}
			});
			
			Button clearUnitBtn = new Button(panel, SWT.PUSH);
			clearUnitBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE));
			clearUnitBtn.setFont(parent.getFont());
			clearUnitBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					clearUnit();
				}
			});
			
			Label parameterLabel = new Label(panel, SWT.NONE);
			parameterLabel.setFont(parent.getFont());
			parameterLabel.setText("Parameter:");
			
			parameterCombo = new CCombo2(panel, SWT.BORDER);
			parameterCombo.setFont(parent.getFont());
			parameterCombo.setVisibleItemCount(20);
			// Read-only, so only parameters from the loaded list can be picked.
			parameterCombo.setEditable(false);
			gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = gl.numColumns - 1;
			parameterCombo.setLayoutData(gd);
			parameterCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Any index outside the item list, such as -1 when nothing is picked, clears
					// the parameter.
					int index = parameterCombo.getSelectionIndex();
					if (0 <= index && index < parameterCombo.getItemCount()) {
						String newParamLabel = parameterCombo.getItem(index);
						changeParameter(newParamLabel);
					}
					else {
						changeParameter("");
					}
				}
			});
			
			Label valueLabel = new Label(panel, SWT.NONE);
			valueLabel.setFont(parent.getFont());
			valueLabel.setText("Value:");
			
			valueText = new Text(panel, SWT.BORDER);
			valueText.setFont(parent.getFont());
			gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = gl.numColumns - 1;
			valueText.setLayoutData(gd);
			Listener valueTextListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					valueChanged();
				}
			};
			valueText.addListener(SWT.FocusOut, valueTextListener);
			valueText.addListener(SWT.Modify, valueTextListener);
			valueText.addListener(SWT.KeyDown, valueTextListener);
			valueText.addListener(SWT.KeyUp, valueTextListener);

			return panel;
		}

		/**
		 * changeUnitId(null) always proceeds, because equals(null) is false, and stores "";
		 * changeParameter(null) then maps to "" and clears the parameter.
		 */
		private void clearUnit() {
			changeUnitId(null);
			changeParameter(null);
		}

		/**
		 * chooseUnitId returns the current id on cancel, so the equality check turns a cancel into
		 * a no-op; OK with no unit returns "".
		 */
		private void chooseUnit() {
			String currentUnitId = varInfo.getUnitId();
			String unitId = VariablesDialog.chooseUnitId(getShell(), abstractPage, currentUnitId);
			if (!currentUnitId.equals(unitId)) {
				changeUnitId(unitId);
			}
		}

		/**
		 * Status is cleared first so an earlier error disappears. The trimmed text is compared
		 * with the stored name before validating, because isValidName would otherwise reject the
		 * entry's own name as already used. An invalid name is not stored, so the entry keeps its
		 * last valid name; a valid one is trimmed and the table is reloaded to re-sort it.
		 */
		private void nameChanged() {
			updateStatus(OK_STATUS);
			if (varInfo == null) {
				return;
			}
			String newName = nameText.getText();
			if (varInfo.getName().equals(newName.trim())) {
				return;
			}
			String errMsg = isValidName(newName);
			if (errMsg != null) {
				updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", IStatus.ERROR, errMsg, null));
				return;
			}
			varInfo.setName(newName);
			reloadTableViewer();
		}
		
		/**
		 * Values are not validated; every keystroke is stored as typed.
		 */
		private void valueChanged() {
			if (varInfo == null) {
				return;
			}
			String newValue = valueText.getText();
			varInfo.setValue(newValue);
		}
		
		/**
		 * Compared by identity, so rebinding the same object does not reset the fields.
		 */
		public void setVarInfo(VarInfo varInfo) {
			if (this.varInfo != varInfo) {
				this.varInfo = varInfo;
				varInfoChanged();
			}
		}
		
		/**
		 * Order matters: the parameter combo must be reloaded for the entry's unit before
		 * updateUI_Parameter looks its name up in paramInfos. forcing is true, so a stored
		 * parameter missing from the unit's list is shown as plain text rather than in the error
		 * colour.
		 */
		private void varInfoChanged() {
			boolean onFlag = varInfo != null;
			turn(onFlag);
			if (onFlag) {
				nameText.setText(varInfo.getName());
				updateUI_UnitId(varInfo.getUnitId());
				reloadParameterCombo(varInfo.getUnitId());
				updateUI_Parameter(varInfo.getParam(), true);
				valueText.setText(varInfo.getValue());
			}
			// Runs also when varInfo becomes null, so no error survives a change of selection.
			updateStatus(OK_STATUS);
		}

		/**
		 * Maps a combo label back to a parameter name; the labelled block serves as an early exit.
		 * A null or unknown label yields "", which clears the parameter. For example, the label of
		 * an entry whose name is p stores p.
		 */
		private void changeParameter(String newParamLabel) {
			String newParamName = "";
			
			loop: {
				if (paramInfos == null) {
					break loop;
				}
				if (newParamLabel == null) {
					break loop;
				}
				for (ParameterInfo info : paramInfos) {
					if (newParamLabel.equals(info.label)) {
						newParamName = info.name;
						break loop;
					}
				}
			}

			if (varInfo.getParam().equals(newParamName)) {
				return;
			}
			
			varInfo.setParam(newParamName);
			updateUI_Parameter(varInfo.getParam(), true);
		}
		
		/**
		 * Reverse lookup from parameter name to label. When found, the label is shown. When not
		 * found, the raw name is shown and, unless forcing, painted in the error colour. The
		 * foreground is reset first so an earlier error colour does not linger.
		 */
		private void updateUI_Parameter(String newParamName, boolean forcing) {
			ParameterInfo p = null;
			String newParamLabel = "";
			loop: {
				if (paramInfos == null) {
					break loop;
				}
				if (newParamName == null) {
					break loop;
				}
				for (ParameterInfo info : paramInfos) {
					if (newParamName.equals(info.name)) {
						p = info;
						newParamLabel = p.label;
						break loop;
					}
				}
			}
			Display display = getShell().getDisplay(); 
			parameterCombo.setTextForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			if (p != null) {
				parameterCombo.setText(newParamLabel);
			}
			else {
				parameterCombo.setText(newParamName);
				if (!forcing) {
					parameterCombo.setTextForeground(JFaceColors.getErrorText(display));
				}
			}
		}

		/**
		 * Keeps the stored parameter but redraws it against the new unit's list with forcing
		 * false, so a parameter that the new unit does not offer is shown in the error colour.
		 */
		private void changeUnitId(String newUnitId) {
			if (varInfo.getUnitId().equals(newUnitId)) {
				return;
			}
			varInfo.setUnitId(newUnitId);
			updateUI_UnitId(newUnitId);
			reloadParameterCombo(newUnitId);
			updateUI_Parameter(varInfo.getParam(), false);
		}

		/**
		 * Runs synchronously under a busy cursor on the current thread's display, since the
		 * display argument is null. The combo items are rebuilt in the same order as paramInfos,
		 * which is sorted with the coupling dialog's parameter comparator.
		 */
		private void reloadParameterCombo(final String newUnitId) {
			BusyIndicator.showWhile(null, new Runnable() {
				@Override
				public void run() {
					paramInfos = VariableUpdateStrategy.getParameterInfoList(
							newUnitId, 
							abstractPage.getRootElement(),
							CouplingDialog.IO_PARAMETER_COMPARATOR);
					
					parameterCombo.removeAll();
					for (ParameterInfo info : paramInfos) {
						parameterCombo.add(info.label);
					}
				}
			});
		}

		/**
		 * An empty id shows no icon and no text. Otherwise the unit is looked up on the page; a
		 * missing icon falls back to the unknown-unit image. When the label provider returns "",
		 * for instance because the lookup found nothing and the element is not an IMFElement, the
		 * raw id is shown instead.
		 */
		private void updateUI_UnitId(String unitId) {
			Image image = null;
			String label = "";
			unitId = StringUtils.defaultIfEmpty(unitId, "").trim();
			Display display = getShell().getDisplay(); 
			unitNameLabel.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			if (!unitId.equals("")) {
				IMFElement unit = abstractPage.getElementById(unitId);
				image = WebMLElementLabelProvider.INSTANCE.getImage(unit);
				if (image == null) {
					image = UnitsImages.get(Key.UNKNOWN_UNIT);
				}
				label = UNIT_SELECTION_DIALOG_LABEL_PROVIDER.getText(unit);
				label = StringUtils.defaultIfEmpty(label, unitId);
				// units outside this page's content units are shown as errors
				if (!availableUnitIds.contains(unitId)) {
					unitNameLabel.setForeground(JFaceColors.getErrorText(display));
				}
			}
			unitNameImage.setImage(image);
			unitNameLabel.setText(label);
		}
		
	}
	
	public VariablesDialog(Shell parent, IAbstractPage abstractPage) {
		super(parent);
		this.abstractPage = abstractPage;
		idProvider = abstractPage.getRootElement().getIdProvider();
		usedIds = new HashSet<String>();
		setTitle("Variables");
		// Adds resizing to the default shell style.
		setShellStyle(getShellStyle()|SWT.RESIZE);
		dialogInput = new HashSet<VarInfo>();
		for (IVariable var : abstractPage.getVariableList()) {
			dialogInput.add(new VarInfo(var));
		}
		availableUnitIds = new HashSet<String>();
		for (IMFElement cntUnits : abstractPage.selectElements(".//ContentUnits")) {
			for (IMFElement elem : cntUnits.selectElements("*")) {
				if (elem instanceof IContentUnit) {
					availableUnitIds.add(elem.valueOf("@id"));
				}
			}
		}
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
	
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
	
		// Puts the status line, where name errors appear, above the OK and Cancel buttons.
		setStatusLineAboveButtons(true);
		return area;
	}

	/**
	 * Two-column grid: table on the left, New and Remove buttons on the right, and the labels and
	 * property panel spanning both columns. The selection listener is attached only after the
	 * property panel exists, and selectFirstVarInfo runs last so that listener fills the panel for
	 * the first row.
	 */
	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText(
			new StringBuilder()
				.append("Create, edit, or remove variables "
				+ " for '")
				.append(WebMLElementLabelProvider.INSTANCE.getText(
					abstractPage)).append("':")
				.toString());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		Table table = new Table(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		table.setLinesVisible(true);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		// Table sized to about 80 by 8 characters; its only column gets the full width.
		int widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 80);
		gd.widthHint = widthHint;
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 8);
		table.setLayoutData(gd);
		
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setWidth(widthHint);

		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new ArrayContentProvider());
		// Sorts rows by name with String.compareTo, which is case-sensitive, so "Total" sorts
		// before "count".
		tableViewer.setComparator(new ViewerComparator(){
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof VarInfo && e2 instanceof VarInfo) {
					return ((VarInfo)e1).getName().compareTo(((VarInfo)e2).getName());
				}
				else {
					return super.compare(viewer, e1, e2);
				}
			}
		});
		tableViewer.setLabelProvider(new TableLabelProvider());
		// Double-click and Enter act like the OK button.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}
			
		});
		tableViewer.getTable().addKeyListener(new KeyAdapter() {
            @Override
			public void keyReleased(KeyEvent e) {
              if (e.character == '\r') {
            	  okPressed();
              }
            }
        });
		reloadTableViewer();

		Composite buttonsComposite = new Composite(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonsComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonsComposite.setLayout(layout);
		Button newButton = DialogUtils.createButton(buttonsComposite, " New... ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        newButton.setLayoutData(gd);
		Button removeButton = DialogUtils.createButton(buttonsComposite, " Remove ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        removeButton.setLayoutData(gd);
        // Stays disabled until the selection listener sees a non-empty selection.
        removeButton.setEnabled(false);

		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("Properties:");
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		gd.verticalIndent = 15;
		label2.setLayoutData(gd);

		PropertyPanel propPanel = new PropertyPanel();
		Composite propertiesComposite = propPanel.createComposite(composite);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		propertiesComposite.setLayoutData(gd);
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				// Remove works on any non-empty selection, while the panel edits only a single
				// selection and shows its placeholder otherwise.
				removeButton.setEnabled(!selection.isEmpty());
				selectedVarInfo = null;
				if (selection.size() == 1) {
					selectedVarInfo = (VarInfo)selection.getFirstElement();
				}
				propPanel.setVarInfo(selectedVarInfo);
			}
		});
		
		// Adds a blank entry under a generated free name, reloads, then selects and reveals it so
		// the panel opens on it.
		newButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				VarInfo info = new VarInfo();
				info.setName(getFreeVarName());
				dialogInput.add(info);
				reloadTableViewer();
				tableViewer.setSelection(new StructuredSelection(info), true);
			}
		});
		
		// After removing, the selection moves to the first row in sorted order, or becomes empty
		// if nothing is left.
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				if (!selection.isEmpty()) {
					dialogInput.removeAll(selection.toList());
					reloadTableViewer();
					selectFirstVarInfo();
				}
			}
		});
		
		selectFirstVarInfo();
		
		// Help context id is the plug-in prefix followed by the class's simple name.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(
            composite,
            new StringBuilder()
            	.append("com.cyderex.ide.ui.").append(getClass().getSimpleName())
            	.toString());

		return composite;
	}

	/**
	 * Selects the data of the first table item, which is the lowest name after sorting; relies on
	 * the table having been reloaded from dialogInput beforehand.
	 */
	private void selectFirstVarInfo() {
		if (!dialogInput.isEmpty()) {
			tableViewer.setSelection(new StructuredSelection(tableViewer.getTable().getItems()[0].getData()), true);
		}
		else {
			tableViewer.setSelection(StructuredSelection.EMPTY);
		}
	}
	
	/**
	 * Does nothing before the dialog area exists. refresh also re-applies the name sorting after a
	 * rename.
	 */
	private void reloadTableViewer() {
		if (tableViewer != null) {
			tableViewer.setInput(dialogInput);
			tableViewer.refresh();
		}
	}

	/**
	 * Returns an error message, or null when valid. Emptiness and duplicates are checked on the
	 * trimmed name, but the character check runs on the raw text, so " a" fails as invalid
	 * characters. Character.isJavaIdentifierPart also accepts a leading digit, so "1x" passes.
	 */
	private String isValidName(String name) {
		if (name == null || name.trim().equals("")) {
			return "Name cannot be empty";
		}
		
		Set<String> names = getAlreadyUsedNames();
		
		if (names.contains(name.trim())) {
			return "Name already used";
		}

		for (char ch : name.toCharArray()) {
			if (!Character.isJavaIdentifierPart(ch)) {
				return "Name contains invalid characters";
			}
		}
		
		return null;
	}

	private Set<String> getAlreadyUsedNames() {
		Set<String> names = new HashSet<String>();
		for (VarInfo var : dialogInput) {
			names.add(var.getName());
		}
		
		if (abstractPage instanceof IMasterPage || abstractPage.valueOf("@ignoreMasterPage").equals("true")) {
			return names;
		}

		IMasterPage masterPage = WebModelHelper.getMasterPage(abstractPage);
		if (masterPage == null) {
			return names;
		}
		
		for (IVariable var : masterPage.getVariableList()) {
			names.add(var.valueOf("@name"));
		}
		
		return names;
	}

	/**
	 * Asks the id provider for a free variable id under the page's id and records it in usedIds.
	 * The base name is the part after the last path separator, or the whole id when that part is
	 * empty. The suffixes _0, _1 and so on are tried until the name is unused. For example, with
	 * base v where v and v_0 are taken, the result is v_1.
	 */
	private String getFreeVarName() {
		Pair<String, Integer> id = idProvider.getFirstFreeId(abstractPage.valueOf("@id"), IVariable.class, usedIds, false);
		Set<String> names = getAlreadyUsedNames();
		int cnt = 0;
		usedIds.add(id.first);
		String base = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(id.first, IMFIdProvider.ID_SEPARATOR_PATH), id.first);
		String s = base;
		while (names.contains(s)) {
			s = base + '_' + cnt;
			cnt++;
		}
		return s;
	}
	
	/**
	 * Returns every entry, edited or not, as the dialog result; the array order comes from the
	 * HashSet and is not sorted.
	 */
	protected void computeResult() {
		setSelectionResult(dialogInput.toArray(new VarInfo[0]));
	}

	/**
	 * Last single selection made in the table, or null.
	 */
	public VarInfo getSelectedVarInfo() {
		return selectedVarInfo;
	}
	
    /**
     * Shows only the variable name; columnIndex is ignored because the table has one column.
     */
    private final static class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
        public TableLabelProvider() {
        }

    	public String getColumnText(Object element, int columnIndex) {
    		VarInfo info = (VarInfo)element;
    		return info.getName();
    	}

    	public Image getColumnImage(Object element, int columnIndex) {
			return null;
    	}
    }
    
    /**
     * Shared by the unit tree and the unit label. Anything that is not an IMFElement gets "", and
     * an element with empty text gets "-".
     */
    private static final ILabelProvider UNIT_SELECTION_DIALOG_LABEL_PROVIDER = new LabelProvider(){
		@Override
		public Image getImage(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		}
		
		@Override
		public String getText(Object element) {
			String label = "";
			if (element instanceof IMFElement) {
				label = WebMLElementLabelProvider.INSTANCE.getText(element);
				label = StringUtils.defaultIfEmpty(label, "-");
			}
			return label;
		}
	};

	/**
	 * Tree for unit selection. A page lists its alternatives, subpages and content units except
	 * the four collector kinds. An alternative lists its pages, and any other element has no
	 * children. Children are sorted by the shared tree comparator, and the roots are the children
	 * of the input page.
	 */
	private static final IContentProvider UNIT_SELECTION_DIALOG_CONTENT_PROVIDER 
		= new ITreeContentProvider(){

		private final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		

		@Override
		public Object[] getChildren(Object parentElement) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			if (parentElement instanceof IAbstractPage) {
				IAbstractPage page = (IAbstractPage) parentElement;
				children.addAll(page.getAlternativeList());
				children.addAll(page.getPageList());
				for (IContentUnit unit : page.getContentUnitList()) {
					String qName = unit.getQName().getQualifiedName();
					// collector units are not offered for selection
					if ("InputCollectorUnit".equals(qName) 
							|| "OutputCollectorUnit".equals(qName) 
							|| "OKCollectorUnit".equals(qName) 
							|| "KOCollectorUnit".equals(qName)) {
						continue;
					}
					children.add(unit);
				}
			}
			else if (parentElement instanceof IAlternative) {
				IAlternative alternative = (IAlternative) parentElement;
				children.addAll(alternative.getPageList());
			}
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children.toArray(new IMFElement[0]);
		}

		@Override
		public Object getParent(Object element) {
			// A content unit's parent is looked up one level higher, skipping its own parent
			// element, to match getChildren, which lists units directly under the page.
			if (element instanceof IContentUnit) {
				return this.getParent(((IContentUnit) element).getParentElement());
			}
			if (element instanceof IWebMLElement) {
				return ((IWebMLElement) element).getParentElement();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full child list just to test whether it is empty.
			Object[] children = getChildren(element);
			if (children != null && children.length > 0) {
				return true;
			}
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return this.getChildren(inputElement);
		}

		@Override
		public void dispose() {
			
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
			
		}
	};

	/**
	 * Opens the unit tree rooted at the page and returns the chosen unit's id. Cancel returns
	 * currentUnitId unchanged, which may be null. OK with a result that is not a content unit
	 * returns "".
	 */
	public static String chooseUnitId(Shell shell, IAbstractPage abstractPage, String currentUnitId) {
		List<IMFElement> initValue = new ArrayList<IMFElement>();
		if (currentUnitId != null && !currentUnitId.equals("")) {
			IMFElement elem = abstractPage.getElementById(currentUnitId);
			// Walks up from the current unit and prepends each ancestor except ContentUnits
			// containers. For example, page, alternative, subpage, ContentUnits and unit give the
			// path alternative, subpage, unit.
			while (elem != null && elem != abstractPage) {
				if (!(elem instanceof IContentUnits)) {
					initValue.add(0, elem);
				}
				elem = elem.getParentElement();
				// Reaching null or a project before the page means the unit is not inside this
				// page, so no initial selection is used.
				if (elem == null || elem instanceof IWebProject) {
					initValue = new ArrayList<IMFElement>();
					break;
				}
			}
		}
		NavigateTreeSelectionDialog selDialog 
			= new NavigateTreeSelectionDialog(
					shell,
					"Unit Selection",
					"Choose a unit:",
					UNIT_SELECTION_DIALOG_LABEL_PROVIDER,
					UNIT_SELECTION_DIALOG_CONTENT_PROVIDER, 
					abstractPage, 
					initValue);
		selDialog.setWidthChars(50);
		selDialog.setAutoExpandLevel(true);
		// OK is allowed only when exactly one element is selected and it is a content unit.
		selDialog.setSelectionValidation(new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				if (object instanceof IStructuredSelection) {
					IStructuredSelection sSel = (IStructuredSelection) object;
					if (sSel != null && sSel.size() == 1) {
						return sSel.getFirstElement() instanceof IContentUnit;
					}
				}
				return false;
			}
		});
		if (selDialog.open() == Window.OK) {
			Object[] res = selDialog.getResult();
			String unitId = "";
			if (res != null && res.length > 0 && res[0] instanceof IContentUnit) {
				unitId = ((IContentUnit) res[0]).valueOf("@id");
			}
			return unitId;
		}
		return currentUnitId;
	}
	
}
