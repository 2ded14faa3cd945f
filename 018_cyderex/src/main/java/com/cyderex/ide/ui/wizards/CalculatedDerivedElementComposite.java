/*
 * Extends the aggregate selection composite with a free-text Constant field that takes precedence
 * over the tree and combo choice. A non-empty constant is what getResult and getResultAsLabel
 * return. Selecting a tree node clears it, and so does choosing an aggregate other than the first
 * entry of AGGREGATE_VALUES. Each key release in the field and each selectConstant call reports
 * the change through valueChanged.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager.TreeNode;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public abstract class CalculatedDerivedElementComposite extends AggregateDerivedElementComposite {
	private Text constantField;

	public CalculatedDerivedElementComposite(DerivationTreeManager treeMgr, Composite parent) {
		super(treeMgr, parent);
	}
	
	@Override	
	protected void fillMainGroup(final Group mainGroup) {
		super.fillMainGroup(mainGroup);
		Composite subgroup = createTempComposite(mainGroup);
		constantField = DialogUtils.createStringField(subgroup, "Constant:");
		constantField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				_constantTextChanged();
			}
		});
	}
	
	/**
	 * Does nothing until fillMainGroup has created the field.
	 */
	protected final void forceConstantFieldFocus() {
		if (constantField==null) return;
		constantField.forceFocus();
	}
	
	protected final void selectConstant(String value) {
		if (constantField==null) return;
		// Null and empty input both become empty text, and empty text turns the constant override
		// off.
		constantField.setText(StringUtils.defaultIfEmpty(value, ""));
		_constantTextChanged();
	}
	
	@Override
	protected void _comboChanged() {		
		super._comboChanged();
		// If the chosen aggregate differs from the first value, the constant is cleared
		String[] s = DerivationTreeManager.getAggregateChosenItem(getCombo());
		
		updateConstantText(!s[0].equals(DerivationTreeManager.AGGREGATE_VALUES[0]));
		selectionChanged();
	}
	
	@Override
	protected void _treeSelectionChanged() {
		TreeNode treeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
		// Automatic combo selection is set before the superclass handles the selection, and is on
		// unless the selected node holds an attribute.
		setAutoComboSelection(treeNode==null || !(treeNode.getElement() instanceof IAttribute));
		super._treeSelectionChanged();
		updateConstantText(true);
	}

	
	protected void _constantTextChanged() {
		valueChanged();
	}

	/**
	 * In this class the field is only cleared when cleanup is true.
	 */
	protected void updateConstantText(boolean cleanup) {
		if (cleanup) {
			selectConstant("");
		}
	}


	/**
	 * Needs fillMainGroup to have run, since unlike the helpers above it does not check for a null
	 * field.
	 */
	public final String getConstant() {
		return constantField.getText();
	}
	
	@Override
	public Pair<String, Object> getResult() {
		String s = getConstant();
		// Any non-empty text counts, including whitespace, and it is returned as is with a null
		// second value.
		if (!s.equals("")) return new Pair<String, Object>(s, null);
		return super.getResult();
	}

	@Override
	public String getResultAsLabel() {
		String s = getConstant();
		if (!s.equals("")) return s;
		return super.getResultAsLabel();
	}



}
