/*
 * Root figure for hybrid modules that adds nothing to AbstractModuleRootFigure.
 */
package com.cyderex.ide.ui.figures;

public final class HybridModuleRootFigure extends AbstractModuleRootFigure {

}
