/*
 * Selection-driven command that adds a trigger under the single selected job, with a free id, a
 * numbered name and the everyDay schedule policy, then opens it for in-place editing. Execute
 * reads the target job from the selection and keeps it in parent, which undo and redo reuse, so
 * later selection changes do not affect them.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddTriggerCommand extends SelectionCommand {

	private IMFElement parent;

	private ITrigger newTrigger;

	public AddTriggerCommand(String modelId) {
		super(modelId);
	}

	public final boolean canPreExecute() {
		return canExecute();
	}

	/**
	 * Enabled only when the selection is non-null, holds exactly one element, and that element is
	 * a job; a null selected model fails the instanceof test.
	 */
	public final boolean canExecute() {
		IMFElement model = getSingleSelectedModel();
		return getSelection() != null && getSelection().size() == 1
				& ((model instanceof IJob) );
	}

	@Override
	public final void execute() {
		parent = getSingleSelectedModel();
		setRootElement(parent);
		newTrigger = (ITrigger) createElement(ITrigger.class,
				getModelId());
		// The id lookup is scoped to the job's id, and id.second numbers the name, so 1 gives
		// Trigger1.
		Pair<String, Integer> id = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"), ITrigger.class,
						null, true);
		setAttribute(newTrigger, "id", id.first);
		setAttribute(newTrigger, "name", "Trigger" + id.second);

		setAttribute(newTrigger, "schedulePolicy", "everyDay" );
		
		addChild(newTrigger, parent, null);
		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newTrigger));
		directEdit(newTrigger);
	}

	@Override
	public final void undo() {
		delete(newTrigger);
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
		addChild(newTrigger, parent, null);
		endOperationSession();
		select(newTrigger);
	}

}
