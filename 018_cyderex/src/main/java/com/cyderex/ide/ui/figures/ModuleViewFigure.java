/*
 * Root diagram figure for the module view; adds nothing to RootFigure.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.RootFigure;

public class ModuleViewFigure extends RootFigure {

}
