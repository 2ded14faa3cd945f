/*
 * Gives the web project editor's vertical palette the same tester object as the web view palette,
 * so one rule decides which entries both show.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;

/**
 * The vertical palette of the web project editor (its Add View drawers).
 */
public final class WebProjectViewVerticalPaletteEditPartFactory extends
		VerticalPaletteEditPartFactory {

	/**
	 * Uses the web view tester, so the edition's unavailable Add View entries are hidden here too.
	 */
	public IMFPaletteEditPart.Tester getTester() {
		return WebViewPaletteEditPartFactory.BPM_PRO_TESTER;
	}

}
