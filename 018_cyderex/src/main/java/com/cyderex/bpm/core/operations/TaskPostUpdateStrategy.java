/*
 * A post-update singleton for tasks and choice gateways. It builds undoable deletes for activity
 * parameters that the owning process no longer backs, and runs them. It maps the process's
 * parameters by id. It then marks for removal each simple parameter whose referenced id is absent,
 * and each business object parameter whose referenced parameter is absent or not of type
 * businessObject. Each delete pairs its redo with its own undo, so the cleanup can be reverted.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractPostUpdateStrategy;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.UndoableDeleteMFOperation;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the parameters of an activity (task or choice gateway) consistent with the parameters of
 * its process: after a change, the activity parameters that refer to a parameter the process no
 * longer has (or a business object parameter to one that is no longer a business object) are
 * removed.
 */
public final class TaskPostUpdateStrategy extends AbstractPostUpdateStrategy<IMFElement> {

	public static final TaskPostUpdateStrategy INSTANCE = new TaskPostUpdateStrategy();

	private TaskPostUpdateStrategy() {
	}

	/**
	 * Removes the invalid activity parameters; the returned operations have been executed.
	 */
	public RedoUndoOperations getOperations(IMFElement element, MFPostUpdater postUpdater) {
		RedoUndoOperations operations = getActivityParameterOperations(element);
		// The operations run before they are returned, so the post-updater receives changes
		// already applied, together with the undo steps that restore them.
		operations.executeRedoOperations();
		return operations;
	}

	/**
	 * The operations (not executed) that remove the activity's invalid parameters; none when all
	 * are valid.
	 */
	public static RedoUndoOperations getActivityParameterOperations(IMFElement activity) {
		RedoUndoOperations operations = new RedoUndoOperations();
		// A null or detached activity yields an empty set of operations.
		if (activity == null || activity.getRootElement() == null) {
			return operations;
		}
		Map<String, IParameter> parameters = new HashMap<String, IParameter>();
		IProcess process = BPMHelper.getOwnerProcess(activity);
		// With no owning process, or no parameters, the map stays empty and every activity
		// parameter is removed.
		IParameters processParameters = process != null ? process.getParameters() : null;
		if (processParameters != null) {
			for (IParameter parameter : processParameters.getParameterList()) {
				// Keys are the ids that the parameter attribute of an activity parameter refers
				// to.
				parameters.put(parameter.valueOf("@id"), parameter); //$NON-NLS-1$
			}
		}
		for (IMFElement simple : activity.<IMFElement> selectElements("SimpleParameters/SimpleParameter")) { //$NON-NLS-1$
			// Only the presence of the id matters here. A simple parameter that refers to p1
			// survives only if the process has a parameter with id p1.
			if (!parameters.containsKey(simple.valueOf("@parameter"))) { //$NON-NLS-1$
				delete(simple, operations);
			}
		}
		for (IMFElement boParameter : activity.<IMFElement> selectElements(IBusinessObjectParameter.QUALIFIED_NAME)) {
			IParameter parameter = parameters.get(boParameter.valueOf("@parameter")); //$NON-NLS-1$
			// The referenced parameter must also still be of type businessObject. A parameter
			// retyped to string makes its business object parameters go.
			if (parameter == null || !"businessObject".equals(parameter.valueOf("@type"))) { //$NON-NLS-1$ //$NON-NLS-2$
				delete(boParameter, operations);
			}
		}
		return operations;
	}

	private static void delete(IMFElement element, RedoUndoOperations operations) {
		UndoableDeleteMFOperation deleteOp = new UndoableDeleteMFOperation(element);
		operations.addRedoOperation(deleteOp);
		// The undo step comes from the same delete operation, so undoing reinserts exactly the
		// element that the redo removed.
		operations.addUndoOperation(deleteOp.undoOperation);
	}
}
