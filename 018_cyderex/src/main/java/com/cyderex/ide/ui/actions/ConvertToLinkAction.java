package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.commands.AddLinkCommand;
import com.cyderex.ide.ui.commands.ConvertToGenerictLinkCommand;
import com.cyderex.ide.ui.commands.ConvertToLinkCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * ConvertToLinkAction.
 * 
 */
public class ConvertToLinkAction extends ConvertToGenericLinkAction {

    /**
     * Instantiates a new convert to link action.
     * 
     * @param part the part
     */
    public ConvertToLinkAction(IWorkbenchPart part) {
        super(part);
    }
    
    /**
     * Command Class.
     * 
     * @return the class<? extends convert to generict link command>
     * 
     * @see com.cyderex.ide.ui.actions.ConvertToGenericLinkAction#getCommandClass()
     */
    @Override
    protected Class<? extends ConvertToGenerictLinkCommand> getCommandClass() {
        // Created by reflection, so ConvertToLinkCommand must keep a public (IGenericLink,
        // ClipboardElementSet) constructor.
        return ConvertToLinkCommand.class;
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
        return "Link";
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
        // Uses the same rules as drawing a new link: the source must be able to start one and the
        // pair must be able to complete it.
        if (AddLinkCommand.canStart(sourceModel) && AddLinkCommand.canComplete(sourceModel, targetModel)) {
            return true;
        }
        return false;
    }
}
