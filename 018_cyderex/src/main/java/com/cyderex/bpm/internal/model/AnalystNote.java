/*
 * Wraps one AnalystNote element. QNAME names it in the process model's namespace, and
 * getPublicType returns IAnalystNote, the key BPMElement uses to find its clipboard handler.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IAnalystNote;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * AnalystNote element (IAnalystNote).
 */
public class AnalystNote extends BPMElement implements IAnalystNote {

	public static final QName QNAME = getQName("AnalystNote");

	private static final Class<IAnalystNote> PUBLIC_TYPE = IAnalystNote.class;

	public AnalystNote(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IAnalystNote> getPublicType() {
		return PUBLIC_TYPE;
	}
}
