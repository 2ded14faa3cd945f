/*
 * Horizontal palette root figure drawn with a black one-pixel bottom line. Its scroll pane lays
 * the palette entries out left to right in a strip that scrolls sideways, 20 pixels per step, with
 * no vertical scrolling.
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

public class HorizontalPaletteRootFigure extends AbstractPaletteRootFigure {

	public HorizontalPaletteRootFigure() {
		setBorder(BorderProvider.getStyledLineBorder(ColorConstants.black, 1, SWT.LINE_SOLID, SWT.BOTTOM));
	}

	@Override
	protected ScrollPane createScrollpane() {
		ScrollPane scrollpane;
		scrollpane = new ScrollPane();
		// Contents follow the viewport height. The horizontal bar is always shown and the vertical
		// bar never.
		scrollpane.getViewport().setContentsTracksHeight(true);
		scrollpane.setMinimumSize(new Dimension(0, 0));
		scrollpane.setHorizontalScrollBar(new HorizontalPaletteScrollBar());
		scrollpane.getHorizontalScrollBar().setStepIncrement(20);
		scrollpane.setHorizontalScrollBarVisibility(ScrollPane.ALWAYS);
		scrollpane.setVerticalScrollBarVisibility(ScrollPane.NEVER);
		scrollpane.setLayoutManager(new OverlayScrollPaneLayout());
		scrollpane.setContents(new Figure());
		scrollpane.getContents().setBorder(SCROLL_PANE_BORDER);

		// Horizontal toolbar layout with no gaps; entries are centred and stretched on the
		// vertical axis.
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		toolbarLayout.setStretchMinorAxis(true);
		toolbarLayout.setSpacing(0);
		scrollpane.getContents().setLayoutManager(toolbarLayout);

		scrollpane.getContents().setOpaque(true);
		scrollpane.getContents().setForegroundColor(ColorConstants.listForeground);
		scrollpane.getContents().setBackgroundColor(ColorConstants.button);

		// Added to this figure, whose ToolbarLayout comes from the superclass constructor.
		add(scrollpane);
		
		return scrollpane;
	}
}
