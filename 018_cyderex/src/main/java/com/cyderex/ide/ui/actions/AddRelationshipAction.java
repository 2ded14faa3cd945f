/*
 * Starts the connection tool for a relationship between entities. AddRelationshipCommand.canStart
 * on the selection decides enablement. The tool's source is the entity that getSourceEntity
 * derives from the selection, not the selected element itself.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.commands.AddRelationshipCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a Relationship
 */
public class AddRelationshipAction extends AbstractConnectionAction {

    public AddRelationshipAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        return AddRelationshipCommand.canStart(SelectionHelper.getModelElement(getSelection(), true));
    }

    @Override
    public void run() {
        runTool();
    }

    @Override
    protected String getToolName() {
        return "Relationship";
    }

    @Override
    protected IMFElement retrieveSelectedSourceElement() {
        // The selection may be something other than an entity. getSourceEntity maps it to the
        // entity the connection starts from.
        return AddRelationshipCommand.getSourceEntity(SelectionHelper.getModelElement(getSelection(), true));
    }

    @Override
    public boolean canJoin(IMFElement source, IMFElement target) {
        // Only entity-to-entity joins are accepted. This check alone does not reject a source and
        // target that are the same entity.
        if (source instanceof IEntity && target instanceof IEntity)
            return true;
        return false;
    }

}
