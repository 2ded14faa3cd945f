/*
 * Shows a modal dialog with a tree viewer where the user picks elements, either by selecting rows
 * or, in checkbox mode, by ticking items. The constructor and setters only store configuration,
 * and createSelectionComponent builds the viewer from it, so setters such as setComparator,
 * setExpandedElements and setSelectionValidation take effect only if called before the dialog
 * opens. Every selection change, check change and Select All or Deselect All click runs
 * updateOkButton, which tests the current selection or checked elements against the optional
 * predicate and enables OK to match. When OK is accepted, computeResult fills both the dialog
 * result and getSelectedElements. An optional tree/list toggle keeps its state in per-class dialog
 * settings.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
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
import org.eclipse.jface.viewers.AbstractTreeViewer;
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
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class NavigateTreeMultiSelectionDialog extends SelectionStatusDialog {

	/**
	 * Dialog-settings key whose stored true means list mode; an absent key reads as false, so the
	 * default is tree mode.
	 */
	private static final String SHOW_AS_LIST_DIALOG_PROPERTY_NAME = "SHOW_AS_LIST_DIALOG_PROPERTY_NAME";
	
	private IBaseLabelProvider labelProvider;
	private IContentProvider contentProvider;
	private Comparator<?> comparator;
	private Object root;
	private String description;
	private TreeViewer viewer;
	private String helpContextId;
	private List<TreePath> initialSelectionPaths;
	private int widthChars;
	private int heightChars;
	private boolean autoExpand;
	/**
	 * Evaluated against an ISelection; while null, every selection is valid and updateOkButton
	 * leaves the OK button alone.
	 */
	private Predicate selectionValidation;
	private final boolean multiSelection;
	private final boolean useCheckboxStyle;
	private final boolean enableSelectionButtons;
	/**
	 * Filled only by computeResult, so it stays null until OK is accepted.
	 */
	private Object[] selectedElements;
	/**
	 * An empty array means createSelectionComponent applies no explicit expansion; the value must
	 * not be null, since its length is read there.
	 */
	private Object[] expandedElements = new Object[] { };

	/**
	 * True keeps any comparator already set and otherwise installs case-insensitive String order;
	 * false removes sorting altogether.
	 */
	public void setEnableComparator(boolean enableComparator) {
		if (enableComparator) {
			if (getComparator() == null) {
				setComparator(String.CASE_INSENSITIVE_ORDER);
			}
		} else {
			setComparator((Comparator<?>) null);
		}
	}
	
	/**
	 * Defaults are a 100 by 30 character tree area, no auto-expansion and a resizable shell; the
	 * selection mode, checkbox style and button flags are fixed here for the dialog's lifetime.
	 */
	public NavigateTreeMultiSelectionDialog(Shell parent, String title,
			String description, IBaseLabelProvider labelProvider,
			IContentProvider contentProvider, Object root,
			List<TreePath> initialSelectionPaths, boolean multiSelection,
			boolean useCheckboxStyle, boolean enableSelectionButtons) {
		super(parent);
		setWidthChars(100);
		setHeightChars(30);
		setAutoExpandLevel(false);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle(title);
		setDescription(description);
		setLabelProvider(labelProvider);
		this.initialSelectionPaths = initialSelectionPaths;
		this.root = root;
		this.multiSelection = multiSelection;
		this.useCheckboxStyle = useCheckboxStyle;
		this.enableSelectionButtons = enableSelectionButtons;
		setContentProvider(contentProvider);
	}

	public void setDescription(String description) {
		this.description = description;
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
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Runs when the shell is created, so setHelpContextId has to be called before the dialog
		// opens to have any effect.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
	}

	@Override
	protected Control createContents(Composite parent) {
		// The OK button exists only after super.createContents has built the button bar, so the
		// first validation has to come after it; listeners fired earlier find no button and do
		// nothing.
		Control res = super.createContents(parent);
		updateOkButton();
		return res;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_VERTICAL);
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
		GridData gd = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_VERTICAL);
        // The hints turn the character counts into pixels using the dialog font, so a width of 100
        // means roughly 100 average characters.
        gd.widthHint = convertWidthInCharsToPixels(widthChars);
        gd.heightHint = convertHeightInCharsToPixels(heightChars);
        // SINGLE or MULTI applies in both modes; checkbox ticks are separate from this row
        // selection.
        int style = (multiSelection ? SWT.MULTI : SWT.SINGLE)
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
        if (useCheckboxStyle) {
        	// The tree is wrapped in a panel with a second column only when the Select All and
        	// Deselect All buttons are wanted.
        	Composite centerPanel = new Composite(selComponent, SWT.NONE);
        	centerPanel.setFont(centerPanel.getParent().getFont());
        	GridLayoutFactory.swtDefaults().numColumns(enableSelectionButtons ? 2 : 1).margins(0, 0).applyTo(centerPanel);
        	centerPanel.setLayoutData(gd);
			viewer = new CheckboxTreeViewer(centerPanel, style);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(viewer.getTree());            
			Viewers.addDefaultCheckStateListener((CheckboxTreeViewer) viewer);
			((CheckboxTreeViewer) viewer).addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					updateOkButton();
				}
			});
			((CheckboxTreeViewer) viewer).addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					updateCheckStates();
				}
			});
			
			if(enableSelectionButtons) {
				Composite buttonComposite = DialogUtils.createComposite(centerPanel, SWT.NONE);
				buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
				layout = new GridLayout();
				layout.marginWidth = 0;
				layout.marginHeight = 0;
				buttonComposite.setLayout(layout);
				Button selectAllButton = DialogUtils.createButton(buttonComposite,
						"Select All");
				GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
				gd2.verticalAlignment = GridData.BEGINNING;
				selectAllButton.setLayoutData(gd2);
				selectAllButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Only reachable in checkbox mode, which is what checkAll's cast relies
						// on.
						checkAll(true);
					}
				});
				Button deselectAllButton = DialogUtils.createButton(buttonComposite,
						" Deselect All ");
				gd2 = new GridData(GridData.FILL_HORIZONTAL);
				gd2.verticalAlignment = GridData.BEGINNING;
				deselectAllButton.setLayoutData(gd2);
				deselectAllButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						checkAll(false);
					}
				});
				// Empty 10-pixel-high filler under the two buttons.
				Composite spacerComposite = DialogUtils.createComposite(buttonComposite,
						SWT.NONE);
				gd2 = new GridData();
				gd2.horizontalAlignment = GridData.FILL;
				gd2.heightHint = 10;
				spacerComposite.setLayoutData(gd2);
			}
		} else {
			viewer = new TreeViewer(selComponent, style);
			viewer.getTree().setLayoutData(gd);
		}
        Preconditions.checkNotNull(viewer);
		// Set before the input so that items created for it are expanded to every level as they
		// appear.
		if (autoExpand) {
			viewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		}
		MenuManager popupMenuManager = new MenuManager();
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(
				viewer, true));
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(
				viewer, false));
		viewer.getTree().setMenu(popupMenuManager.createContextMenu(viewer.getTree()));
		viewer.setLabelProvider(labelProvider);
		viewer.setContentProvider(contentProvider);
		// A tree-children comparator supplies its own ViewerComparator; any other Comparator is
		// wrapped in a plain ViewerComparator, which compares the label strings of elements, so it
		// must accept Strings, as String.CASE_INSENSITIVE_ORDER does.
		if (comparator != null) {
			if (comparator instanceof IMFTreeChildrenComparator) {
				viewer.setComparator(((IMFTreeChildrenComparator) comparator).asViewerComparator());
			} else {
				viewer.setComparator(new ViewerComparator((Comparator) comparator));				
			}
		}
		// The input must be set before the steps below, because selecting and expanding need the
		// items built from it.
		viewer.setInput(root);
		if (initialSelectionPaths != null && !initialSelectionPaths.isEmpty()) {
			// In checkbox mode this also ticks every initially selected item, so the initial paths
			// start out checked.
			setViewerSelection(new StructuredSelection(initialSelectionPaths), true);
		    viewer.expandToLevel(initialSelectionPaths, 1);
		}
		if (initialSelectionPaths != null) {
			for (TreePath path : initialSelectionPaths) {
				viewer.expandToLevel(path, 1);
			}
		}
		// Applied after the initial-selection expansion, so these elements are opened as well.
		if(expandedElements.length!=0) {
			viewer.setExpandedElements(expandedElements);
		}
		if (autoExpand) {
			// Deferred to the event loop, so the full expansion runs after the dialog has finished
			// being built.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					viewer.expandAll();
				}
			});
		}
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateOkButton();
			}
		});
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// okPressed refuses to close while OK is disabled, so a double-click on an invalid
				// choice is ignored.
				updateOkButton();
				okPressed();
			}
		});
		
		return selComponent;
	}

	private void updateCheckStates() {
	}
	
	/**
	 * Used both for the initial selection and for restoring after a view-mode change; in checkbox
	 * mode each selected TreeItem is also ticked directly.
	 */
	private void setViewerSelection(ISelection selection, boolean reveal) {
		viewer.setSelection(selection, reveal);
		if (useCheckboxStyle) {
			for (TreeItem treeItem : viewer.getTree().getSelection()) {
				treeItem.setChecked(true);
			}
		}
	}
	

	private void checkAll(boolean checked) {
		CheckboxTreeViewer treeViewer = (CheckboxTreeViewer) viewer;
		// The top-level elements come from the content provider's children of the input, which
		// requires an ITreeContentProvider; each of their subtrees is then checked or unchecked as
		// a whole.
		Object[] roots = ((ITreeContentProvider) treeViewer.getContentProvider()).getChildren(treeViewer.getInput());
		for (Object subRoot : roots) {
			treeViewer.setSubtreeChecked(subRoot, checked);
		}			
		// Grayed marks are cleared because after a bulk change every item is fully checked or
		// fully unchecked.
		treeViewer.setGrayedElements(new Object[0]);
		updateOkButton();
	}

	private void createLabelComponent(Composite selComponent) {
		// The tree and list toggles appear only when a subclass overrides
		// enableChangeViewModeButton to return true; otherwise just the description label is
		// shown.
		if (enableChangeViewModeButton()) {
			Composite messagePanel = new Composite(selComponent, SWT.NONE);
			messagePanel.setFont(messagePanel.getParent().getFont());
			messagePanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			GridLayoutFactory.swtDefaults().numColumns(3).spacing(3, 0).margins(0, 0).extendedMargins(0, 0, 0, 3).applyTo(messagePanel);
			
			Label label = DialogUtils.createLabel(messagePanel, description,
					SWT.NONE);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			label.setLayoutData(gd);
			Button showAsTreeBtn = new Button(messagePanel, SWT.TOGGLE);
			showAsTreeBtn.setToolTipText("Show as Tree");
			showAsTreeBtn.setImage(MFImages.TREE_MODE.get());
			showAsTreeBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));		
			Button shosAsListBtn = new Button(messagePanel, SWT.TOGGLE);
			shosAsListBtn.setToolTipText("Show as List");
			shosAsListBtn.setImage(MFImages.FLAT_MODE.get());
			shosAsListBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));		
			
			showAsTreeBtn.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					try {
						boolean showAsTree = showAsTreeBtn.getSelection();
						// Clicking the already pressed toggle unpresses it, so it is pressed
						// again; for example with tree mode active, a click leaves the tree button
						// pressed, the list button unpressed and calls changeViewMode(true).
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
				
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
			shosAsListBtn.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					try {
						boolean showAsTree = !shosAsListBtn.getSelection();
						// The same rule seen from the list button: if the click unpressed it, it
						// is pressed again, so exactly one of the two toggles stays pressed.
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
				
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
			
			// Both toggles start from the saved mode, the list button always the opposite of the
			// tree button.
			showAsTreeBtn.setSelection(isShowAsTree());
			shosAsListBtn.setSelection(!showAsTreeBtn.getSelection());
		} else {
			Label label = DialogUtils.createLabel(selComponent, description,
					SWT.NONE);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			label.setLayoutData(gd);
		}
	}

	private final IDialogSettings getDialogSettings() {
		// The section name uses the runtime class, so each subclass keeps its own saved view mode.
		return MFUIPlugin.getDefault().retrieveDialogSettings(getClass().getName() + ".DialogSettings");
	}
	
	/**
	 * Every call also fires notifyIsShowAsTree, which lets subclasses react to the current mode,
	 * including after each switch.
	 */
	protected boolean isShowAsTree() {
		IDialogSettings dialogSettings = getDialogSettings();
		final boolean isShowAsTree = !dialogSettings.getBoolean(
				SHOW_AS_LIST_DIALOG_PROPERTY_NAME);
		notifyIsShowAsTree(isShowAsTree);
		return isShowAsTree;
	}
	
	protected void notifyIsShowAsTree(boolean isShowAsTree) {
	}
	
	private final void changeViewMode(boolean showAsTree) {
		IDialogSettings dialogSettings = getDialogSettings();
		// The new mode is stored before isShowAsTree is called, so the notification reports the
		// new value.
		dialogSettings.put(SHOW_AS_LIST_DIALOG_PROPERTY_NAME, !showAsTree );
		isShowAsTree();
		Object input = viewer.getInput();
		ISelection sel = viewer.getSelection();
		// Checked elements are read only in checkbox mode; otherwise an empty array keeps the
		// restore loop below from running.
		Object[] checked = useCheckboxStyle ? ((CheckboxTreeViewer) viewer).getCheckedElements() : new Object[0];
		// Clearing and resetting the input makes the viewer rebuild its items for the new mode.
		// The selection and check marks are saved first and restored afterwards.
		viewer.setInput(null);
		viewer.setInput(input);
		viewer.refresh();
		// Checks are restored before the selection, and restoring the selection in checkbox mode
		// ticks the selected items too.
		for (Object element : checked) {
			((CheckboxTreeViewer) viewer).setChecked(element, true);
		}
		setViewerSelection(sel, true);
	}

	protected boolean enableChangeViewModeButton() {
		return false;
	}
	
	/**
	 * With no predicate the button keeps whatever state it has; in checkbox mode all checked
	 * elements are tested together as one selection, otherwise the viewer's row selection is
	 * tested.
	 */
	private void updateOkButton() {
		if (selectionValidation != null) {
			Button okButton = getOkButton();
			if (okButton != null && !okButton.isDisposed()) {
				if (useCheckboxStyle) {
					boolean val = validateSelection(new StructuredSelection(((CheckboxTreeViewer) viewer).getCheckedElements()));
					okButton.setEnabled(val);
				} else {
					boolean val = validateSelection(viewer.getSelection());
					okButton.setEnabled(val);
				}
			}
		}
	}
	
	/**
	 * Subclasses may override this to add their own rules; the base version accepts everything
	 * when no predicate is set.
	 */
	protected boolean validateSelection(ISelection selection) {
		return selectionValidation == null || selectionValidation.evaluate(selection);
	}
	
	@Override
	protected void okPressed() {
		Button okButton = getOkButton();
		// Blocks closing through paths that bypass the button, such as a double-click, while
		// validation has it disabled.
		if ( okButton == null || okButton.isDisposed() || !okButton.isEnabled() ) {
			return;
		}
		super.okPressed();
	}
	
	protected void computeResult() {
		if (useCheckboxStyle) {
			List<Object> list = Lists.newArrayList();
			// Each checked element is validated on its own, so if A and B are checked and the
			// predicate rejects B alone, both the result and selectedElements become [A].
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
			// A selection of several items counts only when multiSelection is true; otherwise, or
			// with nothing selected, both arrays come out empty.
			if (items != null && items.length >= 1 && (multiSelection || items.length == 1)) {
				// result holds each selected item's path from leaf to root, followed by a "|" separator
				for (TreeItem item : items) {
					// selectedElements gets only the selected element itself, so selecting C under
					// B under A gives result [C, B, A, "|"] but selectedElements [C].
					list2.add(item.getData());
					while (item != null) {
						list.add(item.getData());
						item = item.getParentItem();
					}
					list.add("|");
				}
			}
			setSelectionResult(list.toArray());
			selectedElements = list2.toArray();
		}
	}

	/**
	 * Returns null until OK has been accepted, since only computeResult assigns it.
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

	/**
	 * Takes effect only if called before the dialog opens, because the expansion is applied once
	 * when the viewer is built.
	 */
	public void setExpandedElements(Object[] expandedElements) {
		this.expandedElements = expandedElements;
	}
}
