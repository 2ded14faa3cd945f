/*
 * Turns the text entered in a direct-edit cell editor into a model command. It hands the text,
 * together with the host's model cast to IMFElement, to the IMFDirectEditHandler given at
 * construction.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

public final class DefaultDirectEditPolicy extends DirectEditPolicy {

	private IMFDirectEditHandler	handler;

	public DefaultDirectEditPolicy(IMFDirectEditHandler handler) {
		this.handler = handler;
	}
	/**
	 * @see org.eclipse.gef.editpolicies.DirectEditPolicy#getDirectEditCommand(org.eclipse.gef.requests.DirectEditRequest)
	 */
	protected final Command getDirectEditCommand(DirectEditRequest request) {
		// The cell editor value must be a String. A null value yields no command, so nothing is
		// executed for that edit.
		String value = (String) request.getCellEditor().getValue();
		if(value != null) {
			return handler.getCommand(value, (IMFElement) getHost().getModel());
		}
		return null;
	}

	/**
	 * Does nothing: the edited value is not previewed.
	 * @see org.eclipse.gef.editpolicies.DirectEditPolicy#showCurrentEditValue(org.eclipse.gef.requests.DirectEditRequest)
	 */
	protected final void showCurrentEditValue(DirectEditRequest request) {
	}
}
