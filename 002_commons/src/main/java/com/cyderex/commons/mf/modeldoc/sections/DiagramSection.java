/*
 * Base for sheet sections that hold a diagram; subclasses supply only the contents, written into a
 * single element named by the section type.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class DiagramSection extends AbstractSection {
	
	public static final String TYPE = "DiagramSection";

	public DiagramSection(ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(TYPE, ownerModelDocSheet, modelDocContext);
	}

	/**
	 * The element is created detached from any document and returned after appendContents fills
	 * it.
	 */
	@Override
	public final Element createElement() {
		Element element = DocumentHelper.createElement(sectionType);
		appendContents(element);
		return element;
	}

}
