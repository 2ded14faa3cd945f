/*
 * Turns one model-change event into refresh requests for the data-model outline. refreshOutline
 * first asks for whole-type refreshes of changed elements. Next it asks for parent refreshes keyed
 * on a delta kind or on a changed attribute name. Last, hand-written loops pick nodes the generic
 * calls cannot reach, such as the relationship above a join column's role or the attributes and
 * relationships of an entity whose duration changed. Every request goes through the handler, and
 * the method keeps no state of its own.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ITable;

/**
 * Refreshes the data-model outline after a model change. All work is done through
 * handler.prepareTo* calls, driven by the delta kinds (ADDED, REMOVED, CHANGED, REORDERED) and attribute names in
 * the event.
 */
public class DataModelOutlineRefreshStrategy extends AbstractOutlineRefreshStrategy {
    /**
     * Each prepareToRefreshAll and prepareToRefreshAllParents call names one element type and one
     * selector, either a delta kind or an attribute name, so a type that must react to several
     * kinds needs one call per kind; a new model type shown in this outline needs its own lines
     * here.
     */
    protected void refreshOutline(MFElementChangedEvent event, MFRefreshHandler handler) {
        // For CHANGED each changed element's own node is refreshed. The loops below call
        // isAttributeChanged on deltas of this kind.
        handler.prepareToRefreshAll(IPackage.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IEntity.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IAttribute.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IDatabase.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IRelationship.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IRelationshipRole1.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IRelationshipRole2.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(ISubType.class, IMFElementDelta.CHANGED, event);
        handler.prepareToRefreshAll(IProperty.class, IMFElementDelta.CHANGED, event);

        // ADDED and REMOVED refresh the parent node. Packages and entities also use REORDERED, while
        // schemas and sequences use ADDED only.
        handler.prepareToRefreshAllParents(IPackage.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IPackage.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IPackage.class, IMFElementDelta.REORDERED, event);
        handler.prepareToRefreshAllParents(IAttribute.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IAttribute.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IEntity.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IEntity.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IEntity.class, IMFElementDelta.REORDERED, event);
        handler.prepareToRefreshAllParents(IDatabase.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IDatabase.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(ISubType.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(ISubType.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IDBMetaData.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IDBMetaData.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(IDBError.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IDBError.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(ITable.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(ITable.class, IMFElementDelta.REMOVED, event);
        handler.prepareToRefreshAllParents(ISchema.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(ISequence.class, IMFElementDelta.ADDED, event);
        // A "name" change refreshes the parent as well, on top of the element's own CHANGED
        // refresh above.
        handler.prepareToRefreshAllParents(IAttribute.class, "name", event);
        handler.prepareToRefreshAllParents(IDatabase.class, "name", event);
        handler.prepareToRefreshAllParents(ISubType.class, "name", event);
        handler.prepareToRefreshAllParents(IPackage.class, "name", event);
        handler.prepareToRefreshAllParents(IEntity.class, "name", event);
        handler.prepareToRefreshAllParents(IRelationship.class, "name", event);
        handler.prepareToRefreshAllParents(IRelationshipRole1.class, "name", event);
        handler.prepareToRefreshAllParents(IRelationshipRole2.class, "name", event);
        // Property additions and removals refresh the parent the same way the kind-based calls
        // above do; they sit among the attribute-name calls but take a delta kind.
        handler.prepareToRefreshAllParents(IProperty.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IProperty.class, IMFElementDelta.REMOVED, event);
        // For either role, derivationQuery is the only attribute besides name that reaches the
        // role's parent in this method; changes to other role attributes refresh only the role's
        // own node here.
        handler.prepareToRefreshAllParents(IRelationshipRole1.class, "derivationQuery", event);
        handler.prepareToRefreshAllParents(IRelationshipRole2.class, "derivationQuery", event);
        handler.prepareToRefreshAllParents(IRelationship.class, IMFElementDelta.ADDED, event);
        handler.prepareToRefreshAllParents(IRelationship.class, IMFElementDelta.REMOVED, event);

        // Generalization deltas are taken with no kind filter, so additions, removals and changes
        // all land here; both the former parent and the current parent are passed, which covers an
        // element that moved between parents as well as one that stayed put.
        for (IMFElementDelta delta : event.getDeltas(IGeneralization.class)) {
            handler.prepareToRefresh(delta.getOldParentElement());
            handler.prepareToRefresh(delta.getElement().getParentElement());
        }

        // Join columns count only under a relationship role. For ADDED the role comes from the
        // current parent, and the refresh goes one level up, to the role's parent.
        for (IMFElementDelta delta : event.getDeltas(IJoinColumn.class,  IMFElementDelta.ADDED)) {
            IMFElement element = delta.getElement().getParentElement();
            if(element instanceof IRelationshipRole) {
                // Example: a column added under role R of relationship Rel hands Rel to the
                // handler, not R.
                handler.prepareToRefresh(element.getParentElement());
            }
        }

        // For REMOVED the role is read through the old parent instead. Columns under any other
        // parent are ignored.
        for (IMFElementDelta delta : event.getDeltas(IJoinColumn.class,  IMFElementDelta.REMOVED)) {
            // The old parent is the role the column was taken from, and the same one-level-up step
            // then yields that role's parent.
            IMFElement element = delta.getOldParentElement();
            if(element instanceof IRelationshipRole) {
                handler.prepareToRefresh(element.getParentElement());
            }
        }

        // entity duration changed: refresh its attributes and relationships
        for (IMFElementDelta delta : event.getDeltas(IEntity.class, IMFElementDelta.CHANGED)) {
            // Only deltas whose changed attributes include duration enter; other entity changes
            // were already covered by the whole-type CHANGED call at the top.
            if (delta.isAttributeChanged("duration")) {
                IEntity entity = (IEntity) delta.getElement();
                for (IAttribute attr : entity.getAttributeList()) {
                    handler.prepareToRefresh(attr);
                }
                // Relationships come from both the incoming and the outgoing list, and each is
                // refreshed together with its two role nodes, so both ends of every relationship
                // touching the entity are included.
                for (IRelationship rel : entity.getIncomingRelationshipList()) {
                    handler.prepareToRefresh(rel);
                    handler.prepareToRefresh(rel.getRelationshipRole1());
                    handler.prepareToRefresh(rel.getRelationshipRole2());
                }
                for (IRelationship rel : entity.getOutgoingRelationshipList()) {
                    handler.prepareToRefresh(rel);
                    handler.prepareToRefresh(rel.getRelationshipRole1());
                    handler.prepareToRefresh(rel.getRelationshipRole2());
                }
            }
        }

        
        for (IMFElementDelta delta : event.getDeltas(IRelationship.class, IMFElementDelta.CHANGED)) {
            // Only a db:isView change triggers this. The relationship's own node is already
            // covered by the CHANGED call at the top, so only its roles are added here, and a null
            // role is skipped.
            if (delta.isAttributeChanged("db:isView")) {
                IRelationship relationship = (IRelationship) delta.getElement();
                IRelationshipRole relationshipRole = relationship.getRelationshipRole1();
                if (relationshipRole != null) {
                    handler.prepareToRefresh(relationshipRole);
                }
                relationshipRole = relationship.getRelationshipRole2();
                if (relationshipRole != null) {
                    handler.prepareToRefresh(relationshipRole);
                }
            }
        }


    }
}
