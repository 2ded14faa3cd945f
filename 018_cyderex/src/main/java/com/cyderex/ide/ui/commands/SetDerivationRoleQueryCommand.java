/*
 * Sets one named attribute on a relationship role and writes an empty string to the same attribute
 * on the inverse role, as one undoable update. The constructor resolves the inverse role and
 * normalises the value, and compute decides once whether anything would change. execute stages
 * both writes on the root element's MFUpdater and applies them with one update() call. undo and
 * redo replay the stored operation lists and end the operation session.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IRelationshipRole;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

/**
 * Command used to set the derivation query of a role
 * 
 */
public final class SetDerivationRoleQueryCommand extends AbstractMFCommand {

	private IRelationshipRole role;
	private IRelationshipRole invRole;
	private String qname;
	private String value;
	private boolean computed;
	private boolean changed;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;

	/**
	 * Build the command.
	 * 
	 * @param role
	 * @param qname
	 *            The name of the attribute to change
	 * @param value
	 *            The value to set
	 * @param modelId
	 * @param viewer
	 *            EditPartViewer
	 */
	public SetDerivationRoleQueryCommand(IRelationshipRole role, String qname, String value, String modelId, EditPartViewer viewer) {
		super(role);
		this.role = role;
		// May be null, in which case only the role itself is read and written.
		this.invRole = DataModelHelper.getInverseRole(role);
		this.qname = qname;
		// Null or empty input becomes "", then it is trimmed; for example "  q " becomes "q".
		this.value = StringUtils.defaultIfEmpty(value, "").trim();
		setEditPartViewer(viewer);
	}

	public boolean canExecute() {
		if (!computed) {
			compute();
		}
		return changed;
	}

	private final void compute() {
		String oldValue = role.valueOf("@" + qname);
		String oldInvValue = invRole != null ? invRole.valueOf("@" + qname) : "";
		// Example: the role already holds "x", value is "x", and the inverse holds "y", so changed
		// is true because the inverse still has to be emptied.
		changed = !oldValue.equals(value) || !oldInvValue.equals("");
		computed = true;
	}

	public void execute() {
		if (!computed) {
			compute();
		}
		if (changed) {
			MFUpdater updater = role.getRootElement().getModelUpdater();
			updater.prepareToSetAttribute(role, qname, value);
			if (invRole != null) {
				updater.prepareToSetAttribute(invRole, qname, "");
			}
			// Both staged writes are applied together, so one undo reverts both roles.
			Pair<List<IMFOperation>, List<IMFOperation>> ops = updater.update();
			redoOperations = ops.first;
			undoOperations = ops.second;
			reveal(role);
		}
	}

	public void undo() {
		if (changed && undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal(role);
		}
	}

	public void redo() {
		if (changed && redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal(role);
		}
	}

}
