/*
 * Root figure of a BPM project diagram: it holds a vertical flow content pane for child figures
 * and owns six bookmark tab bars, three for pools and three for lanes. The bookmark layer asks it
 * for one bookmark figure per bar, then reinitBookmarkFigure gathers the pools and lanes of the
 * current selection, groups tab models into bars that fit the viewport, and refreshes each bar.
 * relocateBookmarkFigure then places the bar that owns a given bookmark figure. A shared tabs
 * collector lets getOutsiderDirectEditAbsoluteLocation find a tab's on-screen position for direct
 * editing.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkButton;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.IMFEditingStateListener;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.StructuredSelection;

public class BPMProjectFigure extends AbstractBPMRootFigure implements AbstractMFBookmarkLayer.IMFBookmarkFigureManager, AbstractMFBookmarkLayer.IMFBookmarkRootFigureManager {

	/**
	 * Base added to each bar's index in getBookmarkIndex.
	 */
	private static final int ROOT_BOOKMARK_INDEX = 0;

	// tabs bars
	public static final int OTHER_BOOKMARKS_INDEX = 100;
	/**
	 * Both arrays are filled by the static block below, which runs after these declarations, so
	 * they hold ids such as POOL_TABS_BAR_0 before the map is built.
	 */
	private static final String[] POOL_TABS_BAR_IDS = new String[3];
	private static final String[] LANE_TABS_BAR_IDS = new String[3];

	/**
	 * Pool and lane ids map to the same values 0 to 2, so POOL_TABS_BAR_1 and LANE_TABS_BAR_1 both
	 * give index 1.
	 */
	private static final Map<String, Integer> TAB_ID_2_BOOKMARK_INDEX;
	static {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0 ; i < POOL_TABS_BAR_IDS.length; i++) {
			// The assignment inside put stores the id in the array and uses it as the map key in
			// one step.
			map.put(POOL_TABS_BAR_IDS[i] = "POOL_TABS_BAR_" + i, i);
		}
		for (int i = 0 ; i < LANE_TABS_BAR_IDS.length; i++) {
			map.put(LANE_TABS_BAR_IDS[i] = "LANE_TABS_BAR_" + i, i);
		}
		TAB_ID_2_BOOKMARK_INDEX = Collections.unmodifiableMap(map);
	}

	/**
	 * Public and mutable; reinitBookmarkFigure reads it as the multi-line flag for both pool and
	 * lane grouping.
	 */
	public static boolean ENABLE_MULTILINE_TABS_BAR = true;

	// tabs
	private final BPMProjectTabsBar.TabsCollector tabsCollector = new BPMProjectTabsBar.TabsCollector();
	
	private IFigure contentPane;

	private final Map<String, BPMProjectTabsBar> allTabsBar;
	
	public BPMProjectFigure() {
		// init tabs bars
		final Map<String, BPMProjectTabsBar> allTabsBarTemp = new HashMap<String, BPMProjectTabsBar>();
		for (int i = 0 ; i < POOL_TABS_BAR_IDS.length; i++) {
			final String tabId = POOL_TABS_BAR_IDS[i];
			// Each pool bar is offset by (55*i, 25*i), so bar 2 sits at (110, 50); lane bars below
			// use (25*i, 10*i), so lane bar 2 sits at (50, 20).
			allTabsBarTemp.put(tabId, PoolBookmarkTab.PoolTabsBarType.INSTANCE.createTabsBar(tabId, this, new Point(55 * i, 25 * i)));
		}

		for (int i = 0 ; i < LANE_TABS_BAR_IDS.length; i++) {
			final String tabId = LANE_TABS_BAR_IDS[i];
			allTabsBarTemp.put(tabId, LaneBookmarkTab.LaneTabsBarType.INSTANCE.createTabsBar(tabId, this, new Point(25 * i, 10 * i)));
		}
		// The bar map is fixed after construction; getTabsBarList and relocateBookmarkFigure rely
		// on all six ids being present.
		allTabsBar = Collections.unmodifiableMap(allTabsBarTemp);

		contentPane = new Figure();
		// FlowLayout(false) stacks children vertically; stretching the minor axis makes them fill
		// the pane's width, with 30 pixels between them.
		FlowLayout flowLayout = new FlowLayout(false);
		flowLayout.setStretchMinorAxis(true);
		flowLayout.setMinorSpacing(30);
		contentPane.setLayoutManager(flowLayout);
		add(contentPane, new Rectangle(0, 10, -1, -1));
	}

	public final boolean hasAutomaticPlacing() {
		return true;
	}

	@Override
	public void dispose() {
		for (BPMProjectTabsBar tabsBar : allTabsBar.values()) {
			// Each bar is disposed in its own try, so one failure is logged and the other bars and
			// super.dispose still run.
			try {
				tabsBar.dispose();
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
		}
		super.dispose();
	}

	/**
	 * Returns:
	 * <ul>
	 * <li>if the model element is a visible bookmark tab, then the top-left corner of the bookmark tab, suitable for
	 * the direct edit manager location (taking into account canvas borders)
	 * <li>otherwise <code>null</code>
	 * </ul>
	 */
	static final Point getOutsiderDirectEditAbsoluteLocation(IFigure figure, IMFElement element) {
		if (element == null) {
			return null;
		}
		BPMProjectFigure projectFigure = null;
		// Walks up from the given figure, itself included, to the nearest enclosing project
		// figure.
		for ( IFigure current = figure ; current != null ; current = current.getParent()) {
			if (current instanceof BPMProjectFigure) {
				projectFigure = (BPMProjectFigure)current;
				break;
			}
		}
		if (projectFigure == null) {
			return null;
		}
		AbstractMFBookmarkButton tag = projectFigure.getTabsCollector().getTabOf(element);
		if (tag != null && tag.isVisible()) {
			// top-left corner of the bookmark tab, suitable for the direct edit manager location (taking into account canvas borders)
			Point loc = tag.getLocation().getCopy();
			tag.translateToAbsolute(loc);
			// Shifts the point 2 pixels in and keeps it at least 10 pixels from the top-left; a
			// tab at absolute (3, 40) yields (5, 42), then (10, 42).
			loc.translate(2, 2);
			loc.x = Math.max(loc.x, 10);
			loc.y = Math.max(loc.y, 10);
			return loc;
		}
		return null;
	}

	public IFigure getContentPane() {
		return contentPane;
	}

	public void update(IMFElement model, EditPartViewer editPartViewer) {
		repaint();
	}

	// --------------- bookmarks

	public List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(GraphicalEditPart child, MFScrollingGraphicalViewer viewer) {
		List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> list = new ArrayList<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure>();
		// Adds one bookmark figure per bar, six per child, in the map's iteration order rather
		// than by bar index.
		for (BPMProjectTabsBar tabsBar : allTabsBar.values()) {
			list.add(tabsBar.createBookmarkFigure(child, this, viewer));
		}
		return list;
	}

	public final int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		final String tabId = ((BPMProjectTabsBar.BPMProjectTabsFigure) bookmarkFigure).tabId;
		// Pool and lane bars with the same suffix get the same index; LANE_TABS_BAR_2 gives 0 + 2
		// = 2.
		return ROOT_BOOKMARK_INDEX + TAB_ID_2_BOOKMARK_INDEX.get(tabId);
	}

	final BPMProjectTabsBar.TabsCollector getTabsCollector() {
		return tabsCollector;
	}

	public final void reinitBookmarkFigure(MFScrollingGraphicalViewer viewer) {
		// build selected containers
		final Set<IPool> activatedPools = new HashSet<IPool>();
		final Set<ILane> activatedLanes = new HashSet<ILane>();
		final IMFEditingStateListener.IMFEditingState editingState = viewer.getGraphEditor().getEditingState();
		// While scenarios are being edited the selection is ignored, so no pool or lane is
		// activated.
		if (editingState != ScenariosHelper.EDITING_SCENARIOS) {
			StructuredSelection selection = (StructuredSelection) viewer.getSelection();
			// Only BPM elements count; each adds its non-null pool and lane to the activated sets,
			// with duplicates collapsed by the sets.
			for (IMFElement selElem : SelectionHelper.getModelElements(selection, false)) {
				if (!(selElem instanceof IBPMElement)) {
					continue;
				}
				final IPool pool = ((IBPMElement) selElem).getPool();
				final ILane lane = ((IBPMElement) selElem).getLane();
				if (pool != null) {
					activatedPools.add(pool);
				}
				if (lane != null) {
					activatedLanes.add(lane);
				}
			}
		}

		// A copy is taken so the grouping code cannot alter the viewport's own bounds.
		final Rectangle viewPortBounds = viewer.getViewport().getBounds().getCopy();

		// pools
		final IMFElement graphEditorInputElement = viewer.getGraphEditor().getGraphEditorInputElement();
		List<IPool> pools = null;
		// Pools are listed only for a project input outside scenario editing; otherwise null is
		// passed to createModels.
		if (editingState != ScenariosHelper.EDITING_SCENARIOS && graphEditorInputElement instanceof IBPMProject) {
			final IBPMProject project = (IBPMProject) graphEditorInputElement;
			pools = project.getGraphPoolList();
		}

		// build unique sorted children models for all children
		final List<AbstractBPMBookmarkTab.BPMBookmarkTabModel> poolModels = PoolBookmarkTab.PoolTabsBarType.INSTANCE.createModels(pools);
		// build bars, containing only a subset of the all elements (and the "more" button, if needed)
		boolean poolMultiLineBar = ENABLE_MULTILINE_TABS_BAR;
		final List<BPMProjectTabsBar> poolTabsBarList = getTabsBarList(POOL_TABS_BAR_IDS);

		final List<BPMProjectTabsBar.BPMProjectGroupedElementsBars> groupedPools = PoolBookmarkTab.PoolTabsBarType.INSTANCE.group(poolModels, viewPortBounds, poolTabsBarList, poolMultiLineBar);
		refreshTabs(poolTabsBarList, groupedPools, activatedPools, false);
		
		// lanes
		final List<ILane> lanes = activatedPools.size() == 1 ? activatedPools.iterator().next().getGraphLaneList() : null;
		// build unique sorted children models for all children
		final List<AbstractBPMBookmarkTab.BPMBookmarkTabModel> laneModels = LaneBookmarkTab.LaneTabsBarType.INSTANCE.createModels(lanes);
		// build bars, containing only a subset of the all elements (and the "more" button, if needed)
		boolean laneMultiLineBar = ENABLE_MULTILINE_TABS_BAR;
		final List<BPMProjectTabsBar> laneTabsBarList = getTabsBarList(LANE_TABS_BAR_IDS);

		final List<BPMProjectTabsBar.BPMProjectGroupedElementsBars> groupedLanes = LaneBookmarkTab.LaneTabsBarType.INSTANCE.group(laneModels, viewPortBounds, laneTabsBarList, laneMultiLineBar);
		refreshTabs(laneTabsBarList, groupedLanes, activatedLanes, false);
	}

	private final List<BPMProjectTabsBar> getTabsBarList(String[] keys) {
		List<BPMProjectTabsBar> tabsBarList = new ArrayList<BPMProjectTabsBar>();
		for (String key : keys) {
			tabsBarList.add(allTabsBar.get(key));
		}
		return tabsBarList;
	}

	// --------------------- tabs -----------------------
	
	private final void refreshTabs(final List<BPMProjectTabsBar> tabsBarList, final List<BPMProjectTabsBar.BPMProjectGroupedElementsBars> groupedElements, Set<? extends IMFElement> activatedElements, final boolean enableMultiLineJustifyMode) {
		final int groupedElementsSize = groupedElements.size();
		// The grouping must not yield more groups than there are bars to hold them.
		Assert.isTrue(tabsBarList.size() >= groupedElementsSize);
		int index = 0;
		for (BPMProjectTabsBar tabsBar: tabsBarList) {
			// Bars past the last group receive null.
			final BPMProjectTabsBar.BPMProjectGroupedElementsBars bars = index < groupedElementsSize ? groupedElements.get(index) : null;
			final BPMProjectTabsBar.BPMProjectGroupedElementsBars nextBars = index + 1 < groupedElementsSize ? groupedElements.get(index + 1) : null;
			// True when there is no following group or it is empty; with two groups, bar 1 gets
			// true and bar 0 gets true only if group 1 is empty.
			final boolean hasNextBars = nextBars == null || nextBars.isEmpty();

			tabsBar.refreshTabs(bars, activatedElements, enableMultiLineJustifyMode, hasNextBars);
			index++;
		}
	}
	
	public final void relocateBookmarkFigure(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure, MFScrollingGraphicalViewer viewer, boolean horizontalBarVisible, boolean verticalBarVisible) {
		// Bar placement is computed from a copy of the viewport bounds.
		final Viewport viewPort = viewer.getViewport();
		final Rectangle viewPortBounds = viewPort.getBounds().getCopy();
		for (BPMProjectTabsBar tabsBar: allTabsBar.values()) {
			// Finds the owning bar by identity; if no bar owns the figure the loop ends and the
			// assertion fails.
			if (bookmarkFigure == tabsBar.getBookmarkFigure()) {
				tabsBar.relocateBookmarkFigure(viewPortBounds, this);
				return;
			}
		}
		Assert.isTrue(false, "Invalid state");
	}
}
