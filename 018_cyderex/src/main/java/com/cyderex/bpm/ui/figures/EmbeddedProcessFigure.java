/*
 * Draws an embedded process as an opaque XY container in the lane background colour, with no
 * border, title, name, direct-edit location, connection anchors or bookmark figures. updateFigure
 * records whether the model is hidden in the current scenario before delegating to the superclass.
 * paint lets ScenariosHelper adjust the graphics before the normal painting runs.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;

/**
 * This figure is used to draw a process embedded into another one.
 */
public final class EmbeddedProcessFigure extends
		AbstractBPMXYContainerFigure implements IBPMNodeFigure, AbstractTaskFigure {

	public static final Dimension MIN_DIM = new Dimension(100, 50);

	private boolean hideInScenario;

	/**
	 * Initializes a EmbeddedProcessFigure.
	 */
	public EmbeddedProcessFigure() {
		// MIN_DIM's width and height are passed to the superclass constructor together with the
		// lane background colour.
		super(LaneFigure.BG_COLOR, MIN_DIM.width, MIN_DIM.height);
		setOpaque(true);
	}

	public List<IFigure> getContentChildrenForBorder() {
		return Collections.emptyList();
	}

	public IFigure getBackgroundFigure() {
		return this;
	}

	protected Border createBorder() {
		return null;
	}

	@Override
	protected final IFigure createTitleFigure() {
		return null;
	}

	/**
	 * Ignored, so model names never change this figure.
	 */
	@Override
	protected void setName(String name) {
		// do nothing
	}

	@Override
	public final void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		// Computed before super.updateFigure, so the flag is already current during the superclass
		// update and any later painting.
		hideInScenario = ScenariosHelper.isNotShownInScenario(model, editPartViewer);
		super.updateFigure(model, editPartViewer);
	}

	public final boolean isNotShownInScenario() {
		return hideInScenario;
	}

	@Override
	public final void paint(Graphics g) {
		// Applied before super.paint, so all of the figure's drawing uses the adjusted graphics.
		ScenariosHelper.updateFigureGraphics(this, g);
		super.paint(g);
	}

	@Override
	protected Point getDirectEditAbsoluteLocation() {
		return null;
	}

	@Override
	protected IFigure createContentPaneFigure() {
		IFigure contentPane = new Figure();
		contentPane.setLayoutManager(new XYLayout());
		// Compound border: one styled line on the top, bottom and left sides and a separate one on
		// the right side only, each with its own numeric argument.
		contentPane.setBorder(BorderProvider.makeCompoundBorder(
			BorderProvider.getStyledLineBorder(null, 20, SWT.LINE_SOLID, SWT.TOP | SWT.BOTTOM | SWT.LEFT),
			BorderProvider.getStyledLineBorder(null, 80, SWT.LINE_SOLID, SWT.RIGHT)));
		return contentPane;
	}

	public final IFakeConnectionOwnerFiguresProvider.IConnectionSourceAnchorFigure getConnectionSourceAnchorFigure() {
		return null;
	}

	public final IFakeConnectionOwnerFiguresProvider.IConnectionTargetAnchorFigure getConnectionTargetAnchorFigure() {
		return null;
	}

	public List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(GraphicalEditPart owner,
			MFScrollingGraphicalViewer viewer) {
		// Returns null rather than an empty list, so callers must handle null.
		return null;
	}

	public int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		// Always index 0, whatever figure is passed.
		return 0;
	}

	public void relocateBookmarkFigure(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer,
			boolean horizontalScorllbarVisible, boolean verticalScorllbarVisible) {
		// nothing to do
	}

	public final boolean hasAutomaticPlacing() {
		return true;
	}
}
