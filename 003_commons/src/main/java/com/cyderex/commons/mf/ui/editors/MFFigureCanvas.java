package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * A customization of {@link FigureCanvas} that takes the focus from the tool entries scroll part
 * when the mouse enters the canvas, and tracks the visibility of its scroll bars.
 */
public class MFFigureCanvas extends FigureCanvas {

	/**
	 * While this flag is true, scrolling sets the viewport location directly instead of using the
	 * FigureCanvas scrolling.
	 */
	private static boolean ENABLE_SCROLLING_FLICKERING_WORKAROUND = true;
	
	private final BarVisibilityListener horizontalBarVisibilityListener;
	private final BarVisibilityListener verticalBarVisibilityListener;
	private boolean horizontalBarIsVisibile;
	private boolean verticalBarIsVisibile;
	
	private MFScrollingGraphicalViewer graphicalViewer;
	
	public MFFigureCanvas(Composite parent, LightweightSystem lightweightSystem) {
		super(parent, lightweightSystem);
		horizontalBarVisibilityListener = new BarVisibilityListener(true);
		verticalBarVisibilityListener = new BarVisibilityListener(false);
		ScrollBar hBar = getHorizontalBar();
		if (hBar != null) {
			hBar.addListener(SWT.Show, horizontalBarVisibilityListener);
			hBar.addListener(SWT.Hide, horizontalBarVisibilityListener);
			// The initial visibility is read once here; after that only Show and Hide events
			// update it.
			horizontalBarIsVisibile = hBar != null && hBar.isVisible();
		}
		ScrollBar vBar = getVerticalBar();
		if (vBar != null) {
			vBar.addListener(SWT.Show, verticalBarVisibilityListener);
			vBar.addListener(SWT.Hide, verticalBarVisibilityListener);
			verticalBarIsVisibile = vBar != null && vBar.isVisible();
		}

		if (GraphToolBarToolEntryButton.ACTIVATE_SCROLL_ON_MOUSE_WHEEL) {
			addListener(SWT.MouseEnter, new Listener() {
				public void handleEvent(Event event) {
					try {
						Control focusControl = event.display.getFocusControl();
						// Focus is taken only from the tool entries scroll part, so focus in other
						// controls is left alone.
						if (ToolEntriesScrollPart.belongToScrollPartControl (focusControl)) {
							setFocus();
						} 
					} catch (Throwable exception) {
						// Errors are logged so they do not propagate into the SWT event loop.
						Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
					}
				}
			});
		}
	}
	
	/**
	 * Sets the graphical viewer to track.
	 * 
	 * @param graphicalViewer
	 *            the graphical viewer.
	 */
	public final void setGraphicalViewer (MFScrollingGraphicalViewer graphicalViewer) {
		this.graphicalViewer = graphicalViewer;
	}
	
	/**
	 * Gets the graphical viewer to track.
	 * 
	 * @return the graphical viewer.
	 */
	public final MFScrollingGraphicalViewer getGraphicalViewer () {
		return graphicalViewer;
	}
	
	/**
	 * Clamps the value into [minimum, maximum - extent]. With min 0, max 1000 and extent 200, 1200
	 * becomes 800 and -5 becomes 0.
	 */
	private int verifyScrollBarOffset (RangeModel model, int value) {
		value = Math.max(model.getMinimum(), value);
		return Math.min (model.getMaximum() - model.getExtent(), value);
	}

	public final void scrollTo (int x, int y) {
		if (ENABLE_SCROLLING_FLICKERING_WORKAROUND) {
			getViewport().setViewLocation(x, y);
			return;
		}

		x = verifyScrollBarOffset(getViewport().getHorizontalRangeModel(), x);
		// Each axis is checked separately so an unchanged axis is not scrolled again.
		boolean moveX = x != getViewport().getViewLocation().x;
		y = verifyScrollBarOffset(getViewport().getVerticalRangeModel(), y);
		boolean moveY = y != getViewport().getViewLocation().y;
		//We need to verify each scroll independently so that when there is a synch we do not flicker
		if (moveX) {
			scrollToX(x);
		}
		if (moveY) {
			scrollToY(y);
		}
	}

	public final void scrollToX (int offset) {
		if (ENABLE_SCROLLING_FLICKERING_WORKAROUND) {
			// Flickering workaround...
			Point viewLocation = getViewport().getViewLocation();
			getViewport().setViewLocation(offset, viewLocation.y);
			return;
		}
		super.scrollToX(offset);
	}
	
	public final void scrollToY (int offset) {
		if (ENABLE_SCROLLING_FLICKERING_WORKAROUND) {
			// Flickering workaround...
			Point viewLocation = getViewport().getViewLocation();
			getViewport().setViewLocation(viewLocation.x, offset);			
		}
		super.scrollToY(offset);
	}
	
	/**
	 * 
	 * @return true if the vertical bar is visible
	 */
	public final boolean isVerticalBarVisible () {
		return verticalBarIsVisibile;		
	}
	
	/**
	 * 
	 * @return true if the horizontal bar is visible
	 */
	public final boolean isHorizontalBarVisible () {
		return horizontalBarIsVisibile;
	}

	private final class BarVisibilityListener implements Listener {
		private final boolean horizontalFlag;
		
		/**
		 * 
		 * @param horizontalFlag <code>true</code> if the scroll bar is horizontal, <code>false</code> if vertical
		 */
		private BarVisibilityListener(boolean horizontalFlag) {
			this.horizontalFlag = horizontalFlag;
		}
		
		public void handleEvent(Event event) {
			if (event == null) {
				return;
			}
			// Only Show and Hide are registered, so any event other than Show counts as hidden.
			boolean isShowEvent = event.type == SWT.Show;
			if (horizontalFlag) {
				horizontalBarIsVisibile = isShowEvent;
			} else {
				verticalBarIsVisibile = isShowEvent;
			}
		}
		
	}
	
}
