/*
 * Passes the edit domain and viewer straight to GEF's DomainEventDispatcher and adds no behaviour,
 * so events reach the active tool exactly as GEF routes them.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.parts.DomainEventDispatcher;

/**
 * Dispatches the SWT events of an MF diagram viewer to its edit domain's active tool, and the
 * figure events (tool tips, cursor, accessibility) to the figures, as GEF does.
 */
class MFDomainEventDispatcher extends DomainEventDispatcher {

	MFDomainEventDispatcher(EditDomain domain, EditPartViewer viewer) {
		super(domain, viewer);
	}
}
