/*
 * A sheet for the layout documentation of a page. It is built on the BPM-roles sheet base under
 * its own sheet kind and returns null for the property, summary and details sections.
 * AbstractWebMLDocContext offers this kind only while page layout generation is enabled.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.bpm.roles.core.modeldoc.sheets.AbstractBPMRolesDocSheet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;

/**
 * The layout sheets of the WebML documentation: the grid layout of a page, documented next to the
 * page's standard sheet (with their own page, anchor and image prefixes). A layout sheet has the
 * page's header and the drawing of its layout only.
 */
public final class LayoutDocSheet extends AbstractBPMRolesDocSheet {

	/**
	 * The sheet is identified by this kind object rather than by its strings, so it must be reused
	 * and not rebuilt.
	 */
	public static final DocSheetKind SHEET_KIND = new DocSheetKind("LAYOUTSK", "Layout_", "_LAY_", "Layout_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public LayoutDocSheet(final IMFElement model, final String modelSheetId,
			final IModelDocContext modelDocContext) {
		super(model, modelSheetId, modelDocContext, SHEET_KIND);
	}

	/**
	 * Returns false, so children are not limited to the details section, the same as in
	 * WebMLDocSheet.
	 */
	@Override
	public boolean showChildrenOnlyInDetailsSection(final IMFElement modelElement) {
		return false;
	}

	@Override
	protected PropertySection createPropertySection(final IMFElement model) {
		// Null instead of a section: the layout sheet has no property section, and the summary and
		// details sections below are null as well.
		return null;
	}

	@Override
	protected SummarySection createSummarySection(final IMFElement model) {
		return null;
	}

	@Override
	protected DetailsSection createDetailsSection(final IMFElement model) {
		return null;
	}
}
