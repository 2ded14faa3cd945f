/*
 * Model element for the project documentation container, and getDocumentationList returns its
 * Documentation children. Through IProjectDocumentation it maps to
 * ProjectDocumentationClipboardHandler, which refuses deletion and copies no attributes.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.model.IDocumentation;
import com.cyderex.bpm.roles.model.IProjectDocumentation;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class ProjectDocumentation extends BPMRolesElement implements
		IProjectDocumentation {

	public static final QName QNAME = getQName("ProjectDocumentation", "bpmroles");

	private static final Class<IProjectDocumentation> PUBLIC_TYPE = IProjectDocumentation.class;

	public ProjectDocumentation(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public Class<IProjectDocumentation> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IDocumentation> getDocumentationList() {
		return selectElements("Documentation", null);
	}

}
