package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.commands.AddRelationshipCommand;

/**
 * Joins elements using AddRelationshipAction. It passes false where the other join actions here
 * pass true, and it recomputes the selected element the same way the generalization join does.
 */
public class JoinWithRelationshipAction extends AbstractWebMLJoinWithRelationshipAction {

	public JoinWithRelationshipAction(MFGraphEditor graphEditor) {
		super(graphEditor, AddRelationshipAction.class, false);
	}

	@Override
	protected IMFElement recomputeSelectedElement(IMFElement element) {
		return AddRelationshipCommand.recomputeModel(element);
	}

}
