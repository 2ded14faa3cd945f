/*
 * Reconnects the target end of a message flow. A lane chosen as target is replaced by its pool,
 * and the move is rejected only when AddMessageFlowCommand says the source cannot complete a flow
 * to that target; unlike the source variant, canStart is not checked.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractReconnectTargetCommand;

import org.eclipse.gef.requests.ReconnectRequest;

public class ReconnectMessageFlowTargetCommand extends
		AbstractReconnectTargetCommand {
	public ReconnectMessageFlowTargetCommand(ReconnectRequest request) {
		super(request, "bpm");
		setLabel(new StringBuilder("Reconnect ").append(BPMElementLabelProvider.getGenericText(IMessageFlow.class)).toString());
	}

	@Override
	protected boolean isInvalidTarget() {
		final IMFElement sourceModel = getConnectorSource();
		final IMFElement targetModel = getConnectorTarget();

		if (!AddMessageFlowCommand.canComplete(sourceModel, targetModel)) {
			return true;
		}
		
		return false;
	}

	@Override
	protected IMFElement getConnectorTarget() {
		// Maps a lane to its pool, matching how the source command treats its end.
		IMFElement element = super.getConnectorTarget();
		if (element instanceof ILane) {
			element = ((ILane) element).getPool();
		}
		return element;
	}

	@Override
	protected String computeNewBendpoints(IMFElement connector) {
		return null;
	}
}
