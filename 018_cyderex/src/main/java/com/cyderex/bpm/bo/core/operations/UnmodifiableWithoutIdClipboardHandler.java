/*
 * Abstract base for handlers of elements that cannot be deleted or cut and that offer no child
 * node types. Its createElement always builds an element of the handler's own public type and
 * copies the subclass's attributes onto it.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public abstract class UnmodifiableWithoutIdClipboardHandler extends AbstractBPMBOClipboardHandler {
    public UnmodifiableWithoutIdClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
            Class<? extends IMFElement> publicType) {
        super(clipboardHandlers, publicType);
    }

    protected IMFElement createElement(Element copy, ClipboardContext clipboardContext, String pathToUnit,
            Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {
        // getPublicType() is used instead of the publicType argument; a null result skips
        // attribute copying and is returned unchanged.
        IMFElement newElem = createElement(getPublicType(), clipboardContext);
        if (newElem != null) {
            copyAttributes(copy, newElem, getAttributesToCopy(), clipboardContext, targetElem);
        }
        return newElem;
    }

    public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
        return false;
    }

    public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
        return false;
    }

    public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
        // Collections.emptyMap() is immutable, so callers cannot add child types through it.
        return Collections.emptyMap();
    }
}
