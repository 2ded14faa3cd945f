/*
 * Draws the palette's vertical scroll bar as two 100 by 10 arrow buttons, one centred on the top
 * edge and one on the bottom, with the track between them. The static block builds the arrow
 * triangles once and the getters serve them. HorizontalPaletteScrollBar copies these same lists in
 * transposed form. The layout positions both buttons, trims the track and hides each button at its
 * end of the range.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.ScrollBar;
import org.eclipse.draw2d.ScrollBarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A tall vertical scroll bar with arrow buttons for use in the FlyoutPalette.
 */
final class VerticalPaletteScrollBar extends AbstractPaletteScrollBar {

  /**
   * The same lists are shared by every instance and returned directly, so callers must treat them
   * as read-only.
   */
  static final PointList OUTER_END_TRIANGLE = new PointList(3);
  static final PointList INNER_END_TRIANGLE = new PointList(3);
  static final PointList OUTER_START_TRIANGLE = new PointList(3);
  static final PointList INNER_START_TRIANGLE = new PointList(3);

  static final int BUTTON_HEIGHT = 10;

  static final int BUTTON_WIDTH = 100;

  static {
    // Integer division gives vMargin 3. The end triangles therefore span x 46 to 54 around the
    // button centre at 50 and point toward larger y: the outer apex is at y 7 and the inner one,
    // spanning 47 to 53, has its apex at y 6.
    int hMargin = 46;
    int vMargin = BUTTON_HEIGHT / 3;
    OUTER_END_TRIANGLE.addPoint(new Point(hMargin, vMargin));
    OUTER_END_TRIANGLE.addPoint(new Point(BUTTON_WIDTH / 2, BUTTON_HEIGHT - vMargin));
    OUTER_END_TRIANGLE.addPoint(new Point(BUTTON_WIDTH - hMargin, vMargin));

    INNER_END_TRIANGLE.addPoint(new Point(hMargin + 1, vMargin));
    INNER_END_TRIANGLE.addPoint(new Point(BUTTON_WIDTH / 2, BUTTON_HEIGHT - vMargin - 1));
    INNER_END_TRIANGLE.addPoint(new Point(BUTTON_WIDTH - hMargin - 1, vMargin));

    // The start triangles point the other way, with their apex at y 3 (inner 4). The correction
    // widens the base by one pixel on each side and moves it down to y 8, giving an outer triangle
    // of (45,8),(50,3),(55,8).
    int correction = 1;
    OUTER_START_TRIANGLE.addPoint(new Point(hMargin - correction, BUTTON_HEIGHT - vMargin + correction));
    OUTER_START_TRIANGLE.addPoint(new Point(BUTTON_WIDTH / 2, vMargin));
    OUTER_START_TRIANGLE
			.addPoint(new Point(BUTTON_WIDTH - hMargin + correction, BUTTON_HEIGHT - vMargin + correction));

    INNER_START_TRIANGLE.addPoint(new Point(hMargin + 1 - correction, BUTTON_HEIGHT - vMargin + correction));
    INNER_START_TRIANGLE.addPoint(new Point(BUTTON_WIDTH / 2, vMargin + 1));
    INNER_START_TRIANGLE
			.addPoint(new Point(BUTTON_WIDTH - hMargin - 1 + correction, BUTTON_HEIGHT - vMargin + correction));
  }

  protected final PointList getOuterEndTriangle() {
    return OUTER_END_TRIANGLE;
  }

  protected final PointList getInnerEndTriangle() {
    return INNER_END_TRIANGLE;
  }

  protected final PointList getOuterStartTriangle() {
    return OUTER_START_TRIANGLE;
  }

  protected final PointList getInnerStartTriangle() {
    return INNER_START_TRIANGLE;
  }

  /**
   * Constructs a VerticalPaletteScrollBar.
   */
  public VerticalPaletteScrollBar() {
    // empty
  }

  protected ScrollBarLayout createScrollBarLayout() {
    return new ScrollBarLayout(transposer) {
      protected Rectangle layoutButtons(ScrollBar scrollBar) {
        Rectangle bounds = transposer.t(scrollBar.getClientArea());
        // Both buttons are centred horizontally on their edge's midpoint, and the down button's
        // top is set 10 pixels above the bottom edge. A 100x300 area at (0,0) places the buttons
        // at (0,0) and (0,290).
        Dimension buttonSize = new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);

        // position the up button
        getButtonUp().setBounds(transposer.t(new Rectangle(bounds.getTop().getTranslated(-(buttonSize.width / 2), 0),
            buttonSize)));

        // position the down button
        Rectangle r = new Rectangle(bounds.getBottom().getTranslated(-(buttonSize.width / 2), -buttonSize.height),
            buttonSize);
        getButtonDown().setBounds(transposer.t(r));

        // Only the 10-pixel button height comes off the top and the bottom, so a 300-tall area
        // leaves a 280-tall track starting at y 10.
        Rectangle trackBounds = bounds.getCropped(new Insets(buttonSize.height, 0, buttonSize.height, 0));
        RangeModel model = scrollBar.getRangeModel();
        // Visibility is recomputed on every layout, so a button reappears as soon as the value
        // leaves its end of the range.
        getButtonUp().setVisible(model.getValue() != model.getMinimum());
        getButtonDown().setVisible(model.getValue() != model.getMaximum() - model.getExtent());
        return trackBounds;
      }
    };
  }
}
