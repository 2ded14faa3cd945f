/*
 * Model wrapper for a Documentation element, a localized comment whose public type IDocumentation
 * selects DocumentationClipboardHandler; ProjectDocumentation lists these as its children.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.model.IDocumentation;

import org.dom4j.Element;
import org.dom4j.QName;

public class Documentation extends LocalizedComment implements IDocumentation {

    public static final QName QNAME = getQName("Documentation");
    private static final Class<IDocumentation> PUBLIC_TYPE = IDocumentation.class;

    public Documentation(Element elem, String modelId) {
        super(elem, modelId);
    }

    @Override
    public Class<IDocumentation> getPublicType() {
        return PUBLIC_TYPE;
    }
}
