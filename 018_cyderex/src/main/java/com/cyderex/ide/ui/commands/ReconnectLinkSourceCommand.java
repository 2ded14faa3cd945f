/*
 * Checks a drag of a link's source end. A target whose qualified name is "MasterPage" is rejected.
 * Otherwise AddLinkCommand must accept the new source as a start, and the pair as complete.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Reconnect link source command.
 */
public class ReconnectLinkSourceCommand extends AbstractWebMLReconnectSourceCommand {

	/**
	 * Class constructor.
	 * 
	 * @param request
	 *            the reconnection request
	 */
	public ReconnectLinkSourceCommand(ReconnectRequest request) {
		super(request);
		setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(ILink.class));
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractWebMLReconnectSourceCommand#isInvalidTarget()
	 */
	protected boolean isInvalidTarget() {
		IMFElement sourceModel = getConnectorSource();
		IMFElement targetModel = getConnectorTarget();
		// Checked first, so such a target is refused before the generic link rules are evaluated.
		if ("MasterPage".equals(targetModel.getQName().getName())) {
			return true;
		}
		if (!AddLinkCommand.canStart(sourceModel)) {
			return true;
		}
		if (!AddLinkCommand.canComplete(sourceModel, targetModel)) {
			return true;
		}
		return false;
	}

}
