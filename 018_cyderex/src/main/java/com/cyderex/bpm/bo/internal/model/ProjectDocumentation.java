/*
 * Model wrapper for the ProjectDocumentation element, whose public type maps to
 * ProjectDocumentationClipboardHandler and which holds Documentation children.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.model.IDocumentation;
import com.cyderex.bpm.bo.model.IProjectDocumentation;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class ProjectDocumentation extends BPMBOElement implements IProjectDocumentation {

    public static final QName QNAME = getQName("ProjectDocumentation");
    private static final Class<IProjectDocumentation> PUBLIC_TYPE = IProjectDocumentation.class;

    public ProjectDocumentation(Element elem, String modelId) {
        super(elem, modelId);
    }

    @Override
    public Class<IProjectDocumentation> getPublicType() {
        return PUBLIC_TYPE;
    }

    
    /**
     * Selects child elements named "Documentation", the same name that
     * ProjectDocumentationClipboardHandler registers as its only child node type.
     */
    public List<IDocumentation> getDocumentationList() {
        return selectElements("Documentation", null);
    }
}
