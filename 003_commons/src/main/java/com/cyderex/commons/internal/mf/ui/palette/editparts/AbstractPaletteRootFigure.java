/*
 * Base figure for a palette root. The constructor stacks children with a ToolbarLayout and then
 * gets a scroll pane from the subclass. The contents figure of that scroll pane is returned as the
 * content pane that holds the child palette figures.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.ToolbarLayout;

abstract class AbstractPaletteRootFigure extends Figure {

	static final Border SCROLL_PANE_BORDER;

	static {
		SCROLL_PANE_BORDER = new MarginBorder(2, 2, 2, 2);
	}

	/**
	 * Called from the constructor before subclass field initializers run, so implementations must
	 * not rely on subclass instance fields; the implementation adds the pane to this figure
	 * itself.
	 */
	abstract ScrollPane createScrollpane();

	private final ScrollPane scrollpane;

	public AbstractPaletteRootFigure() {
		setLayoutManager(new ToolbarLayout());
		scrollpane = createScrollpane();
	}

	public final IFigure getContentPane() {
		return getScrollpane().getContents();
	}

	final ScrollPane getScrollpane() {
		return scrollpane;
	}
}
