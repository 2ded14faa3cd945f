package com.cyderex.ide.ui.commands;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Reconnect relationship target command.
 */
public class ReconnectRelationshipTargetCommand extends AbstractReconnectRelationshipCommand {

	/**
	 * Class constructor.
	 * 
	 * @param request
	 *            the reconnection request
	 */
	public ReconnectRelationshipTargetCommand(ReconnectRequest request) {
		// false marks this as the target-end reconnection for the shared relationship logic.
		super(request, false);
	}

}
