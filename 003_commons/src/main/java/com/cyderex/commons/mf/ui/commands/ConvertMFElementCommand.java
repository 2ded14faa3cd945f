/*
 * Replaces ctx.oldElement with newElement as one undoable command. Execution attaches newElement
 * under ctx.oldParent and repoints incoming connections from the old id to the new one. A subclass
 * hook then adds its own operations, and the model updater deletes invalid connections and the old
 * element and runs post-update passes. Each step stores a redo and an undo operation in an
 * Operations bucket. finish then joins the buckets into redoOps and undoOps, which undo and redo
 * replay as whole lists.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.custom.BusyIndicator;

public class ConvertMFElementCommand extends SelectionCommand {

	/**
	 * Buckets of paired operations, one redo and one undo list per phase, which finish joins in a
	 * fixed order.
	 */
	public static class Operations {
		public List<IMFOperation> redoDeleteOp = new ArrayList<IMFOperation>();
		public List<IMFOperation> undoDeleteOp = new ArrayList<IMFOperation>();
		public List<IMFOperation> redoAttachOp = new ArrayList<IMFOperation>();
		public List<IMFOperation> undoAttachOp = new ArrayList<IMFOperation>();
		public List<IMFOperation> redoAdjustExtIdRefOp = new ArrayList<IMFOperation>();
		public List<IMFOperation> undoAdjustExtIdRefOp = new ArrayList<IMFOperation>();
		public List<IMFOperation> redoAdjustRemovingOp = new ArrayList<IMFOperation>();
		public List<IMFOperation> undoAdjustRemovingOp = new ArrayList<IMFOperation>();
	}

	protected final MFElementConverterContext ctx;
	protected final IMFElement newElement;

	/**
	 * Both stay null until finish runs, so undo and redo do nothing before a completed execute.
	 */
	private List<IMFOperation> redoOps;
	private List<IMFOperation> undoOps;

	public ConvertMFElementCommand(MFElementConverterContext ctx, IMFElement newElement) {
		super(ctx.modelId);
		this.ctx = ctx;
		this.newElement = newElement;
	}

	public final void execute() {
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				doExecute();
			}
		});
	}

	private final void doExecute() {
		setRootElement(ctx.getRootElement());

		Operations operations = new Operations();
		MFUpdater updater = ctx.getRootElement().getModelUpdater();
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

		internalExecute(operations, updater, debugInfo);
	}

	/**
	 * The redo operation adds newElement as a child of ctx.oldParent, then reports each descendant
	 * to the model's operation manager as added. The undo operation reports each descendant as
	 * about to be deleted before the delete runs, so it does so while they are still attached.
	 */
	protected final void createAttachOperations(final Operations operations) {
		// creazione dell'elemento nel modello
		operations.redoAttachOp.add(new AddChildMFOperation(newElement, ctx.oldParent, null, ctx.getRootElement()) {

			@Override
			public Object execute() {
				Object res = super.execute();

				MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.added(e, rootElem);
				}

				return res;
			}
			
		});

		operations.undoAttachOp.add(new DeleteMFOperation(newElement, ctx.getRootElement()) {
			
			@Override
			public Object execute() {
				MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());

				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.aboutToDelete(e, rootElem);
				}
				Object res = super.execute();

				return res;
			}
			
		});
	}

	/**
	 * Runs three updater passes in turn: deleting the old element, post-updating the old parent,
	 * then post-updating newElement. Each pass's redo ops are appended but its undo ops go to the
	 * front, so passes A, B, C undo as C, B, A, followed by any invalid-connection undo ops
	 * already collected.
	 */
	protected final void finish(Operations operations, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		updater.prepareToDelete(ctx.oldElement, this.getClass(), debugInfo);
		RedoUndoOperations undoRedoOperations = updater.update(false);
		operations.redoDeleteOp.addAll(undoRedoOperations.getRedoOperations());
		operations.undoDeleteOp.addAll(0, undoRedoOperations.getUndoOperations());

		updater.prepareToPostUpdate(ctx.oldParent, this.getClass(), debugInfo);
		undoRedoOperations = updater.update(false);
		operations.redoDeleteOp.addAll(undoRedoOperations.getRedoOperations());
		operations.undoDeleteOp.addAll(0, undoRedoOperations.getUndoOperations());

		updater.prepareToPostUpdate(newElement, this.getClass(), debugInfo);
		undoRedoOperations = updater.update(false);
		operations.redoDeleteOp.addAll(undoRedoOperations.getRedoOperations());
		operations.undoDeleteOp.addAll(0, undoRedoOperations.getUndoOperations());

		// Redo runs removing adjustments, attach, reference changes, then deletes; undo runs the
		// mirror order, so references go back to the old id only after the delete passes are
		// undone.
		redoOps = new ArrayList<IMFOperation>();
		redoOps.addAll(operations.redoAdjustRemovingOp);
		redoOps.addAll(operations.redoAttachOp);
		redoOps.addAll(operations.redoAdjustExtIdRefOp);
		redoOps.addAll(operations.redoDeleteOp);

		undoOps = new ArrayList<IMFOperation>();
		undoOps.addAll(operations.undoDeleteOp);
		undoOps.addAll(operations.undoAdjustExtIdRefOp);
		undoOps.addAll(operations.undoAttachOp);
		undoOps.addAll(operations.undoAdjustRemovingOp);

		endOperationSession();

		select(newElement);
	}

	/**
	 * Does nothing when no operations were recorded; otherwise it replays the undo list and
	 * selects the old element again.
	 */
	public final void undo() {
		if (undoOps != null && !undoOps.isEmpty()) {
			executeOperations(undoOps);
			endOperationSession();

			select(ctx.oldElement);
		}
	}

	public final void redo() {
		if (redoOps != null && !redoOps.isEmpty()) {
			executeOperations(redoOps);
			endOperationSession();

			select(newElement);
		}
	}

	/**
	 * Allowed only when the old parent's clipboard handler lists newElement's qualified name among
	 * its child node types; the handler must be an AbstractMFClipboardHandler or the cast throws
	 * ClassCastException.
	 */
	public final boolean canExecute() {
		IMFClipboardHandler handler = ctx.oldParent.getClipboardHandler();
		if (((AbstractMFClipboardHandler) handler).getChildNodeTypesMap().containsKey(newElement.getQualifiedName())) {
			return true;
		} else {
			return false;
		}
	}

	protected void internalExecute(Operations operations, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		String newElementId = newElement.valueOf("@id");
		String oldElementId = ctx.oldElement.valueOf("@id");

		// creazione dell'elemento nel modello
		IMFClipboardHandler handler = ctx.oldParent.getClipboardHandler();
		// Same check as canExecute; when it fails no attach operations are built, but reference
		// changes and deletions still follow.
		if (((AbstractMFClipboardHandler) handler).getChildNodeTypesMap().containsKey(newElement.getQualifiedName())) {
			createAttachOperations(operations);
		}

		// Only connections whose to attribute holds the old id are rewritten, e.g. with ids n1 and
		// n2, to="n1" becomes "n2" on redo and "n1" again on undo.
		for (IMFElement connection : ctx.allIncConnections) {
			// si adeguano le conessioni principali verso il nuovo elemento
			if (oldElementId.equals(connection.valueOf("@to"))) {
				operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(connection, "to", newElementId, ctx.getRootElement()));
				operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(connection, "to", oldElementId, ctx.getRootElement()));
			}
		}

		addAdjustingOperation(operations);
		// Attach and reference changes are applied at once, before the updater passes, so
		// getInvalidConnections and the later passes see newElement in the model with connections
		// pointing at it.
		executeOperations(operations.redoAttachOp);
		executeOperations(operations.redoAdjustExtIdRefOp);

		Collection<IMFElement> invalidConnections = ctx.connectionsRetriever.getInvalidConnections(newElement, ctx.oldElement);
		if (invalidConnections != null && !invalidConnections.isEmpty()) {
			updater.prepareToDelete(invalidConnections, this.getClass(), debugInfo);
			RedoUndoOperations undoRedoOperations = updater.update(false);
			operations.redoDeleteOp.addAll(undoRedoOperations.getRedoOperations());
			operations.undoDeleteOp.addAll(undoRedoOperations.getUndoOperations());
		}

		finish(operations, updater, debugInfo);
	}

	/**
	 * Hook for subclasses to fill the adjust-removing buckets; it runs after the reference
	 * operations are built and before any of them are executed.
	 */
	protected void addAdjustingOperation(Operations operations) {
	}

}
