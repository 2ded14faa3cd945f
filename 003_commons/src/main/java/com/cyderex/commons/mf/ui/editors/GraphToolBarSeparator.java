/*
 * Creates a two-pixel-thick separator composite in a grid-laid toolbar and paints it as two
 * adjacent one-pixel lines in contrasting colors. The static drawSeparator does the drawing and
 * can be called with any GC. The constructor's paint listener calls it with the paint event's
 * height or width as the line length.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public final class GraphToolBarSeparator {

	
	
	/**
	 * Fixed colors used only for submenu separators, created once with a null device and shared by
	 * every separator.
	 */
	static final Color COLOR_1 = new Color(null, 249, 246, 229);
	static final Color COLOR_2 = new Color(null, 193, 191, 178);
			
	public GraphToolBarSeparator(final Composite toolBar, final boolean horizontal,
			int height, int horizontalSpan, int verticalSpan, 
			final boolean isUsedInSubMenu) {
		super();
		final Composite sep = new Composite(toolBar, SWT.NONE);
		final GridData sepGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		sepGridData.horizontalSpan = horizontalSpan;
		sepGridData.verticalSpan = verticalSpan;
		// For example, horizontal with height 20 gives a 2-by-20 cell for a vertical line;
		// otherwise the cell is 20 by 2.
		sepGridData.widthHint = horizontal ? 2 : height;
		sepGridData.heightHint = horizontal ? height : 2;
		sep.setLayoutData(sepGridData);
		sep.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				try {
					// Paint failures go to the editor's logger instead of escaping the paint
					// event.
					drawSeparator(e.gc, new Point(0, 0), horizontal ? e.height : e.width, horizontal,isUsedInSubMenu);
				} catch (Throwable throwable) {
					MFGraphEditor.logPaintException(throwable);
				}
			}
		});
	}
	
	public static final void drawSeparator(GC gc,Point pt,int size, boolean horizontal,boolean isUsedInSubMenu) {
		Color c1 =COLOR_1,c2 =COLOR_2;
		// Outside submenus the dark line uses the system shadow color and the light line white.
		if(!isUsedInSubMenu) {
			c1 = gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
			c2 = ColorConstants.white;
		}
		// Horizontal draws two vertical lines at x and x+1, dark then light, from pt.y to size -
		// 1; otherwise it draws two horizontal lines at y and y+1, light above dark. The end is
		// absolute: size 20 ends at 19 whatever pt is.
		if(horizontal) {
			gc.setForeground(c1);
			gc.drawLine(pt.x, pt.y, pt.x, size - 1);
			gc.setForeground(c2);
			gc.drawLine(pt.x+1, pt.y, pt.x+1, size - 1);
		}else {
			gc.setForeground(c2);
			gc.drawLine(pt.x, pt.y, size-1, pt.y);
			gc.setForeground(c1);
			gc.drawLine(pt.x, pt.y+1, size-1, pt.y+1);
		}
	}

}
