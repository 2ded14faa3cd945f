/*
 * Checks and performs the move of a sequence flow's target end, reusing the pair test that
 * AddFlowConnectorCommand applies to a new flow.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractReconnectTargetCommand;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Moves the target end of a sequence flow, with the checks of a new sequence flow (the flow
 * being moved does not count as one already there).
 */
public class ReconnectFlowConnectorTargetCommand extends AbstractReconnectTargetCommand {

	public ReconnectFlowConnectorTargetCommand(ReconnectRequest request) {
		super(request, "bpm");
		setLabel(new StringBuilder("Reconnect ").append(BPMElementLabelProvider.getGenericText(IFlowConnector.class)).toString());
	}

	@Override
	protected boolean isInvalidTarget() {
		// Only canComplete is asked here: the source end is not being moved, so no canStart test
		// is made. A connector of another type is passed as null instead of failing the cast.
		IFlowConnector connector = getConnector() instanceof IFlowConnector ? (IFlowConnector) getConnector() : null;
		return !AddFlowConnectorCommand.canComplete(getConnectorSource(), getConnectorTarget(), connector);
	}

	@Override
	protected String computeNewBendpoints(IMFElement connector) {
		// no bendpoints are computed for the reconnected flow
		return null;
	}
}
