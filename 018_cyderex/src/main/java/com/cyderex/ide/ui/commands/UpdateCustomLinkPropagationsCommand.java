/*
 * Undoable command that ties a link on a page to a link sequence through a CustomLinkPropagations
 * child, found by its navigatedLink attribute. The constructor looks up the existing child and
 * stores one decision in change: remove the child when the new sequence id is empty, create one
 * when none exists, update linkSequence when the value differs, or do nothing. execute, undo and
 * redo then replay or reverse that single decision, and each one ends the operation session.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IGenericPage;

import org.apache.commons.lang.StringUtils;

public class UpdateCustomLinkPropagationsCommand extends AbstractMFCommand {
    private static final int NO_CHANGE = 0;
    private static final int ADD_ELEMENT = 1;
    private static final int REMOVE_ELEMENT = 2;
    private static final int UPDATE_ATTRIBUTE = 3;
    private String seqId;
    private IGenericPage page;
    private IMFElement propagations;
    private String oldSeqId;
    public int change = NO_CHANGE;
    
    public UpdateCustomLinkPropagationsCommand(String linkId, String seqId, IGenericPage page) {
        super(page);
        setLabel("Associate Link Sequence");
        // A null seqId becomes "", so null and empty both mean that the association should be
        // removed.
        this.seqId = StringUtils.defaultString(seqId);
        this.page = page;
        IMFElement oldpropagations = page.selectSingleElement(
                "CustomLinkPropagations[@navigatedLink = '" + linkId + "']");
        // An empty sequence with no existing child leaves change at NO_CHANGE.
        if (this.seqId.equals("")) {
            if (oldpropagations!=null) {
                this.propagations = oldpropagations;
                change = REMOVE_ELEMENT; 
            }
        } else {
            if (oldpropagations == null) {
                // The new child is built and given its id here but is attached to the page only in
                // execute; the id is the first free one under the page's id, with no extra
                // exclusion set.
                propagations = createElement(ICustomLinkPropagations.class, getModelId());
                Pair<String, Integer> id = page.getRootElement().getIdProvider().getFirstFreeId(page.valueOf("@id"), 
                        ICustomLinkPropagations.class, null, true);
                setAttribute(propagations, "id", id.first);
                setAttribute(propagations, "navigatedLink", linkId);
                setAttribute(propagations, "linkSequence", seqId);
                change = ADD_ELEMENT;
            } else {
                this.propagations=oldpropagations;
                // Kept for undo; an equal value leaves change at NO_CHANGE, so the command cannot
                // execute.
                oldSeqId = this.propagations.valueOf("@linkSequence");
                if (!oldSeqId.equals(seqId)) {
                    change = UPDATE_ATTRIBUTE;
                }
            }
        }
    }

    /**
     * False exactly when the constructor found nothing to change.
     */
    public final boolean canExecute() {
        if (change != NO_CHANGE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void execute() {
        switch (change) {
        case ADD_ELEMENT:
            addChild(propagations, page, null);
            break;
        case REMOVE_ELEMENT:
            delete(propagations);
            break;
        case UPDATE_ATTRIBUTE:
            setAttribute(propagations, "linkSequence", seqId);
            break;
        }
        endOperationSession();
    }

    @Override
    public final void undo() {
        // Mirrors execute: an added child is deleted, a removed child is re-added to the same
        // page, and an updated attribute gets the saved value back.
        switch (change) {
        case ADD_ELEMENT:
            delete(propagations);
            break;
        case REMOVE_ELEMENT:
            addChild(propagations, page, null);
            break;
        case UPDATE_ATTRIBUTE:
            setAttribute(propagations, "linkSequence", oldSeqId);
            break;
        }
        endOperationSession();
    }

    @Override
    public final void redo() {
        execute();
    }
}
