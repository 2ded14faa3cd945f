/*
 * Moves one element under a new parent, inserted before the given sibling, then reports the move
 * to the operation manager registered for the element's model id.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

public final class ReorderMFOperation extends AbstractMFOperation {

    private IMFElement elem;
    private IMFElement newParent;
    private IMFElement nextSibling;
    private final IMFRootElement rootElem;

    public ReorderMFOperation(IMFElement elem, IMFElement newParent, IMFElement nextSibling, IMFRootElement rootElem) {
        super(elem.getModelId());
        this.elem = elem;
        this.newParent = newParent;
        this.nextSibling = nextSibling;
        this.rootElem = rootElem;
    }

    @Override
    public Object execute() {
        // The old parent is read before removal so it can be passed to reordered() together with
        // the element and the root.
        MFElement oldParent = (MFElement)elem.getParentElement();
        oldParent.removeChild(elem);
        ((MFElement)newParent).addChild(elem, nextSibling);
        MFRegistry.getOperationManager(getModelId()).reordered(elem, oldParent, rootElem);
        return null;
    }

}
