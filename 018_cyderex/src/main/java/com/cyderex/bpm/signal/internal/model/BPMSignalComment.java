/*
 * Abstract base for comment-like signal elements, adding nothing beyond the IBPMSignalComment
 * type.
 */
package com.cyderex.bpm.signal.internal.model;

import com.cyderex.bpm.signal.model.IBPMSignalComment;

import org.dom4j.Element;

public abstract class BPMSignalComment extends BPMSignalElement implements IBPMSignalComment {

	public BPMSignalComment(Element elem, String modelId) {
		super(elem, modelId);
	}

}
