package com.cyderex.commons.mf.ui.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.Pair;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

/**
 * Base superclass used to generate diagram figures for documentation sheet
 * diagrams.
 * 
 * <p>
 * This class generates one image for each documentation sheet diagram and saves
 * it under the target directory.
 * 
 * The entry method is
 * {@link AbstractModelDocDiagramCreator#createDiagrams(IFile, String, Map, Map, Map, IProgressMonitor, Set, IModelDocContext, Map, MFUIPlugin.ImageFormat)}
 * 
 * <p>
 * In order to take the image the right methods of
 * {@link AbstractModelDocDiagramCreator.ICenterPointMap} should be
 * implemented in order to register the correct rectangle of each inspected
 * figure.
 * 
 * <p>
 * In order to inspect the image layout, the following helper methods can be
 * used or implemented:
 * <ul>
 * <li>{@link #drawVirtualLink(Rectangle, Rectangle, Graphics, boolean)}</li>
 * <li>{@link #drawRectangleFigure(IMFElement, Graphics, Rectangle, FigureInfo, Point, float, String, Object)}
 * </li>
 * <li>{@link #adjustRectangleFigure(Rectangle, Point, Graphics, float, IMFElement)}
 * </li>
 * </ul>
 * 
 */
public abstract class AbstractModelDocDiagramCreator {

	/**
	 * Weight of the image chosen by the layout page
	 */
	public static final class Weight {

		/** width of the image */
		public float width;
		/** height of the image */
		public float height;

		public Weight(float size) {
			this(size, size);
		}

		public Weight(float width, float height) {
			this.width = width;
			this.height = height;
		}

		public Weight() {
			this(0, 0);
		}

		/**
		 * @see java.lang.Object#clone()
		 */
		@Override
		public Weight clone() {
			return new Weight(width, height);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Example output: "Weight100.0x50.0", with no separator after the class name.
			return new StringBuilder(getClass().getSimpleName()).append(width)
					.append("x").append(height).toString();
		}
	}
	
	/**
	 * Target main models for one source, and whether the connectors get an arrow head.
	 */
	protected final static class ConnectionInfo {
		public final Set<IMFElement> targetSet; 
		public final boolean drawArrow;
		public ConnectionInfo(boolean drawArrow) {
			targetSet = new HashSet<IMFElement>();
			this.drawArrow = drawArrow;
		}
	}
	
	/**
	 * Inset in pixels of the title text from the figure's top-left corner.
	 */
	protected static final int MARGIN = 3;

	/**
	 * Font manager to draw label texts inside the figures. For each possible
	 * font height a font is registered to {@link FontHelper#FONT_REGISTRY}.
	 * 
	 */
	protected static class FontManager {

		/** minimum font size */
		private static final int MIN_FONT_SIZE = 6;

		/** maximum font size */
		public static final int MAX_FONT_SIZE = 12;

		/** Prefix of font keys in the font registry */
		private static final String FONT_REG_KEY = "wr.modelDocImages.h";

		static {
			// Registers one Arial entry per height from MIN_FONT_SIZE up to MAX_FONT_SIZE - 1,
			// keyed by the prefix plus the height, for example "wr.modelDocImages.h8".
			for (int h = MIN_FONT_SIZE; h < MAX_FONT_SIZE; h++) {
				String key = new StringBuilder(FONT_REG_KEY).append(h)
						.toString();
				FontHelper.FONT_REGISTRY.put(key,
						new FontData[] { new FontData("Arial", h, SWT.NORMAL) });
			}
		}

		/**
		 * Returns the font of the give height registered to the font registry
		 * 
		 * @param h
		 *            desired font height
		 * @return corresponding font
		 */
		public static final Font getFont(int h) {
			return FontHelper.FONT_REGISTRY.get(new StringBuilder(FONT_REG_KEY)
					.append(h).toString());
		}

		/**
		 * Returns the maximum font height that can fit the given text in a
		 * given width. Returns 0 if no <b>readable</b> font generates a
		 * text-block with a width smaller than the given width.
		 * 
		 * @param g
		 *            graphics context to use to determine the label size. The
		 *            function changes the font of this graphics context.
		 * @param text
		 *            target text to draw
		 * @param maxWidth
		 *            available width
		 * @return The maximum font height that can fit the given text in a
		 *         given width.
		 */
		public static final int getMaxFontHeight(Graphics g, String text,
				int maxWidth) {
			int textLength = text.length();
			// Tries heights from MAX_FONT_SIZE down and stops before MIN_FONT_SIZE. The width is
			// estimated as average character width times length, not measured. Example: 10
			// characters at an average of 6 px give 60, which fits a width of 80. The font of g is
			// left set to the last height tried.
			for (int h = MAX_FONT_SIZE; h > MIN_FONT_SIZE; h--) {
				g.setFont(getFont(h));
				int averageCharWidth = g.getFontMetrics().getAverageCharWidth();
				int textWidth = averageCharWidth * textLength;
				if (textWidth < maxWidth)
					return h;
			}
			return 0;
		}
	}

	
	private final static void drawVirtualLinks(Graphics g, Map<IMFElement,ConnectionInfo> map, ICenterPointMap centerPointMap, IMFElement diagramElem) {
		for (IMFElement src : map.keySet()) {
			Rectangle r1 = centerPointMap.getRectangle(src, diagramElem, null);
			if (r1 == null)
				break;
			
			ConnectionInfo connectionInfo = map.get(src);
			Set<IMFElement> tgSet = (connectionInfo != null) ? connectionInfo.targetSet : null;

			if (tgSet == null || tgSet.isEmpty())
				break;
			
			for (IMFElement tgx : tgSet) {
				if (src == tgx)
					continue;
				
				Rectangle r2 = centerPointMap.getRectangle(tgx, diagramElem, null);
				if (r2 == null)
					continue;
				
				drawVirtualLink(r1, r2, g, connectionInfo.drawArrow);
			}
		}
	}
	
	/**
	 * Draw a translucent line between the given rectangles.
	 * 
	 * @param r1
	 *            first figure
	 * @param r2
	 *            second figure
	 * @param g
	 *            graphics context
	 * @param drawArrow
	 *            <code>true</code> to draw an arrow at the second figure
	 */
	protected final static void drawVirtualLink(Rectangle r1, Rectangle r2,
			Graphics g, boolean drawArrow) {
		// pushState saves the state; restoreState and popState in finally bring back colors and
		// alpha as they were before the call.
		g.pushState();
		try {
			g.setForegroundColor(ColorConstants.black);
			// Both ends are clipped to the borders of their rectangles, so the connector runs
			// between the box outlines and not between the centers.
			Point c1 = getIntersection(r1.getCenter(), r2.getCenter(), r1);
			Point c2 = getIntersection(r1.getCenter(), r2.getCenter(), r2);

			// Weird cases generating null intersections
			if (c1 == null || c2 == null)
				return;

			// Alpha 50 keeps the connector faint; alpha 200 makes the arrow head nearly opaque.
			g.setAlpha(50);
			g.drawLine(c1, c2);
			g.setAlpha(200);
			if (drawArrow) {
				drawArrow(c1, c2,
						10, g,
						ColorConstants.lightGray, ColorConstants.gray);
			}
		} finally {
			g.restoreState();
			g.popState();
		}
	}

	/**
	 * Draw a fat arrow from point from to point to, filled with bgColor and
	 * outlined with fgColor. Returns a Point which is the center of the back
	 * side of the arrow.
	 */
	protected final static Point drawArrow(Point from, Point to, int size,
			Graphics g, Color bgColor, Color fgColor) {
		// The direction vector is scaled to 1.5 times size, and size first drops by 2 when above
		// 6. The wings are that vector rotated by plus and minus 22.5 degrees, and the back notch
		// sits at 90% of it. Example: (0,0) to (100,0) with size 10 gives tip (100,0), wings
		// (89,-4) and (89,4), back point (90,0). Equal points return the tip. A null graphics only
		// computes the back point.
		if (from == null)
			return null;
		if (to == null)
			return null;
		double alpha = Math.PI / 8;
		double hook = .9;
		if (size > 6)
			size -= 2;
		double mysin = Math.sin(alpha);
		double mycos = Math.cos(alpha);
		PointList shape = new PointList();

		double dx = to.x - from.x;
		double dy = to.y - from.y;

		double d = Math.sqrt(dx * dx + dy * dy);
		if (d == 0)
			return to;

		dx = (dx / d * size * 1.5);
		dy = (dy / d * size * 1.5);

		if (g == null)
			return new Point(to.x - (int) (dx * hook), to.y
					- (int) (dy * hook));

		shape.addPoint(new Point(to.x, to.y));
		shape.addPoint(new Point(to.x - (int) (dx * mycos - dy * mysin),
				to.y - (int) (dx * mysin + dy * mycos)));
		shape.addPoint(new Point(to.x - (int) (dx * hook), to.y
				- (int) (dy * hook)));
		shape.addPoint(new Point(to.x - (int) (dy * mysin + dx * mycos),
				to.y - (int) (dy * mycos - dx * mysin)));
		g.setLineStyle(SWT.LINE_SOLID);
		g.setBackgroundColor(bgColor);
		g.fillPolygon(shape);
		g.setForegroundColor(fgColor);
		g.drawPolygon(shape);

		return new Point(to.x - (int) (dx * hook), to.y - (int) (dy * hook));
	}

	/**
	 * Tests the rectangle edges in the order top, right, bottom, left and returns the first
	 * crossing, converted to integer coordinates. When the segment runs through a corner, the
	 * earlier edge in that order wins. Returns null when the segment never leaves the rectangle,
	 * for example when both points lie inside it.
	 */
	protected final static Point getIntersection(Point p1, Point p2,
			Rectangle rect) {
		Line2D line = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);

		Line2D top = new Line2D.Double(rect.x, rect.y, rect.x + rect.width,
				rect.y);
		Point2D point = lineIntersectLine(line, top);
		if (point != null)
			return new Point(point.getX(), point.getY());

		Line2D right = new Line2D.Double(rect.x + rect.width, rect.y, rect.x
				+ rect.width, rect.y + rect.height);
		point = lineIntersectLine(line, right);
		if (point != null)
			return new Point(point.getX(), point.getY());

		Line2D bottom = new Line2D.Double(rect.x, rect.y + rect.height, rect.x
				+ rect.width, rect.y + rect.height);
		point = lineIntersectLine(line, bottom);
		if (point != null)
			return new Point(point.getX(), point.getY());

		Line2D left = new Line2D.Double(rect.x, rect.y, rect.x, rect.y
				+ rect.height);
		point = lineIntersectLine(line, left);
		if (point != null)
			return new Point(point.getX(), point.getY());

		return null;
	}

	/**
	 * Computes where two segments cross. r is the position along the first segment and s the
	 * position along the second, both as fractions of their length; a crossing exists only when
	 * both lie in [0, 1]. Parallel or collinear segments make the denominator zero, so r and s
	 * become infinite or NaN, every comparison fails and null is returned. Example: line
	 * (0,0)-(10,10) against edge (0,5)-(10,5) gives denominator -100, r = s = 0.5, point (5,5).
	 */
	private static Point2D lineIntersectLine(Line2D inLine1, Line2D inLine2) {
		double r = ((inLine1.getY1() - inLine2.getY1())
				* (inLine2.getX2() - inLine2.getX1()) - (inLine1.getX1() - inLine2
				.getX1()) * (inLine2.getY2() - inLine2.getY1()))
				/ ((inLine1.getX2() - inLine1.getX1())
						* (inLine2.getY2() - inLine2.getY1()) - (inLine1
						.getY2() - inLine1.getY1())
						* (inLine2.getX2() - inLine2.getX1()));
		double s = ((inLine1.getY1() - inLine2.getY1())
				* (inLine1.getX2() - inLine1.getX1()) - (inLine1.getX1() - inLine2
				.getX1()) * (inLine1.getY2() - inLine1.getY1()))
				/ ((inLine1.getX2() - inLine1.getX1())
						* (inLine2.getY2() - inLine2.getY1()) - (inLine1
						.getY2() - inLine1.getY1())
						* (inLine2.getX2() - inLine2.getX1()));
		if (r >= 0 && r <= 1 && s >= 0 && s <= 1) {
			return new Point2D.Double(inLine1.getX1() + r
					* (inLine1.getX2() - inLine1.getX1()), inLine1.getY1() + r
					* (inLine1.getY2() - inLine1.getY1()));
		} else
			return null;
	}

	/**
	 * Register encoding box size and color. In this diagram different creators
	 * and editors can store special information necessary to compute or redraw
	 * a figure.
	 * 
	 */
	public static class FigureInfo {
		/** background color */
		public final Color bgColor;
		/** foreground color */
		public final Color fgColor;
		/** absolute bounds of the figure */
		public final Rectangle bounds;

		public FigureInfo(Color bgColor, Color fgColor, Rectangle bounds) {
			this.bgColor = bgColor;
			this.fgColor = fgColor;
			this.bounds = bounds;
		}
	}

	public static abstract class PolylineFigureInfo extends FigureInfo {
		public final int lineStyle;
		protected final PointList points;
		protected final PointList targetArrowPointList;

		public PolylineFigureInfo(Color bgColor, Color fgColor, Rectangle bounds, int lineStyle,
				PointList points, PointList targetArrowPointList) {
			super(bgColor, fgColor, bounds);
			this.lineStyle = lineStyle;
			// The point lists are copied, so later changes to the caller's lists do not affect
			// painting.
			this.points = points.getCopy();
			this.targetArrowPointList = (targetArrowPointList != null) ? targetArrowPointList.getCopy() : null;
		}

		public void paint(Point delta, float scaleFactor, Graphics g, IMFElement link, ICenterPointMap centerPointMap, AbstractModelDocDiagramCreator creator, List<IMFElement> intralinks, Object data, IMFElement diagramElem) {
			// Points are translated first and scaled afterwards, so delta is in unscaled figure
			// units. Example: (120,80) with delta (-80,-30) and scale 0.5 becomes (20,25).
			PointList pointList = points.getCopy();
			pointList.translate(delta);
			pointList.performScale(scaleFactor);
			for (int i = 0; i < pointList.size() - 1; i++) {
				Point p1 = pointList.getPoint(i);
				Point p2 = pointList.getPoint(i + 1);
				// Zero-length segments are skipped.
				if (!p1.equals(p2))
					g.drawLine(p1, p2);
			}
			
			g.setLineStyle(SWT.LINE_SOLID);
			pointList = targetArrowPointList;
			if (pointList != null) {
				pointList = pointList.getCopy();
				pointList.translate(delta);
				pointList.performScale(scaleFactor);
				setColorsForLink(g, link, this);
				g.fillPolygon(pointList);
				g.setForegroundColor(fgColor);
				g.setBackgroundColor(fgColor);
				g.drawPolygon(pointList);
				g.setLineStyle(SWT.LINE_SOLID);
			}
		}
		
		protected abstract void setColorsForLink(Graphics g, IMFElement link, PolylineFigureInfo figureInfo);
	}
	
	/* ============================================================ */
	
	protected static interface ICenterPointMap {
		/**
		 * Register the current rectangle of a diagram element.
		 * 
		 * @param elem
		 *            diagram element
		 * @param r
		 *            current rectangle of the figure
		 */
		public void register(IMFElement elem, IMFElement diagramElem, Rectangle r, Object drawingData);
		
		/**
		 * Returns the registered position for the given element
		 * 
		 * @param elem
		 *            diagram element
		 * @return registered position for the given element
		 */
		public Rectangle getRectangle(IMFElement elem, IMFElement diagramElem, Object rectangleExtraInfo);
	}
	
	/* ============================================================ */
	
	protected abstract float getExtraScaleFactor();

	/**
	 * Returns the rectangle used in the sides of the image for the extern
	 * parents and children of the main element of {@link #createImage(Device, String, IMFElement, Map, int, File, int, Map, Map, Map, Set, IModelDocContext)}.
	 * 
	 * @return extra rectangle.
	 */
	protected abstract Rectangle getExternalExtraRect();

	/**
	 * Returns children of the given element.
	 * 
	 * @param elem
	 *            current element to decompose
	 * @param diagramElem
	 *            main element of {@link #createImage(Device, String, IMFElement, Map, int, File, int, Map, Map, Map, Set, IModelDocContext)}.
	 * @param isRoot
	 *            <code>true</code> if elem is the main element of {@link #createImage(Device, String, IMFElement, Map, int, File, int, Map, Map, Map, Set, IModelDocContext)}
	 *            <code>false</code> otherwise
	 * @param modelDocContext
	 *            current documentation context
	 * @return children of the given element.
	 */
	protected abstract List<IMFElement> getDiagramChildren(IMFElement elem,
			IMFElement diagramElem, boolean isRoot,
			IModelDocContext modelDocContext);

	/**
	 * Returns incoming link elements of the given element.
	 * 
	 * @param elem
	 *            current element to decompose
	 * @return incoming link elements of the given element.
	 */
	protected abstract List<IMFElement> getIncomingLinks(IMFElement elem);

	/**
	 * Returns out-going link elements of the given element.
	 * 
	 * @param elem
	 *            current element to decompose
	 * @return out-going link elements of the given element.
	 */
	protected abstract List<IMFElement> getOutgoingLinks(IMFElement elem, boolean inDiagram);

	/**
	 * Returns the owner element with a main model.
	 * 
	 * @param elem
	 *            current element to decompose
	 * @param modelDocContext
	 *            current documentation context
	 * @return owner element with a main model.
	 */
	protected abstract IMFElement getOwnerMainModel(IMFElement elem,
			IModelDocContext modelDocContext);

	/**
	 * Called before
	 * {@link #drawGO(IMFElement, Graphics, Rectangle, Color, Color, Map, Map, List, ICenterPointMap, IModelDocContext, String, FigureInfo, Point, float, Object, Object, IMFElement)}
	 * to modify the size of the registered rectangle.
	 * 
	 * @param r
	 *            current rectangle to adjust. In-Out-parameter.
	 * @param delta
	 *            smallest origin of the figure rectangles.
	 * @param g
	 *            graphics context
	 * @param elem
	 *            current processed element
	 */
	protected abstract void adjustRectangleFigure(Rectangle r, Point delta,
			Graphics g, float scaleFactor, IMFElement elem);

	/**
	 * Called after {@link #adjustRectangleFigure(Rectangle, Point, Graphics, float, IMFElement)}
	 * to draw the main body of the figure.
	 * 
	 * @param elem
	 *            current processed element
	 * @param g
	 *            graphics context
	 * @param r
	 *            rectangle of the figure
	 * @param figureInfo
	 *            figureInfo of the current element
	 * @param delta
	 *            the size of the smallest origin of the figure rectangles
	 * @param title
	 *            title of the figure
	 * @param drawingData
	 *            null or extra drawing data of the current children group
	 * @return first the size occupied to draw the figure 
	 * 			 and second if the title was written or not. 
	 */
	protected abstract Pair<Dimension, Boolean> drawRectangleFigure(IMFElement elem, Graphics g,
			Rectangle r, FigureInfo figureInfo, Point delta, float scaleFactor, String title, Object drawingData);

	protected boolean isLayoutPage(IMFElement elem,
			Map<IMFElement, FigureInfo> reg) {
		return false;
	}

	protected IWPage createWPage(IMFElement elem) {
		return null;
	}

	protected void drawLayoutPage(IWPage page, Graphics g, Rectangle clip,
			Map<String, String> id2title, Map<String, Set<String>> id2coord,
			List<String> idFigure, ICenterPointMap centerPointMap, IModelDocContext modelDocContext) {
	}

	/**
	 * Called inside {@link #drawGO(IMFElement, Graphics, Rectangle, Color, Color, Map, Map, List, ICenterPointMap, IModelDocContext, String, FigureInfo, Point, float, Object, Object, IMFElement)}
	 * to decorate the main body of the figure.
	 * 
	 * @param elem
	 *            current processed element
	 * @param g
	 *            graphics context
	 * @param r
	 *            rectangle of the figure
	 * @param textHeight
	 *            height of the written title, 0 if none was written
	 */
	protected void drawExtraDecoration(IMFElement elem, Graphics g, Rectangle r, int textHeight) {
	}

	/**
	 * Common method called to draw the shape of the element.
	 */
	protected final Dimension drawGO(IMFElement elem, Graphics g, Rectangle r,
			Color fgColor, Color bgColor, Map<String, String> id2title,
			Map<String, Set<String>> id2coord, List<String> idFigure,
			ICenterPointMap centerPointMap, 
			IModelDocContext modelDocContext,
			String defaultTitle,
			FigureInfo figureInfo,
			Point delta,
			float scaleFactor, 
			Object drawingData, Object data, IMFElement diagramElem) {
		String id = modelDocContext.getIdentifier(elem);
		String title = elem.valueOf("@name");
		// The default applies only to an empty name; a name of spaces is kept.
		if (defaultTitle != null && StringUtils.isEmpty(title))
			title = defaultTitle;

		// Padding to 4 characters keeps the chars loop, which runs while chars > 3, from skipping
		// short titles. Blank titles are not padded.
		if (!StringUtils.isBlank(title))
			title = StringUtils.rightPad(title, 4);

		int titleChars = title.length();

		g.setForegroundColor(fgColor);
		g.setBackgroundColor(bgColor);

		Pair<Dimension, Boolean> pair = drawRectangleFigure(elem, g, r, figureInfo, delta, scaleFactor, title, drawingData);
		
		int maxWidth  = pair.first.width;
		int maxHeight = pair.first.height;
		
		boolean titleWritten = pair.second;
		// Registration happens after drawRectangleFigure and updateCenterPoint, so it stores the
		// rectangle as they left it. That rectangle is what connectors and getRefRectangle use.
		updateCenterPoint(r, delta, elem, figureInfo);
		centerPointMap.register(elem, diagramElem, r, drawingData);
		int lastMinH = 0;

		int textHeight = 0;
		// Two layout strategies: pass 0 wraps at word boundaries, pass 1 cuts the trimmed title
		// every chars characters regardless of words. Each pass shrinks the line length from the
		// full title down to 4 characters and writes the first arrangement that fits. Nothing more
		// is tried once the title is written, including by drawRectangleFigure.
		for (int state = 0; !titleWritten && state < 2; state++) {
			for (int chars = titleChars; chars > 3; chars--) {
				String[] lines = new String[0];

				if (state != 0) {
					String title2 = title.trim();
					List<String> tempList = new ArrayList<String>();

					while (title2.length() > 0) {
						tempList.add(StringUtils.substring(title2, 0, chars));
						title2 = StringUtils.substring(title2, chars);
					}

					lines = tempList.toArray(new String[0]);

				} else {
					// WordUtils.wrap breaks lines with SystemUtils.LINE_SEPARATOR, so splitting on
					// it yields the lines; empty pieces are dropped.
					lines = StringUtils.split(WordUtils.wrap(title.trim(),
							chars), SystemUtils.LINE_SEPARATOR);
				}

				int linesSize = lines.length;
				for (int i = 0; i < linesSize; i++) {
					lines[i] = lines[i].trim();
				}

				// minH ends up as the largest font height at which every line fits maxWidth. 0
				// means some line fits at no readable height, so this line length is given up.
				int minH = 0;
				for (String line : lines) {
					int h = FontManager.getMaxFontHeight(g, line, maxWidth);

					if (minH == 0)
						minH = h;

					minH = Math.min(minH, h);

					if (minH == 0) {
						minH = 0;
						break;
					}
				}

				if (minH > 0) {
					// Shorter lines never reduce the line count, so with the same font as the
					// previous failed try the block could only grow taller; the pass stops.
					if (lastMinH == minH)
						break;

					lastMinH = minH;
					g.setFont(FontManager.getFont(minH));
					int maxH = minH * linesSize;
					// The block height, font height times line count, must stay strictly below the
					// available height. Example: 2 lines at height 9 need 18 < maxHeight.
					if (maxH < maxHeight) {
						for (int lineIndex = 0; lineIndex < linesSize; lineIndex++) {
							String line = lines[lineIndex];
							g.drawText(line, r.x + MARGIN, r.y + MARGIN + minH
									* lineIndex);
						}
						textHeight = minH * linesSize;
						titleWritten = true;
						break;
					}
				}
			}
		}

		// textHeight stays 0 when no arrangement fit.
		drawExtraDecoration(elem, g, r, textHeight);

		id2title.put(id, title);

		// Coordinates are stored as "x1 , y1 , x2 , y2". Example: (10,20,30,40) gives "10 , 20 ,
		// 40 , 60". The set keeps each distinct rectangle of an id once.
		String coords = r.x + " , " + r.y + " , " + (r.x + r.width) + " , "
				+ (r.y + r.height);
		Set<String> coordsSet = id2coord.get(id);
		if (coordsSet == null) {
			coordsSet = new HashSet<String>();
			id2coord.put(id, coordsSet);
		}

		coordsSet.add(coords);
		// Moves the id to the front, so the list holds each id once with the most recently drawn
		// id first.
		idFigure.remove(id);
		idFigure.add(0, id);
		
		return pair.first;
	}

	protected void updateCenterPoint(Rectangle r, Point delta, IMFElement elem, FigureInfo figureInfo) {
	}

	/**
	 * Returns the bounds of the main figure of the given element.
	 * 
	 * @param elem
	 *            current processed element
	 * @param diagramChildren
	 *            children of the given element in the diagram
	 * @param reg
	 *            map with figure information of the element and all of its
	 *            children.
	 * @param data
	 *            extra data from {@link #createData(IMFElement)}
	 */
	protected Rectangle computeMainFigureBounds(IMFElement elem, List<IMFElement> diagramChildren,
			Map<IMFElement, FigureInfo> reg, Object data) {
		// A copy, because createImage enlarges the returned rectangle in place.
		FigureInfo figureInfo = getFigure(reg, elem, true);
		return figureInfo.bounds.getCopy();
	}

	/**
	 * Main method to process each diagram element.
	 * 
	 * @param device
	 *            graphics device
	 * @param figKey
	 *            figure key
	 * @param elem
	 *            diagram element
	 * @param reg
	 *            registry of the extracted diagram
	 * @param width
	 *            maximum width available for the figures.
	 * @param file
	 *            file for the figure
	 * @param format
	 *            image format
	 * @param id2title
	 *            output map, id to titles
	 * @param id2coord
	 *            output map, id to figure rectangles
	 * @param idFigureMaps
	 *            figure key to id reference list
	 * @param diagramIds
	 *            output set of the figure keys of the generated diagrams
	 * @throws FileNotFoundException
	 *             if the image file cannot be created
	 */
	private final void createImage(
					Device device,
					String figKey,
					IMFElement elem,
					Map<IMFElement, FigureInfo> reg,
					int width,
					File file,
					int format,
					Map<String, String> id2title,
					Map<String, Set<String>> id2coord,
					Map<String, List<String>> idFigureMaps,
					Set<String> diagramIds,
					IModelDocContext modelDocContext) 
		throws FileNotFoundException {

		Rectangle EXTRA_RECT = getExternalExtraRect();
		Image image = null;
		
		GC gc = null;
		Graphics g = null;
		OutputStream outStream = null;
		
		// The id list is shared by every call with the same figure key.
		List<String> idFigure = idFigureMaps.get(figKey);
		if (idFigure == null) {
			idFigure = new ArrayList<String>();
			idFigureMaps.put(figKey, idFigure);
		}
		
		// The key is recorded before drawing, so it stays in the set even if drawing fails.
		diagramIds.add(figKey);

		try {
			Object data = createData(elem);
			
			boolean isLayoutPage = isLayoutPage(elem, reg);
			IWPage wPage = (isLayoutPage) ? createWPage(elem) : null;

			int extraWidth = 0;

			List<IMFElement> extraIncList = new ArrayList<IMFElement>();
			List<IMFElement> extraOutList = new ArrayList<IMFElement>();
			
			Map<IMFElement, ConnectionInfo> virtualConnectionMap = new HashMap<IMFElement, AbstractModelDocDiagramCreator.ConnectionInfo>();

			List<IMFElement> intraLinks = new ArrayList<IMFElement>();
			List<IMFElement> externalIncoming = new ArrayList<IMFElement>();
			List<IMFElement> externalOutgoing = new ArrayList<IMFElement>();

			Map<IMFElement, java.util.Set<IMFElement>> extraIncMap = new HashMap<IMFElement, java.util.Set<IMFElement>>();
			Map<IMFElement, java.util.Set<IMFElement>> extraOutMap = new HashMap<IMFElement, java.util.Set<IMFElement>>();

			if (!isLayoutPage) 
				fillVirtualConnectionMap(elem, virtualConnectionMap, modelDocContext);
			
			List<IMFElement> diagramChildren = !isLayoutPage ? getDiagramChildren(
					elem, elem, true, modelDocContext)	: null;

			Rectangle mainFigureBounds = null;

			if (reg != null)
				mainFigureBounds = computeMainFigureBounds(elem, diagramChildren, reg, data);

			else if (wPage != null) {
				Weight weight = wPage.getWeight();
				mainFigureBounds = new Rectangle(0, 0, (int) weight.width,
						(int) weight.height);
				
				// Layout pages use half of the available width.
				width /= 2;
			}

			// figBounds is the same object as mainFigureBounds, so the 20 px margin below also
			// enlarges the rectangle later passed to computeClipArea. Example: bounds
			// (100,50,400,300) become (80,30,440,340).
			Rectangle figBounds = mainFigureBounds;

			figBounds.x -= 20;
			figBounds.y -= 20;
			figBounds.width += 40;
			figBounds.height += 40;

			// The image width is capped by the figure width times the extra scale factor.
			// scaleFactor then maps figure coordinates to image pixels. Example: a 440 px wide
			// figure, factor 1 and a limit of 220 give width 220 and scaleFactor 0.5.
			width = Math
					.min((int) (figBounds.width * getExtraScaleFactor()), width);

			float scaleFactor = (float) width / (float) figBounds.width;

			if (!isLayoutPage) {
				List<IMFElement>[] computedLinks = computeFlows(elem, diagramChildren);

				intraLinks.addAll(computedLinks[0]);
				externalIncoming.addAll(computedLinks[1]);
				externalOutgoing.addAll(computedLinks[2]);

				// For incoming links, the parent of the link is the external source. Sources are
				// grouped by their owner main model, and each group collects the link targets
				// inside this diagram.
				for (IMFElement link : externalIncoming) {
					IMFElement extElem = link.getParentElement(); // source of the connection
					if (extElem == null)
						continue;
					
					extElem = getOwnerMainModel(extElem, modelDocContext);
					if (extElem == null)
						continue;
					
					java.util.Set<IMFElement> set = extraIncMap.get(extElem);
					if (set == null) {
						set = new java.util.HashSet<IMFElement>();
						extraIncMap.put(extElem, set);
					}

					set.add(link.selectSingleElement("id(@to)"));
				}

				extraIncList.addAll(extraIncMap.keySet());

				// Sorting by name fixes the top-to-bottom order of the side boxes.
				Collections.sort(extraIncList, new Comparator<IMFElement>() {
					public int compare(IMFElement o1, IMFElement o2) {
						return o1.valueOf("@name").compareTo(o2.valueOf("@name"));
					}
				});

				// For outgoing links, the target's owner main model is the key and the set
				// collects the link sources inside this diagram.
				for (IMFElement link : externalOutgoing) {
					IMFElement extElem = link.selectSingleElement("id(@to)"); // target of the connection
					if (extElem == null)
						continue;
					
					extElem = getOwnerMainModel(extElem, modelDocContext);
					if (extElem == null)
						continue;
					
					java.util.Set<IMFElement> set = extraOutMap.get(extElem);
					if (set == null) {
						set = new java.util.HashSet<IMFElement>();
						extraOutMap.put(extElem, set);
					}

					set.add(link.getParentElement());
				}

				extraOutList.addAll(extraOutMap.keySet());

				Collections.sort(extraOutList, new Comparator<IMFElement>() {
					public int compare(IMFElement o1, IMFElement o2) {
						return o1.valueOf("@name").compareTo(o2.valueOf("@name"));
					}
				});
			}
			
			// Width of one side column in figure units, that is divided by scaleFactor. Example:
			// an extra rectangle 100 wide at x = 10 with scale 0.5 needs (100 + 20) / 0.5 = 240.
			int EXTRA_RECT_SPACE = (int)((EXTRA_RECT.width + EXTRA_RECT.x * 2) / scaleFactor);
			
			if (extraIncList != null && !extraIncList.isEmpty())
				extraWidth += EXTRA_RECT_SPACE;

			if (extraOutList != null && !extraOutList.isEmpty())
				extraWidth += EXTRA_RECT_SPACE;


			Rectangle clip = computeClipArea(width, extraWidth, scaleFactor,
					figBounds.height, mainFigureBounds);

			// Makes the image tall enough for the longer side column of stacked boxes. Example: 5
			// boxes of height 30 with a gap of 10 need 200 px.
			clip.height = Math.max(
					clip.height,
					Math.max(extraIncList.size(), extraOutList.size())
							* (EXTRA_RECT.height + EXTRA_RECT.y));

			image = new Image(device, clip.width, clip.height);
			gc = new GC(image);
			g = new SWTGraphics(gc);

			g.pushState();
			try {
				g.translate(clip.x * -1, clip.y * -1);

				// delta moves the top-left of the enlarged bounds to the origin. When the incoming
				// column is present, the figure is also shifted right past that column.
				Point delta = new Point(figBounds.getTopLeft().negate());

				if (extraIncList != null && !extraIncList.isEmpty()) {
					delta.x = (int) (delta.x + (EXTRA_RECT_SPACE / getExtraScaleFactor() - 10));
				}

				ICenterPointMap centerPointMap = createCenterPointMap();

				if (isLayoutPage) {
					drawLayoutPage(wPage, g, clip, id2title, id2coord,
							idFigure, centerPointMap, modelDocContext);
				} else {
					drawFigure(diagramChildren, elem, reg, delta, g,
							scaleFactor, id2title, id2coord, idFigure,
							intraLinks, centerPointMap, modelDocContext, data);

					// Runs after drawFigure because the connectors read the rectangles that drawGO
					// registered in centerPointMap.
					drawVirtualLinks(g, virtualConnectionMap, centerPointMap, elem);
					
					int x = EXTRA_RECT.x;
					int y = EXTRA_RECT.y / 2;
					if (reg != null) {
						for (IMFElement extElem : extraIncList) {
							Rectangle rect = new Rectangle(EXTRA_RECT);
							rect.x = x;
							rect.y = y;
	
							FigureInfo extElemFigureInfo = getFigure(reg, extElem, true);
							
							Color fgColor = extElemFigureInfo.fgColor;
							Color bgColor = extElemFigureInfo.bgColor;
							
							drawGO(extElem, g, rect, fgColor,
									bgColor, id2title, id2coord, idFigure,
									centerPointMap, modelDocContext, null, extElemFigureInfo,
									rect.getTopRight().getCopy().translate(
											extElemFigureInfo.bounds.getTopRight().getCopy().negate()),
											scaleFactor, null, data, elem);
	
							y += EXTRA_RECT.height + EXTRA_RECT.y;
							
							// Each incoming external box gets an arrow to every target inside the
							// diagram. getRefRectangle falls back to the nearest ancestor that has
							// a registered rectangle.
							for (IMFElement tgxElem : extraIncMap.get(extElem)) {
								Rectangle rSrc = getRefRectangle(extElem, elem, centerPointMap, null);
								Rectangle rTgx = getRefRectangle(tgxElem, elem, centerPointMap, null);
								if (rSrc == null || rTgx == null)
									continue;	
								
								drawVirtualLink(rSrc, rTgx, g, true);
							}
							
						}
					}

					// Outgoing boxes form a column on the right edge of the clip, one column width
					// in from it.
					x = clip.width - EXTRA_RECT_SPACE;
					y = EXTRA_RECT.y / 2;
					if (reg != null) {
						for (IMFElement extElem : extraOutList) {
							Rectangle rect = new Rectangle(EXTRA_RECT);
							rect.x = x;
							rect.y = y;
	
							FigureInfo extElemFigureInfo = getFigure(reg, extElem, true);
							
							Color fgColor = extElemFigureInfo.fgColor;
							Color bgColor = extElemFigureInfo.bgColor;
							
							drawGO(extElem, g, rect, fgColor,
									bgColor, id2title, id2coord, idFigure,
									centerPointMap, modelDocContext, null, extElemFigureInfo,
									rect.getTopLeft().getCopy().translate(
											extElemFigureInfo.bounds.getTopLeft().getCopy().negate()),
											scaleFactor, null, data, elem);
	
							y += EXTRA_RECT.height + EXTRA_RECT.y;
							
							// Arrows point from the source inside the diagram to the external box.
							for (IMFElement srcElem : extraOutMap.get(extElem)) {
								Rectangle rSrc = getRefRectangle(srcElem, elem, centerPointMap, null);
								Rectangle rTgx = getRefRectangle(extElem, elem, centerPointMap, null);
								if (rSrc == null || rTgx == null)
									continue;	
								
								drawVirtualLink(rSrc, rTgx, g, true);
							}
						}
					}
				}
			} finally {
				// Restores the graphics state before the image data is read and saved.
				g.restoreState();
				g.popState();
			}

			// Parent directories are created first; a file that still cannot be opened raises
			// FileNotFoundException.
			file.getParentFile().mkdirs();

			outStream = new BufferedOutputStream(new FileOutputStream(file));
			ImageLoader imageLoader = new ImageLoader();
			imageLoader.data = new ImageData[] { image.getImageData() };
			
			imageLoader.save(outStream, format);
		} finally {
			// Each release is guarded on its own so that one failure does not skip the rest.
			// Graphics is released before the GC and the GC before the image it draws on.
			IOUtils.closeQuietly(outStream);
			try {if (g != null) g.dispose();} catch (Throwable ignored) {}
			try {if (gc != null) gc.dispose();} catch (Throwable ignored) {}
			try {if (image != null) image.dispose();} catch (Throwable ignored) {}
		}
	}

	protected abstract ICenterPointMap createCenterPointMap();

	protected Object createData(IMFElement elem) {
		return null;
	}

	protected Rectangle computeClipArea(int width, int extraWidth, float scaleFactor, int figBounds_height, Rectangle mainFigureBounds) {
		// The width already includes the scale, while the height is scaled here. Example: scale
		// 0.5 and height 340 give 170.
		return new Rectangle(0, 0, width + extraWidth, (int) (scaleFactor * figBounds_height));
	}

	protected void updateLocalDelta(IMFElement diagramElem, IMFElement elem, Point localDelta, Dimension currentDim) {
	}

	protected List<InputDiagramChildrenGroup> computeInputDiagramChildrenGroups(List<IMFElement> inputDiagramChildren, IMFElement diagramElem, Map<IMFElement, FigureInfo> reg, Object data) {
		List<InputDiagramChildrenGroup> list = new ArrayList<InputDiagramChildrenGroup>();
		// By default there is a single group holding all children, with zero offset and no drawing
		// data.
		list.add(new InputDiagramChildrenGroup(new ArrayList<IMFElement>(inputDiagramChildren), new Point(), null));
		return list;
	}

	public static final class InputDiagramChildrenGroup {
		public final List<IMFElement> children;
		public final Point delta;
		public final Object drawingData;
		
		public InputDiagramChildrenGroup(List<IMFElement> children, Point delta, Object drawingData) {
			// Children are copied into an unmodifiable list. delta is a copy but remains mutable
			// for updateLocalDelta.
			this.children = Collections.unmodifiableList(new ArrayList<IMFElement>(children));
			this.delta = delta.getCopy();
			this.drawingData = drawingData;
		}
	}
	
	/**
	 * Draws the given children, their descendants and, if given, the internal
	 * links of the diagram.
	 * 
	 * @param inputDiagramChildren
	 *            children of the main element of
	 *            {@link #createImage(Device, String, IMFElement, Map, int, File, int, Map, Map, Map, Set, IModelDocContext)}
	 * @param diagramElem
	 *            main element of
	 *            {@link #createImage(Device, String, IMFElement, Map, int, File, int, Map, Map, Map, Set, IModelDocContext)}
	 * @param reg
	 *            map with figure information of the element and all of its
	 *            children.
	 * @param delta
	 *            the smallest origin of the figure rectangles.
	 * @param g
	 *            graphics context
	 * @param scaleFactor
	 *            scale factor applied to the extracted image
	 * @param id2title
	 *            output map, id to titles
	 * @param id2coord
	 *            output map, id to figure rectangles
	 * @param idFigure
	 *            id reference list
	 * @param intralinks
	 *            internal link elements of the current model diagram.
	 * @param centerPointMap
	 *            map to track the current extracted figure rectangles
	 * @param modelDocContext
	 *            current documentation context
	 * @param data
	 *            extra data from {@link #createData(IMFElement)}
	 */
	private final void drawFigure(List<IMFElement> inputDiagramChildren, IMFElement diagramElem,
			Map<IMFElement, FigureInfo> reg, Point delta,
			Graphics g, float scaleFactor,
			Map<String, String> id2title,
			Map<String, Set<String>> id2coord, List<String> idFigure,
			List<IMFElement> intralinks, ICenterPointMap centerPointMap,
			IModelDocContext modelDocContext, Object data) {

		for (InputDiagramChildrenGroup inputDiagramChildrenGroup : computeInputDiagramChildrenGroups(inputDiagramChildren, diagramElem, reg, data)) {
			Object drawingData = inputDiagramChildrenGroup.drawingData;
			Point localDelta = inputDiagramChildrenGroup.delta;

			for (IMFElement elem : inputDiagramChildrenGroup.children) {
				// Bounds and colors come from the lookup with extractingWrapped true. The
				// FigureInfo handed to drawGO comes from the false lookup, and a subclass may
				// return a different object for each.
				FigureInfo figureInfo = getFigure(reg, elem, true);
				if (figureInfo == null)
					continue;
				
				Color fgColor = figureInfo.fgColor;
				Color bgColor = figureInfo.bgColor;
	
				// A copy, so adjustRectangleFigure never alters the bounds stored in the registry.
				Rectangle r = new Rectangle(figureInfo.bounds);
	
				adjustRectangleFigure(r, delta, g, scaleFactor,	elem);
	
				figureInfo = getFigure(reg, elem, false);
				
				Dimension currentDim = drawGO(elem, g, r, fgColor, bgColor, id2title,
						id2coord, idFigure, centerPointMap, modelDocContext, null, figureInfo,
						new Point(delta).translate(localDelta), scaleFactor, drawingData, data, diagramElem);
	
				// updateLocalDelta may move the group's point, which shifts the later siblings of
				// the same group.
				updateLocalDelta(diagramElem, elem, localDelta, currentDim);
	
				List<IMFElement> diagramChildren = getDiagramChildren(elem, diagramElem, false, modelDocContext);
	
				// Descendants are drawn depth first after their parent with null intralinks, so
				// links are drawn only once, at the top level.
				if (!diagramChildren.isEmpty())
					drawFigure(diagramChildren, diagramElem, reg, delta, g,
							scaleFactor, id2title, id2coord, idFigure, null,
							centerPointMap, modelDocContext, data);
			}
		}
		
		if (intralinks == null || reg == null)
			return;

		for (IMFElement link : intralinks) {
			// Link entries in the registry are expected to be PolylineFigureInfo.
			PolylineFigureInfo linkFigureInfo = (PolylineFigureInfo) reg.get(link);
			if (linkFigureInfo == null)
				continue;
			
			g.setLineStyle(SWT.LINE_SOLID);
			g.setForegroundColor(linkFigureInfo.fgColor);
			g.setBackgroundColor(linkFigureInfo.fgColor);
			
			// Non-solid links are dashed. paint resets the style to solid before the arrow head.
			if (linkFigureInfo.lineStyle != SWT.LINE_SOLID)
				g.setLineDash(AbstractPolylineConnectionFigure.DASHES);
			
			linkFigureInfo.paint(delta, scaleFactor, g, link, centerPointMap, this, intralinks, data, diagramElem);
		}
	}

	/**
	 * Returns the figure registries of all the available roots of the given
	 * graphical editor.
	 * 
	 * @param editor
	 *            target editor
	 * @return map from each root element to its figure registry.
	 */
	protected Map<IMFElement, Map<IMFElement, FigureInfo>> availableEditPartRegistries(
			MFGraphEditor editor) {

		Map<IMFElement, Map<IMFElement, FigureInfo>> allMaps = new HashMap<IMFElement, Map<IMFElement, FigureInfo>>();

		for (IMFElement element : editor.computeAvailableGraphEditorRoots()) {
			// Switches the editor to each root in turn, so after this loop the editor shows the
			// last root. flush() makes the viewer build the edit parts and figures for the new
			// input before its registry is read.
			editor.changeInput(element);

			MFScrollingGraphicalViewer editPartViewer = (MFScrollingGraphicalViewer) editor
					.getAdapter(EditPartViewer.class);
			editPartViewer.flush();

			Map<IMFElement, FigureInfo> reg = new HashMap<IMFElement, FigureInfo>();
			Map<?, ?> editPartRegistry = editPartViewer.getEditPartRegistry();
			// Only model-element keys whose edit part is graphical get an entry; other registry
			// entries are ignored.
			for (Object obj : editPartRegistry.keySet())
				if (obj instanceof IMFElement) {
					IMFElement ele = (IMFElement) obj;
					Object v = editPartRegistry.get(ele);
					if (v instanceof GraphicalEditPart) {
						IFigure figure = ((GraphicalEditPart) v).getFigure();
						FigureInfo figureInfo = createFigureInfo(figure);
						reg.put(ele, figureInfo);
					}
				}

			allMaps.put(element, reg);
		}

		return allMaps;
	}

	/**
	 * Fills the given map with all the registries of valid graphical editors
	 * 
	 * @param editPartRegMap
	 *            target map to fill
	 * @param projectFile
	 *            project file containing the project
	 * @param modelDocContext
	 *            current documentation context
	 */
	@SuppressWarnings("unchecked")
	protected void fillEditPartRegMap(
			Map<Pair<DocSheetKind, IMFElement>, Map<IMFElement, FigureInfo>> editPartRegMap,
			IFile projectFile,
			IModelDocContext modelDocContext,
			List<MFGraphEditor> editors) {

		for (MFGraphEditor editor : editors) {
			for (Map.Entry<IMFElement, Map<IMFElement, FigureInfo>> entry : availableEditPartRegistries(editor).entrySet()) {
				IMFElement element = entry.getKey();
				Map<IMFElement, FigureInfo> reg = entry.getValue();
				java.util.Set<IMFElement> diagramModels = modelDocContext
						.getDiagramModels(element);

				// Every diagram model of a root shares that root's registry under the standard
				// sheet kind. A model reached from several roots keeps the registry of the last
				// root processed.
				if (diagramModels != null) {
					for (IMFElement diagramModel : diagramModels) {
						editPartRegMap.put(new Pair(ModelDocSheet.STANDARD_SHEET_KIND,
								diagramModel), reg);
					}
				}
			}
		}
	}

	/**
	 * Returns an array of lists containing internal, ingoing and outgoing
	 * links of the given element.
	 * 
	 * @param diagramElem
	 *            main model
	 * @param diagramChildren
	 *            children of the main model
	 * @return [internal, ingoing, outgoing] link elements of the given element
	 *         on the diagram.
	 */
	protected List<IMFElement>[] computeFlows(IMFElement diagramElem, List<IMFElement> diagramChildren) {
		List<IMFElement> internalFlows = new ArrayList<IMFElement>();
		List<IMFElement> incomingFlows = new ArrayList<IMFElement>();
		List<IMFElement> outgoingFlows = new ArrayList<IMFElement>();

		IMFClipboardHandler clipboardHandler = diagramElem.getClipboardHandler();
		if (clipboardHandler instanceof ModelDocSheetProvider) {
			ModelDocSheetProvider modelDocSheetHandler = (ModelDocSheetProvider) clipboardHandler;
			if (modelDocSheetHandler.showLinksInDiagram(diagramElem)) {
				// Link ends are collected from every descendant that has a non-empty id, plus the
				// diagram element itself when it has one.
				Set<IMFElement> children = new HashSet<IMFElement>(diagramElem.selectElements(".//*[@id != '']"));

				if (!StringUtils.isEmpty(diagramElem.valueOf("@id")))
					children.add(diagramElem);

				for (IMFElement child : children)
					incomingFlows.addAll(getIncomingLinks(child));

				outgoingFlows.addAll(getOutgoingLinks(diagramElem, true));

				// A link counts as internal when it is both incoming to some child and outgoing
				// from the diagram element. Removing those from the other two lists makes the
				// three lists disjoint.
				internalFlows.addAll(CollectionUtils.intersection(incomingFlows,
						outgoingFlows));

				incomingFlows.removeAll(internalFlows);
				outgoingFlows.removeAll(internalFlows);
			}
		}

		// When the provider does not show links in the diagram, all three lists are empty.
		List<IMFElement>[] res = new List[] 
		                                  { 
				Collections.unmodifiableList(internalFlows),
				Collections.unmodifiableList(incomingFlows), 
				Collections.unmodifiableList(outgoingFlows) 
		};

		return res;
	}

	protected void fillVirtualConnectionMap(IMFElement elem, 
			Map<IMFElement, ConnectionInfo> connectionInfoMap, IModelDocContext modelDocContext) {

		// Collects the other diagram models of elem whose provider shows links; elem itself is
		// excluded.
		Set<IMFElement> subMainModels = new HashSet<IMFElement>();
		for (IMFElement node : modelDocContext.getDiagramModels(elem)) {
			if (node == elem || !(node instanceof IMFElement))
				continue;
			
			IMFClipboardHandler clipboardHandler = node.getClipboardHandler();
			if (!(clipboardHandler instanceof ModelDocSheetProvider))
				continue;
			
			ModelDocSheetProvider modelDocSheetHandler = (ModelDocSheetProvider) clipboardHandler;
			if (modelDocSheetHandler.showLinksInDiagram(node))
				subMainModels.add(node);
		}

		Map<IMFElement, Set<IMFElement>> outgoingLinkMap = new HashMap<IMFElement, Set<IMFElement>>();
		
		for (IMFElement topElem : subMainModels) {
			Set<IMFElement> outgoingLinks = new HashSet<IMFElement>();
			outgoingLinkMap.put(topElem, outgoingLinks);
			outgoingLinks.addAll(getOutgoingLinks(topElem, true));
		}
		
		// Maps each source main model to the main models owning its link targets. Links whose
		// target has no owner main model are skipped. A model may list itself; drawVirtualLinks
		// skips such self pairs.
		for (IMFElement srcMainModel : outgoingLinkMap.keySet()) {
			for (IMFElement link : outgoingLinkMap.get(srcMainModel)) {
				IMFElement tgxMainModel = getOwnerMainModel(
						link.selectSingleElement("id(@to)"), 
						modelDocContext);
				
				if (tgxMainModel == null)
					continue;
				
				ConnectionInfo connectionInfo = connectionInfoMap.get(srcMainModel);
				if (connectionInfo == null) {
					connectionInfo = new ConnectionInfo(true);
					connectionInfoMap.put(srcMainModel, connectionInfo);
				}
				
				if (!connectionInfo.targetSet.contains(tgxMainModel))
					connectionInfo.targetSet.add(tgxMainModel);
			}
		}

	}

	public final void createDiagrams(
					IFile projectFile,
					String tgDirPath,
					Map<String, Map<String, String>> id2titleMaps,
					Map<String, Map<String, Set<String>>> id2coordMaps,
					Map<String, List<String>> idFigureMaps,
					IProgressMonitor monitor,
					Set<String> diagramIds,
					IModelDocContext modelDocContext,
					Map<String, String> imgId2fileRelPath,
					MFUIPlugin.ImageFormat imageFormat) {
		
		List<MFGraphEditor> editors = new ArrayList<MFGraphEditor>();
		
		Set<IEditorPart> editorParts = MFUIPlugin.getDefault().getWorkingEditors(modelDocContext.getProjectRootElement());
		
		MFMultiEditor editorPart = (MFMultiEditor) editorParts.iterator().next();
			for (MFGraphEditor editor : editorPart.getGraphEditorList()) {
				IMFElement graphEditorElement = editor.getGraphEditorElement();
				if (graphEditorElement != null)
					editors.add(editor);
			}

		// Only managers that are enabled now are disabled for rendering, and only those are
		// re-enabled in finally. Errors are swallowed per manager so one failing manager does not
		// stop the others.
		Collection<AlphaFigureManager> enabledFigureManagers = new HashSet<AlphaFigureManager>();
		for (MFGraphEditor graphEditor : editors) {
			try {
				AlphaFigureManager alphaFigureManager = graphEditor.getAlphaFigureManager();
				if (alphaFigureManager != null && alphaFigureManager.isEnabled()) {
					enabledFigureManagers.add(alphaFigureManager);
				}
			} catch (Throwable ignore) {
			}
		}

		try {
			for (AlphaFigureManager alphaFigureManager : enabledFigureManagers) {
				try { alphaFigureManager.setEnabled(false); } catch (Throwable ignore) {}
			}

			doCreateDiagrams(projectFile, tgDirPath, id2titleMaps, id2coordMaps, idFigureMaps, monitor, diagramIds, modelDocContext, imgId2fileRelPath, imageFormat, editors);
		} finally {
			for (AlphaFigureManager alphaFigureManager : enabledFigureManagers) {
				try { alphaFigureManager.setEnabled(true); } catch (Throwable ignore) {}
			}
		}
	}

	private final void doCreateDiagrams(
			IFile projectFile, String tgDirPath,
			Map<String, Map<String, String>> id2titleMaps,
			Map<String, Map<String, Set<String>>> id2coordMaps,
			Map<String, List<String>> idFigureMaps,
			IProgressMonitor monitor,
			Set<String> diagramIds,
			IModelDocContext modelDocContext,
			Map<String, String> imgId2fileRelPath,
			MFUIPlugin.ImageFormat imageFormat,
			List<MFGraphEditor> editors) {

		Map<Pair<DocSheetKind, IMFElement>, Map<IMFElement, FigureInfo>> editPartRegMap = new HashMap<Pair<DocSheetKind, IMFElement>, Map<IMFElement, FigureInfo>>();

		fillEditPartRegMap(editPartRegMap, projectFile, modelDocContext, editors);
		int count = editPartRegMap.size();
		monitor.beginTask("Generation Diagrams", count);

		for (Map.Entry<Pair<DocSheetKind, IMFElement>,  Map<IMFElement, FigureInfo>> entry : editPartRegMap.entrySet()) {
			Pair<DocSheetKind, IMFElement> pair = entry.getKey();
			DocSheetKind sheetKind = pair.first;
			IMFElement elem = pair.second;
			Map<IMFElement, FigureInfo> reg = entry.getValue();
			// A registry is required only for standard sheets.
			if (sheetKind == ModelDocSheet.STANDARD_SHEET_KIND)
				Assert.isNotNull(reg, "Missing registry map");
			
			String id = modelDocContext.getIdentifier(elem);
			// Elements without an identifier produce no image but still advance the progress
			// monitor.
			if (id.equals("")) {
				monitor.worked(1);
				continue;
			}

			String mapKeyId = sheetKind.imgPrefix + id;
			
			// Each prefixed id may be generated only once per run.
			Assert.isTrue(imgId2fileRelPath.get(mapKeyId) == null);
			Assert.isTrue(id2titleMaps.get(mapKeyId) == null);
			Assert.isTrue(id2coordMaps.get(mapKeyId) == null);
			
			// Example: prefix "p", id "x1" and extension "png" give "diagram/p x1.png" without the
			// space, using the platform separator.
			String relPath = new StringBuilder("diagram").append(File.separatorChar).append(sheetKind.imgPrefix).append(id).append('.').append(imageFormat.extension).toString();
			
			imgId2fileRelPath.put(mapKeyId, relPath);
			
			File destFile = new File(new StringBuilder(tgDirPath).append(File.separatorChar).append(relPath).toString());
			
			Map<String, String> id2title = new HashMap<String, String>();
			Map<String, Set<String>> id2coord = new HashMap<String, Set<String>>();
			
			id2titleMaps.put(mapKeyId, id2title);
			id2coordMaps.put(mapKeyId, id2coord);

			try {
				// Display.getCurrent() returns null off the UI thread, so this has to run on the
				// UI thread.
				createImage(Display.getCurrent(), id, elem, reg,
						getMaxDiagramWidth(), destFile, imageFormat.code,
						id2title, id2coord, idFigureMaps, diagramIds,
						modelDocContext);
			} catch (Throwable e) {
				e.printStackTrace();
				// Any failure aborts the whole run. The maps already hold entries for the failed
				// key at that point.
				throw new RuntimeException(e);
			}

			monitor.worked(1);
		}
	}

	protected int getMaxDiagramWidth() {
		return ModelDocSheet.DiagramSectionConfiguration.MAX_DIAGRAM_WIDTH;
	}

	/**
	 * Returns the rectangle of the requested element or if not found its first
	 * non-null parent.
	 * 
	 * @param extElem
	 *            requested element
	 * @param diagramElem
	 *            main diagram element
	 * @param centerPointMap
	 *            figure registry
	 * @param rectangleExtraInfo
	 *            extra information passed to the figure registry
	 * @return rectangle
	 */
	public Rectangle getRefRectangle(IMFElement extElem, IMFElement diagramElem, ICenterPointMap centerPointMap, Object rectangleExtraInfo) {
		// Walks up the parent chain until an element with a registered rectangle is found. Returns
		// null when none is found up to the root.
		if (extElem == null)
			return null;

		Rectangle rect = centerPointMap.getRectangle(extElem, diagramElem, rectangleExtraInfo);
		if (rect != null)
			return rect; // found

		return getRefRectangle(
				extElem.getParentElement(),
				diagramElem, centerPointMap, rectangleExtraInfo);
	}

	protected FigureInfo getFigure(Map<IMFElement, FigureInfo> reg, IMFElement elem, boolean extractingWrapped) {
		return reg.get(elem);
	}
	
	/**
	 * Creates the {@link FigureInfo} object for the given figure
	 * 
	 * @param figure
	 *            target figure
	 * @return created {@link FigureInfo}
	 */
	protected abstract FigureInfo createFigureInfo(IFigure figure);
	
	public interface IWPage {
		Weight getWeight();
	}
}
