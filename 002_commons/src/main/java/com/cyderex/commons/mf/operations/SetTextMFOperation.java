/*
 * Replaces the text of one model element, calling aboutToChangeText on the model's operation
 * manager while the old text is still in place, then setText.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

public final class SetTextMFOperation extends AbstractMFOperation {

    private final IMFElement elem;
    private final String text;
    private final IMFRootElement rootElem;

    public SetTextMFOperation(IMFElement elem, String text, IMFRootElement rootElem) {
        super(elem.getModelId());
        this.elem = elem;
        // Stored as given; unlike the attribute operation, empty text is not turned into null.
        this.text = text;
        this.rootElem = rootElem;
    }

    @Override
    public Object execute() {
        MFRegistry.getOperationManager(getModelId()).aboutToChangeText(elem, rootElem);
        ((MFElement)elem).setText(text);
        return null;
    }
}
