/*
 * Synchronises a page's variables with an array of VarInfo entries, keyed by variable name, as one
 * undoable command. compute, run lazily from canExecute or execute, builds redo operations that
 * update, delete or add variables, plus undo operations in reverse order. changed records whether
 * any operation was produced; canExecute reports it and runOperations does nothing when it is
 * false. execute, undo and redo all go through runOperations, which applies a list, ends the
 * operation session and reveals the page.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.dialogs.VariablesDialog.VarInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class UpdateVariablesPropertyCommand extends AbstractMFCommand {

   private final IAbstractPage page;
   
   /**
    * computed makes compute run only once; changed is true when it produced at least one
    * operation.
    */
   private boolean computed;

   private boolean changed;

   private List<IMFOperation> redoOperations;

   private List<IMFOperation> undoOperations;

   private VarInfo[] varInfos;

   public UpdateVariablesPropertyCommand(IAbstractPage page, VarInfo[] varInfos) {
      super(page);
      this.page = page;
      this.varInfos = varInfos;
   }

   /**
    * Returns a (set new, set old) operation pair for one attribute, or null when the stored value
    * already equals the new one.
    */
   private Pair<IMFOperation, IMFOperation> modifyVariable(IVariable var, String qName, String newValue) {
      String oldValue = var.valueOf('@' + qName);
      if (oldValue.equals(newValue)) {
         return null;
      }
      SetAttributeMFOperation redoOperation = new SetAttributeMFOperation(var, qName, newValue, rootElem);
      SetAttributeMFOperation undoOperation = new SetAttributeMFOperation(var, qName, oldValue, rootElem);
      return new Pair<IMFOperation, IMFOperation>(redoOperation, undoOperation);
   }

   
   /**
    * Triggers the computation on first call, so the command can be executed only when it would
    * change something.
    */
   public boolean canExecute() {
	   if(!computed){
		   compute();
	   }
	   return changed;
   }
   
   private final void compute(){
	  changed = false;
      redoOperations = new ArrayList<IMFOperation>();
      undoOperations = new ArrayList<IMFOperation>();
      IMFIdProvider idProvider = page.getRootElement().getIdProvider();
      
      // VarInfos keyed by name; with duplicate names the later entry replaces the earlier one.
      Map<String, VarInfo> map = new HashMap<String, VarInfo>();
      for(int i = 0; varInfos != null && i < varInfos.length; i++) {
         VarInfo varInfo = varInfos[i];
         map.put(varInfo.getName(), varInfo);
      }
      
      Pair<IMFOperation, IMFOperation> pair = null;

      for (Iterator<IVariable> iter = page.getVariableList().iterator(); iter.hasNext();) {
         IVariable var = iter.next();
         // Removing the match leaves in the map only the infos with no existing variable, which
         // become new variables below.
         VarInfo varInfo = map.remove(var.valueOf("@name")); //$NON-NLS-1$
         if (varInfo != null) {
            pair = modifyVariable(var, "unitId", varInfo.getUnitId()); //$NON-NLS-1$
            if (pair != null) {
               redoOperations.add(pair.first);
               // Inserting undo operations at the front makes undo run them in reverse order of
               // redo.
               undoOperations.add(0, pair.second);
            }
            pair = modifyVariable(var, "parameter", varInfo.getParam()); //$NON-NLS-1$
            if (pair != null) {
               redoOperations.add(pair.first);
               undoOperations.add(0, pair.second);
            }
            pair = modifyVariable(var, "value", varInfo.getValue()); //$NON-NLS-1$
            if (pair != null) {
               redoOperations.add(pair.first);
               undoOperations.add(0, pair.second);
            }
         } else {
            // Variables whose name is not in varInfos are deleted; undo adds them back to the
            // page.
            redoOperations.add(new DeleteMFOperation(var, rootElem));
            undoOperations.add(0, new AddChildMFOperation(var, page, null, rootElem));
         }
      }

      // Each remaining info becomes a detached new variable with a free id under the page's id,
      // added to the page on execute.
      for (Iterator<VarInfo> iter = map.values().iterator(); iter.hasNext();) {
         VarInfo varInfo = iter.next();
         IVariable var = (IVariable) createElement(IVariable.class, "webml"); //$NON-NLS-1$
         Pair<String, Integer> id = idProvider.getFirstFreeId(page.valueOf("@id"), //$NON-NLS-1$
            IVariable.class, null, true);
         setAttribute(var, "id", id.first);
         setAttribute(var, "name", varInfo.getName()); //$NON-NLS-1$
         setAttribute(var, "unitId", varInfo.getUnitId()); //$NON-NLS-1$
         setAttribute(var, "parameter", varInfo.getParam()); //$NON-NLS-1$
         setAttribute(var, "value", varInfo.getValue()); //$NON-NLS-1$
         redoOperations.add(new AddChildMFOperation(var, page, null, rootElem));
         undoOperations.add(0, new DeleteMFOperation(var, rootElem));
      }
      changed = !redoOperations.isEmpty();
      computed = true;
   }
   

   /**
    * Computes the operations first if canExecute was never called.
    */
   public void execute() {
	   if(!computed){
		   compute();
	   }
	   runOperations(redoOperations);
   }

   public void undo() {
      runOperations(undoOperations);
   }

   public void redo() {
      runOperations(redoOperations);
   }
   
   /**
    * Applies a list only when something changed, then ends the operation session and reveals the
    * page.
    */
   private void runOperations(List operations) {
      if (changed && operations != null && !operations.isEmpty()) {
         executeOperations(operations);
         endOperationSession();
         reveal(page);
      }
   }
}
