/*
 * Operation that deletes an element. It notifies the model's operation manager first, then
 * detaches the element from its parent.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

/**
 * This operation encapsulate the delete of an element. 
 */
public class DeleteMFOperation extends AbstractMFOperation {
	protected final IMFElement elem;
	protected final IMFRootElement rootElem;

	public DeleteMFOperation(IMFElement elem, IMFRootElement rootElem) {
		super(elem.getModelId());
		this.elem = Preconditions.checkNotNull(elem);
		this.rootElem = Preconditions.checkNotNull(rootElem);
		
	}

	@Override
	public Object execute() {
        // Notification comes before removal, so listeners still see the element attached.
        MFRegistry.getOperationManager(getModelId()).aboutToDelete(this.elem, this.rootElem);
		// An element without a parent is not detached; only the notification happens. The parent
		// must be an MFElement, or the cast fails.
		if (this.elem.getParentElement() != null) {
			((MFElement)this.elem.getParentElement()).removeChild(this.elem);
		}
		// Deletion has no result value.
		return null;
	}
}
