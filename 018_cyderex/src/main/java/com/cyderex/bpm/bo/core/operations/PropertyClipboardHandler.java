/*
 * Clipboard handler for Property elements, registered in BPMBOElement under IProperty. Its static
 * block fills the attribute list and the child node map once, when the class loads, and every
 * instance returns those same shared collections.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.bpm.bo.model.ICaseValue;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyClipboardHandler extends AbstractBPMBOClipboardHandler {
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

    static {
        // The list keeps this order: name, type, selectionPolicy, then caseValueOrder; type and
        // selection policy are plain descriptors under the general property type.
        ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
        ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("type", "Type",
                ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
        ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("selectionPolicy", "Selection Policy",
                ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
        // caseValueOrder is an order descriptor tied to the "CaseValue" children, which matches
        // the key registered just below.
        ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor("caseValueOrder", "Case Values",
                "CaseValue", ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
        CHILD_NODE_TYPES.put("CaseValue", ICaseValue.class);
        // Because the map is a LinkedHashMap, CaseValue stays first and the comment node types
        // added here follow it in insertion order.
        addBPMCommentNodeTypes(CHILD_NODE_TYPES);
    }

    public PropertyClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
            Class<? extends IMFElement> publicType) {
        super(clipboardHandlers, publicType);
    }

    public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
        return CHILD_NODE_TYPES;
    }

    @Override
    public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
        return ATTRIBUTES_TO_COPY;
    }
}
