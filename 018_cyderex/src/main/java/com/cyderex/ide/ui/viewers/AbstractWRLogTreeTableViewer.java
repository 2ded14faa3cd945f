/*
 * Extends a JFace tree viewer with its own element-to-widget map, and nests an abstract content
 * provider for a log tree made of containers, events and extra-message rows. The viewer's mapping
 * hooks keep that map in step with the superclass. The provider builds an id index of all events
 * whenever the input changes. It caches the filtered, sorted children of each row, and derives
 * from them the flat list of shown events, used for first/last and next/previous navigation, and
 * the per-level counts. Filtering uses the part's level and date settings, and sorting uses the
 * root's column and direction. Cached children and the shown list persist until resetCache or
 * dispose clears them.
 */
package com.cyderex.ide.ui.viewers;

import static com.cyderex.ide.ui.viewers.WRLogTablePart.DEBUG;

import com.cyderex.commons.mf.Log4jParser;
import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.ui.viewers.WRLogLevelFilter.LevelFilterValue;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TContainer;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TEvent;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TExtraMsg;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TRoot;
import com.cyderex.ide.ui.viewers.WRLogTablePart.TRow;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.FilterSettingData;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Level;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

public abstract class AbstractWRLogTreeTableViewer extends TreeViewer {
	public AbstractWRLogTreeTableViewer(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Subclasses supply the content provider, bound to the given log table part.
	 */
	abstract AbstractWRLogTreeTableContentProvider
	        createContentProvider(WRLogTablePart logTablePart);
	
	/**
	 * Mirrors the superclass element mapping so getWidget can find an element's item. It is
	 * cleared whenever that mapping may be rebuilt: unmap all, dispose, or a change of hash lookup
	 * or comparer.
	 */
	private final Map<Object,Widget> itemByElement = new HashMap<Object,Widget>();
	
	/**
	 * Returns null for a null or unknown element. An entry whose widget is already disposed is
	 * dropped and also reported as null.
	 */
	final Widget getWidget(Object element) {
		if (element == null) {
			return null;
		}
		Widget widget =  itemByElement.get(element);
		if (widget != null && widget.isDisposed()) {
			unregister(element);
			widget = null;
		}
		return widget;
	}
	
	private final void register(Object element, Widget item) {
		if (element == null) {
			return;
		}
		
		if (item == null) {
			unregister(element);
		}
		
		itemByElement.put(element,item);
	}

	private final void unregister(Object element) {
		if (element == null) {
			return;
		}
		
		itemByElement.remove(element);
	}
	
	private final void reset() {
		itemByElement.clear();
	}
	
	@Override
	protected final void mapElement(Object element, Widget item) {
		super.mapElement(element, item);
		register(element, item);
	}

	@Override
	protected final void unmapElement(Object element) {
		super.unmapElement(element);
		unregister(element);
	}

	@Override
	protected final void unmapAllElements() {
		super.unmapAllElements();
		reset();
	}

	@Override
	protected final void handleDispose(DisposeEvent event) {
		super.handleDispose(event);
		reset();
	}

	@Override
	public final void setUseHashlookup(boolean enable) {
		super.setUseHashlookup(enable);
		reset();
	}

	@Override
	public final void setComparer(IElementComparer comparer) {
		super.setComparer(comparer);
		reset();
	}
	

	/**
	 * Walks the tree depth first and puts every TEvent under its log event id, with no filtering,
	 * so the map covers hidden events too. Nested containers recurse and other row kinds are
	 * ignored. Assertions reject an event without a log event and any id seen twice, so ids must
	 * be unique across the whole tree.
	 */
	protected final static void fillTEventsMap(TContainer tContainer, Map<Integer,TEvent> map) {
		if (tContainer == null) {
			/*
			 * Guard
			 */
			return;
		}
		
		List<? extends TRow> children = tContainer.getChildren();
		for (TRow child : children) {
			if (child instanceof TContainer) {
				AbstractWRLogTreeTableViewer.fillTEventsMap((TContainer) child, map);
				
			} else if (child instanceof TEvent) {
				TEvent tEvent = (TEvent) child;
				Assert.isNotNull(tEvent.logEvent);
				
				Integer key = new Integer(tEvent.logEvent.id);
				Assert.isTrue(!map.containsKey(key), "Event already visited by id '" + key + "'");
				
				map.put(key, tEvent);
			}
		}
	}

	

	/**
	 * Holds three caches: tEventsById, built in inputChanged; childrenMap, filled lazily per row;
	 * and shownLogEvents, built from childrenMap.
	 */
	public abstract static class AbstractWRLogTreeTableContentProvider implements IContentProvider {
		private Map<Integer,TEvent> tEventsById;
		private WRLogTablePart logTablePart;
		/**
		 * Null means not computed yet; getShownLogEvents fills it on demand.
		 */
		List<Log4jParser.LogEvent> shownLogEvents;
		
		public AbstractWRLogTreeTableContentProvider(WRLogTablePart logTablePart) {
			this.logTablePart = logTablePart;
			Assert.isNotNull(this.logTablePart);
		}

		protected final WRLogTablePart getLogTablePart() {
			return logTablePart;
		}

		@Override
		public void dispose() {
			this.logTablePart = null;
			this.shownLogEvents = null;
			this.tEventsById = null;
			// childrenMap is final, so it is emptied rather than set to null.
			this.childrenMap.clear();
		}

		
		/**
		 * Also clears the part's search result. tEventsById is kept, since it depends only on the
		 * input and not on filter or sort settings.
		 */
		public void resetCache() {
			getLogTablePart().setSearchResult(null);
			childrenMap.clear();
			shownLogEvents = null;
		}

		
		/**
		 * Gets the list of shown log events, computing it (with a busy indicator)
		 * 		when it is not cached yet.
		 */
		@SuppressWarnings("unchecked")
		public final List<Log4jParser.LogEvent> getShownLogEvents() {
			// showWhile runs the computation synchronously under a busy cursor, so the field is
			// set before the return below.
			if (this.shownLogEvents == null) {
				BusyIndicator.showWhile(
					(Display)null,
					new Runnable(){
						@Override
						public void run() {
							shownLogEvents = computeShownLogEvents();
						}
					}
				);
			}
			return shownLogEvents;
		}

		/**
		 * Gets the first or the last shown log event.
		 * @param first true for the first shown event, false for the last one
		 * @return the shown event, or null if no event is shown
		 */
		public final Log4jParser.LogEvent getShownEvent(boolean first) {
			List<Log4jParser.LogEvent> list = getShownLogEvents();
			
			if (!list.isEmpty()) {
				if (first) {
					return list.get(0);			
				} else {
					return list.get(list.size()-1);
				}
			} else {
				return null;
			}
		}

		/**
		 * Computes the unmodifiable list of all shown log events of the tree input.
		 */
		protected final List<LogEvent> computeShownLogEvents() {
			List<Log4jParser.LogEvent> list = new ArrayList<Log4jParser.LogEvent>();
			
			// Events come from the viewer input cast to TRoot. A null input yields an empty list
			// because of the guard in fillShownLogEvents.
			WRLogTablePart.TRoot tRoot = (WRLogTablePart.TRoot) getLogTablePart().getTreeViewer().getInput();
			this.fillShownLogEvents(list, tRoot);

			
			return Collections.unmodifiableList(list);
		}
		
		/**
		 * Recursive on children
		 * @param list
		 * @param tRow
		 */
		private final void fillShownLogEvents(List<Log4jParser.LogEvent> list, TRow tRow) {
			// Appends log events in tree order, keeping only the first appearance of each, since
			// contains skips one already added.
			if (tRow == null)  return;
			
			for (TRow child : getFilteredChildren(tRow)) {
				// Meeting an extra-message row adds the log event of its owning event and ends the
				// loop for this row, so later siblings are not visited.
				if ( child instanceof TExtraMsg ) {
					LogEvent logEvent = ((TExtraMsg) child).tEvent.logEvent;
					if ( !list.contains(logEvent) ) {
						list.add(logEvent);
					}
					return;
				}
				else if ( child instanceof TEvent ) {
					LogEvent logEvent = ((TEvent) child).logEvent;
					if ( !list.contains(logEvent) ) {
						list.add(logEvent);
					}
				} else {
					fillShownLogEvents(list, child);
				}
			}
		}
		
		
		/**
		 * Computes and gets the unmodifiable map with the count of shown events for each log level
		 */
		public final Map<Level,MutableInt> getEventsCountByLevel() {
			// Counts distinct TEvents among the filtered children; the HashSet drops repeats. For
			// example, shown events at WARN, WARN and ERROR give {WARN=2, ERROR=1}. Levels with no
			// shown event have no entry, and although the map is unmodifiable, its MutableInt
			// values are not.
			Map<Level,MutableInt>  eventsCountByLevelMap = new HashMap<Level,MutableInt>();
			
			Collection<WRLogTablePart.TEvent> tEvents = new HashSet<WRLogTablePart.TEvent>();
			WRLogTablePart.TRoot tRoot = (WRLogTablePart.TRoot) getLogTablePart().getTreeViewer().getInput();
			this.fillTEvents(tRoot, tEvents);
			
			for (TEvent tEvent : tEvents) {
				Level level = tEvent.logEvent.getLevel();
				
				MutableInt cnt = eventsCountByLevelMap.get(level);
				if (cnt == null) {
					cnt = new MutableInt(1);
					eventsCountByLevelMap.put(level, cnt);
				} else {
					cnt.increment();
				}
			}
			return Collections.unmodifiableMap(eventsCountByLevelMap);
		}
		/**
		 * Recursive on children
		 * @param tContainer
		 * @param tEvents
		 */
		private final void fillTEvents(TContainer tContainer,	Collection<TEvent> tEvents) {
			// Unlike fillShownLogEvents, this recurses only into containers, and extra-message
			// rows are ignored.
			if (tContainer == null) {
				/*
				 * Guard
				 */
				return;
			}
			for (TRow child : getFilteredChildren(tContainer)) {
				if (child instanceof TContainer) {
					fillTEvents((TContainer) child, tEvents);
				} else if (child instanceof TEvent) {
					tEvents.add((TEvent) child);
				}
			}
		}
		public final TEvent getTEventById(int id) {
			// Relies on the index created in inputChanged and covers every event, shown or not. An
			// unknown id gives null.
			return tEventsById.get(new Integer(id));
		}


		
		@Override
		public final void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Rebuilds the id index and passes the root's group count to the part, or 0 for a null
			// input. The children cache and the shown list are not cleared here; resetCache does
			// that.
			if (DEBUG) System.err.println("            Executing inputChanged");
			long t = System.currentTimeMillis();
			TRoot tRoot = (TRoot) newInput;

			this.tEventsById = new HashMap<Integer, TEvent>();
			AbstractWRLogTreeTableViewer.fillTEventsMap(tRoot, this.tEventsById);

			if (DEBUG) {
				long t2 = System.currentTimeMillis();
				System.err.println("            1) fillTEventsMap in " + (t2 -t));
				t = t2;
			}

			
			getLogTablePart().updatePopupMenuManager(tRoot != null ? tRoot.getLogGroupsCounter() : 0);
			
			if (DEBUG) {
				long t2 = System.currentTimeMillis();
				System.err.println("            2) updateTablePopupMenuManager in " + (t2 -t));
				t = t2;
			}

		}

		/**
		 * Caches each row's filtered, sorted children. A null result is stored as an empty array,
		 * so each row is computed at most once until the cache is cleared.
		 */
		private final Map<TRow, TRow[]> childrenMap = new HashMap<TRow,TRow[]>();
		public final TRow[] getFilteredChildren(TRow tRow) {
			TRow[] children = childrenMap.get(tRow);
			
			if (children == null) {
				children = computeFilteredChildren(tRow);
				if (children == null) {
					children = new TRow[0];
				}
				childrenMap.put(tRow, children);
			}
			return children;
		}

		
		
		private final TRow[] computeFilteredChildren(TRow tRow) {
			List<? extends TRow> children = tRow.getChildren();
			
			// With the simple message appender, and for any row that is not a container, children
			// are returned unfiltered and unsorted.
			if ( getLogTablePart().isUsedSimpleMessageAppender() ) {
				return children.toArray(new TRow[0]);
			}
			
			if (!(tRow instanceof TContainer)) {
				return children.toArray(new TRow[0]);
			}
			
			long t = System.currentTimeMillis();
			List<TRow> filteredChildren = new ArrayList<TRow>();
			// Events are kept only if canBeShown accepts them. Other rows are kept only if their
			// own filtered children are not empty; that call recurses and caches the child's
			// result too. For example, a group whose events are all below the level filter is
			// dropped.
			for (TRow child : children) {
				if (child instanceof TEvent) {
					if (canBeShown((TEvent) child)) {
						filteredChildren.add(child);
					}
				} else {
					TRow[] subChildren = getFilteredChildren(child);
					int length = subChildren.length;
					if (length > 0) {
						filteredChildren.add(child);
					}
				}
			}
			if (DEBUG) {
				long t2 = System.currentTimeMillis();
				if (t2 != t) {
					System.err.println("                *) getFilteredChildren.filter in " + (t2 -t));
				}
				t = t2;
			}
			
			
			// Sort column and direction come from the root, so every row sorts the same way.
			TRoot tRoot = tRow.getRoot();
			LogColumn sorterLogColumn = tRoot.getSorterLogColumn();
			int sortingDirection = tRoot.getSortingDirection();
			
			List<TRow> sortedChildren = null;
			if (tRow.isSortable()) {
				sortedChildren = sortBy(filteredChildren, sorterLogColumn, sortingDirection);
			} else {
				sortedChildren = filteredChildren;
			}
			if (DEBUG) {
				long t2 = System.currentTimeMillis();
				if (t2 != t) {
					System.err.println("                *) getFilteredChildren.sort in " + (t2 -t));
				}
				t = t2;
			}
			return sortedChildren.toArray(new TRow[0]);
		}

		
		/**
		 * @param logEvent If logEvent is null or not shown, the first one (next) or the last one (previous) is taken
		 * @param next true for the next event, false for the previous one
		 * @return the shown next (or previous) event, with a flag set to true when the list was restarted
		 */
		@SuppressWarnings({ "unchecked" })
		public final UnmodifiablePair<Log4jParser.LogEvent,Boolean> getNextEvent(Log4jParser.LogEvent logEvent, boolean next) {		
			// A null or unshown event has index -1. Next then moves to 0 without the restart flag,
			// while previous wraps to the last event with the flag set. With 5 events, next from
			// index 4 gives index 0 and true; previous from index 2 gives index 1 and false.
			boolean loopFlag = false;
			
			List<LogEvent> list = getShownLogEvents();
			if (list.isEmpty()) {
				return new UnmodifiablePair<Log4jParser.LogEvent,Boolean>(null, Boolean.FALSE);
			}
			int index = list.indexOf(logEvent);
	
			// With a single event, next from it wraps to itself with the flag true.
			int endIndex = list.size() - 1;
			if (next) {
				if (index >= endIndex) {
					index=0; /* <= last one restart to first one */
					loopFlag=true;
				} else {
					index++;
				}
			} else {
				if (index <= 0) {
					index = endIndex; /* <= first one restart to last one */
					loopFlag=true;
				} else {
					index--;
				}
			}
	
			LogEvent newLogEvent = list.get(index);
			
			return new UnmodifiablePair<Log4jParser.LogEvent,Boolean>(newLogEvent,Boolean.valueOf(loopFlag));
		}
		

		
		public final boolean canBeShown(TEvent tEvent) {	
			// Hides an event with no log event, or when the part has no filter settings.
			LogEvent logEvent = tEvent!=null ? tEvent.logEvent : null; 
			if ( logEvent == null ) return false;
			
			
			FilterSettingData filterSettingData =  getLogTablePart().getFilterSettingData();
			if  ( filterSettingData == null ) return false;
			
			LevelFilterValue levelFilterValue = filterSettingData.getLevelFilterValue();
			// Keeps events at or above the filter level.
			if (!logEvent.getLevel().isGreaterOrEqual(levelFilterValue.dom4jLevel)) {
				return false;
			}

			if (filterSettingData.isEnabledStarting()) {
				// Both date bounds are exclusive: an event stamped exactly at the starting or
				// ending date fails before/after and is hidden.
				if (!filterSettingData.getStartingDate().before(logEvent.getTimeStampDate())) {
					return false;
				}
			}
				
			if (filterSettingData.isEnabledEnding()) {
				if (!filterSettingData.getEndingDate().after(logEvent.getTimeStampDate())) {
					return false;
				}
			}
			
			return true;
		}
		


		private final List<TRow> sortBy(List<TRow> children, final LogColumn sorterLogColumn, final int sortingDirection) {
			final int sortingDirFactor;
			// These assertions run before the empty check, so even an empty list needs a valid
			// column and direction.
			Assert.isNotNull(sorterLogColumn);
			Assert.isTrue(sortingDirection == SWT.UP || sortingDirection == SWT.DOWN);

			
			if (children == null || children.isEmpty()) {
				return children;
			}
			
			/*
			 * Sort a copy, leaving the given list untouched
			 */
			children = new ArrayList<TRow>(children);
			
			// The type of the first child picks the comparator. If it is neither an event nor a
			// container, the copy is returned unsorted.
			if (children.get(0) instanceof TEvent) {
				sortingDirFactor = (sortingDirection==SWT.UP ? 1 : -1);
				Collections.sort(children, new Comparator<TRow>() {
					public int compare(TRow o1, TRow o2) {
						try {
							int result = 0;
							
							// A list mixing row classes fails this assertion inside compare, where
							// it is caught, logged and treated as equal.
							Assert.isTrue(o1.getClass() == o2.getClass());
							
							if (o1 instanceof TEvent) {
								TEvent tEvent1 = (TEvent) o1;
								TEvent tEvent2 = (TEvent) o2;
			
								if (!sorterLogColumn.sortFlag) {
									throw new RuntimeException("Invalid sorter column " + sorterLogColumn);
								}
								
								if (WRLogTableViewer.LogColumn.ROW_ID  == sorterLogColumn)  {
									int id1 = tEvent1.logEvent.id;
									int id2 = tEvent2.logEvent.id;
									
									// Ascending by id before the direction factor is applied.
									result = id1 - id2;
								} else if (WRLogTableViewer.LogColumn.TIMESTAMP  == sorterLogColumn)  {
									long time1 = tEvent1.logEvent.getTimeStamp();
									long time2 = tEvent2.logEvent.getTimeStamp();
									
									// Longs are compared explicitly rather than subtracted, so the
									// result is not a truncated long difference.
									result = time1 < time2 ? -1 : (time1 > time2 ? 1 : 0);
								} else if (WRLogTableViewer.LogColumn.LEVEL == sorterLogColumn)  {
									int level1 = tEvent1.logEvent.getLevel().toInt();
									int level2 = tEvent2.logEvent.getLevel().toInt();

									result = level1 - level2;
								} else if (WRLogTableViewer.LogColumn.THREAD == sorterLogColumn)  {
									result = tEvent1.logEvent.getThreadName().compareTo(tEvent2.logEvent.getThreadName());						
								} else if (WRLogTableViewer.LogColumn.CATEGORY == sorterLogColumn) {
									result = tEvent1.logEvent.getCategoryName().compareTo(tEvent2.logEvent.getCategoryName());
								} else if (WRLogTableViewer.LogColumn.LINENUMBER == sorterLogColumn)  {
									int lineNum1 = tEvent1.logEvent.getLineNumber();
									int lineNum2 = tEvent2.logEvent.getLineNumber();
									result = lineNum1 - lineNum2;
								} else if (WRLogTableViewer.LogColumn.SESSION_ID == sorterLogColumn)  {
									result = tEvent1.logEvent.getSessionId().compareTo(tEvent2.logEvent.getSessionId());
								} else if (WRLogTableViewer.LogColumn.MODEL == sorterLogColumn) {
									result = tEvent1.logEvent.getModelIdsAsString().compareTo(tEvent2.logEvent.getModelIdsAsString());
								}  else {
									throw new RuntimeException("Unknown sorter column " + sorterLogColumn);
								}
							} else {
								throw new RuntimeException("Unsupported sorting by " + sorterLogColumn + " for " + o1.getClass() );
							}
							// The factor of -1 reverses every comparison for SWT.DOWN.
							return sortingDirFactor * result;
						} catch (Throwable thr) {
							// Any Throwable, including the invalid-column exceptions above, is
							// logged and the pair is treated as equal, so the sort still
							// completes.
							WRUIStartupPlugin.logException(thr, "com.cyderex.ide.ui");
							return 0;
						}
					}
				});
			} else if (children.get(0) instanceof TContainer) {
				Collections.sort(children, new Comparator<TRow>() {
					public int compare(TRow o1, TRow o2) {
						try {
							int result = 0;

							Assert.isTrue(o1.getClass() == o2.getClass());
							
							if (o1 instanceof TContainer) {
								TContainer tContainer1 = (TContainer) o1;
								TContainer tContainer2 = (TContainer) o2;
								
								/*
								 * Containers are sorted by the text of the first column
								 */
								WRLogTablePart._LabelProvider treeLabelProvider = getLogTablePart().getTreeLabelProvider();
								String text1 = treeLabelProvider.computeText(tContainer1, 0); 
								String text2 = treeLabelProvider.computeText(tContainer2, 0);
								
								result = text1.compareToIgnoreCase(text2);
							} else {
								throw new RuntimeException("Unsupported sorting by " + sorterLogColumn + " for " + o1.getClass() );
							}
							// No direction factor here: containers are always ascending, ignoring
							// case.
							return result;
						} catch (Throwable thr) {
							WRUIStartupPlugin.logException(thr, "com.cyderex.ide.ui");
							return 0;
						}
					}
				});
			}
			return children;
		}

		
	}
}
