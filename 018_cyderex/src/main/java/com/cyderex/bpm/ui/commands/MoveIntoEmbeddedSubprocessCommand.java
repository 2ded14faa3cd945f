/*
 * Wraps a set of selected process elements into a new, expanded embedded subprocess created under
 * a given parent. Execution first creates the subprocess with one start event per incoming
 * connector and one end event per outgoing connector. It then redirects the incoming connectors to
 * the subprocess and has the model updater prepare deletion of the originals. Next it pastes the
 * copied elements inside and pastes each boundary connector again, so that it links the new
 * events, the pasted copies and the outside targets. Every change is recorded as redo and undo
 * operation lists in the four phases held by _Operations, which undo and redo replay in opposite
 * orders.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEvent;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.custom.BusyIndicator;

public class MoveIntoEmbeddedSubprocessCommand
		extends SelectionCommand {

	/**
	 * Layout of the generated boundary events: event columns are one EVENT_SIZE plus one
	 * EVENT_SPACING apart, and events in a column are stacked 100 + 50 = 150 units apart.
	 */
	private static final Dimension	EVENT_SIZE		= new Dimension(200, 100);
	private static final Dimension	EVENT_SPACING	= new Dimension(50, 50);

	/**
	 * Single holder of every recorded operation: internalExecute, paste,
	 * retargetIncomingConnectors and addNewEmbeddedSubprocess append to it, and undo and redo only
	 * replay it.
	 */
	private final _Operations		operations		= new _Operations();

	private final Set<IMFElement>	elems;
	private final CopyInfo			copyInfo;
	/**
	 * Connectors crossing into the selection (keys), each mapped to the copy data used to paste a
	 * fresh connector of the same kind; outgoingConnectors does the same for connectors leaving
	 * it.
	 */
	private final Map<IMFElement, CopyInfo> incomingConnectors;
	private final Map<IMFElement, CopyInfo> outgoingConnectors;
	/**
	 * Filled in addNewEmbeddedSubprocess, one entry per boundary connector, before the incoming
	 * connectors are retargeted, so the recorded target ids are the ones from before the move.
	 */
	private final Map<IMFElement, ConnectorInfo> oldConnector2newEvent = new HashMap<IMFElement, ConnectorInfo>();

	private final Rectangle bounds;
	private final IMFElement		parentNewElem;
	private IEmbeddedSubprocess				newElem;
	private IEmbeddedProcess newEmbeddedProcess;

	private final MFUpdater	updater;

	/**
	 * Groups operations by phase (delete, create, paste, post-update), each phase with a redo list
	 * in execution order and an undo list.
	 */
	public static final class _Operations {
		public final List<IMFOperation> redoDeleteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoDeleteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoCreateOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoCreateOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoPasteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoPasteOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> redoPostUpdateOp = new ArrayList<IMFOperation>();
		public final List<IMFOperation> undoPostUpdateOp = new ArrayList<IMFOperation>();

		/**
		 * True only when all four undo lists are empty, in which case undo does nothing.
		 */
		public boolean isUndoEmpty() {
			if (undoDeleteOp.isEmpty() && undoCreateOp.isEmpty()
					&& undoPasteOp.isEmpty() && undoPostUpdateOp.isEmpty()) {
				return true;
			}
			return false;
		}

		public boolean isRedoEmpty() {
			if (redoDeleteOp.isEmpty() && redoCreateOp.isEmpty()
					&& redoPasteOp.isEmpty() && redoPostUpdateOp.isEmpty()) {
				return true;
			}
			return false;
		}

	}

	public MoveIntoEmbeddedSubprocessCommand(Set<? extends IMFElement> elems, CopyInfo copyInfo,
			IMFElement parentNewElem, Map<IMFElement, CopyInfo> incomingConnectors,
			Map<IMFElement, CopyInfo> outgoingConnectors, Rectangle bounds) {
		super(parentNewElem.getModelId());
		// The caller's set is copied into a private unmodifiable set, so later changes to the
		// caller's set do not alter what is moved.
		this.elems = Collections.unmodifiableSet(new HashSet<IMFElement>(elems));
		this.copyInfo = copyInfo;
		this.parentNewElem = parentNewElem;
		setRootElement(parentNewElem.getRootElement());
		this.incomingConnectors = incomingConnectors;
		this.outgoingConnectors = outgoingConnectors;
		// Copied so the shift below leaves the caller's rectangle untouched. With incoming
		// connectors the paste origin moves right by 200 + 50 = 250, leaving x = 0 free for the
		// start event column.
		this.bounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
		if (!incomingConnectors.isEmpty()) {
			this.bounds.x += EVENT_SIZE.width + EVENT_SPACING.width;
		}
		this.updater = rootElem.getModelUpdater();
	}

	@Override
	public final void execute() { 
		// Runs the work under the SWT busy cursor; with a null display, BusyIndicator uses the
		// current one.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				internalExecute();
			}
		});
	}

	private void internalExecute() {
		// The selection's top-left corner is the smallest gr:x and gr:y. Values are parsed as
		// floats and truncated, elements whose coordinates fail to parse are skipped, and an axis
		// with no parsable value falls back to 0. For elements at (120.7, 40) and (80, 90) the
		// point is (80, 40).
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		for (IMFElement elem : elems) {
			try {
				minX = Math.min(minX, (int) Float.parseFloat(elem.valueOf("@gr:x")));
				minY = Math.min(minY, (int) Float.parseFloat(elem.valueOf("@gr:y")));
			} catch (Throwable t) {
			}
		}
		if (minX == Integer.MAX_VALUE) {
			minX = 0;
		}
		if (minY == Integer.MAX_VALUE) {
			minY = 0;
		}
		// Stored before addNewEmbeddedSubprocess, whose setLocation call on the new element with
		// the gr:x and gr:y attribute names comes after it.
		setLocation(new Point(minX, minY));
		
		// Must precede retargetIncomingConnectors: creating the boundary events records each
		// connector's current target in oldConnector2newEvent, and the retarget step then
		// overwrites that target.
		newElem = addNewEmbeddedSubprocess();
		newEmbeddedProcess = newElem.getEmbeddedProcess();
		retargetIncomingConnectors();
		// The originals are handed to the updater only after the incoming connectors point to the
		// subprocess; the returned pair is kept as redo (first) and undo (second) delete
		// operations.
		updater.prepareToDelete(elems);
		final Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update(false);
		operations.redoDeleteOp.addAll(undoRedoOperations.first);
		operations.undoDeleteOp.addAll(undoRedoOperations.second);
		PasteOperationInfo pasteOpInfo = null;

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("x", bounds.x); //$NON-NLS-1$
		params.put("y", bounds.y); //$NON-NLS-1$
		// Pasted at the shifted bounds origin, with connections leading outside the copied set
		// left out; those are re-created one by one below.
		params.put("excludeExternalConnections", Boolean.TRUE); //$NON-NLS-1$
		{
			final AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) newEmbeddedProcess.getClipboardHandler();
			// The paste operations are recorded against rootElem, so the embedded process must
			// belong to the same model root.
			Assert.isTrue(rootElem == newEmbeddedProcess.getRootElement());
			
			final ClipboardElementSet clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems, copyInfo.oldCommonParent, copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges, copyInfo.copyInfoContributor);
			pasteOpInfo = handler.getPasteOperations(newEmbeddedProcess, clipboardElementSet, params, null);
			executeOperations(pasteOpInfo.redoOperations);
			operations.redoPasteOp.addAll(pasteOpInfo.redoOperations);
			// Undo operations are prepended, so the undo list runs the most recent paste's undo
			// first.
			operations.undoPasteOp.addAll(0, pasteOpInfo.undoOperations);
			// Each pasted element is reported as added and queued for the final updater pass.
			for (IMFElement elem : pasteOpInfo.createdElements) {
				updater.added(elem );
				updater.prepareToPostUpdate(elem);
			}
		}

		// Each incoming connector is pasted again inside the subprocess, from its start event to
		// the pasted copy of its original target. If that target was not among the pasted
		// elements, its id maps to null and paste leaves the copy's to attribute unchanged.
		for (Map.Entry<IMFElement, CopyInfo> entry : incomingConnectors.entrySet()) {
			IMFElement connector = entry.getKey();
			String connectorId = connector.valueOf("@id");
			ConnectorInfo connectorInfo = oldConnector2newEvent.get(connector);
			IEvent newEvent = connectorInfo.newEvent;
			String oldTargetId = connectorInfo.oldTargetId;
			String newTargetId = pasteOpInfo.oldId2newIdMap.get(oldTargetId);
			CopyInfo copyInfo = entry.getValue();
			paste(newEvent, newTargetId, copyInfo, connectorId);
		}
		// Inside the subprocess, each outgoing connector runs from the pasted copy of its original
		// source to its end event.
		for (Map.Entry<IMFElement, CopyInfo> entry : outgoingConnectors.entrySet()) {
			IMFElement connector = entry.getKey();
			String connectorId = connector.valueOf("@id");
			ConnectorInfo connectorInfo = oldConnector2newEvent.get(connector);
			IEvent newEvent = connectorInfo.newEvent;
			String oldSourceId = connectorInfo.oldSourceId;
			IMFElement newSourceElement = pasteOpInfo.createdElementsByOldId.get(oldSourceId);
			CopyInfo copyInfo = entry.getValue();
			paste(newSourceElement, newEvent.valueOf("@id"), copyInfo, connectorId);
		}
		// Outside, each outgoing connector is pasted a second time, with the new subprocess as
		// source and the original external target, looked up by its old id.
		for (Map.Entry<IMFElement, CopyInfo> entry : outgoingConnectors.entrySet()) {
			IMFElement connector = entry.getKey();
			String connectorId = connector.valueOf("@id");
			ConnectorInfo connectorInfo = oldConnector2newEvent.get(connector);
			IMFElement targetElement = rootElem.getElementById(connectorInfo.oldTargetId);
			IMFElement newSourceElement = newElem;
			CopyInfo copyInfo = entry.getValue();
			paste(newSourceElement, targetElement.valueOf("@id"), copyInfo, connectorId);
		}
		
		// The retargeted incoming connectors also get targetId set to the root uuid, a dot and the
		// start event uuid, so root uuid R and event uuid E give R.E. The old value is restored by
		// an undo op prepended to the create phase.
		for (IMFElement connector : incomingConnectors.keySet()) {
			ConnectorInfo connectorInfo = oldConnector2newEvent.get(connector);
			IEvent event = connectorInfo.newEvent;

			String newUUIDRef = new StringBuilder().append(rootElem.valueOf("@uuid")).append('.').append(event.valueOf("@uuid")).toString();
			String oldUUIDRef = connector.valueOf("@targetId");
			
			SetAttributeMFOperation changeUUIDRefOp = new SetAttributeMFOperation(connector, "targetId", newUUIDRef, rootElem);
			operations.redoCreateOp.add(changeUUIDRefOp);
			operations.undoCreateOp.add(0, new SetAttributeMFOperation(connector, "targetId", oldUUIDRef, rootElem));
			changeUUIDRefOp.execute();
		}

		deselectAll();
		
		// A second updater pass collects post-update operations for everything queued by
		// prepareToPostUpdate during this execution.
		Pair<List<IMFOperation>, List<IMFOperation>> postOperations = updater.update(false);
		operations.redoPostUpdateOp.addAll(postOperations.first);
		operations.undoPostUpdateOp.addAll(postOperations.second);
		
		endOperationSession();
		directEdit(newElem);
	}

	/**
	 * Pastes a copied connector under newSourceElement, which must be non-null because its
	 * clipboard handler is fetched first. When a target id is given, the to attribute of the first
	 * clipboard copy whose id equals connectorId is set to it. The change is made on copyInfo's
	 * clipboard element itself, not on a copy.
	 */
	private void paste(IMFElement newSourceElement, String targetElementId, CopyInfo copyInfo,
			String connectorId) {
		final AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) newSourceElement.getClipboardHandler();
		if (targetElementId != null) {
			for (ClipboardElement clipboardElement : copyInfo.clipboardElems) {
				if (connectorId.equals(clipboardElement.id)) {
					clipboardElement.copy.addAttribute("to", targetElementId);
					break;
				}
			}
		}
		final ClipboardElementSet clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems, copyInfo.oldCommonParent, copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges, copyInfo.copyInfoContributor);
		// No position parameters are passed here, unlike in the main paste.
		PasteOperationInfo pasteOpInfo = handler.getPasteOperations(newSourceElement, clipboardElementSet, new HashMap<String, Object>(), null);
		executeOperations(pasteOpInfo.redoOperations);
		operations.redoPasteOp.addAll(pasteOpInfo.redoOperations);
		operations.undoPasteOp.addAll(0, pasteOpInfo.undoOperations);
		for (IMFElement elem : pasteOpInfo.createdElements) {
			updater.added(elem );
			updater.prepareToPostUpdate(elem);
		}
	}
	
	/**
	 * Points every incoming connector at the new subprocess. Each op runs at once, and its undo,
	 * which restores the old to value, is inserted at the front of the create-phase undo list, so
	 * it runs before the subprocess delete appended earlier.
	 */
	private void retargetIncomingConnectors() {
		String newTargetId = newElem.valueOf("@id");
		for (IMFElement connector : incomingConnectors.keySet()) {
			String oldTargetId = connector.valueOf("@to");
			SetAttributeMFOperation retargetOp = new SetAttributeMFOperation(connector, "to", newTargetId, rootElem);
			operations.redoCreateOp.add(retargetOp);
			operations.undoCreateOp.add(0, new SetAttributeMFOperation(connector, "to", oldTargetId, rootElem));
			retargetOp.execute();
			// The connector's parent, which ConnectorInfo treats as its source, is queued for the
			// final updater pass.
			updater.prepareToPostUpdate(connector.getParentElement());
		}
	}

	/**
	 * Builds the subprocess and its boundary events before attaching them to the parent, then
	 * attaches the whole subtree with one recorded add operation.
	 */
	private final IEmbeddedSubprocess addNewEmbeddedSubprocess() {
		Pair<IMFElement, String> pair = new AddEmbeddedSubprocessCommand(getModelId()).createElement(parentNewElem, rootElem);
		IEmbeddedSubprocess newElem = (IEmbeddedSubprocess) pair.first;
		setLocation(newElem,	"gr:x", "gr:y");
		((MFElement) newElem).setAttribute("gr:expanded", "true");

		IEmbeddedProcess embeddedProcess = newElem.getEmbeddedProcess();
		
		int deltaY = EVENT_SIZE.height + EVENT_SPACING.height;
		
		// Start events form a column at x = 0, one per incoming connector, at y = 0, 150, 300 and
		// so on. They are added straight to the embedded process rather than through an operation,
		// so they come and go with the subprocess's add and delete ops.
		int x = 0;
		int y = 0;
		for (IMFElement connector : incomingConnectors.keySet()) {
			Pair<IMFElement, String> event = new AddStartEventCommand(getModelId()).createElement(embeddedProcess, rootElem);
			IEvent newEvent = (IEvent) event.first;
			oldConnector2newEvent.put(connector, new ConnectorInfo(newEvent, connector));
			setAttribute(newEvent, "gr:x", String.valueOf(x));
			setAttribute(newEvent, "gr:y", String.valueOf(y));
			((MFElement) embeddedProcess).addChild(newEvent, null);
			y += deltaY;
		}
		
		// End events sit to the right of the paste area: with bounds (10, 0, 300, 200) and
		// incoming connectors, bounds.x is 260, getRight().x is 560, and the column is at x = 610.
		x = bounds.getRight().x + EVENT_SPACING.width;
		y = 0;
		for (IMFElement connector : outgoingConnectors.keySet()) {
			Pair<IMFElement, String> event = new AddEndEventCommand(getModelId()).createElement(embeddedProcess, rootElem);
			IEvent newEvent = (IEvent) event.first;
			oldConnector2newEvent.put(connector, new ConnectorInfo(newEvent, connector));
			setAttribute(newEvent, "gr:x", String.valueOf(x));
			setAttribute(newEvent, "gr:y", String.valueOf(y));
			((MFElement) embeddedProcess).addChild(newEvent, null);
			y += deltaY;
		}
		
		// After the add, every descendant is reported to the model's operation manager, so the
		// events created above are registered along with the subprocess.
		AddChildMFOperation addOperation = new AddChildMFOperation(newElem, parentNewElem, null, rootElem) {
			@Override
			public Object execute() {
				Object res = super.execute();
				MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.added(e, rootElem);
				}
				return res;
			}
		};
		operations.redoCreateOp.add(addOperation);
		// Appended rather than prepended, so the retarget and targetId undo ops inserted at the
		// front later run before this delete. Every descendant is reported as about to be deleted
		// before the delete itself runs.
		operations.undoCreateOp.add(new DeleteMFOperation(newElem, rootElem) {
			@Override
			public Object execute() {
				MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
				for (IMFElement e : elem.selectElements(".//*")) {
					opMgr.aboutToDelete(e, rootElem );
				}
				return super.execute();
			}
		});
											
		addOperation.execute();
		
		return newElem;
	}

	@Override
	public final void undo() {
		if (operations == null || operations.isUndoEmpty()) {
			return;
		}
		// Phases are undone in the reverse of redo order: post-update, paste, create, delete.
		executeOperations(operations.undoPostUpdateOp);
		executeOperations(operations.undoPasteOp);
		executeOperations(operations.undoCreateOp);
		executeOperations(operations.undoDeleteOp);
		endOperationSession();
	}

	@Override
	public final void redo() {
		if (operations == null || operations.isRedoEmpty()) {
			return;
		}
		executeOperations(operations.redoDeleteOp);
		executeOperations(operations.redoCreateOp);
		executeOperations(operations.redoPasteOp);
		executeOperations(operations.redoPostUpdateOp);
		endOperationSession();
	}

	@Override
	public boolean canExecute() {
		// No precondition is checked, and canPreExecute reports the same result.
		return true;
	}

	/**
	 * Snapshot of a boundary connector taken when its event is created: the connector's parent id
	 * is taken as its source, and its to attribute as its target.
	 */
	private static final class ConnectorInfo {
		public final IEvent newEvent;
		public final String oldSourceId;
		public final String oldTargetId;
		
		public ConnectorInfo(IEvent newEvent, IMFElement connector) {
			this.newEvent = newEvent;
			oldSourceId = connector.getParentElement().valueOf("@id");
			oldTargetId = connector.valueOf("@to");
		}
		
	}
	
	@Override
	public final boolean canPreExecute() {
		return canExecute();
	}

}
