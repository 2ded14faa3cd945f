/*
 * Checks a drag of an OK link's source end. isInvalidTarget returns true when AddOKLinkCommand
 * refuses the new source as a start, or refuses the pair as complete.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Reconnect OK link source command.
 */
public class ReconnectOKLinkSourceCommand extends AbstractWebMLReconnectSourceCommand {

	/**
	 * Class constructor.
	 * 
	 * @param request
	 *            the reconnection request
	 */
	public ReconnectOKLinkSourceCommand(ReconnectRequest request) {
		super(request);
		setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IOKLink.class));
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractWebMLReconnectSourceCommand#isInvalidTarget()
	 */
	protected boolean isInvalidTarget() {
		IMFElement sourceModel = getConnectorSource();
		IMFElement targetModel = getConnectorTarget();
		if (!AddOKLinkCommand.canStart(sourceModel)) {
			return true;
		}
		// A valid start alone is not enough; the new source must also pair with the existing
		// target.
		if (!AddOKLinkCommand.canComplete(sourceModel, targetModel)) {
			return true;
		}
		return false;
	}

}
