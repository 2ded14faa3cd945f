/*
 * Extends the navigated derivation panel with a combo of aggregate operators placed above the
 * tree. A tree selection change refills the combo with the operators DerivationTreeManager offers
 * for the selected element, may preselect one, and then reports a value change; a combo change
 * reports a value change directly. getResult and getResultAsLabel wrap the tree's value in the
 * chosen operator. isReady requires both a selected element and an operator other than the first
 * of AGGREGATE_VALUES.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public abstract class AggregateDerivedElementComposite extends
		NavigatedDerivedElementComposite {

	/** Combo showing the aggregate operators */
	private Combo aggregateCombo;

	/**
	 * When true, a refill that leaves no operator chosen picks a non-empty item; the constructor
	 * turns it on.
	 */
	private boolean autoComboSelection;

	public AggregateDerivedElementComposite(DerivationTreeManager treeMgr, Composite parent) {
		super(treeMgr, parent);
		setAutoComboSelection(true);
	}

	protected void setAutoComboSelection(boolean autoComboSelection) {
		this.autoComboSelection = autoComboSelection;
	}

	/**
	 * Selects the tree node and the aggregate operator found in the given pre-query.
	 */
	public void initControls(String prequery) {
		prequery = StringUtils.defaultIfEmpty(prequery, "").trim();

		// Element 0 of the split is the operator and element 1 the operand, whose alias is
		// stripped before its tree node is looked up.
		String[] t = DerivationQueryParser.splitAggregateOp(prequery);

		String aggregateValue = t[0];
		String firstOp = DerivationQueryParser.removeAlias(t[1]);

		DerivationTreeManager.selectTreeNode(this.getTreeViewer(), firstOp);
		// The tree is selected first because updateCombo rebuilds the items from the selected
		// node, and setting the operator before that rebuild could lose it.
		this._treeSelectionChanged();

		DerivationTreeManager.selectAggregateValue(this.getCombo(),
				aggregateValue);
		this._comboChanged();
	}

	/**
	 * @return aggregate combo
	 */
	public Combo getCombo() {
		return aggregateCombo;
	}

	/**
	 * @param mainGroup
	 */
	protected void fillMainGroup(Group mainGroup) {
		// Starts with the items offered for no element; updateCombo replaces them once a node is
		// selected.
		this.aggregateCombo = DialogUtils.createComboField(
				createTempComposite(mainGroup),
				"Aggregate:",
				DerivationTreeManager.getAvailableAggregateItems(null));
		this.aggregateCombo.setToolTipText("Select an entity or attribute to enable aggregate operators");
		this.aggregateCombo
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(
							SelectionEvent e) {
						_comboChanged();
					}
				});
		addTreeViewer(mainGroup);
	}

	/**
	 * Set aggregate combo items according to tree selection.
	 */
	private void updateCombo() {
		final DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager
				.getSelectedTreeNode(this.getTreeViewer());
		
		String[] oldItems = this.aggregateCombo.getItems();
		
		String[] newItems = DerivationTreeManager
				.getAvailableAggregateItems(selectedTreeNode != null ? selectedTreeNode
						.getElement()
						: null);
		
		
		// When the items are unchanged, the user's current operator is kept and no value change is
		// reported.
		if(ArrayUtils.isEquals(oldItems, newItems)) {
			return;
		}
		
		this.aggregateCombo.setItems(newItems);
		
		this.aggregateCombo.setEnabled((newItems!=null && newItems.length>0));
		
		// Index 0 is the text that goes into the query (see getResult), while index 1 is only used
		// for the label.
		final String chosenItem = DerivationTreeManager.getAggregateChosenItem(aggregateCombo)[0];
		if (autoComboSelection && "".equals(chosenItem)) {
			// Selection happens only at an index above 0; for items ["", "A", "B"], index 0 is
			// skipped, index 1 ends the loop and "A" is selected.
			int firstReadyItem = 0;
			for (int i = 0; firstReadyItem <= 0 && i < newItems.length; i++) {
				if (!newItems[i].equals("")) {
					firstReadyItem = i;
				}
			}
			if (firstReadyItem > 0) {
				this.aggregateCombo.select(firstReadyItem);
			}
		}
		
		// Reached whenever the items changed, so a refill is reported even when nothing was
		// auto-selected.
		this._comboChanged();		
	}

	
	protected void _comboChanged() {
		valueChanged();
	}

	
	protected void _treeSelectionChanged() {
		this.updateCombo();
		this.valueChanged();			
	}

	/**
	 * Returns the selected value, wrapped in the chosen aggregate operator if any.
	 *
	 * @return
	 */
	public Pair<String, Object> getResult() {
		String value = super.getResult().first;
		Object extraData = super.getResult().second;
		// With operator text "X" and tree value "e.a" the value becomes "X(e.a)"; a null or empty
		// operator leaves the value unwrapped, and the extra data passes through unchanged.
		String aggregateOp = DerivationTreeManager.getAggregateChosenItem(aggregateCombo)[0];
		if (aggregateOp!=null && !aggregateOp.equals("")) {
			value = aggregateOp + "(" + value + ")";
		}
		return new Pair<String, Object>(value, extraData);
	}

	public String getResultAsLabel() {
		String label = super.getResultAsLabel();
		String aggregateOp = DerivationTreeManager.getAggregateChosenItem(aggregateCombo)[1];		
		if (aggregateOp!=null && !aggregateOp.equals("")) {
			return aggregateOp + "(" + label + ")";
		}
		return label;
	}

	/**
	 * Choosing the first of AGGREGATE_VALUES counts as not ready, so a tree node alone does not
	 * complete the page.
	 */
	protected boolean isReady() {
		final DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(this.getTreeViewer());
		final IWebMLElement elem = (selectedTreeNode != null) ? selectedTreeNode.getElement() : null;
		final String comboValue = DerivationTreeManager.getAggregateChosenItem(this.getCombo())[0];
		if (elem != null
				&& comboValue != null
				&& !comboValue.equals(DerivationTreeManager.AGGREGATE_VALUES[0])) {
			return true;
		} else {
			return false;
		}
	}

}
