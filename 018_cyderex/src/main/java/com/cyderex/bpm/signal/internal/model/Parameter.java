/*
 * Model element for a signal parameter, reporting IParameter as its public type and reaching its
 * own notes and documentation by child name.
 */
package com.cyderex.bpm.signal.internal.model;

import com.cyderex.bpm.signal.model.IAnalystNotes;
import com.cyderex.bpm.signal.model.IParameter;
import com.cyderex.bpm.signal.model.IProjectDocumentation;

import org.dom4j.Element;
import org.dom4j.QName;

public class Parameter extends BPMSignalElement implements IParameter {
	public static final QName QNAME = getQName("Parameter", "bpmsignal");
	private static final Class<IParameter> PUBLIC_TYPE = IParameter.class;
	
	public Parameter(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IParameter> getPublicType() {
		return PUBLIC_TYPE;
	}

	public IAnalystNotes getAnalystNotes() {
		// Both getters select one named child and cast it; the cast holds only if that child binds
		// to the named interface.
		return (IAnalystNotes)selectSingleElement("AnalystNotes", null);
	}

	public IProjectDocumentation getProjectDocumentation() {
		return (IProjectDocumentation)selectSingleElement("ProjectDocumentation", null);
	}

}
