package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.commands.AddOKLinkCommand;
import com.cyderex.ide.ui.commands.ConvertToGenerictLinkCommand;
import com.cyderex.ide.ui.commands.ConvertToOKLinkCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * ConvertToOKLinkAction.
 * 
 */
public class ConvertToOKLinkAction extends ConvertToGenericLinkAction {

        /**
         * Instantiates a new convert to ok link action.
         * 
         * @param part the part
         */
        public ConvertToOKLinkAction(IWorkbenchPart part) {
            super(part);
        }

        /**
         * Command class.
         * 
         * @return the command class
         * 
         * @see com.cyderex.ide.ui.actions.ConvertToGenericLinkAction#getCommandClass()
         */
        @Override
        protected Class<? extends ConvertToGenerictLinkCommand> getCommandClass() {
            // Created by reflection, so ConvertToOKLinkCommand must keep a public (IGenericLink,
            // ClipboardElementSet) constructor.
            return ConvertToOKLinkCommand.class;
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
            return "OKLink";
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
        protected final boolean canComplete(IMFElement sourceModel,
                IMFElement targetModel) {
            // Uses the same rules as drawing a new OK link: the source must be able to start one,
            // and the source and target must be able to complete it.
            if (AddOKLinkCommand.canStart(sourceModel)
                    && AddOKLinkCommand.canComplete(sourceModel, targetModel)) {
                return true;
            }
            return false;
        }

    }
