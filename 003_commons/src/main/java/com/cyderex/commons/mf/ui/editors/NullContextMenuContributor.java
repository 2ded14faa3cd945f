/*
 * Context menu contributor that contributes nothing: the menu callback is empty, there is no
 * category provider, and it reports the context menu as unavailable.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFContextMenuContributor;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IMenuManager;

public final class NullContextMenuContributor extends AbstractMFContextMenuContributor {

	public NullContextMenuContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	@Override
	public void contributeToMenu(IMenuManager menu, Point location) {
	}

	@Override
	protected AbstractContextMenuContributor.ICategoryProvider buildCategoryProvider(String groupName) {
		return null;
	}
	
	@Override
	public boolean isAvailableContextMenu() {
		// Returning false tells callers that this contributor offers no context menu at all.
		return false;
	}

}
