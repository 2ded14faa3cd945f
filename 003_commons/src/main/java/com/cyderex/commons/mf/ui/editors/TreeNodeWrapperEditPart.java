/*
 * Tree edit part whose model is a TreeNodeWrapper; children are fetched from the wrapper, using
 * the viewer's graph editor, unless the part was built with hasChild false.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.editparts.AbstractTreeEditPart;

public final class TreeNodeWrapperEditPart extends AbstractTreeEditPart {
	private boolean hasChild;

	public TreeNodeWrapperEditPart(boolean hasChild) {
		this.hasChild = hasChild;
	}

	@Override
	protected final List<?> getModelChildren() {
		if (!hasChild) {
			return Collections.EMPTY_LIST;
		}
		// The viewer must be an MFGraphTreeViewer; any other viewer makes this cast throw
		// ClassCastException.
		MFGraphTreeViewer graphTreeViewer = (MFGraphTreeViewer) getViewer();
		return getModel().getChildren(graphTreeViewer.getGraphEditor());
	}

	@Override
	public TreeNodeWrapper getModel() {
		return (TreeNodeWrapper) super.getModel();
	}

}
