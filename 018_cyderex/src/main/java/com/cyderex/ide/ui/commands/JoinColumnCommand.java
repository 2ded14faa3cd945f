/*
 * Replaces the join-column children of either a single element or both roles of a relationship
 * with new ones built from column infos, with undo and redo. With no target infos the given
 * element itself is the parent. Otherwise the element is treated as a relationship whose first
 * role takes the source infos and whose second role takes the target infos. Execute deletes the
 * existing join columns, creates one new join column per info with a non-empty column name, and
 * remembers both sets. Undo and redo move the remembered elements back and forth rather than
 * recreating them.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.ui.dialogs.JoinColumnInfo;

import java.util.ArrayList;
import java.util.List;

public final class JoinColumnCommand extends AbstractMFCommand {
    private IMFElement elem;
    private IMFElement sourceParent;
    private IMFElement targetParent;
    /**
     * Old and new children are kept per parent, so undo can re-attach the removed elements and
     * redo can re-attach the created ones.
     */
    private List<IMFElement> oldSourceElems;
    private List<IMFElement> oldTargetElems;
    private List<IMFElement> newSourceElems;
    private List<IMFElement> newTargetElems;
    /**
     * A null target list selects single-parent mode in execute, undo and redo alike.
     */
    private List<JoinColumnInfo> sourceInfos;
    private List<JoinColumnInfo> targetInfos;

    public JoinColumnCommand(IMFElement elem, List<JoinColumnInfo> sourceInfos,
            List<JoinColumnInfo> targetInfos) {
        super(elem);
        this.elem = elem;
        this.sourceInfos = sourceInfos;
        this.targetInfos = targetInfos;
    }

    public final boolean canExecute() {
        return true;
    }

    @Override
    public final void execute() {
        if (targetInfos == null) {
            sourceParent = elem;
            oldSourceElems = new ArrayList<IMFElement>();
            newSourceElems = new ArrayList<IMFElement>();
            // Existing children are collected before deletion so they can be restored on undo.
            oldSourceElems = sourceParent.selectElements("db:JoinColumn");
            for (IMFElement e : oldSourceElems) {
                delete(e);
            }
            for (JoinColumnInfo info : sourceInfos) {
                // Infos with an empty column name produce no join column; three infos with columns
                // "A", "" and "B" yield two new children.
                if (!info.getColumn().equals("")) {
                    IMFElement subElem = createElement(IJoinColumn.class,
                            getModelId());
                    // Each join column stores the attribute id from the info and uses the column
                    // as its name.
                    setAttribute(subElem, "attribute", info.getAttributeId());
                    setAttribute(subElem, "name", info.getColumn());
                    addChild(subElem, sourceParent, null);
                    newSourceElems.add(subElem);
                }
            }
        } else {
            IRelationship rel = (IRelationship) elem;
            // In this mode elem must be a relationship; role 1 is the source parent and role 2 the
            // target parent.
            sourceParent = rel.getRelationshipRole1();
            targetParent = rel.getRelationshipRole2();
            oldSourceElems = new ArrayList<IMFElement>();
            oldSourceElems = sourceParent.selectElements("db:JoinColumn");
            newSourceElems = new ArrayList<IMFElement>();
            newTargetElems = new ArrayList<IMFElement>();
            oldTargetElems = new ArrayList<IMFElement>();
            oldTargetElems = targetParent.selectElements("db:JoinColumn");
            for (IMFElement e : oldSourceElems) {
                delete(e);
            }
            for (IMFElement e : oldTargetElems) {
                delete(e);
            }
            for (JoinColumnInfo info : sourceInfos) {
                if (!info.getColumn().equals("")) {
                    IMFElement subElem = createElement(IJoinColumn.class,
                            getModelId());
                    setAttribute(subElem, "attribute", info.getAttributeId());
                    setAttribute(subElem, "name", info.getColumn());
                    addChild(subElem, sourceParent, null);
                    newSourceElems.add(subElem);
                }
            }
            for (JoinColumnInfo info : targetInfos) {
                if (!info.getColumn().equals("")) {
                    IMFElement subElem = createElement(IJoinColumn.class,
                            getModelId());
                    setAttribute(subElem, "attribute", info.getAttributeId());
                    setAttribute(subElem, "name", info.getColumn());
                    addChild(subElem, targetParent, null);
                    newTargetElems.add(subElem);
                }
            }
        }
        endOperationSession();
    }

    @Override
    public final void undo() {
        // Created children are removed before the old ones are re-added, so the parent ends with
        // the same children it had before execute.
        for (IMFElement e : newSourceElems) {
            delete(e);
        }
        for (IMFElement e : oldSourceElems) {
            addChild(e, sourceParent, null);
        }
        // Target lists are touched only in relationship mode, where execute filled them.
        if (targetInfos != null) {
            for (IMFElement e : newTargetElems) {
                delete(e);
            }
            for (IMFElement e : oldTargetElems) {
                addChild(e, targetParent, null);
            }
        }
        endOperationSession();
    }

    @Override
    public final void redo() {
        // Redo re-adds the same element objects created in execute instead of building new ones,
        // then deletes the old children again.
        for (IMFElement e : newSourceElems) {
            addChild(e, sourceParent, null);
        }
        for (IMFElement e : oldSourceElems) {
            delete(e);
        }
        if (targetInfos != null) {
            for (IMFElement e : newTargetElems) {
                addChild(e, targetParent, null);
            }
            for (IMFElement e : oldTargetElems) {
                delete(e);
            }
        }
        endOperationSession();
    }
}
