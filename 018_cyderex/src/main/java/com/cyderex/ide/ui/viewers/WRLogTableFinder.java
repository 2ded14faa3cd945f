/*
 * Builds a find bar for a log table: a text field, next/previous links, one checkbox per
 * searchable column, exact-match and regex toggles, and an optional vertical bar. Enter,
 * Shift+Enter, the links or the public find call all end in findNext, which packs the text, the
 * checked columns and the mode into a LogTableSearchPattern and passes it to the table part's
 * find. The table part reports results back through the listener registered in the constructor,
 * which refreshes the vertical bar and the match count. Showing and hiding set the panel's
 * GridData heightHint to 0 or to the height measured in createControl, so createControl must run
 * first and the caller must give the panel a GridData.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFImages.Key;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.viewers.WRLogTablePart.ISearchLogEventResultListener;
import com.cyderex.ide.ui.viewers.WRLogTablePart.SearchLogEventResult;
import com.cyderex.ide.ui.viewers.WRLogTableViewer.LogColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class WRLogTableFinder {
	/**
	 * Key under which each column checkbox stores its LogColumn, so findNext and find can map a
	 * button back to its column; the class-name prefix keeps it apart from other data keys on the
	 * widget.
	 */
	private static final String LOG_COLUMN_DATA_KEY = WRLogTableFinder.class.getSimpleName() + ".LOG_COLUMN_DATA_KEY";
	private Composite controlPanel;
	private WRLogVerticalBarFinder verticalBarController;
	/**
	 * Natural panel height measured at the end of createControl; a heightHint equal to it means
	 * shown, and 0 means hidden.
	 */
	private int preferredHeight;
	private Text textField;
	/**
	 * Kept so the Enter key handler can run exactly the same search as the next and previous
	 * links.
	 */
	private IHyperlinkListener findNextHyperlinkListener;
	private IHyperlinkListener findPreviousHyperlinkListener;
	/**
	 * Stays null until createControl runs; findNext checks for that, but find iterates over it
	 * directly.
	 */
	private Set<Button> patternButtons;
	private Button exactMatchBtn;
	private Button regExBtn;
	private Label resultTextLabel;

	private WRLogTablePart tablePart;

	public WRLogTableFinder(final WRLogTablePart tablePart) {
		setLogTablePart(tablePart);
	}

	/**
	 * May run only once: it asserts the field is still unset, then that the argument is non-null,
	 * then registers the result listener.
	 */
	private final void setLogTablePart(final WRLogTablePart tablePart) {
		Assert.isTrue(this.tablePart == null, "Already set");
		this.tablePart = tablePart;
		Assert.isNotNull(this.tablePart);

		this.tablePart.addSearchResultListener(new ISearchLogEventResultListener() {

			@Override
			public void searchResultChanged(SearchLogEventResult oldSearchResult, SearchLogEventResult newSearchResult) {
				try {
					// The vertical bar exists only if createVerticalBar was called, so this
					// refresh is optional.
					if (verticalBarController != null) {
						verticalBarController.updateVerticalBar();
					}
					// A null result clears the label; otherwise a size of 3 yields "3 matches",
					// and only a size of 1 drops the trailing "s".
					String text = "";
					if (newSearchResult != null) {
						int size = newSearchResult.getSize();
						text = size + " matche" + (size != 1 ? "s" : "");
					}
					resultTextLabel.setText(text);
					// The label's text width changes, so the parent is laid out again to resize
					// it.
					resultTextLabel.getParent().layout();
				} catch (Throwable exception) {
					// Exceptions are logged here instead of propagating into the table part that
					// fires the event.
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}
			}

		});

	}

	public Composite createControl(Composite parent) {
		controlPanel = new Composite(parent, SWT.NONE);
		controlPanel.setFont(controlPanel.getParent().getFont());
		// Six columns hold the close link, the "Find:" label, the text field, the navigation
		// links, the scope checkboxes and the result label; the separator fills the next row.
		GridLayout controlPanelGridLayout = new GridLayout(6, false);
		controlPanelGridLayout.verticalSpacing = 4;
		controlPanelGridLayout.horizontalSpacing = 4;
		controlPanelGridLayout.marginHeight = 0;
		controlPanelGridLayout.marginWidth = 0;
		controlPanelGridLayout.marginTop = 4;
		controlPanel.setLayout(controlPanelGridLayout);

		{
			ImageHyperlink closeButton = new ImageHyperlink(controlPanel, SWT.FLAT);
			closeButton.setFont(closeButton.getFont());
			closeButton.setImage(MFImages.get(Key.REMOVE));
			closeButton.setToolTipText("Close");
			GridData closeButtonGridData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			// Reuses the 4-pixel top margin as the left indent, so the close icon sits as far from
			// the edge as from the top.
			closeButtonGridData.horizontalIndent = controlPanelGridLayout.marginTop;
			closeButton.setLayoutData(closeButtonGridData);

			closeButton.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					try {
						setHidden();
					} catch (Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}
				}

			});
		}
		{
			Label textLabel = new Label(controlPanel, SWT.NONE);
			textLabel.setText("Find:");
			GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
			textLabel.setLayoutData(gridData);
		}
		{
			textField = new Text(controlPanel, SWT.BORDER | SWT.SINGLE);
			GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
			gridData.verticalIndent = 2;
			// Sized to about 28 average characters of the parent's font.
			gridData.widthHint = DialogUtils.convertWidthInCharsToPixels(parent, 28);
			textField.setLayoutData(gridData);
			textField.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					try {
						// On SWT, MOD2 is the Shift modifier, so Shift+Enter searches backwards.
						final boolean shiftPressed = (e.stateMask & SWT.MOD2) != 0;
						if (e.character == '\r') {
							if (!shiftPressed) {
								// The null event is acceptable because the listener built in
								// createNavigationButton ignores its argument.
								findNextHyperlinkListener.linkActivated(null);
							} else {
								findPreviousHyperlinkListener.linkActivated(null);
							}
						}
					} catch (Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
					}
				}

			});
		}
		{
			Composite navigationPanel = new Composite(controlPanel, SWT.NONE);
			navigationPanel.setFont(navigationPanel.getParent().getFont());
			GridData navigationPanelGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
			navigationPanel.setLayoutData(navigationPanelGridData);
			GridLayout navigationPanelGridLayout = new GridLayout(2, false);
			navigationPanelGridLayout.verticalSpacing = 0;
			navigationPanelGridLayout.horizontalSpacing = 0;
			navigationPanelGridLayout.marginHeight = 0;
			navigationPanelGridLayout.marginWidth = 0;
			navigationPanel.setLayout(navigationPanelGridLayout);
			// Next is created before previous, so the next arrow sits in the left cell of the
			// two-column panel.
			findNextHyperlinkListener = createNavigationButton(navigationPanel, true);
			findPreviousHyperlinkListener = createNavigationButton(navigationPanel, false);
		}
		{
			// scope
			Composite scopePanel = new Composite(controlPanel, SWT.NONE);
			scopePanel.setFont(scopePanel.getParent().getFont());
			GridData scopePanelGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			scopePanel.setLayoutData(scopePanelGridData);
			fillScopePanelGridData(scopePanel);
		}
		{
			resultTextLabel = new Label(controlPanel, SWT.NONE);
			GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1);
			gridData.verticalIndent = 2;
			resultTextLabel.setLayoutData(gridData);
		}
		{
			Label separator = DialogUtils.createSeparator(controlPanel, SWT.NONE);
			GridData separatorGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, controlPanelGridLayout.numColumns, 1);
			separatorGridData.heightHint = 1;
			separator.setLayoutData(separatorGridData);
		}

		// Measured only after every child exists; setVisible later restores exactly this height.
		preferredHeight = controlPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		return controlPanel;
	}

	public Composite createVerticalBar(Composite parent) {
		// Only one vertical bar is allowed per finder.
		Assert.isTrue(verticalBarController == null, "Vertical bar already created");
		verticalBarController = WRLogVerticalBarFinder.build(parent, tablePart);
		return verticalBarController.getBar();
	}

	private void fillScopePanelGridData(Composite scopePanel) {
		List<LogColumn> logColumns = new ArrayList<>();
		for (LogColumn logColumn : LogColumn.getVisibleColumns()) {
			if (logColumn.searchFlag) {
				logColumns.add(logColumn);
			}
		}
		// One cell per searchable visible column plus two for the mode toggles, so three
		// searchable columns give a single row of five cells.
		GridLayout scopePanelGridLayout = new GridLayout(logColumns.size() + 2, false);
		scopePanelGridLayout.verticalSpacing = 4;
		scopePanelGridLayout.horizontalSpacing = 4;
		scopePanelGridLayout.marginHeight = 0;
		scopePanelGridLayout.marginWidth = 0;
		scopePanel.setLayout(scopePanelGridLayout);
		patternButtons = new HashSet<>();
		for (LogColumn logColumn : logColumns) {
			final Button btn = new Button(scopePanel, SWT.CHECK);
			// Only the message column starts checked.
			btn.setSelection(logColumn == LogColumn.MESSAGE);
			btn.setFont(scopePanel.getFont());
			btn.setText(logColumn.label);
			btn.setData(LOG_COLUMN_DATA_KEY, logColumn);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
			btn.setLayoutData(gridData);
			patternButtons.add(btn);
		}
		// Keeps the two mode toggles mutually exclusive while still allowing both to be off:
		// checking regex unchecks exact match, and the reverse.
		SelectionListener modeButtonListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					if ((e.widget == exactMatchBtn) && (exactMatchBtn.getSelection())) {
						regExBtn.setSelection(false);
					}
					if ((e.widget == regExBtn) && (regExBtn.getSelection())) {
						exactMatchBtn.setSelection(false);
					}
				} catch (Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		exactMatchBtn = new Button(scopePanel, SWT.CHECK);
		exactMatchBtn.setText("Exact match");
		exactMatchBtn.setFont(scopePanel.getFont());
		exactMatchBtn.setSelection(false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		// The wide indent sets the mode toggles apart from the column checkboxes.
		gridData.horizontalIndent = 50;
		exactMatchBtn.setLayoutData(gridData);
		exactMatchBtn.addSelectionListener(modeButtonListener);
		regExBtn = new Button(scopePanel, SWT.CHECK);
		regExBtn.setText("Reg. expr.");
		regExBtn.setFont(scopePanel.getFont());
		regExBtn.setSelection(false);
		GridData gridData1 = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData1.horizontalIndent = 5;
		regExBtn.setLayoutData(gridData1);
		regExBtn.addSelectionListener(modeButtonListener);
	}

	/**
	 * Returns the listener as well as attaching it, so the keyboard handler can call it directly.
	 */
	private final IHyperlinkListener createNavigationButton(Composite parent, final boolean nextFlag) {
		ImageHyperlink navigationButton = new ImageHyperlink(parent, SWT.NONE);
		navigationButton.setFont(navigationButton.getFont());
		if (nextFlag) {
			navigationButton.setImage(MFImages.get(Key.NEXT_NAV));
			navigationButton.setText("");
			navigationButton.setToolTipText("Find Next Match (Enter)");
		} else {
			navigationButton.setImage(MFImages.get(Key.PREV_NAV));
			navigationButton.setText("");
			navigationButton.setToolTipText("Find Previous Match (Shift + Enter)");
		}
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		navigationButton.setLayoutData(gridData);
		IHyperlinkListener hyperlinkListener = new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				try {
					findNext(nextFlag);
				} catch (Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}
			}

		};
		navigationButton.addHyperlinkListener(hyperlinkListener);
		return hyperlinkListener;
	}

	protected void findNext(boolean nextFlag) {
		// A fresh set is built on every call; the pattern wraps it in an unmodifiable view, so
		// later checkbox changes do not affect a search already issued.
		Set<LogColumn> patternLogColumns = new HashSet<>();
		if (patternButtons != null) {
			for (Button btn : patternButtons) {
				if (btn.getSelection()) {
					LogColumn logColumn = (LogColumn) btn.getData(LOG_COLUMN_DATA_KEY);
					patternLogColumns.add(logColumn);
				}
			}
		}
		try {
			String text = textField.getText();
			boolean asRegEx = false;
			// Regex wins if both toggles are somehow set; with neither set, the search is a plain
			// case-insensitive substring match.
			if (regExBtn.getSelection()) {
				asRegEx = true;
			} else if (exactMatchBtn.getSelection()) {
				asRegEx = true;
				// Quotes the text literally and adds word boundaries, so "id" matches in "user
				// id=3" but not in "userid"; as a regex, this match is case-sensitive.
				text = "\\b" + Pattern.quote(text) + "\\b";
			} else {
				asRegEx = false;
			}
			LogTableSearchPattern logTableSearchPattern = new LogTableSearchPattern(text, nextFlag, patternLogColumns, asRegEx);
			tablePart.find(logTableSearchPattern);
		} catch (PatternSyntaxException e) {
			MessageDialog.openWarning(Workbenches.getActiveShell(), "Warning", "Invalid regular expression patter");
		}
	}

	/**
	 * Does nothing when logColumns is null or empty. A null useRegExp clears both toggles (plain
	 * search), false selects exact match and true selects regex; the search always runs forward.
	 */
	public void find(String text, Collection<LogColumn> logColumns, Boolean useRegExp) {
		if (logColumns != null && !logColumns.isEmpty()) {
			for (Button btn : patternButtons) {
				LogColumn logColumn = (LogColumn) btn.getData(LOG_COLUMN_DATA_KEY);
				btn.setSelection(logColumns.contains(logColumn));
			}
			exactMatchBtn.setSelection(useRegExp != null && !useRegExp);
			regExBtn.setSelection(useRegExp != null && useRegExp);
			textField.setText(text);
			findNext(true);
		}
	}

	/**
	 * A non-GridData layout yields false and a heightHint of 0 or less means hidden; any positive
	 * height other than preferredHeight is treated as an error and throws.
	 */
	public boolean isVisible() {
		Object layoutData = controlPanel.getLayoutData();
		if (!(layoutData instanceof GridData)) {
			return false;
		}
		int h = ((GridData) layoutData).heightHint;
		if (h <= 0) {
			return false;
		}
		if (h == preferredHeight) {
			return true;
		}
		throw new RuntimeException("Invalid height " + h + ". Expected " + 0 + " or " + preferredHeight);
	}

	public void setVisible() {
		setHeight(preferredHeight);
		// Focusing and selecting all text lets the user type over the previous query at once.
		textField.setFocus();
		textField.selectAll();
	}

	public void setHidden() {
		setHeight(0);
	}

	private void setHeight(int h) {
		Object layoutData = controlPanel.getLayoutData();
		// Without a GridData there is no heightHint to change, so visibility stays untouched.
		if (!(layoutData instanceof GridData)) {
			return;
		}
		((GridData) layoutData).heightHint = h;
		// Lays out the parent and all its descendants so that neighbouring controls take over, or
		// give back, the space.
		controlPanel.getParent().layout(true, true);
	}

	/**
	 * Immutable description of one search. The pattern is non-null only in regex mode (including
	 * exact match), and the private constructor means only findNext creates instances.
	 */
	public static final class LogTableSearchPattern {
		private final String asString;
		private final String text;
		public final boolean nextDirection;
		public final Set<LogColumn> patternLogColumns;
		private final Pattern pattern;

		private LogTableSearchPattern(String text, boolean nextDirection, Set<LogColumn> patternLogColumns, boolean asRegEx) {
			super();
			this.text = StringUtils.defaultString(text);
			this.nextDirection = nextDirection;
			// A read-only view over the caller's set; findNext builds a new set for each search,
			// so nothing else changes it.
			this.patternLogColumns = Collections.unmodifiableSet(patternLogColumns);
			if (asRegEx) {
				pattern = Pattern.compile(text);
			} else {
				this.pattern = null;
			}
			// For example, "LogTableSearchPattern NEXT 'foo'".
			asString = LogTableSearchPattern.class.getSimpleName() + " " + (nextDirection ? "NEXT" : "PREVIOUS") + " " + "'" + text + "'";
		}

		@Override
		public int hashCode() {
			// Every instance gets the same hash, which still keeps equal instances hashing alike.
			int hashCode = 0;
			// not implemented
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LogTableSearchPattern))
				return false;
			LogTableSearchPattern other = (LogTableSearchPattern) obj;
			if (nextDirection != other.nextDirection)
				return false;
			if (!text.equals(other.text))
				return false;
			if (!ObjectUtils.equals(patternLogColumns, other.patternLogColumns))
				return false;
			// Compares only whether a pattern exists, not its flags; in exact-match mode the
			// quoted text already differs from the plain text.
			if ((pattern == null) != (other.pattern == null))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return asString;
		}

		public boolean hasBlankText() {
			// Empty or whitespace-only text counts as blank, and match then finds nothing.
			return StringUtils.isBlank(text.toLowerCase());
		}

		/**
		 * Returns true on the first checked column whose text contains the search. In plain mode
		 * both sides are lowercased, so "Error" finds "ERROR"; in regex mode find() is used, so
		 * the pattern may match anywhere in the column text.
		 */
		public boolean match(LogEvent logEvent) {
			String columnText;
			if (logEvent == null) {
				return false;
			}
			if (hasBlankText()) {
				return false;
			}
			String searchText = text;
			if (pattern == null) {
				searchText = searchText.toLowerCase();
			}
			for (LogColumn logColumn : patternLogColumns) {
				// This check only runs when the JVM has assertions enabled.
				assert logColumn.searchFlag;
				columnText = null;
				if (LogColumn.THREAD == logColumn) {
					columnText = logEvent.getThreadName();
				} else if (LogColumn.CATEGORY == logColumn) {
					columnText = logEvent.getCategoryName();
				} else if (LogColumn.SESSION_ID == logColumn) {
					columnText = logEvent.getSessionId();
				} else if (LogColumn.MODEL == logColumn) {
					columnText = logEvent.getModelIdsAsString();
				} else if (LogColumn.MESSAGE == logColumn) {
					columnText = logEvent.getFullMessage(null);
				}
				// Throws both for a checked column that has no mapping above and for an event
				// whose mapped value is null.
				if (columnText == null) {
					throw new RuntimeException("Unknown search column " + logColumn);
				}
				if (pattern == null) {
					columnText = columnText.toLowerCase();
				}
				if (pattern == null) {
					if (columnText.indexOf(searchText) >= 0) {
						return true;
					}
				} else {
					if (pattern.matcher(columnText).find()) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
