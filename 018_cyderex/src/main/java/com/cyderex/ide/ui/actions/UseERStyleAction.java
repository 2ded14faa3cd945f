/*
 * Radio action selecting E/R style by passing false as the flag.
 */
package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

public class UseERStyleAction extends UseUMLorERStyleAction {

	public UseERStyleAction(IWorkbenchPart part) {
		super(part,false);
	}

}
