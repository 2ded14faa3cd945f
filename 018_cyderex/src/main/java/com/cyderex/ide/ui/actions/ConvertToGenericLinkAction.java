package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.ui.commands.ConvertToGenerictLinkCommand;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * ConvertToGenericLinkAction.
 * 
 */
public abstract class ConvertToGenericLinkAction extends LazySelectionAction {

    /**
     * Instantiates a new convert to generic link action.
     * 
     * @param part the part
     */
    public ConvertToGenericLinkAction(IWorkbenchPart part) {
        // Subclasses supply the command class, the link qualified name and the completion check;
        // each one converts a generic link into one specific kind.
        super(part);
    }

    /**
     * Command class.
     * 
     * @return the command class
     */
    protected abstract Class<? extends ConvertToGenerictLinkCommand> getCommandClass();
    
    /**
     * Create command of the specified command class.
     * 
     * @param link
     *            the link
     * 
     * @return the convert to generict link command
     */
    private ConvertToGenerictLinkCommand createConvertToGenericLinkCommand(
            IGenericLink link) {

        // The command is built by reflection. Any failure is logged and null is returned.
        try {

            // We get the specific command class.
            Class<? extends ConvertToGenerictLinkCommand> cmdClass = getCommandClass();
                
            // A null command class means no command is built.
            if (cmdClass == null) {
                return null;
            }
            
            // We need the constructor which takes an IGenericLink and an
            // ClipboardElementSet as parameters.
            Constructor<? extends ConvertToGenerictLinkCommand> constructor = cmdClass
                    .getConstructor(IGenericLink.class, ClipboardElementSet.class);

            // Stays null when the link has no child elements, and the command's constructor then
            // receives null.
            ClipboardElementSet clipboardElementSet = null;
            // Collects every child element of the link; the set drops duplicates before the copy
            // info is built.
            Set<IMFElement> set = new HashSet<IMFElement>(link.selectElements("*"));
            CopyInfo copyInfo = ClipboardManager.createCopyInfo(set);

            // Copy elements only if there is at least one element.
            if (!copyInfo.clipboardElems.isEmpty()) {
                clipboardElementSet = new ClipboardElementSet(
                        copyInfo.clipboardElems, copyInfo.oldCommonParent, copyInfo.datas,
                        copyInfo.datas2, copyInfo.attrChanges,
                        copyInfo.copyInfoContributor);
            }
            // Class.getConstructor only finds a public constructor taking exactly (IGenericLink,
            // ClipboardElementSet).
            return constructor.newInstance(link, clipboardElementSet);
        }
        catch (Throwable e) {
            // Throwable is caught so that reflection or constructor errors are logged instead of
            // reaching the UI.
            WRUIStartupPlugin.logException(e, e.getMessage(), "com.cyderex.ide.ui");
        }

        return null;
    }

    /**
     * Calculate enabled.
     * 
     * @return true, if successful
     * 
     * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
     */
    protected final boolean calculateEnabled() {
        IMFElement elem = SelectionHelper
                .getModelElement(getSelection(), true);
        if (!(elem instanceof IGenericLink))
            return false;

        IGenericLink genLink = (IGenericLink) elem;
        // A link that already has the target qualified name cannot be converted to itself.
        if (genLink.getQName().getQualifiedName().equals(getQualifiedName()))
            return false;

        // The link's parent element is the source and its target element is the target.
        IMFElement sourceModel = genLink.getParentElement();
        IMFElement targetModel = genLink.getTargetElement();
        return canComplete(sourceModel, targetModel);
    }

    /**
     * Compared with the selected link's qualified name, to disable conversion to the same kind.
     */
    protected abstract String getQualifiedName();

    /**
     * Can complete.
     * 
     * @param sourceModel the source model
     * @param targetModel the target model
     * 
     * @return true, if successful
     */
    protected abstract boolean canComplete(IMFElement sourceModel,
            IMFElement targetModel);

    /**
     * Run.
     * 
     * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#run()
     */
    public final void run() {
        // Assumes calculateEnabled left a single IGenericLink selected.
        IGenericLink link = (IGenericLink) SelectionHelper
                .getModelElement(getSelection(), true);
        ConvertToGenerictLinkCommand cmd = createConvertToGenericLinkCommand(link);
        // Null only when command creation failed. That failure is already logged; this adds a
        // generic entry and runs nothing.
        if (cmd == null) {
            // Should not reach this point. Have to log an exception.
            Exception exc = new Exception("Cannot convert link");
            WRUIStartupPlugin.logException(exc, exc.getMessage(), "com.cyderex.ide.ui");
            
        }
        else {
            MFGraphEditor graphEditor = (MFGraphEditor) getWorkbenchPart();
            cmd.setEditor(graphEditor);
            // The editor and the viewer are both set before the command executes.
            cmd.setEditPartViewer(graphEditor.getMFScrollingGraphicalViewer());
            getWorkbenchPart().getAdapter(CommandStack.class)
                    .execute(cmd);
        }
    }
}
