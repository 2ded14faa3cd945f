/*
 * Gives the vertical palette the same tester as WebViewPaletteEditPartFactory, so both palettes
 * hide the same entries.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;

public final class WebViewVerticalPaletteEditPartFactory extends
		VerticalPaletteEditPartFactory {

	public IMFPaletteEditPart.Tester getTester() {
		return WebViewPaletteEditPartFactory.BPM_PRO_TESTER;
	}

}
