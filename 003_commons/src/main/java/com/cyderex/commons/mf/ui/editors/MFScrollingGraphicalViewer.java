/*
 * Extends the GEF graphical viewer for a scrolling figure canvas, adding scroll-to-reveal of edit
 * parts, a highlight overlay of handles, bookmark layer lookup, hit-testing that widens its probe
 * area when zoomed out, and an autofit mode with change listeners. Every reveal path goes through
 * getRevealInfo, which measures a part's figure in viewport coordinates. createRectangle then pads
 * that region with the work-area insets before scrollToFigureCanvas moves the view. Highlight
 * handles are kept both in fHighlightHandles and on the layer named "Highlight Layer", and
 * setContents re-shows them before swapping contents. createControl must run before any reveal can
 * scroll, because getRevealInfo returns null while there is no canvas.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.HighlightHandle;
import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.editpolicies.MFMoveHandle;
import com.cyderex.commons.mf.ui.figures.BranchableConnection;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuProvider;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ExclusionSearch;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Translatable;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ExposeHelper;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.ui.parts.DomainEventDispatcher;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;

@SuppressWarnings({ "restriction", "rawtypes" })
public class MFScrollingGraphicalViewer extends GraphicalViewerImpl implements IPostSelectionProvider {

	// Which axes autofitting applies to; getAutofitMode reports NONE when no mode was ever set.
	public enum AutofitMode {
		NONE, HORIZONTAL, VERTICAL, BOTH;
	}

	// Called by notifyAutofitModeChanged each time setAutofitMode actually changes the mode.
	public interface IAutofitModeChangedListener {
		void autofitModeChanged();
	}

	// Handles currently drawn on the highlight layer. removeHighlightSelectionHandles and dispose
	// set this to null, and showHighlightSelection recreates it only for a non-empty collection,
	// so every reader checks for null first.
	protected List<AbstractHandle> fHighlightHandles = new ArrayList<AbstractHandle>();

	private String name = "";
	private IFigure rootFigure;
	// Null until first set; getAutofitMode maps null to NONE lazily.
	private AutofitMode autofitMode;
	private final String aerialViewLayer;
	private MFGraphEditor graphEditor;
	// Filled lazily by getWorkAreaInsets from createWorkAreaInsets.
	private Insets workAreaInsets;
	// Installed on the canvas viewport by installRootFigure and asked to perform whenever the
	// autofit mode changes.
	private final AutofittingManager autofittingManager = new AutofittingManager();

	// Zero or negative spacing throws IllegalArgumentException. The spacing is stored twice: as a
	// plain integer for gridable figures, and as a square Dimension for GEF snap-to-grid, with the
	// grid origin at 0,0; spacing 10 gives Dimension(10,10).
	public MFScrollingGraphicalViewer(String name, String aerialViewLayer, MFGraphEditor graphEditor, int gridSpacing) {
		this.graphEditor = graphEditor;
		this.name = name;
		this.aerialViewLayer = aerialViewLayer;
		Preconditions.checkArgument(gridSpacing > 0, "Invalid grid spacing %s", gridSpacing);
		setProperty(IGridableFigure.GRID_SPACING, gridSpacing);
		setProperty(SnapToGrid.PROPERTY_GRID_SPACING, new Dimension(gridSpacing, gridSpacing));
		setProperty(SnapToGrid.PROPERTY_GRID_ORIGIN, new Point(0, 0));
	}

	@Override
	public final Map<Object, GraphicalEditPart> getEditPartRegistry() {
		return super.getEditPartRegistry();
	}

	@Override
	public final Map<IFigure, GraphicalEditPart> getVisualPartMap() {
		return super.getVisualPartMap();
	}

	public final ZoomManager getZoomManager() {
		// Looks up the property stored under the ZoomManager class's toString key; yields null if
		// nothing was stored there.
		return (ZoomManager) getProperty(ZoomManager.class.toString());
	}

	@Override
	public String toString() {
		return super.toString() + " name='" + name + "'";
	}

	public final void setAutofitMode(AutofitMode autofitModeType) {
		// Setting the current mode again does nothing. Otherwise listeners are notified before the
		// autofitting manager performs, and they can read the new mode through getAutofitMode.
		if (autofitMode == autofitModeType) {
			return;
		}
		this.autofitMode = autofitModeType;
		notifyAutofitModeChanged();
		autofittingManager.perform();
	}

	public final AutofitMode getAutofitMode() {
		if (autofitMode == null) {
			autofitMode = AutofitMode.NONE;
		}
		return autofitMode;
	}

	// Subclass hooks: reveal(EditPart) uses these two as its axis flags, while revealCentering
	// queries the two centering hooks for each part.
	protected boolean isEnableHorizontalReveal() {
		return true;
	}

	protected boolean isEnableVerticalReveal() {
		return true;
	}

	protected boolean isEnableVerticalCenteringReveal(EditPart part) {
		return true;
	}

	protected boolean isEnableHorizontalCenteringReveal(EditPart part) {
		return true;
	}

	public final MFGraphEditor getGraphEditor() {
		return graphEditor;
	}

	@Override
	public void setContents(EditPart editpart) {
		// Captured before the super call so that, on failure, the old tree can be scanned for
		// parts still holding registered figures.
		EditPart oldContent = getContents();
		// We reveal the highlight selection before to set the new contents
		revealCurrentHighlightSelection();
		try {
			super.setContents(editpart);
		} catch (Throwable t) {

			// A failed content swap is logged as a warning and not rethrown; an error is logged in
			// addition only when the scan below finds leftover parts.
			Logs.logWarning(
					t, t.getLocalizedMessage(),
					MFUIPlugin.getDefault().getBundle());

			// A set, so a part reached twice is listed once in the error message.
			Collection<EditPart> wrongEditParts = Sets.newHashSet();
			testFC(oldContent, wrongEditParts);
			if (wrongEditParts.isEmpty()) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			for (EditPart wrongEditPart : wrongEditParts) {
				sb.append(wrongEditPart + "\n");
			}
			Logs.logError(
					t, "VisualPartMap contains figures of: " + sb.toString(),
					MFUIPlugin.getDefault().getBundle());
		}
	}

	// Walks the tree depth-first and collects every non-root graphical part that has no parent but
	// whose figure is still a key of the visual part map. Because each call has its own try, an
	// exception is logged and ends only that subtree's walk; siblings are still visited and
	// earlier finds are kept.
	private void testFC(EditPart editpart, Collection<EditPart> wrongEditParts) {
		try {

			if (editpart == null)
				return;

			if (editpart instanceof GraphicalEditPart) {
				IFigure fig = ((GraphicalEditPart) editpart).getFigure();
				if (fig != null && !(editpart instanceof RootEditPart) && editpart.getParent() == null && getVisualPartMap().containsKey(fig)) {
					wrongEditParts.add(editpart);
				}

			}

			List<?> children = editpart.getChildren();
			if (children == null || children.isEmpty())
				return;

			for (Object child : children) {
				if (child instanceof EditPart) {
					testFC((EditPart) child, wrongEditParts);
				}
			}

		} catch (Throwable t) {
			Logs.logError(
					t, null, MFUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public final void setEditDomain(EditDomain domain) {
		// With a real domain, failures propagate; when the domain is null, any throwable from the
		// super call or from dispatcher installation is swallowed.
		if (domain != null) {
			doSetEditDomain(domain);
		} else {
			try {
				doSetEditDomain(domain);
			} catch (Throwable t) {
			}
		}
	}

	// Event dispatcher installed on the lightweight system; it is replaced on every setEditDomain
	// call and returned by getEventDispatcher.
	private DomainEventDispatcher myEventDispatcher;

	private void doSetEditDomain(EditDomain domain) {
		// The super call runs first, so the domain is already set on the viewer when the new
		// dispatcher is built with it and installed.
		super.setEditDomain(domain);
		getLightweightSystem().setEventDispatcher(
				myEventDispatcher = new MFDomainEventDispatcher(domain, this));
	}

	protected DomainEventDispatcher getEventDispatcher() {
		return myEventDispatcher;
	}

	// Clears autofit listeners, disposes the context menu, empties and drops the highlight list,
	// and releases the root figure and editor references. After this, fHighlightHandles is null
	// and getGraphEditor returns null.
	public void dispose() {

		autofitModeChangedListeners.clear();

		// Any non-null context menu must be an MFContextMenuProvider, or this cast throws
		// ClassCastException.
		MFContextMenuProvider contextMenuProvider = (MFContextMenuProvider) getContextMenu();
		if (contextMenuProvider != null) {
			contextMenuProvider.dispose();
			setContextMenu(null);
		}

		if (fHighlightHandles != null)
			fHighlightHandles.clear();
		fHighlightHandles = null;

		rootFigure = null;
		graphEditor = null;

	}

	public MFFigureCanvas getFigureCanvas() {
		// Null until createControl has set the canvas as the control.
		return (MFFigureCanvas) getControl();
	}

	public final Viewport getViewport() {
		return getFigureCanvas() != null ? getFigureCanvas().getViewport()
				: null;
	}

	// Returns the viewport and the part's region in the coordinates of the viewport's client area,
	// or null when there is no canvas or the figure's bounds are empty. The part must be
	// graphical, or the cast below throws. A connection yields a copy of its point list, and any
	// other figure a copy of its bounds, so translating the region never moves the figure itself.
	private Pair<Viewport, Translatable> getRevealInfo(EditPart part) {

		if (getFigureCanvas() == null)
			return null;

		// Each ancestor offering an ExposeHelper is asked to expose the part before its geometry
		// is measured.
		EditPart current = part.getParent();
		while (current != null) {
			ExposeHelper helper = current.getAdapter(ExposeHelper.class);
			if (helper != null) {
				helper.exposeDescendant(part);
			}
			current = current.getParent();
		}
		// Moves accessibility focus to the part when it supplies an AccessibleEditPart.
		AccessibleEditPart acc = part.getAdapter(AccessibleEditPart.class);
		if (acc != null) {
			getControl().getAccessible().setFocus(acc.getAccessibleID());
		}
		Viewport port = getViewport();
		IFigure target = ((GraphicalEditPart) part).getFigure();
		Translatable exposeRegion = null;
		if (target instanceof PolylineConnection) {
			PolylineConnection connectionFigure = ((PolylineConnection) target);
			PointList pointList = new PointList();
			pointList.addAll(connectionFigure.getPoints());
			exposeRegion = pointList;
		} else {
			exposeRegion = target.getBounds().getCopy();
			if (((Rectangle) exposeRegion).isEmpty()) {
				return null;
			}
		}

		// Translates through each ancestor up to, but not including, the viewport, giving the same
		// space as port.getClientArea(), whose x,y is the current view location.
		IFigure parent = target.getParent();
		while (parent != null && parent != port) {
			parent.translateToParent(exposeRegion);
			parent = parent.getParent();
		}

		// Only rectangles are padded here; createRectangle pads again when reveal code converts
		// the region.
		if (exposeRegion instanceof Rectangle) {
			((Rectangle) exposeRegion).expand(getWorkAreaInsets());
		}

		return new Pair<Viewport, Translatable>(
				port, exposeRegion);
	}

	@Override
	public final void reveal(EditPart part) {
		reveal(part, isEnableHorizontalReveal(), isEnableVerticalReveal());
	}

	// Scrolls as little as possible to bring the padded region into view. There is no scroll when
	// the region is smaller than the client area on both axes and already lies wholly inside it,
	// or when both axes are enabled and the region merely overlaps the client area. An axis turned
	// off by its flag is still adjusted when the region fits on that axis.
	protected final void reveal(EditPart part, boolean horizontal, boolean vertical) {

		if (part == null)
			return;

		Pair<Viewport, Translatable> info = getRevealInfo(part);

		if (info == null) {
			return;
		}

		Viewport port = info.first;
		Translatable exposeRegion = info.second;

		Rectangle exposeRegionRect = createRectangle(exposeRegion);
		Rectangle clientArea = port.getClientArea().getCopy();
		Dimension viewportSize = clientArea.getSize();

		boolean hTest = clientArea.width > exposeRegionRect.width;
		boolean vTest = clientArea.height > exposeRegionRect.height;
		boolean b1 = hTest && vTest;

		if (b1 && contains(clientArea, exposeRegion)) {
			return;
		}

		if (horizontal && vertical && intersects(clientArea, exposeRegion)) {
			return;
		}

		// bottomRight is the view location at which the region's bottom-right corner would touch
		// the viewport's bottom-right corner.
		Point topLeft = exposeRegionRect.getTopLeft();
		Point bottomRight = exposeRegionRect.getBottomRight().translate(viewportSize.getNegated());

		Point viewLocation = port.getViewLocation().getCopy();
		Point finalLocation = viewLocation.getCopy();

		if (horizontal || hTest) {
			// A region wider than the viewport keeps the view inside it. A region that fits is
			// clamped between its two edges: padded x 500..600, viewport width 300, view x 0 gives
			// topLeft.x 500 and bottomRight.x 300, so x = min(500, max(300, 0)) = 300 and the
			// right edge lands at the viewport's right edge.
			if (viewportSize.width < exposeRegionRect.width) {
				finalLocation.x = Math
						.min(bottomRight.x, Math.max(topLeft.x, viewLocation.x));
			} else {
				finalLocation.x = Math
						.min(topLeft.x, Math.max(bottomRight.x, viewLocation.x));
			}
		}

		if (vertical || vTest) {
			if (viewportSize.height < exposeRegionRect.height) {
				finalLocation.y = Math
						.min(bottomRight.y, Math.max(topLeft.y, viewLocation.y));
			} else {
				finalLocation.y = Math
						.min(topLeft.y, Math.max(bottomRight.y, viewLocation.y));
			}
		}

		scrollToFigureCanvas(finalLocation.x, finalLocation.y);

	}

	// Always scrolls, even when the part is already visible, unlike reveal.
	public void revealCentering(EditPart part) {
		revealCentering(part, false);
	}

	// Puts the padded region's centre (or its top-left corner when the flag is set) at the
	// viewport centre on each axis the centering hooks allow; any other axis keeps its current
	// offset. With centre x 800 and viewport width 400, the new x is 600.
	private void revealCentering(EditPart part, boolean topLeftFlag) {

		if (part == null)
			return;

		Pair<Viewport, Translatable> info = getRevealInfo(part);

		if (info == null) {
			return;
		}

		boolean isEnableHorizontalCenteringReveal = isEnableHorizontalCenteringReveal(part);
		boolean isEnableVerticalCenteringReveal = isEnableVerticalCenteringReveal(part);

		Viewport port = info.first;
		Rectangle exposeRegionRect = createRectangle(info.second);
		Dimension viewportSize = port.getClientArea().getSize();
		Point center = (topLeftFlag) ? exposeRegionRect.getTopLeft() : exposeRegionRect.getCenter();
		Point viewLocation = port.getViewLocation().getCopy();
		Point finalLocation = viewLocation.getCopy();

		if (isEnableHorizontalCenteringReveal) {
			finalLocation.x = center.x - (viewportSize.width / 2);
		}

		if (isEnableVerticalCenteringReveal) {
			finalLocation.y = center.y - (viewportSize.height / 2);
		}

		scrollToFigureCanvas(finalLocation.x, finalLocation.y);
	}


	public void revealCenteringCurrentSelection() {
		revealCenteringCurrentSelection(false);
	}

	// Unions the regions of all selected parts and centres the view on the union. A direct child
	// of the root edit part is skipped unless it is a DefaultGraphicalConnectionEditPart. Every
	// selected element is cast to EditPart.
	private void revealCenteringCurrentSelection(boolean topLeftFlag) {

		ISelection selection = getSelection();
		if (selection instanceof IStructuredSelection == false || selection.isEmpty())
			return;

		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		@SuppressWarnings("unchecked")
		List<EditPart> selectedObjects = structuredSelection.toList();

		Iterator<?> iterator = null;

		Viewport port = null;
		Translatable exposeRegion = null;
		iterator = selectedObjects.iterator();
		while (iterator.hasNext()) {
			EditPart editPart = (EditPart) iterator.next();
			if (editPart.getParent() == getRootEditPart()) {
				if (!(editPart instanceof DefaultGraphicalConnectionEditPart)) {
					continue;
				}
			}
			Pair<Viewport, Translatable> info = getRevealInfo(editPart);
			if (info == null) {
				// Returns rather than continues, so one selected part without reveal info cancels
				// the whole scroll.
				return;
			}
			if (port == null) {
				port = info.first;
			}
			if (exposeRegion == null) {
				exposeRegion = info.second;
			} else {
				if (info.second != null) {
					exposeRegion = union(exposeRegion, info.second);
				}
			}
		}

		if (port == null || exposeRegion == null)
			return;

		Dimension viewportSize = port.getClientArea().getSize();

		Rectangle exposeRegionRect = createRectangle(exposeRegion);
		Point center = (topLeftFlag) ? exposeRegionRect.getTopLeft() : exposeRegionRect.getCenter();

		scrollToFigureCanvas(center.x - (viewportSize.width / 2), center.y - (viewportSize.height / 2));
	}

	// Validates the viewport first so the zoom and scroll apply to the current layout. Text and
	// Double zoom values are applied, and any other type leaves the zoom unchanged. Scrolling
	// happens only when both coordinates are present.
	public void reveal(MFMultiEditor.ClientAreaGraphInfo info) {
		if (info == null)
			return;
		getViewport().validate();
		ZoomManager zoomManager = getZoomManager();
		if (info.zoom instanceof String) {
			zoomManager.setZoomAsText((String) info.zoom);
		} else if (info.zoom instanceof Double) {
			zoomManager.setZoom((Double) info.zoom);
		}
		if (info.x == null || info.y == null)
			return;
		scrollToFigureCanvas(info.x, info.y);
	}

	// Captures the scroll position (client area origin) and the zoom, using 0,0 when there is no
	// viewport; the root edit part must be a ScalableFreeformRootEditPart.
	public final MFMultiEditor.ClientAreaGraphInfo createClientAreaGraphInfo() {
		int x = 0;
		int y = 0;
		double zoom = ((ScalableFreeformRootEditPart) getRootEditPart()).getZoomManager().getZoom();
		if (getViewport() != null) {
			Rectangle clientArea = getViewport().getClientArea();
			if (clientArea != null) {
				x = clientArea.x;
				y = clientArea.y;
			}
		}
		return new MFMultiEditor.ClientAreaGraphInfo(x, y, zoom);
	}

	// Throws NullPointerException if called before createControl, since there is no canvas yet.
	private void scrollToFigureCanvas(int x, int y) {
		getFigureCanvas().scrollTo(x, y);
	}

	// Moves by dx scroll-bar increments, subtracting them, so a positive dx moves left: value 200,
	// increment 10, dx 3 gives 170. Nothing happens when the bar is absent, disposed, disabled or
	// hidden.
	public void scrollHorizontal(int dx) {

		ScrollBar hBar = getFigureCanvas().getHorizontalBar();
		if (hBar == null || hBar.isDisposed() || !hBar.isEnabled())
			return;
		if (!getFigureCanvas().isHorizontalBarVisible())
			return;

		int x = getViewport().getHorizontalRangeModel().getValue() - hBar.getIncrement() * dx;
		getFigureCanvas().scrollToX(x);
	}

	public final List<String> getBookmarkLayerIds() {
		// The root edit part must be an MFScalableFreeformRootEditPart, or this cast throws.
		MFScalableFreeformRootEditPart scalableFreeformRootEditPart = (MFScalableFreeformRootEditPart) getRootEditPart();
		return scalableFreeformRootEditPart.getBookmarkLayerIds();
	}

	public final AbstractMFBookmarkLayer getMFGenericBookmarkLayer(String layerId) {
		// An id missing from getBookmarkLayerIds fails the assertion instead of returning null.
		Assert.isTrue(getBookmarkLayerIds().contains(layerId), "Invalid layer id '" + layerId + "'.");
		LayerManager layerManager = LayerManager.Helper.find(getRootEditPart());
		return (AbstractMFBookmarkLayer) layerManager.getLayer(layerId);
	}

	// Filters getBookmarkLayers by type, keeping the id order; the result is an empty list when no
	// layer matches.
	public final List<MFWarningLayer> getWarningLayers() {
		List<MFWarningLayer> layers = new ArrayList<MFWarningLayer>();
		for (AbstractMFBookmarkLayer layer : getBookmarkLayers()) {
			if (layer instanceof MFWarningLayer) {
				layers.add((MFWarningLayer) layer);
			}
		}
		return layers;
	}

	public final List<MFDebugLocationLayer> getBreakpointLayers() {
		List<MFDebugLocationLayer> layers = new ArrayList<MFDebugLocationLayer>();
		for (AbstractMFBookmarkLayer layer : getBookmarkLayers()) {
			if (layer instanceof MFDebugLocationLayer) {
				layers.add((MFDebugLocationLayer) layer);
			}
		}
		return layers;
	}

	public final List<AbstractMFCustomBookmarkLayer> getCustomBookmarkLayers() {
		List<AbstractMFCustomBookmarkLayer> layers = new ArrayList<AbstractMFCustomBookmarkLayer>();
		for (AbstractMFBookmarkLayer layer : getBookmarkLayers()) {
			if (layer instanceof AbstractMFCustomBookmarkLayer) {
				layers.add((AbstractMFCustomBookmarkLayer) layer);
			}
		}
		return layers;
	}

	// Ids with no registered layer are skipped; every layer that is found must be an
	// AbstractMFBookmarkLayer, or the cast throws.
	public final List<AbstractMFBookmarkLayer> getBookmarkLayers() {
		LayerManager layerManager = LayerManager.Helper.find(getRootEditPart());
		List<AbstractMFBookmarkLayer> layers = new ArrayList<AbstractMFBookmarkLayer>();
		for (String layerId : getBookmarkLayerIds()) {
			IFigure layer = layerManager.getLayer(layerId);
			if (layer == null) {
				continue;
			}
			layers.add((AbstractMFBookmarkLayer) layer);
		}
		return layers;
	}


	@Override
	public final Control createControl(Composite parent) {
		// On any range change of either scroll axis, revalidates only the bookmark layers that
		// have children; errors are logged, so a scroll never propagates an exception.
		PropertyChangeListener canvasViewPortListener = new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				try {
					List<AbstractMFBookmarkLayer> bookmarkLayers = getBookmarkLayers();
					for (AbstractMFBookmarkLayer bookmarkLayer : bookmarkLayers) {
						if (bookmarkLayer.hasNoEmptyChildren()) {
							bookmarkLayer.invalidateTree();
							bookmarkLayer.validate();
						}
					}
				} catch (Throwable t) {
					Logs.logError(t, MFUIPlugin.getDefault().getBundle());
				}
			}

		};
		MFFigureCanvas canvas = new MFFigureCanvas(
				parent, getLightweightSystem()) {
			@Override
			public String toString() {
				return super.toString() + ".FigureCanvas";
			}

			// Set after the first successful setViewport; before that, no old viewport holds the
			// listener, so there is nothing to remove.
			private boolean listenerAdded = false;

			// While true, nested setViewport calls return at once. It is raised only once a
			// listener exists and always cleared in finally.
			private boolean lock = false;

			@Override
			public void setViewport(Viewport vp) {
				if (lock) {
					return;
				}
				try {
					if (listenerAdded) {
						lock = true;
						Viewport oldVp = getViewport();
						oldVp.getHorizontalRangeModel().removePropertyChangeListener(canvasViewPortListener);
						oldVp.getVerticalRangeModel().removePropertyChangeListener(canvasViewPortListener);
					}
					// The super call replaces the viewport before the listener is attached to the
					// new viewport's two range models.
					super.setViewport(vp);

					RangeModel horiztonalRangeModel = vp.getHorizontalRangeModel();
					horiztonalRangeModel.addPropertyChangeListener(canvasViewPortListener);

					RangeModel verticalRangeModel = vp.getVerticalRangeModel();
					verticalRangeModel.addPropertyChangeListener(canvasViewPortListener);

					listenerAdded = true;
				} catch (Throwable t) {
					Logs.logError(t, MFUIPlugin.getDefault().getBundle());
				} finally {
					lock = false;
				}

			}
		};
		// The canvas must be the control before installRootFigure runs, because that method reads
		// it through getFigureCanvas.
		canvas.setGraphicalViewer(this);
		super.setControl(canvas);
		installRootFigure();
		return canvas;
	}

	// A Viewport root replaces the canvas viewport, while any other figure becomes the canvas
	// contents; the autofitting manager is then installed on whatever viewport results. Called
	// from both createControl and setRootFigure, and it does nothing until a canvas exists.
	private void installRootFigure() {
		if (getFigureCanvas() == null) {
			return;
		}
		if (rootFigure instanceof Viewport) {
			getFigureCanvas().setViewport((Viewport) rootFigure);
		} else {
			getFigureCanvas().setContents(rootFigure);
		}
		Viewport viewport = getFigureCanvas().getViewport();
		autofittingManager.install(viewport, this);
	}

	@Override
	protected void setRootFigure(IFigure figure) {
		// Stored before installRootFigure so that method places the new figure.
		rootFigure = figure;
		super.setRootFigure(figure);
		installRootFigure();
	}

	// Hit-tests with a probe window of 1/zoom pixels around pt, so zooming out widens the
	// tolerance. At zoom 0.25, dxHalf is 2, and points within ±2 of pt are probed; at zoom above
	// 0.5, dxHalf is 0, only pt itself is probed and the grid pass is empty. Unless a probe stops
	// the search, figure holds the last probe's result, which is then mapped to the nearest edit
	// part.
	@Override
	public EditPart findObjectAtExcluding(Point pt, Collection exclude,
			EditPartViewer.Conditional condition) {

		RootEditPart rootEditPart = getRootEditPart();
		double zoomInv = 1.0;
		if (rootEditPart instanceof ScalableFreeformRootEditPart) {
			ZoomManager zoomManager = ((ScalableFreeformRootEditPart) rootEditPart).getZoomManager();
			double zoom = zoomManager.getZoom();
			zoomInv = 1.0 / zoom;
		}
		final IFigure rootFigure = getLightweightSystem().getRootFigure();
		IFigure figure = null;
		EditPart part;
		boolean stop = false;
		// Accepts a figure only when it, or its nearest mapped ancestor, belongs to an edit part
		// passing the condition (any part when the condition is null). Bookmark figures with their
		// find method disabled are rejected outright, and ExclusionSearch prunes the excluded
		// figures.
		class ConditionalTreeSearch extends ExclusionSearch {

			ConditionalTreeSearch(Collection<?> coll) {
				super(coll);
			}

			@Override
			public boolean accept(IFigure figure) {
				if (figure instanceof AbstractMFBookmarkLayer.AbstractMFBookmarkFigure) {
					if (!((AbstractMFBookmarkLayer.AbstractMFBookmarkFigure) figure).isEnableFindMethod()) {
						return false;
					}
				}
				EditPart editpart = null;
				while (editpart == null && figure != null) {
					editpart = getVisualPartMap().get(figure);
					figure = figure.getParent();
				}
				if (editpart != null && (condition == null
						|| condition.evaluate(editpart))) {
					return true;
				}
				return false;
			}
		}

		double DX = 1.0 * zoomInv;
		double DY = 1.0 * zoomInv;
		int xi = 0, yi = 0;
		int dxHalf = (int) (DX / 2.0);
		int dyHalf = (int) (DY / 2.0);
		int startX = pt.x - dxHalf;
		int endX = pt.x + dxHalf;
		int startY = pt.y - dyHalf;
		int endY = pt.y + dyHalf;
		// Probe the four corners of rings growing outward from the point
		while (!stop && xi <= dxHalf) {
			yi = 0;
			while (!stop && yi <= dyHalf) {
				int y_top = pt.y - yi;
				int y_bottom = pt.y + yi;
				int x_left = pt.x - xi;
				int x_right = pt.x + xi;

				if (!stop) {
					figure = rootFigure.findFigureAt(x_left, y_top, new ConditionalTreeSearch(exclude));
					// A connection hit ends the search unless it is a BranchableConnection; a
					// branchable one lets probing continue to look for something else under the
					// point.
					if (figure instanceof PolylineConnection) {
						stop = !(figure instanceof BranchableConnection);
					}
				}
				if (!stop) {
					figure = rootFigure.findFigureAt(x_right, y_top, new ConditionalTreeSearch(exclude));
					if (figure instanceof PolylineConnection) {
						stop = !(figure instanceof BranchableConnection);
					}
				}
				if (!stop) {
					figure = rootFigure.findFigureAt(x_left, y_bottom, new ConditionalTreeSearch(exclude));
					if (figure instanceof PolylineConnection) {
						stop = !(figure instanceof BranchableConnection);
					}
				}
				if (!stop) {
					figure = rootFigure.findFigureAt(x_right, y_bottom, new ConditionalTreeSearch(exclude));
					if (figure instanceof PolylineConnection) {
						stop = !(figure instanceof BranchableConnection);
					}
				}
				yi++;
			}
			xi++;
		}
		// Second pass over the window at a step of 2 pixels, skipped once a probe has stopped the
		// search.
		for (int x = startX; x < endX; x += 2) {
			for (int y = startY; y < endY; y += 2) {
				if (stop) {
					break;
				}
				figure = rootFigure.findFigureAt(x, y, new ConditionalTreeSearch(exclude));
				if (figure instanceof PolylineConnection) {
					stop = !(figure instanceof BranchableConnection);
				}
			}
			if (stop) {
				break;
			}
		}
		part = null;
		// Climbs from the hit figure to the first ancestor registered in the visual part map.
		while (part == null && figure != null) {
			part = (EditPart) getVisualPartMap().get(figure);
			figure = figure.getParent();
		}
		// With no hit, or no mapped ancestor, the contents part is returned, never null.
		if (part == null)
			return getContents();
		return part;
	}

	public final String getAerialViewLayer() {
		return aerialViewLayer;
	}

	public final Point getCursorLocation() {
		// Finds the part under the cursor and returns the cursor position relative to it.
		return getCursorLocation(this, null);
	}

	// Drops each MFMoveHandle whose owner's IMFElement model no longer has a root element,
	// removing it from its layer and, through the iterator, from the list without a
	// ConcurrentModificationException. HighlightHandles are left alone.
	public void checkHighlights() {

		if (fHighlightHandles == null || fHighlightHandles.isEmpty())
			return;

		for (Iterator<AbstractHandle> i = fHighlightHandles.iterator(); i.hasNext();) {
			AbstractHandle h = i.next();
			if (h instanceof MFMoveHandle) {
				GraphicalEditPart owner = ((MFMoveHandle) h).getOwner();
				if (owner != null && (owner.getModel() instanceof IMFElement)) {
					IMFRootElement rootElement = ((IMFElement) owner.getModel()).getRootElement();
					if (rootElement == null) {
						IFigure p = h.getParent();
						if (p != null) {
							p.remove(h);
						}
						(i).remove();
					}
				}
			}
		}

	}

	public void hideHighlightSelection() {
		removeHighlightSelectionHandles();
	}

	// After the figures are detached, the list itself becomes null; showHighlightSelection
	// allocates a new one.
	protected void removeHighlightSelectionHandles() {

		if (fHighlightHandles == null)
			return;

		for (AbstractHandle h : fHighlightHandles) {
			if (h != null) {
				IFigure p = h.getParent();
				if (p != null) {
					p.remove(h);
				}
			}
		}
		fHighlightHandles = null;
	}

	// Resolves each handle's owner again through the registry by model, so the result holds the
	// part currently registered for that model; owners whose model is no longer registered are
	// left out.
	public final List<EditPart> getCurrentHighlightedEditParts() {

		List<EditPart> res = new ArrayList<EditPart>();

		if (fHighlightHandles == null || fHighlightHandles.isEmpty())
			return res;

		for (AbstractHandle h : fHighlightHandles) {

			if (h instanceof MFMoveHandle) {
				EditPart editPart = ((MFMoveHandle) h).getOwner();
				if (editPart == null) {
					continue;
				}
				editPart = (EditPart) getEditPartRegistry().get(editPart.getModel());
				if (editPart != null) {
					res.add(editPart);
				}
			} else if (h instanceof HighlightHandle) {
				EditPart editPart = ((HighlightHandle) h).getOwner();
				if (editPart == null) {
					continue;
				}
				editPart = (EditPart) getEditPartRegistry().get(editPart.getModel());
				if (editPart != null) {
					res.add(editPart);
				}

			}
		}

		return res;
	}

	// Recreates handles for the parts highlighted now; through showHighlightSelection this may
	// also scroll.
	public void revealCurrentHighlightSelection() {
		List<EditPart> list = getCurrentHighlightedEditParts();
		showHighlightSelection(list);
	}


	private IFigure getHighlightLayer(EditPart fEditPart) {
		// Returns null when the layer manager has no layer with this id, and the caller then skips
		// the part.
		LayerManager layerManager = LayerManager.Helper.find(fEditPart);
		return layerManager.getLayer("Highlight Layer");
	}

	// A non-graphical part yields null. Otherwise exactly one handle is created: a HighlightHandle
	// for a figure that draws its own border, or an MFMoveHandle whose border is the fixed
	// highlight border at any zoom.
	private List<AbstractHandle> createHighlightSelectionHandles(EditPart fEditPart) {

		if ((fEditPart instanceof GraphicalEditPart) == false)
			return null;

		GraphicalEditPart owner = (GraphicalEditPart) fEditPart;
		List<AbstractHandle> handles = new ArrayList<AbstractHandle>();
		IFigure figure = owner.getFigure();
		if (figure instanceof ISelfBordableFigure) {
			handles.add(new HighlightHandle(owner));
		} else {
			handles.add(new MFMoveHandle(owner, new MFMoveHandle.MFMoveHandleBorderProvider() {
				public IMFBorder getMFBorder(Double zoom) {
					return DefaultGraphicalNodeEditPolicy.HIGHLIGHT_BORDER;
				}
			}));
		}
		return handles;

	}

	// Needs fHighlightHandles to be non-null, which showHighlightSelection(Collection) ensures for
	// non-empty input. When there is no highlight layer, the created handles are discarded.
	private void showHighlightSelection(EditPart fEditPart) {
		List<AbstractHandle> subHandles = createHighlightSelectionHandles(fEditPart);
		if (subHandles == null || subHandles.isEmpty())
			return;
		IFigure layer = getHighlightLayer(fEditPart);
		if (layer == null)
			return;
		for (AbstractHandle subHandle : subHandles) {
			layer.add(subHandle);
			fHighlightHandles.add(subHandle);
		}

	}

	// Replaces all highlights with handles for the given parts, then centres the view on the union
	// of their regions, skipping direct children of the root. An empty collection leaves the list
	// null and returns at the handle check, so it only clears highlights.
	public void showHighlightSelection(Collection<EditPart> fEditParts) {

		removeHighlightSelectionHandles();

		if (fEditParts == null)
			return;

		if (!fEditParts.isEmpty()) {
			fHighlightHandles = new ArrayList<AbstractHandle>();
		}

		for (EditPart fEditPart : fEditParts) {
			showHighlightSelection(fEditPart);
		}

		if (fHighlightHandles == null || fHighlightHandles.isEmpty())
			return;

		boolean topLeftFlag = false;

		Viewport port = null;
		Translatable exposeRegion = null;
		for (EditPart fEditPart : fEditParts) {
			if (fEditPart != null && fEditPart.getParent() != getRootEditPart()) {
				Pair<Viewport, Translatable> info = getRevealInfo(fEditPart);
				if (info == null) {
					continue;
				}
				if (port == null) {
					port = info.first;
				}
				if (exposeRegion == null) {
					exposeRegion = info.second;
				} else {
					if (info.second != null) {
						exposeRegion = union(exposeRegion, info.second);
					}
				}
			}
		}

		if (port == null || exposeRegion == null) {
			return;
		}
		Rectangle clientArea = port.getClientArea();
		Dimension viewportSize = clientArea.getSize();

		Rectangle exposeRegionRect = createRectangle(exposeRegion);
		Point center = (topLeftFlag) ? exposeRegionRect.getTopLeft() : exposeRegionRect.getCenter();

		// No scroll when the union fits and is fully visible, or when it does not fit but is
		// partly visible. Client area 800x600 with a visible 200x100 region: no scroll; a partly
		// visible 1000x100 region: no scroll either.
		boolean b1 = clientArea.width > exposeRegionRect.width && clientArea.height > exposeRegionRect.height;

		if (b1 && contains(clientArea, exposeRegion)) {
			return;
		}

		if (!b1 && intersects(clientArea, exposeRegion)) {
			return;
		}

		scrollToFigureCanvas(center.x - (viewportSize.width / 2), center.y - (viewportSize.height / 2));
	}

	// Null arguments and any failure in the editor's refresh strategy are logged, not thrown, so
	// callers never see an exception from this method.
	final void updateConstraint(Rectangle rect, GraphicalEditPart graphicalNodeEditPart, final GraphicalEditPart parentGraphicalEditPart) {
		try {
			Preconditions.checkNotNull(rect);
			Preconditions.checkNotNull(graphicalNodeEditPart);
			Preconditions.checkNotNull(parentGraphicalEditPart);
			IMFEditorRefreshStrategy refreshStrategy = (IMFEditorRefreshStrategy) getGraphEditor().getRefreshStrategy();
			refreshStrategy.updateConstraint(rect, graphicalNodeEditPart,
					parentGraphicalEditPart);
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}
	}

	/** @return  null se l'oggetto viewer è null */
	public final static Point getCursorLocation(MFScrollingGraphicalViewer viewer, GraphicalEditPart graphicalEditPart) {

		// The cursor is read through Display.getCurrent(), which is null off the UI thread, so
		// this must run on the UI thread.
		if (viewer == null)
			return null;

		Point viewerLocation = new Point(
				viewer.getControl().toControl(Display.getCurrent().getCursorLocation()));

		UnmodifiablePair<Point, GraphicalEditPart> p = toLocation(viewer, graphicalEditPart, viewerLocation);
		return p != null ? p.first : null;
	}

	// Converts a viewer-control point into coordinates relative to the part's client area, finding
	// the part under the point when none is given; it returns null if no graphical part is found
	// there. The caller's Point is modified in place. Example: point 100,50, scroll 200,0, zoom 2
	// gives 150,25; a part client top-left of 40,10 then yields 110,15.
	public final static UnmodifiablePair<Point, GraphicalEditPart> toLocation(MFScrollingGraphicalViewer viewer,
			GraphicalEditPart graphicalEditPart,
			Point viewerLocation) {

		if (viewer == null)
			return null;

		Point location = null;

		if (graphicalEditPart == null) {
			Object obj = viewer.findObjectAt(viewerLocation);
			if (obj instanceof GraphicalEditPart == false) {
				return null;
			}
			graphicalEditPart = (GraphicalEditPart) obj;
		}

		ScalableFreeformRootEditPart rootEditPart = (ScalableFreeformRootEditPart) viewer.getRootEditPart();
		ZoomManager zoomMgr = rootEditPart.getZoomManager();
		Viewport viewPort = zoomMgr.getViewport();

		double zoom = zoomMgr.getZoom();

		Rectangle clientAreaRect = viewPort.getClientArea();
		viewerLocation.x += clientAreaRect.x;
		viewerLocation.y += clientAreaRect.y;

		viewerLocation.x = (int) (viewerLocation.x / zoom);
		viewerLocation.y = (int) (viewerLocation.y / zoom);

		Point parentTopLeft = graphicalEditPart.getFigure().getClientArea().getTopLeft();

		Dimension diff = viewerLocation.getDifference(parentTopLeft);

		location = new Point(diff.width, diff.height);

		// Workaround per far si che il punto d'inserimento a livello root coincida
		// con cursore
		if (graphicalEditPart.getParent() instanceof MFScalableFreeformRootEditPart) {
			// Finds the smallest top-left corner among the root's children, or among the children
			// of its only child. Only a negative minimum shifts the location: a minimum x of -30
			// subtracts 30, while no children leave both corners at 0.
			int topLeftCornerX = Integer.MAX_VALUE;
			int topLeftCornerY = Integer.MAX_VALUE;
			List<?> rootEditPartChildren = (List<?>) rootEditPart.getChildren();
			if (rootEditPartChildren != null && rootEditPartChildren.size() == 1 && rootEditPartChildren.get(0) instanceof EditPart) {
				rootEditPartChildren = ((EditPart) rootEditPartChildren.get(0)).getChildren();
			}
			if (rootEditPartChildren != null && !rootEditPartChildren.isEmpty()) {
				for (Object child : rootEditPartChildren) {
					if (child instanceof GraphicalEditPart) {
						IFigure fig = ((GraphicalEditPart) child).getFigure();
						if (fig != null && fig.getClientArea() != null) {
							Point p = fig.getClientArea().getTopLeft();
							try {
								topLeftCornerX = Math.min(topLeftCornerX, p.x);
							} catch (NumberFormatException nfe) {
								// do nothing
							}
							try {
								topLeftCornerY = Math.min(topLeftCornerY, p.y);
							} catch (NumberFormatException nfe) {
								// do nothing
							}
						}
					}
				}
			}
			if (topLeftCornerX == Integer.MAX_VALUE) {
				topLeftCornerX = 0;
			}
			if (topLeftCornerY == Integer.MAX_VALUE) {
				topLeftCornerY = 0;
			}
			location.x = location.x + Math.min(topLeftCornerX, 0);
			location.y = location.y + Math.min(topLeftCornerY, 0);
		}

		return new UnmodifiablePair<Point, GraphicalEditPart>(location, graphicalEditPart);
	}

	// Returns a padded copy, using the bounding box of a point list; any other Translatable yields
	// null. With insets 25, 10,10,50,20 becomes -15,-15,100,70.
	private Rectangle createRectangle(Translatable t) {
		if (t instanceof Rectangle) {
			return new Rectangle((Rectangle) t).expand(getWorkAreaInsets());
		} else if (t instanceof PointList) {
			return new Rectangle(((PointList) t).getBounds()).expand(getWorkAreaInsets());
		}
		return null;
	}


	// Cached after the first call; a null from createWorkAreaInsets falls back to zero insets.
	private final Insets getWorkAreaInsets() {
		if (workAreaInsets == null) {
			workAreaInsets = createWorkAreaInsets();
		}
		if (workAreaInsets == null) {
			workAreaInsets = new Insets(0);
		}
		return workAreaInsets;
	}

	// Default padding of 25 on every side; subclasses may override it.
	protected Insets createWorkAreaInsets() {
		return new Insets(25);
	}

	// A rectangle must lie wholly inside the client area; a point list needs every point inside,
	// and an empty list counts as not contained.
	private static boolean contains(Rectangle clientArea, Translatable t) {
		if (clientArea == null) {
			return false;
		}
		if (t instanceof Rectangle) {
			return clientArea.contains((Rectangle) t);
		} else if (t instanceof PointList) {
			PointList pointList = (PointList) t;
			if (pointList == null || pointList.size() == 0) {
				return false;
			}
			for (int i = 0; i < pointList.size(); i++) {
				if (!clientArea.contains(pointList.getPoint(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// Both inputs pass through createRectangle, so each is padded again and the result is always a
	// Rectangle; in a chain of unions, earlier regions are padded once per later call.
	private Translatable union(Translatable tr1, Translatable tr2) {
		if (tr1 == null || tr2 == null) {
			return null;
		}
		Rectangle r1 = createRectangle(tr1);
		Rectangle r2 = createRectangle(tr2);
		return r1.union(r2);
	}

	// A point list is tested through PointList.intersects, and a null client area or any other
	// type gives false.
	private static boolean intersects(Rectangle clientArea, Translatable t) {
		if (clientArea == null) {
			return false;
		}
		if (t instanceof Rectangle) {
			return clientArea.intersects((Rectangle) t);
		} else if (t instanceof PointList) {
			PointList pointList = (PointList) t;
			return pointList.intersects(clientArea);
		}
		return false;
	}

	// Post-selection listeners are registered as ordinary selection listeners, so they fire on
	// every selection change with no delay.
	public final void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		addSelectionChangedListener(listener);
	}

	public final void removePostSelectionChangedListener(ISelectionChangedListener listener) {
		removeSelectionChangedListener(listener);
	}

	// Does nothing by default.
	public void notifyButtonDown(int which, Point p) {
	}

	// addAutofitModeChangedListener ignores null and duplicate listeners, so each listener is
	// notified once.
	private final List<IAutofitModeChangedListener> autofitModeChangedListeners = new ArrayList<MFScrollingGraphicalViewer.IAutofitModeChangedListener>();

	public final void addAutofitModeChangedListener(IAutofitModeChangedListener listener) {
		if (autofitModeChangedListeners == null || listener == null || autofitModeChangedListeners.contains(listener)) {
			return;
		}
		autofitModeChangedListeners.add(listener);
	}

	public final void removeAutofitModeChangedListener(IAutofitModeChangedListener listener) {
		if (autofitModeChangedListeners == null || listener == null || !autofitModeChangedListeners.contains(listener)) {
			return;
		}
		autofitModeChangedListeners.remove(listener);
	}

	protected final void notifyAutofitModeChanged() {
		// Iterates over a copy so listeners may add or remove listeners while being notified; one
		// listener's failure is logged and the rest are still called.
		for (IAutofitModeChangedListener listener : Lists.newArrayList(autofitModeChangedListeners)) {
			try {
				listener.autofitModeChanged();
			} catch (Throwable t) {
				Logs.logError(t, MFUIPlugin.getDefault().getBundle());
			}

		}
	}

}
