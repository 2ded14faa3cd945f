/*
 * Connection bendpoint tracker whose double-click, when the constant flag is on, sends an open
 * request to the connection instead of using the inherited handling.
 */
package com.cyderex.commons.internal.mf.ui.tools;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.gef.tools.ConnectionBendpointTracker;

public class ConnectionBendpointTracker2 extends ConnectionBendpointTracker {

	private static final boolean ENABLE_DIRECT_EDIT = "".equals("");

	public ConnectionBendpointTracker2() {
	}
	
	public ConnectionBendpointTracker2(ConnectionEditPart editpart,
			int index) {
		super(editpart, index);
	}
	
	@Override
	protected boolean handleDoubleClick(int button) {
		if (!ENABLE_DIRECT_EDIT) {
			return super.handleDoubleClick(button);
		}
		
		// only the first button opens the connection
		if (button == 1) {
			performOpen();
		}
		// The double-click counts as handled for every button, though only button 1 opens.
		return true;
	}
	
	protected void performOpen() {
		// The open request carries the pointer location and goes to the connection part this
		// tracker works on.
		SelectionRequest request = new SelectionRequest();
		request.setLocation(getLocation());
		request.setType(RequestConstants.REQ_OPEN);
		getConnectionEditPart().performRequest(request);
	}
	
}
