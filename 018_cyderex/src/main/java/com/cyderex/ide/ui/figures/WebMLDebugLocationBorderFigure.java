/*
 * Green overlay that outlines an edit part's figure while its model element is the selected debug
 * location. updateBreakpoint compares the element's XPath with the location chosen in the editor's
 * debug location manager. It passes the result, plus zoom-scaled connection points for
 * connections, to the inner border label. The outer getBounds shrinks to zero size whenever that
 * state is off. When on, the label paints either the connection path with an enlarged arrowhead,
 * or a thick rectangle around a node figure.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IPolylineConnectionFigure;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.debug.core.model.WebDebugLocation;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

public final class WebMLDebugLocationBorderFigure extends MFDebugLocationLayer.MFDebugLocationFigure {
	/**
	 * Pure green (RGB 0,255,0), shared by every instance.
	 */
	final static Color COLOR = new Color(null, 0, 255, 0);
	private final DebugLocationBookmarkBorder bookmarkBorder = new DebugLocationBookmarkBorder();
    
	public WebMLDebugLocationBorderFigure(GraphicalEditPart ownerEditPart,
            AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager, MFScrollingGraphicalViewer viewer) {
		super(ownerEditPart, bookmarkFigureManager, viewer, "WEBML_DEBUG_LOCATION_BORDER_FIGURE", "Debug Location Layer");
		this.add(bookmarkBorder);
		// Both figures stay non-opaque, so only the drawn outline covers the diagram, not a filled
		// background.
		this.bookmarkBorder.setOpaque(false);
		this.setOpaque(false);
	}

	public final DebugLocationBookmarkBorder getBookmarkBorder() {
		return this.bookmarkBorder;
	}
    
    public boolean isEnableFindMethod() {
        return false;
    }
	
	/**
	 * @see org.eclipse.draw2d.Figure#getBounds()
	 */
	public Rectangle getBounds() {
		// A copy is returned so callers never get the live bounds; zero width and height make the
		// overlay empty while inactive.
		Rectangle rectangle = super.getBounds().getCopy();
		if (!this.bookmarkBorder.state) {
			rectangle.height = 0;
			rectangle.width = 0;
		}
		return rectangle;
	}

	final class DebugLocationBookmarkBorder extends AbstractMFBookmarkLayer.MFBookmarkLabel {
		/**
		 * Whether this location is currently selected; it is only set through update.
		 */
		private boolean state;
		/**
		 * Connection points already multiplied by the viewer zoom; null for non-connection owners.
		 */
		private PointList pointList;
		/**
		 * Target arrowhead points, also zoom-scaled; null when the owner is not a connection.
		 */
		private PointList arrowPointList;
		public String location;

        public DebugLocationBookmarkBorder() {
            this.setIcon(MFImages.get(MFImages.Key.BLANK));
        }
        
		public void paint(Graphics graphics) {
			graphics.pushState();
            try {
                graphics.setForegroundColor(COLOR);
                graphics.setBackgroundColor(graphics.getForegroundColor());
                // The zoom is truncated to an int, so at 1.5 the rectangle is inset by 1 pixel on
                // each side.
                int zoom = (int)this.getZoom();
                if (this.pointList != null) {
                    graphics.setLineWidth(4);
                    graphics.drawPolyline(this.pointList);
                    if (this.arrowPointList != null) {
                        // The arrowhead is moved so its bounds centre is at the origin, then the
                        // Graphics origin is moved to that centre and scaled by 1.6. This enlarges
                        // the arrow around its own centre. Example: with centre (100,50), point
                        // (110,50) becomes (10,0) and is drawn at (116,50).
                        PointList ptList = this.arrowPointList.getCopy();
                        Point offset = ptList.getBounds().getCenter().getCopy();
                        // A copy is negated so the offset itself keeps its sign for the translate
                        // that follows.
                        ptList.translate(offset.getCopy().negate());
                        graphics.translate(offset.getCopy());
                        graphics.scale(1.6);
                        graphics.fillPolygon(ptList);
                    }
                }
                else {
                    // Without a point list, the owner is treated as a node and outlined with a
                    // 7-wide rectangle.
                    graphics.setLineWidth(7);
                    Rectangle bounds = this.getBounds().getCopy();
                    bounds.shrink(zoom, zoom);
                    graphics.drawRectangle(bounds);
                }
            }
            catch (Throwable e) {
               WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
            }
			finally {
				graphics.restoreState();
                graphics.popState();
			}
		}

		/**
		 * This is the only way the border's state changes; updateBreakpoint calls it with all four
		 * values together.
		 */
		private void update(boolean state, String location, PointList pointList, PointList arrowPointList) {
			this.state = state;
			this.location = location;
			this.pointList = pointList;
			this.arrowPointList = arrowPointList;
		}
		
        /**
         * The text has the form "<outer id>.DebugLocationBookmarkBorder.<location>=ON" or "=OFF".
         */
        public String toString() {
        	StringBuilder sb = new StringBuilder();
        	sb.append(WebMLDebugLocationBorderFigure.this.id);
        	sb.append('.').append(DebugLocationBookmarkBorder.class.getSimpleName());
        	sb.append('.').append(this.location);
        	sb.append('=').append(this.state ? "ON" : "OFF");
            return sb.toString();
        }
	}

	/**
	 * Updates the border so that it highlights the owner figure when its model element is the selected debug location.
	 */
	protected final void updateBreakpoint() {
		MFDebugLocationLayer.MFDebugLocationLayerInfoSet infoSet = null;
		if (this.getViewer() != null && this.getViewer().getGraphEditor()!=null) {
			MFMultiEditor editor = (MFMultiEditor) this.getViewer().getGraphEditor().getAdapter(MFMultiEditor.class); 
			infoSet = editor != null ? editor.getDebugLocationLayerInfoSet() : null;
			// Without an info set, the method returns early and the border keeps its previous
			// state.
			if(infoSet==null) {
				return;
			}
			IMFDebugLocationManager debugLocationManager = editor.getDebugLocationManager();
			Object model = this.getOwner().getModel();
			boolean state = false;
			String location = null;
			PointList pointList = null;
			PointList arrowPointList = null;
			if (model instanceof IMFElement) {
				location = ((IMFElement) model).getXPath();
				WebDebugLocation webLocation = (WebDebugLocation) debugLocationManager.getSelectedWebLocation();
				// The border is on only when the selected location string equals this element's
				// XPath exactly.
				state = webLocation != null ? location.equals(webLocation.location) : false;
		        IFigure figure = this.getOwner().getFigure();
		        if (figure instanceof IPolylineConnectionFigure) {
		            double zoom = this.getViewer().getZoomManager().getZoom();
		            IPolylineConnectionFigure conn = (IPolylineConnectionFigure) figure;
		            // The copied points are multiplied by the zoom; at zoom 2, point (10,20)
		            // becomes (20,40).
		            pointList = conn.getPoints().getCopy();
		            pointList.performScale(zoom);
		            PolygonDecoration polygonDecoration = conn.getTargetArrow();
		            arrowPointList = polygonDecoration.getPoints().getCopy();
		            arrowPointList.performScale(zoom);
		        }
			}
			// A model that is not an IMFElement leaves state false and every value null, so the
			// overlay collapses to zero size.
			this.bookmarkBorder.update(state,location,pointList,arrowPointList);
		}
	}

}
