package com.cyderex.ide.ui.actions;

import java.util.List;

/**
 * A selection drop down action for generating selected pages and logic descriptors
 */
public class GenerateSelectiveDropDownAction extends AbstractDropDownGenerateAction {

	/**
	 * Pages generation is added before logic generation. The list keeps that order.
	 */
	@Override
	protected void createActions(List<AbstractGenerateAction2> actions) {
		actions.add(new GeneratePagesOnlyAction2(this));
		actions.add(new GenerateLogicOnlyAction2(this));
	}

}
