/*
 * Wraps existing diagram elements in a newly created element: it creates and adds the new element,
 * pastes the clipboard set into it, deletes the originals through the model updater, and runs a
 * post-update for the pasted elements. Each phase stores redo and undo operation lists in a
 * SurroundOperations object. Redo replays create, paste, delete and post-update; undo runs the
 * undo lists in reverse phase order. Subclasses hook in through protected callbacks and
 * overridable steps around this sequence. Undo and redo do nothing until execute has run.
 */
package com.cyderex.commons.mf.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Superclass for the command enclosing an existing diagram element inside a
 * (newly created) one.
 */
public class AbstractMFSurroundCommand extends MFSurroundCommand {
	
	/**
	 * Filled by internalExecute; null until the first execute, which makes undo and redo no-ops.
	 */
	private MFSurroundCommand.SurroundOperations surroundOperations;
	private IMFElement newElem;
	private final Class<? extends IMFElement> publicType;
	/**
	 * The set handed to the clipboard handler for the paste phase.
	 */
	private ClipboardElementSet clipboardElementSet;
	protected final IMFRootElement targetRootElement;
	/**
	 * A read-only copy of the caller's list, taken in the constructor, so later changes to that
	 * list do not affect the command.
	 */
	protected final List<IMFElement> elems;
	private String namePrefix;
	protected final IMFElement parentNewElem;
	
	private PasteOperationInfo pasteOpInfo;
	/**
	 * Cleared through setCanBeUndone to make canUndo report false whatever the superclass says.
	 */
	private boolean fCanBeUndone = true;

	public AbstractMFSurroundCommand(Class<? extends IMFElement> publicType, String label,
			String namePrefix, IMFRootElement targetRootElement, final ClipboardElementSet clipboardElementSet, List<IMFElement> elems, IMFElement parentNewElem, String modelId) {
		super(modelId);
		this.publicType = publicType;
		setLabel(label);
		this.namePrefix = namePrefix;
		this.targetRootElement = targetRootElement;
		Preconditions.checkNotNull(targetRootElement);
		this.clipboardElementSet = clipboardElementSet;
		this.elems = Collections.unmodifiableList(new ArrayList<IMFElement>(elems));
		this.parentNewElem = parentNewElem;
	}

	public final void setCanBeUndone(boolean canBeUndone) {
		fCanBeUndone = canBeUndone;
	}
	
	@Override
	public final boolean canUndo() {
		if (!fCanBeUndone) {
		    return false;
		}
		return super.canUndo();
	}
	
	/*
	 * @see com.cyderex.commons.mf.ui.commands.MFSurroundCommand#getOldId2newIdMap()
	 */
	@Override
	public final Map<String,String> getOldId2newIdMap() {
		// Null before execute or when the handler returned no paste info; otherwise a read-only
		// view of the paste's id map.
		if(pasteOpInfo==null) {
			return null;
		}
		return Collections.unmodifiableMap(pasteOpInfo.oldId2newIdMap);
	}
	
	protected boolean isEnableEndOperationSession() {
		return true;
	}

	protected final Class<? extends IMFElement> getPublicType() {
		return publicType;
	}

	protected final IMFRootElement getTargetRootElement() {
		return targetRootElement;
	}

	/**
	 * The element the new surrounding element is added to.
	 */
	protected final IMFElement getParentNewElem() {
		return parentNewElem;
	}

	/*
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	@Override
	public final void execute() {
		// BusyIndicator runs the work synchronously on the calling thread and shows a busy cursor
		// meanwhile.
		BusyIndicator.showWhile(null, new Runnable() {
			@Override
			public void run() {
				internalExecute();
			}
		});
	}
	
	private void internalExecute() {
		try {			
			MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
			
			executionStarted(elems);
			
			// The target root becomes the root for every operation created through the inherited
			// helpers.
			this.setRootElement(targetRootElement);
			
			surroundOperations = new SurroundOperations();
			
			// Search for the first non-empty id among the parent of the new element and its ancestors
			String parentId = "";
			// Climbs from parentNewElem until an element with a non-empty id is found; if none has
			// one, parentId stays empty and is passed on as is.
			IMFElement tempElem = parentNewElem;
			while (StringUtils.isEmpty(parentId) && tempElem != null) {
				parentId = tempElem.valueOf("@id");
				tempElem = tempElem.getParentElement();
			}			
			
			// The first free id for the new type under that parent supplies both the id value and
			// the index used in the default name.
			IMFIdProvider.FirstFreeId firstFreeId = targetRootElement.getIdProvider().getFirstFreeId(
				parentId, publicType, null, true);

			// The location is the smallest gr:x and gr:y over the originals, parsed as float and
			// truncated: x values 120.5 and 80 give 80. Values that do not parse are skipped, and
			// if none parse the coordinate is 0.
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			for (IMFElement elem : elems) {
				try {
					minX = Math.min(minX, (int) Float.parseFloat(elem
							.valueOf("@gr:x")));
					minY = Math.min(minY, (int) Float.parseFloat(elem
							.valueOf("@gr:y")));
				} catch (Throwable e) {
				}
			}
			if (minX == Integer.MAX_VALUE)
				minX = 0;
			if (minY == Integer.MAX_VALUE)
				minY = 0;
			setLocation(new Point(minX, minY));
			
			try {
				
				subExecutionStarted(elems);
				
				Map<String, Object> params = new HashMap<String, Object>();
				fillParams(params, targetRootElement);
				
				// create ops
				surroundOperations.redoCreateOp = new ArrayList<IMFOperation>();
				surroundOperations.undoCreateOp = new ArrayList<IMFOperation>();
		
				// With no public type no element is created, newElem stays null and both create
				// lists stay empty.
				if(publicType != null) {
					newElem = createNewElement(publicType, getModelId(), firstFreeId);
			
					// add new element
					surroundOperations.redoCreateOp.add(new AddChildMFOperation(newElem,
		    				parentNewElem, null, targetRootElement) {
						@Override
						public Object execute() {
							Object res = super.execute();
							MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
							for(IMFElement e:elem.selectElements(".//*")) {
								opMgr.added(e, rootElem);
							}
							return res;
						}
					});
					surroundOperations.undoCreateOp.add(new DeleteMFOperation(newElem, targetRootElement) {
						@Override
						public Object execute() {
							// Descendants are reported as about to be deleted before the delete
							// runs, while they are still in the tree.
							MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
							for(IMFElement e:elem.selectElements(".//*")) {
								opMgr.aboutToDelete(e, rootElem);
							}
							return super.execute();
						}
					});			
				}
				
				// Create operations run now so the new element exists before the paste target is
				// resolved.
				executeCreateOps(surroundOperations, newElem);
				
				// paste ops
				IMFElement pasteTargetElement = getPasteTargetElement(newElem);
				// The target's clipboard handler must be an AbstractMFClipboardHandler, and Assert
				// throws if the target lies under another root.
				AbstractMFClipboardHandler handler = (AbstractMFClipboardHandler) pasteTargetElement.getClipboardHandler();
				Assert.isTrue(targetRootElement==pasteTargetElement.getRootElement());
				pasteOpInfo = handler.getPasteOperations(pasteTargetElement,
				    clipboardElementSet, params, null);
		
				surroundOperations.redoPasteOp = new ArrayList<IMFOperation>();
				surroundOperations.undoPasteOp = new ArrayList<IMFOperation>();
				
				Collection<IMFElement> createdElements = null;
				if (pasteOpInfo != null) {
				    surroundOperations.redoPasteOp.addAll(pasteOpInfo.redoOperations);
				    // Paste undo operations are inserted at the front of the undo list.
				    surroundOperations.undoPasteOp.addAll(0, pasteOpInfo.undoOperations);
				    fixElements(pasteOpInfo, surroundOperations, targetRootElement);
				    createdElements = pasteOpInfo.createdElements;				    
				}
				
				// execute paste ops
				executeOperations(surroundOperations.redoPasteOp);				
				
				if (pasteOpInfo != null) {
					postFixElements(pasteOpInfo, surroundOperations, targetRootElement);
				}
				
				// now compute the delete ops on the main model selection
				MFUpdater updater = targetRootElement.getModelUpdater();
				updater.prepareToDelete(elems, this.getClass(), debugInfo);
				
				RedoUndoOperations undoRedoOperations = updater.update(false);
                surroundOperations.redoDeleteOp = undoRedoOperations.getRedoOperations();
                surroundOperations.undoDeleteOp = undoRedoOperations.getUndoOperations();

				boolean updateFlag = false;
				// Each created element is registered as added and prepared for post-update, and a
				// second update, run after the selection is cleared, collects the follow-up
				// operations. Without created elements both post-update lists are empty.
				if (createdElements != null && !createdElements.isEmpty()) {	
					
					//retrieves the new elements that will be processed
					updateCreatedElements(createdElements, pasteOpInfo);
					
				    for (IMFElement elem : createdElements) {
				    	updater.added(elem, this.getClass(), debugInfo);
				    	updater.prepareToPostUpdate(elem, this.getClass(), debugInfo);
					    updateFlag = true;
					}
				}
				
				if (updateFlag) {
					deselectAll();
					RedoUndoOperations postOperations = updater.update(false);
					surroundOperations.redoPostUpdateOp = postOperations.getRedoOperations();
					surroundOperations.undoPostUpdateOp = postOperations.getUndoOperations();
                } else {
                    surroundOperations.redoPostUpdateOp = new ArrayList<IMFOperation>();
                    surroundOperations.undoPostUpdateOp = new ArrayList<IMFOperation>();
                }
				
				// subExecutionFinished runs in a finally block, so it pairs with
				// subExecutionStarted even when a step throws.
				if(isEnableEndOperationSession()) {
					endOperationSession();
				}
			
			} finally {
				subExecutionFinished();
			}
		} finally {
			//the end execute callback is invoked also if an exception occurs
			executionFinished();
		}		
		// Direct edit on the new element happens after all callbacks, and only when execution
		// finished without an exception.
		if (newElem != null)
			directEdit(newElem);
			
	}

	/**
	 * Can this command be executed? By default true.
	 */
	@Override
	public boolean canExecute() {
		return true;
	}
	
	/**
	 * Allows to fill the parameters passed to the paste phase
	 * @param params
	 * @param targetRootElement
	 */
	protected void fillParams(Map<String, Object> params,
			IMFRootElement targetRootElement) {
		
	}
	
	/**
	 * Callback to retrieve additional elements that should be updated. With the canonical implementation, all the elements
	 * detected during the paste phase take part too
	 * @param createdElements the elements created in the paste phase 
	 * @param pasteOpInfo the paste info returned by the {@link AbstractMFClipboardHandler}.
	 */
	protected void updateCreatedElements(Collection<IMFElement> createdElements, PasteOperationInfo pasteOpInfo) {
		
	}
	
	/**
	 * Defaults to the new element; an override may pick another target, which must still lie under
	 * the target root.
	 */
	protected IMFElement getPasteTargetElement(IMFElement newElem) {
		return newElem;
	}
	
	protected void executeCreateOps(SurroundOperations surroundOperations,
			IMFElement newElem) {
		executeOperations(surroundOperations.redoCreateOp);
	}

	protected IMFElement createNewElement(
			Class<? extends IMFElement> publicType, String modelId, IMFIdProvider.FirstFreeId firstFreeId) {
		// Location, id and name are set through operations on the new element before it is added;
		// the name is the trimmed prefix, a space and the id index, so prefix "Group " with index
		// 3 gives "Group 3".
		IMFElement newElem = createElement(publicType, getModelId());
		setLocation(newElem, "gr:x", "gr:y");
		setAttribute(newElem, "id", firstFreeId.idValue);
		setAttribute(newElem, "name", namePrefix.trim()+" "+firstFreeId.idIndex);
		return newElem;
	}

	protected void fixElements(PasteOperationInfo pasteOpInfo,
			MFSurroundCommand.SurroundOperations redoUndoOperations, IMFRootElement targetRootElement) {
	}
	
	protected void postFixElements(PasteOperationInfo pasteOpInfo,
			MFSurroundCommand.SurroundOperations redoUndoOperations, IMFRootElement targetRootElement) {
	}

	protected void executionStarted(List<IMFElement> elems) {
		
	}
	
	/**
	 * Callback invoked before all the operations are computed
	 */
	protected void subExecutionStarted(List<IMFElement> elems) {
		
	}
	
	/**
	 * Callback invoked after all the operations have been computed
	 */
	protected void subExecutionFinished() {
		
	}
	
	
	/**
	 * Just a callback called after the command execution
	 */
	protected void executionFinished() {
		
	}
	
	/*
	 * @see org.eclipse.gef.commands.Command#undo()
	 */
	@Override
	public final void undo() {
		// Undo runs the phases in reverse: post-update, delete, paste, create.
		if (surroundOperations == null || surroundOperations.isUndoEmpty())
			return;
		executeOperations(surroundOperations.undoPostUpdateOp);
		executeOperations(surroundOperations.undoDeleteOp);
		executeOperations(surroundOperations.undoPasteOp);
		executeOperations(surroundOperations.undoCreateOp);
		if (isEnableEndOperationSession()) {
			endOperationSession();
		}
	}

	/*
	 * @see org.eclipse.gef.commands.Command#redo()
	 */
	@Override
	public final void redo() {
		// Redo replays the lists stored by execute without computing them again.
		if (surroundOperations == null || surroundOperations.isRedoEmpty())
			return;
		executeOperations(surroundOperations.redoCreateOp);
		executeOperations(surroundOperations.redoPasteOp);
		executeOperations(surroundOperations.redoDeleteOp);
		executeOperations(surroundOperations.redoPostUpdateOp);
		if (isEnableEndOperationSession()) {
			endOperationSession();
		}
	}

}
