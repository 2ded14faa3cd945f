/*
 * Strips a Draw2d scroll bar down to its two arrow buttons and makes it transparent to clicks.
 * initialize installs the subclass's layout and removes the page areas and the thumb. The base
 * class calls createDefaultUpButton and createDefaultDownButton to build buttons that paint the
 * subclass's triangles. containsPoint and findFigureAt together send every point outside a visible
 * button to the figures below the bar.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScrollBar;
import org.eclipse.draw2d.ScrollBarLayout;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Scroll bar of the palette, laid over the entries (OverlayScrollPaneLayout): two arrow buttons
 * and no track or thumb. A button shows its triangle (dark outline, light fill) on a translucent
 * ground, scrolls one step per click and repeats while pressed. The bar takes the whole area it is
 * offered but lets events through except over its visible buttons. Subclasses give the
 * orientation: the triangles (in button coordinates) and the layout of the buttons.
 */
abstract class AbstractPaletteScrollBar extends ScrollBar {

	protected abstract PointList getOuterEndTriangle();

	protected abstract PointList getInnerEndTriangle();

	protected abstract PointList getOuterStartTriangle();

	protected abstract PointList getInnerStartTriangle();

	protected abstract ScrollBarLayout createScrollBarLayout();

	@Override
	protected void initialize() {
		// The base set-up must run first, because it builds the buttons and parts that the
		// following lines replace or remove.
		super.initialize();
		setLayoutManager(createScrollBarLayout());
		// With no page areas and no thumb, only the up and down buttons remain for the layout to
		// place.
		setPageUp(null);
		setPageDown(null);
		setThumb(null);
		// Not opaque, so the palette entries under the bar stay visible wherever no button is
		// painted.
		setOpaque(false);
	}

	@Override
	protected Clickable createDefaultUpButton() {
		return createArrowButton(true);
	}

	@Override
	protected Clickable createDefaultDownButton() {
		return createArrowButton(false);
	}

	private Clickable createArrowButton(final boolean start) {
		// The start flag picks the triangles, so one painting routine serves both buttons.
		Clickable button = new Clickable() {
			@Override
			protected void paintFigure(Graphics graphics) {
				Rectangle r = getBounds();
				// The state is saved and restored around the alpha and colour changes, so the
				// figures painted after the button do not inherit them.
				graphics.pushState();
				// An alpha of 200 out of 255 leaves the entries faintly visible through the
				// button's ground. The alpha goes back to 255 before the triangles, so they are
				// drawn fully opaque.
				graphics.setAlpha(200);
				graphics.setBackgroundColor(ColorConstants.button);
				graphics.fillRectangle(r);
				graphics.setAlpha(255);
				// translate changes a point list in place. Working on a copy leaves the subclass's
				// triangles in button coordinates for the next paint.
				PointList outer = (start ? getOuterStartTriangle() : getOuterEndTriangle()).getCopy();
				PointList inner = (start ? getInnerStartTriangle() : getInnerEndTriangle()).getCopy();
				outer.translate(r.x, r.y);
				inner.translate(r.x, r.y);
				graphics.setBackgroundColor(ColorConstants.listForeground);
				graphics.fillPolygon(outer);
				graphics.setBackgroundColor(ColorConstants.buttonLightest);
				graphics.fillPolygon(inner);
				graphics.popState();
			}
		};
		// With repeat firing, a held button keeps scrolling step after step instead of firing
		// once.
		button.setFiringMethod(Clickable.REPEAT_FIRING);
		button.setRolloverEnabled(true);
		return button;
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// The bar asks for exactly the size it is offered, so the layout can lay it over the whole
		// scrolled area.
		return new Dimension(wHint, hHint);
	}

	@Override
	public boolean containsPoint(int x, int y) {
		// The bar claims a point only when a visible button contains it. Clicks on the rest of the
		// bar reach the entries beneath it.
		return contains(getButtonUp(), x, y) || contains(getButtonDown(), x, y);
	}

	private static boolean contains(IFigure button, int x, int y) {
		// A button may be null or hidden, for example at the end of the scroll range, and then it
		// never claims the point.
		return button != null && button.isVisible() && button.containsPoint(x, y);
	}

	@Override
	public IFigure findFigureAt(int x, int y, TreeSearch search) {
		IFigure found = super.findFigureAt(x, y, search);
		// If the search lands on the bar itself rather than a button, null is returned, so the
		// bar's empty area is never an event target.
		return found == this ? null : found;
	}
}
