package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A figure that paints its own border; paintFigureBorder is called when that border has to be
 * drawn.
 */
public interface ISelfBordableFigure extends IFigure {
	
	/**
	 * invoked when the border is painted.
	 */
	public void paintFigureBorder(Graphics graphics);
	
	
	public interface ISelfBordableFigureWithCustomBounds extends ISelfBordableFigure {
		
		/**
		 * the selection border will be attached to the bounding box inside this rectangle
		 */
		 Rectangle getHandleBounds();
		
	}

}
