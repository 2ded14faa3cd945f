/*
 * Clipboard handler for documentation elements, registered in BPMBOElement under IDocumentation.
 * Its only copied attribute is the language descriptor defined on AnalystNoteClipboardHandler, so
 * both classes share that one descriptor object; the rest of its behaviour comes from
 * AbstractTextContainerClipboardHandler.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentationClipboardHandler extends AbstractTextContainerClipboardHandler {
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

    static {
        ATTRIBUTES_TO_COPY.add(AnalystNoteClipboardHandler.LANGUAGE_ATTRIBUTE_TO_COPY);
    }

    public DocumentationClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
            Class<? extends IMFElement> publicType) {
        super(clipboardHandlers, publicType);
    }

    @Override
    public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
        return ATTRIBUTES_TO_COPY;
    }
}
