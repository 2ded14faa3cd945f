/*
 * Adds a trigger element under a selected start timer and gives it an everyDay schedule policy.
 * After the element is added, the root's model updater is told about it, and the operations it
 * returns become the command's post-update work.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;

public final class AddTriggerCommand extends AbstractAddBPMElementCommand {

	public AddTriggerCommand(String modelId) {
		super(ITrigger.class, modelId);
	}

	@Override
	public final boolean canExecute() {
		IMFElement model = getSingleSelectedModel();
		// The command is enabled only when exactly one element is selected and that element is a
		// start timer. A null selection or a selection of several elements disables it.
		if ((getSelection() == null) || (getSelection().size() != 1)) {
			return false;
		}
		if (model instanceof IStartTimer) {
			return true;
		}
		return false;
	}

	@Override
	protected final void fillNewElement(IMFElement newElement, IMFElement parent) {
		super.fillNewElement(newElement, parent);
		setAttribute(newElement, "schedulePolicy", "everyDay");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Pair<List<IMFOperation>, List<IMFOperation>> executePostUpdate(
			IMFElement newElement, IMFElement parent) {
		// The updater comes from the parent's root, so the parent must already be attached to a
		// model.
		MFUpdater updater = parent.getRootElement().getModelUpdater();
		updater.added(newElement);
		return updater.update();
	}

}
