/*
 * Container element for documentation entries, reporting IProjectDocumentation as its public type;
 * Signal and Parameter each reach it as a child named ProjectDocumentation.
 */
package com.cyderex.bpm.signal.internal.model;

import com.cyderex.bpm.signal.model.IDocumentation;
import com.cyderex.bpm.signal.model.IProjectDocumentation;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class ProjectDocumentation extends BPMSignalElement implements IProjectDocumentation {
	public static final QName QNAME = getQName("ProjectDocumentation", "bpmsignal");
	private static final Class<IProjectDocumentation> PUBLIC_TYPE = IProjectDocumentation.class;
	
	public ProjectDocumentation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IProjectDocumentation> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * The name is relative, so only Documentation children of this container are listed.
	 */
	public List<IDocumentation> getDocumentationList() {
		return selectElements("Documentation", null);
	}


}
