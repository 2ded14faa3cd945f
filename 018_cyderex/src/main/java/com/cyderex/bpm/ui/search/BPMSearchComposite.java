/*
 * Builds the BPM search page and keeps a SearchPatternData, loaded from the dialog settings under
 * the given key, in step with its widgets. The constructor only loads the settings.
 * createComposite must run before show, setSearchStringFocus or getSearchPatternData, because
 * those use the widgets it builds. Check boxes and radio groups write into patternData as they
 * change, getSearchPatternData copies in the combo text and the scopes, and storeSettings saves it
 * all. With inDiagram false, the XPath box and the scope group are never built and the last
 * LimitTo option is left out.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.apache.commons.lang.StringUtils;
import org.dom4j.xpath.DefaultXPath;
import org.eclipse.core.resources.IFile;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Builds the search page controls and keeps patternData in step with the widgets. Listeners update
 * the settings immediately, and the text and scope are synced on getSearchPatternData.
 */
public class BPMSearchComposite {
	
	/**
	 * The hosting page, which supplies the container, the file scope and the tab index.
	 */
	private IBPMSearchPage bpmSearchPage;
	private Combo searchString;
	private Button caseSensitive;
	private Button exactMatch;
	/**
	 * Built only inside a diagram and null otherwise. updateCanSearch checks for null, and
	 * updateBtns, which needs it, is only called when inDiagram is true.
	 */
	private Button xPath;
	/**
	 * Radio buttons indexed by the ordinal of their enum constant. searchScope stays null outside
	 * a diagram.
	 */
	private Button[] searchFor;
	private Button[] limitTo;
	private Button[] searchScope;
	/**
	 * One instance for the composite's whole life. getSearchPatternData syncs it and then returns
	 * it.
	 */
	private SearchPatternData patternData;
	private boolean inDiagram;
	/**
	 * Icon beside the combo. It shows an error overlay for an invalid XPath, and its tool tip
	 * carries the parser message.
	 */
	private Label error;

	public BPMSearchComposite(String dialogSettingsKey, IBPMSearchPage bpmSearchPage, boolean inDiagram) {
		// Settings are loaded before any widget exists, and createComposite reads them to set the
		// initial widget states.
		this.patternData = new SearchPatternData(
				BPMUIPlugin.getDefault().retrieveDialogSettings(dialogSettingsKey));
		this.bpmSearchPage = bpmSearchPage;
		this.inDiagram = inDiagram;
	}

	/**
	 * Selects the whole text so typing replaces the previous pattern.
	 */
	public void setSearchStringFocus() {
		searchString.setFocus();
		searchString.setSelection(new Point(0, searchString.getText()
				.length()));
	}

	public void show() {
		// Same focus and selection as setSearchStringFocus, after which the saved scope is pushed
		// to the container.
		searchString.setFocus();
		searchString.setSelection(new Point(0, searchString.getText()
				.length()));
		// The container can be null, so the scope is only pushed when one exists.
		ISearchPageContainer searchPageContainer = bpmSearchPage.getContainer();
		if (searchPageContainer != null) {
			searchPageContainer.setSelectedScope(patternData.getSelectedScope());
		}
	}
	
	/**
	 * Copies the live text, file scope and container scope into patternData. The same instance
	 * is returned on every call.
	 */
	public SearchPatternData getSearchPatternData() {
		// No listener tracks the combo text in patternData, so the current pattern there is stale
		// until this call.
		patternData.setCurrentPattern(searchString.getText());
		patternData.setFiles(bpmSearchPage.getSearchScope());
		ISearchPageContainer searchPageContainer = bpmSearchPage.getContainer();
		if (searchPageContainer != null) {
			// Without a container, the scope already stored in patternData is kept.
			patternData.setSelectedScope(searchPageContainer.getSelectedScope());
		}
		return patternData;
	}
	
	public int getSelectedTab() {
		// Returns the tab held in patternData. It matches the page only after storeSettings;
		// before that it is the loaded value.
		return patternData.getSelectedTab();
	}
	
	public void storeSettings() {
		// The tab index comes from the page at store time, not from patternData.
		patternData.setSelectedTab(bpmSearchPage.getSelectedTab());
		patternData.storeSettings();
	}
	
	
	public Composite createComposite(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		// Two columns: the search-for and limit-to groups sit side by side, while the combo area,
		// separator and scope group span both.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		result.setLayout(layout);
		
		Control searchStringComposite = addComboControls(result);
		// The combo area spans both columns and two rows.
		searchStringComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 2));
		
		Label separator= new Label(result, SWT.NONE);
		separator.setText(""); //$NON-NLS-1$
		GridData data= new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		// A third of one character height, a small vertical gap.
		data.heightHint= DialogUtils.convertHeightInCharsToPixels(separator, 1) / 3;
		separator.setLayoutData(data);
		
		Control searchForComposite = createSearchForGroup(result);
		searchForComposite.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		int ord = patternData.getSearchFor().ordinal();
		// Stored ordinals can exceed the button count, for example the last LimitTo when outside a
		// diagram, where limitTo is one shorter, so they fall back to the first option.
		if (ord < 0 || ord >= searchFor.length) ord = 0;
		searchFor[ord].setSelection(true);
		
		Control limitToComposite = createLimitToGroup(result);
		limitToComposite.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// The limit-to radio is restored with the same fallback to index 0 as the search-for
		// radio.
		ord = patternData.getLimitTo().ordinal();
		if (ord < 0 || ord >= limitTo.length) ord = 0;
		limitTo[ord].setSelection(true);
		
		if (inDiagram) {
			Control scopeControl = createScopeGroup(result);
			scopeControl.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			ord = patternData.getScope().ordinal();
			// The scope radio uses the same fallback to index 0.
			if (ord < 0 || ord >= searchScope.length) ord = 0;
			searchScope[ord].setSelection(true);
			// Writes the restored radio choice back into patternData. updateBtns then applies the
			// saved XPath state, and it needs the searchFor and limitTo arrays built above.
			scopeBtnChanged();
			updateBtns();
		}
		
		// These read the selected radio index and would get -1, failing on values()[-1], if no
		// button were selected. The selections above guarantee one.
		searchForBtnChanged();
		limitToBtnChanged();
		// Runs last so the container's search action matches the restored text and XPath flag.
		updateCanSearch();
		
		return result;
	}

	
	private Control createScopeGroup(Composite parent) {
		Group result = new Group(parent, SWT.NONE);
		result.setText("Scope");
		result.setLayout(new GridLayout(2, true));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		result.setLayoutData(gd);
		// One radio per Scope constant, at the index of its ordinal.
		searchScope = new Button[SearchPatternData.Scope.values().length];
		for (int i = 0; i < searchScope.length; i++) {
			SearchPatternData.Scope obj = SearchPatternData.Scope.values()[i];
			Button button = new Button(result, SWT.RADIO);
			button.setText(obj.getLabel());
			button.setSelection(false);
			button.setLayoutData(new GridData());
			// In SWT, a radio change sends a selection event to both the button that was cleared
			// and the one that was chosen. Because the handler rereads which radio is selected,
			// both calls store the same value.
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					scopeBtnChanged();
				}
			});
			searchScope[i] = button;
		}
		return result;
	}


	private Control addComboControls(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		comp.setLayout(layout);
		
		// With three columns this empty cell sits above the error icon, so "Search string" lines
		// up over the combo. The rows are: blank, label; error, combo, case; blank, exact; blank,
		// XPath.
		Label label1= new Label(comp, SWT.LEFT);
		label1.setText(""); //$NON-NLS-1$
		label1.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Label label= new Label(comp, SWT.LEFT);
		label.setText("Search string: "); //$NON-NLS-1$
		label.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		// Always holds an image, the no-error overlay when valid, so the column keeps its width
		// when an error appears.
		error = new Label(comp, SWT.LEFT);
		error.setImage(MFImages.get(MFImages.Key.NO_ERROR_OVR));
		error.setToolTipText(null);
		
		searchString = new Combo(comp, SWT.DROP_DOWN | SWT.BORDER);
		// The history entries and the last pattern come from the saved settings.
		searchString.setItems(patternData.getPatterns());
		searchString.setText(patternData.getCurrentPattern());
		// Picking a history entry and typing both check again whether the search may run.
		searchString.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateCanSearch();
			}
		});
		searchString.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateCanSearch();
			}
		});
		// Focus is taken during creation, and show and setSearchStringFocus take it again later
		// with the text selected.
		searchString.setFocus();
		GridData data= new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		// Width is measured in characters, 50, so it scales with the dialog font.
		data.widthHint= DialogUtils.convertWidthInCharsToPixels(searchString, 50);
		searchString.setLayoutData(data);
		

		caseSensitive = new Button(comp, SWT.CHECK);
		caseSensitive.setText("Case sensitive"); //$NON-NLS-1$
		caseSensitive.setSelection(patternData.isCaseSensitive());
		// Writes straight into patternData without rechecking, because updateCanSearch looks only
		// at the text and the XPath flag.
		caseSensitive.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				patternData.setCaseSensitive(caseSensitive.getSelection());
			}
		});
		caseSensitive.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		label= new Label(comp, SWT.LEFT);
		label.setText(""); //$NON-NLS-1$
		label.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		exactMatch = new Button(comp, SWT.CHECK);
		exactMatch.setText("Exact match"); //$NON-NLS-1$
		exactMatch.setSelection(patternData.isExactMatch());
		exactMatch.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				patternData.setExactMatch(exactMatch.getSelection());
			}
		});
		exactMatch.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		if (inDiagram) {
			// Blank cell across the first two columns, so the XPath box lands in the third column
			// under the other check boxes.
			label= new Label(comp, SWT.LEFT);
			label.setText(""); //$NON-NLS-1$
			label.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
			
			xPath = new Button(comp, SWT.CHECK);
			xPath.setText("XPath"); //$NON-NLS-1$
			xPath.setSelection(patternData.isXPath());
			xPath.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Toggling XPath changes both validity of the current text and which other
					// options are usable.
					patternData.setXPath(xPath.getSelection());
					updateCanSearch();
					updateBtns();
				}
			});
			xPath.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		}
		
		return comp;
	}

	private void updateCanSearch() {
		// Blank or whitespace-only text never enables the search. xPath is null outside a diagram,
		// so no XPath check happens there.
		boolean b = !StringUtils.isBlank(searchString.getText());
		if (xPath != null && xPath.getSelection() && b) {
			// validate the search string as an XPath expression
			try {
				// Constructing the expression parses it. Any failure marks the text invalid and
				// shows the parser message as the tooltip.
				new DefaultXPath(searchString.getText());
				error.setImage(MFImages.get(MFImages.Key.NO_ERROR_OVR));
				error.setToolTipText(null);
			} catch (Throwable exc) {
				b = false;
				error.setImage(MFImages.get(MFImages.Key.ERROR_OVR));
				error.setToolTipText(exc.getMessage());
			}
		} else {
			// Outside XPath mode any earlier error icon and message are cleared.
			error.setImage(MFImages.get(MFImages.Key.NO_ERROR_OVR));
			error.setToolTipText(null);
		}
		// The result of the check reaches the page only when a container exists, and this runs on
		// every keystroke.
		ISearchPageContainer searchPageContainer = bpmSearchPage.getContainer();
		if (searchPageContainer != null) {
			searchPageContainer.setPerformActionEnabled(b);
		}
	}
	
	private Control createSearchForGroup(Composite parent) {
		Group result = new Group(parent, SWT.NONE);
		result.setText("Search For");
		result.setLayout(new GridLayout(2, true));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		result.setLayoutData(gd);
		// One radio per SearchFor constant, at the index of its ordinal. updateLimitToBtns and
		// updateBtns rely on this when they index by IDENTIFIER.ordinal().
		searchFor = new Button[SearchPatternData.SearchFor.values().length];
		for (int i = 0; i < searchFor.length; i++) {
			SearchPatternData.SearchFor obj = SearchPatternData.SearchFor.values()[i];
			Button button = new Button(result, SWT.RADIO);
			button.setText(obj.getLabel());
			button.setSelection(false);
			button.setLayoutData(new GridData());
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					searchForBtnChanged();
				}
			});
			searchFor[i] = button;
		}
		// Occupies the cell after the last radio in the two-column grid.
		Label filler = new Label(result, SWT.NONE);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		return result;
	}
		
	private Control createLimitToGroup(Composite parent) {
		Group result = new Group(parent, SWT.NONE);
		result.setText("Limit To");
		result.setLayout(new GridLayout(2, false));
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// the last option is only offered inside a diagram
		int size = SearchPatternData.LimitTo.values().length + (inDiagram ? 0 : -1);
		limitTo = new Button[size];
		for (int i = 0; i < limitTo.length; i++) {
			// Because i stays below size, the last LimitTo constant never gets a radio outside a
			// diagram. With three constants, that means three radios inside a diagram and two
			// outside.
			SearchPatternData.LimitTo obj = SearchPatternData.LimitTo.values()[i];
			Button button = new Button(result, SWT.RADIO);
			button.setText(obj.getLabel());
			// Starts disabled. updateLimitToBtns enables these only while IDENTIFIER is selected.
			button.setEnabled(false);
			button.setSelection(false);
			button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					limitToBtnChanged();
				}
			});
			limitTo[i] = button;
		}
		Label filler = new Label(result, SWT.NONE);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		return result;
	}
	
	/**
	 * Index of the first selected radio, or -1 when none is. The change handlers below use it
	 * directly as an index into values().
	 */
	private int getSelectedSearchForBtn() {
		for (int i = 0; i < searchFor.length; i++) {
			if (searchFor[i].getSelection()) {
				return i;
			}
		}
		return -1;
	}
	
	private int getSelectedLimitToBtn() {
		for (int i = 0; i < limitTo.length; i++) {
			if (limitTo[i].getSelection()) {
				return i;
			}
		}
		return -1;
	}
	
	private int getSelectedScopeBtn() {
		for (int i = 0; i < searchScope.length; i++) {
			if (searchScope[i].getSelection()) {
				return i;
			}
		}
		return -1;
	}
	
	private void searchForBtnChanged() {
		// Precondition: exactly one searchFor radio is selected. Otherwise the index is -1.
		patternData.setSearchFor(SearchPatternData.SearchFor.values()[getSelectedSearchForBtn()]);
		updateLimitToBtns();
	}
	
	private void limitToBtnChanged() {
		// The index maps to the LimitTo constant with the same ordinal, because the buttons were
		// built in values() order.
		patternData.setLimitTo(SearchPatternData.LimitTo.values()[getSelectedLimitToBtn()]);
	}

	private void scopeBtnChanged() {
		getSelectedScopeBtn();
		// Scope radios exist only inside a diagram, so this is reached only there.
		patternData.setScope(SearchPatternData.Scope.values()[getSelectedScopeBtn()]);
	}

	private void updateLimitToBtns() {
		// Indexed by ordinal, matching how createSearchForGroup filled the array.
		boolean en = searchFor[SearchPatternData.SearchFor.IDENTIFIER.ordinal()].getSelection();
		for (Button b : limitTo) {
			// Disabled radios keep their selection, so leaving IDENTIFIER does not change the
			// LimitTo stored in patternData.
			b.setEnabled(en);
		}
	}
	
	private void updateBtns() {
		// In XPath mode the text options and search-for choices do not apply and are disabled.
		boolean en = xPath.getSelection();
		exactMatch.setEnabled(!en);
		caseSensitive.setEnabled(!en);
		for (Button b : searchFor) {
			b.setEnabled(!en);
		}
		// "limit to" options are disabled in XPath mode or when not searching identifiers
		if (!en && !searchFor[SearchPatternData.SearchFor.IDENTIFIER.ordinal()].getSelection()) {
			en = !en;
		}
		for (Button b : limitTo) {
			b.setEnabled(!en);
		}
	}

	/**
	 * Callbacks to the hosting page. getContainer may return null.
	 */
	public static interface IBPMSearchPage {
		/**
		 * Every caller in this class checks the result for null before using it.
		 */
		public ISearchPageContainer getContainer();
		/**
		 * The files are stored into patternData as returned.
		 */
		public IFile[] getSearchScope();
		/**
		 * Read only by storeSettings.
		 */
		public int getSelectedTab();
	}
}
