/*
 * Abstract comment base shared by AnalystNote and Documentation, adding only the ILocalizedComment
 * interface.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.model.ILocalizedComment;

import org.dom4j.Element;

public abstract class LocalizedComment extends BPMBOComment implements ILocalizedComment {
    public LocalizedComment(Element elem, String modelId) {
        super(elem, modelId);
    }
}
