/*
 * Deletes an element from the parent it had when the operation was built, and exposes
 * undoOperation, which puts it back before the same next sibling. The inner class reads elem,
 * parent, root and nextSibling from the enclosing instance.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

public class UndoableDeleteMFOperation extends AbstractMFOperation {
    protected IMFElement elem;
    protected IMFElement parent;
    protected IMFRootElement root;
    protected IMFElement nextSibling;
    public AbstractMFOperation undoOperation;

    public UndoableDeleteMFOperation(IMFElement elem) {
        super(elem.getModelId());
        this.elem = elem;
        this.root = elem.getRootElement();
        this.parent = elem.getParentElement();
        this.undoOperation = new UndoOperation();
    }

    /**
     * The sibling is captured on the first execute, before removal, and kept for later runs, so
     * undo reinserts at the original spot.
     */
    private boolean initSiblingDone = false;

    private void initSibling() {
        if (initSiblingDone) {
            return;
        }
        nextSibling = elem.getNextSiblingElement();
        initSiblingDone = true;
    }

    @Override
    public Object execute() {
        initSibling();
        MFRegistry.getOperationManager(getModelId()).aboutToDelete(elem, root);
        ((MFElement)parent).removeChild(elem);
        return null;
    }

    private class UndoOperation extends AbstractMFOperation {
        public UndoOperation() {
            super(elem.getModelId());
        }

        @Override
        public Object execute() {
            ((MFElement)parent).addChild(elem, nextSibling);
            MFRegistry.getOperationManager(getModelId()).added(elem, root);
            return null;
        }
    }
}
