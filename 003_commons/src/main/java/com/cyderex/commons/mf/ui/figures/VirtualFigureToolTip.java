/*
 * Registers a tooltip on the viewer's control and adapts it to a figure-based callback: when the
 * control asks for text, the supplied provider is called with the captured figure, and the mouse
 * point is ignored.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTip;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public class VirtualFigureToolTip {

	public static void setVirtualToolTip(MFScrollingGraphicalViewer viewer,
			IFigure figure, final FigureToolTipProvider toolTipProvider) {
		// Uses offset (0, 16), zero width and height, and plain text rather than HTML.
		setVirtualToolTip(viewer, figure, 0, 16, 0, 0, false, toolTipProvider);
	}

	public static void setVirtualToolTip(MFScrollingGraphicalViewer viewer,
			final IFigure figure, int offsetX, int offsetY, int witdh,
			int height, boolean asHTML,
			final FigureToolTipProvider toolTipProvider) {
		final Control viewerCtrl = viewer.getControl();
		VirtualToolTip.setVirtualToolTip(viewerCtrl, offsetX, offsetY, witdh, height, asHTML,
				new VirtualToolTip.ToolTipProvider() {

					public String getToolTip(Control ctrl, Point pt) {
						Assert.isTrue(ctrl == viewerCtrl);
						return toolTipProvider.getToolTip(figure);
					}
				});
	}

	public interface FigureToolTipProvider {
		public String getToolTip(IFigure source);
	}

}
