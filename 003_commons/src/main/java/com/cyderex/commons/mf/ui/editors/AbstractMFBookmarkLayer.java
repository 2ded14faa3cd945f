/*
 * Hosts bookmark handle figures that are attached to owner figures implementing
 * IMFBookmarkFigureManager, inside a draw2d freeform layer. Each bookmark figure is placed by an
 * MFBookmarkLocator, which asks the figure's manager to relocate it and reports bounds changes
 * back to the parent layer. The layer keeps two maps in step: one from each manager to its
 * figures, and one from each figure back to its manager. It also tracks the figures whose bounds
 * are non-empty, and that set drives hit testing and resets the cached freeform extent. On
 * validate, bookmarks whose owners have become detached are removed before layout runs.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.figures.RootFigure;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;

/** Freeform layer holding the {@link AbstractMFBookmarkFigure}s attached to their owner figures.
 */
public abstract class AbstractMFBookmarkLayer extends FreeformLayer {

	private static final boolean TEST_3328 = false;
	
	/**
	 * A handle owned by an edit part; a null id or layerId is stored as an empty string.
	 */
	public static abstract class AbstractMFBookmarkFigure extends AbstractHandle {

		private final MFScrollingGraphicalViewer viewer;
		public final String layerId;
		public final String id;

		protected AbstractMFBookmarkFigure(final GraphicalEditPart ownerEditPart, 
				final IMFBookmarkFigureManager bookmarkFigureManager, final MFScrollingGraphicalViewer viewer,
				final String id, final String layerId) {
			// getBookmarkFigureManager casts getLocator() back to MFBookmarkLocator, so it depends
			// on this locator staying installed.
			super(ownerEditPart, new MFBookmarkLocator(bookmarkFigureManager, viewer));
			this.layerId = StringUtils.defaultString(layerId);
			this.id = StringUtils.defaultString(id);
			this.viewer = viewer;
			if (DRAW_BOUNDS_FOR_DEBUG) {
				MFDebugHelper.printOutTraceLine("Set false!                   ");
			}
		}

		@Override
		public final GraphicalEditPart getOwner() {
			return super.getOwner();
		}

		/**
		 * Returning null gives the handle no drag tracker, so no drag can start from it.
		 */
		protected final DragTracker createDragTracker() {
			return null;
		}

		final IMFBookmarkFigureManager getBookmarkFigureManager() {
			MFBookmarkLocator bookmarkLocator = (MFBookmarkLocator) getLocator();
			return bookmarkLocator.bookmarkFigureManager;
		}

		/**
		 * The manager supplies the index, and addBookmarkFigure uses it to choose the child
		 * position.
		 */
		final int getBookmarkIndex() {
			return getBookmarkFigureManager().getBookmarkIndex(this);
		}

		@Override
		protected void primTranslate(int dx, int dy) {
			// Copies are needed because getBounds returns the live rectangle, which the super call
			// changes in place; without the copy the comparison would always report equal bounds.
			final Rectangle oldBounds = getBounds().getCopy();
			super.primTranslate(dx, dy);
			if (!Objects.equal(oldBounds, getBounds())) {
				notifyBoundsChanged();
			}
		}

		@Override
		public void setBounds(final Rectangle rect) {
			final Rectangle oldBounds = getBounds().getCopy();
			super.setBounds(rect);
			if (!Objects.equal(oldBounds, getBounds())) {
				notifyBoundsChanged();
			}
		}

		/**
		 * If the parent is missing or is not an AbstractMFBookmarkLayer, the cast or the call
		 * throws; the throwable is logged instead of propagated, so a bounds change never fails.
		 */
		private void notifyBoundsChanged() {
			try {
				final AbstractMFBookmarkLayer abstractMFBookmarkLayer = (AbstractMFBookmarkLayer) getParent();
				abstractMFBookmarkLayer.notifyBoundsChanged(this);
			} catch (Throwable t) {
				Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			}
		}

		@Override
		public String toString() {
			return super.toString() + " ('" + id + "' on '" + layerId + "')";
		}

		/**
		 * When true, a point counts as inside only if it lies over a visible, enabled child, and
		 * not merely within this figure's bounds.
		 */
		private boolean useOnlyChildrenForContainsPoint;

		public final void setUseOnlyChildrenForContainsPoint(final boolean useOnlyChildrenForContainsPoint) {
			this.useOnlyChildrenForContainsPoint = useOnlyChildrenForContainsPoint;
		}

		public final boolean isUseOnlyChildrenForContainsPoint() {
			return useOnlyChildrenForContainsPoint;
		}

		@Override
		public boolean containsPoint(int x, int y) {
			if (!super.containsPoint(x, y)) {
				return false;
			}
			if (!useOnlyChildrenForContainsPoint) {
				return true;
			}

			// Walks the children from last to first; with 3 children, i takes the values 2, 1, 0.
			// Each child gets its own Point copy translated into that child's coordinates.
			for (int i = getChildren().size(); i > 0; ) {
				i--;
				final IFigure fig = (IFigure) getChildren().get(i);
				if (fig.isVisible() && fig.isEnabled()) {
					final Point pt = new Point(x, y);
					fig.translateFromParent(pt);
					if (fig.containsPoint(pt.x, pt.y)) {
						return true;
					}
				}
			}
			return false;
		}

		private static boolean DRAW_BOUNDS_FOR_DEBUG = false;
		
		@Override
		protected void paintClientArea(Graphics graphics) {
	      super.paintClientArea(graphics);

	      // for debug
	      if (DRAW_BOUNDS_FOR_DEBUG) {
					graphics.pushState();
				try {
					// Shrinking by one pixel keeps the outline inside the bounds; for example, a
					// 10x10 bounds is drawn as a 9x9 outline.
					Rectangle borderBounds = getBounds().getCopy();
					borderBounds.width--;
					borderBounds.height--;
					graphics.drawRoundRectangle(borderBounds, 2, 2);
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
		  }

		}

		public final MFScrollingGraphicalViewer getViewer() {
			return viewer;
		}

		/**
		 * When a subclass returns false, the layer's findFigureAt returns null even though this
		 * figure was hit.
		 */
		public boolean isEnableFindMethod() {
			return true;
		}

	}

	/**
	 * The public constructor disables hit testing, so findFigureAt returns null; the package
	 * constructor can enable it. The zoom value is only stored and returned here.
	 */
	public static class MFBookmarkLabel extends Label {
	
		private final boolean disableFindMethod;

		public MFBookmarkLabel() {
			this(true);
		}

		MFBookmarkLabel(boolean disableFindMethod) {
			this.disableFindMethod = disableFindMethod;
		}

		@Override
		public final IFigure findFigureAt(int x, int y, TreeSearch search) {
			if (disableFindMethod) {
				return null;
			}
			return super.findFigureAt(x, y, search);
		}
			
		private double zoom = 1.0d;

		public final void setZoom(double zoom) {
			this.zoom = zoom;
		}

		public final double getZoom() {
			return zoom;
		}
	}
	
	/**
	 * Enables hit testing; each callback returns false by default, and subclasses override it to
	 * report that the event was handled.
	 */
	public static class MFBookmarkLabelWithMouseEvents extends MFBookmarkLabel {

		public MFBookmarkLabelWithMouseEvents() {
			super(false);
		}

		public boolean isEnableMouseEvents() {
			return true;
		}

		public boolean clickPerformed(final MFScrollingGraphicalViewer viewer) {
			return false;
		}

		public boolean doubleClickPerformed(final MFScrollingGraphicalViewer viewer) {
			return false;
		}

		public boolean hoverPerformed(final MFScrollingGraphicalViewer viewer) {
			return false;
		}

	}

	public static interface IMFBookmarkRootFigureManager extends IFigure {

		void reinitBookmarkFigure(MFScrollingGraphicalViewer viewer);

	}

	/**
	 * Contract for owner figures: give each bookmark an index, create bookmark figures for an edit
	 * part, and relocate a figure given which scrollbars are visible.
	 */
	public static interface IMFBookmarkFigureManager extends IMFFigure {

		int getBookmarkIndex(AbstractMFBookmarkFigure bookmarkFigure);

		List<AbstractMFBookmarkFigure> createMFBookmarkFigures(GraphicalEditPart ownerEditPart, final MFScrollingGraphicalViewer viewer);

		void relocateBookmarkFigure(AbstractMFBookmarkFigure bookmarkFigure, MFScrollingGraphicalViewer viewer, boolean isHorizontalBarVisible, boolean isVerticalBarVisible);

		boolean hasAutomaticPlacing();

	}

	private static final class MFBookmarkLocator implements Locator {

		private final IMFBookmarkFigureManager bookmarkFigureManager;
		private final MFScrollingGraphicalViewer viewer;

		public MFBookmarkLocator(final IMFBookmarkFigureManager bookmarkFigureManager, final MFScrollingGraphicalViewer viewer) {
			this.bookmarkFigureManager = bookmarkFigureManager;
			this.viewer = viewer;
		}

		@Override
		public void relocate(final IFigure target) {
			// A figure with a visible parent is shown and handed to its manager. Otherwise it is
			// hidden and given zero bounds, and because setBounds reports the change, the figure
			// leaves the layer's non-empty set.
			Assert.isTrue(target instanceof AbstractMFBookmarkFigure);

			final MFFigureCanvas figureCanvas = viewer.getFigureCanvas();

			try {
				final AbstractMFBookmarkFigure bookmarkFigure = (AbstractMFBookmarkFigure) target;
				final IFigure parent = bookmarkFigure.getParent();
				if (parent != null && parent.isVisible()) {

					boolean isVerticalBarVisible = false;
					boolean isHorizontalBarVisible = false;
					// With no canvas, both scrollbars are reported as not visible.
					if (figureCanvas != null) {
						isVerticalBarVisible = figureCanvas.isVerticalBarVisible();
						isHorizontalBarVisible = figureCanvas.isHorizontalBarVisible();
					}

                    bookmarkFigure.setVisible(true);
					bookmarkFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer, isHorizontalBarVisible, isVerticalBarVisible);
				} else {
					bookmarkFigure.setVisible(false);
					bookmarkFigure.setBounds(new Rectangle(0, 0, 0, 0));
				}
			} catch (Throwable t) {
				// Logging instead of rethrowing keeps one failed relocation from stopping the
				// others.
				Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			}
		}

	}

	/**
	 * Forward map from each manager to its figures; bookmarkFiguresMapInv holds the inverse, and
	 * both are updated together.
	 */
	private final Map<IMFBookmarkFigureManager, Set<AbstractMFBookmarkFigure>> bookmarkFiguresMap = new HashMap<IMFBookmarkFigureManager, Set<AbstractMFBookmarkFigure>>();
	private final Map<AbstractMFBookmarkFigure, IMFBookmarkFigureManager> bookmarkFiguresMapInv = new HashMap<AbstractMFBookmarkFigure, IMFBookmarkFigureManager>();
	/**
	 * Figures whose bounds are currently non-empty; only these take part in the layer's hit
	 * testing.
	 */
	private final Set<AbstractMFBookmarkFigure> noEmptyChildren = new HashSet<AbstractMFBookmarkFigure>();

	/**
	 * Managers marked as bookmarked through register.
	 */
	private final Collection<IMFBookmarkFigureManager> fBookmarked = Sets.newHashSet();
	
	final boolean isBookmarked(IMFBookmarkFigureManager bookmark) {
		if (bookmark != null) {
			if (fBookmarked.contains(bookmark)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Toggles the bookmarked state; asking for the state a manager already has logs an error and
	 * changes nothing. For example, calling register(m, true) twice logs "already registered" on
	 * the second call.
	 */
	final void register(IMFBookmarkFigureManager bookmark, boolean bookmarked) {
		Preconditions.checkNotNull(bookmark);
		boolean test = isBookmarked(bookmark);
		
		if (test == bookmarked) {
			Logs.logError(bookmark + " already "+(!bookmarked ? "un" : "")+"registered", MFUIPlugin.getDefault().getBundle());
		} else {
			if (bookmarked) {
				fBookmarked.add(bookmark);
			} else {
				fBookmarked.remove(bookmark);
			}
		}
	}
	
	/**
	 * Subclasses decide which child types the layer accepts; add asserts the result for every
	 * insertion.
	 */
	protected abstract boolean checkBookmarkFigureType(final IFigure child);

	/**
	 * A null figure is ignored. A figure already mapped to the same manager prints one stack frame
	 * and returns; a figure mapped to a different manager fails the assertion that follows.
	 */
	public final void addBookmarkFigure(final AbstractMFBookmarkFigure bookmarkFigure) {
		if (bookmarkFigure == null) {
			return;
		}

		Assert.isTrue(checkBookmarkFigureType(bookmarkFigure));

		final IMFBookmarkFigureManager bookmarkFigureManager = bookmarkFigure.getBookmarkFigureManager();
		Assert.isNotNull(bookmarkFigureManager, "Missing owner figure");
		Assert.isNotNull(bookmarkFigureManager.getParent(), "Missing owner parent figure");

		final IMFBookmarkFigureManager registeredOwnerFigure = bookmarkFiguresMapInv.get(bookmarkFigure);
		if (registeredOwnerFigure == bookmarkFigureManager) {
			System.err.println(new Exception("Already registered").getStackTrace()[0].toString());
			return;
		}
		Assert.isTrue(!bookmarkFiguresMapInv.keySet().contains(bookmarkFigure));

		Set<AbstractMFBookmarkFigure> set = bookmarkFiguresMap.get(bookmarkFigureManager);
		if (set == null) {
			set = new HashSet<AbstractMFBookmarkFigure>();
			bookmarkFiguresMap.put(bookmarkFigureManager, set);
		}
		Assert.isTrue(!set.contains(bookmarkFigure));
		set.add(bookmarkFigure);

		bookmarkFiguresMapInv.put(bookmarkFigure, bookmarkFigureManager);

		// keep children ordered by decreasing bookmark index
		final int bookmarkIndex = bookmarkFigure.getBookmarkIndex();
		// The cast assumes that every child is an AbstractMFBookmarkFigure. Example: with children
		// indexed 5, 3, 1, a new index of 4 passes 5 and stops at 3, so it goes in at position 1,
		// giving 5, 4, 3, 1. Equal indices are placed after the existing ones.
		int index = 0;
		for (final Object child : getChildren()) {
			final int childBookmarkIndex = ((AbstractMFBookmarkFigure)child).getBookmarkIndex();
			if (bookmarkIndex > childBookmarkIndex ) {
				break;
			}
			index++;
		}
		add(bookmarkFigure, index);
		// Lets a figure that already has non-empty bounds join the hit-testing set right away.
		notifyBoundsChanged(bookmarkFigure);
	}

	/**
	 * The other draw2d add overloads delegate to this one, so each insertion is type-checked.
	 */
	@Override
	public final void add(final IFigure child, final Object constraint, final int index) {
		Assert.isTrue(checkBookmarkFigureType(child));
		super.add(child, constraint, index);
	}

	@Override
	public void remove(IFigure child) {
		final IFigure figure = child;
		final AbstractMFBookmarkFigure bookmarkFigure = (AbstractMFBookmarkFigure) figure;
		IMFBookmarkFigureManager bookmarkFigureManager = bookmarkFigure.getBookmarkFigureManager();
		if (bookmarkFigureManager != null) {
			if (isBookmarked(bookmarkFigureManager)) {
				register(bookmarkFigureManager, false);
			}
		} 
		super.remove(child);
	}

	/**
	 * Detaches every figure of the manager and drops its inverse entry, then drops the forward
	 * entry and the figures' hit-testing entries. An unknown manager is ignored.
	 */
	final void removeBookmarkFiguresFor(final IMFBookmarkFigureManager bookmarkFigureManager) {
		final Set<AbstractMFBookmarkFigure> figures = bookmarkFiguresMap.get(bookmarkFigureManager);
		if (figures == null) {
			return;
		}
		
		for (final AbstractMFBookmarkFigure bookmarkFigure : figures) {
			final IFigure parent = bookmarkFigure.getParent();
			if (parent != null) {
				parent.remove(bookmarkFigure);
			}
			
			bookmarkFiguresMapInv.remove(bookmarkFigure);
			
			final IFigure parentFigure = bookmarkFigure.getParent();
			if (parentFigure != null) {
				Assert.isTrue(parentFigure == this);
				remove(bookmarkFigure);
			}
		}
		bookmarkFiguresMap.remove(bookmarkFigureManager);

		noEmptyChildren.removeAll(figures);
	}

	private final void removeInvalidBookmarks() {
		// Owners are collected first and removed afterwards so that bookmarkFiguresMapInv is not
		// modified while it is being iterated. The set also merges a manager that has several
		// figures into one removal.
		final Set<IMFBookmarkFigureManager> removedFigures = new HashSet<IMFBookmarkFigureManager>();
		MFScrollingGraphicalViewer viewer;
		for (final Map.Entry<AbstractMFBookmarkFigure, IMFBookmarkFigureManager> entry : bookmarkFiguresMapInv.entrySet()) {
			viewer = entry.getKey().getViewer();
			final IMFBookmarkFigureManager ownerFigure = entry.getValue();
			// A connection owner counts as invalid once it has no parent or no router; the
			// root-figure check does not apply to it.
			if (ownerFigure instanceof Connection) {
				final Connection conn = (Connection) ownerFigure;
				if (conn.getParent() == null || conn.getConnectionRouter() == null) {
					removedFigures.add(ownerFigure);
				}
				continue;
			}
			// an owner is valid only if it is still mapped by the viewer and hangs below a root figure
			RootFigure rootFigure = null;
			if (viewer.getVisualPartMap().containsKey(ownerFigure)) {
				IFigure fig = ownerFigure;
				while (rootFigure == null && fig != null) {
					if (fig instanceof RootFigure) {
						rootFigure = (RootFigure) fig;
					}
					fig = fig.getParent();
				}
			}
			if (rootFigure == null) {
				removedFigures.add(ownerFigure);
			}
		}
		for (final IMFBookmarkFigureManager ownerFigure : removedFigures) {
			removeBookmarkFiguresFor(ownerFigure);
		}
	}

	@Override
	public final void validate() {
		removeInvalidBookmarks();
		super.validate();
		repaint();
	}

	@Override
	public IFigure findFigureAt(int x, int y, TreeSearch search) {
		// With no non-empty bookmark figures, the layer answers null at once and stays transparent
		// to mouse lookups.
		if (noEmptyChildren.isEmpty()) {
			return null;
		}
		IFigure figure = super.findFigureAt(x, y, search);
		if (figure instanceof AbstractMFBookmarkFigure) {
			AbstractMFBookmarkFigure bookmarkFigure = (AbstractMFBookmarkFigure) figure;
			if (!bookmarkFigure.isEnableFindMethod()) {
				return null;
			}
		}
		
		return figure;
	}

	@Override
	public boolean containsPoint(int x, int y) {
		// An opaque layer hits over its whole bounds; otherwise only points over some non-empty
		// bookmark figure count.
		if (isOpaque()) {
			return super.containsPoint(x, y);
		}
		if (noEmptyChildren.isEmpty()) {
			return false;
		}

		// Point.SINGLETON is a shared scratch point, so its coordinates are copied into x and y
		// straight after the translation.
		Point pt = Point.SINGLETON;
		pt.setLocation(x, y);
		translateFromParent(pt);
		x = pt.x;
		y = pt.y;

		for (final AbstractMFBookmarkFigure bookmarkFigure : noEmptyChildren) {
			if (bookmarkFigure.containsPoint(x, y)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only a change between empty and non-empty bounds updates the set and clears the cached
	 * extent. Example: growing from 0x0 to 20x10 adds the figure and clears the cache, while a
	 * later resize to 30x10 changes nothing here.
	 */
	final void notifyBoundsChanged(final AbstractMFBookmarkFigure bookmarkFigure) {
		if (bookmarkFigure == null) {
			return;
		}

		boolean notify = false;
		
		if (!bookmarkFigure.getBounds().isEmpty()) {
			if (!noEmptyChildren.contains(bookmarkFigure)) {
				noEmptyChildren.add(bookmarkFigure);
				notify = true;
			}
		} else {
			if (noEmptyChildren.contains(bookmarkFigure)) {
				noEmptyChildren.remove(bookmarkFigure);
				notify = true;
			}
		}
		
		if (notify) {
			notifyNoEmptyChildrenSizeChanged();
		}
	}

	public final boolean hasNoEmptyChildren() {
		return noEmptyChildren != null && !noEmptyChildren.isEmpty();
	}
	
	/**
	 * Cache for the superclass freeform extent; null means it is computed again on the next
	 * request.
	 */
	private Rectangle extent;
	
	public final void zoomChanged(final double zoom) {
		extent = null;
	}

	public final void notifyNoEmptyChildrenSizeChanged() {
		extent = null;
	}
	
	@Override
	public final Rectangle getFreeformExtent() {
		if (extent == null) {
			extent = super.getFreeformExtent();
		}
		return extent;
	}
	
	/**
	 * Returns the edit part's figure as a manager, or null when the part is not graphical or its
	 * figure does not implement the interface.
	 */
	public static IMFBookmarkFigureManager getBookmarkFigureManager(final EditPart child) {
		if (child instanceof GraphicalEditPart) {
			final GraphicalEditPart childPart = (GraphicalEditPart) child;
			final IFigure figure = childPart.getFigure();
			if (figure instanceof IMFBookmarkFigureManager) {
				return (IMFBookmarkFigureManager) figure;
			}
		}
		return null;
	}

}
