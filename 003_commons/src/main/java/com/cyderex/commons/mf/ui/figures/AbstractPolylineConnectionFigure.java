/*
 * Base for polyline connections bound to a model element and a scrolling viewer. The final update
 * binds the model, checks that the viewer stays the same and registers one zoom listener that
 * clears the cached hit tolerance. It then reloads the tolerance preference, refreshes the tooltip
 * and lets the subclass update the figure. Hit tests widen the line by that tolerance and pull its
 * ends in. Colours follow the selection status, and a zoomed highlight copy of the line can be
 * built for borders.
 */
package com.cyderex.commons.mf.ui.figures;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.HighlightHandle;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;

public abstract class AbstractPolylineConnectionFigure<T> extends PolylineConnection implements IPolylineConnectionFigure,ICommentableFigure {

	/**
	 * Switches between the tolerance-based hit testing and preference lookup here and the
	 * inherited PolylineConnection behaviour.
	 */
	public static boolean ENABLE_CUSTOM_TOLERANCE =  "".equals("");
	
	/**
	 * One static rectangle reused by every hit test of every instance; its bounds only mean
	 * something inside a single containsPoint call.
	 */
	private static final Rectangle LINEBOUNDS = Rectangle.SINGLETON;
	public static final int[] DASHES = {8, 4};
	public static final float[] DASHES_AS_FLOAT = new float[DASHES.length];
	static {
		for (int i = 0; i < DASHES.length; ++i) {
			DASHES_AS_FLOAT[i] = DASHES[i];
		}
	}

	
	private Color unselectedColor = ColorConstants.black;
	private Color selectedColor;

	/**
	 * fTolerance is the preference value in unzoomed pixels; currentTolerance caches its
	 * zoom-adjusted form, and null forces a recompute.
	 */
	private int fTolerance;
	private Double currentTolerance;
	private MFScrollingGraphicalViewer viewer;
	private ZoomListener zoomListener;

	private String modelId;
	private T model;
	private String asString;
	
	/**
	 * Reads the preference on each call; this is the only way the tolerance changes, since
	 * setTolerance throws.
	 */
	public final void updateTolerance() {
		if (ENABLE_CUSTOM_TOLERANCE) {
			doSetTolerance(MFUIPlugin.getDefault().getPreferenceStore().getInt("MODELING_CONNECTION_INTERACTION_TOLERANCE"));
		}
	}
	
	@Override
	public final void setTolerance(int tolerance) {
		throw new UnsupportedOperationException();
	}
	
	private void doSetTolerance(int tolerance) {
		// The parent always receives the value, but the zoomed cache is dropped only when the
		// value really changes.
		super.setTolerance(tolerance);
		if (fTolerance == tolerance) {
			return;
		}
		fTolerance = tolerance;
		currentTolerance = null;
	}

	private final double getCurrentTolerance() {
		if (currentTolerance == null) {
			// Needs a viewer bound by update first. Example: tolerance 4 at zoom 0.5 gives 8; at
			// zoom 1 or more it stays 4.
			double zoom = getViewer().getZoomManager().getZoom();
			if (zoom < 1) {
				currentTolerance = fTolerance / zoom;
			} else {
				currentTolerance = (double) fTolerance;
			}
		}
		return currentTolerance;
	}
	
	@Override
	public final boolean containsPoint(int x, int y) {
		if (!ENABLE_CUSTOM_TOLERANCE) {
			return super.containsPoint(x, y);
		}
		double t = getCurrentTolerance();
		// Example: line width 6 and tolerance 2.5 give max(3.0, 2.5), truncated to 3. The expanded
		// bounds reject far points before the costlier tests.
		int tolerance = (int) Math.max((getLineWidth() / 2f), (t));
		LINEBOUNDS.setBounds(getBounds());
		LINEBOUNDS.expand(tolerance, tolerance);
		if (!LINEBOUNDS.contains(x, y)) {
			return false;
		}
		// A point is inside when either the trimmed-shape test or the inherited test accepts it.
		if (!shapeContainsPoint(x, y) && !super.containsPoint(x, y)) {
			return false;
		}
		return true;
	}

	protected final boolean shapeContainsPoint(int x, int y) {
		if (!ENABLE_CUSTOM_TOLERANCE) {
			return super.containsPoint(x, y);
		}
		double t = getCurrentTolerance();
		
		// Works on a copy so the figure's points stay untouched; fewer than two points throws
		// IllegalStateException.
		PointList points = getPoints().getCopy();
		int size = points.size();
		Preconditions.checkState(size >= 2);
		// Each end point moves toward its neighbour by about the tolerance before a polyline with
		// that tolerance is tested.
		Point newFirst = createFarBetweenPoint(points.getPoint(0), points.getPoint(1), t);
		Point newLast = createFarBetweenPoint(points.getPoint(size - 1), points.getPoint(size - 2), t);
		points.setPoint(newFirst, 0);
		points.setPoint(newLast, size - 1);
		// GEF 3.2 has no Geometry.polylineContainsPoint: a polyline of these points does the test.
		Polyline polyline = new Polyline();
		polyline.setPoints(points);
		polyline.setTolerance((int) t);
		return polyline.containsPoint(x, y);
	}
	
	/**
	 * Returns the point where the line from ptA toward ptB meets the ellipse inscribed in a 2t
	 * square centred on ptA; axis-aligned directions use the square's edge. Example: t 5, ptA (0,
	 * 0) and ptB (10, 0) give the square (-5, -5, 10, 10) and the point (5, 0).
	 */
	private static Point createFarBetweenPoint(Point ptA, Point ptB, double t) {
		double d = 2 * t;
		Rectangle r = new Rectangle((int) (ptA.x - t), (int) (ptA.y - t), (int) d, (int) d);
		Point ref = r.getCenter().negate().translate(ptB);
		if (ref.x == 0) {
			return new Point(ptB.x, ref.y > 0? r.bottom() : r.y);
		}
		if (ref.y == 0) {
			return new Point(ref.x > 0? r.right() : r.x, ptB.y);
		}
		float dx = ref.x > 0? 0.5f : -0.5f;
		float dy = ref.y > 0? 0.5f : -0.5f;
		// k is the squared slope of that line scaled by the square's aspect, so the x and y
		// offsets below solve the ellipse equation along it.
		float k = (float) (ref.y * r.width) / (float) (ref.x * r.height);
		k *= k;
		Point newPt = r.getCenter().translate((int) (r.width * dx / Math.sqrt(1 + k)), (int) (r.height * dy / Math.sqrt(1 + 1 / k)));
		return newPt;
	}

	@Override
	public boolean requireRecomputeToolTip(IMFElement model) {
		return true;
	}

	public final Color getUnselectedColor() {
		return unselectedColor;
	}

	protected final void setUnselectedColor(Color unselectedColor) {
		this.unselectedColor = unselectedColor;
	}

	public final Color getSelectedColor() {
		if(selectedColor == null) {
			return getUnselectedColor();
		}
		return selectedColor;
	}

	protected final void setSelectedColor(Color selectedColor) {
		this.selectedColor = selectedColor;
	}

	private Color selectedBackgroundColor;

	/**
	 * The fill (arrow heads, circles) while selected and while not selected.
	 */
	protected final void setBackgroundColors(Color selectedBackgroundColor, Color unselectedBackgroundColor) {
		this.selectedBackgroundColor = selectedBackgroundColor;
		setBackgroundColor(unselectedBackgroundColor);
	}

	/** The fill while selected; the selected colour when none is set. */
	public final Color getSelectedBackgroundColor() {
		return selectedBackgroundColor != null ? selectedBackgroundColor : getSelectedColor();
	}
	
	protected int getDefaultLineWidth(boolean selected) {
		// The selected width comes from the shared selection border; the unselected width is 0.
		return selected ? DefaultGraphicalNodeEditPolicy.SELECTION_BORDER.getWidth() : 0;
	}
	
	public int getSelectionLineWidth() {
		return getDefaultLineWidth(true);
	}

	/**
	 * Shows the connection in its selected colour for IMFStatusFigure.SELECTED_STATUS, else in its
	 * unselected colour.
	 */
	public void setStatus(int status) {
		setForegroundColor(status == IMFStatusFigure.SELECTED_STATUS ? getSelectedColor() : getUnselectedColor());
	}

	/**
	 * Dash pattern drawn while the line style is Graphics.LINE_CUSTOM; null for none.
	 */
	private int[] lineDash;

	/**
	 * Floats are rounded to ints, so {2.4, 5.6} becomes {2, 6}; null removes the custom dash.
	 */
	public void setLineDash(float[] dash) {
		if (dash == null) {
			lineDash = null;
		} else {
			lineDash = new int[dash.length];
			for (int i = 0; i < dash.length; ++i) {
				lineDash[i] = Math.round(dash[i]);
			}
		}
		repaint();
	}


	@Override
	public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		return false;
	}

	@Override
	public final void update(IMFElement model, GraphicalViewer editPartViewer) {
		// setModel runs first so the id and cached text follow the new model.
		setModel(model);
		// The viewer must be an MFScrollingGraphicalViewer or the cast throws; the first non-null
		// one is kept, and any later different one fails checkArgument.
		MFScrollingGraphicalViewer graphViewer = (MFScrollingGraphicalViewer) editPartViewer;
		if(viewer != null) {
			Preconditions.checkArgument(viewer == graphViewer);
		} else {
			viewer = Preconditions.checkNotNull(graphViewer);
		}
		// One listener per figure; on a zoom change it removes itself once the figure is hidden,
		// and the next update registers a fresh one.
		if(zoomListener == null) {
			final ZoomManager zoomManager = viewer.getZoomManager();
			zoomListener = new ZoomListener() {
				
				@Override
				public void zoomChanged(double zoom) {
					try {
						currentTolerance = null;
						if (!AbstractPolylineConnectionFigure.this.isVisible()) {
							zoomManager.removeZoomListener(this);
							zoomListener = null;
						}
					} catch (Throwable e) {
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
					}
				}
			};
			zoomManager.addZoomListener(zoomListener);
		}
		updateTolerance();
		updateToolTip(model);
		updateFigure(model, editPartViewer);
	}

	private void setModel(IMFElement model) {
		this.model = (T) model;
		// A null model gives an empty id; the cached toString text is dropped only when the id
		// changes, for example from a1 to a2.
		String newModelId = model != null ? model.valueOf("@id") : "";
		if (!Objects.equal(modelId, newModelId)) {
			asString = null;
		}
		modelId = newModelId;
	}

	public final String getModelId() {
		return modelId;
	}

	public final T getModel() {
		return model;
	}

	@Override
	public final String toString() {
		if(asString == null) {
			// Built once per model id from the simple class name and the id in brackets.
			asString = getClass().getSimpleName() + " [" + getModelId() + "]";
		}
		if (asString == null) {
			asString =  super.toString();
		}
		return asString;
	}
	
	public final MFScrollingGraphicalViewer getViewer() {
		return viewer;
	}

	@Override
	public void fillCustomCommentHeader(Label[] titleFigures, IMFElement model, ILabelProvider labelProvider) {
		CommentableFigureHelper.fillDefaultCommentHeader(titleFigures, model, labelProvider);
	}
	
	@Override
	public void fillExtraTitleCommentContent(IFigure extraTitleFigure, IMFElement model) {
	}
	
	@Override
	public void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
	}
	
	/**
	 * No decorations by default; getBorderFigure copies a target arrow only from subclasses that
	 * return one.
	 */
	@Override
	public PolygonDecoration getTargetArrow() {
		return null;
	}

	@Override
	public PolygonDecoration getSourceArrow() {
		return null;
	}

	@Override
	public final IFigure getFigureForBorder() {
		return this;
	}

	protected void outlineShape(Graphics graphics) {
		PointList points = getPoints();
		if (ENABLE_CUSTOM_TOLERANCE && "".equals("xx")) {
			int oldLineWidth = graphics.getLineWidth();
			Color oldForegroundColor = graphics.getForegroundColor();
			try {
				graphics.setForegroundColor(ColorConstants.red);
				double t = getCurrentTolerance();
				graphics.setLineWidth((int) (t * 2));
				graphics.drawPolyline(points);
			} finally {
				graphics.setForegroundColor(oldForegroundColor);
				graphics.setLineWidth(oldLineWidth);
			}
		}
		// A custom dash applies only while the line style is LINE_CUSTOM and a dash is set.
		if (lineDash != null && getLineStyle() == Graphics.LINE_CUSTOM) {
			graphics.setLineDash(lineDash);
		}
		graphics.drawPolyline(points);
	}

	/**
	 * Hooks for subclasses that shape the outline: the default draws a plain polyline and ignores
	 * the data, and getShapeData returns null.
	 */
	protected void outlineShape(Graphics graphics, PointList points, Object data) {
		graphics.drawPolyline(points);
	}
	
	protected Object getShapeData(Double zoom) {
		return null;
	}

	public PolylineConnection getBorderFigure(final double zoom) {
		// The copy draws through this figure's outline hook with the shape data for the given
		// zoom, so subclass shaping such as rounded corners carries over.
		PolylineConnection lineFigure = new PolylineConnection() {
			@Override
			protected void outlineShape(Graphics graphics) {
				AbstractPolylineConnectionFigure.this.outlineShape(graphics, getPoints(), getShapeData(zoom));
			}
		};
		lineFigure.setLineStyle(getLineStyle());
		PointList tempPoints = new PointList();
		PointList arrowTempPoints = new PointList();

		//Se la connection figures e' un IPolylineConnectionFigure allora
		//recupero anche il target Arrow (se presente) e sistemo lo zoom
		PointList connPoints = getPoints();
		PointList arrowPoints = null; 
		if(this instanceof IPolylineConnectionFigure){
			PolygonDecoration targetArrow = ((IPolylineConnectionFigure)this).getTargetArrow();
			if(targetArrow != null){
				arrowPoints = targetArrow.getPoints();
			}
		}
		// Points and arrow points are scaled by the zoom, so (10, 20) at zoom 2 becomes (20, 40);
		// exactly 1.0 copies them unchanged.
		if (zoom != 1.0d) {
			for (int i = 0; i < connPoints.size(); i++) {
				PrecisionPoint point = new PrecisionPoint(connPoints.getPoint(i));
				point.performScale(zoom);
				tempPoints.addPoint(point);
			}
			if (arrowPoints != null) {
				for (int i = 0; i < arrowPoints.size(); i++) {
					PrecisionPoint point = new PrecisionPoint(arrowPoints.getPoint(i));
					point.performScale(zoom);
					arrowTempPoints.addPoint(point);
				}
			}
		}else {
			tempPoints.addAll(connPoints);
			if (arrowPoints != null) {
				arrowTempPoints.addAll(arrowPoints);
			}
		}
		
		lineFigure.setForegroundColor(HighlightHandle.COLOR);
		lineFigure.setLineWidth(3);
		lineFigure.setOpaque(false);
		lineFigure.setPoints(tempPoints);
		if (arrowTempPoints.size() > 0) {
			// The arrow is filled in the highlight colour at the same width and set as the copy's
			// target decoration.
			_PolygonDecoration arrow = new _PolygonDecoration();
			arrow.setFill(true);
			arrow.setForegroundColor(lineFigure.getForegroundColor());
			arrow.setBackgroundColor(lineFigure.getForegroundColor());
			arrow.setPoints(arrowTempPoints);
			arrow.setLineWidth(lineFigure.getLineWidth());
			
			lineFigure.setTargetDecoration(arrow);
		}
		return lineFigure;
	}
	
	
	/**
	 * Polygon decoration that ignores its reference point, so the copied arrow keeps the points it
	 * was given instead of being rotated.
	 */
	private static final class _PolygonDecoration  extends Polygon implements RotatableDecoration { public void setReferencePoint(Point p) { } }
}
