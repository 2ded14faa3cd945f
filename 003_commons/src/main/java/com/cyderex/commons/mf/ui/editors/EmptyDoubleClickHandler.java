package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;

/**
 * Double-click handler that ignores every double click, for editors that need none.
 */
public class EmptyDoubleClickHandler implements IMFDoubleClickHandler {

	public void handleDoubleClick(EditPart editPart, Request request) {
		
	}
}
