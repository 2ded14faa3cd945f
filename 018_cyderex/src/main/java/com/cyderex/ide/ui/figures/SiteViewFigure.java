/*
 * Root figure for a site view, adding nothing to RootFigure.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.RootFigure;

public class SiteViewFigure extends RootFigure {

}
