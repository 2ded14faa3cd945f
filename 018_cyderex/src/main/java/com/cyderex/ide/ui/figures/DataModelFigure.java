/*
 * Subclass of RootFigure that adds no members of its own.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.RootFigure;

public class DataModelFigure extends RootFigure {
	
}
