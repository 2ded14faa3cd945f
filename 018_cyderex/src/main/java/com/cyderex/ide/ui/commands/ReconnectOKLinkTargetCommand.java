/*
 * Checks a drag of an OK link's target end. The reconnection is invalid exactly when
 * AddOKLinkCommand.canComplete rejects the pair of source and new target.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Reconnect OK link target command.
 */
public class ReconnectOKLinkTargetCommand extends AbstractWebMLReconnectTargetCommand {

	/**
	 * Class constructor.
	 * 
	 * @param request
	 *            the reconnection request
	 */
	public ReconnectOKLinkTargetCommand(ReconnectRequest request) {
		super(request);
		setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IOKLink.class));
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractWebMLReconnectTargetCommand#isInvalidTarget()
	 */
	protected boolean isInvalidTarget() {
		IMFElement sourceModel = getConnectorSource();
		IMFElement targetModel = getConnectorTarget();
		return !AddOKLinkCommand.canComplete(sourceModel, targetModel);
	}

}
