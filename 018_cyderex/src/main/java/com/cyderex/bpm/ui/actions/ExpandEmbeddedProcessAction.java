/*
 * Expand variant of the shared expand/collapse embedded-process action, which passes true to its
 * base constructor.
 */
package com.cyderex.bpm.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

public class ExpandEmbeddedProcessAction extends AbstractExpandCollapseEmbeddedProcessAction {

	public ExpandEmbeddedProcessAction(IWorkbenchPart part) {
		super(part, true);
	}
}
