package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogConfigurator.IColumnProperty;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.IItem;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog that allows the editing of an abstract model. The configuration of
 * this dialog is done through @link {@link IGenericPropertiesDialogConfigurator}.
 * 
 * The result content has to be get with {@link #getResultContent()}.
 * 
 * It the returned value is not null, then it is possible to get the original
 * content (get it from constructor), the viewer of this dialog and the working
 * copy with:
 * 
 * <pre>
 * int result = dialog.open();
 * if (result == OK) {
 * 	IGenericPropertiesDialogContent newContent = dialog.getResultContent();
 * 	if (newContent != null) {
 * 		...
 * 	}
 * }
 * </pre>
 * 
 * The returned content is not disposed.
 * 
 * The look the internal viewer can be configured in 3 levels:
 * 
 * <ul>
 * <li>{@link IGenericPropertiesDialogConfigurator#isLinesVisible()}: set visible
 * lines
 * <li>{@link IGenericPropertiesDialogConfigurator#isHeaderVisible()}: set
 * visible columns' headers
 * <li>{@link IGenericPropertiesDialogConfigurator#getColumnProperties()}: set
 * label and text attribute of each columns
 * </ul>
 * 
 * See {@link GenericPropertiesDialogSample} for a sample code.
 * 
 * @param <I> The type of items.
 * @param <C> The properties of each columns.
 * 
 */
public class GenericPropertiesDialog<I extends IItem, C extends IColumnProperty<I>> extends SelectionStatusDialog {

	/**
	 * Supplies the viewer, columns, providers and edit logic for this dialog; never null.
	 */
	private final IGenericPropertiesDialogConfigurator<I, C> fDialogConfigurator;

	/** Original model, never null. Cannot be modified. */
	private final IGenericPropertiesDialogContent<I> fOriginalContent;

	/** Working model, created lazily from the original one. */
	private IGenericPropertiesDialogContent<I> fWorkingContent;

	/**
	 * Null until createDialogArea runs; updateViewerInput checks for that, refreshViewer does not.
	 */
	private ColumnViewer fViewer;

	/**
	 * Created together with the viewer; updateStatusBar assumes the dialog area already exists.
	 */
	private Label fStatusBar;

	/**
	 * Creates a new instance.
	 */
	public GenericPropertiesDialog(
			Shell parentShell,
			IGenericPropertiesDialogConfigurator<I, C> configurator, 
			IGenericPropertiesDialogContent<I> content) {
		// A style of 0 adds no bits, so the default dialog shell style is kept as is.
		this(parentShell, 0, configurator, content);
	}

	/**
	 * Creates a new instance.
	 */
	public GenericPropertiesDialog(
			Shell parentShell, 
			int shellStyle,
			IGenericPropertiesDialogConfigurator<I, C> configurator, 
			IGenericPropertiesDialogContent<I> content) {
		super(parentShell);
		
		// datas
		fDialogConfigurator = Preconditions.checkNotNull(configurator);
		fOriginalContent = Preconditions.checkNotNull(content);
		// Freezes the caller's content so edits only reach the working copy; getResultContent
		// compares against this unchanged original.
		fOriginalContent.setUnmodifiable();
		
		// shell style
		setShellStyle(getShellStyle() | shellStyle);
		
		// help
		if (Strings.isNullOrEmpty(getHelpContextId())) {
			// getHelpContextId is called from the constructor, so an override must not rely on
			// subclass fields, which are still unassigned here.
			setHelpAvailable(false);
		} else {
			setHelpAvailable(true);
		}
	}
	
	/**
	 * @return The id of the help page or null if it is the case.
	 */
	protected String getHelpContextId(){
		// Null or empty keeps the help button hidden and binds no help context to the dialog area.
		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		Composite mainPanel = createMainPanel(dialogArea);
		// The panel fills the dialog area, with a 400 pixel height hint.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.hint(SWT.DEFAULT, 400).applyTo(mainPanel);

		// Must follow createMainPanel: it feeds the viewer and clears the status line, and both
		// must exist by then.
		resetDialogModel();
		
		// help
		String helpContextId = getHelpContextId();
		if (!Strings.isNullOrEmpty(helpContextId)) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(dialogArea, helpContextId);
		}

		return dialogArea;
	}
	
	/**
	 * Skipped while the viewer does not exist; otherwise getWorkingContent may create the working
	 * copy on this first call.
	 */
	private void updateViewerInput() {
		if (fViewer != null){
			fViewer.setInput(getWorkingContent().getRoot());
		}
	}
	
	private void resetDialogModel() {
		// Runs first and, through getWorkingContent, makes sure the working copy exists before the
		// viewer is fed.
		computeResult();
		updateViewerInput();
		refreshViewer();
		updateStatusBar();
	}

	private Composite createMainPanel(Composite dialogArea) {
		Composite mainPanel = new Composite(dialogArea, SWT.NONE);
		mainPanel.setFont(mainPanel.getParent().getFont());
		GridLayoutFactory.fillDefaults().applyTo(mainPanel);

		Composite headerPanel = createHeaderPanel(mainPanel);
		// A subclass may return null to leave out the header.
		if (headerPanel != null){
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(headerPanel);
		}

		// Created before the status line so it sits between header and status line in the
		// single-column grid.
		fViewer = createViewer(mainPanel, fDialogConfigurator);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(fViewer.getControl());

		fStatusBar = new Label(mainPanel, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
				.applyTo(fStatusBar);

		return mainPanel;
	}
	
	private ColumnViewer createViewer(Composite parent, IGenericPropertiesDialogConfigurator<I, C> configurator) {
		ColumnViewer viewer = configurator.createViewer(parent);
		
		Control ctrl = viewer.getControl();
		// Only Tree and Table controls are supported; any other viewer control throws.
		if (ctrl instanceof Tree){
			((Tree) ctrl).setLinesVisible(configurator.isLinesVisible());
			((Tree) ctrl).setHeaderVisible(configurator.isHeaderVisible());
		} else if (ctrl instanceof Table){
			((Table) ctrl).setLinesVisible(configurator.isLinesVisible());
			((Table) ctrl).setHeaderVisible(configurator.isHeaderVisible());
		} else {
			throw new RuntimeException("Unsupported control " + ctrl);
		}
		
		C[] columnProperties = configurator.getColumnProperties();
		String[] columns = new String[columnProperties.length];
		CellEditor[] editors = new CellEditor[columnProperties.length];
		for (int i = 0; i < columnProperties.length; i++){
			C column = columnProperties[i];
			// Ids become the viewer's column properties; CellModifier maps them back with
			// getColumnPropertyById, so each id must be unique and resolvable.
			columns[i] = column.getId();
			
			// header
			if (ctrl instanceof Tree){
				Tree tree = (Tree) ctrl;
				// Inserted at index i so column order matches getColumnProperties, which the label
				// provider indexes by columnIndex.
				TreeColumn treeColumn = new TreeColumn(tree, SWT.LEFT, i);
				treeColumn.setText(column.getTitle());
				treeColumn.setWidth(column.getPreferredWidth());
				// A width of 0 gives a column the user cannot resize.
				treeColumn.setResizable(treeColumn.getWidth() > 0);
				tree.showColumn(treeColumn);
			} else if (ctrl instanceof Table){
				Table table = (Table) ctrl;
				TableColumn tableColumn = new TableColumn(table, SWT.LEFT, i);
				tableColumn.setText(column.getTitle());
				tableColumn.setWidth(column.getPreferredWidth());
				tableColumn.setResizable(tableColumn.getWidth() > 0);
				table.showColumn(tableColumn);
			} else {
				throw new RuntimeException("Unsupported control " + ctrl);
			}

			// editor
			editors[i] = column.createEditor(viewer);
		}
		
		// set cell editors
		viewer.setColumnProperties(columns);
		// Ids and editors are parallel arrays by column index; a null editor leaves that column
		// read-only.
		viewer.setCellEditors(editors);
		
		// comparator
		viewer.setComparator(configurator.getComparator());

		// modifier
		CellModifier<I, C> cellModifier = new CellModifier<I, C>(configurator) {
			// Called after every modify attempt, even a refused or failing one.
			protected void refresh() {
				GenericPropertiesDialog.this.refreshViewer();
				GenericPropertiesDialog.this.updateStatusBar();
			}
		};
		viewer.setCellModifier(cellModifier);
		
		// label and content providers
		viewer.setLabelProvider(new ViewerLabelProvider<I, C>(configurator));
		// The input is set later by resetDialogModel, once all providers are in place.
		viewer.setContentProvider(new ViewerContentProvider<I, C>(configurator));
		
		return viewer;
	}

	public final void refreshViewer() {
		 // Only valid after createDialogArea; before it fViewer is null.
		 fViewer.refresh();
	}

	/**
	 * Creates the header panel shown above the viewer. Subclasses can
	 * override it.
	 * 
	 * @param parent The parent control.
	 * @return A composite panel or null.
	 */
	protected Composite createHeaderPanel(Composite parent) {
		// The default header is an empty composite with zero margins; overrides may return null
		// instead.
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(panel);
		return panel;
	}

	private void updateStatusBar() {
		// The status line is always cleared; nothing here writes any other text.
		fStatusBar.setText("");
	}
	
	private void resetWorkingContent() {
		// The previous working copy is disposed before it is replaced.
		if (fWorkingContent != null) {
			fWorkingContent.dispose();
			fWorkingContent = null;
		}
		// createWorkingCopy must not return null.
		fWorkingContent = Preconditions.checkNotNull(fOriginalContent.createWorkingCopy());
		// Subclasses see, and may adjust, the new copy before the viewer is fed with it.
		updateWoringContent(fWorkingContent);
		// fWorkingContent is already set, so getWorkingContent inside this call does not recurse.
		updateViewerInput();
	}

	/**
	 * This method allows to update and verify the working content of the dialog
	 * after a reset.
	 * 
	 * The default implementation does nothing and it can be overridden by
	 * subclasses.
	 * 
	 * @param newWorkingContent The new working content.
	 */
	protected void updateWoringContent(IGenericPropertiesDialogContent<I> newWorkingContent) {
		// nothing by default
	}

	private final IGenericPropertiesDialogContent<I> getWorkingContent() {
		// The working copy is created lazily on first access.
		if (fWorkingContent == null) {
			resetWorkingContent();
		}
		return fWorkingContent;
	}

	/**
	 * Returns the working content after the user changes if it is different from
	 * the original one or null if there are no changes.
	 * 
	 * @return The working content if it is different from the original one or
	 *         null otherwise.
	 */
	public final IGenericPropertiesDialogContent<I> getResultContent() {
		// Null means no change; otherwise the working copy is returned undisposed and the caller
		// owns it.
		if (getWorkingContent().equalsTo(fOriginalContent)){
			return null;
		}
		return getWorkingContent();
	}

	/**
	 * This method has been deprecated.
	 */
	@Deprecated
	protected final void computeResult() {
		// The selection result holds the working content as its only element.
		setSelectionResult(new Object[] { getWorkingContent() });
	}
	
	// ---------------------------------------------------
	// Class CellModifier
	// ---------------------------------------------------

	public abstract static class CellModifier<I extends IItem, C extends IColumnProperty<I>> implements ICellModifier {

		private final IGenericPropertiesDialogConfigurator<I, C> fConfigurator;

		public CellModifier(IGenericPropertiesDialogConfigurator<I, C> configurator) {
			fConfigurator = Preconditions.checkNotNull(configurator);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
		 */
		public boolean canModify(Object element, String property) {
			// An unknown property id throws NullPointerException.
			C column = Preconditions.checkNotNull(fConfigurator.getColumnPropertyById(property));
			I item = (I) element;
			return fConfigurator.canModify(item, column);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
		 */
		public Object getValue(Object element, String property) {
			C column = Preconditions.checkNotNull(fConfigurator.getColumnPropertyById(property));
			I item = (I) element;
			return fConfigurator.getValueToModify(item, column);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String, java.lang.Object)
		 */
		public final void modify(Object element, String property, Object value) {
			try {
				C column = Preconditions.checkNotNull(fConfigurator.getColumnPropertyById(property));
				// Unlike canModify and getValue, modify receives the SWT item of the edited cell,
				// so the model item is read from its data.
				I item = (I) ((Widget) element).getData();
				// Rechecked when the edit is committed; a refused edit is logged, not thrown.
				if (!fConfigurator.canModify(item, column)) {
					Logs.logError("Cannot modify this property " + property, MFUIPlugin.getDefault().getBundle());
					return;
				}
				// The boolean result is not used; the viewer is refreshed either way.
				fConfigurator.modify(item, column, value);
			} finally {
				// In finally so the viewer and status line refresh even when the edit is refused
				// or throws.
				refresh();
			}
		}

		protected abstract void refresh();
	}
	
	// ---------------------------------------------------
	// Class ViewerLabelProvider
	// ---------------------------------------------------

	private static final class ViewerLabelProvider<I extends IItem, C extends IColumnProperty<I>> extends LabelProvider implements
			ITableLabelProvider, IColorProvider {

		private final IGenericPropertiesDialogConfigurator<I, C> fConfigurator;

		public ViewerLabelProvider(IGenericPropertiesDialogConfigurator<I, C> configurator) {
			fConfigurator = Preconditions.checkNotNull(configurator);
		}

		public String getText(Object element) {
			// Single-column text and image come from the first column.
			return getColumnText(element, 0);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		public String getColumnText(Object element, int columnIndex) {
			// columnIndex follows the order of getColumnProperties, as the columns were created in
			// that order.
			C column = Preconditions.checkNotNull(fConfigurator.getColumnProperties()[columnIndex]);
			I item = (I) element;
			boolean modifiable = fConfigurator.canModify(item, column);
			// A null text is shown as an empty cell.
			return Strings.nullToEmpty(column.getText(item, modifiable));
		}

		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			C column = Preconditions.checkNotNull(fConfigurator.getColumnProperties()[columnIndex]);
			I item = (I) element;
			boolean modifiable = fConfigurator.canModify(item, column);
			return column.getImage(item, modifiable);
		}

		public Color getForeground(Object element) {
			// Null keeps the viewer's default color.
			return fConfigurator.getForegroundColor(element);
		}

		public Color getBackground(Object element) {
			return fConfigurator.getBackgroundColor(element);
		}
	}

	// ---------------------------------------------------
	// Class ViewerContentProvider
	// ---------------------------------------------------

	private static final class ViewerContentProvider<I extends IItem, C extends IColumnProperty<I>> implements ITreeContentProvider {

		private final IGenericPropertiesDialogConfigurator<I, C> fConfigurator;
		
		public ViewerContentProvider(IGenericPropertiesDialogConfigurator<I, C> configurator) {
			fConfigurator = Preconditions.checkNotNull(configurator);
		}

		public void dispose() {
			// nothing
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// nothing
		}

		public Object[] getElements(Object inputElement) {
			// The input is the root item, which is not shown; its children are the top-level rows.
			return getChildren(inputElement);
		}

		public Object[] getChildren(Object element) {
			I item = (I) element;
			Object[] children = fConfigurator.getChildren(item);
			// The configurator must return an array, empty for a leaf.
			return Preconditions.checkNotNull(children);
		}

		public Object getParent(Object element) {
			I item = (I) element;
			return fConfigurator.getParent(item);
		}

		public boolean hasChildren(Object element) {
			// Builds the whole children array just to test whether it is empty.
			if (getChildren(element).length > 0) {
				return true;
			}
			
			return false;
		}
	}

}
