/*
 * A dialog that lets the user pick elements from a tree built by the caller's content and label
 * providers. It shows the tree in one of three forms: a checkbox tree with Select All and Deselect
 * All buttons, a tree with a filter box, or a plain tree. The setters must be called before the
 * dialog opens, because createSelectionComponent reads the fields once while it builds the viewer.
 * After each selection, check or double-click, updateOkButton enables OK only if the optional
 * predicate accepts the current choice. When OK is accepted, computeResult stores the chosen
 * elements for getSelectedElements and the base dialog's result.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.viewers.Viewers;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class NavigateTreeSelectionDialog extends SelectionStatusDialog {

	/**
	 * Key in the dialog settings whose stored value is true when list mode is chosen. An absent
	 * key reads as false, so the tree mode is the default.
	 */
	private static final String SHOW_AS_LIST_DIALOG_PROPERTY_NAME = "SHOW_AS_LIST_DIALOG_PROPERTY_NAME";

	private IBaseLabelProvider labelProvider;

	private IContentProvider contentProvider;

	/**
	 * Applied only when the viewer is built. A null value leaves the viewer without a comparator,
	 * so children keep the provider's order.
	 */
	private Comparator<?> comparator;

	private Object root;

	private String description;

	protected TreeViewer viewer;

	private String helpContextId;

	/**
	 * Holds either a list of TreePath objects or the elements of one path, ordered from the top
	 * level down to the target element.
	 */
	private List<?> initialSelectionPath;

	private int widthChars;

	private int heightChars;

	private boolean autoExpand;

	private Predicate selectionValidation;

	private final boolean multiSelection;

	private final boolean useCheckboxStyle;

	/**
	 * Only consulted when the checkbox style is off, because the checkbox branch is tested first.
	 */
	private boolean isFiltered = true;

	/**
	 * Set by computeResult, so it stays null until OK has been accepted.
	 */
	private Object[] selectedElements;

	/**
	 * An empty array means no expansion state is applied when the viewer is built.
	 */
	private Object[] expandedElements = new Object[0];

	/**
	 * Enabling keeps any comparator already set and otherwise installs a case-insensitive string
	 * order. Wrapped in a ViewerComparator, that order compares the elements' label texts.
	 * Disabling drops any comparator.
	 */
	public void setEnableComparator(boolean enableComparator) {
		if (enableComparator) {
			if (getComparator() == null) {
				setComparator(String.CASE_INSENSITIVE_ORDER);
			}
		} else {
			setComparator(null);
		}
	}

	public NavigateTreeSelectionDialog(Shell parent, String title, String description, IBaseLabelProvider labelProvider,
			IContentProvider contentProvider, Object root, List<?> initialSelectionPath) {
		this(parent, title, description, labelProvider, contentProvider, root, initialSelectionPath, false, false);
	}

	public NavigateTreeSelectionDialog(Shell parent, String title, String description, IBaseLabelProvider labelProvider,
			IContentProvider contentProvider, Object root, List<?> initialSelectionPath, boolean multiSelection) {
		this(parent, title, description, labelProvider, contentProvider, root, initialSelectionPath, multiSelection,
				false);
	}

	/**
	 * Defaults the tree area to 100 by 30 characters, turns auto-expand off and makes the shell
	 * resizable before it stores the caller's values.
	 */
	public NavigateTreeSelectionDialog(Shell parent, String title, String description, IBaseLabelProvider labelProvider,
			IContentProvider contentProvider, Object root, List<?> initialSelectionPath, boolean multiSelection,
			boolean useCheckboxStyle) {
		super(parent);
		setWidthChars(100);
		setHeightChars(30);
		setAutoExpandLevel(false);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle(title);
		setDescription(description);
		setLabelProvider(labelProvider);

		this.initialSelectionPath = initialSelectionPath;
		this.root = root;
		this.multiSelection = multiSelection;
		this.useCheckboxStyle = useCheckboxStyle;
		setContentProvider(contentProvider);
	}

	public void setFiltered(boolean isFiltered) {
		this.isFiltered = isFiltered;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getDescription() {
		return description;
	}

	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public void setContentProvider(IContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	public void setComparator(Comparator<?> comparator) {
		this.comparator = comparator;
	}

	public Comparator<?> getComparator() {
		return comparator;
	}

	public final TreeViewer getViewer() {
		return viewer;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (Strings.isNullOrEmpty(helpContextId)) {
			setHelpAvailable(false);
		} else {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		Control res = super.createContents(parent);
		updateOkButton();
		updateMessagePanel();
		return res;
	}

	/**
	 * Empty hook that runs after every selection or check change, for subclasses to refresh a
	 * message area.
	 */
	protected void updateMessagePanel() {
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);

		return area;
	}

	protected Composite createSelectionComponent(Composite parent) {
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);

		createLabelComponent(selComponent);

		GridData gd = new GridData(GridData.FILL_BOTH);
		// The hints turn the character counts into pixels with the dialog font, giving the tree
		// its preferred size while FILL_BOTH lets it grow.
		gd.widthHint = convertWidthInCharsToPixels(widthChars);
		gd.heightHint = convertHeightInCharsToPixels(heightChars);

		// SWT.SINGLE lets the user select only one tree item. The multiSelection flag also decides
		// in computeResult whether several items are accepted.
		int style = (multiSelection ? SWT.MULTI : SWT.SINGLE) | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
		if (useCheckboxStyle) {
			// Create a composite for the center panel and buttons
			Composite centerPanel = new Composite(selComponent, SWT.NULL);
			centerPanel.setFont(centerPanel.getParent().getFont());
			GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).applyTo(centerPanel);
			centerPanel.setLayoutData(gd);

			// The checkbox viewer shares a two-column panel with the button column, so the size
			// hints go on the panel and not on the tree.
			viewer = new CheckboxTreeViewer(centerPanel, style);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1)
					.applyTo(viewer.getTree());

			Viewers.addDefaultCheckStateListener(((CheckboxTreeViewer) viewer));
			((CheckboxTreeViewer) viewer).addCheckStateListener(new ICheckStateListener() {
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					// Checking a box does not change the selection, so this listener is what
					// revalidates OK for checkbox dialogs.
					updateOkButton();
					updateMessagePanel();
				}
			});

			// Center panel buttons
			Composite buttonComposite = DialogUtils.createComposite(centerPanel, SWT.NULL);
			buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
			layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			buttonComposite.setLayout(layout);

			Button selectAllButton = DialogUtils.createButton(buttonComposite, "Select All");
			GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
			gd2.verticalAlignment = GridData.BEGINNING;
			selectAllButton.setLayoutData(gd2);
			selectAllButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					checkAll(true);
				}
			});

			Button deselectAllButton = DialogUtils.createButton(buttonComposite, " Deselect All ");
			gd2 = new GridData(GridData.FILL_HORIZONTAL);
			gd2.verticalAlignment = GridData.BEGINNING;
			deselectAllButton.setLayoutData(gd2);
			deselectAllButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					checkAll(false);
				}
			});

			// Create a composite to fill the button panel
			Composite spacerComposite = DialogUtils.createComposite(buttonComposite, SWT.NULL);
			gd2 = new GridData();
			gd2.horizontalAlignment = GridData.FILL;
			gd2.heightHint = 10;
			spacerComposite.setLayoutData(gd2);
		} else if (isFiltered) {
			PatternFilter filter = new ShowChildrenPatternFilter();
			// A FilteredTree wraps the tree and a filter text box, and the viewer is taken from
			// it. The size hints go on the inner tree.
			FilteredTree tree = new FilteredTree(selComponent, style, filter, true);
			viewer = tree.getViewer();
			viewer.getTree().setLayoutData(gd);
		} else {
			viewer = new TreeViewer(selComponent, style);
			viewer.getTree().setLayoutData(gd);
		}
		// Each branch above assigns the viewer, so this only guards against a null returned by the
		// filtered tree.
		Preconditions.checkNotNull(viewer);

		if (autoExpand) {
			// The level is set before the input, so the first build of the tree already expands
			// every level.
			viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		}
		MenuManager popupMenuManager = new MenuManager();
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(viewer, true));
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(viewer, false));

		viewer.getTree().setMenu(popupMenuManager.createContextMenu(viewer.getTree()));
		viewer.setLabelProvider(labelProvider);
		viewer.setContentProvider(contentProvider);
		if (comparator != null) {
			if (comparator instanceof IMFTreeChildrenComparator) {
				viewer.setComparator(((IMFTreeChildrenComparator) comparator).asViewerComparator());
			} else {
				// Any other comparator is handed to ViewerComparator, which applies it to the
				// label texts. This is why a Comparator of String such as the case-insensitive
				// order works.
				viewer.setComparator(new ViewerComparator((Comparator<? super Object>) comparator));
			}
		}
		// The input is set only after the providers and the comparator, so the first build uses
		// them.
		viewer.setInput(root);

		if (initialSelectionPath != null && !initialSelectionPath.isEmpty()) {
			List<Object> checkedElements = Lists.newArrayList();
			// Only the first entry decides the form. For example [a, b, c] becomes the single path
			// a/b/c: c is selected and revealed, expanded one level, and c is the element to
			// check.
			if (initialSelectionPath.get(0) instanceof TreePath) {
				// the list already contains tree paths
				ISelection selection = new StructuredSelection(initialSelectionPath.toArray());
				viewer.setSelection(selection, true);

				for (Object obj : initialSelectionPath) {
					checkedElements.add(((TreePath) obj).getLastSegment());
				}
			} else {
				// assuming obj is list of element composing a treepath
				TreePath treePath = new TreePath(initialSelectionPath.toArray());
				viewer.setSelection(new StructuredSelection(treePath), true);
				viewer.expandToLevel(treePath, 1);
				checkedElements.add(initialSelectionPath.get(initialSelectionPath.size() - 1));
			}

			// In checkbox mode the initial path becomes check marks. The selection is then cleared
			// and the tree refreshed.
			if (useCheckboxStyle) {
				Viewers.setDefaultCheckedElements((CheckboxTreeViewer) viewer, checkedElements.toArray());
				// If you don't empty the selection, in that case when dialog
				// opens the selected checkbox is highlighted
				viewer.setSelection(Selections.EMPTY);
				viewer.refresh();
			}
		}

		if (expandedElements.length != 0) {
			// Applied after the initial selection, so these elements are expanded in addition to
			// the revealed path.
			viewer.setExpandedElements(expandedElements);
		}

		// If the auto expand is true, we need to expand all elements
		if (autoExpand) {
			// Deferred to the UI queue so that expandAll runs after the dialog has been built,
			// when every node the provider returns can be expanded.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					viewer.expandAll();
				}
			});
		}

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateOkButton();
				updateMessagePanel();
			}
		});

		// A double-click validates and then tries OK. okPressed returns early if validation has
		// disabled the button, so an invalid double-click leaves the dialog open.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				updateOkButton();
				updateMessagePanel();
				okPressed();
			}
		});

		return selComponent;
	}

	/**
	 * Requires the checkbox viewer and a tree content provider. Each top-level child of the input
	 * gets its whole subtree set, and gray marks are cleared because every node now has a uniform
	 * state.
	 */
	private void checkAll(boolean checked) {
		CheckboxTreeViewer treeViewer = (CheckboxTreeViewer) viewer;

		ITreeContentProvider contentProvider = (ITreeContentProvider) treeViewer.getContentProvider();
		Object[] roots = contentProvider.getChildren(treeViewer.getInput());
		for (Object subRoot : roots) {
			treeViewer.setSubtreeChecked(subRoot, checked);
		}
		treeViewer.setGrayedElements(new Object[0]);
		updateOkButton();
		updateMessagePanel();
	}

	private void createLabelComponent(Composite selComponent) {
		// With the view mode toggle, the description label and the tree and list buttons share one
		// three-column row. Otherwise only the description label is shown.
		if (enableChangeViewModeButton()) {
			Composite messagePanel = new Composite(selComponent, SWT.NONE);
			messagePanel.setFont(messagePanel.getParent().getFont());
			messagePanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			GridLayoutFactory.swtDefaults().numColumns(3).spacing(3, 0).margins(0, 0).extendedMargins(0, 0, 0, 3)
					.applyTo(messagePanel);

			createMessageLabel(messagePanel);

			final Button showAsTreeBtn = new Button(messagePanel, SWT.TOGGLE);
			showAsTreeBtn.setToolTipText("Show as Tree");
			showAsTreeBtn.setImage(MFImages.TREE_MODE.get());
			showAsTreeBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

			final Button shosAsListBtn = new Button(messagePanel, SWT.TOGGLE);
			shosAsListBtn.setToolTipText("Show as List");
			shosAsListBtn.setImage(MFImages.FLAT_MODE.get());
			shosAsListBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

			showAsTreeBtn.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// The two toggles act like radio buttons. Clicking the pressed tree button
						// would release it, so it is pressed again. The list button then takes the
						// opposite state, and the mode is applied even when it does not change.
						boolean showAsTree = showAsTreeBtn.getSelection();
						if (!showAsTree) {
							showAsTreeBtn.setSelection(true);
						}
						showAsTree = showAsTreeBtn.getSelection();
						shosAsListBtn.setSelection(!showAsTree);
						changeViewMode(showAsTree);
					} catch (Throwable exception) {
						Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});

			shosAsListBtn.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// Same rule for the list button. Clicking it while pressed presses it
						// again, so showAsTree ends false, the tree button is released and list
						// mode is applied.
						boolean showAsTree = !shosAsListBtn.getSelection();
						if (showAsTree) {
							shosAsListBtn.setSelection(true);
						}
						showAsTree = !shosAsListBtn.getSelection();
						showAsTreeBtn.setSelection(showAsTree);
						changeViewMode(showAsTree);
					} catch (Throwable exception) {
						Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});

			// The initial toggle state comes from the stored setting, so the last chosen mode is
			// used when the dialog opens again.
			showAsTreeBtn.setSelection(isShowAsTree());
			shosAsListBtn.setSelection(!showAsTreeBtn.getSelection());
		} else {
			Label label = DialogUtils.createLabel(selComponent, description, SWT.NONE);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			label.setLayoutData(gd);
		}
	}

	protected void createMessageLabel(Composite parent) {
		Label label = DialogUtils.createLabel(parent, description, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
	}

	private final IDialogSettings getDialogSettings() {
		// The section name includes the runtime class name, so each subclass stores its own view
		// mode.
		return MFUIPlugin.getDefault().retrieveDialogSettings(getClass().getName() + ".DialogSettings");
	}

	protected boolean isShowAsTree() {
		IDialogSettings dialogSettings = getDialogSettings();
		// The stored flag means list mode, so it is negated. Each call also reports the mode to
		// notifyIsShowAsTree.
		boolean isShowAsTree = !dialogSettings.getBoolean(SHOW_AS_LIST_DIALOG_PROPERTY_NAME);
		notifyIsShowAsTree(isShowAsTree);
		return isShowAsTree;
	}

	protected void notifyIsShowAsTree(boolean isShowAsTree) {
	}

	private final void changeViewMode(boolean showAsTree) {
		IDialogSettings dialogSettings = getDialogSettings();
		// The mode is stored before the viewer is rebuilt. Reading it back through isShowAsTree
		// lets subclasses learn the new mode from notifyIsShowAsTree before the provider is asked
		// for content again.
		dialogSettings.put(SHOW_AS_LIST_DIALOG_PROPERTY_NAME, !showAsTree);
		showAsTree = isShowAsTree();

		Object input = viewer.getInput();
		ISelection sel = viewer.getSelection();
		Object[] checked = useCheckboxStyle ? ((CheckboxTreeViewer) viewer).getCheckedElements() : new Object[0];
		// Clearing and restoring the input forces the content provider to rebuild the tree for the
		// new mode. The selection and check marks are saved first and restored afterwards.
		viewer.setInput(null);
		viewer.setInput(input);
		viewer.refresh();
		for (Object element : checked) {
			((CheckboxTreeViewer) viewer).setChecked(element, true);
		}
		viewer.setSelection(sel, true);
	}

	protected boolean enableChangeViewModeButton() {
		return false;
	}

	private void updateOkButton() {
		// Without a predicate the button is left as it is. Before the button bar exists,
		// getOkButton is null and nothing happens.
		if (selectionValidation != null) {
			Button okButton = getOkButton();
			if (okButton != null && !okButton.isDisposed()) {
				if (useCheckboxStyle) {
					// In checkbox mode the whole checked set is validated as one selection.
					// Checking an element only selects it in the result if the predicate accepts
					// the full set.
					ISelection selection = new StructuredSelection(((CheckboxTreeViewer) viewer).getCheckedElements());
					boolean val = validateSelection(selection);
					okButton.setEnabled(val);
				} else {
					ISelection selection = viewer.getSelection();
					boolean val = validateSelection(selection);
					okButton.setEnabled(val);
				}
			}
		}
	}

	protected boolean validateSelection(ISelection selection) {
		// A missing predicate accepts everything. The predicate receives the ISelection itself, so
		// it must expect that type.
		return selectionValidation == null || selectionValidation.evaluate(selection);
	}

	@Override
	protected void okPressed() {
		Button okButton = getOkButton();
		// The OK button could have been disabled when the pressed event is
		// performed
		if (okButton == null || okButton.isDisposed() || !okButton.isEnabled()) {
			return;
		}
		super.okPressed();
	}

	@Override
	protected void computeResult() {
		// Each checked element is validated on its own, and any that the predicate rejects is
		// dropped. The result array and selectedElements are then the same.
		if (useCheckboxStyle) {
			List<Object> list = Lists.newArrayList();
			for (Object obj : ((CheckboxTreeViewer) viewer).getCheckedElements()) {
				if (validateSelection(new StructuredSelection(obj))) {
					list.add(obj);
				}
			}
			selectedElements = list.toArray();
			setSelectionResult(selectedElements);
		} else {
			List<Object> list = new ArrayList<Object>();
			List<Object> list2 = new ArrayList<Object>();
			TreeItem[] items = viewer.getTree().getSelection();
			// The chain walk below adds each selected item and then its ancestors. For example,
			// selecting c under a/b gives [c, b, a] as the result and [c] as selectedElements.
			// Several selected items append their chains one after another. With more than one
			// item and multiSelection off, both stay empty.
			if (items != null && items.length >= 1 && (multiSelection || items.length == 1)) {
				for (TreeItem item : items) {
					list2.add(item.getData());

					while (item != null) {
						list.add(item.getData());
						item = item.getParentItem();
					}
				}
			}
			setSelectionResult(list.toArray());
			selectedElements = list2.toArray();
		}
	}

	/**
	 * Null until OK has been accepted. The array holds only the chosen elements and not their
	 * ancestors.
	 */
	public Object[] getSelectedElements() {
		return selectedElements;
	}

	public void setHelpContextId(String helpContextId) {
		this.helpContextId = helpContextId;
	}

	public void setHeightChars(int heightChars) {
		this.heightChars = heightChars;
	}

	public void setWidthChars(int widthChars) {
		this.widthChars = widthChars;
	}

	public void setAutoExpandLevel(boolean autoExpand) {
		this.autoExpand = autoExpand;
	}

	public void setSelectionValidation(Predicate selectionValidation) {
		this.selectionValidation = selectionValidation;
	}

	public void setExpandedElements(Object[] expandedElements) {
		// Stored for the next viewer build, where these elements are expanded after the initial
		// selection is applied.
		this.expandedElements = expandedElements;
	}
}
