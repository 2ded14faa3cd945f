/*
 * Abstract base for custom borders, whose shape defaults to a new plain RectangleFigure on each
 * call.
 */
package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;

public abstract class MFBorder extends AbstractBorder implements IMFBorder {

	public Shape getShape() {
		return new RectangleFigure();
	}

}
