/*
 * Pastes text-holding elements: after the parent class has created the element, the text of the
 * clipboard XML is copied into it.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

import org.dom4j.Element;

public abstract class AbstractTextContainerClipboardHandler extends UnmodifiableWithoutIdClipboardHandler {

    public AbstractTextContainerClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,Class<? extends IMFElement> publicType) {
        super(handlers,publicType);
    }

    /**
     * For the text containers of another process model (bpmbo, bpmsignal).
     */
    protected AbstractTextContainerClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,Class<? extends IMFElement> publicType, String modelId) {
        super(handlers,publicType,modelId);
    }

    /**
     * Final, so subclasses change what is copied only through getAttributesToCopy; the text is
     * copied only when the parent class returned an element, and a null result passes through
     * unchanged.
     */
    @Override
    protected final IMFElement createElement(Element copy, ClipboardContext clipboardContext, String pathToUnit,Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {
        IMFElement newElem = super.createElement(copy, clipboardContext, pathToUnit, publicType, parentId, targetElem);
        if (newElem != null) {
            copyText(copy, newElem);
        }
        return newElem;
    }
}
