/*
 * Abstract selection command whose subclasses must expose a map from old to new element ids; its
 * nested holder groups the redo and undo operation lists for delete, create, paste and post-update
 * steps.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.operations.IMFOperation;

import java.util.List;
import java.util.Map;

public abstract class MFSurroundCommand extends SelectionCommand{
	
	
	public MFSurroundCommand(String modelId) {
		super(modelId);	
	}

	/**
	 * Get the old id to new id map
	 * @return Map<String, String> oldId2newIdMap
	 */
	public abstract Map<String, String> getOldId2newIdMap();
	
	public static final class SurroundOperations {
		
		public List<IMFOperation> redoDeleteOp;
		public List<IMFOperation> undoDeleteOp;
		public List<IMFOperation> redoCreateOp;
		public List<IMFOperation> undoCreateOp;
		public List<IMFOperation> redoPasteOp;
		public List<IMFOperation> undoPasteOp;
		public List<IMFOperation> redoPostUpdateOp;
		public List<IMFOperation> undoPostUpdateOp;
		
		
		/**
		 * Returns true only when all four undo lists are empty; every list must be assigned first,
		 * since none is initialized here and a null list throws.
		 */
		public boolean isUndoEmpty(){
			if(!undoDeleteOp.isEmpty() || !undoCreateOp.isEmpty() || !undoPasteOp.isEmpty() || !undoPostUpdateOp.isEmpty())
				return false;
			else
				return true;

		}
		public boolean isRedoEmpty(){
			if(!redoDeleteOp.isEmpty() || !redoCreateOp.isEmpty() || !redoPasteOp.isEmpty() || !redoPostUpdateOp.isEmpty())
				return false;
			else
				return true;
		}
		
	}




}
