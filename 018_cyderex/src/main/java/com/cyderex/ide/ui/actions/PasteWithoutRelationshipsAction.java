/*
 * Paste action that only passes the workbench part and true to AbstractPasteAction, which does the
 * work.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.AbstractPasteAction;

import org.eclipse.ui.IWorkbenchPart;

public class PasteWithoutRelationshipsAction extends AbstractPasteAction {
	public PasteWithoutRelationshipsAction(IWorkbenchPart part) {
		super(part, true);
	}
}
