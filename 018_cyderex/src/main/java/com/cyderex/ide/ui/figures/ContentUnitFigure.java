/*
 * Unit figure that enables protected and Ajax marks while always turning off landmark and default
 * marks.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;

public final class ContentUnitFigure extends AbstractUnitFigure {

	@Override
	protected final boolean supportsLandmark() {
		return false;
	}

	@Override
	protected final boolean supportsProtected() {
		return true;
	}

	@Override
	protected final boolean supportsAjax() {
		return true;
	}

	/**
	 * The model is ignored; the default mark is never supported.
	 */
	@Override
	protected final boolean supportsDefault(IMFElement model) {
		return false;
	}

}
