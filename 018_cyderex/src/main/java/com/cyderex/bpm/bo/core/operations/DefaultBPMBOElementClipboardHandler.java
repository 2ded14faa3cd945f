/*
 * Fallback clipboard handler that BPMBOElement returns for any public type without a registered
 * handler. It refuses both delete and cut, and both of its static collections stay empty, so it
 * names no child node types and no attributes to copy.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The default clipboard event handler for BO elements
 */
public class DefaultBPMBOElementClipboardHandler extends AbstractBPMBOClipboardHandler {
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

    /**
     * Passes null as the public type because this one instance serves every unregistered type
     * rather than a single type.
     */
    public DefaultBPMBOElementClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers) {
        super(clipboardHandlers, null);
    }

    public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
        return false;
    }

    public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
        return false;
    }

    public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
        return CHILD_NODE_TYPES;
    }

    @Override
    public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
        return ATTRIBUTES_TO_COPY;
    }
}
