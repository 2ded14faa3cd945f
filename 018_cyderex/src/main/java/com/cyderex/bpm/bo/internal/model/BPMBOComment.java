/*
 * Abstract base for comment elements, adding only the IBPMBOComment interface to BPMBOElement.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.model.IBPMBOComment;

import org.dom4j.Element;

public abstract class BPMBOComment extends BPMBOElement implements IBPMBOComment {
    
    public BPMBOComment(Element elem, String modelId) {
        super(elem, modelId);
    }
}
