package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * Join action that uses AddOKLinkAction, passing true as the flag.
 */
public class JoinWithOKLinkAction extends AbstractWebMLJoinWithRelationshipAction {

	public JoinWithOKLinkAction(MFGraphEditor graphEditor) {
		super(graphEditor, AddOKLinkAction.class, true);
	}

}
