/*
 * Opens the wizard that turns selected elements into a content module and runs the command it
 * produces. run builds the wizard input on the calling thread from the elements, the new module's
 * parent and the graph editor, then defers doRun to the display's event queue. doRun shows the
 * dialog and, on OK, executes the wizard's command on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.TransformIntoContentModuleCommand;
import com.cyderex.ide.ui.wizards.TransformIntoContentModuleWizard;
import com.cyderex.ide.ui.wizards.TransformIntoContentModuleWizardInfo;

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

class TransformIntoContentModule {
   
   public static void run(
         final IWorkbenchPart workbenchPart, 
         final String cmdName, 
         final Collection<String> unknownTags,
         ClipboardElementSet clipboardElementSet, 
         final List<IWebMLElement> elements,
         final IMFElement parentNewElem, 
         Class<? extends IMFElement> modulePublicType) {
      
      // The active shell is captured now, before asyncExec, so the dialog is parented to the shell
      // that was active when the action ran.
      final Display display = PlatformUI.getWorkbench().getDisplay();
      final Shell shell = display.getActiveShell();
      final TransformIntoContentModuleWizardInfo availableUnitsInfo = new TransformIntoContentModuleWizardInfo(
            elements, (IWebMLElement)parentNewElem, (MFGraphEditor)workbenchPart, modulePublicType);
      display.asyncExec(new Runnable() {
         public void run() {
            doRun(shell, availableUnitsInfo, workbenchPart);
         }
      });
   }
   
   private static void doRun(Shell shell, TransformIntoContentModuleWizardInfo availableUnitsInfo, IWorkbenchPart workbenchPart) {
      TransformIntoContentModuleWizard wizard = new TransformIntoContentModuleWizard(
            PlatformUI.getWorkbench(), availableUnitsInfo);
      WizardDialog dialog= new MFWizardDialog(shell, wizard);
      dialog.create();
      // With no default button, pressing Enter does not activate a dialog button.
      dialog.getShell().setDefaultButton(null);
      
      Shell dialogShell = dialog.getShell();
      Point size = new Point(800, 650);
      dialogShell.setSize(size);
      Rectangle parentBounds = dialogShell.getParent().getBounds();
      // The position comes from the parent's width and height only. For example, a 1600x900 parent
      // gives x = 800 - 400 = 400 and y = 450 - 325 = 125.
      dialogShell.setLocation(parentBounds.width/2 - size.x/2, parentBounds.height/2 - size.y/2);      

      if (dialog.open() != Window.OK) return;
      TransformIntoContentModuleCommand cmd = wizard.getCommand();
      if (cmd == null) return;
      // The command gets the editor and the part's viewer before it runs. Executing it through the
      // GEF command stack puts it on the part's undo history.
      cmd.setEditor(availableUnitsInfo.graphEditor);
      cmd.setEditPartViewer(workbenchPart.getAdapter(EditPartViewer.class));
      CommandStack commandStack = workbenchPart.getAdapter(CommandStack.class);
      commandStack.execute(cmd);
   }   
}
