/*
 * A MethodProposal for a field that shows a field icon, chosen by its style and cached after the
 * first call.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import org.eclipse.swt.graphics.Image;

public class FieldProposal extends MethodProposal {

	
	public FieldProposal(String field, String fieldType, String descr, int style) {
		super(field,fieldType, descr, style);
	}

	@Override
	public Image getImage() {
		if (image == null) {
			image = getFieldImage(style);
		}
		
		return image;
	}
	
}
