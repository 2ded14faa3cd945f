/*
 * Builds a "Group by:" panel with one check button per Condition and turns the set of checked
 * conditions into an ordered list of LogGroup objects, which it reports to registered listeners.
 * Clicking a button toggles that condition in activatedConditions. perform then rebuilds the
 * groups, numbered from 0 in enum order, and setGroups stores them, refreshes the buttons and the
 * optional label, and fires a GroupsChangedEvent listing the groups that disappeared.
 * createControl must be called once before anything reaches setGroups, including setInitialGroups,
 * button clicks and the dialog; Assert enforces this, and dispose ends the part. In debug mode an
 * extra panel adds an Edit... button for editing groups through a dialog and a label that lists
 * each group's columns.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.dialogs.EditLogGroupsDialog;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Widget used for log table grouping
 */
public final class WRLogTableGroupsPart {
	/**
	 * Each condition pairs a button label with the log columns that a group built from it uses;
	 * the declaration order fixes the group numbering in perform.
	 */
	public static enum Condition {

		THREAD("Thread", new LogColumn[] { LogColumn.THREAD }), //
		CATEGORY("Category", new LogColumn[] { LogColumn.CATEGORY }), //
		SESSION_ID("Session Id", new LogColumn[] { LogColumn.SESSION_ID }), //
			MODEL("Model", new LogColumn[] { LogColumn.MODEL });//

		private Condition(String label, LogColumn[] logColumns) {
			// A null label becomes the empty string, so the button text is never null.
			this.label = StringUtils.defaultString(label);
			this.logColumns = logColumns;
		}

		public final String label;

		public final LogColumn[] logColumns;
	}

	/**
	 * One group per condition at most, so with the four conditions declared here this is 4.
	 */
	public static final int GROUPS_COUNT = Condition.values().length;

	/**
	 * Current groups. They are replaced only by setGroups, and equals on this list is used to skip
	 * updates that change nothing.
	 */
	private final List<LogGroup> fGroups = new ArrayList<LogGroup>();

	/**
	 * Filled by doCreateControl with one check button per condition and read by updateWidgets to
	 * restore the check states.
	 */
	private final List<Button> btns = new ArrayList<Button>();

	/**
	 * Created only in the debug layout; in the normal layout it stays null and updateWidgets skips
	 * the text.
	 */
	private Label label;

	private boolean createdWidgets = false;

	private boolean isDisposed = false;

	/**
	 * The flag is not read; the call only re-syncs the buttons and label with the current state
	 * and logs any error.
	 */
	public final void setEnabled(boolean filtersEnabled) {
		try {
			updateWidgets();
		} catch (Throwable ex) {
			WRUIStartupPlugin.logException(ex, "com.cyderex.ide.ui");
		}
	}

	public void dispose() {
		Assert.isTrue(!isDisposed, WRLogTableGroupsPart.class.getSimpleName()
				+ " is disposed");
		try {
			this.btns.clear();
			this.fGroups.clear();
			this.listeners.clear();
		} finally {
			// Set in finally, so the part counts as disposed even if clearing throws, and any
			// later call trips the assertions.
			this.isDisposed = true;
		}
	}

	public void createControl(final Composite parent) {
		Assert.isTrue(!isDisposed, WRLogTableGroupsPart.class.getSimpleName()
				+ " is disposed");
		// createControl may run only once per instance.
		Assert.isTrue(!createdWidgets, "Widget already created");

		if (!WRLogTablePart.DEBUG) {
			doCreateControl(parent);
		} else {
			doDebugCreateControl(parent);
		}

		// Must be set before setGroups, which asserts it. The following call does nothing on first
		// use: null becomes an empty list, which equals the empty fGroups, and false equals the
		// initial fEnabledGroups, so no event fires.
		this.createdWidgets = true;
		this.setGroups(null, false);
	}

	/**
	 * Lays out two columns: on the left a bordered 160-pixel-wide control panel holding Edit...
	 * and the group label, on the right the normal check button panel.
	 */
	private void doDebugCreateControl(final Composite parent) {
		/* debugPanel */
		{
			final Composite debugPanel = new Composite(parent, SWT.NONE);
			debugPanel.setFont(debugPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).span(1, 1)
					.applyTo(debugPanel);
			{
				GridLayoutFactory.swtDefaults().numColumns(2)
						.equalWidth(false).spacing(0, 0).margins(0, 0)
						.applyTo(debugPanel);
			}
			/* controlPanel */
			{
				final Composite controlPanel = new Composite(debugPanel,
						SWT.BORDER);
				controlPanel.setFont(controlPanel.getParent().getFont());
				GridData controlPanelGridData = new GridData(SWT.FILL,
						SWT.BEGINNING, false, false, 1, 1);
				controlPanelGridData.widthHint = 160;
				controlPanel.setLayoutData(controlPanelGridData);
				{
					GridLayout controlPanelGridLayout = new GridLayout(1, false);
					controlPanelGridLayout.verticalSpacing = 0;
					controlPanelGridLayout.horizontalSpacing = 0;
					controlPanelGridLayout.marginHeight = 0;
					controlPanelGridLayout.marginWidth = 0;
					controlPanel.setLayout(controlPanelGridLayout);
				}
				/* editGroupsBtn */
				{
					Button editGroupsBtn = new Button(controlPanel, SWT.NONE);
					editGroupsBtn.setText("Edit...");
					{
						editGroupsBtn.setLayoutData(new GridData(SWT.FILL,
								SWT.CENTER, false, false));
					}
					editGroupsBtn.setEnabled(true);
					editGroupsBtn.addSelectionListener(new SelectionListener() {
						@Override
						public void widgetDefaultSelected(SelectionEvent e) {
							widgetSelected(e);
						}

						@Override
						public void widgetSelected(SelectionEvent e) {
							try {
								// The dialog gets a read-only view of the current groups. Its
								// result is applied with grouping enabled; a null result (Cancel,
								// or no change) keeps the groups.
								final List<LogGroup> newGroups = EditLogGroupsDialog
										.editGroups(Collections
												.unmodifiableList(fGroups));
								if (newGroups != null) {
									setGroups(newGroups, true);
								}
							} catch (Throwable ex) {
								WRUIStartupPlugin.logException(ex,
										"com.cyderex.ide.ui");
							}
						}
					});
				}
				// Text is filled in by updateWidgets, one line per group.
				label = new Label(controlPanel, SWT.NONE);
				{
					final GridData labelGridData = new GridData(SWT.FILL,
							SWT.FILL, true, false);
					labelGridData.horizontalIndent = 2;
					label.setLayoutData(labelGridData);
				}
			}
			/* controlPanel */

			doCreateControl(debugPanel);
		}
		/* debugPanel */
	}

	private void doCreateControl(final Composite parent) {
		final Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true)
				.applyTo(panel);
		{
			// Fits the buttons into two rows. One column holds the label, plus half the conditions
			// rounded up: with 4 conditions that is 1 + (4+1)/2 = 3 columns.
			final int rows = 2;
			GridLayoutFactory.swtDefaults()
					.numColumns(1 + (Condition.values().length + 1) / rows)
					.spacing(14, 2).applyTo(panel);
		}
		/* panelLabel */
		{
			final Label panelLabel = new Label(panel, SWT.NONE);
			final int rows = 2;
			// Spans both rows so the label sits to the left of both button rows.
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
					.grab(true, true).span(1, rows).applyTo(panelLabel);
			panelLabel.setFont(panelLabel.getParent().getFont());
			panelLabel.setText("Group by:");
		}
		/* panelLabel */
		for (final Condition condition : Condition.values()) {
			final Button btn = new Button(panel, SWT.CHECK);
			btn.setEnabled(true);
			// updateWidgets reads this key back to know which condition a button shows.
			btn.setData("COND", condition);
			btn.setText(condition.label);
			{
				final GridData btnGridData = new GridData(SWT.FILL, SWT.FILL,
						true, true);
				btn.setLayoutData(btnGridData);
			}
			btn.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						perform(condition);
					} catch (Throwable ex) {
						WRUIStartupPlugin.logException(ex, "com.cyderex.ide.ui");
					}
				}
			});
			this.btns.add(btn);
		}
	}

	/**
	 * Checked conditions; they drive both the button states and the group list. Events receive an
	 * unmodifiable view of this set, not a copy.
	 */
	private final Set<Condition> activatedConditions = new HashSet<WRLogTableGroupsPart.Condition>();

	/**
	 * Replaces the checked set wholesale and rebuilds through perform(null), which toggles
	 * nothing; createControl must already have run.
	 */
	public void setInitialGroups(Set<Condition> conditions) {
		Assert.isNotNull(conditions);
		this.activatedConditions.clear();
		this.activatedConditions.addAll(conditions);
		this.perform(null);
	}

	/**
	 * A non-null condition is toggled first, then the groups are rebuilt. For example, with MODEL
	 * then THREAD checked, THREAD gets id 0 and MODEL gets id 1, because ids follow enum order,
	 * not click order.
	 */
	protected void perform(Condition condition) {
		if (condition != null) {
			if (this.activatedConditions.contains(condition)) {
				this.activatedConditions.remove(condition);
			} else {
				this.activatedConditions.add(condition);
			}
		}

		final List<LogGroup> newGroups = new ArrayList<LogGroup>();
		{
			int cnt = 0;
			for (final Condition cond : Condition.values()) {
				if (this.activatedConditions.contains(cond)) {
					final LogGroup group = new LogGroup(cnt++);
					newGroups.add(group);
					for (LogColumn logColumn : cond.logColumns) {
						// A null entry in a condition's column array is logged rather than added.
						if (logColumn != null) {
							group.addColumn(logColumn);
						} else {
							WRUIStartupPlugin
									.logException(
											new Exception(
													LogColumn.class
															.getSimpleName()
															+ " not found for "
															+ cond),
											"com.cyderex.ide.ui");
						}
					}
				}
			}
		}
		this.setGroups(newGroups, true);
	}

	private boolean isEnabledGroups() {
		return this.fEnabledGroups;
	}

	/**
	 * Buttons are synced first, then the label text. Each group becomes a line such as "0. A + B",
	 * or "0. none" when it has no columns.
	 */
	private void updateWidgets() {

		for (final Button btn : btns) {
			final Condition cond = (Condition) btn.getData("COND");
			btn.setSelection(activatedConditions.contains(cond));
		}

		// The label is null outside the debug layout, and its widget may already be disposed.
		if (this.label != null && !this.label.isDisposed()) {
			final boolean enabled = isEnabledGroups();
			this.label.setEnabled(enabled);
			StringBuffer sb = new StringBuffer();
			for (LogGroup group : fGroups) {
				final StringBuffer line = new StringBuffer(group.name + ". ");
				if (!group.isEmpty()) {
					final Iterator<LogColumn> it = group.getColumns()
							.iterator();
					while (it.hasNext()) {
						final LogColumn column = it.next();
						line.append(column.label);
						if (it.hasNext()) {
							line.append(" + ");
						}
					}
				} else {
					line.append("none");
				}
				sb.append(line.toString() + "\n");
			}
			this.label.setText(sb.toString());
		}
	}

	/**
	 * Stays false until a setGroups call passes true.
	 */
	private boolean fEnabledGroups;

	private void setGroups(List<LogGroup> groups, boolean enabled) {

		Assert.isTrue(!isDisposed, WRLogTableGroupsPart.class.getSimpleName()
				+ " is disposed");
		Assert.isTrue(createdWidgets, "No created widgets");

		// Null means no groups, as in the first call from createControl.
		if (groups == null) {
			groups = Collections.emptyList();
		}
		// Skipped only if both the groups and the flag are unchanged; groups compare by id and
		// columns.
		if (fGroups.equals(groups) && (isEnabledGroups() == enabled)) {
			return;
		}
		this.fEnabledGroups = enabled;
		// Old groups with no equal in the new list. Because equality includes columns, a group
		// that keeps id 0 but changes from THREAD to CATEGORY counts as removed.
		final Set<LogGroup> removedGroups = new HashSet<LogGroup>();
		for (LogGroup group : this.fGroups) {
			if (!groups.contains(group)) {
				removedGroups.add(group);
			}
		}
		// The elements are copied into the owned list rather than keeping the caller's list.
		this.fGroups.clear();
		this.fGroups.addAll(groups);
		// Widgets are refreshed before listeners run, so listeners see the updated buttons.
		updateWidgets();
		this.notifyGroupsChanged(removedGroups);
	}

	/**
	 * A numbered group holding distinct, non-null columns in insertion order.
	 */
	public static final class LogGroup {
		public final int id;
		public final String name;

		public LogGroup(int id) {
			this.id = id;
			// The name is the id as a decimal string, for example "0".
			this.name = createGroupName(id);
		}

		public static final String createGroupName(int id) {
			return Integer.toString(id);
		}

		/**
		 * Uses only the id, so it stays consistent with equals, which also requires equal ids, and
		 * does not change when columns are edited.
		 */
		@Override
		public final int hashCode() {
			return this.id;
		}

		private final List<LogColumn> columns = new ArrayList<LogColumn>();

		public final boolean addColumn(LogColumn column) {
			// Returns true only when a new, non-null column was appended; duplicates and null are
			// ignored.
			if (column != null && !this.columns.contains(column)) {
				this.columns.add(column);
				return true;
			}
			return false;
		}

		public final boolean removeColumn(LogColumn column) {
			if (column != null && this.columns.contains(column)) {
				this.columns.remove(column);
				return true;
			}
			return false;
		}

		public final List<LogColumn> getColumns() {
			return Collections.unmodifiableList(this.columns);
		}

		public final boolean isEmpty() {
			return this.columns.isEmpty();
		}

		public final void clearColumns() {
			this.columns.clear();
		}

		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof LogGroup)) {
				return false;
			}
			final LogGroup otherLogGroup = (LogGroup) obj;
			if (this.id != otherLogGroup.id) {
				return false;
			}
			// Compares the lists in order, so the same columns in a different order make the
			// groups unequal.
			if (!ObjectUtils.equals(columns, otherLogGroup.columns)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return LogGroup.class.getSimpleName() + "[" + this.id + "] "
					+ this.name + " columns=" + this.columns;
		}
	}

	private final List<IGroupsChangeListener> listeners = new ArrayList<WRLogTableGroupsPart.IGroupsChangeListener>();

	public final void addGroupsChangeListener(IGroupsChangeListener listener) {
		// Null listeners and duplicates are ignored.
		if (this.listeners == null || listener == null
				|| this.listeners.contains(listener)) {
			return;
		}
		this.listeners.add(listener);
	}

	public final void removeGroupsChangeListener(IGroupsChangeListener listener) {
		if (this.listeners == null || listener == null
				|| !this.listeners.contains(listener)) {
			return;
		}
		this.listeners.remove(listener);
	}

	/**
	 * Notifies a snapshot of the listeners, so a listener may add or remove listeners during the
	 * callback. Each listener's exception is logged so the remaining listeners still run.
	 */
	protected final void notifyGroupsChanged(Set<LogGroup> removedGroups) {
		final GroupsChangedEvent event = new GroupsChangedEvent(
				isEnabledGroups(), this.activatedConditions, this.fGroups,
				removedGroups);
		for (IGroupsChangeListener listener : new ArrayList<WRLogTableGroupsPart.IGroupsChangeListener>(
				this.listeners)) {
			try {
				listener.groupsChanged(event);
			} catch (Throwable ex) {
				WRUIStartupPlugin.logException(ex, "com.cyderex.ide.ui");
			}
		}
	}

	public static final class GroupsChangedEvent {
		/**
		 * Unlike the other fields, this one is not final.
		 */
		public boolean enabled;
		public final Set<Condition> conditions;
		public final List<LogGroup> groups;
		public final Set<LogGroup> removedGroups;

		/**
		 * Null arguments become empty collections. The others are wrapped as read-only views, so
		 * they reflect later changes to the part's set and list.
		 */
		private GroupsChangedEvent(boolean enabled, Set<Condition> conditions,
				List<LogGroup> groups, Set<LogGroup> removedGroups) {
			this.enabled = enabled;
			if (conditions != null) {
				this.conditions = Collections.unmodifiableSet(conditions);
			} else {
				this.conditions = Collections.emptySet();
			}
			if (groups != null) {
				this.groups = Collections.unmodifiableList(groups);
			} else {
				this.groups = Collections.emptyList();
			}
			if (removedGroups != null) {
				this.removedGroups = Collections.unmodifiableSet(removedGroups);
			} else {
				this.removedGroups = Collections.emptySet();
			}
		}
	}

	public interface IGroupsChangeListener {
		public void groupsChanged(GroupsChangedEvent event);
	}
}
