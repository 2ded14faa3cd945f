/*
 * Abstract module root figure that adds nothing to RootFigure, since both constructors have empty
 * bodies.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.RootFigure;
import com.cyderex.ide.ui.WebMLImages;

abstract class AbstractModuleRootFigure extends RootFigure {

	@Deprecated
	public AbstractModuleRootFigure(WebMLImages.Key moduleIcone) {

	}

	public AbstractModuleRootFigure() {

	}
}
