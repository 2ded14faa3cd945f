/*
 * Double-click handler that takes no action yet returns true for every edit part and request.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;

public class EmptyDoubleClickHandler implements IMFDoubleClickHandler {

	public boolean handleDoubleClick(EditPart editPart, IRequest request) {
		return true;
	}
}
