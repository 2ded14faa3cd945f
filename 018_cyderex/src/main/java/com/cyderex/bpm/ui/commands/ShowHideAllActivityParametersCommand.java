/*
 * Sets or clears the gr:showParameters attribute on a list of activity elements as one undoable
 * editor command, showing a busy cursor while it runs. Execute records the redo and undo
 * operations that the root's model updater returns, and undo and redo replay those recorded lists,
 * so execute must run before either has any effect. Each path ends by reselecting the activities
 * and activating the editor.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.custom.BusyIndicator;

/**
 * Command to show/hide all activity parameters.
 */
public final class ShowHideAllActivityParametersCommand extends AbstractMFCommand {
	private List<IMFElement> activities;
	private Set<IMFElement> elementsToSelect;
	private boolean showFlag;
	private MFUpdater updater;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;

	/**
	 * Constructor.
	 * @param rootElement the root element
	 * @param activities the activities
	 * @param showFlag whether the parameters are shown or hidden
	 */
	public ShowHideAllActivityParametersCommand(final IMFRootElement rootElement, final List<IMFElement> activities,
			final boolean showFlag) {
		super(rootElement);
		this.activities = activities;
		// Selection set built once from the activities; an activity listed twice appears only once
		// in it.
		this.elementsToSelect = new HashSet<IMFElement>(activities);
		this.showFlag = showFlag;
		updater = rootElement.getModelUpdater();
		setLabel((showFlag ? "Show" : "Hide") + " All Activity Parameters");
	}

	public final void execute() {
		BusyIndicator.showWhile(null, new Runnable() {

			@Override
			public void run() {
				// Both lists are recreated on every execute, so a second execute replaces the
				// recorded operations rather than extending them.
				redoOperations = new ArrayList<IMFOperation>();
				undoOperations = new ArrayList<IMFOperation>();
				for (IMFElement activity : activities) {
					updater.prepareToSetAttribute(activity, "gr:showParameters", Boolean.toString(showFlag)); //$NON-NLS-1$
					// One update per activity: the pair's first list feeds redo and its second
					// feeds undo, both appended in activity order.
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
		activate(getEditor());
	}

	public final void undo() {
		BusyIndicator.showWhile(null, new Runnable() {

			@Override
			public void run() {
				// The lists are null until execute has run, so undo before execute does nothing;
				// an execute over an empty activity list leaves them empty with the same result.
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

			@Override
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
