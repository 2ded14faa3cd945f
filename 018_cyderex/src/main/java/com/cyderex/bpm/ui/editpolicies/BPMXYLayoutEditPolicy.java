/*
 * Adapts the generic XY layout policy to process diagrams at two hooks. Comment elements are
 * recognised through the shared comment provider instance, and moves that change an element's
 * parent are built as the process-model variant of the move command, which receives the same info
 * list and new parent.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.ui.commands.BPMMoveChangingParentCommand;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.MoveChangingParentCommand;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editpolicies.DefaultXYLayoutEditPolicy;

import java.util.List;
import java.util.Map;

public class BPMXYLayoutEditPolicy extends DefaultXYLayoutEditPolicy {
	
	public BPMXYLayoutEditPolicy(Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs) {
		super(nodeConfigs);
	}

	@Override
	protected boolean isGraphicalCommentElement(IMFElement child) {
		return BPMCommentProvider.INSTANCE.isGraphicalCommentElement(child);
	}
	
	@Override
	protected MoveChangingParentCommand createMoveChangingParentCommand(
			List<MoveChangingParentCommand.Info> infoList,
			IMFElement newParent) {
		return new BPMMoveChangingParentCommand(infoList, newParent);
	}

}
