/*
 * Checks a drag of a link's target end. The reconnection is invalid exactly when
 * AddLinkCommand.canComplete rejects the pair of source and new target.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Reconnect link target command.
 */
public class ReconnectLinkTargetCommand extends AbstractWebMLReconnectTargetCommand {

	/**
	 * Class constructor.
	 * 
	 * @param request
	 *            the reconnection request
	 */
	public ReconnectLinkTargetCommand(ReconnectRequest request) {
		super(request);
		setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(ILink.class));
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractWebMLReconnectTargetCommand#isInvalidTarget()
	 */
	protected boolean isInvalidTarget() {
		IMFElement sourceModel = getConnectorSource();
		IMFElement targetModel = getConnectorTarget();
		return !AddLinkCommand.canComplete(sourceModel, targetModel);
	}

}
