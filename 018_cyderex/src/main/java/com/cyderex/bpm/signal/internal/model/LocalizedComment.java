/*
 * Abstract layer between BPMSignalComment and the note and documentation classes, adding only the
 * ILocalizedComment type.
 */
package com.cyderex.bpm.signal.internal.model;

import com.cyderex.bpm.signal.model.ILocalizedComment;

import org.dom4j.Element;

public abstract class LocalizedComment extends BPMSignalComment implements ILocalizedComment {

	public LocalizedComment(Element elem, String modelId) {
		super(elem, modelId);
	}

}
