/*
 * A resizable dialog builds one condition of the form "aggregate(first operand) comparator second
 * operand". The second operand is either a second tree element, optionally aggregated, or a quoted
 * constant. A PreviewCondition holds each part as a value and a display label. The trees,
 * aggregate combos, comparator radio buttons and constant field each write their part into it,
 * then refresh the preview text and the dialog status. The first element and its aggregate decide
 * which comparators are enabled, and the comparator decides whether the second tree and constant
 * field are usable. The incoming condition string is parsed once to preselect all controls, and
 * computeResult turns the final state into a value/label pair.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager.COMPARATOR_CODES;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.DerivationQueryParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Utility class to manage the dialog for editing condition item.<br>
 * The dialog asks for three information:
 * <ul>
 * <li>First element aggregate function and value (optional).</li>
 * <li>Comparison operation between the chosen element and the right operand (one among different symbols).</li>
 * <li>Second element aggregate function and value (optional), or a constant value.</li>
 * </ul>
 * 
 */
public class EditConditionItemDialog extends AbstractEditItemDialog {
	private static final boolean DEBUG = false;
	/**
	 * Live state of the condition being edited: every event handler writes into it,
	 * updatePreviewText reads it, and isValid depends on its isReady.
	 */
	private PreviewCondition prevCond = new PreviewCondition();

	private Text previewText;
	private Text resultText;
	private Text firstKeyAliasText;
	private Text secondKeyAliasText;

	/**
	 * Keyed by comparator code. Only codes passed to createComparatorRadioButton, other than NONE,
	 * get an entry, so lookups for any other code return null and callers skip them.
	 */
	private Map<Integer, Button> comparatorRadioBtMap = new HashMap<Integer, Button>();
	/**
	 * Last set of codes applied to the radio buttons. It stays null until the first update, so the
	 * first call to updateComparatorRadioButtons always rebuilds the buttons.
	 */
	private int[] currentComparatorItems = null;
	/**
	 * Code last passed to comparatorChanged, including the 0 used during a reset.
	 * updateComparatorRadioButtons uses it to keep the user's choice when the available set
	 * changes.
	 */
	private int selectedComparatorItem;

	private Combo firstAggregateCombo;
	private Combo secondAggregateCombo;

	private Button defineAliasButton;
	private Text constantField;

	private TreeViewer firstTreeViewer;
	private TreeViewer secondTreeViewer;

	/**
	 * Tree inputs for the two operand trees, built from the shared manager with true for the first
	 * operand and false for the second.
	 */
	private DerivationTreeManager.AbstractRootTreeNode firstRootTreeNode, secondRootTreeNode;
	private String condition;
	private DerivationTreeManager treeMgr;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 *            The parent shell
	 * @param condition
	 *            The initial value for the condition item.
	 */
	public EditConditionItemDialog(Shell parentShell, Object manager, String condition) {
		// The cast below needs manager to be a DerivationTreeManager, and any other type throws
		// ClassCastException. A null condition is stored as an empty string, so later code can
		// call equals on it. The manager is reset before both root nodes are created from it.
		super(parentShell, manager, "Edit Condition Expression"); //$NON-NLS-1$

		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.condition = (condition != null) ? condition : ""; //$NON-NLS-1$
		this.treeMgr = (DerivationTreeManager) manager;
		treeMgr.reset();
		firstRootTreeNode = treeMgr.createConditionRootTreeNode(true);
		secondRootTreeNode = treeMgr.createConditionRootTreeNode(false);
	}

	/**
	 * Initializes controls with the initial value received from constructor.
	 */
	private void initControls() {
		// Needs the trees, combos and buttons to exist, so it runs only after createDialogArea,
		// through resetWidgets. The parsed array has five slots: first aggregate, first element,
		// comparator, second aggregate, and second element or constant with its quotes already
		// stripped. prevCond is filled only through the event handlers called below, not from this
		// temporary parse.
		String[] res = new PreviewCondition(condition, treeMgr.getEntryElement(), treeMgr.getAliasMap()).toRes();
		String constantValue = ""; //$NON-NLS-1$

		DerivationTreeManager.selectTreeNode(firstTreeViewer, res[1]);
		// If the fifth slot matches no node in the second tree, it is taken as a constant. For
		// example, a right side of 'abc' was stripped to abc by the parser, is not found as a
		// node, and goes to the constant field.
		boolean found = DerivationTreeManager.selectTreeNode(secondTreeViewer, res[4]);
		if (!found) {
			constantValue = res[4];
		}
		// Tree selections are pushed first because they can replace the aggregate combo items.
		// Selecting an aggregate before that would be lost when setItems clears the combo.
		refreshTreeSelection();

		DerivationTreeManager.selectAggregateValue(firstAggregateCombo, res[0]);
		aggregateComboChanged(firstAggregateCombo, true);

		DerivationTreeManager.selectAggregateValue(secondAggregateCombo, res[3]);
		aggregateComboChanged(secondAggregateCombo, false);

		// The comparator is selected after the aggregates because the first aggregate change can
		// rebuild the comparator buttons and reset their selection.
		selectComparator(res[2]);
		// The constant is set last: the tree refresh above runs updateConstantField(true), which
		// empties the field, so setting it earlier would be wiped out.
		if (!constantValue.equals("")) { //$NON-NLS-1$
			selectConstantValue(constantValue);
			constantFieldChanged();
		}
	}

	/**
	 * Creates the dialog area of the contained components.
	 * 
	 * @param parent
	 *            the widget that is parent to every new dialog components
	 * @return the dialog area created, initialized and contained into the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		// create area
		Composite selComponent = createSelectionComponent(area);
		// set grid layout
		GridData gridData = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gridData);

		return area;
	}

	/**
	 * The listener reacts only when its button becomes selected. SWT also sends a selection event
	 * to the radio button that is being deselected, which must not change the comparator.
	 */
	private void createComparatorRadioButton(Composite parent, final int code) {
		// NONE is a separator, not a comparator. It gets no button, so comparatorRadioBtMap
		// never has the key NONE.
		if (code == COMPARATOR_CODES.NONE) {
			Label label = DialogUtils.createSeparator(parent, SWT.NONE);
			label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			return;
		}
		// COMPARATOR_LABELS is indexed by the code, so every code passed here other than NONE must
		// be a valid index into it.
		final Button radioBnt = DialogUtils.createRadioButton(parent, DerivationTreeManager.COMPARATOR_LABELS[code]);
		radioBnt.setSelection(false);
		radioBnt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		radioBnt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radioBnt.getSelection()) {
					comparatorChanged(code);
				}
			}
		});
		comparatorRadioBtMap.put(code, radioBnt);
	}

	/**
	 * Builds a two-column row with no margins. DialogUtils fills it with a label and its field, as
	 * for "Aggregate:", "Constant:" and the alias button.
	 */
	private Composite createTempComposite(Composite parent) {
		Composite tempComp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 20;
		tempComp.setLayout(layout);
		tempComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return tempComp;
	}

	/**
	 * Creates the composite that contains the components used to choose the expression.
	 * 
	 * @param parent
	 *            the widget that is parent to every new dialog components
	 * @return the composite created, initialized and contained into the dialog.
	 */
	private Composite createSelectionComponent(Composite parent) {

		// create main composite
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		// Seven equal columns: the preview spans all 7, each operand group spans 3, and the
		// comparator group takes the middle one by default.
		GridLayout gridLayout = new GridLayout(7, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		GridData gridData = null;

		// preview container
		Group previewGroup = DialogUtils.createGroup(composite, "Preview", SWT.NONE); //$NON-NLS-1$
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 7;
		previewGroup.setLayoutData(gridData);
		previewGroup.setLayout(new GridLayout());

		// previewContainer
		previewText = DialogUtils.createTextArea(previewGroup, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CENTER);
		previewText.setLayoutData(new GridData(GridData.FILL_BOTH));
		previewText.setEditable(false);
		previewText.setEnabled(true);

		// first operand container
		Group firstOpGroup = DialogUtils.createGroup(composite, "First operand", SWT.NONE); //$NON-NLS-1$
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 3;
		firstOpGroup.setLayoutData(gridData);
		firstOpGroup.setLayout(new GridLayout(1, true));

		// first combo box
		firstAggregateCombo = DialogUtils.createComboField(createTempComposite(firstOpGroup), "Aggregate:", //$NON-NLS-1$
			DerivationTreeManager.getAvailableAggregateItems(null));
		// A user choice in the first combo can change which comparators are enabled, through
		// aggregateComboChanged.
		firstAggregateCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				aggregateComboChanged(firstAggregateCombo, true);
			}
		});

		// first tree (element chooser)
		firstTreeViewer = new TreeViewer(firstOpGroup, SWT.SINGLE | SWT.BORDER);
		firstTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		firstTreeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(firstTreeViewer);
				firstTreeSelectionChanged(selectedTreeNode);
			}
		});
		// Both trees use the same manager's providers, so alias changes made through treeMgr show
		// up in both.
		treeMgr.setTreeViewerProviders(firstTreeViewer);
		firstTreeViewer.setInput(firstRootTreeNode);

		// Validates the alias typed in the alias input dialog
		final IInputValidator aliasValidator = new IInputValidator() {
			public String isValid(String newText) {
				if (newText == null || newText.equals("")) { //$NON-NLS-1$
					return null;
				}
				Collection<String> col = treeMgr.getUsedAlias();
				Set<String> aliasSet = new HashSet<String>();
				if (col != null) {
					aliasSet.addAll(col);
				}
				for (int i = 0; i < DerivationTreeManager.RESERVED_ALIAS.length; i++) {
					aliasSet.add(DerivationTreeManager.RESERVED_ALIAS[i]);
				}
				if (aliasSet.contains(newText)) {
					return "Alias already used."; //$NON-NLS-1$
				}
				for (int i = 0; i < newText.length(); i++) {
					char ch = newText.charAt(i);
					if (!Character.isLetterOrDigit(ch) && ch != '_') {
						return "Can only contain letter, digit or '_' character."; //$NON-NLS-1$
					}
				}
				return null;
			}
		};

		// define alias button
		defineAliasButton = DialogUtils.createButton(createTempComposite(firstOpGroup), "  Define Alias  "); //$NON-NLS-1$
		defineAliasButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL
			| GridData.GRAB_VERTICAL));
		defineAliasButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(firstTreeViewer);
				if (selectedTreeNode == null) {
					return;
				}
				if (!selectedTreeNode.canDefineAlias()) {
					return;
				}
				String label = selectedTreeNode.getLabel();
				String oldAliasValue = StringUtils.defaultIfEmpty(treeMgr.getAliasFor(selectedTreeNode), ""); //$NON-NLS-1$
				InputDialog inputDialog = new InputDialog(defineAliasButton.getShell(), "Set Alias", //$NON-NLS-1$
					"Choose a new alias for " + label + ".\nWrite an empty string to remove the alias.", oldAliasValue, //$NON-NLS-1$ //$NON-NLS-2$
					aliasValidator);
				if (inputDialog.open() == InputDialog.OK) {
					String newAliasValue = inputDialog.getValue();
					// An unchanged value returns early, which skips the relabelling and tree
					// refreshes below.
					if (oldAliasValue.equals(newAliasValue)) {
						return;
					}
					treeMgr.setAliasFor(selectedTreeNode, newAliasValue);
					// Every node sharing the key alias may appear in either tree, and isFirstOp
					// picks the viewer that shows it, so all copies get the new label.
					List<DerivationTreeManager.TreeNode> list = treeMgr.getTreeNodesFor(selectedTreeNode.getKeyAlias());
					for (DerivationTreeManager.TreeNode node : list) {
						if (node.isFirstOp()) {
							firstTreeViewer.update(node, null);
						} else {
							secondTreeViewer.update(node, null);
						}
					}
					//Refreshes Alias Groups TreeNodes
					DerivationTreeManager.TreeNode nodeToRefresh;
					// The alias group nodes cache their children. Resetting them and refreshing
					// the viewer makes each group list the aliases as they now stand.
					nodeToRefresh = firstRootTreeNode.getAliasGroupTreeNode();
					if (nodeToRefresh != null) {
						nodeToRefresh.resetChildren();
						firstTreeViewer.refresh(nodeToRefresh);
					}
					nodeToRefresh = secondRootTreeNode.getAliasGroupTreeNode();
					if (nodeToRefresh != null) {
						nodeToRefresh.resetChildren();
						secondTreeViewer.refresh(nodeToRefresh);
					}
					// Re-reads both selections so the preview picks up the new labels. This goes
					// through secondTreeSelectionChanged, which also empties the constant field.
					refreshTreeSelection();
				}
			}
		});

		// comparator container
		Group comparatorGroup = DialogUtils.createGroup(composite, "Comparator", SWT.NONE); //$NON-NLS-1$
		gridData = new GridData(GridData.FILL_BOTH);
		comparatorGroup.setLayoutData(gridData);
		comparatorGroup.setLayout(new GridLayout());

		// NONE adds a separator
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.EQUAL);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.NOT_EQUAL);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.LESS);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.LESS_OR_EQUAL);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.GREATER);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.GREATER_OR_EQUAL);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.NONE);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.IS_NULL);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.IS_NOT_NULL);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.NONE);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.CONTAINS);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.BEGINS_WITH);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.ENDS_WITH);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.NONE);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.IS_TRUE);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.IS_FALSE);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.NONE);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.IN);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.NOT_IN);
		createComparatorRadioButton(comparatorGroup, COMPARATOR_CODES.IS_A);

		// second operand container
		Group secondOpGroup = DialogUtils.createGroup(composite, "Second operand", SWT.NONE); //$NON-NLS-1$
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 3;
		secondOpGroup.setLayoutData(gridData);
		secondOpGroup.setLayout(new GridLayout(1, true));

		// second combo box
		secondAggregateCombo = DialogUtils.createComboField(createTempComposite(secondOpGroup), "Aggregate:", //$NON-NLS-1$
			DerivationTreeManager.getAvailableAggregateItems(null));
		secondAggregateCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				aggregateComboChanged(secondAggregateCombo, false);
			}
		});

		// second tree (element chooser)
		secondTreeViewer = new TreeViewer(secondOpGroup, SWT.SINGLE | SWT.BORDER);
		secondTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		secondTreeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(secondTreeViewer);
				secondTreeSelectionChanged(selectedTreeNode);
			}
		});
		treeMgr.setTreeViewerProviders(secondTreeViewer);
		secondTreeViewer.setInput(secondRootTreeNode);

		// constant value
		constantField = DialogUtils.createStringField(createTempComposite(secondOpGroup), "Constant:"); //$NON-NLS-1$
		constantField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				constantFieldChanged();
			}
		});

		// register the help system at this level of the dialog
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + this.getClass().getSimpleName());

		return composite;
	}

	/**
	 * loads ui components status with existing data
	 */
	@Override
	public void resetWidgets() {
		// Computing the result right after initialization makes the selection result reflect the
		// parsed condition even if the user changes nothing.
		initControls();
		computeResult();
	}

	/**
	 * Overrides the isValid in {@link AbstractEditItemDialog} to ensure that state selection is valid.
	 */
	@Override
	public boolean isValid() {
		// Valid only when the preview has a first element, a comparator and, for a binary
		// comparator, a second element or a constant.
		if (prevCond != null && prevCond.isReady()) {
			return true;
		}
		return false;
	}

	// UPDATE
	private void updateSecondTreeViewer() {
		// The second operand is disabled when the comparator is unary, which includes no
		// comparator at all. It is also disabled when the first element is an attribute whose
		// @type matches the password or blob type name, ignoring case.
		DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(firstTreeViewer);
		IWebMLElement elem = null;
		if (selectedTreeNode != null) {
			elem = selectedTreeNode.getElement();
		}
		boolean secondTreeEnabled = !prevCond.isUnaryComparator();

		if (secondTreeEnabled && elem instanceof IAttribute) {
			IAttribute attr = (IAttribute) elem;
			String type = attr.valueOf("@type"); //$NON-NLS-1$
			if (DataModelHelper.AttributeType.PASSWORD.getName().equalsIgnoreCase(type)
				|| DataModelHelper.AttributeType.BLOB.getName().equalsIgnoreCase(type)) {
				secondTreeEnabled = false;
			}
		}
		secondTreeViewer.getTree().setEnabled(secondTreeEnabled);
		if (!secondTreeEnabled) {
			// Reset second Tree Viewer and constant field
			secondTreeSelectionChanged(null);
		} else {
			// Keeps any typed constant and only re-syncs the field's enabled state and its value
			// in prevCond.
			updateConstantField(false);
		}
	}

	private void updatePreviewText() {
		prevCond.getResult();
		String label = prevCond.getResultAsLabel();
		// The status uses an empty message: OK when the condition is ready and ERROR otherwise,
		// which updateStatus in the base dialog receives.
		IStatus status = new Status(prevCond.isReady() ? IStatus.OK : IStatus.ERROR, "com.cyderex.ide.ui", 0, "", null); //$NON-NLS-1$ //$NON-NLS-2$
		updateStatus(status);
		previewText.setText(label);
		// The preview's parent is the Preview group and its grandparent is the main composite, so
		// relaying out the grandparent resizes the group to fit the new text.
		previewText.getParent().getParent().layout();
	}

	private void updateComparatorRadioButtons(IWebMLElement selectedElement, String aggregateValue) {
		// ArrayUtils.isEquals compares the contents, so an unchanged set leaves the buttons and
		// selection alone. Otherwise every button is cleared and the comparator is reset to code
		// 0, which skips updateSecondTreeViewer. The available buttons are then re-enabled.
		final int[] availableComparatorItems = DerivationTreeManager.getAvailableComparatorItems(selectedElement, aggregateValue);
		if (currentComparatorItems != null && availableComparatorItems != null
			&& ArrayUtils.isEquals(currentComparatorItems, availableComparatorItems)) {
			return;
		}
		currentComparatorItems = availableComparatorItems;
		for (Button button : comparatorRadioBtMap.values()) {
			button.setEnabled(false);
			button.setSelection(false);
		}
		final int oldSelectedComparatorItem = selectedComparatorItem;
		int newSelectedComparatorItem = -1;
		comparatorChanged(0);
		// The previous choice is kept if it is still available. Otherwise the first code of the
		// array is chosen, but only if that code has a button. For example, with {3,5} available,
		// an old 5 stays selected and an old 9 becomes 3.
		if (ArrayUtils.contains(availableComparatorItems, oldSelectedComparatorItem)) {
			newSelectedComparatorItem = oldSelectedComparatorItem;
		}
		for (int i = 0; i < availableComparatorItems.length; i++) {
			int comparatorCode = availableComparatorItems[i];
			final Button button = comparatorRadioBtMap.get(comparatorCode);
			if (button != null) {
				button.setEnabled(true);
				if (i == 0 && newSelectedComparatorItem < 0) {
					newSelectedComparatorItem = comparatorCode;
				}
				if (newSelectedComparatorItem == comparatorCode) {
					button.setSelection(true);
					comparatorChanged(comparatorCode);
				}
			}
		}
	}

	private void updateDefineAliasButton(boolean enabled) {
		defineAliasButton.setEnabled(enabled);
	}

	/**
	 * Acts only when the item list differs. setItems replaces the items and clears the selection,
	 * so aggregateComboChanged re-reads the now-empty choice into prevCond. The combo is disabled
	 * when there are no items.
	 */
	private void updateAggregateCombo(IWebMLElement selectedElement, Combo combo, boolean isFirst) {
		String[] oldItems = combo.getItems();
		String[] newItems = DerivationTreeManager.getAvailableAggregateItems(selectedElement);
		if (ArrayUtils.isEquals(oldItems, newItems)) {
			return;
		}
		combo.setItems(newItems);
		combo.setEnabled(newItems != null && newItems.length > 0);
		aggregateComboChanged(combo, isFirst);
	}

	/**
	 * Mirrors the second tree's enabled state. The text is cleared on request or when the field is
	 * disabled, and the current text is always pushed into prevCond.
	 */
	private void updateConstantField(boolean resetConstantField) {
		boolean enabled = secondTreeViewer.getTree().isEnabled();
		constantField.setEditable(enabled);
		constantField.setEnabled(enabled);
		if (resetConstantField || !enabled) {
			constantField.setText(""); //$NON-NLS-1$
		}
		constantFieldChanged();
	}

	/**
	 * The button map is keyed by code, and codes are indices into COMPARATOR_VALUES, so looping
	 * over the indices visits every button. An unknown comparator string selects no button and
	 * leaves prevCond's comparator unchanged.
	 */
	private void selectComparator(String comparator) {
		int code = -1;
		for (int i = 0; i < DerivationTreeManager.COMPARATOR_VALUES.length; i++) {
			final Button button = comparatorRadioBtMap.get(i);
			if (button != null) {
				if (DerivationTreeManager.COMPARATOR_VALUES[i].equals(comparator)) {
					code = i;
					button.setSelection(true);
				} else {
					button.setSelection(false);
				}
			}
		}
		if (code >= 0) {
			comparatorChanged(code);
		}
	}

	private void selectConstantValue(String constantValue) {
		constantField.setText(constantValue);
	}

	/**
	 * Pushes both trees' current selections through the normal event handlers, so combos,
	 * comparators and preview are all recomputed.
	 */
	private void refreshTreeSelection() {
		firstTreeSelectionChanged(DerivationTreeManager.getSelectedTreeNode(firstTreeViewer));
		secondTreeSelectionChanged(DerivationTreeManager.getSelectedTreeNode(secondTreeViewer));
	}

	// EVENTS
	private void firstTreeSelectionChanged(DerivationTreeManager.TreeNode selectedTreeNode) {
		String value = ""; //$NON-NLS-1$
		String label = ""; //$NON-NLS-1$
		IWebMLElement elem = null;
		if (selectedTreeNode != null) {
			value = selectedTreeNode.getValue();
			label = selectedTreeNode.getLabel();
			elem = selectedTreeNode.getElement();
		}
		prevCond.setFirstElementValue(value, label);
		updateAggregateCombo(elem, firstAggregateCombo, true);
		updateComparatorRadioButtons(elem, DerivationTreeManager.getAggregateChosenItem(firstAggregateCombo)[0]);
		updateDefineAliasButton(selectedTreeNode != null && selectedTreeNode.canDefineAlias());
		updatePreviewText();
	}

	/**
	 * Picking a second element clears the constant field, so the dialog keeps only one of the two.
	 * When both are set, getResult prefers the constant.
	 */
	private void secondTreeSelectionChanged(DerivationTreeManager.TreeNode selectedTreeNode) {
		String value = ""; //$NON-NLS-1$
		String label = ""; //$NON-NLS-1$
		IWebMLElement elem = null;
		if (selectedTreeNode != null) {
			value = selectedTreeNode.getValue();
			label = selectedTreeNode.getLabel();
			elem = selectedTreeNode.getElement();
		}
		prevCond.setSecondElementValue(value, label);
		updateAggregateCombo(elem, secondAggregateCombo, false);
		updateConstantField(true);
		updatePreviewText();
	}

	/**
	 * getAggregateChosenItem returns the value in slot 0 and the label in slot 1. Only the first
	 * operand's aggregate affects the comparators, and that update is skipped while no first
	 * element is selected.
	 */
	private void aggregateComboChanged(Combo combo, boolean isFirst) {
		String[] chosen = DerivationTreeManager.getAggregateChosenItem(combo);
		String value = chosen[0];
		String label = chosen[1];
		if (isFirst) {
			prevCond.setFirstAggregateValue(value, label);
		} else {
			prevCond.setSecondAggregateValue(value, label);
		}
		if (isFirst) {
			// Update the available comparators for the selected first element
			// and the chosen aggregate
			DerivationTreeManager.TreeNode treeNode = DerivationTreeManager.getSelectedTreeNode(firstTreeViewer);
			IWebMLElement elem = treeNode != null ? treeNode.getElement() : null;
			if (elem != null) {
				updateComparatorRadioButtons(elem, DerivationTreeManager.getAggregateChosenItem(firstAggregateCombo)[0]);
			}
		}
		updatePreviewText();
	}

	/**
	 * Called on every key release, so the preview and status follow each keystroke.
	 */
	private void constantFieldChanged() {
		prevCond.setConstantValue(constantField.getText());
		updatePreviewText();
	}

	/**
	 * Codes outside COMPARATOR_VALUES fall back to index 0. Code 0 never updates the second tree,
	 * which lets updateComparatorRadioButtons reset the comparator without clearing the second
	 * operand.
	 */
	private void comparatorChanged(int newComparatorCode) {
		selectedComparatorItem = newComparatorCode;
		String comparatorValue = DerivationTreeManager.COMPARATOR_VALUES[0];
		String comparatorLabel = DerivationTreeManager.COMPARATOR_LABELS[0];
		if (newComparatorCode >= 0 && newComparatorCode < DerivationTreeManager.COMPARATOR_VALUES.length) {
			comparatorValue = DerivationTreeManager.COMPARATOR_VALUES[newComparatorCode];
			comparatorLabel = DerivationTreeManager.COMPARATOR_LABELS[newComparatorCode];
		}
		prevCond.setComparatorValue(comparatorValue, comparatorLabel);
		if (newComparatorCode != 0) {
			updateSecondTreeViewer();
		}
		updatePreviewText();
	}

	/**
	 * Computes the result value using the current selection
	 */
	@Override
	protected void computeResult() {
		// Re-reads the constant field so the result uses its current text even if no key release
		// followed the last change. The result array holds the value first and the label second.
		prevCond.setConstantValue(constantField.getText());
		String value = prevCond.getResult();
		String label = prevCond.getResultAsLabel();
		setSelectionResult(new Object[] { value, label });
	}

	/**
	 * Stores each part of the condition twice: values build the condition string and labels build
	 * the preview. The constant serves as both. All fields start as empty strings, so the equals
	 * checks work before anything is set.
	 */
	private static class PreviewCondition {
		String firstAggregateValue = ""; //$NON-NLS-1$
		String firstElementValue = ""; //$NON-NLS-1$
		String comparatorValue = ""; //$NON-NLS-1$
		String secondAggregateValue = ""; //$NON-NLS-1$
		String secondElementValue = ""; //$NON-NLS-1$
		String constantValue = ""; //$NON-NLS-1$
		String firstAggregateLabel = ""; //$NON-NLS-1$
		String firstElementLabel = ""; //$NON-NLS-1$
		String comparatorLabel = ""; //$NON-NLS-1$
		String secondAggregateLabel = ""; //$NON-NLS-1$
		String secondElementLabel = ""; //$NON-NLS-1$

		/**
		 * Filled only by the parsing constructor, and null after the no-argument one.
		 */
		String res[] = null;

		/**
		 * Parse a String of format "firstAggregateValue(firstElementValue) comparatorValue secondAggregateValue(secondElementValue)"
		 * 
		 * @param condition
		 *            the condition to parse
		 */
		public PreviewCondition(final String condition, final IWebMLElement entryElement, final Map<String, String> aliasMap) {
			// A parse failure is logged and replaced by five empty strings. Each part is stored
			// only when a label is found for it: aggregates and comparators through table lookups,
			// elements through getElementLabel.
			super();
			if (condition == null) {
				return;
			}
			try {
				this.res = DerivationQueryParser.parseCondition(condition);
			} catch (Throwable ex) {
				WRUIStartupPlugin.logException(ex, "Could not parse the following condition '" + condition + "'", //$NON-NLS-1$ //$NON-NLS-2$
					"com.cyderex.ide.ui"); //$NON-NLS-1$
				res = new String[] { "", "", "", "", "" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			String s;
			s = getAggregateLabel(res[0]);
			if (s != null) {
				setFirstAggregateValue(res[0], s);
			}
			s = getElementLabel(res[1], entryElement, aliasMap);
			if (s != null) {
				setFirstElementValue(res[1], s);
			}
			s = getComparatorLabel(res[2]);
			if (s != null) {
				setComparatorValue(res[2], s);
			}
			s = getAggregateLabel(res[3]);
			if (s != null) {
				setSecondAggregateValue(res[3], s);
			}
			s = getElementLabel(res[4], entryElement, aliasMap);
			if (s != null) {
				setSecondElementValue(res[4], s);
			} else {
				if (res[4] != null) {
					String constant = res[4];
					if (constant.equals("''")) { //$NON-NLS-1$
						constant = ""; //$NON-NLS-1$
					}
					if (constant.startsWith("'")) { //$NON-NLS-1$
						constant = constant.substring(1);
					}
					if (constant.endsWith("'")) { //$NON-NLS-1$
						constant = constant.substring(0, constant.length() - 1);
					}
					res[4] = constant;
					setConstantValue(constant);
				}
			}
		}

		public String[] toRes() {
			return res;
		}

		/**
		 * Returns null, which makes the caller treat the value as a constant, unless the text
		 * starts with a reserved alias or an alias-map value. The test is a raw prefix test, not a
		 * token test. The value is split on '.', and empty tokens are skipped by StringTokenizer.
		 */
		private String getElementLabel(String value, final IWebMLElement entryElement, final Map<String, String> aliasMap) {
			if (value == null) {
				return null;
			}
			List<String> validStarting = new ArrayList<String>();
			for (int i = 0; i < DerivationTreeManager.RESERVED_ALIAS.length; i++) {
				validStarting.add(DerivationTreeManager.RESERVED_ALIAS[i]);
			}
			if (aliasMap != null) {
				validStarting.addAll(aliasMap.values());
			}
			String s;
			boolean found = false;
			Iterator iter = validStarting.iterator();
			while (!found && iter.hasNext()) {
				s = (String) iter.next();
				found = (s != null) && value.startsWith(s);
			}
			if (!found) {
				return null;
			}
			StringBuffer sb = new StringBuffer();
			StringTokenizer st = new StringTokenizer(value, "."); //$NON-NLS-1$
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				String text;
				// Alias tokens are kept as written. For any other token, the part before '(' is
				// looked up as an element id and the "(...)" suffix is appended unchanged. For
				// example, R.id1(x) with R an alias and id1 found gives R, then ".", then id1's
				// label followed by "(x)". Ids that are not found stay as written.
				if (validStarting.contains(token)) {
					sb.append(token);
				} else {
					String id = token;
					String asAlias = ""; //$NON-NLS-1$
					int parenIndex = id.indexOf('(');
					if (parenIndex >= 0) {
						id = token.substring(0, parenIndex);
						asAlias = token.substring(parenIndex);
					}
					IWebMLElement elem = (IWebMLElement) entryElement.getElementById(id);
					text = (elem != null ? WebMLElementLabelProvider.INSTANCE.getText(elem) : token);
					sb.append(text + asAlias);
				}
				if (st.hasMoreTokens()) {
					sb.append("."); //$NON-NLS-1$
				}
			}
			return sb.toString();
		}

		/**
		 * Looks up the parallel value and label tables and returns the first match, or null when
		 * nothing matches, including a null value.
		 */
		private String getAggregateLabel(String value) {
			for (int i = 0; i < DerivationTreeManager.AGGREGATE_VALUES.length; i++) {
				if (DerivationTreeManager.AGGREGATE_VALUES[i].equals(value)) {
					return DerivationTreeManager.AGGREGATE_LABELS[i];
				}
			}
			return null;
		}

		private String getComparatorLabel(String value) {
			for (int i = 0; i < DerivationTreeManager.COMPARATOR_VALUES.length; i++) {
				if (DerivationTreeManager.COMPARATOR_VALUES[i].equals(value)) {
					return DerivationTreeManager.COMPARATOR_LABELS[i];
				}
			}
			return null;
		}

		public void setComparatorValue(String comparator, String comparatorLabel) {
			this.comparatorValue = comparator;
			this.comparatorLabel = comparatorLabel;
		}

		public void setConstantValue(String constant) {
			this.constantValue = constant;
		}

		public void setFirstAggregateValue(String firstAggregateValue, String firstAggregateLabel) {
			this.firstAggregateValue = firstAggregateValue;
			this.firstAggregateLabel = firstAggregateLabel;
		}

		public void setFirstElementValue(String firstElement, String firstElementLabel) {
			this.firstElementValue = firstElement;
			this.firstElementLabel = firstElementLabel;
		}

		public void setSecondAggregateValue(String secondAggregateValue, String secondAggregateLabel) {
			this.secondAggregateValue = secondAggregateValue;
			this.secondAggregateLabel = secondAggregateLabel;
		}

		public void setSecondElementValue(String secondElement, String secondElementLabel) {
			this.secondElementValue = secondElement;
			this.secondElementLabel = secondElementLabel;
		}

		public PreviewCondition() {
			super();
		}

		/**
		 * Ready needs a first element and a comparator. A binary comparator also needs a second
		 * element or a constant.
		 */
		public boolean isReady() {
			if (firstElementValue.equals("")) { //$NON-NLS-1$
				return false;
			}
			if (comparatorValue.equals("")) { //$NON-NLS-1$
				return false;
			}
			// comparators 7, 8, 15 and 16 need no second operand
			if (!DerivationTreeManager.COMPARATOR_VALUES[7].equals(comparatorValue)
				&& !DerivationTreeManager.COMPARATOR_VALUES[8].equals(comparatorValue)
				&& !DerivationTreeManager.COMPARATOR_VALUES[15].equals(comparatorValue)
				&& !DerivationTreeManager.COMPARATOR_VALUES[16].equals(comparatorValue)) {
				if (secondElementValue.equals("") && constantValue.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
			}
			return true;
		}

		/**
		 * An empty comparator counts as unary, so the second tree stays disabled until a
		 * comparator is chosen.
		 */
		public boolean isUnaryComparator() {
			if (comparatorValue.equals("")) { //$NON-NLS-1$
				return true;
			}
			if (!DerivationTreeManager.COMPARATOR_VALUES[7].equals(comparatorValue)
				&& !DerivationTreeManager.COMPARATOR_VALUES[8].equals(comparatorValue)
				&& !DerivationTreeManager.COMPARATOR_VALUES[15].equals(comparatorValue)
				&& !DerivationTreeManager.COMPARATOR_VALUES[16].equals(comparatorValue)) {
				return false;
			}
			return true;
		}

		/**
		 * The constant wins over the second element and is always wrapped in quotes. For example,
		 * aggregate A, element e, comparator C and constant 5 give "A(e) C '5'". A unary
		 * comparator with no second operand leaves a trailing space.
		 */
		public String getResult() {
			StringBuffer sb = new StringBuffer();
			if (!this.firstAggregateValue.equals("")) { //$NON-NLS-1$
				sb.append(this.firstAggregateValue + "(" + this.firstElementValue + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				sb.append(this.firstElementValue);
			}
			sb.append(" " + this.comparatorValue + " "); //$NON-NLS-1$ //$NON-NLS-2$
			if (!this.constantValue.equals("")) { //$NON-NLS-1$
				sb.append("'" + this.constantValue + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				if (!this.secondAggregateValue.equals("")) { //$NON-NLS-1$
					sb.append(this.secondAggregateValue + "(" + this.secondElementValue + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					sb.append(this.secondElementValue);
				}
			}
			return sb.toString();
		}

		/**
		 * Builds the same shape as getResult but from the labels. The constant text is shown as
		 * is, inside quotes.
		 */
		public String getResultAsLabel() {
			StringBuffer sb = new StringBuffer();
			if (!this.firstAggregateLabel.equals("")) { //$NON-NLS-1$
				sb.append(this.firstAggregateLabel + "(" + this.firstElementLabel + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				sb.append(this.firstElementLabel);
			}
			sb.append(" " + this.comparatorLabel + " "); //$NON-NLS-1$ //$NON-NLS-2$
			if (!this.constantValue.equals("")) { //$NON-NLS-1$
				sb.append("'" + this.constantValue + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				if (!this.secondAggregateLabel.equals("")) { //$NON-NLS-1$
					sb.append(this.secondAggregateLabel + "(" + this.secondElementLabel + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					sb.append(this.secondElementLabel);
				}
			}
			return sb.toString();
		}
	}
}
