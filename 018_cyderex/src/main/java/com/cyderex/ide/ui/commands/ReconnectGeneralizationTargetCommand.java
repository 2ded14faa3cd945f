/*
 * Moves the target end of a generalization to another entity in the diagram. canExecute runs
 * compute once and caches the outcome. The reconnection counts as a change only when the drop
 * target resolves to an entity that is not already connected to the source by a generalization,
 * and whose id differs from the current "superEntity". execute sends the attribute change through
 * the root element's model updater and keeps the redo and undo lists it returns; undo and redo
 * replay those lists and reveal the generalization.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Reconnect generalization target command.
 */
public class ReconnectGeneralizationTargetCommand extends AbstractMFCommand {

	private String newId;

	private ReconnectRequest request;

	/**
	 * computed makes compute run at most once. changed gates execute, undo and redo, so a refused
	 * reconnection does nothing even if those methods are called.
	 */
	private boolean computed, changed;

	private List undoOperations;

	private List redoOperations;

	/**
	 * Class constructor.
	 * 
	 * @param request
	 *            the reconnection request
	 */
	public ReconnectGeneralizationTargetCommand(ReconnectRequest request) {
		super("webml");
		setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IGeneralization.class));
		this.request = request;
		setRootElement(getGeneralization().getRootElement());
	}

	/**
	 * Get the generalization.
	 * 
	 * @return the generalization.
	 */
	protected IGeneralization getGeneralization() {
		return (IGeneralization) request.getConnectionEditPart().getModel();
	}

	/**
	 * Get the new target entity.
	 * 
	 * @return a IEntity: the new target entity
	 */
	protected IEntity getNewTargetEntity() {
		IWebMLElement newTarget = (IWebMLElement) request.getTarget().getModel();
		return AddGeneralizationCommand.getTargetEntity(newTarget);
	}

	private final void compute() {
		// Reset first, so that a drop target resolving to no entity leaves the command unable to
		// execute.
		changed = false;
		IEntity targetEntity = getNewTargetEntity();
		if (targetEntity != null) {
			IGeneralization gen = getGeneralization();
			IEntity sourceEntity = AddGeneralizationCommand.getSourceEntity(gen.getParentElement());
			changed = !AddGeneralizationCommand.connectedByGeneralization(targetEntity, sourceEntity);
		}
		if (changed) {
			IGeneralization gen = getGeneralization();
			String oldId = gen.valueOf("@superEntity");
			IWebMLElement newTarget = getNewTargetEntity();
			newId = newTarget.valueOf("@id");
			// For example, dropping back on the entity whose id is already in "superEntity" gives
			// equal ids, so changed becomes false and canExecute refuses.
			changed = !oldId.equals(newId);
		}
		computed = true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.commands.Command#canExecute()
	 */
	public final boolean canExecute() {
		if (!computed) {
			compute();
		}
		return changed;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		if (changed) {
			IGeneralization gen = getGeneralization();
			if (gen.getRootElement() != null) {
				MFUpdater updater = gen.getRootElement().getModelUpdater();
				// Of the pair returned by update, first is the redo list and second is the undo
				// list.
				updater.prepareToSetAttribute(gen, "superEntity", newId);
				Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
				redoOperations = undoRedoOperations.first;
				undoOperations = undoRedoOperations.second;
			}
			// Without a root element no updater runs. The lists stay null, and undo and redo then
			// skip their work.
			if (redoOperations != null) {
				reveal(gen);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	public void undo() {
		if (changed && undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal(getGeneralization());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.commands.Command#redo()
	 */
	public void redo() {
		if (changed && redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal(getGeneralization());
		}
	}

}
