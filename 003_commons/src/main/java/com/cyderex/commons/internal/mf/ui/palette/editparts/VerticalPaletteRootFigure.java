/*
 * Builds the palette's vertically scrolling root figure. The figure gets a one-pixel black line
 * border, and its scroll pane stacks entries from top to bottom at full width, scrolled by a
 * VerticalPaletteScrollBar.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import com.cyderex.commons.mf.ui.borders.BorderProvider;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.internal.ui.palette.editparts.OverlayScrollPaneLayout;
import org.eclipse.swt.SWT;

public class VerticalPaletteRootFigure extends AbstractPaletteRootFigure {

  public VerticalPaletteRootFigure() {
	setBorder(BorderProvider.getStyledLineBorder(ColorConstants.black, 1, SWT.LINE_SOLID, SWT.RIGHT));
  }

  @Override
  protected ScrollPane createScrollpane() {
    ScrollPane scrollpane = new ScrollPane();
    // Contents follow the viewport width, and together with the horizontal bar set to NEVER, this
    // keeps entries from scrolling sideways.
    scrollpane.getViewport().setContentsTracksWidth(true);
    scrollpane.setMinimumSize(new Dimension(0, 0));
    scrollpane.setVerticalScrollBar(new VerticalPaletteScrollBar());
    // This is set after the custom bar is installed, so the 20-pixel step applies to that bar and
    // not to the default bar it replaces.
    scrollpane.getVerticalScrollBar().setStepIncrement(20);
    scrollpane.setVerticalScrollBarVisibility(ScrollPane.ALWAYS);
    scrollpane.setHorizontalScrollBarVisibility(ScrollPane.NEVER);
    scrollpane.setLayoutManager(new OverlayScrollPaneLayout());
    scrollpane.setContents(new Figure());
    scrollpane.getContents().setBorder(SCROLL_PANE_BORDER);
    // Passing false makes the layout vertical; stretching the minor axis gives each entry the full
    // width, and spacing 0 packs the entries edge to edge.
    ToolbarLayout toolbarLayout = new ToolbarLayout(false);
    toolbarLayout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
    toolbarLayout.setStretchMinorAxis(true);
    toolbarLayout.setSpacing(0);
    scrollpane.getContents().setLayoutManager(toolbarLayout);
    scrollpane.getContents().setOpaque(true);
    scrollpane.getContents().setForegroundColor(ColorConstants.listForeground);
    scrollpane.getContents().setBackgroundColor(ColorConstants.button);
    add(scrollpane);
    return scrollpane;
  }

}
