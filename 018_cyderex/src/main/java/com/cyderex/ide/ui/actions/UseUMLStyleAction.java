/*
 * Radio action selecting UML style by passing true as the flag.
 */
package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

public class UseUMLStyleAction extends UseUMLorERStyleAction {

	public UseUMLStyleAction(IWorkbenchPart part) {
		super(part,true);
	}

}
