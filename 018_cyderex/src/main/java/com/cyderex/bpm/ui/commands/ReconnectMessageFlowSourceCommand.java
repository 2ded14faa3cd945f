/*
 * Reconnects the source end of a message flow, labelled with the generic message flow name. A lane
 * under the pointer is replaced by its pool before validation. The new end is rejected when that
 * source cannot start a message flow, or cannot complete one to the current target, both as judged
 * by AddMessageFlowCommand.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractReconnectSourceCommand;

import org.eclipse.gef.requests.ReconnectRequest;

public class ReconnectMessageFlowSourceCommand extends
		AbstractReconnectSourceCommand {
	public ReconnectMessageFlowSourceCommand(ReconnectRequest request) {
		super(request, "bpm");
		setLabel(new StringBuilder("Reconnect ").append(BPMElementLabelProvider.getGenericText(IMessageFlow.class)).toString());
	}

	@Override
	protected boolean isInvalidTarget() {
		final IMFElement sourceModel = getConnectorSource();
		final IMFElement targetModel = getConnectorTarget();

		if (!AddMessageFlowCommand.canStart(sourceModel)) {
			return true;
		}

		if (!AddMessageFlowCommand.canComplete(sourceModel, targetModel)) {
			return true;
		}
		
		return false;
	}

	@Override
	protected IMFElement getConnectorSource() {
		// A lane is swapped for its pool, so dropping onto a lane attaches the flow to the pool.
		IMFElement element = super.getConnectorSource();
		if (element instanceof ILane) {
			element = ((ILane) element).getPool();
		}
		return element;
	}

	@Override
	protected boolean isConnector(IMFElement connector) {
		// Only message flows are handled by this command.
		return connector instanceof IMessageFlow;
	}
}
