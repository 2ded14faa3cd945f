/*
 * Checks a drag of a KO link's source end onto another element by reusing AddKOLinkCommand's
 * rules. isInvalidTarget returns true when the new source cannot start a KO link, or cannot
 * complete one to the link's target.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Reconnect KO link source command.
 */
public class ReconnectKOLinkSourceCommand extends AbstractWebMLReconnectSourceCommand {

	/**
	 * Class constructor.
	 * 
	 * @param request
	 *            the reconnection request
	 */
	public ReconnectKOLinkSourceCommand(ReconnectRequest request) {
		super(request);
		setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IKOLink.class));
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractWebMLReconnectSourceCommand#isInvalidTarget()
	 */
	protected boolean isInvalidTarget() {
		IMFElement sourceModel = getConnectorSource();
		IMFElement targetModel = getConnectorTarget();
		// Both checks are needed: a moved source must be a valid start on its own and also a valid
		// pair with the unchanged target.
		if (!AddKOLinkCommand.canStart(sourceModel)) {
			return true;
		}
		if (!AddKOLinkCommand.canComplete(sourceModel, targetModel)) {
			return true;
		}
		return false;
	}

}
