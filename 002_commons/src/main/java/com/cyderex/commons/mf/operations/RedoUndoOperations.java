package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;

/**
 * A set of undos and redos operations, also seen as the pair (redo operations, undo operations)
 */
public final class RedoUndoOperations extends Pair<List<IMFOperation>, List<IMFOperation>> {


	/*
	 * Membri
	 */

	private List<IMFOperation> redoOperations;
	/**
	 * Redos are kept in execution order, undos in the reverse order. Both lists stay null until a
	 * getter or add method first needs them.
	 */
	private List<IMFOperation> undoOperations;

	/** Init done */
	private boolean initDone = false;

	/*
	 * Costruttori
	 */

	/**
	 * Costruttore, crea un insieme di operazioni
	 */
	public RedoUndoOperations() {
		super(null, null);
	}

	/**
	 * Init: creates the lists on first use
	 */
	private void checkStatus() {
		// Runs once. size, isEmpty and the execute methods do not create the lists.
		if (initDone) {
			return;
		}
		initDone = true;
		Preconditions.checkState(redoOperations == null);
		Preconditions.checkState(undoOperations == null);
		redoOperations = Lists.newArrayList();
		undoOperations = Lists.newArrayList();
		first = redoOperations;
		second = undoOperations;
	}

	/*
	 * Metodi pubblici
	 */

	/**
	 * Return the size of the list of operations
	 */
	@SuppressWarnings("deprecation")
	public final int size() {
		// Both lists must have the same length. Otherwise size, isEmpty and addAll throw
		// IllegalStateException.
		int size = getRedoSize();
		Preconditions.checkState(size == getUndoSize());
		return size;
	}

	/**
	 * @return the redoSize
	 */
	@Deprecated
	private final int getRedoSize() {
		if (!initDone) {
			return 0;
		}
		return redoOperations.size();
	}

	/**
	 * @return the undoSize
	 */
	@Deprecated
	private final int getUndoSize() {
		if (!initDone) {
			return 0;
		}
		return undoOperations.size();
	}

	/**
	 * Return true if there are no operations
	 */
	public final boolean isEmpty() {
		if (size() == 0)
			return true;
		return false;
	}

	/**
	 * Return the list of redo operations
	 * 
	 * @return the redoOperations
	 */
	public final List<IMFOperation> getRedoOperations() {
		// Returns the live list, which callers append to directly.
		checkStatus();
		return this.redoOperations;
	}

	/**
	 * Return the list of undo operations
	 * 
	 * @return the undoOperations
	 */
	public final List<IMFOperation> getUndoOperations() {
		checkStatus();
		return this.undoOperations;
	}

	/**
	 * Add a redo operation
	 * 
	 * @param op
	 */
	public final void addRedoOperation(IMFOperation op) {
		checkStatus(); 
		redoOperations.add(op);
	}

	/**
	 * Add an undo operation
	 * 
	 * @param op
	 */
	public final void addUndoOperation(IMFOperation op) {
		checkStatus();
		// Add in first position
		undoOperations.add(0, op);
	}

	/**
	 * Add undo operations
	 * 
	 * @param operations
	 */
	public final void addUndoOperations(List<IMFOperation> operations) {
		// Appends: undo [x] plus [y, z] gives [x, y, z].
		checkStatus();
		// Add at the end
		undoOperations.addAll(operations);
	}

	/**
	 * Add redo operations
	 * 
	 * @param operations
	 */
	public final void addRedoOperations(List<IMFOperation> operations) {
		checkStatus();
		// Prepends: redo [A] plus [B, C] gives [B, C, A].
		redoOperations.addAll(0, operations);
	}

	/**
	 * Add a set of operations into the current set
	 * 
	 * @param operations
	 *            The source operations
	 */
	public final void addAll(RedoUndoOperations operations) {
		// A null or empty source is ignored. A source whose two lists differ in length throws here
		// through isEmpty.
		if (operations == null || operations.isEmpty()) {
			return;
		}

		// Add redo
		addRedoOperations(operations.getRedoOperations());

		// Add undo
		addUndoOperations(operations.getUndoOperations());
	}

	/**
	 * Execute the redo operations
	 */
	public final void executeRedoOperations() {
		// Does nothing if the lists were never created.
		if (!initDone) {
			return;
		}
		for (IMFOperation op : redoOperations) {
			op.execute();
		}
	}

	/**
	 * Execute the undo operations
	 */
	public final void executeUndoOperations() {
		if (!initDone) {
			return;
		}
		for (IMFOperation op : undoOperations) {
			op.execute();
		}
	}

}
