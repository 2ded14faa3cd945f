package com.cyderex.ide.ui.commands;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Reconnect relationship source command.
 */
public class ReconnectRelationshipSourceCommand extends AbstractReconnectRelationshipCommand {

	/**
	 * Class constructor.
	 * 
	 * @param request
	 *            the reconnection request
	 */
	public ReconnectRelationshipSourceCommand(ReconnectRequest request) {
		// true marks this as the source-end reconnection for the shared relationship logic.
		super(request, true);
	}

}
