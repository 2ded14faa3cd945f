/*
 * Model element for a single analyst note, bound to a bpmsignal AnalystNote node; it reports
 * IAnalystNote as its public type, which selects its clipboard handler.
 */
package com.cyderex.bpm.signal.internal.model;

import com.cyderex.bpm.signal.model.IAnalystNote;

import org.dom4j.Element;
import org.dom4j.QName;

public class AnalystNote extends LocalizedComment implements IAnalystNote {
	public static final QName QNAME = getQName("AnalystNote", "bpmsignal");
	private static final Class<IAnalystNote> PUBLIC_TYPE = IAnalystNote.class;
	
	public AnalystNote(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IAnalystNote> getPublicType() {
		return PUBLIC_TYPE;
	}


}
