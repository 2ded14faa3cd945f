/*
 * Checks and performs the move of a sequence flow's source end, reusing the static canStart and
 * canComplete rules of AddFlowConnectorCommand; the generic reconnect base asks isInvalidTarget
 * and isConnector before it changes the model.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractReconnectSourceCommand;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Moves the source end of a sequence flow, with the checks of a new sequence flow (the flow
 * being moved does not count as one already there).
 */
public class ReconnectFlowConnectorSourceCommand extends AbstractReconnectSourceCommand {

	public ReconnectFlowConnectorSourceCommand(ReconnectRequest request) {
		super(request, "bpm");
		setLabel(new StringBuilder("Reconnect ").append(BPMElementLabelProvider.getGenericText(IFlowConnector.class)).toString());
	}

	@Override
	protected boolean isInvalidTarget() {
		final IMFElement sourceModel = getConnectorSource();
		final IMFElement targetModel = getConnectorTarget();
		// The new source is tested on its own first: an element that cannot start a flow rejects
		// the move before the source and target pair is checked.
		if (!AddFlowConnectorCommand.canStart(sourceModel)) {
			return true;
		}
		// A connection of another type is passed as null instead of failing the cast.
		IFlowConnector connector = getConnection() instanceof IFlowConnector ? (IFlowConnector) getConnection() : null;
		return !AddFlowConnectorCommand.canComplete(sourceModel, targetModel, connector);
	}

	@Override
	protected boolean isConnector(IMFElement connector) {
		return connector instanceof IFlowConnector;
	}
}
