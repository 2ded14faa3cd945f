/*
 * Wraps a ProjectDocumentation element and lists the Documentation elements under it. Both classes
 * are registered in BPMModelInitializer, so selected children come back as Documentation wrappers.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IDocumentation;
import com.cyderex.bpm.model.IProjectDocumentation;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * ProjectDocumentation element (IProjectDocumentation).
 */
public class ProjectDocumentation extends BPMElement implements IProjectDocumentation {

	public static final QName QNAME = getQName("ProjectDocumentation");

	private static final Class<IProjectDocumentation> PUBLIC_TYPE = IProjectDocumentation.class;

	public ProjectDocumentation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IProjectDocumentation> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path Documentation; the list is empty when none are present.
	 */
	public List<IDocumentation> getDocumentationList() {
		return selectElements("Documentation");
	}
}
