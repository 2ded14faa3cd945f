/*
 * Implements a dialog for building a selection expression over the conditions of a selector
 * element: condition ids joined by AND or OR, each optionally wrapped as IFNULLTRUE(...) or
 * IFNULLFALSE(...). An ExpressionEditorDesktop hosts the items, using three inner factories: one
 * splits the starting text into tokens, one supplies the add, delete and Explicit actions, and one
 * builds a combo-based editor per condition. Each item change calls updateCurrentExpTokens, which
 * refreshes the read-only preview and the shared currentExpTokens list, falling back to tokens
 * derived from the selector itself when the desktop yields none. On OK, computeResult returns a
 * value expression and a label expression, and close stops the desktop.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.SelectorExpressionHelper;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.DefaultTokenExpInfo;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.ExpressionItemDescriptor;
import com.cyderex.ide.ui.expressioneditor.actions.AddExpressionAction;
import com.cyderex.ide.ui.expressioneditor.actions.DeleteItemAction;
import com.cyderex.ide.ui.expressioneditor.items.AbstractDefaultItemFactory;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;
import com.cyderex.ide.ui.figures.SubUnitFigureFactory;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.core.SelectionExpressionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Also listens to desktop selection, so the label under the editor shows the message contribution
 * of a single selected item.
 */
public class SelectionExpressionDialog extends SelectionStatusDialog implements ExpressionEditorDesktop.DesktopSelectionListener {

	private FormToolkit formToolkit;
	private Text previewTextArea;
	private ExpressionEditorDesktop desktop;

	private Label label;

	/**
	 * Loaded into the desktop in create, once the widgets exist.
	 */
	private final String startingValue;

	private final IMFElement selector;

	/**
	 * Pairs of (value, label) tokens; null until the first updateCurrentExpTokens, and read by
	 * ExplicitItemsAction to rebuild the desktop.
	 */
	private List<Pair<String, String>> currentExpTokens;

	public SelectionExpressionDialog(Shell parent, IMFElement selector, String startingValue, FormToolkit formToolkit) {
		super(parent);
		setTitle("Selection Expression");
		this.formToolkit = formToolkit;
		this.selector = selector;
		this.startingValue = startingValue;
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;

		selComponent.setLayoutData(gd);

		return area;
	}

	protected Composite createSelectionComponent(Composite parent) {

		// The status line is fed by the desktop's setMessage callback below.
		setStatusLineAboveButtons(true);

		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		Composite previewComp = new Composite(composite, SWT.NONE);
		GridLayout gl = new GridLayout();
		previewComp.setLayout(gl);
		previewComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label previewTitle = new Label(previewComp, SWT.NONE);
		previewTitle.setFont(previewTitle.getParent().getFont());
		previewTitle.setText("Expression:");
		previewTitle.setLayoutData(new GridData(GridData.FILL_BOTH));

		previewTextArea = new Text(previewComp, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		previewTextArea.setFont(previewTextArea.getParent().getFont());
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Gives the preview roughly five lines of text height.
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(previewTextArea, 5);
		previewTextArea.setLayoutData(gd);

		// The descriptor supplies AND and OR as operators; the token, action and item factories
		// are the inner classes of this dialog.
		desktop = new ExpressionEditorDesktop(composite, EXPRESSION_ITEM_DESCRIPTOR, new ExpressionEditorDesktop.ExpressionItemListener() {
			public void itemChanged(boolean noOpRemoval) {
				updateCurrentExpTokens();
			}

			@Override
			public void setMessage(String newMessage, int newType) {

				// Maps the message type to a status severity; any type other than WARNING or
				// ERROR, including NONE, becomes INFO, and the original type is kept as the status
				// code.
				int severity = IStatus.INFO;
				switch (newType) {
				case IMessageProvider.WARNING:
					severity = IStatus.WARNING;
					break;
				case IMessageProvider.ERROR:
					severity = IStatus.ERROR;
					break;
				}

				updateStatus(new Status(severity, "com.cyderex.ide.ui", newType, newMessage, null));
			};

		}, null, new SelectionExpressionTokenExpFactory(), new SelectionExpressionActionFactory(),
				new SelectionExpressionItemFactory(), true);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 400;
		gd.widthHint = 600;
		desktop.setLayoutData(gd);
		desktop.addSelectionListener(this);
		// Filled by selectionChanged with the message of the one selected item, or cleared
		// otherwise.
		label = new Label(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalIndent = 5;
		gd.verticalIndent = 5;
		label.setLayoutData(gd);

		// The help context id is the plugin prefix plus the simple class name, e.g.
		// "com.cyderex.ide.ui.SelectionExpressionDialog".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());

		return composite;

	}

	/**
	 * With an empty editor the preview shows the selector's stored conditions, so the user sees
	 * what an empty expression stands for; labels are joined by single spaces, e.g. tokens (k1,
	 * "Key"), (AND, AND) and (a2, "Attr") preview as "Key AND Attr".
	 */
	private void updateCurrentExpTokens() {
		StringBuffer label = new StringBuffer();
		currentExpTokens = desktop.getResultAsToken();
		if (currentExpTokens == null || currentExpTokens.isEmpty())
			currentExpTokens = getResultAsToken(selector);

		if (currentExpTokens != null)
			for (Pair<String, String> p : currentExpTokens)
				label.append(p.second + " ");
		previewTextArea.setText(label.toString().trim());
	}

	/**
	 * Unlike the preview, this has no fallback to the selector: an empty desktop gives two empty
	 * strings. Operators are normalized to upper case, so "or" becomes "OR"; index 0 holds the
	 * value expression and index 1 the label expression.
	 */
	private String[] getCurrentResult() {
		List<Pair<String, String>> temp = desktop.getResultAsToken();
		StringBuffer value = new StringBuffer();
		StringBuffer label = new StringBuffer();
		if (temp != null)
			for (Pair<String, String> p : temp) {
				String v = p.first.trim();
				if (v.equalsIgnoreCase("AND"))
					v = "AND";
				else if (v.equalsIgnoreCase("OR"))
					v = "OR";

				value.append(v + " ");
				label.append(p.second.trim() + " ");
			}
		return new String[] { value.toString().trim(), label.toString().trim() };
	}

	@Override
	protected void computeResult() {
		setSelectionResult(getCurrentResult());
	}

	@Override
	public void create() {
		// super.create builds the dialog area, so desktop exists before start is called on it.
		super.create();
		desktop.start(startingValue);
		// Fills the preview and currentExpTokens for the starting value without waiting for a user
		// edit.
		updateCurrentExpTokens();
	}

	@Override
	public boolean close() {
		// The desktop is stopped before the superclass closes the shell.
		desktop.stop();
		return super.close();
	}

	/**
	 * Supplies add and delete as editing actions and Explicit as the single extra action.
	 */
	private class SelectionExpressionActionFactory implements ExpressionEditorDesktop.ActionFactory {

		public List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> getEditingActions(ExpressionEditorDesktop desktop) {
			List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> actions = new ArrayList<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction>();
			actions.add(new AddExpressionAction(desktop));
			actions.add(new DeleteItemAction(desktop));
			return actions;
		}

		public List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> getExtraActions(ExpressionEditorDesktop desktop) {
			List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> actions = new ArrayList<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction>();
			actions.add(new ExplicitItemsAction(desktop));
			return actions;
		}

		/**
		 * Turns the tokens currently shown in the preview, which for an empty editor come from the
		 * selector, into editable items. For example, with booleanOperator "or" and an implied
		 * second condition, the desktop is restarted with "k1 OR IFNULLFALSE(k2)".
		 */
		public class ExplicitItemsAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

			public ExplicitItemsAction(ExpressionEditorDesktop desktop) {
				super("Explicit", desktop);
				setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.EXPLICIT_EXPR));
				setDisabledImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.EXPLICIT_EXPR_DIS));
				setToolTipText("Explicit the current expression");
			}

			@Override
			public void run() {
				try {
					// Nothing to materialize when no tokens exist; the action then does nothing.
					if (currentExpTokens == null || currentExpTokens.isEmpty())
						return;
					StringBuffer value = new StringBuffer();
					for (Pair<String, String> p : currentExpTokens)
						value.append(p.first + " ");
					desktop.start(value.toString().trim());
					// Notifies item listeners of the rebuilt content.
					desktop.fireItemChanged(null);
					actionDone();
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, null, "com.cyderex.ide.ui");
				}
			}

			@Override
			public void setItem(AbstractExpressionItem item) {
				// Enabled only while the desktop is empty, whichever item is passed; once items
				// exist the user edits them directly.
				setEnabled(desktop.isEmpty());
			}

		}
	}

	/**
	 * Every appended item is a SelectionExpressionItem editing one condition reference.
	 */
	private class SelectionExpressionItemFactory extends AbstractDefaultItemFactory {

		@Override
		public final AbstractExpressionItem appendExpressionItem(ExpressionEditorDesktop desktop, String newInputValue) {
			return new SelectionExpressionItem(desktop, newInputValue);
		}

		private class SelectionExpressionItem extends AbstractExpressionItem {

			public SelectionExpressionItem(ExpressionEditorDesktop desktop, String newItemValue) {
				super(desktop, newItemValue);
			}

			/**
			 * True while updateControls sets the widgets, so controlListener ignores those
			 * programmatic selections instead of calling setValue again.
			 */
			private boolean selecting;

			private Button impliedBtn;
			private Button trueBtn;
			private Button falseBtn;
			private CCombo2 combo;

			/**
			 * Matches the combo entries index for index; getIdRefFromCombo and selectIdRefInCombo
			 * rely on this order.
			 */
			private List<IMFElement> comboItems;

			/**
			 * Derived from the item value in setValue; idRef holds the bare condition id with any
			 * IFNULL wrapper stripped.
			 */
			private boolean impliedTrue;
			private boolean impliedFalse;
			private String idRef;

			/**
			 * Notifies the desktop's item listeners and refreshes the dialog label from the
			 * current desktop selection.
			 */
			private void changed() {
				getDesktop().fireItemChanged(null);
				SelectionExpressionDialog.this.selectionChanged(getDesktop().getSelection());

			}

			@Override
			protected void initialize(Composite mainComposite) {
				Composite centerComp = createCenterComposite(mainComposite);

				// Rebuilds the value from the widgets: the combo's id, wrapped when If Null is
				// checked, using IFNULLFALSE only when the False radio is selected, so checking
				// the box with no radio chosen yields IFNULLTRUE. The item is then made the sole
				// selection.
				SelectionListener controlListener = new SelectionListener() {

					public void widgetSelected(SelectionEvent e) {
						if (selecting)
							return;
						String newValue = getIdRefFromCombo();
						if (impliedBtn.getSelection()) {
							newValue = (falseBtn.getSelection() ? "IFNULLFALSE(" : "IFNULLTRUE(") + newValue + ")";
						}
						setValue(newValue);

						SelectionExpressionDialog.this.desktop.clearSelection();
						select(true);
						SelectionExpressionDialog.this.desktop.selectionChanged();
					}

					public void widgetDefaultSelected(SelectionEvent e) {
						widgetSelected(e);

					}
				};

				// top line:
				Composite topComposite = createComposite(centerComp, 0);
				GridLayout gl = new GridLayout(3, false);
				gl.marginHeight = 0;
				gl.horizontalSpacing = 0;
				gl.verticalSpacing = 0;
				gl.marginWidth = 0;
				gl.marginTop = 0;
				gl.marginBottom = 0;
				topComposite.setLayout(gl);
				GridData gd = new GridData(GridData.FILL_BOTH);
				topComposite.setLayoutData(gd);
				// check if implied
				impliedBtn = new Button(topComposite, SWT.CHECK);
				impliedBtn.setFont(mainComposite.getFont());
				impliedBtn.addSelectionListener(controlListener);
				Label impliedBtnText = new Label(topComposite, SWT.CHECK);
				impliedBtnText.setText("If Null: ");
				impliedBtnText.setFont(mainComposite.getFont());
				gd = new GridData(GridData.FILL_BOTH);
				gd.horizontalIndent = 4;
				impliedBtnText.setLayoutData(gd);
				// implied value
				Composite radioBtnComp = createComposite(topComposite, 0);
				gl = new GridLayout(4, false);
				gl.marginHeight = 0;
				gl.horizontalSpacing = 0;
				gl.verticalSpacing = 0;
				gl.marginWidth = 0;
				gl.marginTop = 0;
				gl.marginBottom = 0;
				radioBtnComp.setLayout(gl);
				gd = new GridData(GridData.FILL_BOTH);
				radioBtnComp.setLayoutData(gd);
				// true
				trueBtn = new Button(radioBtnComp, SWT.RADIO);
				trueBtn.setFont(mainComposite.getFont());
				gd = new GridData();
				gd.horizontalIndent = 2;
				trueBtn.setLayoutData(gd);
				trueBtn.addSelectionListener(controlListener);
				Label trueBtnLabel = new Label(radioBtnComp, SWT.NONE);
				gd = new GridData();
				gd.horizontalIndent = 4;
				trueBtnLabel.setLayoutData(gd);
				trueBtnLabel.setText("True");
				// false
				falseBtn = new Button(radioBtnComp, SWT.RADIO);
				falseBtn.setFont(mainComposite.getFont());
				gd = new GridData();
				gd.horizontalIndent = 2;
				falseBtn.setLayoutData(gd);
				falseBtn.addSelectionListener(controlListener);
				Label falseBtnLabel = new Label(radioBtnComp, SWT.NONE);
				gd = new GridData();
				gd.horizontalIndent = 4;
				falseBtnLabel.setLayoutData(gd);
				falseBtnLabel.setText("False");

				// second line:
				Composite bottomComposite = createComposite(centerComp, 0);
				gl = new GridLayout();
				gl.marginHeight = 0;
				gl.horizontalSpacing = 0;
				gl.verticalSpacing = 0;
				gl.marginWidth = 0;
				gl.marginTop = 0;
				gl.marginBottom = 0;
				bottomComposite.setLayout(gl);
				gd = new GridData(GridData.FILL_BOTH);
				bottomComposite.setLayoutData(gd);
				// combo
				combo = CCombo2.createFormCCombo2(bottomComposite, SWT.READ_ONLY | SWT.BORDER, formToolkit);
				// Fills comboItems before any lookup by index can happen.
				fillCombo();
				combo.setBackground(bottomComposite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				combo.setFont(mainComposite.getFont());
				combo.setLayoutData(new GridData(GridData.FILL_BOTH));
				combo.addSelectionListener(controlListener);
				combo.addDropDownListener(new CCombo2.DropDownListener() {

					public void droppedDown() {
					}

					// Opening the drop-down makes this item the only selected one, as a widget
					// selection does.
					public void aboutToDropDown() {
						// forces the selection of the expressionItem
						SelectionExpressionDialog.this.desktop.clearSelection();
						select(true);
						SelectionExpressionDialog.this.desktop.selectionChanged();

					}
				});
			}

			/**
			 * An unselected combo yields "", which validation then reports unless the helper
			 * accepts it.
			 */
			private String getIdRefFromCombo() {
				int index = combo.getSelectionIndex();
				if (index < 0)
					return "";
				return comboItems.get(index).valueOf("@id");
			}

			private void selectIdRefInCombo(String idRef) {
				int i = 0;
				Text comboText = combo.getTextWidget();
				comboText.setForeground(comboText.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));

				for (IMFElement cond : comboItems) {
					if (cond.valueOf("@id").equals(idRef)) {
						combo.select(i);
						return;
					}
					i++;
				}
				combo.setText(idRef);
				if (!idRef.equals("")) {
					comboText.setForeground(ColorConstants.red);
				}
			}

			/**
			 * Combo entries are built from the sorted comboItems, so display order and index order
			 * stay the same.
			 */
			private void fillCombo() {
				comboItems = new ArrayList<IMFElement>();
				for (String idRef : SelectionExpressionHelper.getAvailableIdRefs(selector))
					comboItems.add(selector.getElementById(idRef));

				Collections.sort(comboItems, new Comparator<IMFElement>() {
					public int compare(IMFElement o1, IMFElement o2) {
						return WebMLTreeChildrenComparator.INSTANCE.compare(o1, o2);
					}
				});
				String[] idRefs = new String[comboItems.size()];
				for (int i = 0; i < comboItems.size(); i++) {
					idRefs[i] = WebMLElementLabelProvider.INSTANCE.getText(comboItems.get(i));
				}
				combo.setItems(idRefs);
			}

			@Override
			public void setValue(String newValue) {
				// The stored value is compared before and after the superclass update; only a real
				// change reparses the wrapper and fires changed, while the controls are always
				// refreshed. E.g. "IFNULLFALSE(c3)" has length 15, '(' at 11, so iBegin 12, iEnd
				// 14 and idRef "c3".
				String oldValue = getValue();
				super.setValue(newValue);
				newValue = getValue();
				if (!oldValue.equals(newValue)) {
					this.impliedTrue = newValue.startsWith("IFNULLTRUE(") && newValue.endsWith(")");
					this.impliedFalse = newValue.startsWith("IFNULLFALSE(") && newValue.endsWith(")");
					idRef = newValue;
					if (this.impliedTrue || this.impliedFalse) {
						int iBegin = newValue.indexOf("(") + 1;
						int iEnd = newValue.length() - 1;
						if (iBegin <= iEnd)
							idRef = newValue.substring(iBegin, iEnd);
						else
							idRef = "";
					}
					changed();
				}
				updateControls();
			}

			/**
			 * Sets the combo, the checkbox and the radios from the parsed state; the radios are
			 * enabled only while a wrapper is present, and the finally block clears the guard even
			 * if a widget call fails.
			 */
			private void updateControls() {
				selecting = true;
				try {
					selectIdRefInCombo(getIdRef());
					boolean impliedSelected = impliedTrue || impliedFalse;
					impliedBtn.setSelection(impliedSelected);
					trueBtn.setEnabled(impliedSelected);
					trueBtn.setSelection(impliedTrue);
					falseBtn.setEnabled(impliedSelected);
					falseBtn.setSelection(impliedFalse);
				} finally {
					selecting = false;
				}
			}

			@Override
			protected void updateTextLabel() {
				// do nothing
			}

			@Override
			public String getLabel() {
				return getMessageContribution();
			}

			@Override
			protected Control getEditorControl() {
				return combo;
			}

			@Override
			protected int getValidationMessageType() {
				String id = getIdRef();
				if ((impliedTrue || impliedFalse) && id.equals(""))
					return IMessageProvider.ERROR;
				if (SelectionExpressionHelper.isValidConditionIdRef(selector, id))
					return IMessageProvider.NONE;
				else
					return IMessageProvider.ERROR;
			}

			private String getIdRef() {
				// A null or empty idRef becomes "" before trimming.
				return StringUtils.defaultIfEmpty(idRef, "").trim();
			}

			@Override
			public String getMessageContribution() {
				String condId = getIdRef();
				IMFElement condition = selector.getElementById(condId);
				String coreMsg = condId;
				if (condition != null)
					coreMsg = getIdLabelFromCondition(condition);
				return (impliedTrue ? "IFNULLTRUE(" : impliedFalse ? "IFNULLFALSE(" : "") + coreMsg + (impliedTrue || impliedFalse ? ")" : "");
			}

		}

	}

	/**
	 * Passes the second element of the static info pair to the figure factory to produce the
	 * expanded condition text.
	 */
	private static final String getIdLabelFromCondition(IMFElement condition) {
		return SubUnitFigureFactory.getExpandedCondition(condition,
				SelectorExpressionHelper.retrieveStaticInfos(condition, WebMLElementLabelProvider.INSTANCE).second);
	}

	/**
	 * Builds the expression stored on the selector itself: its key, attribute and
	 * relationship-role conditions in document order, joined by OR only when booleanOperator is
	 * exactly "or", otherwise by AND. Conditions marked implied are wrapped as IFNULLFALSE under
	 * OR and as IFNULLTRUE under AND. Operators go only between conditions, so n conditions give
	 * 2n-1 tokens and none give an empty list; e.g. ids a and b with b implied and no operator
	 * give (a, La), (AND, AND), (IFNULLTRUE(b), IFNULLTRUE(Lb)).
	 */
	public static final List<Pair<String, String>> getResultAsToken(IMFElement selector) {
		List<Pair<String, String>> temp = new ArrayList<Pair<String, String>>();

		boolean boolOpOr = "or".equals(selector.valueOf("@booleanOperator"));
		String op = (boolOpOr ? "OR" : "AND");
		for (Iterator<IMFElement> i = selector.selectElements(
				"KeyCondition | AttributesCondition | RelationshipRoleCondition").iterator(); i.hasNext();) {
			IMFElement condition = i.next();
			String idValue = condition.valueOf("@id");
			String idLabel = getIdLabelFromCondition(condition);
			String value = idValue;
			String label = idLabel;
			String impliedText = null;
			if ("true".equals(condition.valueOf("@implied"))) {
				if (boolOpOr)
					impliedText = "IFNULLFALSE(";
				else
					impliedText = "IFNULLTRUE(";
			}
			if (impliedText != null) {
				value = impliedText + idValue + ")";
				label = impliedText + idLabel + ")";
			}
			Pair<String, String> p = new Pair<String, String>(value, label);

			temp.add(p);
			// Adds an operator only when another condition follows, so the list never ends with
			// one.
			if (i.hasNext()) {
				temp.add(new Pair<String, String>(op, op));
			}

		}
		return temp;
	}

	/**
	 * Splits the input with the helper's tokenizer; when an IFNULLTRUE( or IFNULLFALSE( token is
	 * followed by an id and ")", the three merge into one token that keeps the bare id. E.g.
	 * "IFNULLTRUE(", "c2", ")", "AND", "c3" give the tokens IFNULLTRUE(c2), AND and c3.
	 */
	private static class SelectionExpressionTokenExpFactory implements ExpressionEditorDesktop.TokenExpFactory {

		public List<ExpressionEditorDesktop.ITokenExpInfo> getExpressionList(String inputValue, Pair[] inputOps, String[] opLabels, String[] opValues) {
			List<ExpressionEditorDesktop.ITokenExpInfo> list = new ArrayList<ExpressionEditorDesktop.ITokenExpInfo>();
			String[] ss = SelectionExpressionHelper.tokenize(inputValue);
			ExpressionEditorDesktop.ITokenExpInfo t;
			for (int i = 0; i < ss.length; i++) {
				String s0 = ss[i];
				boolean impliedTrue = "IFNULLTRUE(".equals(s0);
				boolean impliedFalse = "IFNULLFALSE(".equals(s0);

				// The bound i < length - 2 keeps i + 2 inside the array; a wrapper without its id
				// and ")" falls through and becomes an ordinary token.
				if ((impliedTrue || impliedFalse) && i < ss.length - 2 && ")".equals(ss[i + 2])) {
					String s1 = ss[i + 1];
					String value = s0 + s1 + ss[i + 2];
					t = new STokenExpInfo(value, opLabels, opValues, s1, impliedTrue, impliedFalse);
					list.add(t);
					// Together with the loop increment, these skip the id and ")" already merged
					// into this token.
					i++;
					i++;
				} else {
					t = new STokenExpInfo(s0, opLabels, opValues);
					list.add(t);
				}
			}
			return list;
		}

		/**
		 * No placeholder token is offered for an empty expression.
		 */
		public ExpressionEditorDesktop.ITokenExpInfo getEmptyTokenExpInfo(String[] opLabels, String[] opValues) {
			return null;
		}

		/**
		 * Carries the parsed IFNULL flags and bare id along with the token's value.
		 */
		private static class STokenExpInfo extends DefaultTokenExpInfo {
			private boolean impliedTrue;
			private boolean impliedFalse;
			private String idRef;

			public STokenExpInfo(String value, String[] opLabels, String[] opValues) {
				this(value, opLabels, opValues, value, false, false);
			}

			public STokenExpInfo(String value, String[] opLabels, String[] opValues, String idRef, boolean impliedTrue, boolean impliedFalse) {
				super(value, opLabels, opValues);
				this.impliedTrue = impliedTrue;
				this.impliedFalse = impliedFalse;
				// A null or empty idRef becomes "" before trimming.
				idRef = StringUtils.defaultIfEmpty(idRef, "").trim();
				// only operand tokens keep their id reference
				if (this.getType() == 0)
					this.idRef = idRef;
				else
					this.idRef = "";
			}

			public final boolean isImpliedFalse() {
				return impliedFalse;
			}

			public final boolean isImpliedTrue() {
				return impliedTrue;
			}

			public final String getIdRef() {
				return idRef;
			}

		}

	}

	/**
	 * Operator labels and values are the same strings, AND and OR.
	 */
	private static final ExpressionItemDescriptor EXPRESSION_ITEM_DESCRIPTOR = new ExpressionItemDescriptor("Condition", new Pair(
			new String[] { "AND", "OR" }, new String[] { "AND".toUpperCase(), "OR".toUpperCase() }), null);

	/**
	 * The label may already be disposed when an item reports a change after the dialog area is
	 * gone, so the call is then ignored; zero or several selected items clear the text.
	 */
	public void selectionChanged(List<AbstractEditorItem> currentSelection) {
		if (label == null || label.isDisposed())
			return;
		String msg = "";
		if (currentSelection != null && currentSelection.size() == 1) {
			AbstractEditorItem item = currentSelection.get(0);
			msg = item.getMessageContribution();
		}
		label.setText(msg);

	}

}
