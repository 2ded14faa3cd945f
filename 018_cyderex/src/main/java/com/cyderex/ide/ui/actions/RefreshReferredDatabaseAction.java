/*
 * Refreshes the database that the selected data-model element maps to. It resolves the element
 * through DataModelHelper and hands the database to RefreshDatabaseAction.refresh, which runs the
 * type and driver checks and schedules the refresh jobs.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The action to refresh referred database metadata.
 */
public class RefreshReferredDatabaseAction extends LazySelectionAction {

    /**
     * Creates an action for workbench part.
     * 
     * @param part The workbench part.
     */
    public RefreshReferredDatabaseAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        IMFElement elem = SelectionHelper.getModelElement(getSelection(), true);
        // Only attributes, entities, relationships, relationship roles and generalizations
        // qualify; any other element disables the action.
        if (!(elem instanceof IAttribute) && !(elem instanceof IEntity) && !(elem instanceof IRelationship) && !(elem instanceof IRelationshipRole)
                        && !(elem instanceof IGeneralization)) {
            return false;
        }
        // Even a qualifying element stays disabled unless it maps to a database.
        if (DataModelHelper.getMappingDatabase(elem) != null) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        IMFElement elem = SelectionHelper.getModelElement(getSelection(), true);
        IDatabase db = DataModelHelper.getMappingDatabase(elem);
        // The mapping is checked again at run time, so a selection whose mapping has since
        // disappeared does nothing.
        if (db == null) {
            return;
        }
        RefreshDatabaseAction.refresh(db);
    }
}
