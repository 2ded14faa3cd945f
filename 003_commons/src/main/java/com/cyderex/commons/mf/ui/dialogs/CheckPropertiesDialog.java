/*
 * Shows a dialog whose tree table lets the user edit properties of a hierarchy of items on a
 * working copy, leaving the given content untouched until the caller takes the result. The
 * configurator supplies columns, editors, labels, navigation and the edit rules, and three nested
 * adapters translate JFace viewer calls into typed configurator calls. The working copy is made
 * lazily from the original content, and each edit goes through the cell modifier, which then
 * refreshes the tree and status bar. After the dialog closes, getResultContent returns the edited
 * copy, or null when it still equals the original.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * @param <I> The associated {@link ICheckPropertiesDialogContent.IItem item}
 *        type
 * @param <C> The associated
 *        {@link ICheckPropertiesDialogConfigurator.IColumnProperty column
 *        property} type
 */
@SuppressWarnings("deprecation")
public final class CheckPropertiesDialog<I extends ICheckPropertiesDialogContent.IItem, C extends ICheckPropertiesDialogConfigurator.IColumnProperty<I>>
    extends SelectionStatusDialog
{
    // *************************************************************** //
    // - FIELDS ****************************************************** //
    // *************************************************************** //
    
    private final ICheckPropertiesDialogConfigurator<I, C>  fDialogConfigurator;
    /**
     * The content passed in; working copies are made from it and the result is compared against
     * it.
     */
    private final ICheckPropertiesDialogContent<I>          fOriginalContent;
    /**
     * Created on demand by getWorkingContent and replaced, with the previous one disposed, by
     * resetWorkingContent; edits land here.
     */
    private ICheckPropertiesDialogContent<I>                fWorkingContent;

    /**
     * Null until createDialogArea builds the panel. updateViewerInput checks for this, but
     * refreshViewer and updateStatusBar do not, so the latter two must run only after the panel
     * exists.
     */
    private TreeViewer                                      fViewer;
    private Label                                           fStatusBar;

    public CheckPropertiesDialog(final Shell parentShell,
            final ICheckPropertiesDialogConfigurator<I, C> dialogConfigurator,
            final ICheckPropertiesDialogContent<I> dialogContent) {
        // SWT.NONE adds no style bits to the default shell style.
        this(parentShell, SWT.NONE, dialogConfigurator, dialogContent);
    }

    public CheckPropertiesDialog(final Shell parentShell,
            final int extraShellStyle,
            final ICheckPropertiesDialogConfigurator<I, C> dialogConfigurator,
            final ICheckPropertiesDialogContent<I> dialogContent) {
        super(parentShell);

        // init fields
        fDialogConfigurator = Preconditions.checkNotNull(dialogConfigurator);
        fOriginalContent = Preconditions.checkNotNull(dialogContent);

        // initialize the shell style
        setShellStyle(this.getShellStyle() | extraShellStyle);

        // Create help link
        if (Strings.isNullOrEmpty(this.getHelpContextId())) {
            // Help is offered only when getHelpContextId returns a non-empty id; the method below
            // returns null, so help is switched off.
            this.setHelpAvailable(false);
        } else {
            this.setHelpAvailable(true);
        }
        
    }

    protected String getHelpContextId() {
        return null;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {

        // Create the dialog area panel
        final Composite dialogArea = (Composite) super.createDialogArea(parent);

        // Create the main dialog panel
        final Composite mainPanel = this.createMainPanel(dialogArea);
        // Fill and grab in both directions so the main panel takes spare space when resized, with
        // a preferred height of 400 pixels.
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
            .hint(SWT.DEFAULT, 400).applyTo(mainPanel);

        // Compute initial result
        this.resetDialogModel();

        // Add help context
        final String helpContextId = this.getHelpContextId();
        // The same id check as in the constructor, now attaching the help context to the dialog
        // area.
        if (!Strings.isNullOrEmpty(helpContextId)) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(dialogArea, helpContextId);
        }

        // Return the dialog area
        return dialogArea;
    }

    private void updateViewerInput() {
        if (fViewer != null) {
            // The root item is the viewer's input; the content provider's getElements lists its
            // children as the top-level rows, so the root itself is not shown.
            fViewer.setInput(this.getWorkingContent().getRoot());
        }
    }
    
    private void resetDialogModel() {
        // Order matters: computeResult creates the working copy if needed, the input is then set
        // from it, and only then are the rows and status bar redrawn.
        this.computeResult();
        this.updateViewerInput();
        this.refreshViewer();
        this.updateStatusBar();
    }

    private Composite createMainPanel(final Composite dialogArea) {
        final Composite mainPanel = DialogUtils.createComposite(dialogArea,
                SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(mainPanel);

        // Create the header panel
        final Composite headerPanel = createHeaderPanel(mainPanel);
        // The header stretches horizontally only, the tree below grabs both ways, and the status
        // bar last takes one line across.
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
            .applyTo(headerPanel);

        // Create the tree viewer
        this.fViewer = this.createTreeViewer(mainPanel, fDialogConfigurator);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
            .applyTo(this.fViewer.getTree());

        // Create the status bar
        this.fStatusBar = new Label(mainPanel, SWT.NONE);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
            .applyTo(this.fStatusBar);

        return mainPanel;
    }

    private TreeViewer createTreeViewer(final Composite parent,
            final ICheckPropertiesDialogConfigurator<I, C> configurator) {

        // FULL_SELECTION selects whole rows and MULTI allows several at once; the scroll flags let
        // wide columns and long trees scroll.
        final TreeViewer viewer = new TreeViewer(parent, SWT.FULL_SELECTION
            | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);

        final Tree tree = viewer.getTree();
        tree.setLinesVisible(configurator.isLinesVisible());
        tree.setHeaderVisible(configurator.isHeaderVisible());

        // Create the columns
        final C[] columnProperties = configurator.getColumnProperties();
        // Index i of propertyIds, editors and the tree columns all refer to the same column
        // property, which is how JFace later maps a cell back to its property id and editor.
        final String[] propertyIds = new String[columnProperties.length];
        final CellEditor[] editors = new CellEditor[columnProperties.length];
        for (int i = 0; i < columnProperties.length; i++) {
            final C column = columnProperties[i];
            propertyIds[i] = column.getId();

            final TreeColumn treeColumn = new TreeColumn(tree, SWT.LEFT, i);
            treeColumn.setText(column.getTitle());
            treeColumn.setWidth(column.getPreferredWidth());
            // A preferred width of 0 yields a column the user cannot resize, so it stays hidden;
            // any width above 0 is resizable.
            treeColumn.setResizable(treeColumn.getWidth() > 0);

            // Scrolls the tree so the new column is visible.
            tree.showColumn(treeColumn);

            editors[i] = column.createEditor(viewer);
        }
        // Set after the loop so every id and editor is in place before the viewer uses them.
        viewer.setColumnProperties(propertyIds);
        viewer.setCellEditors(editors);

        // Create the cell modifier
        final ICellModifier cellModifier = new _ICellModifier<I, C>(configurator) {
            @Override
            protected void refresh() {
                // After each edit the whole tree is refreshed and the status bar reset.
                CheckPropertiesDialog.this.refreshViewer();
                CheckPropertiesDialog.this.updateStatusBar();
            }
        };
        viewer.setCellModifier(cellModifier);

        // Create the label provider
        viewer.setLabelProvider(new ViewerLabelProvider<I, C>(configurator));

        // Create the content provider
        viewer.setContentProvider(new ViewerContentProvider<I, C>(configurator));

        return viewer;
    }

    private void refreshViewer() {
        // Re-reads labels and children for every row from the current input.
        fViewer.refresh();
    }

    private static Composite createHeaderPanel(final Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        // Takes the parent's font so header content matches the surrounding dialog.
        panel.setFont(panel.getParent().getFont());
        GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(panel);
        panel.setBackground(ColorConstants.blue);
        return panel;
    }

    private void updateStatusBar() {
        // Clears the status text; nothing else is written to it here.
        fStatusBar.setText("");
    }

    private void resetWorkingContent() {
        if (fWorkingContent != null) {
            // The previous copy is disposed before being replaced, so only one working copy is
            // live at a time.
            fWorkingContent.dispose();
            fWorkingContent = null;
        }
        // createWorkingCopy must not return null; the viewer input is then switched to the new
        // copy, which has no effect before the viewer exists.
        fWorkingContent = Preconditions.checkNotNull(fOriginalContent.createWorkingCopy());
        this.updateViewerInput();
    }

    private final ICheckPropertiesDialogContent<I> getWorkingContent() {
        // The first call creates the working copy; later calls return the same one.
        if (fWorkingContent == null) {
            this.resetWorkingContent();
        }
        return fWorkingContent;
    }

    // *************************************************************** //
    // - MODEL PUBLIC INTERFACE ************************************** //
    // *************************************************************** //

    
    public final ICheckPropertiesDialogContent<I> getResultContent() {
        // Null means equalsTo reports the working copy equal to the original; otherwise the
        // working copy itself is returned, so the caller receives the object that was edited.
        if (this.getWorkingContent().equalsTo(fOriginalContent)) {
            return null;
        }
        return this.getWorkingContent();
    }

    @Deprecated
    protected final void computeResult() {
        // Stores the working copy as the single selection result of SelectionStatusDialog.
        this.setSelectionResult(new Object[] { this.getWorkingContent() });
    }

    // *************************************************************** //
    // - AUXILIARY CLASSES ******************************************* //
    // *************************************************************** //

    private static final class ViewerContentProvider<I extends ICheckPropertiesDialogContent.IItem, C extends ICheckPropertiesDialogConfigurator.IColumnProperty<I>>
        implements ITreeContentProvider
    {

        private final ICheckPropertiesDialogConfigurator<I, C> fConfigurator;

        public ViewerContentProvider(final ICheckPropertiesDialogConfigurator<I, C> configurator) {
            fConfigurator = Preconditions.checkNotNull(configurator);
        }

        @Override
        public Object[] getElements(final Object element) {
            // The input is an item of type I, so its children are the top-level rows.
            return this.getChildren(element);
        }

        @Override
        public Object[] getChildren(final Object element) {
            final I item = (I) element;
            final Object[] children = fConfigurator.getChildren(item);
            // A null children array fails here with NullPointerException; leaf items must return
            // an empty array.
            return Preconditions.checkNotNull(children);
        }

        @Override
        public Object getParent(final Object element) {
            final I item = (I) element;
            return fConfigurator.getParent(item);
        }

        @Override
        public boolean hasChildren(final Object element) {
            // An item has children exactly when its children array is non-empty; the array is
            // fetched again on each call.
            if (this.getChildren(element).length > 0) {
                return true;
            }
            return false;
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(final Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    private static final class ViewerLabelProvider<I extends ICheckPropertiesDialogContent.IItem, C extends ICheckPropertiesDialogConfigurator.IColumnProperty<I>>
        extends LabelProvider
        implements ITableLabelProvider
    {

        private final ICheckPropertiesDialogConfigurator<I, C> fConfigurator;

        public ViewerLabelProvider(final ICheckPropertiesDialogConfigurator<I, C> configurator) {
            fConfigurator = Preconditions.checkNotNull(configurator);
        }

        @Override
        public String getColumnText(final Object element,
                final int columnIndex) {
            // columnIndex follows the order of getColumnProperties, which createTreeViewer used to
            // build the columns; a null entry fails with NullPointerException.
            final C columnProperty = Preconditions.checkNotNull(fConfigurator.getColumnProperties()[columnIndex]);
            final I item = (I) element;
            // A null text is shown as an empty cell.
            return Strings.nullToEmpty(columnProperty.getText(item));
        }

        @Override
        public Image getColumnImage(final Object element,
                final int columnIndex) {
            final C columnProperty = Preconditions.checkNotNull(fConfigurator.getColumnProperties()[columnIndex]);
            final I item = (I) element;
            return columnProperty.getImage(item);
        }
    }

    /**
     * Routes viewer edit calls to the configurator by property id and leaves the refresh step to
     * the dialog.
     */
    private static abstract class _ICellModifier<I extends ICheckPropertiesDialogContent.IItem, C extends ICheckPropertiesDialogConfigurator.IColumnProperty<I>>
        implements ICellModifier
    {
        private final ICheckPropertiesDialogConfigurator<I, C> fConfigurator;

        public _ICellModifier(final ICheckPropertiesDialogConfigurator<I, C> configurator) {
            fConfigurator = Preconditions.checkNotNull(configurator);
        }

        @Override
        public boolean canModify(final Object element,
                final String propertyId) {
            // An id with no matching column fails here with NullPointerException.
            final C property = Preconditions.checkNotNull(fConfigurator.getColumnPropertyById(propertyId));
            final I item = (I) element;
            return fConfigurator.canModify(item, property);
        }

        @Override
        public Object getValue(final Object element,
                final String propertyId) {
            final C property = Preconditions.checkNotNull(fConfigurator.getColumnPropertyById(propertyId));
            final I item = (I) element;
            return fConfigurator.getValue(item, property);
        }

        // **************************************************************** //
        // - MODIFY ALGORITHM ********************************************* //
        // **************************************************************** //

        @Override
        public final void modify(final Object element,
                final String propertyId,
                final Object value) {
            try {
                final C property = Preconditions.checkNotNull(fConfigurator.getColumnPropertyById(propertyId));
                // JFace hands modify the tree item rather than the model element, so the item's
                // data is unwrapped; a plain element is used as is.
                final I item = (I) (element instanceof Item ? ((Item) element).getData() : element);
                fConfigurator.modify(item, property, value);
            } finally {
                // Runs even when the lookup or the configurator throws, so the tree and status bar
                // are redrawn after every attempted edit.
                this.refresh();
            }
        }

        // **************************************************************** //
        // - REFRESH ******************************************************* //
        // **************************************************************** //

        protected abstract void refresh();
    }

}
