/*
 * Replaces the "links" attribute of a link sequence with a new id string and restores the earlier
 * string on undo; redo re-runs execute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ILinkSequence;

/**
 * Undoable command for updating a link sequence
 * 
 */
public class UpdateLinkSequenceCommand extends AbstractMFCommand {

   private ILinkSequence seq;

   private String oldLinkIds;

   private String newLinkIds;

   public UpdateLinkSequenceCommand(String newLinkIds, ILinkSequence seq) {
      super(seq);
      setLabel("Change Link Sequence"); //$NON-NLS-1$
      this.seq = seq;
      this.newLinkIds = newLinkIds;
      // The old value is captured at construction, so undo restores what the attribute held when
      // the command was built.
      oldLinkIds = seq.valueOf("@links"); //$NON-NLS-1$
   }

   public final void execute() {
      setAttribute(seq, "links", newLinkIds); //$NON-NLS-1$
      endOperationSession();
   }

   public final void undo() {
      setAttribute(seq, "links", oldLinkIds); //$NON-NLS-1$
      endOperationSession();
   }

   public final void redo() {
      execute();
   }

}
