/*
 * A GEF create request that also carries the structured selection dragged onto a grid, as set by
 * the drop listener.
 */
package com.cyderex.ide.ui.grid.dnd;

import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.jface.viewers.IStructuredSelection;

public class GridTransferRequest extends CreateRequest {

	private IStructuredSelection selection;

	public void setSourceSelection(IStructuredSelection selection) {
		this.selection = selection;
	}
	
	public IStructuredSelection getSelection() {
		return selection;
	}
}
