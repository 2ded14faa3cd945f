package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFConnectionRouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionEndpointLocator;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Utility class useful for creating figure instances.
 */
public final class FigureHelper {

	/**
	 * Shared cache, so every caller asking for the same value gets the same Insets instance;
	 * callers must not modify the returned object.
	 */
	private static final Map<Integer, Insets> UNIFORM_INSETS = new HashMap<Integer, Insets>();

	/**
	 * Return a uniform Insets with all values to <code>value</code>.
	 * 
	 * @param value the value for all Insets fields
	 * @return the cached uniform insets
	 */
	public static final Insets getUniformInsets(int value) {
		// A missing key creates and stores a new instance; later calls with that value return it.
		Insets insets = UNIFORM_INSETS.get(value);
		if (insets == null) {
			insets = new Insets(value);
			UNIFORM_INSETS.put(value, insets);
		}
		return insets;
	}

	/**
	 * Parses a list of bendpoints separated by ';', each made of up to four
	 * comma separated integers. Missing or invalid values become 0.
	 */
	public static final List<int[]> getBendpoints(String value) {
		final int arraysLength = 4;
		List<int[]> bendpoints = new ArrayList<int[]>();
		StringTokenizer tokenizer = new StringTokenizer(value, ";");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int[] dims = new int[arraysLength];
			// StringTokenizer skips empty fields, so "1,,2" becomes [1,2,0,0], not [1,0,2,0].
			StringTokenizer tokenizer2 = new StringTokenizer(token, ",");
			int i = 0;
			for (i = 0; tokenizer2.hasMoreElements() && i < arraysLength; i++) {
				try {
					dims[i] = Integer.parseInt(tokenizer2.nextToken().trim());
				} catch (NumberFormatException e) {
					dims[i] = 0;
				}
			}
			// Pads short entries so every array has exactly four slots, which bendpointsToString
			// relies on.
			for (int j = i; j < arraysLength; j++) {
				dims[j] = 0;
			}
			bendpoints.add(dims);
		}
		return bendpoints;
	}

	/**
	 * Formats a list of bendpoints in the form parsed by
	 * {@link #getBendpoints(String)}.
	 */
	public static final String bendpointsToString(List<int[]> bendpoints) {
		final int arraysLength = 4;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bendpoints.size(); i++) {
			if (i > 0) {
				buffer.append(";");
			}
			int[] dims = bendpoints.get(i);
			for (int j = 0; j < arraysLength; j++) {
				buffer.append(dims[j]);
				if (j < arraysLength - 1) {
					buffer.append(",");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Draw a filled triangle on the target of the connection. This method is
	 * intended to be used by connection factory methods.
	 * 
	 * @param con the connection
	 * @param fgColor the foreground color used for shaping the triangle
	 * @param bgColor the background color used for filling the triangle
	 */
	public static final void setTargetArrow(PolylineConnection con, Color fgColor, Color bgColor) {
		setTargetArrow(con, fgColor, bgColor, 10, 5);
	}

	/**
	 * Draw a filled triangle on the target of the connection. This method is
	 * intended to be used by connection factory methods.
	 * 
	 * @param con the connection
	 * @param fgColor the foreground color used for shaping the triangle
	 * @param bgColor the background color used for filling the triangle
	 * @param scaleX the horizontal width of arrow's base
	 * @param scaleY the vertical height of the arrow
	 */
	public static final void setTargetArrow(PolylineConnection con, Color fgColor, Color bgColor, double scaleX,
			double scaleY) {
		PolygonDecoration arrow = new PolygonDecoration();
		arrow.setForegroundColor(fgColor);
		arrow.setBackgroundColor(bgColor);
		arrow.setTemplate(PolygonDecoration.TRIANGLE_TIP);
		arrow.setScale(scaleX, scaleY);
		con.setTargetDecoration(arrow);
	}

	/**
	 * Draw a filled square on the source of the connection. This method is
	 * intended to be used by connection factory methods.
	 * 
	 * @param con the connection
	 * @param fgColor the foreground color used for shaping the square
	 * @param bgColor the background color used for filling the square
	 */
	public static final void setSourcePort(PolylineConnection con, Color fgColor, Color bgColor) {
		setSourcePort(con, fgColor, bgColor, 7, 7);
	}

	/**
	 * Draw a filled square on the source of the connection. This method is
	 * intended to be used by connection factory methods.
	 * 
	 * @param con the connection
	 * @param fgColor the foreground color used for shaping the square
	 * @param bgColor the background color used for filling the square
	 * @param scaleX the horizontal width
	 * @param scaleY the vertical height
	 */
	public static final void setSourcePort(PolylineConnection con, Color fgColor, Color bgColor, double scaleX,
			double scaleY) {
		PolygonDecoration square = new PolygonDecoration();
		square.setBackgroundColor(bgColor);
		square.setForegroundColor(fgColor);
		square.setTemplate(SQUARE);
		square.setScale(scaleX, scaleY);
		con.setSourceDecoration(square);
	}

	/**
	 * Draw a white square combined with a filled arrow on the target of the
	 * connection. This method is intended to be used by connection factory
	 * methods.
	 * 
	 * @param con The connection
	 * @param fgColor The foreground color used for shaping the square and the
	 *            arrow
	 * @param bgColor The background color used for filling the arrow
	 */
	public static final void setTargetPort(PolylineConnection con, Color fgColor, Color bgColor) {
		setTargetPort(con, fgColor, bgColor, 5, 5);
	}

	/**
	 * Draw a white square combined with an arrow on the target of the
	 * connection. The arrow is filled with the bgColor parameter. This method
	 * is intended to be used by connection factory methods.
	 * 
	 * @param con the connection
	 * @param fgColor the foreground color used for shaping the square and the
	 *            arrow
	 * @param bgColor the background color used for filling the arrow
	 * @param scaleX the horizontal scale of the arrow
	 * @param scaleY the vertical scale of the arrow
	 */
	public static final void setTargetPort(PolylineConnection con, Color fgColor, Color bgColor, double scaleX,
			double scaleY) {
		PolygonDecorationCompositeTemplate port = new PolygonDecorationCompositeTemplate();
		port.setCompositeBackground(ColorConstants.white, bgColor);
		port.setCompositeForeground(fgColor, fgColor);
		port.setCompositeTemplate(SQUARE, ARROW);
		port.setScale(scaleX, scaleY);
		con.setTargetDecoration(port);
	}

	/**
	 * Draw a filled circle on the source of the connection. This method is
	 * intended to be used by connection factory methods.
	 * 
	 * @param con the connection
	 * @param fgColor the foreground color used for shaping the circle
	 * @param bgColor the background color used for filling the circle
	 * @param scaleX the horizontal size of the circle
	 * @param scaleY the vertical size of the circle
	 */
	public static final void setSourceCircle(PolylineConnection con, Color fgColor, Color bgColor, double scaleX,
			double scaleY) {
		/*
		 * this PolygonDecoration is a kind of ellipse so we need to override
		 * the containPoint method to reach a more accurate result
		 */
		PolygonDecoration circle = new PolygonDecoration() {

			// The octagon template only approximates the circle, so points inside the polygon are
			// also checked against the inscribed ellipse.
			@Override
			public boolean containsPoint(int x, int y) {
				if (!super.containsPoint(x, y))
					return false;
				Rectangle r = getBounds();
				long ux = x - r.x - r.width / 2;
				long uy = y - r.y - r.height / 2;
				// Ellipse test (2ux/w)^2 + (2uy/h)^2 <= 1, scaled by 1024 on the left and by 1/4
				// on the right to stay in integers. Example: width 10, ux 5, uy 0 gives
				// 25*1024/100 = 256, which is on the edge.
				if (((ux * ux) << 10) / (r.width * r.width) + ((uy * uy) << 10) / (r.height * r.height) <= 1 << 8)
					return true;
				return false;
			}

			// Fills the bounding oval instead of the polygon so the decoration looks round.
			@Override
			protected void fillShape(Graphics graphics) {
				graphics.fillOval(getBounds());
			}

			// Left empty so the circle keeps its template orientation whatever the connection
			// angle is.
			@Override
			public void setRotation(double angle) {
			}

			@Override
			protected void outlineShape(Graphics graphics) {
				// Uses the shared scratch rectangle to avoid allocating; its contents are valid
				// only until the next use of SINGLETON.
				Rectangle r = Rectangle.SINGLETON;
				r.setBounds(getBounds().getCopy());
				// drawOval covers width+1 by height+1 pixels, so one is taken off to stay inside
				// the bounds.
				r.width--;
				r.height--;
				int lineWidth = getLineWidth();
				// Keeps thick outlines inside the bounds. For example, a line width of 3 shrinks
				// each side by 1.
				r.shrink((lineWidth - 1) / 2, (lineWidth - 1) / 2);
				graphics.drawOval(r);
			}
		};
		circle.setForegroundColor(fgColor);
		circle.setBackgroundColor(bgColor);
		// The octagon spans -2..2, so a scale of 3 gives bounds of about 12 by 12 pixels.
		circle.setTemplate(OCTAGON);
		circle.setScale(scaleX, scaleY);
		con.setSourceDecoration(circle);
	}

	/**
	 * Draw a filled circle on the source of the connection. This method is
	 * intended to be used by connection factory methods.
	 * 
	 * @param con the connection
	 * @param fgColor the foreground color used for shaping the circle
	 * @param bgColor the background color used for filling the circle
	 */
	public static final void setSourceCircle(PolylineConnection con, Color fgColor, Color bgColor) {
		setSourceCircle(con, fgColor, bgColor, 3, 3);
	}

	/**
	 * Returns an opaque {@link FreeformLayer} with a {@link FreeformLayout}
	 * and a margin border.
	 * 
	 * @return a new freeform layer figure
	 */
	public static final FreeformLayer createDefaultRootFigure() {
		FreeformLayer figure = new FreeformLayer();
		figure.setLayoutManager(new FreeformLayout());
		figure.setBorder(BorderProvider.getMarginBorder(5));
		figure.setBackgroundColor(ColorConstants.listBackground);
		figure.setOpaque(true);
		return figure;
	}

	/**
	 * Returns a {@link PolylineConnection} with three labels. Those label
	 * are: 1- a source label, 2- a middle label and 3- a target label. The
	 * middle label is at the center of the connection, the source and target
	 * labels are placed at a vertical distance of 10 from the source and
	 * target endpoints.
	 * 
	 * @return a new PolylineConnection with three label figures
	 */
	public static final PolylineConnection createDefaultConnectionFigure() {
		PolylineConnection con = new PolylineConnection();
		ConnectionEndpointLocator sourceEndpointLocator = new ConnectionEndpointLocator(con, false);
		sourceEndpointLocator.setVDistance(10);
		Label sourceLabel = new Label();
		con.add(sourceLabel, sourceEndpointLocator);
		ConnectionLocator middleLocator = new ConnectionLocator(con, ConnectionLocator.MIDDLE);
		Label middleLabel = new Label();
		con.add(middleLabel, middleLocator);
		ConnectionEndpointLocator targetEndpointLocator = new ConnectionEndpointLocator(con, true);
		targetEndpointLocator.setVDistance(10);
		Label targetLabel = new Label();
		con.add(targetLabel, targetEndpointLocator);
		return con;
	}

	/**
	 * Draws the given text rotated vertically.
	 * 
	 * @param string
	 * @param x
	 * @param y
	 * @param gc
	 * @param style
	 */
	public static void drawVerticalText(String string, int x, int y, GC gc, int style) {
		// Must run on the UI thread because images and GCs are created for the current display.
		Display display = Display.getCurrent();
		if (display == null) {
			SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
		}
		Point pt = gc.textExtent(string);
		Image stringImage = new Image(display, pt.x, pt.y);
		GC stringGc = new GC(stringImage);
		stringGc.setForeground(gc.getForeground());
		stringGc.setBackground(gc.getBackground());
		stringGc.setFont(gc.getFont());
		stringGc.drawText(string, 0, 0);
		// The temporary image is rotated and drawn before it and its GC are disposed.
		drawVerticalImage(stringImage, x, y, gc, style);
		stringGc.dispose();
		stringImage.dispose();
	}

	/**
	 * Draws the given image rotated vertically. <br/> <b>NOTE</b> style is
	 * composed by SWT.UP and SWT.DOWN
	 * 
	 * @param image
	 * @param x
	 * @param y
	 * @param gc
	 * @param style
	 */
	public static void drawVerticalImage(Image image, int x, int y, GC gc, int style) {
		Display display = Display.getCurrent();
		if (display == null) {
			SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
		}
		ImageData sd = image.getImageData();
		// Width and height are swapped for the rotated destination.
		ImageData dd = new ImageData(sd.height, sd.width, sd.depth, sd.palette);
		boolean up = (style & SWT.UP) == SWT.UP;
		for (int sx = 0; sx < sd.width; sx++) {
			for (int sy = 0; sy < sd.height; sy++) {
				// With UP, pixel (sx,sy) moves to (sy, w-sx-1). Example: in a 3x2 source, (0,0)
				// goes to (0,2). Without UP it goes to (1,0) in the 2x3 result.
				int dx = up ? sy : sd.height - sy - 1;
				int dy = up ? sd.width - sx - 1 : sx;
				dd.setPixel(dx, dy, sd.getPixel(sx, sy));
			}
		}
		Image vertical = new Image(display, dd);
		gc.drawImage(vertical, x, y);
		vertical.dispose();
	}

	/**
	 * The caller owns the returned image and must dispose it. On non-Windows platforms the image
	 * is opaque and the shadow color is ignored.
	 */
	public static Image createTextAsImage(String text, Font font, Color foreground, Color background, Color shadowColor,
			int style) {
		Display display = Display.getCurrent();
		if (display == null) {
			SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
		}
		GC gc = new GC(display);
		gc.setFont(font);
		Point pt = gc.textExtent(text);
		// Empty text measures zero, and SWT rejects zero-sized images, so each side is at least 1
		// pixel.
		pt.x = Math.max(pt.x, 1);
		pt.y = Math.max(pt.y, 1);
		gc.dispose();

		Image stringImage = null;

		// figure canvas (SWT-Carbon)
		boolean isOSMac = SystemUtils.IS_OS_MAC;

		// figure canvas (SWT-Gtk)
		boolean isOSLinux = SystemUtils.IS_OS_LINUX;

		if (!isOSLinux && !isOSMac) { // (SWT-Win32)

			PaletteData palette = null;
			if (shadowColor != null) {
				// Palette index 0 is the background, which is made transparent below. Index 1 is
				// the foreground and index 2 is the shadow.
				palette = new PaletteData(new RGB[] { background.getRGB(), foreground.getRGB(), shadowColor.getRGB() });
			} else {
				palette = new PaletteData(new RGB[] { background.getRGB(), foreground.getRGB() });
			}
			ImageData sourceData = new ImageData(pt.x, pt.y, 2, palette);
			sourceData.transparentPixel = 0;
			stringImage = new Image(display, sourceData);
			gc = new GC(stringImage);
			gc.setFont(font);
			if (shadowColor != null) {
				gc.setForeground(shadowColor);
				// The shadow is drawn first, offset by (2,1), so the foreground text paints over
				// it.
				gc.drawText(text, 2, 1, true);
			}
			gc.setForeground(foreground);
			gc.drawText(text, 0, 0, true);
		} else {
			stringImage = new Image(display, pt.x, pt.y);
			gc = new GC(stringImage);
			gc.setFont(font);
			gc.setForeground(foreground);
			gc.setBackground(background);
			gc.drawText(text, 0, 0);
		}

		gc.dispose();
		return stringImage;

	}

	/**
	 * The caller owns the result; the unrotated intermediate image is disposed here.
	 */
	public static Image createRotatedText(String text, Font font, Color foreground, Color background, Color shadowColor,
			int style) {

		Image stringImage = createTextAsImage(text, font, foreground, background, shadowColor, style);

		// figure canvas (SWT-Carbon)
		boolean isOSMac = SystemUtils.IS_OS_MAC;

		// figure canvas (SWT-Gtk)
		boolean isOSLinux = SystemUtils.IS_OS_LINUX;

		Image image = null;
		PaletteData palette = null;
		if (!isOSLinux && !isOSMac) { // (SWT-Win32)
			if (shadowColor != null) {
				// The palette is rebuilt in the same index order as createTextAsImage so the pixel
				// indices keep their colors.
				palette = new PaletteData(new RGB[] { background.getRGB(), foreground.getRGB(), shadowColor.getRGB() });
			} else {
				palette = new PaletteData(new RGB[] { background.getRGB(), foreground.getRGB() });
			}
		}
		image = createRotatedImage(stringImage, style, palette);

		stringImage.dispose();
		return image;
	}

	/**
	 * The caller owns the returned image. A non-null palette replaces the source palette and keeps
	 * the source's transparent pixel.
	 */
	public static Image createRotatedImage(Image image, int style, PaletteData palette) {
		Display display = Display.getCurrent();
		if (display == null) {
			SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
		}
		ImageData sd = image.getImageData();
		ImageData dd = new ImageData(sd.height, sd.width, sd.depth, sd.palette);
		if (palette != null) {
			dd = new ImageData(sd.height, sd.width, sd.depth, palette != null ? palette : sd.palette);
			dd.transparentPixel = sd.transparentPixel;
		}
		boolean up = (style & SWT.UP) == SWT.UP;
		for (int sx = 0; sx < sd.width; sx++) {
			for (int sy = 0; sy < sd.height; sy++) {
				int dx = up ? sy : sd.height - sy - 1;
				int dy = up ? sd.width - sx - 1 : sx;
				dd.setPixel(dx, dy, sd.getPixel(sx, sy));
			}
		}
		return new Image(display, dd);
	}

	/**
	 * Rounds value up to a multiple of gridSpacing (23 on 10 gives 30).
	 */
	public static final int fitToGrid(int value, int gridSpacing) {
		return ((value + gridSpacing - 1) / gridSpacing) * gridSpacing;
	}

	/**
	 * The same on the default grid spacing of 10 (figures that don't know their viewer).
	 */
	public static final Dimension getPreferredSizeFitToGrid(Dimension dim, boolean checkEvenWidth,
			boolean checkEvenHeight) {
		return getPreferredSizeFitToGrid(dim, checkEvenWidth, checkEvenHeight, 10);
	}

	/**
	 * Rounds each side up to a multiple of gridSpacing and, if asked, to an even number of cells.
	 * Example: width 23 with spacing 10 becomes 30, then 40 because 3 cells is odd. A spacing of 0
	 * throws ArithmeticException.
	 */
	public static final Dimension getPreferredSizeFitToGrid(Dimension dim, boolean checkEvenWidth,
			boolean checkEvenHeight, int gridSpacing) {
		// Works on a copy so the caller's Dimension is left unchanged.
		dim = new Dimension(dim);
		dim.width += gridSpacing - 1;
		dim.height += gridSpacing - 1;
		dim.width = (dim.width / gridSpacing) * gridSpacing;
		dim.height = (dim.height / gridSpacing) * gridSpacing;
		if (checkEvenWidth && (dim.width / gridSpacing) % 2 != 0) {
			dim.width += gridSpacing;
		}
		if (checkEvenHeight && (dim.height / gridSpacing) % 2 != 0) {
			dim.height += gridSpacing;
		}
		return dim;
	}

	/**
	 * Walks up the parent chain; a LayeredPane jumps to its connection layer. Returns null if none
	 * is found, including when the pane has no connection layer.
	 */
	public static final ConnectionRouter findConnectionRouter(IFigure figure) {
		if (figure == null) {
			return null;
		}
		if (figure instanceof ConnectionLayer) {
			return ((ConnectionLayer) figure).getConnectionRouter();
		}
		if (figure instanceof Connection) {
			return ((Connection) figure).getConnectionRouter();
		}
		if (figure instanceof LayeredPane) {
			return findConnectionRouter(((LayeredPane) figure).getLayer(LayerConstants.CONNECTION_LAYER));
		}
		return findConnectionRouter(figure.getParent());
	}

	public static final ConnectionLayer findConnectionLayer(IFigure figure) {
		if (figure == null) {
			return null;
		}
		if (figure instanceof ConnectionLayer) {
			return (ConnectionLayer) figure;
		}
		if (figure instanceof LayeredPane) {
			return findConnectionLayer(((LayeredPane) figure).getLayer(LayerConstants.CONNECTION_LAYER));
		}
		return findConnectionLayer(figure.getParent());
	}

	/**
	 * Route the connections of the diagram.
	 * 
	 * @param graphicalViewer
	 * @param withValidating
	 */
	public static final void routeAll(GraphicalViewer graphicalViewer, boolean withValidating) {
		// Does nothing unless the connection layer's router is an MFConnectionRouter.
		try {
			LayerManager layerManager = LayerManager.Helper.find(graphicalViewer.getRootEditPart());
			IFigure primaryLayer = layerManager.getLayer(LayerConstants.PRIMARY_LAYER);
			ConnectionLayer connectionLayer = (ConnectionLayer) layerManager.getLayer(LayerConstants.CONNECTION_LAYER);
			ConnectionRouter connectionRouter = connectionLayer != null ? connectionLayer.getConnectionRouter() : null;
			if (!(connectionRouter instanceof MFConnectionRouter)) {
				return;
			}
			// Revalidates first so routing sees current figure bounds.
			if (withValidating && primaryLayer != null) {
				primaryLayer.invalidateTree();
				primaryLayer.validate();
			}
			((MFConnectionRouter) connectionRouter).routeAll();
		} catch (final Throwable e) {
			// Any failure is logged and shown later in a dialog on the UI thread, so the caller is
			// never interrupted. Errors while showing the dialog are ignored.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			try {
				final Shell shell = Workbenches.getActiveShell();
				shell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							ExceptionDialog.openException(shell, "Exception", "Routing error", e);
						} catch (Exception e) {
						}
					}
				});
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Decoration made of two templates: this figure draws the first one and a child
	 * PolygonDecoration draws the second. Geometry changes are forwarded to the child.
	 */
	private static final class PolygonDecorationCompositeTemplate extends PolygonDecoration {

		private PolygonDecoration second_template;

		private Color childBackgroundColor;

		private Color childForegroundColor;

		public PolygonDecorationCompositeTemplate() {
			second_template = new PolygonDecoration();
			add(second_template);
		}

		public void setCompositeTemplate(PointList template1, PointList template2) {
			second_template.setTemplate(template2);
			setTemplate(template1);
		}

		public void setCompositeBackground(Color background1, Color background2) {
			// The child color is stored before the setter runs, because the overridden setter
			// pushes the stored value to the child.
			childBackgroundColor = background2;
			setBackgroundColor(background1);
		}

		public void setCompositeForeground(Color foreground1, Color foreground2) {
			childForegroundColor = foreground2;
			setForegroundColor(foreground1);
		}

		public void setForegroundColor(final Color fg) {
			for (Iterator iterator = getChildren().iterator(); iterator.hasNext();) {
				final Object nextChild = iterator.next();
				if (!(nextChild instanceof PolygonDecoration)) {
					continue;
				}
				final PolygonDecoration polygonDecoration = (PolygonDecoration) nextChild;
				// Children always receive the stored child color, not the fg argument.
				polygonDecoration.setForegroundColor(childForegroundColor);
			}
			super.setForegroundColor(fg);
		}

		public void setBackgroundColor(final Color bg) {
			for (Iterator iterator = getChildren().iterator(); iterator.hasNext();) {
				final Object nextChild = iterator.next();
				if (!(nextChild instanceof PolygonDecoration)) {
					continue;
				}
				final PolygonDecoration polygonDecoration = (PolygonDecoration) nextChild;
				polygonDecoration.setBackgroundColor(childBackgroundColor);
			}
			super.setBackgroundColor(bg);
		}

		public void setScale(double x, double y) {
			for (Iterator iterator = getChildren().iterator(); iterator.hasNext();) {
				final Object nextChild = iterator.next();
				if (!(nextChild instanceof PolygonDecoration)) {
					continue;
				}
				final PolygonDecoration polygonDecoration = (PolygonDecoration) nextChild;
				polygonDecoration.setScale(x, y);
			}
			// Children take the requested scale while this outer template always keeps a 7 by 7
			// scale.
			super.setScale(7, 7);
		}

		public void paint(Graphics graphics) {
			// Children are painted here before this figure's own shape; super.paint then paints
			// the shape and client area as usual.
			paintClientArea(graphics);
			super.paint(graphics);
		}

		/**
		 * Forwarding location, reference point and rotation keeps the child template aligned with
		 * this one at the connection endpoint.
		 */
		public void setLocation(org.eclipse.draw2d.geometry.Point p) {
			for (Iterator iterator = getChildren().iterator(); iterator.hasNext();) {
				final Object nextChild = iterator.next();
				if (!(nextChild instanceof PolygonDecoration)) {
					continue;
				}
				final PolygonDecoration polygonDecoration = (PolygonDecoration) nextChild;
				polygonDecoration.setLocation(p);
			}
			super.setLocation(p);
		}

		public void setReferencePoint(org.eclipse.draw2d.geometry.Point ref) {
			for (Iterator iterator = getChildren().iterator(); iterator.hasNext();) {
				final Object nextChild = iterator.next();
				if (!(nextChild instanceof PolygonDecoration)) {
					continue;
				}
				final PolygonDecoration polygonDecoration = (PolygonDecoration) nextChild;
				polygonDecoration.setReferencePoint(ref);
			}
			super.setReferencePoint(ref);
		}

		public void setRotation(double angle) {
			for (Iterator iterator = getChildren().iterator(); iterator.hasNext();) {
				final Object nextChild = iterator.next();
				if (!(nextChild instanceof PolygonDecoration)) {
					continue;
				}
				final PolygonDecoration polygonDecoration = (PolygonDecoration) nextChild;
				polygonDecoration.setRotation(angle);
			}
			super.setRotation(angle);
		}
	}

	public static final org.eclipse.draw2d.geometry.Point computeIntersectionPoint(int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4) {
		if ("".equals("xxxx")) {
			System.out.println(x1 + "," + y1 + " - " + x2 + "," + y2 + " <-C-> " + x3 + "," + y3 + " - " + x4 + "," + y4);
		}
		return segmentIntersection(x1, y1, x2, y2, x3, y3, x4, y4);
	}

	private static org.eclipse.draw2d.geometry.Point segmentIntersection(int x1, int y1, int x2, int y2, int x3, int y3,
			int x4, int y4) {
		org.eclipse.draw2d.geometry.Point intersection = null;

		double segment1X = x2 - x1;
		double segment1Y = y2 - y1;
		double segment2X = x4 - x3;
		double segment2Y = y4 - y3;

		// s is the parameter along the second segment and t along the first. Parallel or collinear
		// segments divide by zero, giving NaN or infinity, which fail the range test, so null is
		// returned.
		double s = (-segment1Y * (x1 - x3) + segment1X * (y1 - y3)) / (-segment2X * segment1Y + segment1X * segment2Y);

		double t = (segment2X * (y1 - y3) - segment2Y * (x1 - x3)) / (-segment2X * segment1Y + segment1X * segment2Y);

		if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
			// collision detected
			intersection = new org.eclipse.draw2d.geometry.Point();
			// Example: (0,0)-(10,0) against (5,-5)-(5,5) gives s = t = 0.5 and the point (5,0).
			// Coordinates are truncated toward zero.
			intersection.x = (int) (x1 + t * segment1X);
			intersection.y = (int) (y1 + t * segment1Y);
			return intersection;
		}

		return intersection; // no collision
	}

	public static org.eclipse.draw2d.geometry.Point computeIntersectionPoint(org.eclipse.draw2d.geometry.Point p0,
			org.eclipse.draw2d.geometry.Point p1, PointList intersectionPointList) {
		// The list is treated as a closed polygon, with the last edge joining back to the first
		// point. The first edge hit in list order is returned, which is not necessarily the
		// nearest one; an empty list returns null.
		int[] pts = intersectionPointList.toIntArray();
		for (int i = 2; i <= pts.length; i += 2) {
			int x1 = pts[i - 2];
			int y1 = pts[i - 1];
			int x2;
			int y2;
			if (i == pts.length) {
				x2 = pts[0];
				y2 = pts[1];
			} else {
				x2 = pts[i];
				y2 = pts[i + 1];
			}
			org.eclipse.draw2d.geometry.Point pt = computeIntersectionPoint(p0.x, p0.y, p1.x, p1.y, x1, y1, x2, y2);
			if (pt != null) {
				return pt;
			}
		}
		return null;
	}

	public static final boolean isLoopConnection(Connection connection) {
		ConnectionAnchor a1 = connection.getSourceAnchor();
		IFigure f1 = a1 != null ? a1.getOwner() : null;
		ConnectionAnchor a2 = connection.getTargetAnchor();
		IFigure f2 = a2 != null ? a2.getOwner() : null;
		// A loop has both ends owned by the same non-null figure; a missing anchor never counts.
		if (f1 == f2 && f1 != null) {
			return true;
		}
		return false;
	}

	/**
	 * True when descendantFigure is figure itself or one of its descendants; null for either
	 * argument returns false.
	 */
	public static final boolean isAncestorOrSelf(IFigure figure, IFigure descendantFigure) {
		while (descendantFigure != null && figure != null) {
			if (figure == descendantFigure) {
				return true;
			}
			descendantFigure = descendantFigure.getParent();
		}
		return false;
	}

	/**
	 * Template coordinates are multiplied by setScale; the origin is the connection endpoint, with
	 * negative x pointing back along the line.
	 */
	public static final PointList SQUARE;

	public static final PointList ARROW;

	public static final PointList OCTAGON;

	static {
		SQUARE = new PointList();
		SQUARE.addPoint(-1, -1);
		SQUARE.addPoint(1, -1);
		SQUARE.addPoint(1, 1);
		SQUARE.addPoint(-1, 1);

		ARROW = new PointList();
		// The tip at (-1,0) touches the left edge of SQUARE, so in setTargetPort the arrow sits
		// just behind the square.
		ARROW.addPoint(-1, 0);
		ARROW.addPoint(-3, -1);
		ARROW.addPoint(-3, 1);

		OCTAGON = new PointList();
		OCTAGON.addPoint(-2, 1);
		OCTAGON.addPoint(-1, 2);
		OCTAGON.addPoint(1, 2);
		OCTAGON.addPoint(2, 1);
		OCTAGON.addPoint(2, -1);
		OCTAGON.addPoint(1, -2);
		OCTAGON.addPoint(-1, -2);
		OCTAGON.addPoint(-2, -1);
	}

}
