/*
 * Provides one shared clipboard handler that handles nothing: INSTANCE is built with null
 * handlers, a null public type and an empty model id. Its overrides return null for copies and
 * paste operations, a fresh empty set for unknown children, and two static collections for child
 * node types and attributes to copy.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public final class UnknownClipboardHandler extends AbstractMFClipboardHandler {

    /**
     * Neither static collection is filled anywhere in this class, so every caller gets the same
     * empty, mutable instance.
     */
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
    public static final UnknownClipboardHandler INSTANCE = new UnknownClipboardHandler(null, null, "");

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private UnknownClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
            Class<? extends IMFElement> publicType, String modelId) {
        super(handlers, publicType, modelId);
    }

    @Override
    public Copy createCopy(IMFElement elem, Collection<UnknownElement> unknownElements, Set<String> allInputIds) {
        return null;
    }

    @Override
    public Collection<UnknownElement> getUnknownChildren(IMFElement elem) {
        return Sets.newHashSet();
    }

    @Override
    public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
        return CHILD_NODE_TYPES;
    }

    @Override
    public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
        return ATTRIBUTES_TO_COPY;
    }

    @Override
    public PasteOperationInfo getPasteOperations(IMFElement elem, ClipboardElementSet cbxmlElements,
            Map<String, Object> allInputs, IProgressMonitor monitor) {
        return null;
    }
}
