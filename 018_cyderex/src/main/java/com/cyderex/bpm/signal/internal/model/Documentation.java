/*
 * Model element for one documentation entry inside ProjectDocumentation, reporting IDocumentation
 * as its public type so that it gets the DocumentationClipboardHandler.
 */
package com.cyderex.bpm.signal.internal.model;

import com.cyderex.bpm.signal.model.IDocumentation;

import org.dom4j.Element;
import org.dom4j.QName;

public class Documentation extends LocalizedComment implements IDocumentation {
	public static final QName QNAME = getQName("Documentation", "bpmsignal");
	private static final Class<IDocumentation> PUBLIC_TYPE = IDocumentation.class;
	
	public Documentation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDocumentation> getPublicType() {
		return PUBLIC_TYPE;
	}

}
