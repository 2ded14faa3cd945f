/*
 * Model wrapper for the AnalystNotes container, whose public type IAnalystNotes maps to
 * AnalystNotesClipboardHandler.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.model.IAnalystNote;
import com.cyderex.bpm.bo.model.IAnalystNotes;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class AnalystNotes extends BPMBOElement implements IAnalystNotes {
    public static final QName QNAME = getQName("AnalystNotes");
    private static final Class<IAnalystNotes> PUBLIC_TYPE = IAnalystNotes.class;

    
    public AnalystNotes(Element elem, String modelId) {
        super(elem, modelId);
    }


    
    @Override
    public Class<IAnalystNotes> getPublicType() {
        return PUBLIC_TYPE;
    }

    
    /**
     * Selects the child elements named "AnalystNote" and returns them as a list of IAnalystNote,
     * matching the AnalystNote wrapper class.
     */
    public List<IAnalystNote> getAnalystNoteList() {
        return selectElements("AnalystNote", null);
    }
}
