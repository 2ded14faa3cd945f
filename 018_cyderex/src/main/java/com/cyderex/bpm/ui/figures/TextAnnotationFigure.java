/*
 * Draws a text annotation as a borderless, transparent figure with no title and a single wrapped
 * label, framed on the left by an open bracket. updateFigure records whether the scenario view
 * should hide the figure. It then feeds the model's string(.) value through setName, which wraps
 * the text and appends blank lines before setting the label. The label is created in
 * createContentPaneFigure, so setName and getDirectEditAbsoluteLocation need that to have run
 * first.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.FontHelper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

public class TextAnnotationFigure extends AbstractBPMXYContainerFigure implements IScenarioFigure {

	// inscribe inside the label 80 characters between text and border:
	private static final int WRAP_LENGHT = 80;

	private Label textFigure;

	/**
	 * Set on each updateFigure call and read through isNotShownInScenario.
	 */
	private boolean hideInScenario;

	public TextAnnotationFigure() {
		super(null, 10, 10);

		setBorder(null);
		setOpaque(false);
	}

	@Override
	protected final IFigure createTitleFigure() {
		return null;
	}

	protected LayoutManager createLayoutManager() {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		return layout;
	}

	protected Object createContentPaneFigureConstraint() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	@Override
	protected IFigure createContentPaneFigure() {
		textFigure = new Label();
		textFigure.setFont(getTitleFont());
		return textFigure;
	}

	@Override
	protected Font getTitleFont() {
		return FontHelper.BASE_FONT;
	}

	@Override
	public void paint(Graphics graphics) {
		ScenariosHelper.updateFigureGraphics(this, graphics);
		// Pushing state here, then restoring and popping it in the finally block, keeps the
		// antialias, color and line width changes from leaking into later painting.
		graphics.pushState();
		try {
			graphics.setAntialias(SWT.ON);
			super.paint(graphics);
			Rectangle bounds = getBounds();
			graphics.setForegroundColor(ColorConstants.black);
			org.eclipse.draw2d.geometry.Point topLeft = bounds.getTopLeft();
			org.eclipse.draw2d.geometry.Point bottomLeft = bounds
					.getBottomLeft();
			// Bracket shape: 2-pixel black lines along the left edge, plus 30-pixel ticks running
			// right from the top and bottom corners.
			graphics.setLineWidth(2);
			graphics.drawLine(topLeft, topLeft.getCopy().translate(30, 0));
			graphics.drawLine(topLeft, bottomLeft);
			graphics
					.drawLine(bottomLeft, bottomLeft.getCopy().translate(30, 0));
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	@Override
	protected org.eclipse.draw2d.geometry.Point getDirectEditAbsoluteLocation() {
		// Copied because translateToAbsolute changes the point in place, which would otherwise
		// move the label's own location.
		Point loc = textFigure.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

	@Override
	public final void updateFigure(IMFElement model,
			EditPartViewer editPartViewer) {
		hideInScenario = ScenariosHelper.isNotShownInScenario(model,
				editPartViewer);
		setName(model.valueOf("string(.)")); //$NON-NLS-1$
		repaint();
	}

	@Override
	protected final void setName(String newName) {
		String wrapped = wrapName(newName, WRAP_LENGHT, true);
		// get the number of enter in wrap
		int addRow = StringUtils.countMatches(wrapped, "\n"); //$NON-NLS-1$

		// add an empty enter (or more) for every three text rows
		wrapped += StringUtils.repeat("\n", (new Double(Math.ceil(addRow / 3))).intValue());//$NON-NLS-1$

		// The padding comes from integer division of the break count by three: a wrapped text with
		// 7 breaks gets 7/3 = 2 extra, one with 2 breaks gets none.
		textFigure.setText(wrapped);
	}

	@Override
	public void updateToolTip(IMFElement mfe) {
		// no tooltip
	}

	public final boolean isNotShownInScenario() {
		return hideInScenario;
	}
}
