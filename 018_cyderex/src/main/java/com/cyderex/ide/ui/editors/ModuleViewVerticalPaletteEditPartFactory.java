package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;

/**
 * The ModuleView specific vertical edit part factory of the palette.
 */
public final class ModuleViewVerticalPaletteEditPartFactory extends
		VerticalPaletteEditPartFactory {

	/**
	 * Shares the tester of the horizontal palette factory, so both palettes show the same entries.
	 */
	public IMFPaletteEditPart.Tester getTester() {
		return ModuleViewPaletteEditPartFactory.TESTER;
	}

}
