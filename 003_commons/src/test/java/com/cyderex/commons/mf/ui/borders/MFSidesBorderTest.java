/*
 * Paints a red one-pixel border with only its top and right sides onto a zoomed figure in an
 * off-screen image. It then reads pixels back to check that each side lands on the figure's scaled
 * edge.
 */
package com.cyderex.commons.mf.ui.borders;

import static org.junit.Assert.assertEquals;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ScaledGraphics;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * A border with some of its sides draws each of them along the figure's edges at any zoom (runs
 * under Xvfb).
 */
public class MFSidesBorderTest {

	@Test
	public void theSidesAfterTheTopFollowTheZoomedFigure() {
		Image image = new Image(Display.getDefault(), 100, 100);
		GC gc = new GC(image);
		try {
			SWTGraphics swtGraphics = new SWTGraphics(gc);
			swtGraphics.setBackgroundColor(ColorConstants.white);
			swtGraphics.fillRectangle(0, 0, 100, 100);
			ScaledGraphics graphics = new ScaledGraphics(swtGraphics);
			// Zoom 2 doubles every coordinate, so the 40 by 40 figure covers 80 by 80 image
			// pixels.
			graphics.scale(2);
			Figure figure = new Figure();
			figure.setBounds(new Rectangle(0, 0, 40, 40));
			BorderProvider.getStyledLineBorder(ColorConstants.red, 1, SWT.LINE_SOLID, SWT.TOP | SWT.RIGHT)
					.paint(figure, graphics, new Insets());
			// Graphics are disposed in reverse order of creation; the GC goes last, in finally,
			// even if painting throws.
			graphics.dispose();
			swtGraphics.dispose();
		} finally {
			gc.dispose();
		}
		ImageData data = image.getImageData();
		image.dispose();
		// the figure covers 80 x 80 pixels at zoom 2: the right side is the pixel column 79
		assertEquals(ColorConstants.red.getRGB(), data.palette.getRGB(data.getPixel(79, 40)));
		// The top side is pixel row 0; x 40 lies in the middle of the scaled width.
		assertEquals(ColorConstants.red.getRGB(), data.palette.getRGB(data.getPixel(40, 0)));
	}
}
