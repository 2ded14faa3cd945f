/*
 * Layout policy for children kept in document order. A drag inside the same parent becomes a
 * command that rewrites an order attribute on the parent element, holding space-separated child
 * ids. getMoveChildrenCommand checks the drop target; the list-based createMoveChildCommand then
 * sorts the dragged parts, drops no-op moves and builds the new id list. Create and add requests
 * give no command, and each child gets a non-resizable policy whose handle border follows this
 * policy's border provider.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.ReorderCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

public class MFOrderedLayoutEditPolicy
        extends AbstractOrderedLayoutEditPolicy {

    private final Predicate filter;

    private final String attrOrderName;

    private final String cmdLabel;

    public MFOrderedLayoutEditPolicy(Predicate filter, String attrOrderName, String cmdLabel) {
        this.filter = filter;
        // A null attribute name or label becomes an empty string.
        this.attrOrderName = StringUtils.defaultString(attrOrderName);
        this.cmdLabel = StringUtils.defaultString(cmdLabel);
    }

    protected final String getAttrOrderName() {
        return attrOrderName;
    }

    @Override
    protected Command getCreateCommand(CreateRequest request) {
        // Creating new children, and adding parts from another container, are not handled by this
        // policy.
        return null;
    }

    @Override
    protected Command createAddCommand(EditPart child, EditPart after) {
        return null;
    }

    @Override
    protected EditPolicy createChildEditPolicy(EditPart child) {
        NonResizableEditPolicy editPolicy = null;

        if (child instanceof GraphicalEditPart) {
            final GraphicalEditPart grEditPart = (GraphicalEditPart) child;

            // The border provider policy is read when selection handles are created, not when this
            // child policy is built.
            editPolicy = new MFNonResizableEditPolicy() {
                @Override
                protected MFMoveHandle.MFMoveHandleBorderProvider getMFMoveHandleBorderProvider() {
                    return MFNonResizableEditPolicy.getMFMoveHandleBorderProvider(MFOrderedLayoutEditPolicy.this.getBorderFigureProviderEditPolicy(), grEditPart);
                }
            };
        } else {
            editPolicy = new MFNonResizableEditPolicy();
        }

        return editPolicy;
    }

    @Override
    protected final Command createMoveChildCommand(EditPart child, EditPart after) {
        // Single-part move. It returns null when the part would land where it already is: after is
        // its current next sibling, or both are null because the part is already last.
        List children = child.getParent().getChildren();
        int childCount = children.size();
        int childIndex = children.indexOf(child);

        EditPart nextSibling = null;
        if (childIndex < childCount - 1) {
            nextSibling = (EditPart) children.get(childIndex + 1);
        }
        if ((after == null && nextSibling == null) || after == nextSibling) {
            return null;
        }

        /* compute elem to be moved in new postion */
        IMFElement elem = (IMFElement) child.getModel();

        IMFElement nextElem = null;
        if (after != null) {
            nextElem = (IMFElement) after.getModel();
        }
        // The element to place the moved one before is null when there is no reference part.
        return new ReorderCommand(elem, (IMFElement) child.getParent().getModel(), nextElem, elem.getModelId());
    }

    @Override
    protected final Command getMoveChildrenCommand(Request request) {
        return getMoveChildrenCommand(request, filter);
    }

    protected final Command getMoveChildrenCommand(Request request, Predicate childrenFilter) {
        final CompoundCommand command = new CompoundCommand();
        final ChangeBoundsRequest changeBoundsRequest = (ChangeBoundsRequest) request;
        // A request without a location yields a null command.
        if (changeBoundsRequest.getLocation() == null) {
            return null;
        }
        EditPart tgEditPart = (EditPart) changeBoundsRequest.getExtendedData().get("targetEditPart");
        List<EditPart> editParts = changeBoundsRequest.getEditParts();
        if (editParts != null && !editParts.isEmpty()) {
            EditPart after = getInsertionReference(request);
            // A target that passes the filter is one of the ordered children, so the drop is
            // treated as landing in that child's parent.
            if (tgEditPart != null && (childrenFilter == null || childrenFilter.evaluate(tgEditPart.getModel()))) {
                tgEditPart = tgEditPart.getParent();
            }
            // Only moves within the first dragged part's current parent are handled; otherwise the
            // compound stays empty.
            if (tgEditPart == editParts.get(0).getParent()) {
                Command cmd = createMoveChildCommand(editParts, after, childrenFilter);
                if (cmd != null) {
                    command.add(cmd);
                }
            }
        }
        return command.unwrap();
    }

    protected Command createMoveChildCommand(List<EditPart> editParts, EditPart after, Predicate childrenFilter) {
        return createMoveChildCommand(editParts, after, attrOrderName, cmdLabel, childrenFilter);
    }

    protected static final Command createMoveChildCommand(List<EditPart> editParts, EditPart after, String qname, String cmdLabel, Predicate childrenFilter) {
        // editParts must be non-empty, and the parent of its first part is taken as the parent of
        // all of them.
        EditPart parent = editParts.get(0).getParent();
        IMFElement parentModel = (IMFElement) parent.getModel();
        // The move is refused when the parent has no model or its project is not editable.
        if (parentModel == null || !MFMultiEditor.isEditableProject(parentModel))
            return null;
        List children = parent.getChildren();
        int childCount = children.size();
        List<EditPart> childrenToMove = new ArrayList<EditPart>(editParts);
        // Sorting by current index keeps the moved ids in their existing relative order, whatever
        // order the selection was made in.
        Collections.sort(childrenToMove, new Comparator<EditPart>() {
            public int compare(EditPart o1, EditPart o2) {
                int i1 = children.indexOf(o1), i2 = children.indexOf(o2);
                return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
            }
        });
        // The parts are contiguous when, once sorted, they sit at consecutive indices; only then
        // can a drop just before the next sibling be a no-op.
        boolean contiguous = true;
        int index = children.indexOf(childrenToMove.get(0));
        for (EditPart child : childrenToMove) {
            if (children.indexOf(child) != index) {
                contiguous = false;
                break;
            }
            index++;
        }
        EditPart lastChild = childrenToMove.get(childrenToMove.size() - 1);
        int childIndex = children.indexOf(lastChild);
        EditPart nextSibling = null;
        if (childIndex < childCount - 1) {
            nextSibling = (EditPart) children.get(childIndex + 1);
        }
        if (contiguous && after == nextSibling) {
            return null;
        }

        // Children rejected by the filter are left out of the order list entirely.
        List<String> idRefs = new ArrayList<String>();
        for (Iterator i = children.iterator(); i.hasNext();) {
            EditPart part = (EditPart) i.next();
            IMFElement elem = (IMFElement) part.getModel();
            if (childrenFilter != null && !childrenFilter.evaluate(elem))
                continue;
            idRefs.add(elem.valueOf("@id"));
        }

        List<String> idsToMove = new ArrayList<String>();
        for (EditPart child : childrenToMove) {
            IMFElement model = (IMFElement) child.getModel();
            String modelId = model.valueOf("@id");
            idsToMove.add(modelId);
            idRefs.remove(modelId);
        }
        IMFElement nextElem = after != null ? (IMFElement) after.getModel() : null;
        String nextElemId = nextElem != null ? nextElem.valueOf("@id") : "";
        // Example: for children a b c d, moving b and c with after = a leaves idRefs as a d. Since
        // a is at 0, the new order is b c a d. When the reference id is not in the list, the moved
        // ids go to the end.
        int newIndex = idRefs.indexOf(nextElemId);
        if (newIndex < 0) {
            newIndex = idRefs.size();
        }
        idRefs.addAll(newIndex, idsToMove);
        String newOrder = StringUtils.join(idRefs, ' ');
        // The parent's attribute named qname is replaced with the joined ids, and the command
        // carries the given label.
        Command cmd = new SetAttributeCommand(parentModel, qname, newOrder, parentModel.getModelId(), lastChild.getViewer());
        cmd.setLabel(cmdLabel);
        return cmd;
    }
}
