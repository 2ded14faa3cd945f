/*
 * Builds the log view's table presentation and holds its filter state. The level value and the
 * last date-filter events are kept here, turned into an immutable FilterSettingData and pushed to
 * WRLogTablePart, which filters, groups and displays. The constructor wires the table part,
 * finder, date filters and an empty grouping before any control exists. createPartControl then
 * builds the controls and registers the listeners that push new settings and refresh. readLogFile
 * parses a file into events for the table part.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.Log4jAppenderPattern;
import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.commons.mf.Log4jParser.ParserBlockingException;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.viewers.WRLogLevelFilter.LevelFilterValue;
import com.cyderex.ide.ui.viewers.WRLogTableDateFilter.DateFilterChangedEvent;
import com.cyderex.ide.ui.viewers.WRLogTableGroupsPart.GroupsChangedEvent;
import com.cyderex.ide.ui.viewers.WRLogTableGroupsPart.LogGroup;
import com.cyderex.ide.ui.viewers.WRLogTablePart.ColumnsRenderer;
import com.cyderex.ide.ui.viewers.WRLogTablePart.RefreshEventType;
import com.cyderex.ide.ui.views.WRLogView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.texteditor.FindReplaceAction;

/**
 * The log view's table presentation: the level, date and group settings above, the search bar
 * and the table of parsed log events below. Every settings change refreshes the table.
 */
public class WRLogTableViewer extends WRLogView.AbstractWRLogViewer {

	/**
	 * The table's columns. sortFlag: the column sorts the events; groupFlag: events can be grouped
	 * by it; searchFlag: the search bar can look in it.
	 */
	public static enum LogColumn {
		/**
		 * Arguments in order: label, preferred width, then the moveable, sort, group and search
		 * flags. ROW_ID is the only column that cannot move and MESSAGE the only one that cannot
		 * sort; LINENUMBER can group but is not searched.
		 */
		ROW_ID("#", 60, false, true, false, false), //
		TIMESTAMP("Timestamp", 160, true, true, false, false), //
		LEVEL("Level", 60, true, true, false, false), //
		THREAD("Thread", 120, true, true, true, true), //
		CATEGORY("Category", 160, true, true, true, true), //
		LINENUMBER("Line", 50, true, true, true, false), //
		SESSION_ID("Session Id", 120, true, true, true, true), //
		MODEL("Model", 120, true, true, true, true), //
		MESSAGE("Message", 500, true, false, false, true);

		public final String label;
		public final int preferredWidth;
		public final boolean moveableFlag;
		public final boolean sortFlag;
		public final boolean groupFlag;
		public final boolean searchFlag;

		private LogColumn(String label, int preferredWidth, boolean moveableFlag, boolean sortFlag,
				boolean groupFlag, boolean searchFlag) {
			this.label = label;
			this.preferredWidth = preferredWidth;
			this.moveableFlag = moveableFlag;
			this.sortFlag = sortFlag;
			this.groupFlag = groupFlag;
			this.searchFlag = searchFlag;
		}

		public static List<LogColumn> getVisibleColumns() {
			// Every column, in declaration order, as a fixed-size list backed by the values array.
			return Arrays.asList(values());
		}
	}

	/**
	 * The filters in force: the minimum level and the optional starting and ending dates.
	 */
	public static final class FilterSettingData {
		private final LevelFilterValue levelFilterValue;
		private final boolean enabledStarting, enabledEnding;
		private final Date startingDate, endingDate;

		private FilterSettingData(LevelFilterValue levelFilterValue, boolean enabledStarting,
				Date startingDate, boolean enabledEnding, Date endingDate) {
			this.levelFilterValue = levelFilterValue;
			// An enabled filter without a date is stored as disabled, so a true isEnabledStarting
			// or isEnabledEnding always comes with a date. Example: enabled true with a null date
			// gives false.
			this.enabledStarting = enabledStarting && startingDate != null;
			this.startingDate = startingDate;
			this.enabledEnding = enabledEnding && endingDate != null;
			this.endingDate = endingDate;
		}

		public LevelFilterValue getLevelFilterValue() {
			return levelFilterValue;
		}

		public boolean isEnabledStarting() {
			return enabledStarting;
		}

		public Date getStartingDate() {
			return startingDate;
		}

		public boolean isEnabledEnding() {
			return enabledEnding;
		}

		public Date getEndingDate() {
			return endingDate;
		}
	}

	/**
	 * The groups in force; none when grouping is off.
	 */
	public static final class GroupSettingData {
		private final List<LogGroup> groups;

		private GroupSettingData(List<LogGroup> groups) {
			// Copied and then wrapped, so later changes to the caller's list do not reach the
			// table and nobody can change it through getGroups.
			this.groups = Collections.unmodifiableList(new ArrayList<LogGroup>(groups));
		}

		public List<LogGroup> getGroups() {
			return groups;
		}

		public Set<LogColumn> getGroupedLogColumns() {
			// Keeps first-seen order and drops repeats: groups [THREAD, CATEGORY] and [CATEGORY,
			// MODEL] give THREAD, CATEGORY, MODEL.
			Set<LogColumn> columns = new LinkedHashSet<LogColumn>();
			for (LogGroup group : groups) {
				columns.addAll(group.getColumns());
			}
			return columns;
		}
	}

	/**
	 * Asks for a whole number between min and max; OK is enabled only for such a number.
	 */
	public static class RangeInputDialog extends Dialog {
		private final String title, message;
		private final int min, max;
		private Text text;
		private Label errorLabel;
		/**
		 * The last parsed number, set even when it is out of range; callers read it after the
		 * dialog closed with OK.
		 */
		private int value;

		public RangeInputDialog(Shell parentShell, String title, String message, int min, int max) {
			super(parentShell);
			this.title = title;
			this.message = message;
			this.min = min;
			this.max = max;
		}

		public int getValue() {
			return value;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(title);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			// The range is appended to the message, so min 1 and max 100 give "... (1 - 100)".
			new Label(composite, SWT.WRAP).setText(message + " (" + min + " - " + max + ")");
			text = new Text(composite, SWT.SINGLE | SWT.BORDER);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.addModifyListener(new RangeInputModifyListener(this));
			errorLabel = new Label(composite, SWT.NONE);
			errorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			return composite;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			// Must follow the button creation, because validateTextField enables or disables the
			// OK button, which does not exist before. With the text still empty, parsing fails, so
			// the dialog opens with OK disabled and "Not a number" shown.
			validateTextField();
		}

		void validateTextField() {
			String error = null;
			try {
				// Example with min 1 and max 10: " 5 " is trimmed and accepted, and "12" parses
				// but gives the range error. "abc" gives "Not a number" and leaves value
				// unchanged.
				value = Integer.parseInt(text.getText().trim());
				if (value < min || value > max) {
					error = "The value must be between " + min + " and " + max;
				}
			} catch (NumberFormatException e) {
				error = "Not a number";
			}
			errorLabel.setText(error == null ? "" : error);
			getButton(IDialogConstants.OK_ID).setEnabled(error == null);
		}
	}

	private static final String COLUMNS_SETTINGS_KEY = WRLogTableViewer.class.getName() + ".columns"; //$NON-NLS-1$

	private final WRLogTablePart tablePart;
	private final WRLogTableFinder finder;
	private final WRLogLevelFilter levelFilter = new WRLogLevelFilter();
	private final WRLogTableDateFilter startingDateFilter = new WRLogTableDateFilter("starting", "From:"); //$NON-NLS-1$
	private final WRLogTableDateFilter endingDateFilter = new WRLogTableDateFilter("ending", "To:"); //$NON-NLS-1$
	private final WRLogTableGroupsPart groupsPart = new WRLogTableGroupsPart();

	private LevelFilterValue levelFilterValue = LevelFilterValue.DEBUG;
	/**
	 * The last event of each date filter; null until that filter first reports, and null counts as
	 * disabled.
	 */
	private DateFilterChangedEvent startingEvent, endingEvent;

	public WRLogTableViewer(String id, WRLogView logView) {
		super(id, logView);
		tablePart = new WRLogTablePart(this);
		finder = new WRLogTableFinder(tablePart);
		// The table part gets its date filters, an empty grouping and the first filter settings
		// here, before any control exists.
		tablePart.setDateFilters(startingDateFilter, endingDateFilter);
		tablePart.setGroupSettingData(new GroupSettingData(Collections.<LogGroup> emptyList()));
		updateFilterSettingData();
	}

	private void updateFilterSettingData() {
		// Each side becomes disabled with a null date while no event has come; FilterSettingData
		// then also disables an enabled side that still lacks a date.
		tablePart.setFilterSettingData(new FilterSettingData(levelFilterValue,
				startingEvent != null && startingEvent.enabled, startingEvent == null ? null : startingEvent.date,
				endingEvent != null && endingEvent.enabled, endingEvent == null ? null : endingEvent.date));
	}

	public Composite createPartControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setFont(parent.getFont());
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = layout.marginWidth = layout.verticalSpacing = 0;
		comp.setLayout(layout);

		Composite settings = new Composite(comp, SWT.NONE);
		settings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		settings.setLayout(new GridLayout(3, false));
		levelFilter.createControl(settings);
		Composite dates = new Composite(settings, SWT.NONE);
		// Both date filters fill the same grid, so their From and To controls line up in shared
		// columns.
		dates.setLayout(new GridLayout(WRLogTableDateFilter.MIN_NUM_GRID_LAYOUT_COLUMNS, false));
		startingDateFilter.fillComposite(dates);
		endingDateFilter.fillComposite(dates);
		groupsPart.createControl(settings);

		Composite finderControl = finder.createControl(comp);
		GridData finderData = new GridData(GridData.FILL_HORIZONTAL);
		// A zero height hint gives the search bar no height when first laid out.
		finderData.heightHint = 0;
		finderControl.setLayoutData(finderData);

		// Restores the saved column layout; IDialogSettings.get returns null for a key that was
		// never saved.
		tablePart.createControl(comp, WRLogView.getDialogSettings().get(COLUMNS_SETTINGS_KEY));

		levelFilter.addLevelFilterListener(new WRLogLevelFilter.ILevelFilterListener() {
			public void levelFilterChanged(LevelFilterValue value) {
				// The value is stored and pushed to the table part before the refresh, so the
				// refresh runs with the new settings.
				levelFilterValue = value;
				updateFilterSettingData();
				tablePart.refresh(false, true, RefreshEventType.LEVEL_FILTER_CHANGED, null);
			}
		});
		WRLogTableDateFilter.IDateFilterListener dateListener = new WRLogTableDateFilter.IDateFilterListener() {
			public void filterChanged(DateFilterChangedEvent event) {
				// Events are told apart by filter id: the starting filter's id, and any other id
				// is taken as the ending filter.
				if (startingDateFilter.getId().equals(event.id)) {
					startingEvent = event;
				} else {
					endingEvent = event;
				}
				updateFilterSettingData();
				tablePart.refresh(false, true, RefreshEventType.DATE_FILTER_CHANGED, null);
			}
		};
		startingDateFilter.addDateFilterListener(dateListener);
		endingDateFilter.addDateFilterListener(dateListener);
		groupsPart.addGroupsChangeListener(new WRLogTableGroupsPart.IGroupsChangeListener() {
			public void groupsChanged(GroupsChangedEvent event) {
				// Turning grouping off sends an empty list, whatever groups the event still holds;
				// the removed groups go to the refresh.
				tablePart.setGroupSettingData(new GroupSettingData(event.enabled ? event.groups
						: Collections.<LogGroup> emptyList()));
				tablePart.refresh(true, true, RefreshEventType.GROUPING_CHANGED, event.removedGroups);
			}
		});
		tablePart.addColumnsChangeListener(new WRLogTablePart.IColumnsChangeListener() {
			public void columnsChanged(ColumnsRenderer columnsRenderer) {
				// Every column change is saved at once under the key read at creation.
				WRLogView.getDialogSettings().put(COLUMNS_SETTINGS_KEY, columnsRenderer.settings);
			}
		});
		// The first refresh runs only after every listener is registered.
		tablePart.refresh(true, false, RefreshEventType.START, null);
		return comp;
	}

	/**
	 * Parses the file with the pattern of its appender in the project's RTXLogConfig.properties;
	 * a file without a known appender, or that the pattern cannot parse, is read as plain
	 * messages.
	 */
	public void readLogFile(File logFile, boolean reloadingSameLogFile, boolean automaticFile) {
		// A null file, a missing file or a directory clears the table.
		if (logFile == null || !logFile.isFile()) {
			tablePart.setEvents(null, false);
			tablePart.refresh(true, false, RefreshEventType.CLEAR, null);
			return;
		}
		List<LogEvent> events = null;
		boolean simpleMessages = false;
		try {
			Log4jAppenderPattern pattern = null;
			WRLogView.WebInfoFolders folders = getLogView().getWebInfoFolders();
			// Without web info folders or an RTXLogConfig.properties file no pattern is found.
			if (folders != null && folders.fileRTXLogConfig.isFile()) {
				Map<String, Log4jAppenderPattern> appenders = Log4jAppenderPattern.getAppenders(folders.fileRTXLogConfig);
				// Appenders are looked up by the log file's bare name, not its path.
				pattern = appenders.get(logFile.getName());
			}
			if (pattern != null) {
				try {
					events = pattern.parse(logFile, LOG_FILE_ENCONDING);
				} catch (ParserBlockingException e) {
					events = null;
				}
			}
			// A null result from the pattern is handled like the blocking exception.
			if (events == null) {
				simpleMessages = true;
				events = Log4jAppenderPattern.SIMPLE_MESSAGE_APPENDER_PATTERN.parse(logFile, LOG_FILE_ENCONDING);
			}
		} catch (Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
		tablePart.setEvents(events, simpleMessages);
		tablePart.refresh(true, reloadingSameLogFile, RefreshEventType.CONTENT_CHANGED, null);
	}

	public void notifyWebProjectChanged() {
		// Refreshes the shown events without reading the file again.
		tablePart.refresh(false, true, RefreshEventType.CONTENT_CHANGED, null);
	}

	public IFindReplaceTarget getFindReplaceTarget() {
		return new WRLogView.CustomFindReplaceTarget() {
			public void performRun() {
				finder.setVisible();
			}

			public void performUpdate(FindReplaceAction findReplaceAction) {
				findReplaceAction.setEnabled(true);
			}
		};
	}

	public void setFocus() {
		tablePart.getTreeViewer().getTree().setFocus();
	}

	/**
	 * Back to all levels and no dates.
	 */
	public void resetFilters() {
		// Changes only the widgets; levelFilterValue and the date events change here only when
		// their listeners report.
		levelFilter.resetScaleFilter();
		startingDateFilter.disableFilter();
		endingDateFilter.disableFilter();
	}

	public void find(String text, Collection<LogColumn> logColumns, Boolean useRegExp) {
		finder.find(text, logColumns, useRegExp);
	}

	public void repaint() {
		tablePart.getTreeViewer().getTree().redraw();
	}

	@Override
	protected void doDispose() {
		tablePart.dispose();
		levelFilter.dispose();
		startingDateFilter.dispose();
		endingDateFilter.dispose();
		groupsPart.dispose();
	}
}
