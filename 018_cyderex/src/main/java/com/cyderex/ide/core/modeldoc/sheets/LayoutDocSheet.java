package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.modeldoc.DocSheetKind;

/**
 * The layout sheets of the WebML documentation: the grid layout of a page, documented next to the
 * page's standard sheet (with their own page, anchor and image prefixes).
 */
public final class LayoutDocSheet {

	public static final DocSheetKind SHEET_KIND = new DocSheetKind("LAYOUTSK", "Layout_", "_LAY_", "Layout_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private LayoutDocSheet() {
	}
}
