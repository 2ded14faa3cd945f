/*
 * Joins selected elements using AddGeneralizationAction with the flag set to true. It rebuilds the
 * selected element through AddRelationshipCommand.recomputeModel before joining.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.commands.AddRelationshipCommand;

public class JoinWithGeneralizationAction extends
		AbstractWebMLJoinWithRelationshipAction {

	public JoinWithGeneralizationAction(MFGraphEditor graphEditor) {
		super(graphEditor, AddGeneralizationAction.class, true);
	}

	@Override
	protected IMFElement recomputeSelectedElement(IMFElement element) {
		return AddRelationshipCommand.recomputeModel(element);
	}

}
