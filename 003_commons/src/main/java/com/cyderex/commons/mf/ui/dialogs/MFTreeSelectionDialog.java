/*
 * An abstract JFace dialog that shows a tree built from a content provider and a label provider,
 * with an optional comparator, filters and validator, and returns the selected elements. Callers
 * configure it through the setters before open(). open() first checks whether the filtered input
 * has any top-level elements. create() then builds the widgets and applies the initial selection
 * and expanded elements. After that, every selection change and double-click revalidates the
 * status. Subclasses can add a toggle pair that stores a tree or list preference in per-class
 * dialog settings and rebuilds the viewer.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * A standard selection dialog which solicits a selection of one or more
 * elements from a tree hierarchy. The selection can optionally be validated by
 * a validation object.
 * 
 * @see org.eclipse.ui.dialogs.ISelectionStatusValidator
 */
public abstract class MFTreeSelectionDialog extends SelectionStatusDialog {

	/**
	 * Dialog-settings key whose stored value is true in list mode; isShowAsTree negates it, so a
	 * missing entry reads as tree mode.
	 */
	private static final String SHOW_AS_LIST_DIALOG_PROPERTY_NAME = "SHOW_AS_LIST_DIALOG_PROPERTY_NAME"; //$NON-NLS-1$

	private TreeViewer treeViewer;
	private IBaseLabelProvider treeLabelProvider;
	private ITreeContentProvider treeContentProvider;
	private ISelectionStatusValidator selectionStatusValidator = null;
	private ViewerComparator fComparator;
	private String fEmptyListMessage = "No entries available"; //$NON-NLS-1$
	/**
	 * Starts as OK and is replaced by each updateOKStatus call, so the double-click handler always
	 * sees the latest validation.
	 */
	private IStatus fCurrStatus = new Status(IStatus.OK, "org.eclipse.ui", 0, "", null); //$NON-NLS-2$ //$NON-NLS-1$
	private List<ViewerFilter> treeFilters;
	private Object treeInput;
	/**
	 * Assigned only in open(), before the widgets exist, so filters or input changed while the
	 * dialog is showing do not update it.
	 */
	private boolean treeIsEmpty;
	/**
	 * Width and height are in characters, not pixels; createDialogArea converts them using the
	 * dialog font.
	 */
	private int fWidth = 60;
	private int fHeight = 18;
	private boolean containerMode;
	private Object[] expandedElements;
	private String helpContextId;

	/**
	 * Creates a tree selection dialog.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param treeLabelProvider
	 *            the label provider to render the nodes of the tree
	 * @param contentProvider
	 *            the content provider of the tree
	 */
	public MFTreeSelectionDialog(Shell parent, IBaseLabelProvider treeLabelProvider,
			ITreeContentProvider contentProvider) {
		super(parent);
		this.treeLabelProvider = treeLabelProvider;
		this.treeContentProvider = contentProvider;
		// The viewer does not exist yet, so the base computeResult sets an empty list as the
		// result; an override runs here before the subclass's own field initializers.
		computeResult();
		setStatusLineAboveButtons(false);
		setContainerMode(false);
		setExpandedElements(null);
	}

	public final ITreeContentProvider getTreeContentProvider() {
		return treeContentProvider;
	}

	/*
	 * @see Dialog#configureShell
	 */
	protected final void configureShell(Shell shell) {
		super.configureShell(shell);
		if (helpContextId != null) {
			setHelpAvailable(true);
			PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
		} else {
			setHelpAvailable(false);
		}
	}

	public final void setHelpContextId(String helpContextId) {
		this.helpContextId = helpContextId;
	}

	public final void setContainerMode(boolean containerMode) {
		this.containerMode = containerMode;
	}

	public final boolean isContainerMode() {
		return containerMode;
	}

	/**
	 * Sets the initial selection.
	 * 
	 * @param selection
	 *            the initial selected element
	 */
	public final void setInitialSelection(Object selection) {
		setInitialSelections(new Object[] { selection });
	}

	/**
	 * Sets the message of the empty list. Will be displayed if tree is empty
	 * (all items are filtered out)
	 */
	public final void setEmptyListMessage(String message) {
		fEmptyListMessage = message;
	}

	/**
	 * Sets a comparator which is used to sort the tree.
	 * 
	 * @param comparator
	 *            comparator used to sort the tree
	 */
	public final void setComparator(ViewerComparator comparator) {
		this.fComparator = comparator;
	}

	/**
	 * Adds a filter to the tree.
	 * 
	 * @param filter
	 *            a filter for the tree
	 */
	public final void addFilter(ViewerFilter filter) {
		if (this.treeFilters == null) {
			this.treeFilters = new ArrayList<>(4);
		}
		this.treeFilters.add(filter);
	}

	public final void setValidator(ISelectionStatusValidator validator) {
		this.selectionStatusValidator = validator;
	}

	public final void setInput(Object input) {
		this.treeInput = input;
		// The provider is told of the change even before the viewer exists (old input null then),
		// but the viewer itself only receives treeInput in createTreeViewer or changeViewMode.
		this.getTreeContentProvider().inputChanged(this.treeViewer, ((this.treeViewer != null) ? this.treeViewer.getInput() : null), input);
	}

	public final void setExpandedElements(Object[] elements) {
		this.expandedElements = elements;
	}

	public final Object[] getExpandedElements() {
		return expandedElements;
	}

	/**
	 * Sets the tree's size
	 * 
	 * @param width
	 *            the width in characters
	 * @param height
	 *            the height in characters
	 */
	public final void setSize(int width, int height) {
		fWidth = width;
		fHeight = height;
	}

	protected final void updateOKStatus() {
		// The result is stored in fCurrStatus as well as shown, because the double-click listener
		// checks it right after this call.
		fCurrStatus = validateStatus(fCurrStatus, selectionStatusValidator, fEmptyListMessage);
		updateStatus(fCurrStatus);
	}

	protected IStatus validateStatus(IStatus status, ISelectionStatusValidator selectionStatusValidator,
			String emptyListMessage) {
		// An empty tree gives an error carrying emptyListMessage whatever the validator says.
		// Otherwise the validator gets the selected elements as an array. With no validator, any
		// leftover non-OK status is reset to OK.
		if (!treeIsEmpty()) {
			if (selectionStatusValidator != null) {
				status = selectionStatusValidator
						.validate(((StructuredSelection) getTreeViewer().getSelection()).toArray());
				updateStatus(status);
			} else {
				if (!status.isOK()) {
					status = new Status(IStatus.OK, "org.eclipse.ui", 0, "", null); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			status = Statuses.getErrorStatus(null, emptyListMessage, Platform.getBundle("org.eclipse.ui")); //$NON-NLS-1$
		}
		return status;
	}

	/*
	 * @see org.eclipse.jface.dialogs.Dialog#open()
	 */
	public final int open() {
		// This runs before super.open() creates the widgets, so on the first open the filters
		// receive a null viewer.
		treeIsEmpty = evaluateIfTreeEmpty(treeInput);
		super.open();
		return getReturnCode();
	}

	/**
	 * Returns true if tree is empty.
	 */
	protected final boolean treeIsEmpty() {
		return treeIsEmpty;
	}

	/*
	 * @see org.eclipse.jface.window.Window#cancelPressed
	 */
	protected void cancelPressed() {
		// Clearing the result means a cancelled dialog reports no selection instead of the list
		// set in the constructor.
		setResult(null);
		super.cancelPressed();
	}

	/**
	 * Subclasses may override this to compute a result.
	 */
	protected void computeResult() {
		// Copies the viewer's selection into a new list; with no viewer yet the result is an empty
		// list.
		List result = treeViewer != null ? new ArrayList<>(((StructuredSelection) treeViewer.getSelection()).toList()) : new ArrayList<>();
		setResult(result);
	}

	@Override
	protected List getInitialElementSelections() {
		List initialSelections = super.getInitialElementSelections();
		// Replacing null with an empty list, and storing it, lets initTreeViewer always wrap the
		// value in a StructuredSelection.
		if (initialSelections == null) {
			initialSelections = new ArrayList<>();
			setInitialElementSelections(initialSelections);
		}
		return initialSelections;
	}

	/*
	 * Initializes tree viewer. It sets the tree's initial selection and expanded elements.
	 */
	protected void initTreeViewer() {
		// The reveal flag scrolls and expands the tree so the initially selected elements are
		// visible.
		this.treeViewer.setSelection(new StructuredSelection(getInitialElementSelections()), true);
		if (this.expandedElements != null) {
			this.treeViewer.setExpandedElements(this.expandedElements);
		}
	}

	/*
	 * @see Window#create
	 */
	public final void create() {
		// The order matters: super.create() builds treeViewer, which initTreeViewer needs, and the
		// status is validated only once the initial selection is in place.
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
				MFTreeSelectionDialog.super.create();
				initTreeViewer();
				updateOKStatus();
			}
		});
	}

	/*
	 * @see Dialog#createDialogArea(Composite)
	 */
	protected final Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Label messageLabel = createMessagePanel(composite);

		TreeViewer treeViewer = createTreeViewer(composite);

		Control buttonComposite = createSelectionButtons(composite);

		GridData data = new GridData(GridData.FILL_BOTH);
		// For example, the default 60 by 18 characters becomes a size hint of 60 average character
		// widths by 18 line heights of the dialog font.
		data.widthHint = convertWidthInCharsToPixels(fWidth);
		data.heightHint = convertHeightInCharsToPixels(fHeight);
		Tree treeWidget = treeViewer.getTree();
		treeWidget.setLayoutData(data);
		treeWidget.setFont(parent.getFont());

		// When every top-level element is filtered out, the message, tree and any button panel are
		// disabled; validateStatus reports the empty-list error in the status line.
		if (treeIsEmpty) {
			messageLabel.setEnabled(false);
			treeWidget.setEnabled(false);
			if (buttonComposite != null) {
				buttonComposite.setEnabled(false);
			}
		}

		return composite;
	}

	protected Label createMessagePanel(Composite composite) {
		Composite messagePanel = new Composite(composite, SWT.NONE);
		messagePanel.setFont(messagePanel.getParent().getFont());
		GridData messagePanelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		messagePanel.setLayoutData(messagePanelGridData);
		boolean enableChangeViewModeButton = enableChangeViewModeButton();
		// Three columns hold the message label and, when enabled, the tree and list toggle
		// buttons.
		GridLayout messagePanelGridLayout = new GridLayout(3, false);
		messagePanelGridLayout.verticalSpacing = 3;
		messagePanelGridLayout.horizontalSpacing = 3;
		messagePanelGridLayout.marginHeight = 0;
		messagePanelGridLayout.marginWidth = 0;
		messagePanel.setLayout(messagePanelGridLayout);

		Label messageLabel = createMessageArea(messagePanel);
		GridData messageLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		messageLabel.setLayoutData(messageLabelGridData);
		if (enableChangeViewModeButton) {
			final Button showAsTreeBtn = new Button(messagePanel, SWT.TOGGLE);
			showAsTreeBtn.setToolTipText("Show as Tree"); //$NON-NLS-1$
			showAsTreeBtn.setImage(MFImages.TREE_MODE.get());
			showAsTreeBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			final Button shosAsListBtn = new Button(messagePanel, SWT.TOGGLE);
			shosAsListBtn.setToolTipText("Show as List"); //$NON-NLS-1$
			shosAsListBtn.setImage(MFImages.FLAT_MODE.get());
			shosAsListBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			showAsTreeBtn.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					try {
						// Clicking an already pressed toggle would release it, so it is pressed
						// again. One of the two buttons therefore always stays down, and they work
						// like a radio pair. For example, with tree pressed, a click gives false,
						// it is set back to true, list is set to false, and changeViewMode(true)
						// runs.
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

				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
			shosAsListBtn.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					try {
						// Mirror of the tree button: a released list button is pressed again, so
						// the tree toggle is the inverse of the list toggle.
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

				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
			// The initial button states come from the stored preference; this call also triggers
			// notifyIsShowAsTree.
			showAsTreeBtn.setSelection(isShowAsTree());
			shosAsListBtn.setSelection(!showAsTreeBtn.getSelection());
		}
		return messageLabel;
	}

	public final IDialogSettings getDialogSettings() {
		// The settings section is keyed by the runtime class name, so each subclass keeps its own
		// view-mode preference.
		return MFUIPlugin.getDefault().retrieveDialogSettings(getClass().getName() + ".DialogSettings"); //$NON-NLS-1$
	}

	protected boolean isShowAsTree() {
		IDialogSettings dialogSettings = getDialogSettings();
		boolean isShowAsTree = !dialogSettings.getBoolean(SHOW_AS_LIST_DIALOG_PROPERTY_NAME);
		// Subclasses are notified of the mode on every read, including the one made from
		// changeViewMode.
		notifyIsShowAsTree(isShowAsTree);
		return isShowAsTree;
	}

	/**
	 * Empty hook; subclasses override it to switch their own presentation between tree and list.
	 */
	protected void notifyIsShowAsTree(boolean isShowAsTree) {
	}

	private final void changeViewMode(boolean showAsTree) {
		IDialogSettings dialogSettings = getDialogSettings();
		// Stores the list flag, the inverse of showAsTree, to match how isShowAsTree reads it.
		dialogSettings.put(SHOW_AS_LIST_DIALOG_PROPERTY_NAME, !showAsTree);
		// Called only for its notifyIsShowAsTree side effect, so subclasses switch mode before the
		// input is reset below.
		isShowAsTree();
		Object input = this.treeViewer.getInput();
		ISelection sel = this.treeViewer.getSelection();
		// Clearing and then restoring the same input, followed by refresh, rebuilds the items for
		// the new mode; the selection captured above is restored and revealed afterwards.
		this.treeViewer.setInput(null);
		this.treeViewer.setInput(input);
		this.treeViewer.refresh();
		this.treeViewer.setSelection(sel, true);
	}

	protected boolean enableChangeViewModeButton() {
		return false;
	}

	protected TreeViewer buildTreeViewer(Composite parent) {
		// The default is a bordered single-selection tree; subclasses may override it to pick
		// other styles, such as multi-selection.
		return new TreeViewer(parent, SWT.BORDER);
	}

	/**
	 * Creates the tree viewer.
	 * 
	 * @param parent
	 *            the parent composite
	 * @return the tree viewer
	 */
	private final TreeViewer createTreeViewer(Composite parent) {
		this.treeViewer = buildTreeViewer(parent);
		this.treeViewer.setContentProvider(this.treeContentProvider);
		this.treeViewer.setLabelProvider(this.treeLabelProvider);
		this.treeViewer.setComparator(this.fComparator);
		if (this.treeFilters != null) {
			// Filters are copied into the viewer once, here, so filters added after the dialog
			// area is built do not reach the viewer.
			for (int i = 0; i != this.treeFilters.size(); i++) {
				this.treeViewer.addFilter(this.treeFilters.get(i));
			}
		}
		this.treeViewer.setInput(this.treeInput);

		this.treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// A double-click confirms the dialog through okPressed when the status allows OK.
				updateOKStatus();
				// Only an ERROR status blocks confirmation; warning or info statuses still let the
				// double-click press OK.
				if (!fCurrStatus.matches(IStatus.ERROR)) {
					okPressed();
				}
			}
		});
		this.treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Keeps the OK button and status line in step with every selection change,
				// including the one made by initTreeViewer.
				updateOKStatus();
			}
		});

		return treeViewer;
	}

	/**
	 * Returns this dialog's tree viewer.
	 * 
	 * @return the tree viewer
	 */
	public final TreeViewer getTreeViewer() {
		return this.treeViewer;
	}

	protected Composite createSelectionButtons(Composite composite) {
		// Returning null means no button panel; createDialogArea checks for null before disabling
		// it.
		return null;
	}

	/*
	 * Returns if tree is empty. It applies all filter on the tree. Returns true if filtered tree is empty.
	 */
	private boolean evaluateIfTreeEmpty(Object input) {
		// Only top-level elements are examined; children are never asked for, so a root whose
		// children are all filtered out still counts as content.
		Object[] elements = this.treeContentProvider.getElements(input);

		// Filters are chained in the order they were added, each receiving the previous one's
		// output. For example, three roots with one filter rejecting all three yields an empty
		// array, and the tree counts as empty.
		if (elements.length > 0 && this.treeFilters != null) {
			for (int i = 0; i < this.treeFilters.size(); i++) {
				ViewerFilter curr = this.treeFilters.get(i);
				elements = curr.filter(this.treeViewer, input, elements);
			}
		}
		if (elements.length == 0) {
			return true;
		}
		return false;
	}

}
