/*
 * Model wrapper for an analyst note element, a localized comment whose public type IAnalystNote
 * selects AnalystNoteClipboardHandler in BPMBOElement's clipboard registry.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.model.IAnalystNote;

import org.dom4j.Element;
import org.dom4j.QName;

public class AnalystNote extends LocalizedComment implements IAnalystNote {
    /** The qname of AnalystNote */
    public static final QName QNAME = getQName("AnalystNote");
    private static final Class<IAnalystNote> PUBLIC_TYPE = IAnalystNote.class;

    
    public AnalystNote(Element elem, String modelId) {
        super(elem, modelId);
    }


    
    @Override
    public Class<IAnalystNote> getPublicType() {
        return PUBLIC_TYPE;
    }
}
