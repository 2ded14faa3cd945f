/*
 * Base for commands that change a grid structure; it adds a way to end the operation session while
 * the tabbed property sheet's tab updater is switched off.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class AbstractChangeGridStructureCommand extends AbstractMFCommand {

    public AbstractChangeGridStructureCommand(IMFElement refElem) {
        super(refElem);
    }

    /**
     * This method excludes the refresh of the tabbed sheet page
     */
    protected final void fEndOperationSession() {
        TabbedPropertySheetPage tabbedPropertySheetPage = SelectionHelper
                .retrieveTabbedPropertySheetPage(false);
        // The finally block turns the updater back on even when endOperationSession throws; when
        // no page is found, the session just ends.
        try {
            if (tabbedPropertySheetPage != null) {
                tabbedPropertySheetPage.setDisableTabsUpdater(true);
            }
            endOperationSession();
        } finally {
            if (tabbedPropertySheetPage != null) {
                tabbedPropertySheetPage.setDisableTabsUpdater(false);
            }
        }
    }
}
