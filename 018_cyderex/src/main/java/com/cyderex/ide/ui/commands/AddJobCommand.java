/*
 * Adds a job to a selected service view as an undoable command. execute builds the job with a free
 * id and a numbered name, then an operation units container inside it, then an InitJobUnit inside
 * that container. Undo and redo remove and re-add only the job element.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.core.resources.IProject;

public final class AddJobCommand extends SelectionCommand {

	private IMFElement parent;

	private IJob newJob;

	public AddJobCommand(String modelId) {
		super(modelId);
	}

	public final boolean canPreExecute() {
		return canExecute();
	}

	/**
	 * Enabled only when exactly one element is selected and it is a service view; canPreExecute
	 * gives the same answer.
	 */
	public final boolean canExecute() {
		IMFElement model = getSingleSelectedModel();
		if (getSelection() == null || getSelection().size() != 1) {
			return false;
		}
		if (!(model instanceof IServiceView)) {
			return false;
		}
		return true;
	}

	public final void execute() {
		parent = getSingleSelectedModel();
		setRootElement(parent);

		IMFRootElement root = parent.getRootElement();
		newJob = (IJob) createElement(IJob.class, getModelId());
		setLocation(newJob, "gr:x", "gr:y");
		Pair<String, Integer> id = root.getIdProvider().getFirstFreeId(
				parent.valueOf("@id"), IJob.class, null, true);
		setAttribute(newJob, "id", id.first);
		// There is no space before the counter, e.g. counter 4 gives "Job4".
		setAttribute(newJob, "name", "Job" + id.second);
		addChild(newJob, parent, null);

		IOperationUnits operationUnits = (IOperationUnits) createElement(
				IOperationUnits.class, getModelId());
		addChild(operationUnits, newJob, null);

		// The unit type is looked up across the projects referenced by this model's root.
		IProject[] referencedProjects = MFUIPlugin.getDefault()
				.getReferencedProjects(root);

		IUnitType unitType = (IUnitType) UnitHelper.getTypeByName(
				"InitJobUnit", referencedProjects);
		IOperationUnit newUnit = (IOperationUnit) createGenericElement(
				IOperationUnit.class, unitType.getName(), getModelId());
		// operationUnits was already added to newJob, so its parent element is the job; the unit's
		// id is scoped by the job's id and uses the unit type's id prefix.
		id = root
				.getIdProvider()
				.getFirstFreeId(
						operationUnits.getParentElement().valueOf("@id"),
						unitType.getIdPrefix(), null, true);
		setAttribute(newUnit, "id", id.first);
		setAttribute(newUnit, "name", "Init Job");
		addChild(newUnit, operationUnits, null);

		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newJob));
		directEdit(newJob);
	}

	public final void undo() {
		delete(newJob);
		endOperationSession();
		select(parent);
	}

	public final void redo() {
		addChild(newJob, parent, null);
		endOperationSession();
		select(newJob);
	}
}
