package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.ConnectionCommand;

import org.eclipse.gef.GraphicalEditPart;

public abstract class AbstractAddWebMLConnectorCommand extends
		ConnectionCommand {

	public AbstractAddWebMLConnectorCommand(String modelId) {
		super(modelId);
	}

	@Override
	protected final IMFElement getTargetModel() {
		return super.getTargetModel();
	}

	/**
	 * Any Throwable raised by the helper while computing bendpoints propagates to the caller
	 * unchanged.
	 */
	protected final int[] computeBendpoint() throws Throwable {
		return WebMLConnectionHelper.computeBendpoint(getSourceForBendpoints(),
				getTargetForBendpoints());
	}

	/** The edit part the new connection starts from, for its bendpoints. */
	protected abstract GraphicalEditPart getSourceForBendpoints();

	/** The edit part the new connection ends at, for its bendpoints. */
	protected abstract GraphicalEditPart getTargetForBendpoints();

}
