/*
 * A singleton strategy for the delete phase. When a BPM element is deleted, it gathers the tasks
 * and choice gateways of the owning process and passes them to the updater for a post-update pass,
 * in which their parameter references are checked again.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A deleted process parameter makes the activities of its process check their parameters again
 * (see TaskPostUpdateStrategy).
 */
public final class ParameterUpdateStrategy extends IMFUpdateStrategy.Stub<IMFElement> {

	public static final ParameterUpdateStrategy INSTANCE = new ParameterUpdateStrategy();

	private ParameterUpdateStrategy() {
	}

	@Override
	public void aboutToDelete(IMFElement elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Elements outside the BPM model trigger nothing.
		if (elem instanceof IBPMElement) {
			updater.prepareToPostUpdate(getElementsToPostUpdate((IBPMElement) elem), ParameterUpdateStrategy.class, debugInfo);
		}
	}

	/**
	 * The activities (tasks and choice gateways) of the process the element belongs to, those of
	 * its embedded processes excluded.
	 */
	public static Collection<IMFElement> getElementsToPostUpdate(IBPMElement element) {
		List<IMFElement> activities = new ArrayList<IMFElement>();
		// If the element is itself a process, that process is used. If there is no process, an
		// empty list is returned.
		IProcess process = BPMHelper.getOwnerProcessOrSelf(element);
		if (process == null) {
			return activities;
		}
		// Walks every descendant. The owner check drops those whose owning process is a different,
		// nested one.
		for (IMFElement descendant : process.<IMFElement> selectElements(".//*")) {
			if ((descendant instanceof ITask || descendant instanceof IChoiceGateway)
					&& BPMHelper.getOwnerProcess(descendant) == process) {
				activities.add(descendant);
			}
		}
		return activities;
	}
}
