/*
 * Subclass of AbstractModuleRootFigure adding no members of its own.
 */
package com.cyderex.ide.ui.figures;

public final class ContentModuleRootFigure extends AbstractModuleRootFigure {
	
}
