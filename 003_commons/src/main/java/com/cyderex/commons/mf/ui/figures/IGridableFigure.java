/*
 * Snaps figure sizes and positions to a square grid whose spacing is stored as a property on the
 * GEF viewer. Callers first read the spacing with getGridSpacing, which falls back to 10 when the
 * property is unusable, and then pass it to the fit or normalize helpers. fit rounds away from
 * zero to whole squares, and normalize truncates toward zero. The Dimension and Rectangle
 * overloads change the object passed in and return that same object.
 */
package com.cyderex.commons.mf.ui.figures;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

public interface IGridableFigure extends IMFFigure {

    public static final boolean DEBUG  = "".equals("xx");

    final static class Helper {

	private Helper() {
	    super();
	}

	public static final Dimension fitSize(Dimension dim, int minHorizontalSquares, int minVerticalSquares, int gridSpacing, Boolean even) {
	    return fitSize(dim, minHorizontalSquares, minVerticalSquares, gridSpacing, even, even);
	}

	/**
	 * Each side is first fitted to the grid with its own minimum square count. A non-null even
	 * flag then adds one more grid step when the side's parity differs from the flag, and null
	 * skips that check. Example: width 23, spacing 5, evenWidth true gives 25, which is odd, so
	 * the result is 30.
	 */
	public static final Dimension fitSize(Dimension dim, int minHorizontalSquares, int minVerticalSquares, int gridSpacing, Boolean evenWidth, Boolean evenHeight) {
	    dim.width = (int) fit(dim.width, minHorizontalSquares, gridSpacing);
	    dim.height= (int) fit(dim.height, minVerticalSquares, gridSpacing);
	    if ((evenWidth != null) && ((dim.width % 2 == 0) != evenWidth)) {
		dim.width += gridSpacing;
	    }
	    if ((evenHeight != null) && ((dim.height % 2 == 0) != evenHeight)) {
		dim.height += gridSpacing;
	    }
	    return dim;
	}

	/**
	 * Rounds the magnitude up to whole squares, keeps the sign and takes at least minSquares
	 * squares, where a negative minimum counts as 0. Examples with spacing 10: 23 gives 30, -23
	 * gives -30, 5 with minSquares 2 gives 20.
	 */
	public static final double fit(double initialValue, int minSquares, int gridSpacing) {
	    double signum = (initialValue >= 0) ? 1 : -1;
	    initialValue = Math.abs(initialValue);
	    return signum * Math.max(Math.ceil(initialValue / gridSpacing), Math.max(minSquares, 0)) * gridSpacing;
	}
	
	/**
	 * Only x and y are snapped, and the width and height stay unchanged.
	 */
	public static final Rectangle fit(Rectangle rect, int gridSpacing) {
	    rect.x = (int) fit(rect.x, 0, gridSpacing);
	    rect.y = (int) fit(rect.y, 0, gridSpacing);
	    return rect;
	}

	public static final int getGridSpacing(GraphicalEditPart editPart) {
	    return getGridSpacing((GraphicalViewer) editPart.getViewer());
	}

	/**
	 * A missing property, a value that is not an Integer, or a value of 0 or below all throw
	 * inside the try; the error is logged and 10 is returned.
	 */
	public static final int getGridSpacing(GraphicalViewer viewer) {
	    try {
		Integer gridSpacing = (Integer)viewer.getProperty(GRID_SPACING);
		Preconditions.checkState(gridSpacing.intValue() > 0, "Invalid grid spacing %s", gridSpacing);
		return gridSpacing.intValue();
	    } catch (Throwable e) {
		Logs.logError(e, "Cannot retrieve grid spacing for viewer " + viewer, MFUIPlugin.getDefault().getBundle());
		return 10;
	    }
	}
	
	static {
	    if (DEBUG) {
		MFDebugHelper.printOutPending();
	    }
	}
	
	/**
	 * Truncates toward zero to a whole number of squares; value / gridSpacing is integer division.
	 * Example with spacing 10: -23 gives -20, and 0 gives 0 because its signum is 0.
	 */
	public static int normalize(int value, int gridSpacing) {
	    double signum = Math.signum(value);
	    value = Math.abs(value);
	    return (int) (signum * Math.max(Math.floor(value / gridSpacing), 0) * gridSpacing);
	}

    }
    
    /**
     * The key text is Class.toString() of this interface followed by GRID_SPACING, so viewers must
     * set the property under this exact constant.
     */
    public static final String GRID_SPACING = IGridableFigure.class + "GRID_SPACING"; //$NON-NLS-1$
    
}
