package com.cyderex.ide.ui.actions;

import java.util.List;

/**
 * A selection drop down action for generating the selection or the whole project
 */
public class GenerateSelectionDropDownAction extends AbstractDropDownGenerateAction {

	/**
	 * Selection generation is added before whole-project generation. The list keeps that order.
	 */
	@Override
	protected void createActions(List<AbstractGenerateAction2> actions) {
		actions.add(new GenerateSelectedElementsAction2(this));
		actions.add(new GenerateWebProjectAction2(this));
	}

}
