/*
 * Moves an element under a new parent and reports the move to the model's operation manager as a
 * deletion followed by an addition, not as a reorder. The element is detached from its current
 * parent, if it has one, then inserted before nextSibling, or after it when afterMode is set.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

public final class TransferMFOperation extends AbstractMFOperation {

    private final IMFElement elem;
    private final IMFElement newParent;
    private final IMFRootElement rootElem;
    private final IMFElement nextSibling;
    /**
     * False until setAfterMode(true) is called, which must happen before execute to take effect.
     */
    private boolean afterMode;

    public TransferMFOperation(IMFElement elem, IMFElement newParent, IMFElement nextSibling, IMFRootElement rootElem) {
        super(elem.getModelId());
        this.elem = elem;
        this.rootElem = Preconditions.checkNotNull(rootElem);
        this.newParent = Preconditions.checkNotNull(newParent);
        this.nextSibling = nextSibling;
    }

    public final void setAfterMode(boolean afterMode) {
        this.afterMode = afterMode;
    }

    @Override
    public Object execute() {
        MFOperationManager operationManager = MFRegistry.getOperationManager(getModelId());
        // aboutToDelete runs while the element is still attached, and added runs only after the
        // insertion.
        operationManager.aboutToDelete(elem, rootElem);
        IMFElement oldParent = elem.getParentElement();
        if (oldParent != null) {
            ((MFElement)oldParent).removeChild(elem);
        }
        if (afterMode) {
            ((MFElement)newParent).addChildAfter(elem, nextSibling);
        } else {
            ((MFElement)newParent).addChild(elem, nextSibling);
        }

        operationManager.added(elem, rootElem);
        return null;
    }

}
