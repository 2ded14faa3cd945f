package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * Join action that uses AddLinkAction, passing true as the flag.
 */
public class JoinWithLinkAction  extends AbstractWebMLJoinWithRelationshipAction {

	public JoinWithLinkAction(MFGraphEditor graphEditor) {
		super(graphEditor, AddLinkAction.class, true);
	}

}
