/*
 * Header section for the roles sheet, built with both flags true like the default roles header; it
 * differs only in filling the appendix part with appendix references.
 */
package com.cyderex.bpm.roles.core.modeldoc.sections;

import com.cyderex.bpm.roles.core.modeldoc.BPMRolesDocAppendixPage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;

public final class RolesHeaderSection extends BPMRolesHeaderSection {

	public RolesHeaderSection(final IMFElement model,
			final ModelDocSheet ownerSheet, final IModelDocContext context) {
		super(model, ownerSheet, context, true, true);
	}

	@Override
	protected void fillHeaderSectionWithAppendix(
			final AbstractContainer headerSectionContainer,
			final IMFElement model) {
		// The references come from the shared doc context rather than the model argument, with
		// null given as the third argument.
		BPMRolesDocAppendixPage.appendAppendixRefs(headerSectionContainer,
				modelDocContext, null);
	}

}
