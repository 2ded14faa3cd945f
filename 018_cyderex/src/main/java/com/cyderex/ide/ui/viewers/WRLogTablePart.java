/*
 * Displays parsed log4j events in a tree table, where events can be nested under containers built
 * from grouping columns or from each event's chain of model ids, and each extra message line is a
 * child row. The host view hands in events, date filters and grouping settings; refresh then
 * rebuilds a TRoot row model through createTRoot, sets it as viewer input, reapplies sorting and
 * column rules, and restores the previous selection by event id. Each column keeps two widths, the
 * one shown and a remembered one stored in its widget data, so grouped or hidden columns can
 * collapse to zero and later return to the user's width. Search results, selection changes and
 * column layout changes are broadcast to registered listeners. createControl must run before any
 * method that touches the viewer, and dispose releases the references afterwards.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.Log4jParser;
import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTipFactory;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.viewers.WRLogTableFinder.LogTableSearchPattern;
import com.cyderex.ide.ui.viewers.WRLogTableGroupsPart.LogGroup;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.FilterSettingData;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.GroupSettingData;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Level;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class WRLogTablePart {
	
	/**
	 * Expand/collapse menu action bound to this part's viewer; its depth follows the number of
	 * active log groups, which updatePopupMenuManager passes in before the action is added to the
	 * menu.
	 */
	private final class _ExpandCollapseAction extends SimpleTreeTableViewer.ExpandCollapseAction {
		private int logGroupsCounter;

		public _ExpandCollapseAction(boolean expand) {
			super(expand,false);
			setLogGroupsCounter(0);
		}

		@Override
		public AbstractTreeViewer getViewer() {
			return treeViewer;
		}

		private void setLogGroupsCounter(int logGroupsCounter) {
			this.logGroupsCounter = logGroupsCounter;
		}
		
		/**
		 * Levels to expand or collapse: one per group plus one for the events under the innermost
		 * group, so two groups give 3. A negative counter is clamped to 0, giving 1.
		 */
		protected int getLevels() {
			return Math.max(0, logGroupsCounter)+1;
		}
		
		/**
		 * Expands or collapses starting from the viewer input under a busy cursor; any failure is
		 * logged instead of reaching the menu.
		 */
		public void run() {
			try {
				BusyIndicator.showWhile(null, new Runnable() {

					public void run() {
						Object node = getViewer().getInput();
						perform(node);
					}
				});
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
			}
		}	
	}

	/**
	 * Tells doRefresh what triggered the refresh: GROUPING_CHANGED together with removed groups
	 * resets those groups' column widths, and the two filter kinds skip updateColumnProperties.
	 */
	public enum RefreshEventType {
		START, CLEAR, CONTENT_CHANGED, DATE_FILTER_CHANGED, LEVEL_FILTER_CHANGED, GROUPING_CHANGED
	}

	/**
	 * DEBUG gates the timing output on System.err, the selection check after a refresh, the model
	 * tree consistency check and the Reset Columns menu entry.
	 */
	public static boolean DEBUG = "".equals("2"); //$NON-NLS-1$
	
	/**
	 * These two flags choose custom row painting in createControl and the label provider, and
	 * whether the virtual or the plain tree viewer is created.
	 */
	private static final boolean USE_CUSTOM_PAINTING = "".equals("2"); //$NON-NLS-1$
	private static final boolean USE_VIRTUAL_TREE_VIEWER = "".equals(""); //$NON-NLS-1$

	/**
	 * Widget data key under which a column's remembered width is kept, separate from the width it
	 * currently shows.
	 */
	private static final String TREE_COLUMN_WIDTH = WRLogTablePart.class+".TREE_COLUMN_WIDTH"; //$NON-NLS-1$
	/**
	 * Widget data key under which each TreeColumn stores its LogColumn; every lookup from a widget
	 * column back to its log field goes through it.
	 */
	private static final String LOG_COLUMN_DATA_KEY = "$LogColumn$"; //$NON-NLS-1$
	private FilterSettingData filterSettingData;
	private GroupSettingData groupSettingData;
	private AbstractWRLogTreeTableViewer treeViewer;
	private Text clipboardText;
	private MenuManager popupMenuManager;
	private ResetColumnsAction resetColumns;
	private CopyAction copyAction;
	private _ExpandCollapseAction expandAction;
	private _ExpandCollapseAction collapseAction;
	private UseDateAsFilterAction useDateAsStartingFilterAction;
	private UseDateAsFilterAction useDateAsEndingFilterAction;
	private AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider treeContentProvider;
	private _LabelProvider treeLabelProvider = new _LabelProvider(this);
	private Listener sortListener = new _SortListener(this);
	/**
	 * Unmodifiable view of the events from setEvents; createTRoot reads it only when doRefresh
	 * recomputes the input.
	 */
	private List<LogEvent> events;
	/**
	 * When true, every column except the row id and message collapses to zero width and loses
	 * moving and resizing, the popup menu is emptied, column events are ignored and tooltips show
	 * only id and message.
	 */
	private boolean usedSimpleMessageAppender;
	/**
	 * Guard read by _ControlListener: false while columns are being created and while a resize
	 * handler sets a width itself, so the control events those widths raise are ignored.
	 */
	private boolean enabledTreeColumnResizingManager;
	private WRLogTableDateFilter startingDateFilter;
	private WRLogTableDateFilter endingDateFilter;
	/**
	 * Last search pattern with its matches; find reuses it while the pattern stays equal, and the
	 * label provider marks matching rows with an icon.
	 */
	private SearchLogEventResult searchResult;
	private WRLogTableViewer wrLogTableViewer;
	/**
	 * Cache of grouping values per (content, column) pair, so equal contents share one value
	 * object across grouping passes; entries are never removed until dispose clears the map.
	 */
	private Map<UnmodifiablePair<Object, LogColumn>, AbstractWrapperGroupingValue<?>> columnValueForGroupingCache = new HashMap<UnmodifiablePair<Object, LogColumn>, AbstractWrapperGroupingValue<?>>();
	/**
	 * Reacts to column moves and resizes done through the header and reports the resulting column
	 * layout to the columns-change listeners.
	 */
	private final class _ControlListener implements ControlListener {
	
		/**
		 * A move refreshes the viewer so cells are drawn in the new column order before the layout
		 * is reported.
		 */
		public void controlMoved(ControlEvent e) {
			TreeColumn treeColumn = (TreeColumn) e.widget;
			
			// Discard events received in the middle of the layout process
			if (!isEnabledTreeColumnResizingManager() ||
				isUsedSimpleMessageAppender()) {
				return;
			}
			
			try {
				treeViewer.refresh();
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
			}
			columnsChanged( treeColumn.getParent());
		}

		public void controlResized(ControlEvent e) {
			TreeColumn treeColumn = (TreeColumn) e.widget;
			
			// Discard events received in the middle of the layout process
			if (!isEnabledTreeColumnResizingManager() ||
				isUsedSimpleMessageAppender()) {
				return;
			}
			
			// Saves the width the user dragged to as the remembered width. The guard is turned off
			// meanwhile so the setWidth inside does not re-enter this handler, and the finally
			// block turns it back on even when saving fails.
			try {
				setEnabledTreeColumnResizingManager(false);
				
				int treeColumnWidth = ColumnsRenderer
						.getTreeColumnWidth(treeColumn, true);
				ColumnsRenderer
						.setTreeColumnWidth(treeColumn, treeColumnWidth, true);
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
			} finally {
				setEnabledTreeColumnResizingManager(true);
			}
			columnsChanged( treeColumn.getParent());
		}

		/**
		 * Builds a renderer from the current tree columns and hands it to every columns-change
		 * listener.
		 */
		private void columnsChanged(Tree tree) {
			ColumnsRenderer columnsRenderer = ColumnsRenderer.getColumnsRenderer(tree);
			notifyColumnsChanged(columnsRenderer);
		}
	}
	//---------------------------------------------------------
	public WRLogTablePart(WRLogTableViewer wrLogTableViewer) {
		// Starts with simple-message mode off and the resize guard off; the guard is only enabled
		// at the end of createTreeColumns. The menu actions are built once here and reused each
		// time updatePopupMenuManager rebuilds the menu.
		this.wrLogTableViewer = wrLogTableViewer;
		setUsedSimpleMessageAppender(false);
		setEnabledTreeColumnResizingManager(false);

		copyAction = new CopyAction();
		expandAction = new _ExpandCollapseAction(true);
		collapseAction= new _ExpandCollapseAction(false);
		useDateAsStartingFilterAction = new UseDateAsFilterAction("Filter from this date", true); //$NON-NLS-1$
		useDateAsEndingFilterAction = new UseDateAsFilterAction("Filter to this date", false); //$NON-NLS-1$
		resetColumns = new ResetColumnsAction();
	}
	/**
	 * Both filters are required; UseDateAsFilterAction writes the selected event's date into one
	 * of them.
	 */
	public final void setDateFilters(WRLogTableDateFilter startingDateFilter,
			WRLogTableDateFilter endingDateFilter) {
		this.startingDateFilter = startingDateFilter;
		Assert.isNotNull(this.startingDateFilter);
		this.endingDateFilter = endingDateFilter;
		Assert.isNotNull(this.endingDateFilter);
	}
	/**
	 * Returns a read-only list, empty before the first setEvents.
	 */
	public final List<LogEvent> getEvents() {
		return events != null ? Collections.unmodifiableList(events)
				: Collections.<LogEvent> emptyList();
	}
	/**
	 * Collects the events held by the current TRoot in tree order, descending into containers
	 * depth first; it needs the TRoot input set by a refresh with recomputeInput.
	 */
	public final List<LogEvent> getShownLogEvents() {
		TRoot tRoot = (TRoot) treeViewer.getInput();
		return tRoot.getTreeEvents();
	}
	private final void setEnabledTreeColumnResizingManager(boolean enabledTreeColumnResizingManager) {
		this.enabledTreeColumnResizingManager = enabledTreeColumnResizingManager;
	}
	private final boolean isEnabledTreeColumnResizingManager() {
		return enabledTreeColumnResizingManager;
	}
	private final void setUsedSimpleMessageAppender(boolean usedSimpleMessageAppender) {
		this.usedSimpleMessageAppender = usedSimpleMessageAppender;
	}
	final boolean isUsedSimpleMessageAppender() {
		return usedSimpleMessageAppender;
	}
	public final void setFilterSettingData(FilterSettingData filterSettingData) {
		this.filterSettingData = filterSettingData;
		Assert.isNotNull(filterSettingData);
	}
	final FilterSettingData getFilterSettingData() {
		return filterSettingData;
	}
	public final void setGroupSettingData(GroupSettingData groupSettingData) {
		this.groupSettingData = groupSettingData;
		Assert.isNotNull(groupSettingData);
	}
	/**
	 * Replaces the stored result and tells the search listeners the old and new values, even when
	 * both are the same object.
	 */
	final void setSearchResult(SearchLogEventResult newSearchResult) {
		SearchLogEventResult oldSearchResult = this.searchResult;
		this.searchResult = newSearchResult;
		
		notifySearchResultChanged(oldSearchResult, newSearchResult);
	}
	SearchLogEventResult getSearchResult() {
		return searchResult;
	}
	final AbstractWRLogTreeTableViewer getTreeViewer() {
		return treeViewer;
	}
	final _LabelProvider getTreeLabelProvider() {
		return treeLabelProvider;
	}
	/**
	 * Drops the references held by the part; afterwards the viewer, actions, filters and caches
	 * are null, so the part must not be refreshed, searched or shown again. The three listener
	 * lists are kept.
	 */
	public void dispose() {
		if (columnValueForGroupingCache != null) {
			columnValueForGroupingCache.clear();
			columnValueForGroupingCache = null;
		}
		wrLogTableViewer= null;
		filterSettingData = null;
		groupSettingData = null;
		events = null;
		clipboardText = null;
		treeViewer = null;
		treeContentProvider = null;
		treeLabelProvider = null;
		sortListener = null;
		popupMenuManager = null;
		copyAction = null;
		expandAction = null;
		collapseAction = null;
		useDateAsStartingFilterAction = null;
		useDateAsEndingFilterAction = null;
		resetColumns = null;
		startingDateFilter = null;
		endingDateFilter = null;
		searchResult = null;
	}
	/**
	 * Moves the selection to the next or previous event that matches the pattern, rescanning the
	 * shown events only when the pattern differs from the one behind the stored result.
	 */
	public void find(final LogTableSearchPattern logTableSearchPattern) {
		if (logTableSearchPattern.hasBlankText()) {
			return;
		}
		
		// A pattern with text but no column scope cannot match anything, so the user is told
		// instead of searching.
		if (logTableSearchPattern.patternLogColumns.isEmpty()) {
			MessageDialog
					.openInformation(
							Workbenches.getActiveShell(),
							"Search",
							"No columns scope set: select one or more column to use as search scope."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		//-------------------------------------------------------------
		boolean nextDirection = logTableSearchPattern.nextDirection;
		LogEvent startinLogEvent = null;
		boolean fromCurrentSelection = true;
		// With a selection, the selected event with the lowest id is the start and the walk steps
		// away from it before testing; with none, the first shown event in the search direction is
		// itself tested first.
		List<LogEvent> logEvents = getOrderedSelectedLogEvents();
		if (!logEvents.isEmpty()) {
			// Start from the first selected event
			fromCurrentSelection = true;
			startinLogEvent = logEvents.get(0);
		} else {
			// Search from the beginning of all displayed events
			fromCurrentSelection = false;
			startinLogEvent = treeContentProvider
					.getShownEvent(nextDirection);
		}
		if (startinLogEvent == null) {
			return;
		}
		
		//-------------------------------------------------------------
		SearchLogEventResult searchResult = getSearchResult();
		// ObjectUtils.equals lets both a first search (no stored result) and a changed pattern
		// trigger a new scan.
		if (searchResult == null ||
				!ObjectUtils.equals(searchResult.lastLogTableSearchPattern, logTableSearchPattern)) {
			Set<LogEvent> oldFoundLogEvents = (searchResult != null) ? searchResult.foundLogEvents : null;

			final Set<LogEvent> newFoundLogEvents = new HashSet<LogEvent>();
			try {
				// The scan runs under a busy cursor; the new result is stored in the finally
				// block, so it holds whatever matches were collected even if the scan throws.
				BusyIndicator.showWhile(null, new Runnable() {

					public void run() {
						for (LogEvent logEvent : treeContentProvider
								.getShownLogEvents()) {
							if (logTableSearchPattern.match(logEvent)) {
								 newFoundLogEvents.add(logEvent);
							}
						}
					}
				});
			} finally {
				searchResult = new SearchLogEventResult(logTableSearchPattern,newFoundLogEvents);
				setSearchResult(searchResult);
			}
			// The tree is refreshed only when the matched set changed, since the match icons are
			// read from the stored result.
			if (!ObjectUtils.equals(oldFoundLogEvents, searchResult.foundLogEvents)) {
				treeViewer.refresh();
			}
		}
		
		int size = searchResult.getSize();
		if (size == 0) {
			MessageDialog.openInformation(Workbenches.getActiveShell(),
					"Search", "No matches found."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		//-------------------------------------------------------------
		LogEvent logEvent = startinLogEvent;
		// Each pass from a selection first steps to the neighbour in the chosen direction and then
		// tests it. Example: selected id 10, matches {4, 12}, direction next: step to 11, no
		// match, step to 12, which is selected. Without a selection the first pass tests the start
		// event, and later passes step as usual.
		while (logEvent != null) {
			if (fromCurrentSelection) {
				UnmodifiablePair<LogEvent, Boolean> nextOne = treeContentProvider
						.getNextEvent(logEvent, nextDirection);
				logEvent = nextOne.first;
				nextOne.second.booleanValue();
			}
			if (searchResult.contains(logEvent)) {
				try {
					selectLogEvent(logEvent.id);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui"); //$NON-NLS-1$
				}
				return;
			}
			// Arriving back at the starting event means the walk passed every reachable event
			// without a match, which is treated as an error state.
			if (fromCurrentSelection && (startinLogEvent==logEvent)) {
				throw new RuntimeException("Unexpected state"); //$NON-NLS-1$
			}
			fromCurrentSelection = true;
		}
		throw new RuntimeException("Unexpected state"); //$NON-NLS-1$
	}
	/**
	 * Selects and reveals the event with this id. The Runnable cannot throw checked exceptions, so
	 * any failure is captured in the array and rethrown once the busy indicator returns.
	 */
	public void selectLogEvent(final int logId) throws Throwable {
		final Throwable[] e = new Throwable[1];
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				try {
					StructuredSelection newSelection = createStructuredSelection(Collections
							.singleton(logId));
					treeViewer.setSelection(newSelection, true);
				} catch (Throwable exception) {
					e[0] = exception;
				}
			}
		});
		
		if (e[0] != null) {
			throw e[0];
		}
	}
	/**
	 * Builds a panel holding the tree and a zero-size Text used only for copying; it must be
	 * called once and before refresh, since most methods use the viewer created here. settings
	 * gives column order and widths in the NAME=width|NAME=width form read by ColumnsRenderer.
	 */
	public Control createControl(Composite parent, String settings) {
		Composite tablePanel = new Composite(parent, SWT.NONE);
		tablePanel.setFont(tablePanel.getParent().getFont());
		//---------------------------------------------------------
		GridData tablePanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		tablePanel.setLayoutData(tablePanelGridData);

		GridLayout tablePanelGridLayout = new GridLayout();
		tablePanelGridLayout.verticalSpacing = 0;
		tablePanelGridLayout.horizontalSpacing = 0;
		tablePanelGridLayout.marginHeight = 0;
		tablePanelGridLayout.marginWidth = 0;
		tablePanel.setLayout(tablePanelGridLayout);
		
		//---------------------------------------------------------
		Assert.isTrue(treeViewer == null, "Widgets already created"); //$NON-NLS-1$

		//---------------------------------------------------------
		if (USE_VIRTUAL_TREE_VIEWER) {
			treeViewer = new WRLogTreeTableVirtualViewer(tablePanel);
		} else {
			treeViewer = new WRLogTreeTableViewer(tablePanel);
		}
		
		Tree tree = treeViewer.getTree();
		//---------------------------------------------------------
		GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		tree.setLayoutData(treeGridData);

		//---------------------------------------------------------
		clipboardText = new Text(tablePanel, SWT.NONE);
		// The text field takes no layout space; copySelectedLogEvents writes into it and uses its
		// copy to reach the system clipboard.
		GridData textGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
		textGridData.widthHint = 0;
		textGridData.heightHint = 0;
		clipboardText.setLayoutData(textGridData);
		
		//---------------------------------------------------------
		treeContentProvider = treeViewer.createContentProvider(this);
		// The content provider is created by the viewer with a reference back to this part, and is
		// also kept in a field for lookups by id, filtering and level counts.
		treeViewer.setLabelProvider(treeLabelProvider);
		treeViewer.setContentProvider(treeContentProvider);

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				try {
					WRLogTableSelectionChangedEvent tableSelectionChangedEvent = new WRLogTableSelectionChangedEvent(treeViewer.getSelection());
					notifyTableSelectionChanged(tableSelectionChangedEvent);
				} catch (Throwable exception) {
					WRUIStartupPlugin
							.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
				}
			}
		});
		
		// Hash lookup lets the viewer find items by element; TRow equality is object identity, so
		// each row object maps to exactly one item.
		treeViewer.setUseHashlookup(true);
		
		//---------------------------------------------------------
		tree.setHeaderVisible(true);
		
		if (USE_CUSTOM_PAINTING) {
			tree.setLinesVisible(false);
		} else {
			tree.setLinesVisible(true);
		}

		//---------------------------------------------------------
		tree.setItemCount(1000);
		
		//---------------------------------------------------------
		// -------
		VirtualToolTipFactory.ToolTipProvider toolTipProvider = new _ToolTipProvider(this);
		VirtualToolTipFactory.HyperlinkLocationListener hyperlinkLocationListener = new VirtualToolTipFactory.HyperlinkLocationListener() {
	
			// Handles links clicked in tooltips: empty locations and those starting with
			// "eclipse-" are refused, an "about:" prefix is stripped and the rest is used as an
			// XPath into the current web project. The element found is opened in the web project
			// editor; the method returns false when there is no project, no element or opening
			// fails.
			public boolean process(String location) {
				try {
					if (!Strings.isNullOrEmpty(location)
							&& !location.startsWith("eclipse-")) { //$NON-NLS-1$
						String xpath = null;
						if (location.startsWith("about:")) { //$NON-NLS-1$
							xpath = location.substring(6);
						}
						if (Strings.isNullOrEmpty(xpath)) {
							return false;
						}
	
						IWebProject webProject = wrLogTableViewer.getLogView().getWebProject();
						if (webProject == null) {
							return false;
						}
	
						IMFElement element = webProject.selectSingleElement(xpath);
						if (element == null) {
							return false;
						}
						try {
							IFile projectFile = MFPlugin.getDefault().getFile(
									webProject);
							String graphEditorPath = AbstractWebMLSelectionHandler
									.computeGraphEditorPath(element);
							String graphEditorInputPath = AbstractWebMLSelectionHandler
									.computeGraphEditorInputPath(element);
							String editorId = WebProjectEditor.class
									.getSimpleName();
		
							MFMultiEditor mfMultiEditor = MFMultiEditor
									.gotoOpeningEditor(projectFile, editorId,
											element.getXPath(),
											graphEditorPath,
											graphEditorInputPath, true);
							Preconditions.checkNotNull(mfMultiEditor,
									"Cannot open editor for location " + location);
		
							return true;
						} catch (Throwable e) {
							WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui"); //$NON-NLS-1$
							return false;
						}
					}
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui"); //$NON-NLS-1$
				}
				return false;
			}
		};
		// -------
		try {
			new VirtualToolTipFactory(toolTipProvider)
					.focusable(hyperlinkLocationListener, 680, 220).apply(tree);
		} catch (Throwable exception) {
			Logs.logError(exception, null, WRUIPlugin.getDefault().getBundle());
		}
		
		// -------
		tree.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				try {
					// Only an exact Ctrl/Command+C copies; if any other modifier is also held, the
					// key press is ignored.
					if (e.keyCode == 'c' && e.stateMask==SWT.MOD1) {
						copySelectedLogEvents();
					}
				} catch (Throwable exception) {
					WRUIStartupPlugin
							.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
				}
			}
		});
		
		//---------------------------------------------------------
		popupMenuManager = new MenuManager();
		// The actions recompute their enabled state from the current selection each time the menu
		// is about to show.
		popupMenuManager.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				try {
					copyAction.update();
					useDateAsStartingFilterAction.update();
					useDateAsEndingFilterAction.update();
				} catch (Throwable exception) {
					WRUIStartupPlugin
							.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
				}
			}
		});
		tree.setMenu(popupMenuManager.createContextMenu(tree));
		
		//---------------------------------------------------------
		ColumnsRenderer columnsRenderer = ColumnsRenderer.getColumnsRenderer(settings);
		// Creates one TreeColumn per entry in settings order, then announces the resulting layout.
		createTreeColumns(columnsRenderer, tree);
		
		//---------------------------------------------------------
		if (USE_CUSTOM_PAINTING) {
			Listener paintListener = new Listener() {
				public void handleEvent(Event event) {
					try {
						switch (event.type) {
							case SWT.PaintItem: {
								// The viewer cell is looked up at the centre of the area being
								// painted.
								Point pt = new Point(event.x + event.width/2, event.y + event.height/2);
								ViewerCell cell = treeViewer.getCell(pt);
								if (cell == null) {
									break;
								}
								TreeItem treeItem = (TreeItem) event.item;
								TRow tRow = (TRow) treeItem.getData();
								// A container label is drawn from the row's left edge: x is moved
								// left by the total width of all cells to the left of this one, so
								// the text spans the columns. When the container has model data,
								// the text is pushed right by a fixed offset; this is the same
								// case in which column 0 gets a model image.
								if (tRow instanceof TContainer) {
									int offsetX = 0;
									for (ViewerCell leftCell = cell; leftCell!=null;) {
										leftCell = leftCell.getNeighbor(ViewerCell.LEFT, true);
										if (leftCell!=null) {
											offsetX +=  leftCell.getBounds().width;
										}
									}
									String text = StringUtils.defaultString(treeLabelProvider.computeText(tRow, 0));
									int offsetImg = 0;
									if (((TContainer)tRow).data!=null) {
										offsetImg = 20;
									}
									event.gc.drawString(text, offsetImg + event.x - offsetX, event.y, true);
								}

								Color fgColor = event.gc.getForeground();								
								event.gc.setForeground(_LabelProvider.LINE_GRID_COLOR);
								
								Rectangle rect = cell.getBounds();
								int right = rect.x + rect.width - 1;
								int bottom = rect.y + rect.height-1;
								// For extra-message rows, the bottom line is drawn only under the
								// message column unless the row is the event's last line, so a
								// multi-line event reads as one block. Containers get no vertical
								// separators.
								boolean drawBottomLine = true;
								if (tRow instanceof TExtraMsg) {
									TExtraMsg tExtraMsg = (TExtraMsg) tRow;
									if (tExtraMsg.isLastLine) {
										drawBottomLine = true;
									} else {
										TreeColumn treeColumn = tree.getColumn(cell.getColumnIndex());
										LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);
										if (logColumn != LogColumn.MESSAGE) {
											drawBottomLine = false;
										}
									}
								}
								if (drawBottomLine) {
									event.gc.drawLine(rect.x, bottom, right, bottom);
								}
								if (!(tRow instanceof TContainer)) {
									event.gc.drawLine(right, rect.y, right, bottom);
								}
								event.gc.setForeground(fgColor);
							}
							break;
						}
					} catch (Throwable exception) {
						WRUIStartupPlugin
								.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
					}
				
				}
			};
			tree.addListener(SWT.PaintItem, paintListener);
		}
		
		//---------------------------------------------------------
		return tree;
	}
	/**
	 * Copies the original text of the selected events, in id order and joined by newlines, through
	 * the hidden Text. An empty result becomes one space, so there is always a selection to copy.
	 */
	private void copySelectedLogEvents() {
		List<LogEvent> logEvents = getOrderedSelectedLogEvents();
		if (logEvents==null||logEvents.isEmpty()) {
			return;
		}
		StringBuffer content = new StringBuffer();
		for(Iterator<LogEvent> it=logEvents.iterator(); it.hasNext();) {
			LogEvent logEvent = it.next();
			content.append(logEvent.getOriginalText());
			if (it.hasNext()) {
				content.append("\n"); //$NON-NLS-1$
			}
		}
		if (content.length()==0) {
			content.append(" "); //$NON-NLS-1$
		}
		clipboardText.setText(content.toString());
		clipboardText.selectAll();
		clipboardText.copy();
	}
	/**
	 * Returns {horizontal visible, vertical visible}; a missing bar counts as not visible.
	 */
	public boolean[] hasVisibileScrollBars() {
		Tree tree = treeViewer.getTree();
		ScrollBar vBar = tree.getVerticalBar();
		ScrollBar hBar = tree.getHorizontalBar();
		return new boolean[] { hBar!=null && hBar.isVisible(),
				vBar!=null && vBar.isVisible() };
	}
	/**
	 * Flattens the selection into distinct log events sorted by ascending id: an extra line counts
	 * as its event and a container as every event beneath it.
	 */
	protected List<LogEvent> getOrderedSelectedLogEvents() {
		List<LogEvent> logEvents = new ArrayList<LogEvent>();
		for (Iterator< ? > i = ((StructuredSelection) treeViewer
				.getSelection()).iterator(); i.hasNext();) {
			Object obj = i.next();
			fillOrderedSelectedLogEvents(obj, logEvents);
		}
		Collections.sort(logEvents, new Comparator<LogEvent>() {
			public int compare(LogEvent o1, LogEvent o2) {
				return o1.id - o2.id;
			}
		});
		return logEvents;
	}
	/**
	 * Recursive helper; duplicates are skipped through contains, so selecting a container and one
	 * of its events yields that event once.
	 */
	private static final void fillOrderedSelectedLogEvents(Object obj, List<LogEvent> logEvents) {
		if (obj instanceof TExtraMsg) {
			obj = ((TExtraMsg)obj).tEvent;
		}
		if (obj instanceof TEvent) {
			LogEvent logEvent = ((TEvent)obj).logEvent;
			if (logEvent != null && !logEvents.contains(logEvent)) {
				logEvents.add(logEvent);
			}
		} else if (obj instanceof TContainer) {
			for (Object child : ((TContainer)obj).getChildren()) {
				Assert.isTrue(child != obj );
				fillOrderedSelectedLogEvents(child, logEvents);
			}
		}
	}
	//---------------------------------------------------------
	private final int computeValidTreeColumnWidth( TreeColumn treeColumn, Integer preferredWidth) {
		// Width to show for a column. In simple-message mode the message column gets 10000 and
		// every other column except the row id gets 0. Grouped columns get 0, since their values
		// appear in the container rows. Otherwise the given preferred width is used, or else the
		// remembered width, which is at least 4.
		LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);
		if (LogColumn.ROW_ID != logColumn && isUsedSimpleMessageAppender()) {
			return (LogColumn.MESSAGE==logColumn) ? 10000 : 0;
		}
		
		if (groupSettingData != null) {
			Set<LogColumn> groupedLogColumns = groupSettingData.getGroupedLogColumns();
			if (groupedLogColumns.contains(logColumn)) {
				return 0;
			}
		}
		if (preferredWidth != null) {
			return preferredWidth;
		}
		
		return ColumnsRenderer.getTreeColumnWidth(treeColumn, false);
	}

	//---------------------------------------------------------
	private final void createTreeColumns(ColumnsRenderer columnsRenderer, Tree tree) {
		// The guard stays off while columns are created, so the control events caused by setWidth
		// are not treated as user resizes.
		setEnabledTreeColumnResizingManager(false);

		//-------------------------
		_ControlListener treeColumnListener = new _ControlListener();
		
		for (ColumnRenderer columnRenderer : columnsRenderer.columns) {
			final LogColumn logColumn = columnRenderer.logColumn;

			TreeColumn treeColumn = new TreeColumn(tree, SWT.LEFT);
			// The first call stores the width from settings as the remembered width; the second
			// shows the effective width without saving it, so a column hidden by grouping keeps
			// its remembered width.
			ColumnsRenderer.setTreeColumnWidth(treeColumn, columnRenderer.width, true);
			ColumnsRenderer.setTreeColumnWidth(treeColumn,
					computeValidTreeColumnWidth(treeColumn, null), false);
			treeColumn.setResizable(true);
			treeColumn.setText(logColumn.label);
			treeColumn.setMoveable(logColumn.moveableFlag);
			
			treeColumn.setData(LOG_COLUMN_DATA_KEY, logColumn);
			treeColumn.addControlListener(treeColumnListener);
			
			// Only sortable columns react to header clicks; the row id column starts as the
			// ascending sort column.
			if (logColumn.sortFlag) {
				treeColumn.addListener(SWT.Selection, sortListener);
				if (LogColumn.ROW_ID == logColumn) {
					tree.setSortColumn(treeColumn);
					tree.setSortDirection(SWT.UP);
				}
			}
		}
		setEnabledTreeColumnResizingManager(true);
		
		treeColumnListener.columnsChanged(tree);
	}
	//---------------------------------------------------------
	public void updatePopupMenuManager(int logGroupsCounter) {
		// Rebuilds the context menu: empty in simple-message mode; otherwise copy, then
		// expand/collapse only when at least one group is active, then the two date filter
		// actions, and Reset Columns when DEBUG is set.
		popupMenuManager.removeAll();
		
		if (isUsedSimpleMessageAppender()) {
			return;
		}
		popupMenuManager.add(copyAction);

		if (logGroupsCounter > 0) {
			expandAction.setLogGroupsCounter(logGroupsCounter);
			collapseAction.setLogGroupsCounter(logGroupsCounter);
			popupMenuManager.add(new Separator());
			popupMenuManager.add(expandAction);
			popupMenuManager.add(collapseAction);
		}

		popupMenuManager.add(new Separator());
		popupMenuManager.add(useDateAsStartingFilterAction);
		popupMenuManager.add(useDateAsEndingFilterAction);
		if (DEBUG) {
			popupMenuManager.add(new Separator());
			popupMenuManager.add(resetColumns);
		}
	}
	/**
	 * Stores the events and the appender mode only; nothing changes on screen until refresh is
	 * called with recomputeInput.
	 */
	public void setEvents(List<LogEvent> newEvents, boolean usedSimpleMessageAppender) {
		setUsedSimpleMessageAppender(usedSimpleMessageAppender);
		if (newEvents==null) {
			events = Collections.emptyList();
		} else {
			events = Collections.unmodifiableList(newEvents);
		}
	}
	/**
	 * Reapplies the moving, resizing and width rules to every column from the current mode and
	 * grouping; the row id column always stays resizable. The other columns read groupSettingData,
	 * so it must be set first.
	 */
	private void updateColumnProperties() {
		for (TreeColumn treeColumn : treeViewer.getTree().getColumns()) {
			LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);
			
			// Update moveable flag
			if (LogColumn.ROW_ID == logColumn) {
				treeColumn.setMoveable(logColumn.moveableFlag);
				treeColumn.setResizable(true);
			} else {
				boolean usedSimpleMessage = isUsedSimpleMessageAppender();
				
				treeColumn.setMoveable(logColumn.moveableFlag && !usedSimpleMessage);
				
				// Update resizable flag
				Set<LogColumn> groupedLogColumns = groupSettingData.getGroupedLogColumns();
				if (groupedLogColumns.contains(logColumn)) {
					treeColumn.setResizable(false);
				} else {
					treeColumn.setResizable(!usedSimpleMessage);
				}
			}
			int width = computeValidTreeColumnWidth(treeColumn, null);
			ColumnsRenderer.setTreeColumnWidth(treeColumn, width, false);
		}
	}
	/**
	 * Records the ids of the selected event rows, runs the runnable under a busy cursor, then
	 * reselects those ids that still have a row the content provider can show. Selected containers
	 * and extra lines are not restored.
	 */
	private void executePreservingSelection(String executionText, final Runnable runnable) {
		if (runnable == null) {
			return;
		}

		if (DEBUG) {
			System.err.println("    Executing:"+executionText);
		}
		long t = System.currentTimeMillis();
		
		
		//-----------------------------------------------------
		Collection<Integer> selectedEventIds = new HashSet<Integer>();
		for (Iterator< ? > i = ((StructuredSelection) treeViewer
				.getSelection()).iterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof TEvent) {
				LogEvent logEvent = ((TEvent)obj).logEvent;
				if (logEvent != null) {
					selectedEventIds.add(logEvent.id);
				}
			}
		}

		
		if (DEBUG) {
			long t2 = System.currentTimeMillis();
			System.err.println("    1) computed current selection in "
					+ (t2 - t));
			t = t2;
		}
		
		
		//-------------------------------------------------
		BusyIndicator.showWhile(null, runnable);
		
		if (DEBUG) {
			long t2= System.currentTimeMillis();
			System.err.println("    2) run in "
					+ (t2 - t));
			t = t2;
		}
		
		
		//-------------------------------------------------
		StructuredSelection newSelection = createStructuredSelection(selectedEventIds);
		treeViewer.setSelection(newSelection);

		if (DEBUG) {
			long t2 =System.currentTimeMillis();
			System.err.println("    3) restored old selection in "
					+ (t2 - t));
			t = t2;
		}
		
		// With DEBUG set, checks that the viewer accepted exactly the requested event rows and
		// logs any mismatch.
		if (DEBUG) {
			try {
				ISelection selection = treeViewer.getSelection();
				Collection<TEvent> aspectedList = extractTEvents(newSelection);
				Collection<TEvent> currentList = extractTEvents(selection);
				if (!aspectedList.equals(currentList)) {
					throw new RuntimeException("Invalid selection");
				}
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
			}
			if (DEBUG) {
				long t2 =System.currentTimeMillis();
				System.err.println("    4) checked selection in "
						+ (t2 - t));
				t = t2;
			}
		}
	}
	/**
	 * Collects the TEvent rows of a selection, taking the last segment of tree paths.
	 */
	private static final Collection<TEvent> extractTEvents(ISelection selection) {
		Set<TEvent> list = new HashSet<TEvent>();
		if (selection instanceof StructuredSelection) {
			for (Iterator< ? > i = ((StructuredSelection) selection).iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof TreePath) {
					obj = ((TreePath) obj).getLastSegment();
				}
				if (obj instanceof TEvent) {
					list.add(((TEvent)obj));
				}
			}
		}
		return list;
	}
	/**
	 * Converts event ids into a TreeSelection of full paths; an id with no row, or whose row the
	 * content provider says cannot be shown, is dropped.
	 */
	private StructuredSelection createStructuredSelection(Collection<Integer> selectedEventIds) {
		AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider contentProvider = (AbstractWRLogTreeTableViewer.AbstractWRLogTreeTableContentProvider) treeViewer
				.getContentProvider();
		List<TreePath> elements = new ArrayList<TreePath>();
		for (Integer id : selectedEventIds) {
			TEvent tEvent = treeContentProvider.getTEventById(id);
			if (tEvent==null || !contentProvider.canBeShown(tEvent)) {
				continue;
			}
			TreePath treePath = tEvent.computeTreePath();
			elements.add(treePath);
		}
		return new TreeSelection(elements.toArray(new TreePath[0]));
	}
	/**
	 * Clicking the current sort column reverses its direction, a new column starts ascending, and
	 * preferredDirection overrides both. With no column, the root falls back to ROW_ID ascending.
	 * With refreshing, the cache is reset before sorting and the viewer refreshed after; doRefresh
	 * passes false because it refreshes on its own.
	 */
	final void sortByTreeColumn( TreeColumn newSortColumn, 
			Integer preferredDirection, boolean refreshing) {
		Tree tree = treeViewer.getTree();
		if (refreshing) {
			treeContentProvider.resetCache();
		}
		TreeColumn sortColumn = tree.getSortColumn();
		int dir = tree.getSortDirection();
		// Check if the user clicked on the previous sort column
		if (sortColumn == newSortColumn) {
			// Reverse the direction
			dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
		} else {
			// User clicked on a new column so start with a fresh direction.
			sortColumn = newSortColumn;
			dir = SWT.UP;
		}
		
		if (preferredDirection!=null) {
			dir = preferredDirection;
		}
		
		LogColumn sorterLogColumn = null;
		if (sortColumn == null) {
			sorterLogColumn = TRoot.PREFERRED_SORTING_LOG_COLUMN;
			dir = TRoot.PREFERRED_SORTING_DIRECTION;
		} else {
			sorterLogColumn = (LogColumn) sortColumn
					.getData(LOG_COLUMN_DATA_KEY);
		}
		
		TRoot tRoot = (TRoot) treeViewer.getInput();
		tRoot.setSorter(sorterLogColumn, dir);
		
		tree.setSortDirection(dir);
		tree.setSortColumn(sortColumn);
		
		if (refreshing) {
			treeViewer.refresh();
		}
	}
	//---------------------------------------------------------
	public Map<Level, MutableInt> refresh(final boolean recomputeInput, final boolean reloadingSameLogFile, final RefreshEventType refreshEventType, final Set<LogGroup> removedGroups) {
		// Runs doRefresh while preserving the selection and returns its event counts by level; the
		// one-element array carries the result out of the anonymous Runnable.
		@SuppressWarnings("unchecked")
		final Map<Level, MutableInt>[]  result = new Map[1];
		executePreservingSelection((recomputeInput ? "Recompute input" :"Refresh")+" "+(reloadingSameLogFile? "reloading same log file":""), new Runnable() {

			public void run() {
				Map<Level, MutableInt> eventsCountByLevelMap = doRefresh(recomputeInput, reloadingSameLogFile, refreshEventType, removedGroups);
				result[0] = eventsCountByLevelMap;
			}
		});
		return result[0];
	}
	/**
	 * Rebuilds or just refreshes the rows, then updates column rules and returns the content
	 * provider's counts by level.
	 */
	private Map<Level, MutableInt> doRefresh(boolean recomputeInput, boolean reloadingSameLogFile, RefreshEventType refreshEventType, Set<LogGroup> removedGroups) {
		if (DEBUG) {
			System.err.println("        Executing doRefresh");
		}
		long t = System.currentTimeMillis();

		// Cached content is reset first, so filtering and counts are recomputed against the
		// current settings.
		treeContentProvider.resetCache();
		
		
		if (recomputeInput) {
			TRoot tRoot = createTRoot(events, groupSettingData.getGroups());

			if (DEBUG) {
				long t2 = System.currentTimeMillis();
				System.err
						.println("        1a) Recomputed TRoot in "
								+ (t2 - t));
				t = t2;
			}

			treeViewer.setInput(tRoot);

			if (DEBUG) {
				long t2 = System.currentTimeMillis();
				System.err
						.println("        1b) Recomputed TRoot in "
								+ (t2 - t));
				t = t2;
			}
			
			
			// Reloading the same file keeps the sort column and direction. The direction is passed
			// explicitly because that column equals the current sort column, and sortByTreeColumn
			// would otherwise flip it. In every other case the first created column is sorted
			// ascending.
			final TreeColumn newSorterColumn;
			final int newSortingDirection; 
			if (reloadingSameLogFile) {
				newSorterColumn = treeViewer.getTree().getSortColumn();
				newSortingDirection = treeViewer.getTree().getSortDirection();
			} else {
				newSorterColumn = null;
				newSortingDirection = 0;
			}
			if (newSorterColumn!=null) {
				sortByTreeColumn( newSorterColumn, newSortingDirection, false);
			} else {
				sortByTreeColumn( treeViewer.getTree().getColumns()[0], SWT.UP, false);
			}
			
			if (DEBUG) {
				long t2 = System.currentTimeMillis();
				System.err
						.println("        2) sortByTreeColumn ("+recomputeInput+") in "
								+ (t2 - t));
				t = t2;
			}
		}
		
		//---------------------------------------------------------
		if (refreshEventType==RefreshEventType.GROUPING_CHANGED && removedGroups!=null) {
			// Columns of the groups just removed get their preferred width back, since they showed
			// 0 while grouped.
			for (LogGroup group : removedGroups) {
				for (LogColumn column : group.getColumns()) {
					for (TreeColumn treeColumn : treeViewer.getTree().getColumns()) {
						if (column == treeColumn.getData(LOG_COLUMN_DATA_KEY)) {
							// Reset width property
							resetColumns.resetColumnWidth(treeColumn);
							break;
						}
					}
				}
			}
		}
		// Filter changes leave the column rules unchanged, so column properties are reapplied only
		// for the other refresh types.
		if (refreshEventType != RefreshEventType.DATE_FILTER_CHANGED &&
				refreshEventType != RefreshEventType.LEVEL_FILTER_CHANGED){
			updateColumnProperties();
		}
		
		
		//---------------------------------------------------------
		treeViewer.refresh();
		
		if (DEBUG) {
			long t2 = System.currentTimeMillis();
			System.err
					.println("        3) tree.refresh in "
							+ (t2 - t));
			t = t2;
		}
		return treeContentProvider.getEventsCountByLevel();
	}
	//---------------------------------------------------------
	static final class TRoot extends TContainer {
		/**
		 * TRoot is the viewer input and top of the row model: it has no parent, carries the
		 * current sorter and counts the groups with columns. This shared grouping value gives
		 * every root the class name as its label instead of joined values.
		 */
		private static final WrapperGroupingValues GROUPING_VALUES = new WrapperGroupingValues(new ArrayList<AbstractWrapperGroupingValue<?>>()) {

			@Override
			protected String createLabel() {
				return TRoot.class.getSimpleName();
			}
		};
		/**
		 * Default sorter used at construction and when no sort column exists: row id, ascending.
		 */
		private static final LogColumn PREFERRED_SORTING_LOG_COLUMN = LogColumn.ROW_ID;
		private static final int PREFERRED_SORTING_DIRECTION = SWT.UP;
		private LogColumn sorterLogColumn = PREFERRED_SORTING_LOG_COLUMN;
		private int sortingDirection = PREFERRED_SORTING_DIRECTION;
		private int logGroupsCounter;
		protected TRoot() {
			super(null,GROUPING_VALUES,null);
			setLogGroupsCounter(0);
		}
		private void setLogGroupsCounter(int logGroupsCounter) {
			this.logGroupsCounter = logGroupsCounter;
		}
		final int getLogGroupsCounter() {
			return logGroupsCounter;
		}
		public TRow getParent() {
			return null;
		}
		/**
		 * Sorter that the content provider reads through the getters; the direction must be SWT.UP
		 * or SWT.DOWN.
		 */
		public void setSorter( LogColumn sorterLogColumn, int sortingDirection) {
			this.sorterLogColumn = sorterLogColumn;
			Assert.isNotNull(this.sorterLogColumn);
			
			this.sortingDirection = sortingDirection;
			Assert.isTrue(this.sortingDirection==SWT.UP || this.sortingDirection==SWT.DOWN, "Invalid sorting direction "+sortingDirection);
		}
		protected final LogColumn getSorterLogColumn() {
			return sorterLogColumn;
		}
		protected final int getSortingDirection() {
			return sortingDirection;
		}
	}
	//---------------------------------------------------
	public final TRoot createTRoot(List<LogEvent> events, List<LogGroup> logGroups) {
		// Builds the whole row tree. Empty groups are dropped first, so both the counter and the
		// nesting depth count only groups with columns.
		Assert.isNotNull(logGroups);
		TRoot tRoot = new TRoot();
		
		// Find the number of groups
		List<LogGroup> logGroupsWithColumns = new ArrayList<LogGroup>();
		for (LogGroup logGroup : logGroups) {
			if (!logGroup.isEmpty()) {
				logGroupsWithColumns.add(logGroup);
			}
		}
		tRoot.setLogGroupsCounter(logGroupsWithColumns.size());

		java.util.List< ? extends TContainerChild> children = createTContainers(tRoot, events, logGroupsWithColumns);
		Assert.isTrue(children!=null);
		for(TContainerChild child : children) {
			tRoot.children.add(child);
		}
		
		return tRoot;
	}
	/**
	 * Common view of every row kind; children and parent are what the content provider and tree
	 * paths walk.
	 */
	interface TRow {
		TRow getParent();

		List< ? extends TRow> getChildren();

		public TRoot getRoot();

		public boolean isSortable();
	}
	/**
	 * Base row holding the sortability flag; equals and hashCode stay identity-based and are
	 * final, so no subclass can change how the viewer matches rows.
	 */
	private abstract static class AbstractTRow implements TRow {

		private boolean sortable = true;

		public final boolean isSortable() {
			return sortable;
		}

		public final void setSortable(boolean sortable) {
			this.sortable = sortable;
		}

		@Override
		public final int hashCode() {
			return super.hashCode();
		}

		@Override
		public final TRoot getRoot() {
			// Walks up the parents to the first TRoot; TContainer.getParent asserts a parent, so
			// the walk only ends normally when the chain reaches a TRoot.
			for (TRow p = this; p != null; p = p.getParent()) {
				if (p instanceof TRoot) {
					return (TRoot) p;
				}
			}
			return null;
		}

		@Override
		public final boolean equals(Object obj) {
			return super.equals(obj);
		}

	}
	//---------------------------------------------------
	public final java.util.List< ? extends TContainerChild> createTContainers(TRow parent, List<LogEvent> events, List<LogGroup> logGroups) {
		// Groups events recursively: the first group splits them, the remaining groups are applied
		// inside each container, and with no group left the events become TEvent rows. Example
		// with groups [THREAD],[CATEGORY] and events e1(t1,A), e2(t2,A), e3(t1,B): containers
		// t1{e1,e3} and t2{e2}, then t1 holds A{e1} and B{e3}.
		List<LogEvent> logEvents;
		if (events==null) {
			logEvents = Collections.<LogEvent>emptyList();
		} else {
			logEvents = Collections.unmodifiableList(events);
		}
		LogGroup logGroup = null;
		List<LogGroup> subLogGroups = new ArrayList<LogGroup>();
		if (logGroups!=null) {
			for (LogGroup lg : logGroups) {
				if (logGroup==null) {
					logGroup = lg;
				} else {
					subLogGroups.add(lg);
				}
			}
		}
		if (logGroup == null) {
			List<TContainerChild> tEvents = new ArrayList<TContainerChild>();
			for (LogEvent logEvent : logEvents) {
				TEvent tEvent = new TEvent(parent, logEvent);
				tEvents.add(tEvent);
			}
			return tEvents;
		}

		// Management of event-model column
		if (!logGroup.isEmpty()) {
			// A group made of the model column alone builds a tree from each event's chain of
			// model ids instead of flat containers.
			List<LogColumn> columns = logGroup.getColumns();
			if (columns.size()==1) {
				LogColumn column = columns.get(0);
				if (column == LogColumn.MODEL) {
					return createTContainersForModelColumn((TContainer) parent,
							logEvents);
				}
			}
		}
		
		// Standard behavior
		List<TContainer> subTContainers = new ArrayList<TContainer>();
		// Containers are keyed by equal grouping values, and the list keeps them in first-seen
		// order.
		Map<Object, TContainer> tContainerMap = new HashMap<Object, TContainer>();
		for (LogEvent logEvent : logEvents) {
			WrapperGroupingValues groupingValues = getGroupValue(logEvent, logGroup);
			TContainer tContainer = tContainerMap.get(groupingValues);
			if (tContainer==null) {
				tContainer = new TContainer(parent, groupingValues, null);
				tContainerMap.put(groupingValues, tContainer);
				subTContainers.add(tContainer);
			}
			tContainer.events.add(logEvent);
		}
		for (TContainer subContainer : subTContainers) {
			java.util.List<LogEvent> subEvents = subContainer.events;
			// Each container built here holds at least one event, so the recursive call also
			// returns at least one row.
			Assert.isTrue(subEvents != null && !subEvents.isEmpty());
			java.util.List< ? extends TContainerChild> subResult = createTContainers(subContainer, subEvents, subLogGroups);
			Assert.isTrue(subResult != null && !subResult.isEmpty());
			for (TContainerChild subChild : subResult) {
				subContainer.children.add(subChild);
			}
		}
		return subTContainers;
	}
	//---------------------------------------------------
	private java.util.List< ? extends TContainerChild> createTContainersForModelColumn( TContainer parent, java.util.List<LogEvent> events) {
		// Nests events by their model id chain: each id becomes a container under the previous
		// one, and the event goes under the deepest. Top-level containers are reused by id; a
		// deeper container is reused when the previous event's path holds one with the same id at
		// that depth. Example: after [x,y], an event with [x,y,z] reuses x and y and adds z under
		// y.
		parent.setSortable(false);

		List<TContainerChild> children = new ArrayList<TContainerChild>();
		IWebProject webProject = wrLogTableViewer.getLogView().getWebProject();
		List<TContainer> path = new ArrayList<TContainer>();
		Map<String, TContainer> topContainerByModelId = new HashMap<String, TContainer>();
		for (LogEvent logEvent : events) {
			TContainer p = parent;
			List<String> modelIds = logEvent.getModelIds();
			List<TContainer> newPath = new ArrayList<TContainer>();
			boolean done = false;
			for (int i=0; !done && i < modelIds.size(); i++) {
				String modelId = modelIds.get(i);
				// A non-special id that the project cannot resolve ends the chain, so the event is
				// placed under the deepest container built so far, or at this level when it was
				// the first id.
				if (!Log4jParser.SPECIAL_MODEL_IDS.contains(modelId)) {
					Set<String> ids = null;
					if (webProject!=null) {
						ids = webProject.getIdsByFinalId(modelId);
					} else {
						ids = Collections.singleton(modelId);
					}
					if (ids==null||ids.isEmpty()) {
						break;
					}
				}
				
				TContainer tc = null;
				if (path.size() > i) {
					tc = path.get(i);
					if (!modelId.equals(tc.data)) {
						tc = null;
					}
				}
				if (tc==null && p==parent) {
					tc = topContainerByModelId.get(modelId);
				}
				if (tc==null) {
					tc = new TContainer(p, getGroupModelValue(modelId), modelId);
					tc.setSortable(false);
					if (p!=parent) {
						p.children.add(tc);
					} else {
						topContainerByModelId.put(modelId, tc);
						children.add(tc);
					}
				}
				newPath.add(tc);
				p = tc;
			}
			path.clear();
			path.addAll(newPath);
			
			TEvent tEvent = new TEvent(p, logEvent);
			if (p==parent) {
				children.add(tEvent);
			} else {
				p.children.add(tEvent);
			}
		}
		// Containers made here receive no events while being built; fixEvents fills the event
		// lists of their sub-containers from the subtrees.
		Set<LogEvent> storedEvents = new HashSet<LogEvent>();
		for (TContainerChild child : children) {
			if (child instanceof TContainer) {
				storedEvents.addAll(fixEvents((TContainer)child));
			} else {
				storedEvents.add(((TEvent)child).logEvent);
			}
		}
		if (DEBUG&&!events.equals(storedEvents)) {
			Set<LogEvent> setTot = new HashSet<LogEvent>();
			setTot.addAll(events);
			setTot.addAll(storedEvents);
			for (LogEvent event : setTot) {
				boolean inEvents = events.contains(event);
				boolean inStored = storedEvents.contains(event);
				if (!inEvents || !inStored) {
					WRUIStartupPlugin.logException(
							new Exception("Missing log in " + (inEvents ? "2"
									: "1") + ": " + event), "com.cyderex.ide.ui"); //$NON-NLS-1$
				}
			}
		}
		return children;
	}
	/**
	 * Returns every event below a container, its direct event rows first and then each
	 * sub-container's events, and fills each sub-container's events list along the way.
	 */
	private static List<LogEvent> fixEvents( TContainer parent) {
		List<LogEvent> logEvents = new ArrayList<LogEvent>();
		List<TContainer> subContainers = new ArrayList<TContainer>();
		for (TContainerChild child : parent.children) {
			if (child instanceof TEvent) {
				LogEvent logEvent = ((TEvent) child).logEvent;
				Assert.isNotNull(logEvent);
				Assert.isTrue(!logEvents.contains(logEvent));
				logEvents.add(logEvent);
			} else if (child instanceof TContainer) {
				subContainers.add((TContainer) child);
			}
		}
		for (TContainer subContainer : subContainers) {
			List<LogEvent> subLogEvents = fixEvents(subContainer);
			subContainer.events.addAll(subLogEvents);
			logEvents.addAll(subLogEvents);
		}
		return logEvents;
	}
	//---------------------------------------------------------
	static class TContainer extends AbstractTRow implements TContainerChild {
		
		/**
		 * A row grouping events. children are its rows and events lists the events it groups. data
		 * holds a model id only for containers built from the model chain; it is null otherwise.
		 */
		final List<TContainerChild> children = new ArrayList<TContainerChild>();
		final List<LogEvent> events = new ArrayList<LogEvent>();
		private final String data;
		private final TRow parent;
		private final WrapperGroupingValues groupingValues;
		protected TContainer(TRow parent, WrapperGroupingValues groupingValues, String data) {
			super();
			this.parent = parent;
			this.groupingValues = groupingValues;
			this.data = data;
		}
		public String getLabel() {
			return groupingValues.getLabel();
		}
		public TRow getParent() {
			Assert.isNotNull(parent);
			return parent;
		}
		public final List< ? extends TRow> getChildren() {
			return Collections.unmodifiableList(children);
		}
		@Override
		public final String toString() {
			return getLabel();
		}
		/**
		 * Events below this container in child order, recursing into sub-containers.
		 */
		public final List<LogEvent> getTreeEvents() {
			List<LogEvent> list = new ArrayList<LogEvent>();
			for (TRow child : getChildren()) {
				if (child instanceof TContainer) {
					list.addAll(((TContainer)child).getTreeEvents());
				} else if (child instanceof TEvent) {
					list.add(((TEvent)child).logEvent);
				}
			}
			return list;
		}
	}
	private interface TContainerChild extends TRow{
	}
	//---------------------------------------------------------
	static final class TEvent extends AbstractTRow implements TContainerChild {
		/**
		 * A row for one log event; each extra line of the event becomes a TExtraMsg child, and the
		 * last one is flagged.
		 */
		private final List<TExtraMsg> tExtraMsgList = new ArrayList<TExtraMsg>();
		final LogEvent logEvent;
		private final TRow parent;
		protected TEvent( TRow parent, LogEvent logEvent) {
			super();
			Assert.isNotNull(logEvent);
			this.logEvent = logEvent;
			Assert.isNotNull(parent);
			this.parent= parent;
			
			for (Iterator<String> i = this.logEvent.getOtherLines().iterator(); i.hasNext();) {
				String line = i.next();
				TExtraMsg tExtraMsg = new TExtraMsg(this, line, !i.hasNext());
				tExtraMsgList.add(tExtraMsg);
			}
		}
		/**
		 * Path from the root down to this row, root first, used to select rows in the viewer.
		 */
		public TreePath computeTreePath() {
			List<TRow> segments = new ArrayList<TRow>();
			for (TRow tRow = this; tRow != null; ) {
				segments.add(0, tRow);
				tRow = tRow.getParent();
			}
			return new TreePath(segments.toArray(new TRow[0]));
		}
		public TRow getParent() {
			return parent;
		}
		public List< ? extends TRow> getChildren() {
			return Collections.unmodifiableList(tExtraMsgList);
		}
		@Override
		public String toString() {
			return logEvent+"";
		}
	}
	//---------------------------------------------------------
	static final class TExtraMsg extends AbstractTRow implements TRow {
		/**
		 * Child row for one continuation line of an event; a null line becomes empty.
		 */
		public final TEvent tEvent;
		public final String line;
		public final boolean isLastLine;
		protected TExtraMsg( TEvent tEvent, String line, boolean isLastLine) {
			super();
			this.tEvent = tEvent;
			this.line = StringUtils.defaultString(line);
			Assert.isNotNull(this.tEvent);
			this.isLastLine= isLastLine;
		}
		public TRow getParent() {
			return tEvent;
		}
		public List< ? extends TRow> getChildren() {
			return Collections.emptyList();
		}
	}
	//---------------------------------------------------------
	public interface IColumnsChangeListener {
		void columnsChanged(ColumnsRenderer columnsRenderer);
	}
	/**
	 * The listener lists ignore null and duplicate registrations. Notification iterates over a
	 * copy, so a listener may unregister while being notified, and a failing listener is logged
	 * without stopping the rest.
	 */
	private final List<IColumnsChangeListener> columnsChangeListeners = new ArrayList<IColumnsChangeListener>();
	public final void addColumnsChangeListener(IColumnsChangeListener listener) {
		if (columnsChangeListeners==null||listener==null||columnsChangeListeners.contains(listener)) {
			return;
		}
		columnsChangeListeners.add(listener);
	}
	public final void removeColumnsChangeListener(IColumnsChangeListener listener) {
		if (columnsChangeListeners==null||listener==null||!columnsChangeListeners.contains(listener)) {
			return;
		}
		columnsChangeListeners.remove(listener);
	}
	protected final void notifyColumnsChanged(ColumnsRenderer columnsRenderer) {
		for(IColumnsChangeListener listener : new ArrayList<IColumnsChangeListener>(columnsChangeListeners)) {
			try {
				listener.columnsChanged(columnsRenderer);				
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui"); //$NON-NLS-1$
			}
		}
	}
	//---------------------------------------------------------
	public interface IWRLogTableSelectionChangedListener {
		void tableSelectionChanged(WRLogTableSelectionChangedEvent tableSelectionChangedEvent);
	}
	private final List<IWRLogTableSelectionChangedListener> tableSelectionListeners = new ArrayList<IWRLogTableSelectionChangedListener>();
	public final void addTableSelectionListener(IWRLogTableSelectionChangedListener listener) {
		if (tableSelectionListeners==null||listener==null||tableSelectionListeners.contains(listener)) {
			return;
		}
		tableSelectionListeners.add(listener);
	}
	public final void removeTableSelectionListener(IWRLogTableSelectionChangedListener listener) {
		if (tableSelectionListeners==null||listener==null||!tableSelectionListeners.contains(listener)) {
			return;
		}
		tableSelectionListeners.remove(listener);
	}
	protected final void notifyTableSelectionChanged(WRLogTableSelectionChangedEvent event) {
		for(IWRLogTableSelectionChangedListener listener : new ArrayList<IWRLogTableSelectionChangedListener>(tableSelectionListeners)) {
			try {
				listener.tableSelectionChanged( event);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui"); //$NON-NLS-1$
			}
		}
	}
	/**
	 * Selection snapshot for listeners: only event rows count, not containers or extra lines,
	 * ordered by ascending timestamp.
	 */
	public static final class WRLogTableSelectionChangedEvent {
		public final List<LogEvent> selectedEvents;
		public WRLogTableSelectionChangedEvent(ISelection selection) {
			List<LogEvent> list = new ArrayList<LogEvent>();
			//---------------------------------------------------------
			if (selection != null) {
				for (Iterator< ? > i = ((StructuredSelection) selection)
						.iterator(); i.hasNext();) {
					Object obj = i.next();
					if (obj instanceof TEvent) {
						LogEvent logEvent = ((TEvent) obj).logEvent;
						if (logEvent != null && !list.contains(logEvent)) {
							list.add(logEvent);
						}
					}
				}
				Collections.sort(list, new Comparator<LogEvent>() {

					public int compare(LogEvent o1, LogEvent o2) {
						return (int) Math.signum(o1.getTimeStamp() - o2.getTimeStamp());
					}
				});
			}
			this.selectedEvents = Collections.unmodifiableList(list);
		}
	}
	//---------------------------------------------------------
	static class _LabelProvider extends LabelProvider implements IColorProvider, ITableLabelProvider {
		/**
		 * Supplies texts, icons and level colours for rows: warnings get a yellow background,
		 * errors and above a red one, and info keeps the default background.
		 */
		private static final Color INFO_FG_COLOR = new Color(null, 0, 0, 0);
		private static final Color INFO_BG_COLOR = null;
		private static final Color WARNING_FG_COLOR = new Color(null, 0, 0, 0);
		private static final Color WARNING_BG_COLOR = new Color(null, 255, 255, 0);
		private static final Color ERROR_FG_COLOR = new Color(null, 0, 0, 0);
		private static final Color ERROR_BG_COLOR = new Color(null, 255, 70, 70);
		private static final Color LINE_GRID_COLOR = new Color(null, 240, 240, 240);
		private WRLogTablePart logTablePart;

		/**
		 * Icon for INFO, WARN, and ERROR or higher; other levels get none.
		 */
		private static final Image getLevelImage(Level level) {
			if (level == Level.INFO) {
				return MFImages.get(MFImages.Key.INFO_OBJ);
			} else if (level ==Level.WARN) {
				return MFImages.get(MFImages.Key.WARNING_OBJ);
			} else if (level.isGreaterOrEqual(Level.ERROR)) {
				return MFImages.get(MFImages.Key.ERROR_OBJ);
			}
			return null;
		}

		public _LabelProvider(WRLogTablePart logTablePart) {
			super();
			this.logTablePart = logTablePart;
			Assert.isNotNull(this.logTablePart);
		}
		private LogColumn getLogColumn(int columnIndex) {
			TreeColumn column = logTablePart.treeViewer.getTree().getColumn(columnIndex);
			return (LogColumn) column.getData(LOG_COLUMN_DATA_KEY);
		}
		/**
		 * Converts a creation index into a display position through the tree's column order, so
		 * icons stay in the leftmost shown column even after columns are moved.
		 */
		private int getVisibleColumnIndex(int columnIndex) {
			Tree tree = logTablePart.treeViewer.getTree();
			int[] orderList = tree.getColumnOrder();
			for (int i = 0; i < orderList.length; i++) {
				if (orderList[i]==columnIndex) {
					return i;
				}
			}
			throw new RuntimeException(
					"Visible column index not found for column " + columnIndex);
		}
		@Override
		public void dispose() {
			super.dispose();
			logTablePart = null;
		}
		private void checkNoDisposed() {
			Assert.isNotNull(logTablePart, "Disposed"); //$NON-NLS-1$
		}
		public Color getForeground(Object element) {
			checkNoDisposed();
			if (element instanceof TEvent) {
				TEvent tEvent = (TEvent) element;
				Level level = tEvent.logEvent.getLevel();
				if (level == Level.INFO) {
					return INFO_FG_COLOR;
				} else if (level == Level.WARN) {
					return WARNING_FG_COLOR;
				} else if (level.isGreaterOrEqual(Level.ERROR)) {
					return ERROR_FG_COLOR;
				}
			}
			return null;
		}
		public Color getBackground(Object element) {
			checkNoDisposed();
			if (element instanceof TEvent) {
				TEvent tEvent = (TEvent) element;
				Level level = tEvent.logEvent.getLevel();
				if (level == Level.INFO) {
					return INFO_BG_COLOR;
				} else if (level == Level.WARN) {
					return WARNING_BG_COLOR;
				} else if (level.isGreaterOrEqual(Level.ERROR)) {
					return ERROR_BG_COLOR;
				}
			}
			return null;
		}
		private Image getModelImage(Object obj) {
			if (obj instanceof IMFElement) {
				return WebMLElementLabelProvider.INSTANCE.getImage(obj);
			} else if (obj instanceof Class) {
				return WebMLElementLabelProvider.INSTANCE.getGenericImage(obj);
			} else if (obj instanceof Image) {
				return (Image)obj;
			}
			return null;
		}
		/**
		 * Images appear only in the leftmost displayed column. Containers show their model icon,
		 * while events and their extra lines show the found marker when the event is in the
		 * current search result.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			try {
				columnIndex = getVisibleColumnIndex(columnIndex);
				if (columnIndex != 0) {
					return null;
				}
				if (element instanceof TContainer) {
					Object obj = getModelElement(((TContainer) element).data);
					return getModelImage(obj);
				}
				TEvent tEvent = null;
				if (element instanceof TExtraMsg) {
					element = ((TExtraMsg)element).tEvent;
				}
				if (element instanceof TEvent) {
					tEvent = (TEvent) element;
				}
				if (tEvent == null) {
					return null;
				}
				SearchLogEventResult searchResult = logTablePart.getSearchResult();
				if (searchResult==null || !searchResult.contains(tEvent.logEvent)) {
					return null;
				}
				return MFImages.get(MFImages.Key.LOG_EVENT_FOUND);
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
				return null;
			}
		}
		public String getColumnText(Object element, int columnIndex) {
			if (USE_CUSTOM_PAINTING && element instanceof TContainer) {
				return " "; //$NON-NLS-1$
			}
			if (element instanceof TRow) {
				return computeText((TRow)element, columnIndex);
			}
			return ""; //$NON-NLS-1$
		}

		/**
		 * Event rows give the field named by the column's LogColumn, and an unknown column throws.
		 * Container rows have text in column 0 only: the model text or label plus counts over the
		 * content provider's filtered children, for example "label  (3 elements    1 sub-models)"
		 * or "label  (1 element)". Extra lines fill only the message column.
		 */
		final String computeText(TRow element, int columnIndex) {
			checkNoDisposed();
			LogColumn logColumn = getLogColumn(columnIndex);
			if (element instanceof TEvent) {
				TEvent tEvent = (TEvent) element;

				if (LogColumn.ROW_ID == logColumn) {
					return tEvent.logEvent.idAsString;
				} else if (LogColumn.TIMESTAMP == logColumn) {
					return tEvent.logEvent.getTimeStampAsString();
				} else if (LogColumn.LEVEL == logColumn) {
					return tEvent.logEvent.getLevel().toString();
				} else if (LogColumn.THREAD == logColumn) {
					return tEvent.logEvent.getThreadName();
				} else if (LogColumn.CATEGORY == logColumn) {
					return tEvent.logEvent.getCategoryName();
				} else if (LogColumn.LINENUMBER == logColumn) {
					return Integer.toString(tEvent.logEvent.getLineNumber());
				} else if (LogColumn.SESSION_ID == logColumn) {
					return tEvent.logEvent.getSessionId();
				} else if (LogColumn.MODEL == logColumn) {
					return tEvent.logEvent.getModelIdsAsString();
				} else if (LogColumn.MESSAGE == logColumn) {
					return tEvent.logEvent.getMessage();
				} else {
					throw new RuntimeException("Unknown column " + logColumn
							+ " #" + columnIndex);
				}
			} else if (element instanceof TContainer) {
				if (columnIndex != 0) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				TContainer tContainer = (TContainer) element;
				Object obj = getModelElement(((TContainer) element).data);
				sb.append(getModelText(obj, tContainer.getLabel()));
				
				// children
				TRow[] children = logTablePart.treeContentProvider.getFilteredChildren(element);

				// sub-containers counter
				int subContainersCount = 0;
				for (TRow tRow : children) {
					if (tRow instanceof TContainer && ((TContainer)tRow).data!=null) {
						subContainersCount++;
					}
				}
				int childCount = children.length;
				sb.append("  (" + childCount + " element" + (childCount == 1 ? "" : "s")+ (subContainersCount>0?"    "+subContainersCount+" sub-models":"") +")");
				return sb.toString();
			} else if (element instanceof TExtraMsg) {
				if (LogColumn.MESSAGE != logColumn) {
					return null;
				}
				TExtraMsg tExtraMsg = (TExtraMsg) element;
				return tExtraMsg.line;
			}
			return null;
		}
		/**
		 * Element text, followed by the label in brackets when one is given; a non-element object
		 * gives the default label.
		 */
		private String getModelText(Object obj, String defaultLabel) {
			if (obj instanceof IMFElement) {
				return WebMLElementLabelProvider.INSTANCE.getText(obj)
						+ (Strings.isNullOrEmpty(defaultLabel) ? "" : (" ["
								+ defaultLabel + "]"));
			} else {
				return defaultLabel;
			}
		}
		/**
		 * Maps a model id to what its row shows: special ids give an image or a class, and other
		 * ids resolve through the project to an element only when exactly one id matches. Any
		 * exception, including one from a missing project, gives null.
		 */
		private Object getModelElement(String data) {
			try {
				if (data == null) {
					return null;
				}
				if (data.equals(Log4jParser.SpecialModelId.QUARTZ.id)) {
					return WebMLImages.get(WebMLImages.Key.QUARTZ);
				} else if (data.equals(Log4jParser.SpecialModelId.MODEL.id)) {
					return IWebProject.class;
				} else if (data.equals(Log4jParser.SpecialModelId.I18N.id)) {
					return ILocale.class;
				} else {
					IWebProject webProject = logTablePart.wrLogTableViewer
							.getLogView().getWebProject();
					Set<String> ids = webProject.getIdsByFinalId(data);
					if (ids == null || ids.isEmpty()) {
						return null;
					}

					String mfElementId = ids.iterator().next();
					IMFElement mfElement = webProject.getElementById(mfElementId);
					if (mfElement == null) {
						return null;
					}
					if (ids.size() != 1) {
						mfElement.getPublicType();
						return null;
					}
					return mfElement;
				}
			} catch (Throwable e) {
				return null;
			}
		}
	}
	//---------------------------------------------------------
	public static final class ColumnsRenderer {

		/**
		 * ColumnsRenderer holds column order and widths as a settings string,
		 * "NAME=width|NAME=width", read from saved settings or from the live tree.
		 */
		private static final String SEP = "|"; //$NON-NLS-1$
		private final List<ColumnRenderer> columns = new ArrayList<ColumnRenderer>();
		public final String settings;
		private ColumnsRenderer(java.util.List< ? extends ColumnRenderer> columns) {
			if (columns != null) {
				this.columns.addAll(columns);
			}
			this.settings = computeSettings(this.columns);
		}
		/**
		 * Parses the settings. A width that fails to parse falls back to the column's preferred
		 * width, and visible columns absent from the string are appended with their preferred
		 * widths. Example: "ROW_ID=50|MESSAGE=x" gives ROW_ID at 50, MESSAGE at its preferred
		 * width, then the remaining visible columns.
		 */
		private ColumnsRenderer(String settings) {
			Set<LogColumn> visitedLogColumns = new HashSet<LogColumn>();
			for (String token : StringUtils.split(StringUtils.defaultString(settings), SEP)) {
				token = token.trim();
				String[] parts = StringUtils.split(token, "="); //$NON-NLS-1$
				LogColumn logColumn = LogColumn.valueOf(parts[0].trim());
				if (logColumn == null) {
					continue;
				}
				visitedLogColumns.add(logColumn);
				int width = logColumn.preferredWidth;
				try {
					width = Integer.parseInt(parts[1].trim());
				} catch (Throwable e) {
				}
				columns.add(new ColumnRenderer(logColumn, width));
			}
			for (LogColumn logColumn : LogColumn.getVisibleColumns()) {
				if (visitedLogColumns.contains(logColumn)) {
					continue;
				}
				columns.add(new ColumnRenderer(logColumn));
			}
			this.settings = computeSettings(columns);
		}
		private final static String computeSettings(java.util.List<ColumnRenderer> columns) {
			List<String> newSettings = new ArrayList<String>(); 
			for (ColumnRenderer columnRenderer : columns) {
				newSettings.add(columnRenderer.setting);
			}
			return StringUtils.join(newSettings, SEP);
		}
		public final static  ColumnsRenderer getColumnsRenderer(String settings) {
			return new ColumnsRenderer(settings);
		}
		/**
		 * Captures the columns in creation order with their remembered widths; columns without a
		 * LogColumn are skipped.
		 */
		public final static ColumnsRenderer getColumnsRenderer(Tree tree) {
			List<ColumnRenderer> columns = new ArrayList<ColumnRenderer>();
			for (TreeColumn treeColumn : tree.getColumns()) {
				LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);
				if (logColumn == null) {
					continue;
				}
				int width = getTreeColumnWidth(treeColumn, false);
				columns.add(new ColumnRenderer(logColumn, width));
			}
			return new ColumnsRenderer(computeSettings(columns));
		}
		/**
		 * Sets the shown width; with save, the same value also becomes the remembered width.
		 */
		private final static int setTreeColumnWidth(TreeColumn treeColumn,
				int width, boolean save) {
			treeColumn.setWidth(width);
			if (save) {
				treeColumn.setData(TREE_COLUMN_WIDTH, width);
			}
			return width;
		}
		/**
		 * With current, returns the shown width; otherwise the remembered width, or the shown one
		 * if none is stored, and never less than 4.
		 */
		private final static int getTreeColumnWidth(TreeColumn treeColumn,
				boolean current) {
			if (current) {
				return treeColumn.getWidth();
			}
			Integer width = (Integer) treeColumn.getData(TREE_COLUMN_WIDTH);
			if (width == null) {
				width = treeColumn.getWidth();
			}
			return Math.max(4, width);
		}
	}
	/**
	 * One column entry: width is clamped to at least 0, and setting is its NAME=width token.
	 */
	public final static class ColumnRenderer {
		public final LogColumn logColumn;
		public final int width;
		public final String setting;
		private ColumnRenderer(LogColumn logColumn) {
			this(logColumn, logColumn.preferredWidth);
		}
		private ColumnRenderer(LogColumn logColumn, int width) {
			super();
			this.logColumn = logColumn;
			Assert.isNotNull(this.logColumn);
			this.width = Math.max(width, 0);
			this.setting = logColumn.name()+"="+width;
		}
	}
	
	//---------------------------------------------------------
	static final class _SortListener implements Listener {
		/**
		 * Header click handler: sorts by the clicked column with a refresh, keeping the selected
		 * events selected.
		 */
		final WRLogTablePart logTablePart;

		private _SortListener( WRLogTablePart logTablePart) {
			super();
			this.logTablePart = logTablePart;
			Assert.isNotNull(this.logTablePart);
		}

		public void handleEvent(final Event e) {
			try {
				final TreeColumn currentColumn = (TreeColumn) e.widget;
				logTablePart
						.executePreservingSelection(
								"Sort by column: "
										+ (currentColumn != null ? currentColumn
												.getText() : "Unknown"),
								new Runnable() {
									public void run() {
										logTablePart.sortByTreeColumn(
												currentColumn, null, true);
									}
								});
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
			}
		}
	}
	//---------------------------------------------------------
	private final class ResetColumnsAction extends Action {
		
		/**
		 * Menu action offered only when DEBUG is set: it restores creation order and preferred
		 * widths. The rules of computeValidTreeColumnWidth still apply, and the reset widths are
		 * not saved as remembered widths.
		 */
		public ResetColumnsAction() {
			super("Reset Columns");
		}
		private void resetColumnWidth(TreeColumn treeColumn) {
			if (treeColumn==null) {
				return;
			}
			// Reset width property
			LogColumn logColumn = (LogColumn) treeColumn.getData(LOG_COLUMN_DATA_KEY);
			int width = computeValidTreeColumnWidth(treeColumn, logColumn.preferredWidth);
			ColumnsRenderer.setTreeColumnWidth(treeColumn, width, false);
		}
		public void run() {
			try {
				Tree tree = treeViewer.getTree();
				TreeColumn[] columns = tree.getColumns();
				
				// Reset columns order
				int[] columnsOrder = new int[columns.length]; 
				for (int c=0; c<columns.length; c++) {
					TreeColumn treeColumn = columns[c];
					columnsOrder[c] = c;

					// Reset width
					resetColumnWidth(treeColumn);
				}
				tree.setColumnOrder(columnsOrder);
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
			}
		}
	}
	//---------------------------------------------------------
	public static final class SearchLogEventResult {
		/**
		 * Result of one search: the pattern used, which find compares to decide whether to rescan,
		 * and the set of matching events.
		 */
		private final LogTableSearchPattern lastLogTableSearchPattern;
		public final Set<LogEvent> foundLogEvents;
		private SearchLogEventResult( LogTableSearchPattern lastLogTableSearchPattern, Set<LogEvent> foundLogEvents) {
			super();
			this.lastLogTableSearchPattern = lastLogTableSearchPattern;
			this.foundLogEvents = foundLogEvents;
			Assert.isNotNull(this.lastLogTableSearchPattern);
			Assert.isNotNull(this.foundLogEvents);
		}
		private boolean contains(LogEvent logEvent) {
			if (logEvent==null) {
				return false;
			}
			return foundLogEvents.contains(logEvent);
		}
		public int getSize() {
			return foundLogEvents.size();
		}
	}
	//---------------------------------------------------------
	public interface ISearchLogEventResultListener {
		void searchResultChanged(SearchLogEventResult oldSearchResult, SearchLogEventResult newSearchResult);
	}
	private final List<ISearchLogEventResultListener> searchResultListeners = new ArrayList<ISearchLogEventResultListener>();
	public final void addSearchResultListener(ISearchLogEventResultListener listener) {
		if (searchResultListeners==null||listener==null||searchResultListeners.contains(listener)) {
			return;
		}
		searchResultListeners.add(listener);
	}
	public final void removeSearchResultListener(ISearchLogEventResultListener listener) {
		if (searchResultListeners==null||listener==null||!searchResultListeners.contains(listener)) {
			return;
		}
		searchResultListeners.remove(listener);
	}
	protected final void notifySearchResultChanged(SearchLogEventResult oldSearchResult, SearchLogEventResult newSearchResult) {
		for(ISearchLogEventResultListener listener : new ArrayList<ISearchLogEventResultListener>(searchResultListeners)) {
			try {
				listener.searchResultChanged( oldSearchResult, newSearchResult);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui"); //$NON-NLS-1$
			}
		}
	}

	//---------------------------------------------------------
	//---------------------------------------------------------
	//---------------------------------------------------------
	private final class CopyAction extends Action {
		public CopyAction() {
			super("Copy");
			ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		}
		public void run() {
			try {
				copySelectedLogEvents();
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
			}
		}
		public void update() {
			try {
				StructuredSelection selection = (StructuredSelection) treeViewer
						.getSelection();
				setEnabled(selection != null && !selection.isEmpty());
			} catch (Throwable exception) {
				setEnabled(false);
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
			}
		}
	}
	//---------------------------------------------------------
	private final class UseDateAsFilterAction extends Action {
		private Date fDate;
		private final boolean asStarting;

		public UseDateAsFilterAction(String text, boolean asStartingFlag) {
			super(text);
			this.asStarting = asStartingFlag;
		}
		
		private void setDate(Date date) {
			fDate = date;
		}

		private Date getDate() {
			return fDate;
		}

		/**
		 * Enabled only when exactly one event row is selected and it has a timestamp date, which
		 * is kept for run.
		 */
		public void update() {
			StructuredSelection selection = (StructuredSelection) treeViewer
					.getSelection();
			setDate(null);
			if (selection != null && selection.size() == 1) {
				Object obj = selection.getFirstElement();
				if (obj instanceof TEvent) {
					LogEvent logEvent = ((TEvent) obj).logEvent;
					if (logEvent != null) {
						setDate(logEvent.getTimeStampDate());
					}
				}
			}
			setEnabled(getDate() != null);
		}

		/**
		 * Writes the kept date into the starting or the ending date filter.
		 */
		public void run() {
			try {
				Date date = getDate();
				if (date == null) {
					return;
				}
				WRLogTableDateFilter dateFilter = (asStarting ? startingDateFilter
						: endingDateFilter);
				Assert.isNotNull(dateFilter);
				dateFilter.setDate(date, true);
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
			}
		}
	}
	
	//---------------------------------------------------------
	//---------------------------------------------------------
	//---------------------------------------------------------
	private static final class _ToolTipProvider implements VirtualToolTipFactory.ToolTipProvider {

		/**
		 * Builds HTML tooltips for rows and places them under the hovered row.
		 */
		private final WRLogTablePart logTablePart;
		_ToolTipProvider(WRLogTablePart logTablePart) {
			super();
			Preconditions.checkNotNull(logTablePart);
			this.logTablePart = logTablePart;
		}
		//---------------
		private void wrapHeader5( StringBuffer sb) {
			sb.insert(0, "<!-- header -->\n<div style=\"display:inline;\">\n<h5>\n");
			sb.append("</h5>\n</div>\n\n");
		}
		
		//---------------
		private void wrapIndenter( StringBuffer sb) {
			sb.insert(0, "<!-- properties -->\n<div style=\"margin:0px;padding-left:20px\">\n");
			sb.append("</div>\n\n");
		}
		
		//---------------
		private void appendIdSpan(StringBuffer sb, LogEvent logEvent) {
			sb.append("<span style=\"font-size:10px; padding-right:8px;\">["+logEvent.idAsString+"]</span>");
		}
		//---------------
		private void appendTitleSpan(StringBuffer sb, String title) {
			sb.append("<span style=\"font-size:16px; padding-right:8px;\">"+StringEscapeUtils.escapeXml(title)+"</span>\n");
		}
		//---------------
		private void appendImage(StringBuffer sb, Level level) {
			Image image = _LabelProvider.getLevelImage(level);
			String imageId = WRLogTablePart.class.getName()+'.'+level.toString();
			try {
				appendImage(sb, image, imageId, false);
			} catch (Throwable e) {
				Logs.logError(e, "Cannot append image for level "+level, WRUIPlugin.getDefault().getBundle());
			}
		}
		//---------------
		private void appendImage(StringBuffer sb, Image image, String imageId, boolean force) throws FileNotFoundException {
			// Writes the image as PNG under the plugin state location's temp folder, named by
			// imageId, only when that file does not exist yet. It then references the file with a
			// file URL using forward slashes. A null image or an empty id adds nothing.
			File imageFile = null;
			OutputStream outStream = null;
			try {
				if (image==null || Strings.isNullOrEmpty(imageId)) {
					return;
				}
				File targetDir = new File(
						WRUIPlugin.getDefault().getStateLocation().toFile(),
						"temp");
				imageFile = new File(targetDir, imageId
						+ ".png");
				if (!imageFile.exists()) {
					imageFile.getParentFile().mkdirs();
					ImageLoader imageLoader = new ImageLoader();
					imageLoader.data = new ImageData[] { image.getImageData() };
					outStream = new BufferedOutputStream(
							new FileOutputStream(imageFile));
					imageLoader.save(outStream, SWT.IMAGE_PNG);
				}
				sb.append("<img style=\"padding-right:4px; vertical-align:text-center;\" src=\"file:/"
						+ imageFile.getAbsolutePath().replace('\\', '/')
						+ "\"/>\n");
			} finally {
				IOUtils.closeQuietly(outStream);
			}
		}
		//---------------
		private void appendPropertyName(StringBuffer sb, String name) {
			if (StringUtils.isBlank(name)) {
				return;
			}
			sb.append("<span style=\"padding-right:4px; font-size:16px; font-weight:bold;\">"+name+":</span>\n");
		}
		//---
		private void appendProperty(StringBuffer sb, String name, String value) {
			sb.append("<!-- prop."+StringUtils.defaultString(name)+"-->\n<p style=\"margin:0px\">\n");
			appendPropertyName(sb, name);
			sb.append("<span style=\"font-size:16px;\">"+StringEscapeUtils.escapeXml(value)+"</span>\n");
			sb.append("</p>\n");
		}

		/**
		 * Uses the last model id of the event.
		 */
		private void appendModelProperty(StringBuffer sb, String label, LogEvent logEvent) {
			List<String> modelIds = logEvent.getModelIds();
			if (modelIds == null || modelIds.isEmpty()) {
				return;
			}
			String modelId = modelIds.get(modelIds.size()-1);
			appendModelProperty(sb, label, modelId);
		}

		/**
		 * Adds a model line with an image and, for elements, a link whose href is the element's
		 * XPath; nothing is added when the id yields no text.
		 */
		private void appendModelProperty(StringBuffer sb, String label, String modelId) {
			Object obj = logTablePart.treeLabelProvider.getModelElement(modelId);
			String text = logTablePart.treeLabelProvider.getModelText(obj, null);
			if (text==null) {
				return;
			}
			
			StringBuffer sbModel = new StringBuffer();
			String href = getModelHyperlinkRef(obj);
			boolean hasHRef = !Strings.isNullOrEmpty(href);
			Image image = logTablePart.treeLabelProvider.getModelImage(obj);
			if (image != null) {
				try {
					String imageId = WRLogTablePart.class.getName()+'.'+modelId;
					appendImage(sbModel, image, imageId, true);
				} catch (Throwable e) {
					Logs.logError(e, "Cannot append image for model "+modelId, WRUIPlugin.getDefault().getBundle());
				}
			}
			if (hasHRef) {
				sbModel.append("<a href=\""+href+"\">");
			}
			sbModel.append("<span style=\"font-size:16px;\">"+text+"</span>\n");
			if (hasHRef) {
				sbModel.append("</a>");
			}

			if (sbModel.length() > 0) {
				sb.append("<!-- prop.model -->\n<p style=\"margin:0px\">\n");
				appendPropertyName(sb, LogColumn.MODEL.label);
				sb.append(sbModel);
				sb.append("</p>\n");
			}
		}

		private String getModelHyperlinkRef(Object obj) {
			if (obj instanceof IMFElement) {
				return ((IMFElement)obj).getXPath();
			}
			return null;
		}

		/**
		 * In simple-message mode, events show only id and message, and containers plain text.
		 * Otherwise extra lines use their event; events get a header, properties and the escaped
		 * full message; containers get their model and a count. Failures are logged and give no
		 * tooltip.
		 */
		public String getToolTip(Object subject, Point pt) {
			try {
				TreeItem treeItem = (TreeItem) subject;
				if (treeItem == null) {
					return null;
				}
				TRow tRow = (TRow) treeItem.getData();

				// -------
				if (logTablePart.usedSimpleMessageAppender) {
					if (tRow instanceof TEvent) {
						LogEvent logEvent = ((TEvent) tRow).logEvent;
						StringBuffer sbHeader = new StringBuffer();
						appendIdSpan(sbHeader, logEvent);
						appendTitleSpan(sbHeader, logEvent.getMessage());
						wrapHeader5(sbHeader);
						return sbHeader.toString();
					} else {
						return logTablePart.treeLabelProvider.computeText(tRow, 0);
					}			
				}

				// -------
				if (tRow instanceof TExtraMsg) {
					tRow = ((TExtraMsg) tRow).tEvent;
				}
				if (tRow instanceof TEvent) {
					LogEvent logEvent = ((TEvent) tRow).logEvent;
					StringBuffer sbHeader = new StringBuffer();
					appendImage(sbHeader, logEvent.getLevel());
					appendTitleSpan(sbHeader, logEvent.getLevel().toString());
					appendIdSpan(sbHeader, logEvent);
					wrapHeader5(sbHeader);

					StringBuffer sbProperties = new StringBuffer();
					appendProperty(sbProperties, LogColumn.TIMESTAMP.label,
							logEvent.getTimeStampAsString());
					appendProperty(sbProperties, LogColumn.THREAD.label,
							logEvent.getThreadName());
					appendProperty(sbProperties, LogColumn.CATEGORY.label,
							logEvent.getCategoryName());
					appendProperty(sbProperties, LogColumn.LINENUMBER.label,
							Integer.toString(logEvent.getLineNumber()));
					appendModelProperty(sbProperties, LogColumn.MODEL.label,
							logEvent);
					wrapIndenter(sbProperties);

					StringBuffer sbDescription = new StringBuffer();
					sbDescription
							.append("\n<p><pre>"
									+ StringEscapeUtils.escapeXml(logEvent
											.getFullMessage(""))
									+ "</pre></p>");

					StringBuffer sb = new StringBuffer();
					sb.append(sbHeader);
					sb.append(sbProperties);
					sb.append(sbDescription);

					return sb.toString().trim();
				} else if (tRow instanceof TContainer) {
					TContainer tContainer = (TContainer) tRow;
					String name = logTablePart.treeLabelProvider.computeText(tRow, 0);
					List< ? extends TRow> children = tContainer.getChildren();
					int childrenSize = children.size();
					if (childrenSize<=0) {
						return null;
					}
					StringBuffer sb = new StringBuffer();
					String lastStr = "";
					// A container whose first child is an event describes that event's model and
					// counts its children as events. Otherwise its own model id is used, and the
					// count text from " (" onward is cut from its label.
					if (children.get(0) instanceof TEvent) {
						LogEvent logEvent = ((TEvent) children.get(0)).logEvent;
						appendModelProperty(sb, LogColumn.MODEL.label, logEvent);
						
						lastStr = "(" + childrenSize + " event" + (childrenSize > 1 ? "s" : "") + ")";
					} else {
						appendModelProperty(sb, LogColumn.MODEL.label, tContainer.data);
						
						int index = name.indexOf(" (");
						if (index >= 0) {
							lastStr = name.substring(index);
						} else {
							lastStr= "";
						}
					}
					if (!StringUtils.isBlank(lastStr)) {
						sb.append(lastStr);
					}
					
					return sb.toString().trim();
				}
				return null;
			} catch (Throwable exception) {
				WRUIStartupPlugin
						.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
				return null;
			}
		}

		/**
		 * Hit-tests at x 0 on the pointer's row, so hovering over any column finds the row's item.
		 */
		public Object getSubject(Control ctrl, Point pt) {
			Tree tree = (Tree) ctrl;
			pt = tree.toControl(0, pt.y);
			pt.x = 0;
			return tree.getItem(pt);
		}
		/**
		 * Places the tooltip just below the item and 5 pixels left of the pointer.
		 */
		public Point getShellLocation(Point pt, Object subject) {
			Tree tree = logTablePart.treeViewer.getTree();
			TreeItem treeItem = (TreeItem) subject;
			Rectangle treeItemBounds = treeItem.getBounds();
			Point treeItemLocation = tree.toDisplay(treeItemBounds.x, treeItemBounds.y);
			return new Point(pt.x - 5, treeItemLocation.y + treeItemBounds.height);
		}
	}
	//---------------------------------------------------------
	private static class WrapperGroupingValues {
		private static final String LABELS_SEPARATOR = " "; //$NON-NLS-1$
		private final String label;
		private String fToString;
		private final List<AbstractWrapperGroupingValue<?>> values;
		
		public WrapperGroupingValues(java.util.List<AbstractWrapperGroupingValue<?>> values) {
			super();
			Assert.isNotNull(values);
			this.values = values;
			this.label = createLabel();
		}
		protected String createLabel() {
			if (values==null || values.isEmpty()) {
				return ""; //$NON-NLS-1$
			}
			if (values.size()==1) {
				return values.iterator().next().getLabel();
			}
			StringBuilder sb = new StringBuilder();
			for(Iterator<AbstractWrapperGroupingValue<?>> it=values.iterator(); it.hasNext();) {
				AbstractWrapperGroupingValue<?> value = it.next();
				sb.append(value.getLabel());
				if (it.hasNext()) {
					sb.append(LABELS_SEPARATOR);
				}
			}
			return sb.toString();
		}

		public final String getLabel() {
			return label;
		}
		/**
		 * The hash depends only on the runtime class, so all tuples of one class share a hash, and
		 * HashMap lookups rely on equals, which compares the value lists.
		 */
		@Override
		public final int hashCode() {
			return getClass().hashCode();
		}
		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof WrapperGroupingValues)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			return ObjectUtils.equals(values, ((WrapperGroupingValues)obj).values);
		}
		@Override
		public String toString() {
			if (fToString == null) {
				fToString = getClass().getSimpleName()+"( "+getLabel()+")";
			}
			return fToString;
		}
	}
	//---------------------------------------------------------
	private WrapperGroupingValues getGroupValue(LogEvent logEvent, LogGroup logGroup) {
		// One value per column of the group, in the group's column order.
		Assert.isTrue(logEvent!=null&&logGroup!=null);
		List<AbstractWrapperGroupingValue<?>> values = new ArrayList<AbstractWrapperGroupingValue<?>>();
		for (LogColumn logColumn : logGroup.getColumns()) {
			AbstractWrapperGroupingValue<?> value = getColumnValueForGrouping(logEvent, logColumn);
			Assert.isNotNull(value);
			values.add(value);
		}
		return new WrapperGroupingValues(values);
	}
	
	//---------------------------------------------------------
	private WrapperGroupingValues getGroupModelValue(String content) {
		// Wraps a single model id as a one-value tuple for a model chain container.
		List<AbstractWrapperGroupingValue<?>> values = new ArrayList<AbstractWrapperGroupingValue<?>>();
		values.add(getColumnValueForGrouping(content, LogColumn.MODEL));
		return new WrapperGroupingValues(values);
	}
	
	//---------------------------------------------------------
	private AbstractWrapperGroupingValue<?> getColumnValueForGrouping(LogEvent logEvent, LogColumn logColumn) {
		// Reads the event's field for a grouping column; a column without the group flag, or with
		// no mapping here, throws.
		Assert.isTrue(logEvent!=null&&logColumn!=null);
		if (!logColumn.groupFlag) {
			throw new RuntimeException(logColumn+" log column can not be used to group events"); //$NON-NLS-1$
		}
		Object content = null;
		if (logColumn==LogColumn.THREAD) {
			content = logEvent.getThreadName();
		} else if (logColumn==LogColumn.CATEGORY) {
			content = logEvent.getCategoryName();
		} else if (logColumn==LogColumn.LINENUMBER) {
			content = logEvent.getLineNumber();
		} else if (logColumn==LogColumn.SESSION_ID) {
			content = logEvent.getSessionId();
		} else if (logColumn==LogColumn.MODEL) {
			content = logEvent.getModelIdsAsString();
		} else {
			throw new RuntimeException("Cannot evaluate a log event by "+logColumn+" log column"); //$NON-NLS-1$
		}
		return getColumnValueForGrouping(content, logColumn);
	}
	
	//---------------------------------------------------------
	private AbstractWrapperGroupingValue<?> getColumnValueForGrouping(Object content, LogColumn logColumn) {
		// Returns the cached value for this content and column, creating it on first use; line
		// numbers become integer values and the other columns string values.
		UnmodifiablePair<Object, LogColumn> pair = new UnmodifiablePair<Object, WRLogTableViewer.LogColumn>( content, logColumn);
		AbstractWrapperGroupingValue<?> columnValueForGrouping = columnValueForGroupingCache.get(pair);
		if (columnValueForGrouping == null) {
			if (logColumn==LogColumn.THREAD) {
				columnValueForGrouping = new StringValueForGrouping((String)content);
			} else if (logColumn==LogColumn.CATEGORY) {
				columnValueForGrouping = new StringValueForGrouping((String)content);
			} else if (logColumn==LogColumn.LINENUMBER) {
				columnValueForGrouping = new IntegerValueForGrouping((Integer)content);
			} else if (logColumn==LogColumn.SESSION_ID) {
				columnValueForGrouping = new StringValueForGrouping((String)content);
			} else if (logColumn==LogColumn.MODEL) {
				columnValueForGrouping = new StringValueForGrouping((String)content);
			} else {
				throw new RuntimeException("Cannot evaluate a log event by "+logColumn+" log column"); //$NON-NLS-1$
			}
			columnValueForGroupingCache.put(pair, columnValueForGrouping);
		}
		return columnValueForGrouping;
	}
	//---------------------------------------------------------
	private static abstract class AbstractWrapperGroupingValue<A> {

		/**
		 * Grouping value whose hash is computed once from class and content; it equals only values
		 * of the same class with equal content. The label is computed in the constructor after
		 * content is set.
		 */
		private final A content;
		private final int fHashCode;
		private String fToString;
		private final String label;
		
		public AbstractWrapperGroupingValue(A content) {
			super();
			this.content = content;
			this.fHashCode = getClass().hashCode()^ObjectUtils.hashCode(content);
			this.label = computeLabel();
		}

		public final A getContent() {
			return content;
		}
		
		abstract protected String computeLabel();
		
		public final String getLabel() {
			return label;
		}
		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof AbstractWrapperGroupingValue)) {
				return false;
			}
			if (obj.getClass() != getClass()) {
				return false;
			}
			@SuppressWarnings("unchecked")
			AbstractWrapperGroupingValue<A> other = (AbstractWrapperGroupingValue<A>)obj;
			return ObjectUtils.equals(content, other.content);
		}
		@Override
		public final int hashCode() {
			return fHashCode;
		}
		@Override
		public final String toString() {
			if (fToString == null) {
				fToString = getClass().getSimpleName()+"( "+content+")";
			}
			return fToString;
		}
	}
	//---------------------------------------------------------
	private final static class StringValueForGrouping extends AbstractWrapperGroupingValue<String> {

		/**
		 * Null content becomes empty, so null and empty strings fall into the same group.
		 */
		public StringValueForGrouping(String content) {
			super( StringUtils.defaultString(content));
		}
		@Override
		protected final String computeLabel() {
			return getContent();
		}
	}
	//---------------------------------------------------------
	private final static class IntegerValueForGrouping extends AbstractWrapperGroupingValue<Integer> {
		public IntegerValueForGrouping(Integer content) {
			super( content);
		}
		@Override
		protected final String computeLabel() {
			return Integer.toString( getContent().intValue());
		}
	}
}
