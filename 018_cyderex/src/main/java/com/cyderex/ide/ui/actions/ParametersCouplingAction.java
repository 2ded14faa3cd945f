/*
 * Edits the parameter coupling of a selected link through CouplingDialog and applies the result as
 * one UpdateLinkCouplingCommand on the part's command stack. calculateEnabled allows this only for
 * links whose target resolves. run re-reads the selection, then initialises and opens the dialog.
 * It quits on cancel, failed initialisation or a null coupling.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.dialogs.CouplingDialog;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class ParametersCouplingAction extends LazySelectionAction {

   public ParametersCouplingAction(IWorkbenchPart part) {
      super(part);
   }

   @Override
   protected final boolean calculateEnabled() {
      IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
      if (!(model instanceof IGenericLink))
         return false;
      // The target is found by resolving the link's to attribute as an element id; if no element
      // is found the action stays disabled.
      IMFElement target = model.selectSingleElement("id(@to)");
      if (target != null) 
         return true;
      return false;
   }

   @Override
   public void run() {
      final Display display = PlatformUI.getWorkbench().getDisplay();
      // Nothing happens when the workbench has no display or the display is already disposed.
      if (display == null || display.isDisposed())
         return;
      
      final IGenericLink link = (IGenericLink)SelectionHelper.getModelElement(getSelection(), true);
      final CouplingDialog dialog = new CouplingDialog(display.getActiveShell());
      // The dialog is initialised under a busy cursor. Any failure is shown in an exception
      // dialog on the active shell.
      if (!dialog.initWithBusyIndicator(display, display::getActiveShell, link)) {
         return;
      }
      if (dialog.open() != Window.OK) {
         return;
      }
      List<Map<String,Object>> result = dialog.getCoupling();
      if (result == null) return;
      boolean automaticCoupling = dialog.isAutomaticCoupling();
      // The coupling rows and the automatic-coupling flag go into a command run on the part's
      // stack rather than being applied directly, so the change can be undone.
      UpdateLinkCouplingCommand command = new UpdateLinkCouplingCommand(link, result, automaticCoupling);
      getWorkbenchPart().getAdapter(CommandStack.class).execute(command);
   }

}
