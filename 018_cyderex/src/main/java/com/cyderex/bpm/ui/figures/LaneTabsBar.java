/*
 * Lays out a vertical strip of lane bookmark tabs along the left side of the visible part of the
 * project figure. The visible area is the project bounds clipped to the view and converted to
 * absolute coordinates. Its top 40 px and bottom 10 px are dropped, and the bar offset is applied.
 * An external fragment sits at the strip's left. The tabs stack downward to its right, and an
 * internal fragment fills the space below the last tab. The fragment repaints only when its
 * activated-tabs state changes.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.editors.IMFBookmarkButton;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public final class LaneTabsBar extends BPMProjectTabsBar {

	/**
	 * Initialize the lane bookmark tabs bar.
	 * 
	 * @param tabId
	 *            The identifier of the tabs bar
	 * @param projectFigure
	 *            The reference to the parent project figure
	 * @param type
	 *            The reference to the bookmark tab used to create the tabs
	 * @param offset
	 *            The offset applied to the bar bounds
	 */
	public LaneTabsBar(String tabId, BPMProjectFigure projectFigure, LaneBookmarkTab.LaneTabsBarType type, Point offset) {
		super(tabId, projectFigure, type, offset);
	}

	@Override
	protected final void relocateBookmarkFigure(
			org.eclipse.draw2d.geometry.Rectangle viewBounds, BPMProjectFigure projectFigure) {
		// The copy keeps the caller's rectangle unchanged by the translation.
		viewBounds = viewBounds.getCopy();
		projectFigure.translateToRelative(viewBounds);
		final Rectangle projectBounds = projectFigure.getBounds().getCopy();
		final Rectangle precisionBounds = new Rectangle(projectBounds);
		final Rectangle intersection = new Rectangle(precisionBounds);
		intersection.intersect(viewBounds);
		projectFigure.translateToAbsolute(intersection);
		intersection.y += 40;
		intersection.height -= 40;
		// Example: a visible height of 500 becomes a bar starting 40 px lower and 450 px tall.
		intersection.height -= 10;
		applyOffset(intersection);
		final Rectangle rect = intersection.getCopy();
		rect.width = 40;
		getBookmarkFigure().translateToRelative(rect);
		if (getTabs().isEmpty()) {
			// With no tabs the bar collapses to zero size, but the fragments and the loop still
			// run below.
			rect.width = 0;
			rect.height = 0;
		} 
		// A view shorter than the 50 px trimmed off would give a negative height, so it is clamped
		// to 0.
		rect.height = Math.max(0, rect.height);
		getBookmarkFigure().setBounds(rect);
		
		// The result is kept so the repaint at the end happens only when setHasActivatedTabs
		// reports a change.
		final boolean fragmentChangedState = barFragment.setHasActivatedTabs(hasActivatedTabs());
		final Rectangle fragmentRectExternal = intersection.getCopy();
		// Fragments are placed only while attached, and only to this bar's bookmark figure.
		if (barFragment.external != null && barFragment.external.getParent() != null) {
			Assert.isTrue(barFragment.external.getParent() == getBookmarkFigure());
			fragmentRectExternal.width = LaneBookmarkTab.FRAGMENT_EXTERNAL_WIDTH;
			barFragment.external.translateToRelative(fragmentRectExternal);
			barFragment.external.setBounds(fragmentRectExternal);
		}
		final Rectangle fragmentRectInternal = intersection.getCopy();
		org.eclipse.draw2d.geometry.Point intersectionTopLeft = intersection.getTopLeft().getCopy();
		intersectionTopLeft.x += LaneBookmarkTab.FRAGMENT_EXTERNAL_WIDTH;
		// dy accumulates the tab heights, so each tab starts where the previous one ended.
		int dy = 0; // Incremental translation
		// For all tabs
		for (final IMFBookmarkButton tab : (List<IMFBookmarkButton>) (List) getTabs()) {
			Assert.isTrue(tab.getParent() == getBookmarkFigure());
			final Dimension tabDim = tab.getBookmarkDim();
			final Rectangle rectLabel = new Rectangle(new org.eclipse.draw2d.geometry.Point(intersectionTopLeft.x, intersectionTopLeft.y + dy), tabDim);
			tab.translateToRelative(rectLabel);
			tab.setBounds(rectLabel);
			dy += tabDim.height;
		}
		if (barFragment.internal != null && barFragment.internal.getParent() != null) {
			Assert.isTrue(barFragment.internal.getParent() == getBookmarkFigure());
			fragmentRectInternal.x = intersectionTopLeft.x;
			fragmentRectInternal.width = LaneBookmarkTab.FRAGMENT_INTERNAL_WIDTH;
			barFragment.internal.translateToRelative(fragmentRectInternal);
			// The internal fragment starts dy below the bar top and is dy shorter. Example: three
			// 60 px tabs push it 180 px down and shorten it by 180.
			fragmentRectInternal.y += dy;
			fragmentRectInternal.height -= dy;
			barFragment.internal.setBounds(fragmentRectInternal);
		}
		if (fragmentChangedState) {
			barFragment.repaint();
		}
	}

}
