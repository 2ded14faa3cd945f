/*
 * Checks a drag of a KO link's target end. isInvalidTarget returns true only when
 * AddKOLinkCommand.canComplete rejects the pair of source and new target.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Reconnect KO link target command.
 */
public class ReconnectKOLinkTargetCommand extends AbstractWebMLReconnectTargetCommand {

	/**
	 * Class constructor.
	 * 
	 * @param request
	 *            the reconnection request.
	 */
	public ReconnectKOLinkTargetCommand(ReconnectRequest request) {
		super(request);
		setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IKOLink.class));
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractWebMLReconnectTargetCommand#isInvalidTarget()
	 */
	protected boolean isInvalidTarget() {
		IMFElement sourceModel = getConnectorSource();
		IMFElement targetModel = getConnectorTarget();
		// canStart is not consulted here, unlike the source variant; only the pairing is tested.
		if (!AddKOLinkCommand.canComplete(sourceModel, targetModel)) {
			return true;
		}
		return false;
	}

}
