/*
 * Positions a pool tab bar's bookmark figure, its tabs and its two bar fragments over the visible
 * part of the project figure. Each call clips the project bounds to the viewport, trims and
 * offsets the result, and then lays out each piece in absolute coordinates converted to that
 * piece's own. The pieces are a 40 px bookmark box, empty when there are no tabs; the external
 * fragment along the top; the tabs left to right below it; and the internal fragment filling the
 * rest of that row.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.editors.IMFBookmarkButton;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public final class PoolTabsBar extends BPMProjectTabsBar {
	public PoolTabsBar(String tabId, BPMProjectFigure projectFigure, PoolBookmarkTab.PoolTabsBarType type, Point offset) {
		super(tabId, projectFigure, type, offset);
	}

	@Override
	protected final void relocateBookmarkFigure(Rectangle viewPortBounds, BPMProjectFigure projectFigure) {
		// A copy is made so that translating it leaves the caller's rectangle unchanged.
		viewPortBounds = viewPortBounds.getCopy();
		projectFigure.translateToRelative(viewPortBounds);

		Rectangle figureBounds = projectFigure.getBounds().getCopy();
		Rectangle precisionBounds = new Rectangle(figureBounds);
		Rectangle intersection = new Rectangle(precisionBounds);
		intersection.intersect(viewPortBounds);
		projectFigure.translateToAbsolute(intersection);

		// draw tabs within the width of the diagram
		intersection.width -= PoolFigure.OFFSET;
		applyOffset(intersection);
		// bookmark box
		Rectangle rect = intersection.getCopy();
		rect.height = 40;
		this.getBookmarkFigure().translateToRelative(rect);
		if (this.getTabs().isEmpty()) {
			rect.width = 0;
			rect.height = 0;
		}

		this.getBookmarkFigure().setBounds(rect);
		// The return value reports whether the fragment's state changed, so a repaint happens only
		// then.
		boolean fragmentChangedState = this.barFragment.setHasActivatedTabs(this.hasActivatedTabs());

		Rectangle fragmentRectExternal = intersection.getCopy();
		if (this.barFragment.external != null && this.barFragment.external.getParent() != null) {
			// The fragments and tabs must already be children of the bookmark figure.
			Assert.isTrue(this.barFragment.external.getParent() == this.getBookmarkFigure());
			fragmentRectExternal.height = PoolBookmarkTab.FRAGMENT_EXTERNAL_HEIGHT;
			this.barFragment.external.translateToRelative(fragmentRectExternal);
			this.barFragment.external.setBounds(fragmentRectExternal);
		}

		Rectangle fragmentRectInternal = intersection.getCopy();
		// Tabs
		Point intersectionTopLeft = intersection.getTopLeft().getCopy();
		intersectionTopLeft.y += PoolBookmarkTab.FRAGMENT_EXTERNAL_HEIGHT;
		int dx = 0;
		// Tabs are laid side by side. With widths 80 and 60 they start at x+0 and x+80, leaving dx
		// at 140 for the internal fragment.
		for (IMFBookmarkButton tab : (List<IMFBookmarkButton>) (List) this.getTabs()) {
			Assert.isTrue(tab.getParent() == this.getBookmarkFigure());
			Dimension tabDim = tab.getBookmarkDim();
			Rectangle rectLabel = new Rectangle(new Point(intersectionTopLeft.x + dx, intersectionTopLeft.y), tabDim);
			tab.translateToRelative(rectLabel);
			tab.setBounds(rectLabel);
			dx += tabDim.width;
		}
		// Internal Fragment
		if (this.barFragment.internal != null && this.barFragment.internal.getParent() != null) {
			Assert.isTrue(this.barFragment.internal.getParent() == this.getBookmarkFigure());
			fragmentRectInternal.y = intersectionTopLeft.y;
			fragmentRectInternal.height = PoolBookmarkTab.FRAGMENT_INTERNAL_HEIGHT;
			this.barFragment.internal.translateToRelative(fragmentRectInternal);

			fragmentRectInternal.x += dx;
			// The internal fragment starts after the last tab and is narrowed by the tabs' total
			// width.
			fragmentRectInternal.width -= dx;
			this.barFragment.internal.setBounds(fragmentRectInternal);
		}

		if (fragmentChangedState) {
			this.barFragment.repaint();
		}
	}
}
