/*
 * Root diagram figure with one child content pane, added with constraint (10, 10, -1, -1), that
 * lays out its children in a vertical flow, stretched across the minor axis, with 4-pixel minor
 * spacing.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.RootFigure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

public class WebProjectFigure
		 extends RootFigure {
	
	private IFigure contentPane;
	
	
	public WebProjectFigure() {
		contentPane = new Figure();
		FlowLayout layout = new FlowLayout(false);
		layout.setStretchMinorAxis(true);
		layout.setMinorSpacing(4);
		contentPane.setLayoutManager(layout);
		
		add(contentPane, new Rectangle(10, 10, -1, -1));
	}//end WebProjectFigure constructor

	public IFigure getContentPane() {
		return contentPane;
	}
	
}
