package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * Join action that uses AddKOLinkAction, passing true as the flag.
 */
public class JoinWithKOLinkAction extends AbstractWebMLJoinWithRelationshipAction {

	public JoinWithKOLinkAction(MFGraphEditor graphEditor) {
		super(graphEditor, AddKOLinkAction.class, true);
	}

}
