/*
 * Extends the name direct-edit handler with a custom-painted frame around the cell editor: a
 * notched polygon with an optional shadow and a translucent fill. An IManager passed to the
 * constructor supplies the geometry, colors and border; LEFT_MGR and TOP_MGR are the two provided.
 * createCustomCellEditorFrame paints through the manager. postRelocatedDirectEditCellEditor then
 * moves the editor control by the manager's offset so the text sits inside the frame.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public abstract class NameDirectEditHandler2 extends NameDirectEditHandler {

	/**
	 * Supplies the colors, insets and alpha that both frames share; subclasses add the border,
	 * polygon and shadow path.
	 */
	protected abstract static class AbstractManager implements IManager {
		/**
		 * Colors are created once with a null device and shared by every manager.
		 */
		private static final Color BORDER_COLOR = new Color(null, 161, 164, 169);
		private static final Color BACKGROUND_COLOR = new Color(null, 245, 245,
				245);
		private static final Color SHADOW_COLOR = new Color(null, 0, 0, 0);
		/**
		 * Shifts the shadow 2 pixels right and down while shrinking it by only 1 pixel. For bounds
		 * (0,0,100,50) this gives (2,2,99,49), so the shadow's right edge is at x 101 and its
		 * bottom at y 51.
		 */
		protected static final Insets SHADOW_INSETS = new Insets(2, 2, -1, -1);
		/**
		 * Each side is max(0, -shadow inset), giving top 0, left 0, bottom 1, right 1. The frame
		 * shrinks by one pixel on the bottom and right, leaving room for the shadow that extends
		 * past it.
		 */
		protected static final Insets BORDER_INSETS = new Insets(Math.max(0,
				-SHADOW_INSETS.top), Math.max(0, -SHADOW_INSETS.left), Math
				.max(0, -SHADOW_INSETS.bottom), Math.max(0, -SHADOW_INSETS.right));

		public Color getBorderColor() {
			return BORDER_COLOR;
		}

		public Color getBackgroundColor() {
			return BACKGROUND_COLOR;
		}

		public Color getShadowColor() {
			return SHADOW_COLOR;
		}

		public boolean hasShadow() {
			return true;
		}

		public Insets getBorderInsets() {
			return BORDER_INSETS;
		}

		/**
		 * Uses the border's left and top insets as the control offset, or null when there is no
		 * border or it reports no insets.
		 */
		public Point getCellEditorControlOffset() {
			Border border = getBorder();
			Insets insets = border != null ? border.getInsets(null) : null;
			if (insets == null) {
				return null;
			}
			return new Point(insets.left, insets.top);
		}

		@Override
		public int getAlpha() {
			// An alpha of 180 out of 255 makes the frame partly translucent.
			return 180;
		}

	}

	protected interface IManager {
		public int[] createPolygon(Rectangle bounds, boolean fillFlag);

		public Point getCellEditorControlOffset();

		public int[] getShadowPolyline(Rectangle bounds);

		public Border getBorder();

		public Color getBorderColor();

		public Color getBackgroundColor();

		public Color getShadowColor();

		public boolean hasShadow();

		public Insets getBorderInsets();

		public int getAlpha();
	}

	private static final int MARGIN = 10;
	private static final int K = 8;
	/**
	 * Fixed at construction and consulted by every paint and relocation.
	 */
	private final IManager mgr;

	/** Frame with a notch pointing to the left. */
	protected static final IManager LEFT_MGR = new AbstractManager() {
		// The left margin of 18 leaves room for the 8-pixel notch plus padding.
		private final Border BORDER = new MarginBorder(10, 18, 10, 10);

		@Override
		public Border getBorder() {
			return BORDER;
		}

		@Override
		public int[] createPolygon(Rectangle bounds, boolean fillFlag) {
			// The outline is built from bounds one pixel smaller in width and height, so the
			// stroked edges land on the same last pixels as the fill.
			if (!fillFlag) {
				bounds = bounds.getCopy().resize(-1, -1);
			}
			// For bounds (0,0,100,50) the points are
			// (0,8),(8,8),(8,0),(100,0),(100,50),(8,50),(8,16). The closing edge back to (0,8)
			// forms a notch jutting left between y 8 and 16.
			int[] polygon = { bounds.x, bounds.y + 8, bounds.x + 8,
					bounds.y + 8, bounds.x + 8, bounds.y,
					bounds.x + bounds.width, bounds.y,
					bounds.x + bounds.width, bounds.y + bounds.height,
					bounds.x + 8, bounds.y + bounds.height, bounds.x + 8,
					bounds.y + 16 };
			return polygon;
		}

		@Override
		public int[] getShadowPolyline(Rectangle bounds) {
			bounds = bounds.getCopy();
			bounds.x += SHADOW_INSETS.left;
			bounds.y += SHADOW_INSETS.top;
			bounds.width -= SHADOW_INSETS.left + SHADOW_INSETS.right;
			bounds.height -= SHADOW_INSETS.top + SHADOW_INSETS.bottom;
			// Traces only the right and bottom edges, stopping at x+8 where the body begins behind
			// the notch.
			int[] polygon = { bounds.x + bounds.width, bounds.y,
					bounds.x + bounds.width, bounds.y + bounds.height,
					bounds.x + 8, bounds.y + bounds.height };
			return polygon;
		}

		@Override
		public Point getCellEditorControlOffset() {
			// With the border's (18,10) insets the control moves by (38,20).
			Point offset = super.getCellEditorControlOffset();
			if (offset != null) {
				offset.x += 20;
				offset.y += 10;
			}
			return offset;
		}
	};

	/** Frame with a notch pointing upwards. */
	protected static final IManager TOP_MGR = new AbstractManager() {
		// The top margin of 18 leaves room for the upward notch.
		private final Border BORDER = new MarginBorder(18, 10, 10, 10);

		@Override
		public Border getBorder() {
			return BORDER;
		}

		@Override
		public int[] createPolygon(Rectangle bounds, boolean fillFlag) {
			if (!fillFlag) {
				bounds = bounds.getCopy().resize(-1, -1);
			}
			// For bounds (0,0,100,50) the points are
			// (0,8),(8,8),(8,0),(16,8),(100,8),(100,50),(0,50), a body starting at y 8 with a
			// triangle peaking at (8,0).
			int[] polygon = { bounds.x, bounds.y + 8, bounds.x + 8,
					bounds.y + 8, bounds.x + 8, bounds.y, bounds.x + 16,
					bounds.y + 8, bounds.x + bounds.width, bounds.y + 8,
					bounds.x + bounds.width, bounds.y + bounds.height,
					bounds.x, bounds.y + bounds.height };
			return polygon;
		}

		@Override
		public int[] getShadowPolyline(Rectangle bounds) {
			bounds = bounds.getCopy();
			bounds.x += SHADOW_INSETS.left;
			bounds.y += SHADOW_INSETS.top;
			bounds.width -= SHADOW_INSETS.left + SHADOW_INSETS.right;
			bounds.height -= SHADOW_INSETS.top + SHADOW_INSETS.bottom;
			// Starts at y+8 below the notch and runs down the right edge and along the bottom.
			int[] polygon = { bounds.x + bounds.width, bounds.y + 8,
					bounds.x + bounds.width, bounds.y + bounds.height,
					bounds.x, bounds.y + bounds.height };
			return polygon;
		}

		@Override
		public Point getCellEditorControlOffset() {
			// With insets left 10 and top 18 the control moves by (35,38).
			Point offset = super.getCellEditorControlOffset();
			if (offset != null) {
				offset.x += 25;
				offset.y += 20;
			}
			return offset;
		}
	};

	public NameDirectEditHandler2(IManager mgr) {
		super();
		// The manager is stored before the check, so a null manager fails with Assert's exception.
		this.mgr = mgr;
		Assert.isNotNull(mgr);
	}

	@Override
	public final IFigure createCustomCellEditorFrame() {
		IFigure figure = new Figure() {
			// Paints in a fixed order: local coordinates, alpha, inset shrink, shadow, fill, then
			// outline, so the outline lies on top of the fill.
			public void paint(Graphics graphics) {
				graphics.pushState();
				try {
					Rectangle bounds = getBounds().getCopy();
					// Translating to the figure's top-left lets the managers compute polygons from
					// origin (0,0).
					graphics.translate(bounds.getTopLeft());
					bounds.x = 0;
					bounds.y = 0;
					int newAlpha = mgr.getAlpha();
					if (graphics.getAlpha() != newAlpha) {
						graphics.setAlpha(newAlpha);
					}
					// With BORDER_INSETS, bounds (0,0,100,50) become (0,0,99,49), freeing the
					// bottom and right pixel for the shadow.
					Insets borderInsets = mgr.getBorderInsets();
					if (borderInsets != null) {
						bounds.x += borderInsets.left;
						bounds.y += borderInsets.top;
						bounds.width -= borderInsets.left + borderInsets.right;
						bounds.height -= borderInsets.top
								+ borderInsets.bottom;
					}
					Color shadowColor = mgr.getShadowColor();
					if (mgr.hasShadow() && shadowColor != null) {
						// A nested state keeps the shadow's color and line width 2 from carrying
						// over into the fill and outline.
						graphics.pushState();
						try {
							graphics.setBackgroundColor(shadowColor);
							int[] shadowPolyline = mgr.getShadowPolyline(bounds
									.getCopy());
							if (shadowPolyline != null) {
								graphics.setLineWidth(2);
								graphics.drawPolyline(shadowPolyline);
							}
						} finally {
							graphics.restoreState();
							graphics.popState();
						}
					}
					Color foregroundColor = mgr.getBorderColor();
					if (foregroundColor != null) {
						graphics.setForegroundColor(foregroundColor);
					}
					Color backgroundColor = mgr.getBackgroundColor();
					if (backgroundColor != null) {
						graphics.setBackgroundColor(backgroundColor);
					}
					// Each polygon call gets its own copy of the bounds, because the managers may
					// resize the rectangle they receive.
					int[] fillPolygon = mgr.createPolygon(bounds.getCopy(), true);
					if (fillPolygon != null) {
						graphics.fillPolygon(fillPolygon);
					}
					int[] drawPolygon = mgr.createPolygon(bounds.getCopy(), false);
					if (drawPolygon != null) {
						graphics.drawPolygon(drawPolygon);
					}
				} catch (Throwable e) {
					Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			}
		};
		// The manager's margin border gives the figure its insets, which the frame's own content
		// layout uses.
		Border border = mgr.getBorder();
		if (border != null) {
			figure.setBorder(border);
		}
		return figure;
	}

	/**
	 * After the base relocation, moves the control by the manager's offset, for example by (38,20)
	 * with LEFT_MGR; a null offset leaves it where the base put it.
	 */
	public void postRelocatedDirectEditCellEditor(CellEditor cellEditor) {
		super.postRelocatedDirectEditCellEditor(cellEditor);
		Point offset = mgr.getCellEditorControlOffset();
		if (offset == null) {
			return;
		}
		Control control = cellEditor.getControl();
		org.eclipse.swt.graphics.Rectangle bounds = control.getBounds();
		bounds.x += offset.x;
		bounds.y += offset.y;
		control.setBounds(bounds);
	}
}
