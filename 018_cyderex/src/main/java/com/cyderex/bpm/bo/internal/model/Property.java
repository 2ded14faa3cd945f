/*
 * Model wrapper for a Property element that gives typed access to its CaseValue children and to
 * its AnalystNotes and ProjectDocumentation children.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.model.IAnalystNotes;
import com.cyderex.bpm.bo.model.ICaseValue;
import com.cyderex.bpm.bo.model.IProjectDocumentation;
import com.cyderex.bpm.bo.model.IProperty;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class Property extends BPMBOElement implements IProperty {
	public static final QName QNAME = getQName("Property");

	private static final Class<IProperty> PUBLIC_TYPE = IProperty.class;

	public Property(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IProperty> getPublicType() {
		return PUBLIC_TYPE;
	}

	
	public List<ICaseValue> getCaseValueList() {
		return selectElements("CaseValue", null);
	}

	/**
	 * Selects a single child by element name and casts it; these names have no leading slash,
	 * unlike the path used in BPMBOElement.getBO.
	 */
	public IAnalystNotes getAnalystNotes() {
		return (IAnalystNotes) selectSingleElement("AnalystNotes", null);
	}

    public IProjectDocumentation getProjectDocumentation() {
        return (IProjectDocumentation) selectSingleElement("ProjectDocumentation", null);
    }

}
