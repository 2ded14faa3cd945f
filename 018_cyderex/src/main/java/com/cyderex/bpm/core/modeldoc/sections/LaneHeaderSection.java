/*
 * Adds a lane's text annotations to the header of its documentation sheet, one nested div per
 * annotation holding its text and image path. Nothing is added when the static
 * GENERATE_TEXTANNOTATIONS flag is false or the element is not a lane.
 */
package com.cyderex.bpm.core.modeldoc.sections;

import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesHeaderSection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Div;

/**
 * Header section of a lane's sheet: the BPM header, followed by the text annotations of the lane
 * when the documentation includes them.
 */
public class LaneHeaderSection extends BPMRolesHeaderSection {

	/**
	 * Set from the documentation settings before the sheets are built.
	 */
	public static boolean GENERATE_TEXTANNOTATIONS = true;

	public LaneHeaderSection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext,
			boolean enableId, boolean enable) {
		super(model, ownerModelDocSheet, modelDocContext, enableId, enable);
	}

	@Override
	protected void fillHeaderSection(AbstractContainer headerSectionContainer, IMFElement model) {
		// Either check ends the method before the container is touched.
		if (!GENERATE_TEXTANNOTATIONS || !(model instanceof ILane)) {
			return;
		}
		// The div is created lazily on the first annotation, so a lane without annotations gets no
		// empty TextAnnotations div.
		Div annotationsDiv = null;
		for (ITextAnnotation annotation : ((ILane) model).getTextAnnotationList()) {
			if (annotationsDiv == null) {
				annotationsDiv = headerSectionContainer.addDiv("TextAnnotations"); //$NON-NLS-1$
			}
			// The text and the image path of each annotation both come from the documentation
			// context.
			annotationsDiv.addDiv("TextAnnotation").addItem(modelDocContext.getText(annotation), null, null, false, //$NON-NLS-1$
					modelDocContext.getImagePath(annotation), null);
		}
	}
}
