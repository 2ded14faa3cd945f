/*
 * Keeps the undo and redo history for edits made in the structure compare viewer. Each user action
 * is recorded as a CompoundOperation. It groups primitive operations: element add or remove,
 * attribute or text change, replacing one side of a diff node, diff-node removal and solved-id set
 * changes. Each primitive knows how to reapply and revert itself. run pops a compound from one
 * stack, replays it, asks the viewer to select and open the nodes stored for that direction, and
 * pushes it onto the other stack. getState reports which stacks have entries and builds tooltip
 * text from their tops, and UndoAction forwards toolbar clicks to the viewer.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public final class UndoManager
{

   /**
    * Base of every recorded edit: undo reverts it and redo reapplies it. The abstract methods are
    * package-private, so only classes in this package can implement them.
    */
   public static abstract class Operation
   {
      /**
       * Set once at construction; used as the header of getDebugInfo and as the source of the
       * tooltip suffix.
       */
      private final Type type;

      public enum Type
      {
                       
         REMOVED_ELEMENT(""),
         ADDED_ELEMENT(""),    
         CHANGED_ATTRIBUTE(""), 
         CHANGED_TEXT(""),
         REMOVED_DIFFNODE(""), 
         CHNAGED_DIFFNODE_LAR(""),
         COMPOUND(""),
         SOLVED_SET_CHANGED("");
         
         /**
          * Text that State appends to the Undo or Redo tooltip; an empty value leaves the bare
          * label.
          */
         public final String descr;
         
         private Type(String descr)
         {
            this.descr = descr;
         }
      }

      protected Operation(final Type type)
      {
         this.type = type;
      }

      abstract void undo();

      abstract void redo();

      abstract String getLocalDebugInfo();
      
      /**
       * leftPad on an empty string fills the whole width with the pad character, giving
       * 120-character separator rules.
       */
      final static String STAR_LINE = StringUtils.leftPad("",120,'*');
      final static String EMPTY_LINE = StringUtils.leftPad("",120,'-');
      
      /**
       * Frames the subclass detail with star lines, with the type name first. It is final so every
       * operation prints the same header and footer.
       */
      public final String getDebugInfo()
      {
         StringBuffer sb = new StringBuffer();
         sb.append(STAR_LINE+"\n");
         sb.append("Operation type="+type+"\n");
         sb.append(getLocalDebugInfo());
         sb.append(STAR_LINE+"\n");
         return sb.toString();
      }
      
      public final String getShortDescription(){
         // A null type yields an empty description, so the tooltip gets no suffix.
         return (type != null) ? type.descr : "";
      }

   }



   /**
    * The top of undoStack is the most recently applied action, and the top of redoStack is the
    * most recently undone one.
    */
   private Stack<CompoundOperation> undoStack = new Stack<CompoundOperation>();
   private Stack<CompoundOperation> redoStack = new Stack<CompoundOperation>();

   /**
    * Used to reselect nodes after a replay; dispose sets it to null.
    */
   private MFStructureDiffViewer viewer;

   public UndoManager(MFStructureDiffViewer viewer)
   {
      // The stacks are already created by their field initialisers, so this only clears them.
      reset();
      this.viewer = viewer;
   }

   public void reset()
   {
      undoStack.clear();
      redoStack.clear();
   }

   /**
    * After this the stacks are null. canRun's null check lets run and getState return quietly, but
    * registerOperation and reset dereference the stacks and must not be called afterwards.
    */
   public void dispose()
   {
      viewer = null;
      undoStack = null;
      redoStack = null;
   }
   
   /**
    * Only records op and never applies it, so the caller must already have made the change.
    * Clearing redo drops entries that were recorded against a state the new edit has replaced.
    */
   public void registerOperation(CompoundOperation op)
   {
      redoStack.clear();
      undoStack.push(op);
   }

   public void redo()
   {
      run(false);
   }

   public void undo()
   {
      run(true);
   }

   /**
    * Shared by undo and redo: undo moves an entry from undoStack to redoStack, and redo moves it
    * back. Example: after registering A and then B, undo pops B, reverts it and pushes it onto
    * redo; redo pops B, reapplies it and pushes it onto undo again.
    */
   private void run(boolean undoFlag)
   {
      Stack<CompoundOperation> srcStack = null;
      Stack<CompoundOperation> tgxStack = null;
      if (undoFlag)
      {
         srcStack = undoStack;
         tgxStack = redoStack;
      }
      else
      {
         srcStack = redoStack;
         tgxStack = undoStack;
      }

      if (!canRun(srcStack))
         return;

      // Popped before it runs, so a failing operation is not left on the source stack.
      CompoundOperation operation = srcStack.pop();
      try
      {
         DiffNode[] diffNodesToSelect = null;         
         if (undoFlag)
         {
            operation.undo();
            diffNodesToSelect = operation.getUndoSelection();
         }
         else
         {
            operation.redo();
            diffNodesToSelect = operation.getRedoSelection();
         }
         // A null selection means the caller never set one, and the viewer's selection is left as
         // it is.
         if (diffNodesToSelect != null)
            viewer.selectAndOpen(diffNodesToSelect,false,true);
        
         
         // Reached only if the replay and the selection both succeeded, so a failed entry never
         // lands on the target stack.
         tgxStack.push(operation);
      }
      catch (Throwable e)
      {
         // Any Throwable, Errors included, is logged against the plugin bundle and both stacks are
         // cleared. Later undo or redo calls then find nothing to replay against a model that may
         // be half changed.
         Logs.logError(e, e.getMessage(),MFComparePlugin.getDefault().getBundle());
         reset();
      }
   }

   /**
    * True only for a non-null, non-empty stack; after dispose the null stacks count as empty.
    */
   private static boolean canRun(Stack<CompoundOperation> stack)
   {
      if (stack == null || stack.empty())
         return false;
      else
         return true;
   }

   // -----------------
   // Factory static Operations
   // -----------------
   
   public static class Factory
   {
      
      /**
       * Returns null when node is null, so callers must check the result before adding it to a
       * compound.
       */
      public static Operation getDiffNodeLARChangedOperation(DiffNode node, ITypedElement oldTypedElement,ITypedElement newTypedElement,boolean leftChangeFlag)
      {
         if(node==null)
            return null;
         return new DiffNodeLARChangedOperation(node,oldTypedElement,newTypedElement,leftChangeFlag);
      }

      /**
       * addFlag picks the direction: true records an addition whose redo adds elem to parent,
       * false a removal whose redo removes it; undo does the reverse in each case.
       */
      public static Operation getToggleElementOperation(IMFElement elem, MFElement parent, boolean addFlag)
      {
         Operation op = null;
         if (addFlag)
            op = new AddElementOperation(elem,parent);
         else
            op = new RemoveElementOperation(elem,parent);
         return op;
      }
      
      /**
       * New value comes before old, the same order the constructor takes.
       */
      public static Operation getChangeAttributeOperation(MFElement elem, String attrName, String newValue, String oldValue)
      {
         return new ChangeAttributeOperation(elem,attrName,newValue,oldValue);
      }

      public static Operation getChangeTextOperation(MFElement elem, String newValue, String oldValue)
      {
         return new ChangeTextOperation(elem,newValue,oldValue);
      }

      /**
       * The list reference is stored and later passed to the viewer, so changing the list
       * afterwards changes what undo and redo act on.
       */
      public static Operation getRemoveDiffElementOperation(List<MFStructureDiffViewer.DiffElementInfo> infoList, MFStructureDiffViewer viewer)
      {
         return new RemoveDiffNodeOperation(infoList,viewer);
      }

   }

   /**
    * The unit kept on the stacks: the operations made by one user action, plus the diff nodes to
    * select after each direction.
    */
   public static final class CompoundOperation extends Operation
   {
      private List<Operation> list = new ArrayList<Operation>();
      /**
       * Nodes selected and opened after undo; null leaves the selection untouched.
       */
      private DiffNode[] undoSelection;
      /**
       * Nodes selected and opened after redo; null leaves the selection untouched.
       */
      private DiffNode[] redoSelection;

      public CompoundOperation()
      {
         super(Type.COMPOUND);
      }
      
      public boolean isEmpty()
      {
         return list.isEmpty();
      }
      
      /**
       * Adding a compound copies its children in, so nesting never builds up and the inner
       * compound's selections are dropped. Example: adding [X, Y] to [A] gives [A, X, Y].
       */
      public void add(Operation op)
      {
         if (op instanceof CompoundOperation)
            list.addAll(((CompoundOperation)op).list);
         else
            list.add(op);
      }

      /**
       * Replays in recording order.
       */
      void redo()
      {
         for (Operation op : list)
         {
            op.redo();
         }
      }

      void undo()
      {
         // Reverts from last to first so each step sees the state it was recorded against.
         // Example: for [add child C, set attribute on C], the attribute is restored before C is
         // removed.
         for (int i = list.size()-1; i>=0; i--)
         {
            Operation op = list.get(i);
            op.undo();
         }
      }
      
      public final DiffNode[] getRedoSelection()
       {
          return redoSelection;
       }

      public final void setRedoSelection(DiffNode[] redoSelection)
      {
         this.redoSelection = redoSelection;
      }
      
      public final DiffNode[] getUndoSelection()
      {
         return undoSelection;
      }

      public final void setUndoSelection(DiffNode[] undoSelection)
      {
         this.undoSelection = undoSelection;
      }

      /**
       * Joins each child's detail on its own line; getDebugInfo adds the frame only once.
       */
      String getLocalDebugInfo()
      {
         StringBuffer sb = new StringBuffer();
         for (Operation op : list)
         {
            sb.append(op.getLocalDebugInfo()+"\n");
         }
         return sb.toString();
      }
   }
   
   /**
    * Collects the ids a single action marked as solved. redo registers the whole set with the
    * viewer and undo unregisters it.
    */
   public static class SolvedSetChangedOperation extends Operation
   {
      /**
       * Being a set, it stores an id added twice only once.
       */
      private Set<String> set = new HashSet<String>();
      private MFStructureDiffViewer viewer;
      
      public SolvedSetChangedOperation(MFStructureDiffViewer viewer)
      {
         super(Type.SOLVED_SET_CHANGED);
         this.viewer=viewer;
      }

      public boolean isEmpty()
      {
         return set.isEmpty();
      }
      
      public void addSolvedId(String id)
      {
         set.add(id);
      }

      void redo()
      {
         viewer.registerSolvedIds(set);
      }

      void undo()
      {
         viewer.unregisterSolvedIds(set);
      }

      String getLocalDebugInfo()
      {
         StringBuffer sb = new StringBuffer("ids='");
         for (String id : set)
         {
            // Each id is followed by a space as separator.
            sb.append(id+" ");
         }
         return sb.toString();
      }
      
   }

   // -----------------
   // Private Operations
   // -----------------
   
   private static class DiffNodeLARChangedOperation extends Operation
   {
      private DiffNode node;
      private ITypedElement oldTypedElement;
      private ITypedElement newTypedElement;
      /**
       * True means the operation swaps the node's left element, false its right one.
       */
      private boolean leftChangeFlag;

      public DiffNodeLARChangedOperation(DiffNode node,ITypedElement oldTypedElement, ITypedElement newTypedElement, boolean leftChangeFlag)
      {
         super(Type.CHNAGED_DIFFNODE_LAR);
         this.node=node;
         this.oldTypedElement=oldTypedElement;
         this.newTypedElement=newTypedElement;
         this.leftChangeFlag=leftChangeFlag;
      }

      String getLocalDebugInfo()
      {
         return "";
      }

      /**
       * Puts newTypedElement on the chosen side; undo puts back oldTypedElement. Either value is
       * passed through even if null.
       */
      void redo()
      {
         if(leftChangeFlag)
            node.setLeft(newTypedElement);
         else
            node.setRight(newTypedElement);
       }

      void undo()
      {
         if(leftChangeFlag)
            node.setLeft(oldTypedElement);
         else
            node.setRight(oldTypedElement);
      }

     
   }
   
   /**
    * redo removes elem from parent. No position is stored, so undo reattaches elem through
    * addChild with null as the second argument.
    */
   private static class RemoveElementOperation extends Operation
   {
      private IMFElement elem;
      private MFElement parent;

      public RemoveElementOperation(IMFElement elem, MFElement parent)
      {
         super(Type.REMOVED_ELEMENT);
         this.elem=elem;
         this.parent=parent;
      }

      void redo()
      {
         parent.removeChild(elem);
      }

      void undo()
      {
         parent.addChild(elem, null);
      }
      
      String getLocalDebugInfo()
      {
         StringBuffer sb = new StringBuffer();
         sb.append("The following element has been removed\n");
         sb.append(EMPTY_LINE+"\n");
         sb.append(elem+"\n");
         sb.append(EMPTY_LINE+"\n");
         sb.append("from the following parent\n");
         sb.append(parent+"\n");
         return sb.toString();
      }
   }

   /**
    * Mirror of the removal: redo attaches elem through addChild with null, and undo detaches it.
    */
   private static class AddElementOperation extends Operation
   {
      private IMFElement elem;
      private MFElement parent;

      public AddElementOperation(IMFElement elem, MFElement parent)
      {
         super(Type.ADDED_ELEMENT);
         this.elem=elem;
         this.parent=parent;
      }

      void redo()
      {
         parent.addChild(elem, null);
      }

      void undo()
      {
         parent.removeChild(elem);
      }
      
      String getLocalDebugInfo()
      {
         StringBuffer sb = new StringBuffer();
         sb.append("The following element has been added\n");
         sb.append(EMPTY_LINE+"\n");
         sb.append(elem+"\n");
         sb.append(EMPTY_LINE+"\n");
         sb.append("to the following parent\n");
         sb.append(parent+"\n");
         return sb.toString();
      }
   }

   /**
    * Both values are captured when the operation is created, so undo writes back the exact old
    * value rather than reading it again.
    */
   private static class ChangeAttributeOperation extends Operation
   {
      private MFElement elem;
      private String attrName;
      private String oldValue;
      private String newValue;

      public ChangeAttributeOperation(MFElement elem, String attrName, String newValue, String oldValue)
      {
         super(Type.CHANGED_ATTRIBUTE);
         this.elem=elem;
         this.attrName=attrName;
         this.newValue=newValue;
         this.oldValue=oldValue;
      }

      void redo()
      {
         elem.setAttribute(attrName, newValue);
      }

      void undo()
      {
         elem.setAttribute(attrName, oldValue);
      }
      
      String getLocalDebugInfo()
      {
         StringBuffer sb = new StringBuffer();
         sb.append("The attribute '"+attrName+"' has been changed '"+oldValue+"' => '"+newValue+"'"+"\n");
         sb.append("in the following element\n");
         sb.append(EMPTY_LINE+"\n");
         sb.append(elem+"\n");
         return sb.toString();
      }
   }

   /**
    * Same scheme as the attribute change, applied to the element text through setText.
    */
   private static class ChangeTextOperation extends Operation
   {
      private MFElement elem;
      private String oldValue;
      private String newValue;

      public ChangeTextOperation(MFElement elem, String newValue, String oldValue)
      {
         super(Type.CHANGED_TEXT);
         this.elem=elem;
         this.newValue=newValue;
         this.oldValue=oldValue;
      }

      void redo()
      {
         elem.setText(newValue);
      }

      void undo()
      {
         elem.setText(oldValue);
      }

      String getLocalDebugInfo()
      {
         StringBuffer sb = new StringBuffer();
         sb.append("The text in the following element has been changed '"+oldValue+"' => '"+newValue+"'"+"\n");
         sb.append(EMPTY_LINE+"\n");
         sb.append(elem+"\n");
         return sb.toString();
      }
   }

   private static class RemoveDiffNodeOperation extends Operation
   {
      private List<MFStructureDiffViewer.DiffElementInfo> infoList;
      private MFStructureDiffViewer viewer;

      public RemoveDiffNodeOperation(List<MFStructureDiffViewer.DiffElementInfo> infoList,MFStructureDiffViewer viewer)
      {
         super(Type.REMOVED_DIFFNODE);
         this.infoList=infoList;
         this.viewer=viewer;
      }

      void redo()
      {
         // The same list goes to removeFromView here and to addToView in undo. Each entry holds
         // the child, its parent and the next sibling, as the debug text prints.
         viewer.removeFromView(infoList);
      }

      void undo()
      {
         viewer.addToView(infoList);
      }

      String getLocalDebugInfo()
      {
         StringBuffer sb = new StringBuffer();
         for(MFStructureDiffViewer.DiffElementInfo info : infoList)
         {
            sb.append("The following diffElement has been removed\n");
            sb.append(EMPTY_LINE+"\n");
            sb.append(info.child+"\n");
            sb.append(EMPTY_LINE+"\n");
            sb.append("from the following parent\n");
            sb.append(info.parent+"\n");
            sb.append(EMPTY_LINE+"\n");
            sb.append("before the following sibling\n");
            sb.append(info.nextSibling+"\n");
            sb.append("\n");
         }
         return sb.toString();
      }
   }

   // -----------------
   // State
   // -----------------   
public static class State{
   
   /**
    * Immutable snapshot built by getState, for enabling the toolbar buttons and setting their
    * tooltips.
    */
   public final boolean canRedo;
   public final boolean canUndo;
   public final String redoToolTip;
   public final String undoToolTip;
   
   State(boolean canRedo, boolean canUndo, String redoToolTip, String undoToolTip)
   {
      this.canRedo = canRedo;
      this.canUndo = canUndo;
            
      // Example: an empty description gives "Redo", and a description "x" gives "Redo : x".
      this.redoToolTip = "Redo"+(redoToolTip.equals("") ? "" : " : "+redoToolTip);
      this.undoToolTip = "Undo"+(undoToolTip.equals("") ? "" : " : "+undoToolTip);
   }
   
}

/**
 * Reads the stack tops without popping them. peek is guarded by canRun, so an empty stack gives an
 * empty tooltip instead of an exception.
 */
public State getState(){
   boolean canRedo = canRun(redoStack);
   boolean canUndo = canRun(undoStack);
   
   String redoToolTip = canRedo ? redoStack.peek().getShortDescription(): "";
   String undoToolTip = canUndo ? undoStack.peek().getShortDescription(): "";
   
   return new State(canRedo, canUndo, redoToolTip, undoToolTip);
}

/**
 * Push-button action using the workbench's shared undo or redo icons, including the disabled
 * variants; undoFlag picks which.
 */
public static final class UndoAction extends Action
{

  MFStructureDiffViewer viewer;
  boolean undoFlag;

  public UndoAction(boolean undoFlag, MFStructureDiffViewer viewer)
  {
    super("", AS_PUSH_BUTTON);
    this.viewer = viewer;
    this.undoFlag = undoFlag;
    
    ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
    setImageDescriptor(images.getImageDescriptor(undoFlag ? ISharedImages.IMG_TOOL_UNDO : ISharedImages.IMG_TOOL_REDO));
    setDisabledImageDescriptor(images.getImageDescriptor(undoFlag ? ISharedImages.IMG_TOOL_UNDO_DISABLED : ISharedImages.IMG_TOOL_REDO_DISABLED));
    // Starts with no tooltip text.
    setToolTipText("");
  }

  public void run()
  {
    // With a null display, SWT's BusyIndicator uses the current thread's display and shows the
    // busy cursor while the runnable runs synchronously.
    BusyIndicator.showWhile(null, new Runnable()
    {
      public void run()
      {
        // Goes through the viewer instead of UndoManager, so the action holds only the viewer.
        viewer.undoRedo(undoFlag);
      }
    });
  }

}
}
