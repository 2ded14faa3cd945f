/*
 * Builds and positions the debug-location bookmark figures drawn over one diagram figure, supplied
 * at construction. createMFBookmarkFigures checks the edit part's model against each location type
 * of the web debug profile. For each matching type it adds one border figure and one label figure
 * per step. relocateBookmarkFigure then sends each created figure to a sizing routine by its
 * concrete class. Both routines use the wrapped figure's inner figure when there is one. They hide
 * the label, compute absolute bounds at the viewer's current zoom, and convert those bounds into
 * the bookmark's own coordinates before showing the label again.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.AbstractWrappingFigure;
import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.rtx.debug.WebDebugAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public final class DebugLocationFigureManager {
	/**
	 * Target figure whose geometry the bookmarks follow; createMFBookmarkFigures asserts that the
	 * edit part's figure is this same object.
	 */
	private final MFDebugLocationLayer.IMFDebugLocationFigureManager figure;
	/**
	 * When false, the relocation routines clear a bookmark's bounds whenever the target is wider
	 * or taller than the bookmark; the public constructor sets it to true.
	 */
	private final boolean showAlways;

	public DebugLocationFigureManager(MFDebugLocationLayer.IMFDebugLocationFigureManager figure) {
		this(figure, true);
	}

	private DebugLocationFigureManager(MFDebugLocationLayer.IMFDebugLocationFigureManager figure,
			boolean showAlways) {
		Assert.isNotNull(figure);
		this.figure = figure;
		this.showAlways = showAlways;
	}

	/**
	 * Constant index 0 for every bookmark produced here.
	 */
	public int getBookmarkIndex() {
		return 0;
	}

	/**
	 * Returns an empty list when the debug location layer is disabled; otherwise the result may
	 * hold figures for more than one matching type.
	 */
	public List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(final GraphicalEditPart child,
			final MFScrollingGraphicalViewer viewer) {
		Assert.isTrue(child.getFigure() == figure);
		List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> list = new ArrayList<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure>();
		if (!MFDebugLocationLayer.ENABLED)
			return list;
		Iterator<?> iter = WebDebugAdapter.getProfile().getLocationTypes().iterator();
		while (iter.hasNext()) {
			ILocationType type = (ILocationType) iter.next();
			boolean test = false;
			Object model = child.getModel();
			// A page qualifies only when it is a top-level page; every other kind qualifies on its
			// model type alone.
			if (LocationType.CONTENT_UNIT == type && (model instanceof IContentUnit)) {
				test = true;
			} else if (LocationType.OPERATION_UNIT == type && (model instanceof IOperationUnit)) {
				test = true;
			} else if(LocationType.PAGE == type && (model instanceof IPage) && ((IPage)model).isTopLevelPage()) {
				test = true;
			} else if(LocationType.JOB == type && (model instanceof IJob)) {
				test = true;
			} else if(LocationType.OPERATION_MODULE == type && (model instanceof IOperationModule)) {
				test = true;
			}
			else if(LocationType.LINK == type && (model instanceof IGenericLink)) {
				test = true;
			}
			if (!test)
				continue;

			// The border figure comes before that type's step labels in the list.
			list.add(new WebMLDebugLocationBorderFigure(child, figure, viewer));

			// index counts step groups, not steps, so every step of one group shares the same
			// index and therefore the same vertical row.
			int index = 0;
			for (Iterator<?> i = type.getStepGroups().iterator(); i.hasNext(); ++index) {
				ILocationStepGroup group = (ILocationStepGroup) i.next();
				boolean supportBulletImage = true;

				for (Iterator<?> j = group.getSteps().iterator(); j.hasNext();) {
					IDistinctStep step = (IDistinctStep) j.next();
					list.add(new WebMLDebugLocationFigure(child, figure, type.name(),
							step.name(), index, viewer, supportBulletImage));
					// Only the first step of each group gets the bullet image; later steps in the
					// group are created without it.
					supportBulletImage = false;
				}
			}

		}
		return list;
	}

	/**
	 * Figures of any other class are left untouched; both routines are called with resizing true,
	 * so the viewer zoom is applied.
	 */
	public void relocateBookmarkFigure(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer) {
		if (bookmarkFigure instanceof WebMLDebugLocationFigure) {
			doRelocateWebMLDebugLocationFigure(
					(WebMLDebugLocationFigure) bookmarkFigure, viewer, true);
			return;
		}
		if (bookmarkFigure instanceof WebMLDebugLocationBorderFigure) {
			doRelocateWebMLDebugLocationBorderFigure(
					(WebMLDebugLocationBorderFigure) bookmarkFigure, viewer, true);
			return;
		}
	}

	private void doRelocateWebMLDebugLocationFigure(
			WebMLDebugLocationFigure webMLBreakpointFigure, MFScrollingGraphicalViewer viewer,
			boolean resizing) {
		// Figures without breakpoint info or layer info return before the label is touched, so
		// their visibility and bounds stay as they were.
		IMFDebugLocationManager.MFDebugLocationFigureInfo breakpointFigureInfo = webMLBreakpointFigure
				.getBreakpointFigureInfo();
		if (breakpointFigureInfo == null)
			return;
		MFDebugLocationLayer.MFDebugLocationLayerInfo debugLocationLayerInfo = breakpointFigureInfo.debugLocationLayerInfo;
		if (debugLocationLayerInfo == null)
			return;

		Viewport viewPort = viewer.getViewport();
		if (viewPort == null)
			return;

		// Geometry is taken from the wrapped inner figure when the target is a wrapping figure, so
		// bookmarks line up with the visible content rather than the wrapper.
		IFigure figure = (IFigure) this.figure;
		if (this.figure instanceof AbstractWrappingFigure) {
			AbstractWrappingFigure awf = (AbstractWrappingFigure) this.figure;
			figure = awf.getInnerFigure();
		}

		WebMLDebugLocationFigure.DebugLocationBookmarkLabel bookmarkLabel = webMLBreakpointFigure.getBookmarkLabel();
		// The label stays hidden on each early return below and becomes visible only once its
		// bounds are set.
		bookmarkLabel.setVisible(false);
		Rectangle iconBounds = bookmarkLabel.getIcon().getBounds();
		Image overlayImg = bookmarkLabel.getOverlayImg();
		// Half the overlay width, using integer division, so an overlay 11 pixels wide counts as
		// 5.
		double ovrImgWidth = (overlayImg != null) ? overlayImg.getBounds().width / 2 : 0;

		double zoom = resizing ? viewer.getZoomManager().getZoom() : 1;
		bookmarkLabel.setZoom(zoom);

		// Worked example: icon 16x16, zoom 1.5, overlay 10 wide, text 30 wide gives ovrWidth
		// (30+5)*1.5 = 52.5 and labelDim (int)(24+52.5) = 76 by 24.
		double ovrWidth = (overlayImg != null) ? (bookmarkLabel.getTextBounds().width + ovrImgWidth)
				* zoom
				: 0;
		Dimension labelDim = new Dimension(
				(int) (iconBounds.width * zoom + ovrWidth), (int) (iconBounds.height * zoom));
		Dimension bookmarkFigureDim = labelDim.getCopy();

		org.eclipse.draw2d.geometry.Rectangle viewPortBounds = viewPort.getBounds().getCopy();
		figure.translateToRelative(viewPortBounds);
		org.eclipse.draw2d.geometry.Rectangle figureBounds = figure.getBounds().getCopy();
		org.eclipse.draw2d.geometry.Rectangle precisionBounds = new org.eclipse.draw2d.geometry.Rectangle(
				figureBounds);
		org.eclipse.draw2d.geometry.Rectangle intersection = new org.eclipse.draw2d.geometry.Rectangle(
				precisionBounds);
		if (!resizing)
			figure.translateToAbsolute(intersection);

		org.eclipse.draw2d.geometry.Rectangle intersectionLabel = intersection.getCopy();
		// An empty target rectangle collapses the bookmark to zero bounds instead of placing it.
		if (intersectionLabel.isEmpty()) {
			webMLBreakpointFigure.setBounds(new org.eclipse.draw2d.geometry.Rectangle());
			return;
		}

		if (!showAlways) {
			int dx = -(intersectionLabel.width - bookmarkFigureDim.width);
			int dy = -(intersectionLabel.height - bookmarkFigureDim.height);
			if (dx < 0 || dy < 0) {
				webMLBreakpointFigure.setBounds(new org.eclipse.draw2d.geometry.Rectangle());
				return;
			}
		}

		// With resizing, the bounds are converted to absolute coordinates only after the emptiness
		// and size checks, so those checks use the figure's own coordinates.
		if (resizing)
			figure.translateToAbsolute(intersectionLabel);

		// For a connection, the bookmark anchors near the target end: the point list is shifted so
		// its bounding box starts at the origin, and then a point 25 units back from the last
		// point along the final segment is found.
		if (figure instanceof Connection) {
			Connection conn = (Connection) figure;
			PointList ptList = conn.getPoints().getCopy();
			org.eclipse.draw2d.geometry.Rectangle ptListBounds = ptList.getBounds();
			Point offset = ptListBounds.getTopLeft().getCopy().negate();
			ptList.translate(offset);
			Point lastPt = ptList.getLastPoint().getCopy();
			// Reading the second-to-last point requires the connection to have at least two
			// points.
			Point lastPt2 = ptList.getPoint(ptList.size() - 2).getCopy();
			Point pt = lastPt.getCopy();
			int dx = lastPt.x - lastPt2.x;
			int dy = lastPt.y - lastPt2.y;
			double d2 = Math.sqrt(dx * dx + dy * dy);
			// Example: last point (100,0), previous (0,0) gives d2 = 100 and pt (75,0); coincident
			// end points leave pt on the end point.
			if (d2 != 0) {
				pt.x = (int) (pt.x - 25 * dx / d2);
				pt.y = (int) (pt.y - 25 * dy / d2);
			}

			// Shifts the label left by its width minus half its height, and up by half its height.
			// A 40x16 label moves 32 left and 8 up before the zoomed anchor is added.
			int dy1 = bookmarkFigureDim.height / 2;
			int dx1 = bookmarkFigureDim.width - dy1;
			intersectionLabel.x -= dx1;
			intersectionLabel.y -= dy1;
			intersectionLabel.x += (int) (pt.x * zoom);
			intersectionLabel.y += (int) (pt.y * zoom);
		} else {
			// For a node, the label sits left of the figure by 5 zoomed pixels plus the text and
			// overlay width, and 26 zoomed pixels below its top edge.
			intersectionLabel.x = (int) (intersectionLabel.x - (5 * zoom + ovrWidth));
			intersectionLabel.y = (int) (intersectionLabel.y + 26 * zoom);
		}

		// Stacks step groups vertically: with a height of 16, group index 2 is pushed down 32
		// pixels.
		intersectionLabel.y += bookmarkFigureDim.height * webMLBreakpointFigure.index;

		intersectionLabel.width = bookmarkFigureDim.width;
		intersectionLabel.height = bookmarkFigureDim.height;

		org.eclipse.draw2d.geometry.Rectangle rect = intersectionLabel.getCopy();
		// The absolute rectangle is converted into the bookmark figure's coordinate space before
		// being applied.
		webMLBreakpointFigure.translateToRelative(rect);
		webMLBreakpointFigure.setBounds(rect);

		bookmarkLabel.setVisible(true);
		Point intersectionTopLeft = intersectionLabel.getTopLeft().getCopy();
		// The label keeps the unscaled labelDim size but shares the bookmark's top-left corner.
		org.eclipse.draw2d.geometry.Rectangle rectLabel = new org.eclipse.draw2d.geometry.Rectangle(
				intersectionTopLeft, labelDim);
		bookmarkLabel.translateToRelative(rectLabel);
		bookmarkLabel.setBounds(rectLabel);
	}

	private void doRelocateWebMLDebugLocationBorderFigure(
			WebMLDebugLocationBorderFigure webMLBreakpointBorderFigure,
			MFScrollingGraphicalViewer viewer, boolean resizing) {
		Viewport viewPort = viewer.getViewport();
		if (viewPort == null)
			return;

		// The border follows the inner figure of a wrapping figure, as the label figure does.
		IFigure figure = (IFigure) this.figure;
		if (this.figure instanceof AbstractWrappingFigure) {
			AbstractWrappingFigure awf = (AbstractWrappingFigure) this.figure;
			figure = awf.getInnerFigure();
		}

		AbstractMFBookmarkLayer.MFBookmarkLabel bookmarkLabel = webMLBreakpointBorderFigure.getBookmarkBorder();
		bookmarkLabel.setVisible(false);
		double zoom = resizing ? viewer.getZoomManager().getZoom() : 1;
		bookmarkLabel.setZoom(zoom);

		// Scaled target size; it is used for the optional size check and as the border label's
		// size.
		Dimension rectDim = figure.getSize().getCopy();
		rectDim.performScale(zoom);
		org.eclipse.draw2d.geometry.Rectangle viewPortBounds = viewPort.getBounds().getCopy();
		figure.translateToRelative(viewPortBounds);

		org.eclipse.draw2d.geometry.Rectangle intersection = figure.getBounds().getCopy();
		if (!resizing)
			figure.translateToAbsolute(intersection);

		org.eclipse.draw2d.geometry.Rectangle intersectionLabel = intersection.getCopy();
		if (intersectionLabel.isEmpty()) {
			webMLBreakpointBorderFigure.setBounds(new org.eclipse.draw2d.geometry.Rectangle());
			return;
		}

		if (!showAlways) {
			int dx = -(intersectionLabel.width - rectDim.width);
			int dy = -(intersectionLabel.height - rectDim.height);
			if (dx < 0 || dy < 0) {
				webMLBreakpointBorderFigure.setBounds(new org.eclipse.draw2d.geometry.Rectangle());
				return;
			}
		}
		if (resizing)
			figure.translateToAbsolute(intersectionLabel);

		// The border figure covers the target's absolute bounds exactly, without the offsets or
		// stacking applied to step labels.
		intersectionLabel.setSize(intersectionLabel.getSize());

		org.eclipse.draw2d.geometry.Rectangle rect = intersectionLabel.getCopy();
		webMLBreakpointBorderFigure.translateToRelative(rect);
		webMLBreakpointBorderFigure.setBounds(rect.getCopy());

		bookmarkLabel.setVisible(true);
		Point intersectionTopLeft = intersectionLabel.getTopLeft().getCopy();
		org.eclipse.draw2d.geometry.Rectangle rectLabel = new org.eclipse.draw2d.geometry.Rectangle(
				intersectionTopLeft, rectDim);
		bookmarkLabel.translateToRelative(rectLabel);
		bookmarkLabel.setBounds(rectLabel.getCopy());
	}
}
