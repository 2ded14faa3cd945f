/*
 * Builds the undoable command for a quick fix that edits one BPM node's activity parameters
 * through a modal dialog. getResolveCommands goes on only when exactly one element is selected and
 * that element is a node. It then opens the dialog on the active workbench shell, and only a
 * confirmed dialog yields a ChangeActivityParametersCommand. Cancelling, a wrong selection or any
 * thrown error leaves the returned array empty.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.ui.commands.ChangeActivityParametersCommand;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialog;
import com.cyderex.bpm.ui.dialogs.ActivityParametersDialogModel;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.core.resources.MFCommandProblemFix;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.window.Window;

public class OpenActivityParametersDialogQuickFix extends MFCommandProblemFix<IBPMElement> {

	public Command[] getResolveCommands() {
        List<Command> result = new ArrayList<Command>();
        try {
            Collection<IBPMElement> elements = getElements();
            // A null collection, an empty one or one with several elements returns no commands, so
            // the dialog never opens for a multi-selection.
            if (elements == null || elements.size() != 1) {
                return new Command[0];
            }

            IMFElement node = elements.iterator().next();
            if (!(node instanceof IBPMNode)) {
                return new Command[0];
            }
            
            IBPMNode bpmNode = (IBPMNode)node;
            ActivityParametersDialog dialog = new ActivityParametersDialog(MFUIPlugin.getActiveWorkbenchShell(), bpmNode);
            // Only Window.OK reads the dialog's model. Cancel or close gives null, and no command
            // is added.
            ActivityParametersDialogModel dialogResult = dialog.open() == Window.OK? dialog.getActivityParametersDialogModel() : null;
            if (dialogResult != null) {
                ChangeActivityParametersCommand cmd = new ChangeActivityParametersCommand(bpmNode, dialogResult, null);
                result.add(cmd);
            }
        }
        catch (Throwable e) {
            // Any Throwable, including one raised by the dialog, is logged and not rethrown. The
            // method then returns whatever was collected before the failure.
            WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
        }
        
        return result.toArray(new Command[result.size()]);
    }

}
