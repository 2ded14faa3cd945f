/*
 * Shows a grid-layout editor for one page of the web project: a tree of placeable elements on the
 * left and a graphical grid viewer on the right, inside a PageBook that switches to a hint text
 * when no page is chosen. Outside selections come in through updateSelectedElements, which picks
 * the owning top-level page, loads it into the tree, the grid and the outline, and then selects
 * and highlights the matching parts. Each selection change is then mirrored between the grid
 * viewer, the outline page, the tree and the active graph editor. Boolean guard flags stop these
 * listeners from re-entering one another. Model changes trigger recompute, and the grid viewer's
 * scroll and zoom state is kept across sessions in a marker on the edited file.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.CopyAction;
import com.cyderex.commons.mf.ui.actions.CutAction;
import com.cyderex.commons.mf.ui.actions.FitInWindowAction;
import com.cyderex.commons.mf.ui.actions.NoZoomAction;
import com.cyderex.commons.mf.ui.actions.PasteAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphTreeViewer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScalableFreeformRootEditPart;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuProvider;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddColumnAfterAction;
import com.cyderex.ide.ui.actions.AddColumnBeforeAction;
import com.cyderex.ide.ui.actions.AddGridAction;
import com.cyderex.ide.ui.actions.AddRowAction;
import com.cyderex.ide.ui.actions.AddRowAfterAction;
import com.cyderex.ide.ui.actions.AddRowBeforeAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.MergeCellsAction;
import com.cyderex.ide.ui.actions.RemoveColumnAction;
import com.cyderex.ide.ui.actions.RemoveRowAction;
import com.cyderex.ide.ui.actions.SplitCellAction;
import com.cyderex.ide.ui.actions.SurroundWithGridAction;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.commands.AddCustomLocationCommand;
import com.cyderex.ide.ui.grid.commands.AddLayoutSubElementCommand;
import com.cyderex.ide.ui.grid.commands.AddLayoutSubPageCommand;
import com.cyderex.ide.ui.grid.commands.AddLayoutUnitCommand;
import com.cyderex.ide.ui.grid.dnd.GridTransferDropTargetListener;
import com.cyderex.ide.ui.grid.dnd.GridTreeTransfer;
import com.cyderex.ide.ui.grid.editparts.GridItemEditPart;
import com.cyderex.ide.ui.grid.editparts.GridViewEditPartFactory;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.MouseWheelZoomHandler;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Page that acts as its own selection provider by delegating to the grid viewer, adapts to the
 * owning editor and to its outline page, rebuilds on model changes of its project, and refreshes
 * undo and redo whenever the editor's command stack changes. init must run before createControl,
 * because createControl reads the zoom actions and the custom action list from state that init and
 * createGraphicalViewer set up.
 */
public class GridViewPage extends Page
		implements IAdaptable, ISelectionProvider, IMFElementChangedListener, CommandStackListener {

	/**
	 * When false, readInfo returns null and writeInfo does nothing, so the grid viewer's
	 * client-area state is neither restored nor stored.
	 */
	private static final boolean ENABLE_BUG_FIX_3131 = true;

	/**
	 * Marker type on the edited file whose MESSAGE attribute carries the grid viewer's client-area
	 * state; writeInfo keeps at most one marker of this type, and readInfo reads only the first
	 * one.
	 */
	private static final String MARKER_CLIENT_GRID_AREA_INFO = "com.cyderex.ide.ui.clientGridAreaInfo";

	/**
	 * Zoom factors handed to the root's ZoomManager, in ascending order; zoom in and zoom out step
	 * to the neighbouring entry, so from 1.0 zoom in goes to 1.5 and zoom out goes to 0.75.
	 */
	private static final double[] ZOOM_LEVELS = {
			0.10,
			0.25,
			0.5,
			0.75,
			1.0,
			1.5,
			2.0,
			2.5,
			3.0,
			4.0,
			5.0
	};

	/**
	 * Named zoom entries (fit all, fit width) offered next to the numeric levels; filled once by
	 * the static block below.
	 */
	private static final List<String> ZOOM_LEVEL_CONTRIBUTIONS = new ArrayList<String>(3);

	static {
		ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_ALL);
		ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_WIDTH);
	}

	/**
	 * Top-level control returned by getControl; it shows either sashForm or noPageMessage.
	 */
	private PageBook container;

	/**
	 * Hint panel shown by updateSelectedElements when the selected element has no top-level page.
	 */
	private Composite noPageMessage;

	private SashForm sashForm;

	/**
	 * Left-hand tree of elements that can be placed into the grid; its selection is pushed to the
	 * viewers by PoolTreeSynchronizer.
	 */
	private PoolTreeViewer treeViewer;

	/**
	 * Right-hand viewer whose contents are the current page; it is null before createControl and
	 * after dispose.
	 */
	private MFScrollingGraphicalViewer gridGraphicalViewer;

	/**
	 * Created lazily by getActionRegistry and disposed in dispose; holds the global, grid-specific
	 * and zoom actions.
	 */
	private ActionRegistry actionRegistry;

	/**
	 * Built once by getCommonKeyHandler and set as parent of the grid viewer's key handler.
	 */
	private KeyHandler keyHandler;

	private WebProjectEditor webProjectEditor;

	private IWebProject webProject;

	/**
	 * Page shown in the grid; only updateSelectedElements assigns it, and dispose clears it. While
	 * it is null, double-click, highlighting and synchronisation return early.
	 */
	private IAbstractPage page;

	/**
	 * Context-menu entries filled by initActions and passed to the context menu provider in
	 * createGraphicalViewer, so initActions must run first; the list stays empty for read-only
	 * editors.
	 */
	private List<MFContextMenuActionInfo> customActions;

	/**
	 * Listener on the grid viewer, created in createGraphicalViewer; its flags are also read and
	 * set by the outline listener, recompute and PoolTreeSynchronizer.
	 */
	private GridSelectionSynchronizer selectionSynchronizer;

	/**
	 * File behind a file-based editor input; it stays null for other inputs, and then readInfo and
	 * writeInfo do nothing.
	 */
	private IFile file;

	/**
	 * Outline of the current page, created in init and exposed through getAdapter; its selection
	 * drives the grid selection.
	 */
	private GridContentOutlinePage gridOutlinePage;

	/**
	 * The editor's input model is cast without a check, so it must be an IWebProject.
	 */
	public GridViewPage(WebProjectEditor editor) {
		webProjectEditor = editor;
		webProject = (IWebProject) editor.getInputModel();
		if (editor.getEditorInput() instanceof IFileEditorInput) {
			file = ((IFileEditorInput) editor.getEditorInput()).getFile();
		}
	}

	/**
	 * Reads the MESSAGE of the first marker of the given type on the file itself only (no
	 * subtypes, depth zero) and passes it to the factory. When there is no marker or the message
	 * is not a String, the factory gets null. Any failure yields null, which createGraphicalViewer
	 * then passes to reveal.
	 */
	private MFMultiEditor.ClientAreaGraphInfo readInfo() {
		if (!ENABLE_BUG_FIX_3131) {
			return null;
		}
		if (file == null) {
			return null;
		}
		try {
			IMarker[] markers = file.findMarkers(MARKER_CLIENT_GRID_AREA_INFO, false, 0);
			String input = null;
			if (markers != null && markers.length > 0) {
				Object v = markers[0].getAttribute(IMarker.MESSAGE);
				if (v instanceof String) {
					input = (String) v;
				}
			}
			return MFMultiEditor.ClientAreaGraphInfo.createClientAreaGraphInfo(input);
		} catch (Throwable e) {
			// No proper storing; something information is lost at eclipse restart time
			return null;
		}
	}

	/**
	 * Called from dispose while the viewer still exists, because it reads the viewer's current
	 * client-area state.
	 */
	private void writeInfo() {
		if (!ENABLE_BUG_FIX_3131) {
			return;
		}
		if (file == null) {
			return;
		}
		try {
			String s = gridGraphicalViewer.createClientAreaGraphInfo().getMarkerValue();
			// A null or empty state leaves any earlier marker in place. Otherwise all markers of
			// this type are deleted first, so the new one is the only marker and readInfo's
			// markers[0] finds it.
			if (s != null && !s.equals("")) {
				file.deleteMarkers(MARKER_CLIENT_GRID_AREA_INFO, false, 0);
				IMarker marker = file.createMarker(MARKER_CLIENT_GRID_AREA_INFO);
				marker.setAttribute(IMarker.MESSAGE, s);
			}
		} catch (Throwable e) {
			// No proper storing; something information is lost at eclipse exit time
			return;
		}
	}

	/**
	 * Registers for command stack events so undo and redo stay current, builds the actions, makes
	 * this page the site's selection provider, and creates the outline page with a tree viewer
	 * built from two null arguments.
	 */
	@Override
	public void init(IPageSite pageSite) {
		super.init(pageSite);
		getCommandStack().addCommandStackListener(this);
		initActions(pageSite);
		pageSite.setSelectionProvider(this);
		gridOutlinePage = new GridContentOutlinePage(new MFGraphTreeViewer(null, null), webProjectEditor);
		// Mirrors an outline selection into the grid viewer. selectionSynchronizer is created in
		// createControl, so this listener relies on the control existing before the outline's
		// selection changes.
		gridOutlinePage.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// syncingFromOutline stops GridSelectionSynchronizer from writing the outline's
				// selection back to the outline. The previous value is restored in finally rather
				// than cleared, so nested changes keep the outer setting.
				boolean oldSyncing = selectionSynchronizer.syncingFromOutline;
				selectionSynchronizer.syncingFromOutline = true;
				try {
					ISelection newSel = SelectionHelper.createNewSelection(gridOutlinePage.getSelection(), gridGraphicalViewer);
					gridGraphicalViewer.setSelection(newSel);
				} finally {
					selectionSynchronizer.syncingFromOutline = oldSyncing;
				}
				gridOutlinePage.updateActions();
			}
		});

	}

	/**
	 * Registers the actions in two stages. Only the actions registered before the global-handler
	 * loop become global handlers of the site's action bars. The grid-specific actions registered
	 * after it reach the user only through the context menu, via customActions. Read-only editors
	 * get just the copy action.
	 */
	private void initActions(IPageSite pageSite) {
		ActionRegistry registry = getActionRegistry();
		customActions = new ArrayList<MFContextMenuActionInfo>();
		// The copy action is created in both branches, so read-only editors can still copy.
		CopyAction copyAction = webProjectEditor.createCopyAction(webProjectEditor);
		if (!webProjectEditor.isReadOnlyEditor()) {
			registry.registerAction(new UndoAction(webProjectEditor));
			registry.registerAction(new RedoAction(webProjectEditor));
			registry.registerAction(new SelectAllAction(webProjectEditor));
			registry.registerAction(new CutAction(webProjectEditor));
			registry.registerAction(copyAction);
			registry.registerAction(new PasteAction(webProjectEditor));
			// getGridGraphicalViewer is called before createControl here, so the delete action
			// receives the viewer reference as it is at this time.
			registry.registerAction(new ConfirmDeleteAction(webProjectEditor, getGridGraphicalViewer()));
			registry.registerAction(new SaveAction(webProjectEditor));
			registry.registerAction(webProjectEditor.createPrintAction(webProjectEditor));
			for (IAction globalAction : webProjectEditor.createGlobalActionHandlers(webProjectEditor)) {
				registry.registerAction(globalAction);
			}
		} else {
			registry.registerAction(copyAction);
		}

		IActionBars bars = pageSite.getActionBars();
		// Each action is bound as a global handler under its own id, so an id shared by two
		// actions keeps only the later binding.
		for (Iterator i = registry.getActions(); i.hasNext();) {
			IAction action = (IAction) i.next();
			bars.setGlobalActionHandler(action.getId(), action);
		}
		bars.updateActionBars();

		// Each grid action gets its id, label and image from configureAction, is registered, and
		// is added to customActions under the context-menu group it should appear in (add, edit,
		// refactor, help or rest).
		if (!webProjectEditor.isReadOnlyEditor()) {
			AddColumnBeforeAction addColumnBeforeAction = new AddColumnBeforeAction(webProjectEditor);
			configureAction(addColumnBeforeAction, "Add Column Before", WebMLImages.Key.ADD_COLUMN_BEFORE);
			registry.registerAction(addColumnBeforeAction);
			customActions.add(new MFContextMenuActionInfo(addColumnBeforeAction, "group.add", true, true, null));

			AddColumnAfterAction addColumnAfterAction = new AddColumnAfterAction(webProjectEditor);
			configureAction(addColumnAfterAction, "Add Column After", WebMLImages.Key.ADD_COLUMN_AFTER);
			registry.registerAction(addColumnAfterAction);
			customActions.add(new MFContextMenuActionInfo(addColumnAfterAction, "group.add", true, true, null));

			AddGridAction addGridAction = new AddGridAction(webProjectEditor);
			configureAction(addGridAction, "Add Grid", WebMLImages.Key.GRID);
			registry.registerAction(addGridAction);
			customActions.add(new MFContextMenuActionInfo(addGridAction, "group.add", true, true, null));

			AddRowAction addRowAction = new AddRowAction(webProjectEditor);
			configureAction(addRowAction, "Add Row", WebMLImages.Key.ADD_ROW);
			registry.registerAction(addRowAction);
			customActions.add(new MFContextMenuActionInfo(addRowAction, "group.add", true, true, null));

			AddRowBeforeAction addRowBeforeAction = new AddRowBeforeAction(webProjectEditor);
			configureAction(addRowBeforeAction, "Add Row Before", WebMLImages.Key.ADD_ROW_BEFORE);
			registry.registerAction(addRowBeforeAction);
			customActions.add(new MFContextMenuActionInfo(addRowBeforeAction, "group.add", true, true, null));

			AddRowAfterAction addRowAfterAction = new AddRowAfterAction(webProjectEditor);
			configureAction(addRowAfterAction, "Add Row After", WebMLImages.Key.ADD_ROW_AFTER);
			registry.registerAction(addRowAfterAction);
			customActions.add(new MFContextMenuActionInfo(addRowAfterAction, "group.add", true, true, null));

			LocalizeAction localizeAction = new LocalizeAction(webProjectEditor);
			configureAction(localizeAction, "Localize", WebMLImages.Key.I18N);
			registry.registerAction(localizeAction);
			customActions.add(new MFContextMenuActionInfo(localizeAction, "org.eclipse.gef.group.rest", true, true, null));

			RemoveColumnAction removeColumnAction = new RemoveColumnAction(webProjectEditor);
			configureAction(removeColumnAction, "Remove Column", WebMLImages.Key.REMOVE_COLUMN);
			registry.registerAction(removeColumnAction);
			customActions.add(new MFContextMenuActionInfo(removeColumnAction, "org.eclipse.gef.group.edit", true, true,
					null));

			RemoveRowAction removeRowAction = new RemoveRowAction(webProjectEditor);
			configureAction(removeRowAction, "Remove Row", WebMLImages.Key.REMOVE_ROW);
			registry.registerAction(removeRowAction);
			customActions.add(new MFContextMenuActionInfo(removeRowAction, "org.eclipse.gef.group.edit", true, true, null));

			MergeCellsAction mergeCellsAction = new MergeCellsAction(webProjectEditor);
			configureAction(mergeCellsAction, "Merge Cells", WebMLImages.Key.MERGE_CELLS);
			registry.registerAction(mergeCellsAction);
			customActions
					.add(new MFContextMenuActionInfo(mergeCellsAction, "com.cyderex.mf.ui.group.refactor", true, true, null));

			SplitCellAction splitCellAction = new SplitCellAction(webProjectEditor);
			configureAction(splitCellAction, "Split Cell", WebMLImages.Key.SPLIT_CELL);
			registry.registerAction(splitCellAction);
			customActions.add(new MFContextMenuActionInfo(splitCellAction, "com.cyderex.mf.ui.group.refactor", true, true,
					null));

			SurroundWithGridAction surroundWithGridAction = new SurroundWithGridAction(webProjectEditor);
			configureAction(surroundWithGridAction, "Surround with Grid", WebMLImages.Key.GRID);
			registry.registerAction(surroundWithGridAction);
			customActions.add(new MFContextMenuActionInfo(surroundWithGridAction, "com.cyderex.mf.ui.group.refactor", true,
					true, null));

			ContextualHelpAction helpAction = new ContextualHelpAction(webProjectEditor);
			configureAction(helpAction, "Help", WebMLImages.Key.CONTEXTUAL_HELP);
			registry.registerAction(helpAction);
			customActions.add(new MFContextMenuActionInfo(helpAction, "com.cyderex.mf.ui.group.help", true, true, null));
		}
		// Register selection actions
		for (Iterator actionIterator = registry.getActions(); actionIterator.hasNext();) {
			// Every SelectionAction in the registry takes its selection from this page, that is,
			// from the grid viewer's selected edit parts.
			IAction action = (IAction) actionIterator.next();
			if (action instanceof SelectionAction) {
				((SelectionAction) action).setSelectionProvider(this);
			}
		}
	}

	/**
	 * The id is the action's fully qualified class name, so the registry holds one action per
	 * class; the label also serves as the description.
	 */
	private void configureAction(IAction action, String text, WebMLImages.Key imageKey) {
		action.setId(action.getClass().getName());
		action.setText(text);
		action.setDescription(text);
		action.setImageDescriptor(WebMLImages.getDescriptor(imageKey));
	}

	/**
	 * Builds the PageBook with the tree and grid sash and the hint panel. The zoom actions placed
	 * on the toolbar are looked up by id, so they must already be registered by
	 * createGraphicalViewer, which runs earlier in this method. The element-changed listener added
	 * here is removed in dispose.
	 */
	@Override
	public void createControl(Composite parent) {
		this.container = new PageBook(parent, SWT.NONE);

		sashForm = new SashForm(container, SWT.HORIZONTAL);

		Composite treeComposite = new Composite(sashForm, SWT.NONE);
		treeComposite.setFont(treeComposite.getParent().getFont());

		// One-column grid with no spacing or margins, so the tree fills the composite apart from
		// the spacer row.
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(treeComposite);
		Composite treeSpacer = new Composite(treeComposite, SWT.NONE);

		treeSpacer.setBackground(ColorConstants.blue);
		// Spacer row with a height hint of zero above the tree.
		GridDataFactory.swtDefaults().hint(SWT.DEFAULT, 0).applyTo(treeSpacer);
		// This local shadows the field, but createTreeViewer assigns the same instance to the
		// field.
		PoolTreeViewer treeViewer = createTreeViewer(treeComposite);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(treeViewer.getControl());
		
		createGraphicalViewer(sashForm);

		// Relative weights, so the tree gets 2/10 and the grid 8/10 of the width.
		this.sashForm.setWeights(new int[] {2, 8});

		IActionBars actionBars = getSite().getActionBars();
		IToolBarManager toolBarManager = actionBars.getToolBarManager();

		toolBarManager.add(actionRegistry.getAction(GEFActionConstants.ZOOM_IN));
		toolBarManager.add(actionRegistry.getAction(GEFActionConstants.ZOOM_OUT));
		// The fit-in-window and no-zoom actions are fetched by these id strings; they must match
		// the ids those actions registered with in createGraphicalViewer.
		toolBarManager.add(actionRegistry.getAction("com.cyderex.commons.mf.fit_in_window"));
		toolBarManager.add(actionRegistry.getAction("com.cyderex.commons.mf.no_zoom"));
		MFRegistry.getOperationManager("webml").addElementChangedListener(this);

		this.noPageMessage = new Composite(container, SWT.CENTER);
		this.noPageMessage.setBackground(ColorConstants.listBackground);
		FillLayout noPageMessageLayout = new FillLayout();
		noPageMessageLayout.marginWidth = 5;
		noPageMessageLayout.marginHeight = 5;
		this.noPageMessage.setLayout(noPageMessageLayout);
		Label noPageText = new Label(noPageMessage, SWT.LEFT | SWT.WRAP);
		noPageText.setBackground(ColorConstants.listBackground);
		noPageText.setText("Select a page from the Editor or the Outline to display its grid.");
	}

	/**
	 * Creates the single-selection tree, assigns it to the field, and adds drag support and
	 * double-click handling. The input set here is replaced by the page through setInputProtected
	 * once a page is chosen.
	 */
	private PoolTreeViewer createTreeViewer(Composite parent) {
		treeViewer = new PoolTreeViewer(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		treeViewer.setContentProvider(new GridTreeContentProvider());
		treeViewer.setLabelProvider(GridTreeLabelProvider.INSTANCE);
		treeViewer.setInput("");

		// managing of tree dragging
		Transfer[] transferTypes = new Transfer[] {
				GridTreeTransfer.INSTANCE
		};

		// For the duration of a drag, the shared GridTreeTransfer singleton holds the tree
		// selection. It is set on start and cleared when the drag finishes, so no stale selection
		// stays behind after a drop or a cancel.
		DragSourceListener listener = new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				event.data = treeViewer.getSelection();
			}

			public void dragStart(DragSourceEvent event) {
				GridTreeTransfer.INSTANCE.setObject(treeViewer.getSelection());
			};

			public void dragFinished(DragSourceEvent event) {
				GridTreeTransfer.INSTANCE.setObject(null);
			};
		};

		treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, transferTypes, listener);

		// Double-click places the clicked element into the grid; see handleTreeDoubleClick.
		IDoubleClickListener doubleClickListener = new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				handleTreeDoubleClick();
			}
		};
		treeViewer.addDoubleClickListener(doubleClickListener);

		return treeViewer;
	}

	/**
	 * Adds the double-clicked tree element to the current page's grid. Each case builds a command,
	 * binds it to the grid viewer and runs it on the editor's command stack, so the change can be
	 * undone. The method does nothing when the project is not editable, when the element is of
	 * another type, or when no free location is found.
	 */
	private void handleTreeDoubleClick() {
		ISelection selection = treeViewer.getSelection();
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		if (!MFMultiEditor.isEditableProject(page)) {
			return;
		}
		Object elem = ((IStructuredSelection) selection).getFirstElement();
		// Custom locations are added only to generic pages; on other page kinds the double-click
		// does nothing.
		if (elem instanceof GridTreeNodes.CustomLocation) {
			if (page instanceof IGenericPage) {
				AddCustomLocationCommand cmd = new AddCustomLocationCommand(
						(IGenericPage) page, ((GridTreeNodes.CustomLocation) elem).getName()
				);
				cmd.setEditPartViewer(gridGraphicalViewer);
				getCommandStack().execute(cmd);
			}
		} else if (elem instanceof GridTreeNodes.ContentUnit) {
			// The unit's grandparent is the container searched for a free cell.
			GridTreeNodes.ContentUnit node = (GridTreeNodes.ContentUnit) elem;
			IMFElement location = getFirstFreeLocation(node.getContentUnit().getParentElement().getParentElement());

			if (location != null) {
				AddLayoutUnitCommand cmd = new AddLayoutUnitCommand(
						location, null, node.getContentUnit()
				);
				cmd.setEditPartViewer(gridGraphicalViewer);
				getCommandStack().execute(cmd);
			}
		} else if (elem instanceof GridTreeNodes.Attribute) {
			// Attributes, fields and links pass the owning unit's @id together with the node's id
			// reference, so the layout element points back at the unit.
			GridTreeNodes.Attribute node = (GridTreeNodes.Attribute) elem;
			IMFElement location = getFirstFreeLocation(node.getContentUnit().getParentElement().getParentElement());
			if (location != null) {

				// Uses the node's mode, or VALUE when the node has none, lowercased; link nodes
				// below pass no mode.
				String mode = node.getMode() != null ? node.getMode().toString().toLowerCase() : GridTreeNodes.Mode.VALUE
						.toString().toLowerCase();

				AddLayoutSubElementCommand cmd = new AddLayoutSubElementCommand(
						location, null, node.getContentUnit().valueOf("@id"),
						node.getIdRef(),
						mode, "attribute",
						ILayoutAttribute.class
				);
				cmd.setEditPartViewer(gridGraphicalViewer);
				getCommandStack().execute(cmd);
			}
		} else if (elem instanceof GridTreeNodes.Field) {
			GridTreeNodes.Field node = (GridTreeNodes.Field) elem;
			IMFElement location = getFirstFreeLocation(node.getContentUnit().getParentElement().getParentElement());
			if (location != null) {
				String mode = node.getMode() != null ? node.getMode().toString().toLowerCase() : GridTreeNodes.Mode.VALUE
						.toString().toLowerCase();

				AddLayoutSubElementCommand cmd = new AddLayoutSubElementCommand(
						location, null, node.getContentUnit().valueOf("@id"),
						node.getIdRef(),
						mode, "field",
						ILayoutField.class
				);
				cmd.setEditPartViewer(gridGraphicalViewer);
				getCommandStack().execute(cmd);
			}
		} else if (elem instanceof GridTreeNodes.Link) {
			GridTreeNodes.Link node = (GridTreeNodes.Link) elem;
			IMFElement location = getFirstFreeLocation(node.getContentUnit().getParentElement().getParentElement());
			if (location != null) {
				AddLayoutSubElementCommand cmd = new AddLayoutSubElementCommand(
						location, null, node.getContentUnit().valueOf("@id"),
						node.getIdRef(),
						null, "link",
						ILayoutLink.class
				);
				cmd.setEditPartViewer(gridGraphicalViewer);
				getCommandStack().execute(cmd);
			}
		} else if (elem instanceof IPage) {
			// Sub-pages take a free location from a new GridHelper built on their top-level page,
			// not from the grid viewer's page edit part. A sub-page without a top-level ancestor
			// page is not added.
			IPage subPage = (IPage) elem;
			IMFElement parent = subPage.getParentElement();
			IMFElement location = null;
			IAbstractPage topLevelAncestorPage = WebModelHelper.getTopLevelAbstractPage(parent);
			if (topLevelAncestorPage != null) {
				GridHelper helper = new GridHelper(topLevelAncestorPage);
				location = helper.getFirstFreeLocation((IWebMLElement) parent);
			}
			if (location != null) {
				AddLayoutSubPageCommand cmd = new AddLayoutSubPageCommand(
						location, null, subPage.valueOf("@id")
				);
				cmd.setEditPartViewer(gridGraphicalViewer);
				getCommandStack().execute(cmd);
			}
		}
	}

	/**
	 * Uses the GridHelper of the edit part that the grid viewer registered for the current page.
	 * It requires that edit part to exist, so the page must be the viewer's contents. It returns
	 * null when the helper finds no free cell.
	 */
	private IMFElement getFirstFreeLocation(IMFElement parent) {
		GridItemEditPart pageEditPart = (GridItemEditPart) gridGraphicalViewer.getEditPartRegistry().get(page);
		return pageEditPart.getGridHelper().getFirstFreeLocation((IWebMLElement) parent);
	}

	/**
	 * Sets up the grid viewer: the root edit part with the zoom levels, zoom actions bound to that
	 * root's zoom manager, MOD1 plus mouse wheel zooming, the project's edit domain, the context
	 * menu built from customActions, key handling, drop support and the selection synchronizer.
	 * The viewer starts empty and then scrolls to the state stored by writeInfo.
	 */
	private void createGraphicalViewer(SashForm sashForm) {
		// No graph editor behind the grid; the graph editors' default grid spacing (10).
		gridGraphicalViewer = new MFScrollingGraphicalViewer("GridGraphicalViewer", "Primary Layer", null, 10);
		gridGraphicalViewer.createControl(sashForm);
		gridGraphicalViewer.getControl().setBackground(ColorConstants.listBackground);

		ScalableFreeformRootEditPart root = new MFScalableFreeformRootEditPart();
		root.getZoomManager().setZoomLevels(ZOOM_LEVELS);
		root.getZoomManager().setZoomLevelContributions(ZOOM_LEVEL_CONTRIBUTIONS);

		IAction zoomIn = new ZoomInAction(root.getZoomManager());
		zoomIn.setImageDescriptor(MFImages.getDescriptor(MFImages.Key.ZOOM_IN));
		IAction zoomOut = new ZoomOutAction(root.getZoomManager());
		zoomOut.setImageDescriptor(MFImages.getDescriptor(MFImages.Key.ZOOM_OUT));
		IAction fitInWindow = new FitInWindowAction(root.getZoomManager());
		IAction noZoom = new NoZoomAction(root.getZoomManager());
		getActionRegistry().registerAction(zoomIn);
		getActionRegistry().registerAction(zoomOut);
		getActionRegistry().registerAction(fitInWindow);
		getActionRegistry().registerAction(noZoom);
		// MOD1 is Ctrl on most platforms and Command on macOS; holding it while turning the wheel
		// zooms instead of scrolling.
		gridGraphicalViewer.setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.MOD1), MouseWheelZoomHandler.SINGLETON);

		gridGraphicalViewer.setRootEditPart(root);
		gridGraphicalViewer.setEditPartFactory(new GridViewEditPartFactory());
		// The edit domain comes from the plugin per web project, so the grid shares it with
		// whatever else asks the plugin for this project's domain.
		gridGraphicalViewer.setEditDomain(MFUIPlugin.getDefault().getEditDomain(webProject));
		MFContextMenuProvider provider = new MFContextMenuProvider(
				gridGraphicalViewer,
				getActionRegistry(),
				customActions,
				null,
				(ClipboardManager) webProjectEditor.getAdapter(ClipboardManager.class)
		);
		gridGraphicalViewer.setContextMenu(provider);
		// The menu is registered under the class name string, which is the id that contributions
		// to this menu must target.
		getSite().registerContextMenu(this.getClass().toString(), provider, gridGraphicalViewer);
		// Keys that the graphical key handler does not consume fall through to the common handler
		// with the Delete binding.
		gridGraphicalViewer.setKeyHandler(new GraphicalViewerKeyHandler(gridGraphicalViewer)
				.setParent(getCommonKeyHandler()));
		gridGraphicalViewer.addDropTargetListener(new GridTransferDropTargetListener(gridGraphicalViewer));
		selectionSynchronizer = new GridSelectionSynchronizer();
		gridGraphicalViewer.addSelectionChangedListener(selectionSynchronizer);
		// The viewer has no contents until updateSelectedElements chooses a page.
		gridGraphicalViewer.setContents(null);

		// Receives null when nothing was stored or reading failed.
		gridGraphicalViewer.reveal(readInfo());
	}

	/**
	 * getControl is null before createControl, so focus requests before then are ignored.
	 */
	@Override
	public void setFocus() {
		if (getControl() != null) {
			getControl().setFocus();
		}
	}

	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

	private KeyHandler getCommonKeyHandler() {
		if (keyHandler == null) {
			keyHandler = new KeyHandler();
			// Maps a Delete key press to the registry's delete action, looked up once when the
			// handler is first built.
			keyHandler.put(
					KeyStroke.getPressed(SWT.DEL, 127, 0),
					getActionRegistry().getAction(ActionFactory.DELETE.getId()));
					
		}
		return keyHandler;
	}

	/**
	 * Only the owning editor and the outline page are offered; every other adapter type yields
	 * null.
	 */
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == WebProjectEditor.class) {
			return webProjectEditor;
		} else if (adapter == IContentOutlinePage.class) {
			return gridOutlinePage;
		}
		return null;
	}

	/**
	 * Listeners registered on this page are in fact listening to the grid viewer's selection.
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		gridGraphicalViewer.addSelectionChangedListener(listener);
	}

	@Override
	public ISelection getSelection() {
		return gridGraphicalViewer.getSelection();
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		gridGraphicalViewer.removeSelectionChangedListener(listener);
	}

	@Override
	public void setSelection(ISelection selection) {
	}

	/**
	 * Entry point for selections coming from outside this page, such as edit parts from the
	 * editor's graph viewer; the synchronizer ignores it while another synchronisation is running.
	 */
	public void updateSelectedElements(IStructuredSelection sel) {
		selectionSynchronizer.updateSelectedElements(sel);
	}

	@Override
	public Control getControl() {
		return this.container;
	}

	/**
	 * Walks up from elem and returns the first IAbstractPage whose parent is an area, hybrid
	 * module, site view, module view or module package. For a unit inside a sub-page of page P in
	 * a site view, the sub-page is skipped because its parent is P, and P is returned. It returns
	 * null when there is no such ancestor.
	 */
	private IAbstractPage getTopAncestorPage(IMFElement elem) {
		while (elem != null) {
			if (elem instanceof IAbstractPage) {
				IMFElement parent = elem.getParentElement();
				if (parent instanceof IArea || parent instanceof IHybridModule || parent instanceof ISiteView
						|| parent instanceof IModuleView || parent instanceof IModulePackage) {
					return (IAbstractPage) elem;
				}
			}
			elem = elem.getParentElement();
		}
		return null;
	}

	/**
	 * Reacts only to events that affect this page's web project.
	 */
	public void elementChanged(MFElementChangedEvent event) {
		if (event.isRootAffected(webProject)) {
			recompute();
		}
	}

	/**
	 * Rebuilds the tree and the grid after a model change. Syncing is on while the contents are
	 * replaced, so the resulting selection events are not mirrored. The outline selection is saved
	 * as model elements only when the grid already shows the same page and the outline is visible.
	 * Afterwards it is mapped onto the new outline edit parts by model element. Elements that no
	 * longer have a part are dropped.
	 */
	public void recompute() {
		List<IMFElement> oldSelection = null;
		treeViewer.refresh();
		// setSyncingOff in finally clears the flag unconditionally rather than restoring an
		// earlier value.
		selectionSynchronizer.setSyncingOn();
		try {
			EditPart editPart = gridGraphicalViewer.getContents();
			Object model = editPart != null ? editPart.getModel() : null;
			if (model == page && gridOutlinePage.isVisible()) {
				oldSelection = SelectionHelper.getModelElements(gridOutlinePage.getSelection(), false);
			}
			gridGraphicalViewer.setContents(page);
			gridOutlinePage.setPage(page);
			gridOutlinePage.refresh();
		} finally {
			selectionSynchronizer.setSyncingOff();
		}

		if (oldSelection != null && !oldSelection.isEmpty()) {
			Map outlineEditPartRegistry = ((IAdaptable) gridOutlinePage).getAdapter(EditPartViewer.class)
					.getEditPartRegistry();
			List<EditPart> newOutlineEditPartsToSelect = new ArrayList<EditPart>(oldSelection.size());
			for (IMFElement elem : oldSelection) {
				Object newOutlineEditPart = outlineEditPartRegistry.get(elem);
				if (newOutlineEditPart != null) {
					newOutlineEditPartsToSelect.add((EditPart) newOutlineEditPart);
				}
			}
			// This runs after syncing is off, so the outline listener pushes the restored
			// selection on into the grid viewer.
			gridOutlinePage.setSelection(new StructuredSelection(newOutlineEditPartsToSelect));
		}
		gridGraphicalViewer.revealCurrentHighlightSelection();
	}

	/**
	 * Clears the grid highlight, the tree selection and the highlight in the active graph editor.
	 * The tree is cleared through the protected setter, so its synchronizer does not react.
	 */
	public void hideAllHighlightSelections() {
		hideGridGraphicalViewerHighlightSelection();
		treeViewer.setSelectionProtected(StructuredSelection.EMPTY);
		hideEditorGraphicalViewerHighlightSelection();
	}

	private void hideGridGraphicalViewerHighlightSelection() {
		gridGraphicalViewer.hideHighlightSelection();
	}

	/**
	 * Does nothing without an editor, a page or an active graph editor. A failure while looking up
	 * the active graph editor is treated like having none.
	 */
	private void hideEditorGraphicalViewerHighlightSelection() {
		if (webProjectEditor == null) {
			return;
		}
		if (page == null) {
			return;
		}
		MFGraphEditor graphEditor = null;
		try {
			graphEditor = MFUIPlugin.getActiveGraphEditor();
		} catch (Throwable ex) {
		}
		if (graphEditor == null) {
			return;
		}
		GraphicalViewer externalGraphicalViewer = ((GraphicalViewer) graphEditor.getAdapter(EditPartViewer.class));
		if (externalGraphicalViewer instanceof MFScrollingGraphicalViewer) {
			((MFScrollingGraphicalViewer) externalGraphicalViewer).hideHighlightSelection();
		}
	}

	/**
	 * The command stack is the editor's own, so commands run from this page appear in the editor's
	 * undo history.
	 */
	private CommandStack getCommandStack() {
		return (CommandStack) webProjectEditor.getAdapter(CommandStack.class);
	}

	/**
	 * Only undo and redo are refreshed here; the other actions are refreshed by
	 * updateSelectionActions after each selection sync. Both actions are assumed to be
	 * UpdateActions.
	 */
	@Override
	public void commandStackChanged(EventObject event) {
		IAction undoAction = getActionRegistry().getAction(ActionFactory.UNDO.getId());
		if (undoAction != null) {
			((UpdateAction) undoAction).update();
		}
		IAction redoAction = getActionRegistry().getAction(ActionFactory.REDO.getId());
		if (redoAction != null) {
			((UpdateAction) redoAction).update();
		}
	}

	/**
	 * Asks every UpdateAction in the registry to re-evaluate its enablement; the synchronizer
	 * calls it at the end of each pass.
	 */
	private void updateSelectionActions() {
		ActionRegistry registry = getActionRegistry();
		for (Iterator i = registry.getActions(); i.hasNext();) {
			IAction action = (IAction) i.next();
			if (action instanceof UpdateAction) {
				((UpdateAction) action).update();
			}
		}
	}

	/**
	 * Saves the viewer state first, because writeInfo reads the viewer before the field is nulled.
	 * It then detaches every listener added in init and createControl, disposes the registered
	 * actions and the outline page, and finally the page itself.
	 */
	public void dispose() {
		writeInfo();
		gridGraphicalViewer.removeSelectionChangedListener(selectionSynchronizer);
		getCommandStack().removeCommandStackListener(this);
		MFRegistry.getOperationManager("webml").removeElementChangedListener(this);
		sashForm = null;
		treeViewer = null;
		gridGraphicalViewer = null;
		page = null;
		webProject = null;
		if (actionRegistry != null) {
			actionRegistry.dispose();
		}
		gridOutlinePage.dispose();
		super.dispose();
	}

	/**
	 * Tree viewer whose protected setters raise syncingPoolTree around programmatic input and
	 * selection changes, so PoolTreeSynchronizer ignores the events they cause. The flag is reset
	 * in finally even if the setter throws.
	 */
	private final class PoolTreeViewer extends TreeViewer {
		private PoolTreeSynchronizer poolTreeSynchronizer;

		public PoolTreeViewer(Composite parent, int style) {
			super(parent, style);
			poolTreeSynchronizer = new PoolTreeSynchronizer();
			addSelectionChangedListener(poolTreeSynchronizer);
		}

		public void setInputProtected(Object input) {
			poolTreeSynchronizer.syncingPoolTree = true;
			try {
				super.setInput(input);
			} finally {
				poolTreeSynchronizer.syncingPoolTree = false;
			}
		}

		public void setSelectionProtected(ISelection selection) {
			setSelectionProtected(selection, false);
		}
		
		/**
		 * Passes the reveal flag through to TreeViewer, so the overload without it never scrolls
		 * the tree.
		 */
		public void setSelectionProtected(ISelection selection, boolean reveal) {
			poolTreeSynchronizer.syncingPoolTree = true;
			try {
				super.setSelection(selection, reveal);
			} finally {
				poolTreeSynchronizer.syncingPoolTree = false;
			}
		}
	}

	/**
	 * Reacts to user selection in the tree. Pages and alternatives are looked up directly, and
	 * content unit nodes through their unit. Any other node, such as an attribute, field, link or
	 * custom location, yields no element and clears both viewers' selections. The grid is selected
	 * with GridSelectionSynchronizer muted, so the change does not bounce back into the tree or
	 * the outline. The external graph editor's part is selected and revealed.
	 */
	private final class PoolTreeSynchronizer implements ISelectionChangedListener {

		private boolean syncingPoolTree = false;

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			if (syncingPoolTree) {
				return;
			}
			try {
				// The flag is set inside try, so every early return below still resets it in
				// finally.
				syncingPoolTree = true;
				if (webProjectEditor == null) {
					return;
				}
				if (page == null) {
					return;
				}
				MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
				if (graphEditor == null) {
					return;
				}
				GraphicalViewer graphicalViewer = ((GraphicalViewer) graphEditor.getAdapter(EditPartViewer.class));
				if (!(graphicalViewer instanceof MFScrollingGraphicalViewer)) {
					return;
				}
				MFScrollingGraphicalViewer externalGraphicalViewer = (MFScrollingGraphicalViewer) graphicalViewer;
				EditPart externalEditPart = null;
				EditPart gridEditPart = null;
				ISelection sel = treeViewer.getSelection();
				if (sel instanceof IStructuredSelection) {
					IStructuredSelection structuredSelection = (IStructuredSelection) sel;
					Object obj = structuredSelection.getFirstElement();
					IWebMLElement elem = null;
					if (obj instanceof IPage || obj instanceof IAlternative) {
						elem = (IWebMLElement) obj;
					} else if (obj instanceof GridTreeNodes.ContentUnit) {
						elem = ((GridTreeNodes.ContentUnit) obj).getContentUnit();
					}
					if (elem != null) {
						externalEditPart = (EditPart) externalGraphicalViewer.getEditPartRegistry().get(elem);
						gridEditPart = (EditPart) gridGraphicalViewer.getEditPartRegistry().get(elem);
					}
				}
				hideGridGraphicalViewerHighlightSelection();
				hideEditorGraphicalViewerHighlightSelection();
				// The synchronizer's previous state is restored afterwards rather than switched
				// off, so an outer synchronisation stays protected.
				boolean oldSyncing = selectionSynchronizer.isSyncing();
				selectionSynchronizer.setSyncingOn();
				try {
					if (gridEditPart != null) {
						gridGraphicalViewer.setSelection(new StructuredSelection(new Object[] {
								gridEditPart
						}));
					} else {
						gridGraphicalViewer.setSelection(StructuredSelection.EMPTY);
					}
				} finally {
					selectionSynchronizer.setSyncing(oldSyncing);
				}
				if (externalEditPart != null) {
					externalGraphicalViewer.setSelection(new StructuredSelection(new Object[] {
							externalEditPart
					}));
					externalGraphicalViewer.reveal(externalEditPart);
				} else {
					externalGraphicalViewer.setSelection(StructuredSelection.EMPTY);
				}
			} finally {
				syncingPoolTree = false;
			}
		}
	}

	/**
	 * Mirrors grid selections outward and applies outside selections to the grid. syncing stops
	 * re-entry while this class, recompute or PoolTreeSynchronizer changes selections, and
	 * syncingFromOutline leaves the outline untouched when the change started there.
	 */
	private final class GridSelectionSynchronizer implements ISelectionChangedListener {
		private boolean syncing = false;
		private boolean syncingFromOutline = false;

		public final void setSyncingOn() {
			setSyncing(true);
		}

		public final void setSyncingOff() {
			setSyncing(false);
		}

		public final void setSyncing(boolean syncing) {
			this.syncing = syncing;
		}

		public final boolean isSyncing() {
			return syncing;
		}

		/**
		 * Uses the active multi-editor, or this page's editor when none is active. The null-page
		 * check comes before the syncing check, so the editor's highlight is cleared even during a
		 * sync. Each selected grid part with a web-model element is mapped to an outline part, a
		 * tree node, a highlight in the external graph editor (the element it refers to) and
		 * highlights in the grid (other layout elements that refer to the same target).
		 */
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			IEditorPart editorPart = MFUIPlugin.getActiveMultiEditor();
			if (editorPart == null) {
				editorPart = webProjectEditor;
			}
			if (!(editorPart instanceof MFMultiEditor)) {
				return;
			}
			MFMultiEditor multiEditor = (MFMultiEditor) editorPart;
			if (page == null) {
				// Nothing selected
				MFGraphEditor siteViewGraphEditor = ((MFMultiEditor) editorPart).getActiveGraphEditor();
				if (siteViewGraphEditor != null) {
					MFScrollingGraphicalViewer externalGraphicalViewer = (MFScrollingGraphicalViewer) siteViewGraphEditor
							.getAdapter(EditPartViewer.class);
					externalGraphicalViewer.hideHighlightSelection();
				}
				return;
			}

			if (isSyncing()) {
				return;
			}
			try {
				setSyncingOn();
				MFGraphEditor siteViewGraphEditor = multiEditor.getActiveGraphEditor();
				if (siteViewGraphEditor != null && gridOutlinePage != null) {
					// List all
					List editParts = gridGraphicalViewer.getSelectedEditParts();

					// The external viewer may be another GraphicalViewer type; then it is left
					// null and neither selected nor highlighted.
					GraphicalViewer graphicalViewer = ((GraphicalViewer) siteViewGraphEditor
							.getAdapter(EditPartViewer.class));

					MFScrollingGraphicalViewer externalGraphicalViewer = null;
					if (graphicalViewer instanceof MFScrollingGraphicalViewer) {
						externalGraphicalViewer = (MFScrollingGraphicalViewer) graphicalViewer;
					}

					Map outlineEditPartRegistry = ((IAdaptable) gridOutlinePage)
							.getAdapter(EditPartViewer.class).getEditPartRegistry();

					Map graphEditPartRegistry = (externalGraphicalViewer != null) ? externalGraphicalViewer
							.getEditPartRegistry() : null;

					Map gridGraphEditPartRegistry = (gridGraphicalViewer != null) ? gridGraphicalViewer.getEditPartRegistry()
							: null;

					// Select
					int size = editParts.size();
					// Example: selecting a layout Attribute with unitId u1 and attribute a1
					// selects its outline part and the tree's Attribute node, highlights u1's part
					// in the graph editor, and highlights every other layout Attribute for u1 and
					// a1 in the grid.
					List<Object> newPoolEditPartsToSelect = new ArrayList<Object>(size);
					List<EditPart> newOutlineEditPartsToSelect = new ArrayList<EditPart>(size);
					List<EditPart> newGraphEditPartsToHighlight = new ArrayList<EditPart>(size);
					List<EditPart> newGridGraphEditPartsToHighlight = new ArrayList<EditPart>();

					for (Iterator iter = editParts.iterator(); iter.hasNext();) {
						EditPart editPart = (EditPart) iter.next();
						Object model = editPart.getModel();
						if (!(model instanceof IWebMLElement)) {
							continue;
						}
						IWebMLElement webMLElement = (IWebMLElement) model;

						Object newOutlineEditPart = outlineEditPartRegistry.get(webMLElement);
						if (newOutlineEditPart != null) {
							newOutlineEditPartsToSelect.add((EditPart) newOutlineEditPart);
						}

						Object poolNode = GridViewPage.getPoolNodeToSelect(webMLElement);
						if (poolNode != null) {
							newPoolEditPartsToSelect.add(poolNode);
						}

						if (graphEditPartRegistry != null) {
							Object navModel = getReferredWebModelElement(webMLElement);
							Object newGraphEditPart = (navModel != null) ? graphEditPartRegistry.get(navModel) : null;
							if (newGraphEditPart != null) {
								newGraphEditPartsToHighlight.add((EditPart) newGraphEditPart);
							}
						}
						// The element's own layout entry is always among the matches, so it is
						// skipped by identity to highlight only the other occurrences.
						for (IMFElement child : getReferredChildrenLayoutElements(webMLElement)) {
							if (webMLElement == child) {
								continue;
							}
							EditPart childEditPart = (EditPart) gridGraphEditPartRegistry.get(child);
							if (childEditPart != null) {
								newGridGraphEditPartsToHighlight.add(childEditPart);
							}
						}
					}
					// The external editor always gets just the current page's part as its
					// selection; the individual referred elements are only highlighted.
					List<EditPart> newGraphEditPartsToSelect = new ArrayList<EditPart>(size);
					EditPart pageEditPart = graphEditPartRegistry != null ? (EditPart) graphEditPartRegistry.get(page)
							: null;
					if (pageEditPart != null) {
						newGraphEditPartsToSelect.add(pageEditPart);
					}
					// When the change came from the outline, writing the outline again would
					// replace the user's selection with the mapped one.
					if (!syncingFromOutline) {
						gridOutlinePage.setSelection(new StructuredSelection(newOutlineEditPartsToSelect));
					}
					if (externalGraphicalViewer != null) {
						externalGraphicalViewer.setSelection(new StructuredSelection(newGraphEditPartsToSelect));
						externalGraphicalViewer.showHighlightSelection(newGraphEditPartsToHighlight);
					}
					gridGraphicalViewer.showHighlightSelection(newGridGraphEditPartsToHighlight);
					treeViewer.setSelectionProtected(new StructuredSelection(newPoolEditPartsToSelect));
				}
				updateSelectionActions();

			} finally {
				setSyncingOff();
			}
		}

		/**
		 * The first element of sel decides the page. It must be an EditPart whose model is a
		 * web-model element, otherwise nothing happens. When its top-level page differs from the
		 * current one, the tree input, the grid contents and the outline are switched to it. Then
		 * each selected part's model is looked up in the grid registry, so parts from another
		 * viewer map to the grid parts for the same model objects.
		 */
		private void updateSelectedElements(IStructuredSelection sel) {
			if (isSyncing()) {
				return;
			}
			try {
				setSyncingOn();

				if (!(sel.getFirstElement() instanceof EditPart)) {
					return;
				}
				EditPart firstEditPart = (EditPart) sel.getFirstElement();
				if (firstEditPart == null) {
					return;
				}
				if (!(firstEditPart.getModel() instanceof IWebMLElement)) {
					return;
				}
				// This local shadows the field; the field is written through
				// GridViewPage.this.page.
				IAbstractPage page = getTopAncestorPage((IWebMLElement) firstEditPart.getModel());
				if (page != GridViewPage.this.page) {
					GridViewPage.this.page = page;
					treeViewer.setInputProtected(page);
					gridGraphicalViewer.setContents(page);
					gridOutlinePage.setPage(page);
				}
				if (page != null) {
					// List all
					Map editPartRegistry = gridGraphicalViewer.getEditPartRegistry();

					// Select
					int size = sel.size();
					// Collects the grid parts to select, the tree nodes, and the grid parts to
					// highlight because they lay out the selected element.
					List<Object> newPoolEditPartsToSelect = new ArrayList<Object>(size);
					List<EditPart> gridSelObjects = new ArrayList<EditPart>(size);
					List<EditPart> gridHighlightObjects = new ArrayList<EditPart>(size);

					for (Iterator i = sel.iterator(); i.hasNext();) {
						EditPart editPart = (EditPart) i.next();
						Object model = editPart.getModel();
						if (!(model instanceof IWebMLElement)) {
							continue;
						}
						IWebMLElement webMLElement = (IWebMLElement) model;

						EditPart editPartToSel = (EditPart) editPartRegistry.get(webMLElement);
						if (editPartToSel != null) {
							gridSelObjects.add(editPartToSel);
						}

						Object poolNode = GridViewPage.getPoolNodeToSelect(webMLElement);
						if (poolNode != null) {
							newPoolEditPartsToSelect.add(poolNode);
						}

						for (IMFElement child : getReferredLayoutElements(webMLElement)) {
							if (webMLElement == child) {
								continue;
							}
							EditPart editPartToHighlight = (EditPart) editPartRegistry.get(child);
							if (editPartToHighlight != null) {
								gridHighlightObjects.add(editPartToHighlight);
							}
						}
					}
					gridGraphicalViewer.setSelection(new StructuredSelection(gridSelObjects));
					if (!gridSelObjects.isEmpty()) {
						// Only the first selected grid part is scrolled into view.
						gridGraphicalViewer.reveal(gridSelObjects.get(0));
					}
					gridGraphicalViewer.showHighlightSelection(gridHighlightObjects);
					treeViewer.setSelectionProtected(new StructuredSelection(newPoolEditPartsToSelect));
					container.showPage(sashForm);
				} else {
					gridGraphicalViewer.hideHighlightSelection();
					treeViewer.setSelectionProtected(StructuredSelection.EMPTY);
					// No owning page: the hint panel replaces the sash, and the highlight and tree
					// selection are cleared.
					container.showPage(noPageMessage);
				}
				updateSelectionActions();
			} finally {
				setSyncingOff();
			}
		}
	}

	public MFScrollingGraphicalViewer getGridGraphicalViewer() {
		return gridGraphicalViewer;
	}

	/**
	 * For a layout element, collects every layout element of the same kind in its top-level page
	 * that points at the same target, using an XPath query on the page. For example, a layout
	 * Field with unitId u1 and field f2 matches all layout Field elements with those two values.
	 * The result includes elem itself. Other element kinds, or a missing top-level page, give an
	 * empty list.
	 */
	private static List<IMFElement> getReferredChildrenLayoutElements(IMFElement elem) {
		List<IMFElement> res = new ArrayList<IMFElement>();
		if (elem != null) {
			IAbstractPage page = WebModelHelper.getTopLevelAbstractPage(elem);
			String unitId = elem.valueOf("@unitId");
			if (page != null) {
				if (elem instanceof ISubPage) {
					res.addAll(page.selectElements(".//layout:SubPage[@pageId = '" + elem.valueOf("@pageId") + "']"));
				} else if (elem instanceof ILayoutAttribute) {
					res.addAll(page.selectElements(".//layout:Attribute[@unitId = '" + unitId + "' and @attribute = '"
							+ elem.valueOf("@attribute") + "']"));
				} else if (elem instanceof ILayoutField) {
					res.addAll(page.selectElements(".//layout:Field[@unitId = '" + unitId + "' and @field = '"
							+ elem.valueOf("@field") + "']"));
				} else if (elem instanceof ILayoutLink) {
					res.addAll(page.selectElements(".//layout:Link[@unitId = '" + unitId + "' and @link = '"
							+ elem.valueOf("@link") + "']"));
				} else if (elem instanceof ILayoutUnit) {
					res.addAll(page.selectElements(".//layout:Unit[@unitId = '" + unitId + "']"));
				}
			}
		}
		return res;
	}

	private static List<IMFElement> getReferredLayoutElements(IMFElement elem) {
		List<IMFElement> res = new ArrayList<IMFElement>();
		if (elem != null) {
			String id = elem.valueOf("@id");
			IAbstractPage page = WebModelHelper.getTopLevelAbstractPage(elem);
			if (page != null && !id.equals("")) {
				if (elem instanceof IGenericLink) {
					// Search for links
					res.addAll(page.selectElements(".//layout:Link[@link = '" + id + "']"));
				} else if (elem instanceof IAlternative) {
					// Search for all pages / unit of the alternative (transitively)
					for (IMFElement alternativePage : ((IAlternative) elem).getPageList()) {
						res.addAll(GridViewPage.getReferredLayoutElements(alternativePage));
					}
					return res;
				} else {
					// Search for references to the unit id
					res.addAll(page.selectElements(".//layout:Unit[@unitId = '" + id + "']"));
					res.addAll(page.selectElements(".//layout:Attribute[@unitId = '" + id + "']"));
					res.addAll(page.selectElements(".//layout:Field[@unitId = '" + id + "']"));
					res.addAll(page.selectElements(".//layout:Link[@unitId = '" + id + "']"));
					res.addAll(page.selectElements(".//layout:SubPage[@pageId = '" + id + "']"));
				}
			}
		}
		return res;
	}

	private static IMFElement getReferredWebModelElement(IMFElement elem) {
		IMFElement navModel = null;
		if (elem instanceof ILayoutUnit || elem instanceof ILayoutAttribute || elem instanceof ILayoutField
				|| elem instanceof ILayoutLink) {
			navModel = elem.getElementById(elem.valueOf("@unitId"));
		} else if (elem instanceof ISubPage) {
			navModel = elem.getElementById(elem.valueOf("@pageId"));
		} else if (elem instanceof IGrid) {
			navModel = elem.getElementById(elem.valueOf("../@pageId"));
		}
		return navModel;
	}

	private static Object getPoolNodeToSelect(IWebMLElement model) {
		if (model == null) {
			return null;
		}
		if (model instanceof IPage || model instanceof IAlternative) {
			return model;
		} else if (model instanceof IContentUnit) {
			return new GridTreeNodes.ContentUnit((IContentUnit) model);
		} else if (model instanceof ILayoutUnit) {
			IMFElement navModel = model.getElementById(model.valueOf("@unitId"));
			if (!(navModel instanceof IContentUnit)) {
				return null;
			}
			return new GridTreeNodes.ContentUnit((IContentUnit) navModel);
		} else if (model instanceof ISubPage) {
			return model.getElementById(model.valueOf("@pageId"));
		} else if (model instanceof ICustomLocation) {
			return new GridTreeNodes.CustomLocation(model.valueOf("@name"));
		} else if (model instanceof ILayoutAttribute) {
			IMFElement navModel = model.getElementById(model.valueOf("@unitId"));
			if (!(navModel instanceof IContentUnit)) {
				return null;
			}
			return new GridTreeNodes.Attribute(model.valueOf("@attribute"), (IContentUnit) navModel,
					GridTreeNodes.getModeFor(model.valueOf("@mode")));
		} else if (model instanceof ILayoutField) {
			IMFElement navModel = model.getElementById(model.valueOf("@unitId"));
			if (!(navModel instanceof IContentUnit)) {
				return null;
			}
			return new GridTreeNodes.Field(model.valueOf("@field"), (IContentUnit) navModel,
					GridTreeNodes.getModeFor(model.valueOf("@mode")));
		} else if (model instanceof ILayoutLink) {
			IMFElement navModel = model.getElementById(model.valueOf("@unitId"));
			if (!(navModel instanceof IContentUnit)) {
				return null;
			}
			return new GridTreeNodes.Link(model.valueOf("@link"), (IContentUnit) navModel);
		}
		return null;
	}

}
