package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.commands.AddKOLinkCommand;
import com.cyderex.ide.ui.commands.ConvertToGenerictLinkCommand;
import com.cyderex.ide.ui.commands.ConvertToKOLinkCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * ConvertToKOLinkAction.
 * 
 */
public class ConvertToKOLinkAction extends ConvertToGenericLinkAction {

    /**
     * Instantiates a new convert to KO link action.
     * 
     * @param part the part
     */
    public ConvertToKOLinkAction(IWorkbenchPart part) {
        super(part);
    }
    
    /**
     * Command Class.
     * 
     * @return the command class
     * 
     * @see com.cyderex.ide.ui.actions.ConvertToGenericLinkAction#getCommandClass()
     */
    @Override
    protected Class<? extends ConvertToGenerictLinkCommand> getCommandClass() {
        // Created by reflection, so ConvertToKOLinkCommand must keep a public (IGenericLink,
        // ClipboardElementSet) constructor.
        return ConvertToKOLinkCommand.class;
    }

    /**
     * Qualified name.
     * 
     * @return the string
     * 
     * @see com.cyderex.ide.ui.actions.ConvertToGenericLinkAction#getQualifiedName()
     */
    @Override
    protected final String getQualifiedName() {
        // Links that already have this qualified name disable the action.
        return "KOLink";
    }
    
    /**
     * Can complete.
     * 
     * @param sourceModel the source model
     * @param targetModel the target model
     * 
     * @return true, if successful
     * 
     * @see com.cyderex.ide.ui.actions.ConvertToGenericLinkAction#canComplete(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement)
     */
    @Override
    protected final boolean canComplete(IMFElement sourceModel, IMFElement targetModel) {
        // Uses the same rules as drawing a new KO link: the source must be able to start one and
        // the pair must be able to complete it.
        if (AddKOLinkCommand.canStart(sourceModel) && AddKOLinkCommand.canComplete(sourceModel, targetModel)) {
            return true;
        }
        return false;
    }

}
