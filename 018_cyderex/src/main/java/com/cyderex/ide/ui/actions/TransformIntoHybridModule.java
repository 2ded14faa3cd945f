/*
 * Opens the wizard that turns selected elements into a hybrid module and runs the command it
 * produces. run builds the wizard input on the calling thread from the elements and the graph
 * editor, then defers doRun to the display's event queue. doRun hands the new module's parent to
 * the wizard itself rather than to the input object. It then shows the dialog and, on OK, executes
 * the wizard's command on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.TransformIntoHybridModuleCommand;
import com.cyderex.ide.ui.wizards.TransformIntoHybridModuleWizard;
import com.cyderex.ide.ui.wizards.TransformIntoHybridModuleWizardInfo;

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

@Deprecated
class TransformIntoHybridModule {
   
   public static void run(
         final IWorkbenchPart workbenchPart, 
         final String cmdName, 
         final Collection<String> unknownTags,
         ClipboardElementSet clipboardElementSet, 
         final List<IWebMLElement> elements,
         final IMFElement parentNewElem, 
         Class<? extends IMFElement> modulePublicType) {
      
      final Display display = PlatformUI.getWorkbench().getDisplay();
      // The active shell is captured before asyncExec, so the dialog is parented to the shell that
      // was active when run was called.
      final Shell shell = display.getActiveShell();
      final TransformIntoHybridModuleWizardInfo availableUnitsInfo = new TransformIntoHybridModuleWizardInfo(
            elements, (MFGraphEditor)workbenchPart, modulePublicType);
      display.asyncExec(new Runnable() {
         public void run() {
            doRun(shell, availableUnitsInfo, workbenchPart, parentNewElem);
         }
      });
   }
   
   private static void doRun(Shell shell, TransformIntoHybridModuleWizardInfo availableUnitsInfo, 
         IWorkbenchPart workbenchPart, IMFElement parentNewElem) {
      TransformIntoHybridModuleWizard wizard = new TransformIntoHybridModuleWizard(
            PlatformUI.getWorkbench(), (IWebMLElement)parentNewElem, availableUnitsInfo);
      WizardDialog dialog= new MFWizardDialog(shell, wizard);
      dialog.create();
      // With no default button, pressing Enter does not activate a dialog button.
      dialog.getShell().setDefaultButton(null);
      
      Shell dialogShell = dialog.getShell();
      Point size = new Point(800, 650);
      dialogShell.setSize(size);
      Rectangle parentBounds = dialogShell.getParent().getBounds();
      // The position uses only the parent's width and height. For example, a 1920x1080 parent
      // gives x = 960 - 400 = 560 and y = 540 - 325 = 215.
      dialogShell.setLocation(parentBounds.width/2 - size.x/2, parentBounds.height/2 - size.y/2);      

      if (dialog.open() != Window.OK) return;
      TransformIntoHybridModuleCommand cmd = wizard.getCommand();
      if (cmd == null) return;
      // Editor and viewer are attached before execution; the GEF command stack makes the change
      // undoable.
      cmd.setEditor(availableUnitsInfo.graphEditor);
      cmd.setEditPartViewer(workbenchPart.getAdapter(EditPartViewer.class));
      CommandStack commandStack = workbenchPart.getAdapter(CommandStack.class);
      commandStack.execute(cmd);
   }   
}
