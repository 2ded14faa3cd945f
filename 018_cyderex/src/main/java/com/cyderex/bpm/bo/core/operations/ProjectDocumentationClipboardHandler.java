/*
 * Clipboard handler for the project documentation element, registered in BPMBOElement under
 * IProjectDocumentation. It names Documentation as its only child node type, copies no attributes
 * of its own and refuses deletion. Its createElement override builds the new element from the
 * public type it is handed, and it writes to standard output when that fails.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.bpm.bo.model.IDocumentation;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class ProjectDocumentationClipboardHandler extends AbstractBPMBOClipboardHandler {
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

    static {
        // The key "Documentation" matches the child element name that
        // ProjectDocumentation.getDocumentationList selects.
        CHILD_NODE_TYPES.put("Documentation", IDocumentation.class);
    }

    public ProjectDocumentationClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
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

    public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
        return false;
    }

    protected IMFElement createElement(Element copy, ClipboardContext clipboardContext, String pathToUnit,
            Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {
        // Uses the publicType argument rather than getPublicType(), so the caller decides which
        // type is created.
        IMFElement newElem = createElement(publicType, clipboardContext);
        if (newElem != null) {
            copyAttributes(copy, newElem, getAttributesToCopy(), clipboardContext, targetElem);
        }
        // A null result is only printed, not thrown, so callers must handle a null return.
        if (newElem == null) {
            System.out.println(getClass().getSimpleName() + ".createElement cannot create element for publicType='"
                    + publicType + "'");
        }
        return newElem;
    }
}
