/*
 * Wizard page for composing a calculated attribute expression from terms joined by arithmetic
 * operators or "||". After each edit, updateCurrentResult stores the edited text as the pre-query
 * and asks DerivationPlugin for the attribute type it yields. It passes that type on as extra data
 * and then recomputes the result.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.dialogs.EditExpressionItemDialog;
import com.cyderex.ide.ui.expressioneditor.BracketType;
import com.cyderex.ide.ui.expressioneditor.ExpressionItemDescriptor;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class CalculatedAttributeDerivedElementWizardPage extends DerivedExpressionEditorWizardPage {

	/**
	 * Positions in first and second correspond one to one; here the two lists are identical.
	 */
	public final static Pair<String[], String[]> OPERATORS =
		new Pair<String[], String[]>(new String[] {"+", "-", "*", "/", "||"},
				                     new String[] {"+", "-", "*", "/", "||"});

	public CalculatedAttributeDerivedElementWizardPage(Map<String, Object> wizardContext) {
		super("Calculated Attribute",
			  "Attribute Derivation - Step 2 - Calculated attribute: Build the calculated attribute expression using the provided buttons.",
			  wizardContext, new ExpressionItemDescriptor("Term", OPERATORS, EditExpressionItemDialog.class));
	}


	@Override
	protected String getInputValue() {
		return getPreQuery();		
	}

	@Override
	protected final void updateCurrentResult() {
		setPreQuery(getTempValue());
		String preQuery = getPreQuery();
		// The same bracket list is appended to both arrays, so ops[i] and newOps[i] stay aligned
		// by index.
		String[] ops    = (String[]) ArrayUtils.addAll((Object[]) OPERATORS.first, BracketType.Helper.ALL_BRACKETS);
		String[] newOps = (String[]) ArrayUtils.addAll((Object[]) OPERATORS.second, BracketType.Helper.ALL_BRACKETS);
		Pair[] pairs = new Pair[ops.length];
		for (int i = 0; i < ops.length; i++) {
			pairs[i] = new Pair(ops[i], newOps[i]);
		}
		String newType = null;
		try {
			IAttribute attribute = (IAttribute) getWebMLElement();
			newType = DerivationPlugin.getDerivedAttributeType(attribute, preQuery);
		} catch (DerivationException e) {
			newType = null;
		}
		// A null or empty type clears the extra data; otherwise the type follows the "$newType$"
		// prefix, e.g. type X gives "$newType$X".
		if ((newType==null) || "".equals(newType)){
			setExtraData(null);
		} else {
			setExtraData("$newType$"+newType);
		}
		recomputeCurrentResult();
	}

}
