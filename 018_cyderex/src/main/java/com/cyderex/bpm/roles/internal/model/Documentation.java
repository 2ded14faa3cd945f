/*
 * Model element for one documentation entry, a localized comment. Its IDocumentation public type
 * selects DocumentationClipboardHandler in the registry and is the child type that
 * ProjectDocumentationClipboardHandler accepts.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.model.IDocumentation;

import org.dom4j.Element;
import org.dom4j.QName;

public class Documentation extends LocalizedComment implements IDocumentation {

	public static final QName QNAME = getQName("Documentation", "bpmroles");

	private static final Class<IDocumentation> PUBLIC_TYPE = IDocumentation.class;

	public Documentation(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public Class<IDocumentation> getPublicType() {
		return PUBLIC_TYPE;
	}

}
