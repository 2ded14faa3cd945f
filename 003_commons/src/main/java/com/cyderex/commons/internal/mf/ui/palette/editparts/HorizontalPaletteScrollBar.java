/*
 * Provides the horizontal counterpart of the vertical palette scroll bar. It reuses the vertical
 * arrow triangles with x and y swapped and places a 10 by 100 arrow button at each horizontal end.
 * The triangle lists are built once during class initialization and returned by the getters. The
 * layout from createScrollBarLayout positions the buttons, hides them at the ends of the range and
 * leaves the middle strip for the track.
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
 * A tall horizontal scrollbar for use in the FlyoutPalette
 */
final class HorizontalPaletteScrollBar extends AbstractPaletteScrollBar {

  static final PointList OUTER_END_TRIANGLE;
  static final PointList INNER_END_TRIANGLE;
  static final PointList OUTER_START_TRIANGLE;
  static final PointList INNER_START_TRIANGLE;

  static {
    // Reading the vertical class's fields runs its static initialization first, so its triangles
    // already hold their points when copied; for example, (46,3),(50,7),(54,3) becomes
    // (3,46),(7,50),(3,54).
    OUTER_END_TRIANGLE = createTransposedTriangle(VerticalPaletteScrollBar.OUTER_END_TRIANGLE);
    INNER_END_TRIANGLE = createTransposedTriangle(VerticalPaletteScrollBar.INNER_END_TRIANGLE);
    OUTER_START_TRIANGLE = createTransposedTriangle(VerticalPaletteScrollBar.OUTER_START_TRIANGLE);
    INNER_START_TRIANGLE = createTransposedTriangle(VerticalPaletteScrollBar.INNER_START_TRIANGLE);
  }

  static final int BUTTON_HEIGHT = 100;

  static final int BUTTON_WIDTH = 10;

  /**
   * Creates a copy of a triangle with the x and y coordinates of every point
   * swapped, for use when the orientation is horizontal instead of vertical.
   * 
   * @param input The original triangle
   * @return The transposed triangle
   */
  final static PointList createTransposedTriangle(PointList input) {
    int size = input.size();
    PointList output = new PointList(size);
    for (int i = 0; i < size; i++) {
      Point pt = input.getPoint(i);
      output.addPoint(new Point(pt.y, pt.x));
    }
    return output;
  }

  /**
   * Constructs a HorizontalPaletteScrollBar.
   */
  public HorizontalPaletteScrollBar() {
    // empty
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

  protected ScrollBarLayout createScrollBarLayout() {
    return new ScrollBarLayout(transposer) {
      protected Rectangle layoutButtons(ScrollBar scrollBar) {
        Rectangle bounds = transposer.t(scrollBar.getClientArea());
        // The up button sits at the midpoint of the left edge, moved up by half its height so it
        // is vertically centred. The down button starts 10 pixels in from the right edge so that
        // it ends at that edge. For a 300x100 area at (0,0), the buttons land at (0,0) and
        // (290,0).
        Dimension buttonSize = new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);

        // position the up button
        getButtonUp().setBounds(transposer.t(new Rectangle(bounds.getLeft().getTranslated(0, -(buttonSize.height / 2)),
            buttonSize)));

        // position the down button
        Rectangle r = new Rectangle(bounds.getRight().getTranslated(-buttonSize.width, -(buttonSize.height / 2)),
            buttonSize);
        getButtonDown().setBounds(transposer.t(r));

        // Insets take top, left, bottom, right, so only the button width comes off each side: a
        // 300-wide area leaves a 280-wide track starting at x 10.
        Rectangle trackBounds = bounds.getCropped(new Insets(0, buttonSize.width, 0, buttonSize.width));
        RangeModel model = scrollBar.getRangeModel();
        // With minimum 0, maximum 500 and extent 200, the up button hides at value 0 and the down
        // button hides at value 300, the furthest scroll position.
        getButtonUp().setVisible(model.getValue() != model.getMinimum());
        getButtonDown().setVisible(model.getValue() != model.getMaximum() - model.getExtent());
        return trackBounds;
      }
    };
  }

}
