/*
 * Forwards every direct-edit call to a handler chosen per model element by getDirectEditHandler,
 * so one handler object can serve elements of different kinds. When no handler is returned, each
 * call falls back to a neutral result: the text is left untouched, there is no command, editing is
 * disabled and there is no cell editor class.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Text;

public abstract class MFDirectEditHandlerDelegating extends IMFDirectEditHandler.Stub {
   /**
    * May return null for elements without edit support; it is called again on every operation, so
    * the choice can change between calls.
    */
   protected abstract IMFDirectEditHandler getDirectEditHandler(IMFElement model);

   public final void initialText(Text txt, IMFElement model, EditPart owner) {
      IMFDirectEditHandler delegate = this.getDirectEditHandler(model);
      if(delegate == null) {
         return;
      }

      delegate.initialText(txt, model, owner);
   }

   public final Command getCommand(String text, IMFElement model) {
      IMFDirectEditHandler delegate = this.getDirectEditHandler(model);
      if(delegate == null) {
         return null;
      }

      return delegate.getCommand(text, model);
   }

   public final boolean isEnabled(IMFElement model) {
      IMFDirectEditHandler delegate = this.getDirectEditHandler(model);
      if(delegate == null) {
         return false;
      }

      return delegate.isEnabled(model);
   }

   public final Class<? extends CellEditor> getCellEditorClass(IMFElement model) {
      IMFDirectEditHandler delegate = this.getDirectEditHandler(model);
      if(delegate == null) {
         return null;
      }

      return delegate.getCellEditorClass(model);
   }
}
