/*
 * Opens the wizard that turns selected elements into an operation or hybrid module and runs the
 * command it produces. run builds the wizard input on the calling thread from the elements, the
 * graph editor and the requested module type, then defers doRun to the display's event queue.
 * doRun hands the new module's parent to the wizard and shows the dialog. On OK, it executes the
 * wizard's command on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.TransformIntoOperationModuleCommand;
import com.cyderex.ide.ui.wizards.TransformIntoOperationModuleWizard;
import com.cyderex.ide.ui.wizards.TransformIntoOperationModuleWizardInfo;

import java.util.Collection;
import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

class TransformIntoOperationModule {
   
   public static void run(
         final IWorkbenchPart workbenchPart, 
         final String cmdName, 
         final Collection<String> unknownTags,
         ClipboardElementSet clipboardElementSet, 
         final List<IWebMLElement> elements,
         final IMFElement parentNewElem, 
         Class<? extends IMFElement> modulePublicType) {
      
      final Display display = PlatformUI.getWorkbench().getDisplay();
      // The active shell is read now, before asyncExec, so the dialog's parent is the shell that
      // was active when the action ran.
      final Shell shell = display.getActiveShell();
      final TransformIntoOperationModuleWizardInfo availableUnitsInfo = new TransformIntoOperationModuleWizardInfo(
            elements, (MFGraphEditor)workbenchPart, modulePublicType);
      display.asyncExec(new Runnable() {
         public void run() {
            doRun(shell, availableUnitsInfo, workbenchPart, parentNewElem);
         }
      });
   }
   
   private static void doRun(Shell shell, TransformIntoOperationModuleWizardInfo availableUnitsInfo, 
         IWorkbenchPart workbenchPart, IMFElement parentNewElem) {
      TransformIntoOperationModuleWizard wizard = new TransformIntoOperationModuleWizard(
            PlatformUI.getWorkbench(), (IWebMLElement)parentNewElem, availableUnitsInfo);
      WizardDialog dialog= new MFWizardDialog(shell, wizard);
      dialog.create();
      // With no default button, pressing Enter does not activate a dialog button.
      dialog.getShell().setDefaultButton(null);
      
      Shell dialogShell = dialog.getShell();
      Point size = new Point(800, 650);
      dialogShell.setSize(size);
      Rectangle parentBounds = dialogShell.getParent().getBounds();
      // The position uses only the parent's width and height. For example, a 1280x1024 parent
      // gives x = 640 - 400 = 240 and y = 512 - 325 = 187.
      dialogShell.setLocation(parentBounds.width/2 - size.x/2, parentBounds.height/2 - size.y/2);      

      if (dialog.open() != Window.OK) return;
      TransformIntoOperationModuleCommand cmd = wizard.getCommand();
      if (cmd == null) return;
      // The command receives the editor and the part's viewer before execution; running it on the
      // GEF command stack makes it undoable.
      cmd.setEditor(availableUnitsInfo.graphEditor);
      cmd.setEditPartViewer(workbenchPart.getAdapter(EditPartViewer.class));
      CommandStack commandStack = workbenchPart.getAdapter(CommandStack.class);
      commandStack.execute(cmd);
   }   
}
