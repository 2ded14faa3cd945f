/*
 * Shows or hides the attribute compartment of a list of entities by setting gr:hideAttributes to
 * "false" for show or "true" for hide. execute stages and applies the write for each entity in
 * turn through the root element's MFUpdater, adding each update's redo and undo operations to
 * combined lists. undo and redo replay those lists and end the operation session. After each of
 * the three steps, the given elements are selected and the editor is activated. All three steps
 * run inside BusyIndicator.showWhile on the calling thread.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.custom.BusyIndicator;

/**
 * Command used to show or hide the attributes of a set of entities
 */
public final class ShowHideAllAttributesCommand extends AbstractMFCommand {

	private List<IEntity> entities;
	private Set<IMFElement> elementsToSelect;
	private boolean showFlag;
	/**
	 * Taken from the root element when the command is built and reused for each entity.
	 */
	private MFUpdater updater;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;

	public ShowHideAllAttributesCommand(final IMFRootElement rootElement, final List<IEntity> entities,
			final Set<IMFElement> elementsToSelect, final boolean showFlag) {
		super(rootElement);
		this.entities = entities;
		this.elementsToSelect = elementsToSelect;
		this.showFlag = showFlag;
		this.updater = rootElement.getModelUpdater();
		setLabel((showFlag ? "Show" : "Hide") + " all Attributes");
	}

	public final void execute() {
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				// Rebuilt on each execute, so only the last run's operations are kept.
				redoOperations = new ArrayList<IMFOperation>();
				undoOperations = new ArrayList<IMFOperation>();
				for (IEntity entity : entities) {
					updater.prepareToSetAttribute(entity, "gr:hideAttributes", showFlag ? "false" : "true");
					// One update per entity, so the combined lists hold the operations in entity
					// order.
					Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
					redoOperations.addAll(undoRedoOperations.first);
					undoOperations.addAll(undoRedoOperations.second);
				}
				selectEntities();
			}
		});
	}

	private void selectEntities() {
		select(elementsToSelect);
		// Activating the editor brings it back to the front after the model change.
		activate(getEditor());
	}

	public final void undo() {
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				// Does nothing if execute never ran or recorded no operations.
				if (undoOperations != null && !undoOperations.isEmpty()) {
					executeOperations(undoOperations);
					endOperationSession();
					selectEntities();
				}
			}
		});
	}

	public final void redo() {
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				if (redoOperations != null && !redoOperations.isEmpty()) {
					executeOperations(redoOperations);
					endOperationSession();
					selectEntities();
				}
			}
		});
	}

}
