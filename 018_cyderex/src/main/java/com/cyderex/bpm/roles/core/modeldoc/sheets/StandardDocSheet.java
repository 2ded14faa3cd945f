/*
 * Fixes the sheet kind to STANDARD_SHEET_KIND, under which canHaveReference rejects non-root
 * elements with a blank id, so such elements never enter the children map.
 */
package com.cyderex.bpm.roles.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

public abstract class StandardDocSheet extends AbstractBPMRolesDocSheet {

	public StandardDocSheet(final IMFElement model, final String modelSheetId,
			final IModelDocContext modelDocContext) {
		super(model, modelSheetId, modelDocContext, ModelDocSheet.STANDARD_SHEET_KIND);
	}

}
