/*
 * Assembles the sheet of a signal from the roles documentation sections, so a signal is written
 * like a roles model. The header, property, summary and details sections are created through the
 * sheet's factory hooks, while the diagram hook gives none.
 */
package com.cyderex.bpm.signal.core.modeldoc.sheets;

import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesDetailsSection;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesHeaderSection;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesPropertySection;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesSummarySection;
import com.cyderex.bpm.roles.core.modeldoc.sheets.StandardDocSheet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.DiagramSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;

/**
 * Signal sheet: standard kind, no diagram, with the header, property, summary and details sections
 * of the BPM side models (those of the roles documentation).
 */
public final class SignalDocSheet extends StandardDocSheet {

	public SignalDocSheet(final IMFElement model, final String modelSheetId,
			final IModelDocContext modelDocContext) {
		// Passes the model, sheet id and context to the standard sheet unchanged.
		super(model, modelSheetId, modelDocContext);
	}

	@Override
	public final boolean showChildrenOnlyInDetailsSection(
			final IMFElement modelElement) {
		// Always false, so children never get a sub-elements key and go to their per-tag lists.
		return false;
	}

	@Override
	protected HeaderSection createHeaderSection(final IMFElement model) {
		// Both flags of the roles header are set to true for every signal sheet.
		return new BPMRolesHeaderSection(model, this, modelDocContext, true, true);
	}

	@Override
	protected DiagramSection createDiagramSection(final IMFElement model) {
		// This sheet has no diagram section.
		return null;
	}

	@Override
	protected final PropertySection createPropertySection(final IMFElement model) {
		// The property card it adds carries no link back to the header.
		return new BPMRolesPropertySection(model, this, modelDocContext);
	}

	@Override
	protected final SummarySection createSummarySection(final IMFElement model) {
		// Summary and details share the one children map instance built by initSheet.
		return new BPMRolesSummarySection(model, this, modelDocContext,
				getChildrenMap());
	}

	@Override
	protected DetailsSection createDetailsSection(final IMFElement model) {
		// The details section adds its property cards with a link back to the header.
		return new BPMRolesDetailsSection(model, this, modelDocContext,
				getChildrenMap());
	}

}
