/*
 * Wizard page for building a condition expression: the editor offers the and/or operators, paired
 * with AND/OR, and edits items through EditConditionItemDialog. The page starts from the current
 * condition and, on update, stores the editor's temporary value as the new condition.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.dialogs.EditConditionItemDialog;
import com.cyderex.ide.ui.expressioneditor.ExpressionItemDescriptor;

import java.util.Map;

public class ConditionDerivedElementWizardPage extends
		DerivedExpressionEditorWizardPage {
	
	public ConditionDerivedElementWizardPage(Map<String, Object> wizardContext) {
		super("Condition", "Step 2 - Build the condition expression",
				wizardContext, 
				new ExpressionItemDescriptor("Condition", 
						new Pair(new String[]{"and", "or"}, 
								new String[]{"AND", "OR"}),
						EditConditionItemDialog.class));
	}

	protected String getInputValue() {
		return getCondition();
	}
	
	/**
	 * setCondition runs before recomputeCurrentResult so the recomputation uses the value just
	 * taken from the editor.
	 */
	protected final void updateCurrentResult() {
		setCondition(getTempValue());
		recomputeCurrentResult();		
	}
}
