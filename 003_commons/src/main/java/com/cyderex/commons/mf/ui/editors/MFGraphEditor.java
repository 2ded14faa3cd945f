package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.IDebug;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper.ActiveCardEvent;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction.ICustomAlignmentButtonContributor;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.CopyAction;
import com.cyderex.commons.mf.ui.actions.CutAction;
import com.cyderex.commons.mf.ui.actions.MFDirectEditAction;
import com.cyderex.commons.mf.ui.actions.MFRedoAction;
import com.cyderex.commons.mf.ui.actions.MFUndoAction;
import com.cyderex.commons.mf.ui.actions.PasteAction;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.actions.QuickOutlineAction;
import com.cyderex.commons.mf.ui.actions.ToggleShowGridAction;
import com.cyderex.commons.mf.ui.actions.ToggleShowSnapToGeometryAction;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteAction.ToolBarPaletteActionInfo;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteGenericAction.ToolBarPaletteGenericActionInfo;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer.IMFBookmarkRootFigureManager;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler.DynamicExtraCategoryInfo;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler.ToolEntryGroup;
import com.cyderex.commons.mf.ui.editors.IMFEditingStateListener.IMFEditingState;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor.ClientAreaGraphInfo;
import com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider.MFNavigationMarkerModel;
import com.cyderex.commons.mf.ui.editors.MFPieMenuControl.PieMenuConfigurationProvider;
import com.cyderex.commons.mf.ui.editors.MFWarningLayerHelper.IWarningFileFilter;
import com.cyderex.commons.mf.ui.editors.ToolEntriesScrollPart.ButtonKey;
import com.cyderex.commons.mf.ui.editors.dnd.CreationTransferDropTargetListener;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.palette.DefaultSpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.FloatingMenuPaletteEntry;
import com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart.Tester;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.MFDefaultPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.MFPaletteViewer;
import com.cyderex.commons.mf.ui.tools.CenterInWindowToolEntry;
import com.cyderex.commons.mf.ui.tools.FitInWindowToolEntry;
import com.cyderex.commons.mf.ui.tools.InsertSpaceToolEntry;
import com.cyderex.commons.mf.ui.tools.MFMarqueeToolEntry;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool.MFSelectionToolHandler;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionToolEntry;
import com.cyderex.commons.mf.ui.tools.MFPanningToolEntry;
import com.cyderex.commons.mf.ui.tools.NoZoomToolEntry;
import com.cyderex.commons.mf.ui.tools.ZoomInToolEntry;
import com.cyderex.commons.mf.ui.tools.ZoomOutToolEntry;
import com.cyderex.commons.mf.ui.tools.ZoomToRectangleToolEntry;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuProvider;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper.IExtraChildrenProvider;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.MouseWheelZoomHandler;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.ToggleSnapToGeometryAction;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.parts.GraphicalEditorWithPalette;
import org.eclipse.gef.ui.parts.SelectionSynchronizer;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.SubStatusLineManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public abstract class MFGraphEditor extends GraphicalEditorWithPalette
	implements IMFElementChangedListener {
	private final boolean disableToolbarShadows = "true".equalsIgnoreCase(System.getProperty("disableToolbarShadows"));

	public static final String TOP_TOOLBAR_UNDO_BUTTON_ID = "TOP_TOOLBAR_UNDO_BUTTON_ID"; //$NON-NLS-1$

	public static final String TOP_TOOLBAR_REDO_BUTTON_ID = "TOP_TOOLBAR_REDO_BUTTON_ID"; //$NON-NLS-1$

	public static final String TOP_TOOLBAR_ALIGN_BUTTON_ID = "TOP_TOOLBAR_ALIGN_BUTTON_ID"; //$NON-NLS-1$

	public static final int SHADOW_SIZE = 6;

	public static final boolean TOOL_ENTRY_SHADOW_ENABLED = //
			"".equals("xxx") || "".equals("yyy");//$NON-NLS-1$ //$NON-NLS-2$

	public static final Color TOP_TOOLBAR_SHADOW_COLOR_1 = //
			new Color(null, 235, 232, 215);
			
	public static final Color TOP_TOOLBAR_SHADOW_COLOR_2 = //
			new Color(null, 210, 208, 193);

	static final Color TOOLBAR_BTN_HIGHLIGHTING_COLOR = //
			new Color(null, 194, 191, 176);

	static final Color TOOLBAR_BTN_SHADOW_COLOR_1 = //
			new Color(null, 133, 130, 121);

	public static final Color TOOLBAR_BTN_SHADOW_COLOR_2 = //
			new Color(null, 190, 187, 172);

	public static final Color TOOLBAR_SUB_BTN_BG_COLOR_1 = //
			new Color(null, 236, 233, 216);

	public static final Color TOOLBAR_SUB_BTN_BG_COLOR_2 = //
			new Color(null, 178, 176, 164);

	private static final boolean DEBUG_GRAPHEDITOR_SELECTION_MANAGER = false;

	public static final Point TOP_BUTTONS_SIZE = new Point(35, 23);

	public static final boolean GRAPH_TOOL_BAR_BUTTON_PAITING_DEBUG = false;

	public static final String GRAPH_TOOL_BAR_BUTTON_CHECKED = //
			MFGraphEditor.class.getSimpleName() + "$GRAPH_TOOL_BAR_BUTTON_CHECKED$"; //$NON-NLS-1$

	static final String GRAPH_TOOL_BAR_BUTTON_IMG = //
			MFGraphEditor.class.getSimpleName() + "$GRAPH_TOOL_BAR_BUTTON_IMG$"; //$NON-NLS-1$

	public static final String ZOOM_MANAGER_KEY = "com.cyderex.commons.mf.ui.ZOOM_MANAGER"; //$NON-NLS-1$

	public static final String GRAPHICAL_VIEWER_KEY = "com.cyderex.commons.mf.ui.GRAPHICAL_VIEWER"; //$NON-NLS-1$

	private static final String ITEMS_SELECTED = " item(s) selected"; //$NON-NLS-1$

	public static final String UNIT_PALETTE_DRAWER_ID = "$UnitPaletteDrawerId$";//$NON-NLS-1$

	public static final String TOOL_ENTRY_PROPERTY_NAME = "$TOOL_ENTRY_PROPERTY_NAME$";//$NON-NLS-1$

	private IMFElement graphEditorElement;

	private IMFElement graphEditorInputElement;
	
	private String oldGraphEditorInputElementPath;

	private List<MFContextMenuActionInfo> customActions;

	private IMFContextMenuContributor contextMenuContributor;

	private KeyHandler keyHandler;

	protected PaletteRoot paletteRoot;

	private MFGraphContentOutlinePage outlinePage;

	private MFGraphTreeViewer graphTreeViewer;

	private boolean enabledChangeInput = true;

	private MFMultiEditor multiEditor;

	private boolean inputChanging = false;

	private boolean fShowingGraphPanel;

	private final IMFPaletteEditPartFactory paletteEditPartFactory;

	private final BuilderContext builderContext;

	private final List<MFGraphEditorModelListener> graphEditorModelListener = //
			new ArrayList<MFGraphEditorModelListener>();

	private boolean disposed;

	private final Map<String, ClientAreaGraphInfo> clientAreaGraphInfoMap = //
			new HashMap<String, ClientAreaGraphInfo>();

	private boolean clientAreaGraphInfoMapInitDone = false;

	private final IMFBreadcrumb breadcrumb;
	private Composite breadcrumbBar;

	private ZoomToolBarComboBoxContributor zoomToolBarComboBoxContributor;

	private boolean topToolBarContributorInitialized;

	private ITopToolBarContributor topToolBarContributor;

	private PieMenuConfigurationProvider pieMenuConfigurationProvider;

	private IWarningFileFilter warningFileFilter;

	private MFCustomBookmarkLayersProvider customBookmarkLayersProvider;

	private ICustomAlignmentButtonContributor customAlignmentButtonContributor;

	private final List<IMFEditingStateListener> editingStateListeners = Lists
			.newArrayList();

	private IMFEditingState editingState = IMFEditingState.DEFAULT;

	private AlphaFigureManager alphaFigureManager;

	private StackLayoutHelper leftToolBarCardsHelper;

	private StackLayoutHelper behaviourCardsHelper;

	private final Map<ISpecialInputElementType, Composite> paletteCardsByInputElementType = //
			Maps.newHashMap();
	
	private ButtonsDataMap topToolBarButtonsDataMap;

	private SitePagePostSelectionListener sitePagePostSelectionListener;

	private IExtraChildrenProvider fExtraChildrenProvider;
	
	private boolean fRoutingDelegated = false;

	private final CommandStackEventListener fCommandStackEventListener = new CommandStackEventListener() {

		@Override
		public void stackChanged(CommandStackEvent event) {
			try {
				if (event.isPreChangeEvent()) {
					fRoutingDelegated = false;
					return;
				}
				if (event.isPostChangeEvent() && fRoutingDelegated) {
					callRouteAll(true);
					fRoutingDelegated = false;
				}
			} catch (Exception exception) {
				Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
			}	
		}

	};

	public MFGraphEditor() {
		this.breadcrumb = createMFBreadcrumb();
		this.paletteEditPartFactory = createPaletteEditPartFactory();
		this.builderContext = new BuilderContext(this) {
			@Override
			public IMFElement getGraphEditorModel() {
				return getGraphEditorInputElement();
			}
		};
		this.addGraphEditorModelListener(new MFGraphEditorModelListener() {
			@Override
			public void modelChanging(MFGraphEditor graphEditor,
					IMFElement currentGraphEditorInputElement) {
				updateCurrentClientAreaGraphInfoCache();
			}

			@Override
			public void modelChanged(MFGraphEditor graphEditor,
					IMFElement oldGraphEditorInputElement,
					IMFElement newGraphEditorInputElement) {

				if (graphEditor != MFGraphEditor.this) {
					Logs.logError("Invalida graph editor " + graphEditor //$NON-NLS-1$
									+ " instead of " + MFGraphEditor.this, //$NON-NLS-1$
							MFUIPlugin.getDefault().getBundle());
				}

				doModelChanged(graphEditor, newGraphEditorInputElement);
				try {
					refreshBreadcrumb();
				} catch (Throwable e) {
					Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				}
			}
		});

		this.createAlphaFigureManager();
	}

	private void doModelChanged(MFGraphEditor graphEditor,
			IMFElement newGraphEditorInputElement) {
		
		try {
			MFPaletteViewer paletteViewer = //
					(MFPaletteViewer) graphEditor.getPaletteViewer();

			if (paletteViewer == null) {
				return;
			}

			Object paletteModel = paletteViewer.getContents().getModel();
			paletteViewer.setContents(paletteModel);

			if (leftToolBarCardsHelper == null) {
				return;
			}

			if (newGraphEditorInputElement == null) {
				return;
			}
			ISpecialInputElementType specialInputElementType = //
					graphEditor.getSelectionHandler()//
							.getSpecialInputElementType(//
									newGraphEditorInputElement);
			if (specialInputElementType == null) {
				specialInputElementType = new DefaultSpecialInputElementType(//
						newGraphEditorInputElement.getPublicType());
			}
			Composite card = paletteCardsByInputElementType.get(//
					specialInputElementType);
			if (card == null) {
				if (leftToolBarCardsHelper.canTurn(0)) {
					leftToolBarCardsHelper.turnCard(0);
				} else {
					Logs.logError("Cannot switch on palette card for '" + //$NON-NLS-1$
							specialInputElementType + "'", //$NON-NLS-1$
							MFUIPlugin.getDefault().getBundle());
				}
			} else if (leftToolBarCardsHelper.canTurn(card)) {
				leftToolBarCardsHelper.turnCard(card);
			} else {
				Logs.logError("Cannot switch on palette card for '" + //$NON-NLS-1$
						specialInputElementType + "'", //$NON-NLS-1$
						MFUIPlugin.getDefault().getBundle());
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	public final boolean isEnabledChangeInput() {
		return enabledChangeInput;
	}

	public final void setEnabledChangeInput(boolean enabledChangeInput) {
		this.enabledChangeInput = enabledChangeInput;
	}

	public final void updateCurrentClientAreaGraphInfoCache() {
		try {
			MFScrollingGraphicalViewer viewer = getGraphicalViewer();
			if (!clientAreaGraphInfoMapInitDone || viewer == null) {
				return;
			}

			ClientAreaGraphInfo clientAreaGraphInfo = //
					viewer.createClientAreaGraphInfo();
			if (clientAreaGraphInfo != null) {
				clientAreaGraphInfoMap.put(getGraphEditorInputElement()
						.getXPath(), clientAreaGraphInfo);
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	final void setClientAreaGraphInfoMapInitialized() {
		clientAreaGraphInfoMapInitDone = true;
	}

	final void setClientAreaGraphInfoMap(//
			Map<String, ClientAreaGraphInfo> newClientAreaGraphInfoMap) {
		if (clientAreaGraphInfoMapInitDone) {
			Logs.logError("ClientAreaGraphInfoMap is already initialized",
					MFUIPlugin.getDefault().getBundle());
			return;
		}
		clientAreaGraphInfoMap.clear();
		if (newClientAreaGraphInfoMap != null) {
			clientAreaGraphInfoMap.putAll(newClientAreaGraphInfoMap);
		}
	}

	public final Map<String, ClientAreaGraphInfo> getClientAreaGraphInfoMap() {
		return Collections.unmodifiableMap(//
				new HashMap<String, ClientAreaGraphInfo>(//
						clientAreaGraphInfoMap));
	}

	public final boolean changeInput(IMFElement newElement) {
		try {
			if (inputChanging || newElement == null) {
				return false;
			}
			inputChanging = true;
			IEditorInput newInput = MFUIPlugin.getDefault().createEditorInput(
					newElement);
			IEditorInput oldInput = getEditorInput();
			if (ObjectUtils.equals(oldInput, newInput)) {
				return false;
			}
			IMFElement oldElement = oldInput != null ? oldInput
					.getAdapter(IMFElement.class) : null;

			setInput(newInput);
			initializeGraphicalViewer();
			getMultiEditor().refreshGraphEditorTitle(this, -1);

			try {
				MFGraphContentOutlinePage graphContentOutlinePage = outlinePage;
				TreeViewer treeViewer = (TreeViewer) graphContentOutlinePage//
						.getAdapter(EditPartViewer.class);
				Map<?, ?> editPartRegistry = treeViewer.getEditPartRegistry();

				List<IMFElement> elementsToRefresh = //
						getSelectionHandler()
								.getElementsToRefreshInOutlineDueToInputChange(
										newElement, oldElement);

				if (elementsToRefresh != null) {
					for (IMFElement child : elementsToRefresh) {
						EditPart editPart = (EditPart) editPartRegistry
								.get(child);
						if (editPart != null) {
							editPart.refresh();
						}
					}
				}
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}

			routeAll(false);

		} finally {
			inputChanging = false;
		}
		return true;
	}

	@Override
	protected final void setInput(IEditorInput input) {

		IMFElement oldGraphEditorInputElement = graphEditorInputElement;
		notifyGraphEditorModelChanging(graphEditorInputElement);
		oldGraphEditorInputElementPath = oldGraphEditorInputElement!=null ?
				oldGraphEditorInputElement.getXPath() : null;
		graphEditorInputElement = input
				.getAdapter(IMFElement.class);
		IMFElement newGraphEditorElement = getSelectionHandler()
				.getOutlineRootModel(getGraphEditorInputElement());
		if (graphEditorElement != null
				&& graphEditorElement != newGraphEditorElement) {
			if (getMultiEditor() != null
					&& getMultiEditor().getActiveGraphEditor() != null) {
				String oldPath = graphEditorElement.getXPath();
				String newPath = newGraphEditorElement != null ? newGraphEditorElement
						.getXPath() : "NO ELEMENT";//$NON-NLS-1$
				Logs.logError("Cannot change the graph editor element "//$NON-NLS-1$
						+ " from '" + oldPath + "' to '" + newPath + "'",//$NON-NLS-1$ //$NON-NLS-2$
						MFUIPlugin.getDefault().getBundle());
			}
		} else {
			graphEditorElement = newGraphEditorElement;
		}

		super.setInput(input);

		if (graphEditorInputElement != oldGraphEditorInputElement) {
			notifyGraphEditorModelChanged(oldGraphEditorInputElement,
					graphEditorInputElement);
		}
	}

	@Override
	public final void init(IEditorSite site, IEditorInput input)
			throws PartInitException {

		MFEditDomain editDomain = input
				.getAdapter(MFEditDomain.class);
		setEditDomain(editDomain);

		super.init(site, input);

		getCommandStack().//
				addCommandStackEventListener(fCommandStackEventListener);
	}

	public final void setMultiEditor(MFMultiEditor multiEditor) {
		this.multiEditor = multiEditor;
	}

	@Override
	protected final void createActions() {

		CopyAction copyAction = getMultiEditor().createCopyAction(this);

		ActionRegistry registry = getActionRegistry();
		if (getMultiEditor().isReadOnlyEditor()) {

			IAction action = copyAction;
			registry.registerAction(action);
			getSelectionActions().add(action.getId());

			customActions = new ArrayList<MFContextMenuActionInfo>();
			contextMenuContributor = new NullContextMenuContributor(this);

			return;
		}

		IAction action = new MFUndoAction(this);
		registry.registerAction(action);
		getStackActions().add(action.getId());

		action = new MFRedoAction(this);
		registry.registerAction(action);
		getStackActions().add(action.getId());

		action = new SelectAllAction(this);
		registry.registerAction(action);

		ConfirmDeleteAction confirmDeleteAction = getSelectionHandler()
				.createConfirmDeleteAction(this, getGraphicalViewer());
		Preconditions.checkNotNull(confirmDeleteAction);

		registry.registerAction(confirmDeleteAction);
		getSelectionActions().add(confirmDeleteAction.getId());

		action = new SaveAction(this);
		registry.registerAction(action);
		getPropertyActions().add(action.getId());

		registry.registerAction(getMultiEditor().createPrintAction(this));

		action = new CutAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = copyAction;
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new PasteAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new MFDirectEditAction((IWorkbenchPart) this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new SaveAction(this);
		registry.registerAction(action);
		getPropertyActions().add(action.getId());

		action = new QuickOutlineAction(this);
		getCommonKeyHandler().put(
				KeyStroke.getPressed('\u000F', 111, SWT.MOD1),
				action);
		action.setAccelerator(SWT.CTRL | 'O');
		action.setImageDescriptor(MFImages.BLANK.getDescriptor());
		registry.registerAction(action);
		getPropertyActions().add(action.getId());

		for (IAction globalAction : getMultiEditor().createGlobalActionHandlers(this)) {
			registry.registerAction(globalAction);
		}

		customActions = new ArrayList<MFContextMenuActionInfo>();
		for (MFContextMenuActionInfo actionInfo : createSelectionActions()) {
			registry.registerAction(actionInfo.action);
			if(actionInfo.keyStroke != null) {
				getCommonKeyHandler().put(actionInfo.keyStroke, actionInfo.action);
			}
			if(actionInfo.accelerator != 0) {
				actionInfo.action.setAccelerator(actionInfo.accelerator);
			}
			getSelectionActions().add(actionInfo.action.getId());
			customActions.add(actionInfo);
		}

		contextMenuContributor = createContextMenuContributor(this);
	}

	protected final void insertPluginAction(PluginSelectionAction pluginAction,
			List<MFContextMenuActionInfo> actionInfos) {
		String group = StringUtils.defaultIfEmpty(pluginAction.getMenubarPath(),
				GEFActionConstants.GROUP_REST);
		if (pluginAction.getBeforeActionId() != null) {
			int index = 0;
			for (MFContextMenuActionInfo actionInfo : actionInfos) {
				if (pluginAction.getBeforeActionId()
						.equals(actionInfo.action.getId())) {
					actionInfos.add(
							index,
							new MFContextMenuActionInfo(pluginAction, group,
									true, true, null));
					return;
				}
				index++;
			}
			actionInfos.add(new MFContextMenuActionInfo(pluginAction, group,
					true, true, null));
		} else {
			actionInfos.add(new MFContextMenuActionInfo(pluginAction, group,
					true, true, null));
		}
	}

	@Override
	protected final void createGraphicalViewer(Composite parent) {
		MFSelectionManager viewerSelectionManager = new MFSelectionManager();

		MFScrollingGraphicalViewer viewer = new MFScrollingGraphicalViewer(
				"EditorGraphicalViewer for " + //$NON-NLS-1$
						getClass().getSimpleName(), getAerialViewLayer(), this,
				getSelectionHandler().getGridSpacing()) {

			@Override
			protected boolean isEnableHorizontalReveal() {
				return getSelectionHandler().isEnableHorizontalReveal();
			}

			@Override
			protected boolean isEnableVerticalReveal() {
				return getSelectionHandler().isEnableVerticalReveal();
			}

			@Override
			protected boolean isEnableHorizontalCenteringReveal(
					EditPart findPart) {
				return getSelectionHandler().isEnableHorizontalCenteringReveal(
						findPart);
			}

			@Override
			protected boolean isEnableVerticalCenteringReveal(EditPart findPart) {
				return getSelectionHandler().isEnableVerticalCenteringReveal(
						findPart);
			}

			@Override
			protected Insets createWorkAreaInsets() {
				return getSelectionHandler().createWorkAreaInsets();
			}

			@Override
			public void setSelectionManager(SelectionManager model) {
				super.setSelectionManager(model);
			}
		};

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				reinitBookmarkRootFigure();
			}
		});

		Control figureCanvas = viewer.createControl(parent);
		figureCanvas.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				reinitBookmarkRootFigure();
			}
		});
		viewer.addDropTargetListener(new CreationTransferDropTargetListener(
				viewer));

		setGraphicalViewer(viewer);
		if (getAlphaFigureManager() != null) {
			getAlphaFigureManager().setViewer(viewer);
		}
		configureGraphicalViewer();
		hookGraphicalViewer();
		initializeGraphicalViewer();
		reinitBookmarkRootFigure();

		Preconditions.checkState(getGraphicalViewer() == viewer);
	}

	public final AlphaFigureManager getAlphaFigureManager() {
		return alphaFigureManager;
	}

	private final void setAlphaFigureManager(AlphaFigureManager alphaFigureManager) {
		this.alphaFigureManager = alphaFigureManager;
	}

	private final void createAlphaFigureManager() {
		try {
			if (getAlphaFigureManager() != null) {
				throw new RuntimeException(AlphaFigureManager.class.getSimpleName()+" already created");
			}
			setAlphaFigureManager(getSelectionHandler().createAlphaFigureManager(this));
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	final void reinitBookmarkRootFigure() {
		try {
			IMFElement editorInputElement = getGraphEditorInputElement();
			Object obj = getGraphicalViewer().getEditPartRegistry().
					get(editorInputElement);
			if (!(obj instanceof GraphicalEditPart)) {
				return;
			}
			IFigure figure = ((GraphicalEditPart)obj).getFigure();
			if (!(figure instanceof IMFBookmarkRootFigureManager)) {
				return;
			}
			((IMFBookmarkRootFigureManager)figure).reinitBookmarkFigure(//
					getGraphicalViewer());
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	protected abstract String getAerialViewLayer();

	protected final void createPaletteViewer(Composite parent) {
		PaletteViewer viewer = new MFPaletteViewer(this);
		viewer.setEditPartFactory(paletteEditPartFactory);
		setPaletteViewer(viewer);

		viewer.createControl(parent);
		configurePaletteViewer();
		hookPaletteViewer();
		initializePaletteViewer();

	}

	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		return new MFDefaultPaletteEditPartFactory();
	}

	protected final PaletteRoot createPaletteRoot() {
		PaletteRoot paletteRoot = paletteEditPartFactory.createPaletteRoot();

		MFPanningSelectionToolEntry panningSelectionToolEntry = //
				new MFPanningSelectionToolEntry();
		paletteRoot.setDefaultEntry(panningSelectionToolEntry);

		MFSelectionToolHandler selectionToolHandler = //
				getSelectionHandler().getSelectionToolHandler(this);
		if (selectionToolHandler != null) {
			panningSelectionToolEntry.setToolProperty(//
					MFSelectionToolHandler.class.getName(),
					selectionToolHandler);
		}

		return paletteRoot;
	}

	protected IMFBreadcrumb createMFBreadcrumb() {
		return null;
	}
	
	
	public final void refreshBreadcrumb() {
		if (this.breadcrumb == null || breadcrumbBar==null ||
				breadcrumbBar.isDisposed())  {
			return;
		}
		breadcrumb.refresh(breadcrumbBar, getGraphEditorElement(), 
				getGraphEditorInputElement());
	}

	private final void setBreadcrumbVisible(boolean visible) {
		if (this.breadcrumb == null || breadcrumbBar==null ||
				breadcrumbBar.isDisposed()) {
			return;
		}
		breadcrumb.setVisible(visible, breadcrumbBar, getGraphEditorElement(),
				getGraphEditorInputElement());
	}

	@Override
	public final void createPartControl(Composite parent) {
		Composite centerGraphPanel = createGraphCenterPanel(parent);
		centerGraphPanel.setFont(centerGraphPanel.getParent().getFont());
		GridLayoutFactory.fillDefaults().spacing(0, 0)
				.applyTo(centerGraphPanel);

		this.breadcrumbBar = breadcrumb!=null ?
				breadcrumb.createBreadcrumbBar(centerGraphPanel) : null;
		setBreadcrumbVisible(true);
		
		Composite workAreaParent = DialogUtils.createComposite(//
				centerGraphPanel, SWT.NONE);
		workAreaParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		workAreaParent.setLayout(new FillLayout());

		if (paletteEditPartFactory.isClassic()) {
			super.createPartControl(workAreaParent);
		} else {
			boolean isHorizontal = paletteEditPartFactory.isHorizontal();
			Composite paletteParent = new Composite(workAreaParent, SWT.NONE);
			paletteParent.setBackground(paletteParent.getDisplay()
					.getSystemColor(SWT.COLOR_WHITE));
			GridLayout paletteParentLayout = new GridLayout(
					isHorizontal ? 1 : 2, false);
			paletteParentLayout.marginWidth = 0;
			paletteParentLayout.marginHeight = 0;
			paletteParentLayout.horizontalSpacing = 0;
			paletteParentLayout.verticalSpacing = 0;
			paletteParent.setLayout(paletteParentLayout);

			createPaletteViewer(paletteParent);
			createGraphicalViewer(paletteParent);

			GridData graphicalViewerGridData = new GridData(SWT.FILL, SWT.FILL,
					true, true);
			getGraphicalViewer().getControl().setLayoutData(
					graphicalViewerGridData);

			if (paletteRoot.getChildren().isEmpty()) {
				getPaletteViewer().getControl().setVisible(false);
				FigureCanvas figureCanvas = (FigureCanvas) getPaletteViewer()
						.getControl();
				figureCanvas.getLightweightSystem().getRootFigure()
						.setPreferredSize(new Dimension(0, 0));
			}

			GridData paletteViewerGridData = new GridData(SWT.FILL, SWT.FILL,
					isHorizontal, !isHorizontal);
			getPaletteViewer().getControl().setLayoutData(
					paletteViewerGridData);
		}

		if (zoomToolBarComboBoxContributor != null) {
			zoomToolBarComboBoxContributor
					.setZoomManager((ZoomManager) getAdapter(ZoomManager.class));
		}

		doModelChanged(this, getGraphEditorInputElement());
	}

	private Composite createGraphCenterPanel(Composite parent) {
		Composite containerPanel = new Composite(parent, SWT.NONE);
		containerPanel.setFont(containerPanel.getParent().getFont());
		GridDataFactory.fillDefaults().applyTo(containerPanel);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(containerPanel);

		Composite[] cards = new Composite[] { null, null };

		Composite noGraphWorkArea = createNoGraphWorkAreaPanel(containerPanel);
		cards[0] = Preconditions.checkNotNull(noGraphWorkArea);

		Composite graphWorkAreaPanel = createGraphWorkAreaPanel(containerPanel);
		cards[1] = Preconditions.checkNotNull(graphWorkAreaPanel);

		this.behaviourCardsHelper = new StackLayoutHelper(cards);
		this.behaviourCardsHelper
				.addCardListener(new StackLayoutHelper.ICardListener() {
					@Override
					public void activeCardChanged(ActiveCardEvent event) {
						fShowingGraphPanel = behaviourCardsHelper
								.getActiveCardIndex() == 1;
					}
				});
		this.behaviourCardsHelper.turnCard(0);

		Composite centerGraphPanel = new Composite(graphWorkAreaPanel,
				SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.applyTo(centerGraphPanel);

		return centerGraphPanel;
	}

	private Composite createGraphWorkAreaPanel(Composite parent) {
		Composite graphWorkAreaPanel = new Composite(parent, SWT.NONE);
		graphWorkAreaPanel.setBackground(graphWorkAreaPanel.getDisplay()
				.getSystemColor(SWT.COLOR_WHITE));
		graphWorkAreaPanel.setFont(graphWorkAreaPanel.getParent().getFont());
		GridLayoutFactory.swtDefaults().numColumns(2).spacing(0, 0)
				.margins(0, 0).applyTo(graphWorkAreaPanel);
		graphWorkAreaPanel.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					Rectangle bounds = graphWorkAreaPanel.getBounds();
					graphWorkAreaPanel.redraw(0, 0, bounds.width, bounds.height,
							true);
				} catch (Throwable e) {
					logPaintException(e);
				}
			}
		});

		
		boolean addedTopToolBar = createTopToolBar(graphWorkAreaPanel);
		if (addedTopToolBar && isEnableTopToolBarShadow()) {
			createTopToolBarShadow(graphWorkAreaPanel);
		}
		createLeftToolBar(graphWorkAreaPanel);

		return graphWorkAreaPanel;
	}

	private Composite createNoGraphWorkAreaPanel(Composite parent) {
		Composite noGraphWorkArea = new Composite(parent, SWT.NONE);
		noGraphWorkArea.setFont(noGraphWorkArea.getParent().getFont());
		GridDataFactory.fillDefaults().applyTo(noGraphWorkArea);
		GridLayoutFactory.fillDefaults().spacing(0, 0)
				.applyTo(noGraphWorkArea);
		getSelectionHandler().fillNoGraphWorkArea(noGraphWorkArea, this);
		if(getSelectionHandler() instanceof IMFSelectionHandlerWithCustomQuickOutline) {
			QuickOutlineAction.install(parent, this, //
					(IMFSelectionHandlerWithCustomQuickOutline) //
					getSelectionHandler());
		}		
		return noGraphWorkArea;
	}

	protected boolean isEnableTopToolBarShadow() {
		return true;
	}
	private static final Composite createToolBar(Composite parent, int style) {
		Composite toolBar = new Composite(parent, style);
		toolBar.setFont(parent.getFont());
		toolBar.setBackground(ColorConstants.white);
		return toolBar;
	}

	private final void createTopToolBarShadow(Composite parent) {
		Composite shadowComposite = new Composite(parent, SWT.NONE);

		GridLayout shadowGridLayout = DialogUtils.createSimpleGridLayout();
		shadowComposite.setLayout(shadowGridLayout);

		GridData shadowGridData = new GridData(GridData.FILL, GridData.FILL,
				true, false,
				((GridLayout) shadowComposite.getParent().getLayout()).numColumns,
				1);
		shadowGridData.heightHint = SHADOW_SIZE + 3;
		shadowComposite.setLayoutData(shadowGridData);
		shadowComposite.setFont(shadowComposite.getParent().getFont());
		shadowComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

		final Image centerImg = MFImages.TOP_TOOL_BAR_SHADOW.get();
		final int gap = centerImg.getBounds().width;
		
		if (!disableToolbarShadows) {
			shadowComposite.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					try {
						doPaintControl(e);
					} catch (Throwable throwable) {
						logPaintException(throwable);
					}
				}
	
				private void doPaintControl(PaintEvent e) {
					GC gc = e.gc;
					
					int right = e.width - 1;
					for (int x = 1; x < right; x+=gap) {
						gc.drawImage(centerImg, x, 0);
					}
					
					gc.setForeground(gc.getBackground());
					gc.drawLine(right, 0, right, e.height);
				}
			});
		}		
	}

	private final boolean createTopToolBar(final Composite parent) {
		Composite toolBarParent = new Composite(parent, SWT.NONE);
		toolBarParent.setFont(toolBarParent.getParent().getFont());
		toolBarParent.setBackground(toolBarParent.getDisplay()
				.getSystemColor(SWT.COLOR_WHITE));
		GridLayoutFactory
				.swtDefaults()
				.numColumns(3)
				.equalWidth(false)
				.spacing(0, 0)
				.margins(0, 0)
				.extendedMargins(1, 1, 1, 0)
				.applyTo(toolBarParent);
		GridDataFactory
				.swtDefaults()
				.align(SWT.FILL, SWT.FILL)
				.grab(true, false)
				.span(((GridLayout) toolBarParent.getParent().getLayout()).numColumns,
						1).applyTo(toolBarParent);

		Composite toolBarComp = new Composite(toolBarParent, SWT.BORDER);
		GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false)
				.spacing(1, 0).margins(0, 0).applyTo(toolBarComp);
		GridDataFactory
				.swtDefaults()
				.align(SWT.FILL, SWT.FILL)
				.grab(true, false)
				.span(((GridLayout) toolBarComp.getParent().getLayout()).numColumns,
						1).applyTo(toolBarComp);
		GridData toolBarGridData = (GridData) toolBarComp.getLayoutData();
		toolBarComp.setFont(toolBarComp.getParent().getFont());
		toolBarComp.setBackground(toolBarComp.getDisplay().getSystemColor(
				SWT.COLOR_WHITE));

		this.topToolBarButtonsDataMap = new ButtonsDataMap(toolBarComp);
			
		int zoomToolBarComboBoxPosition = getMultiEditor()
				.getZoomToolBarComboBoxPosition();

		int undoButtonsPosition = zoomToolBarComboBoxPosition;
		final boolean enableUndoButtons = undoButtonsPosition >= 0;

		final List<ToolEntry> entries = getMultiEditor().isReadOnlyEditor() ? //
				getReadOnlyTopToolBarEntries() : getTopToolBarEntries();

		if (entries == null || entries.isEmpty()) {
			toolBarGridData.heightHint = 0;
			return false;
		}

		final ToolEntriesScrollPart toolEntriesScrollPart = //
			new ToolEntriesScrollPart() {
			@Override
			protected MFGraphEditor getGraphEditor() {
				return MFGraphEditor.this;
			}

			@Override
			protected void fillContent(ScrolledComposite scrolledComposite,
					Composite scrolledCompositeContent) {
				GridLayoutFactory.swtDefaults().numColumns(1)//
						.equalWidth(true)
						.spacing(0, 0)
						.margins(0, 0)
						.applyTo(scrolledCompositeContent);

				final Composite toolBar = createToolBar(scrolledCompositeContent, 
						SWT.NONE);

				GridDataFactory.swtDefaults()
						.align(SWT.FILL, SWT.FILL)
						.grab(true, false)
						.applyTo(toolBar);
				final boolean isEnableAlignmentMenu = isEnableAlignmentMenu();
				GridLayout layout = new GridLayout(//
						(entries.size() + (zoomToolBarComboBoxPosition >= 0 ? 1
								: 0))
								* 2
								+ (enableUndoButtons ? 3 : 0)
								
								+ (isEnableAlignmentMenu ? 2 : 0)
								
								+ (MFGraphEditor.this.getTopToolBarContributor() !=null ? 
										MFGraphEditor.this.getTopToolBarContributor().getColumns() : 0),									

						false);
				layout.marginWidth = 0;
				layout.marginHeight = 0;
				layout.marginRight = 0;
				layout.marginLeft = 0;
				layout.marginTop = 0;
				layout.marginBottom = 0;
				layout.horizontalSpacing = 0;
				layout.verticalSpacing = 0;
				toolBar.setLayout(layout);

				toolBar.addPaintListener(new PaintListener() {
					@Override
					public void paintControl(PaintEvent e) {
						try {
							doPaintControl(e);
						} catch (Throwable throwable) {
							logPaintException(throwable);
						}
					}

					private void doPaintControl(PaintEvent e) {
						GC gc = e.gc;
						Image centerImg = MFImages.TOP_TOOL_BAR_BACKGROUND.get();

						for (int x = 0; x < toolBar.getSize().x; x++) {
							gc.drawImage(centerImg, x, 0);
						}
					}
				});
				for (int i = 0; i < entries.size(); i++) {
					try {
						if (i == undoButtonsPosition) {
							try {
								appendUndoButtons(toolBar, 28, TOP_BUTTONS_SIZE.y);
							} catch (Throwable e) {
								Logs.logError(e, MFUIPlugin.getDefault().getBundle());
							}
						}
						if (i == zoomToolBarComboBoxPosition) {
							Assert.isTrue(zoomToolBarComboBoxContributor == null);
							zoomToolBarComboBoxContributor = //
									new ZoomToolBarComboBoxContributor(
											MFGraphEditor.this);
							zoomToolBarComboBoxContributor.createControl(
									toolBar, true, 109, TOP_BUTTONS_SIZE.y);
						}						
					} catch (Throwable e) {
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
					}					

					try {
						final ToolEntry toolEntry = entries.get(i);

						GraphToolBarToolEntryButton btn = prepareGraphToolBarButton(
								toolBar, toolEntry, true,
								topToolBarButtonsDataMap,
								MFGraphEditor.this, this, null);
						GridData gridData = new GridData();
						gridData.widthHint = TOP_BUTTONS_SIZE.x;
						gridData.heightHint = TOP_BUTTONS_SIZE.y;
						btn.getControl().setLayoutData(gridData);

						new GraphToolBarSeparator(//
								toolBar, true, gridData.heightHint, 1, 1, //
								false);

					} catch (Throwable e) {
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
					}

				}
				
				if(isEnableAlignmentMenu) {
					try {
						appendAlignmentButtons(
								toolBar, TOP_BUTTONS_SIZE.x,
								TOP_BUTTONS_SIZE.y);
					} catch (Throwable e) {
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
					}	
				}
				
				if (MFGraphEditor.this.getTopToolBarContributor()!=null) {
					try {
						MFGraphEditor.this.getTopToolBarContributor().appendCustomButtons(
								toolBar,TOP_BUTTONS_SIZE.x, TOP_BUTTONS_SIZE.y);
					} catch (Throwable e) {
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
					}	
				}
			}

			@Override
			protected void logException(Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			@Override
			public String toString() {
				return super.toString()+"_TOP";
			}
		};

		toolEntriesScrollPart.createButton(toolBarComp, ButtonKey.LEFT);
		toolEntriesScrollPart.createScrolledComposite(toolBarComp);
		toolEntriesScrollPart.createButton(toolBarComp, ButtonKey.RIGHT);
		
		return true;
	}

	protected boolean isEnableAlignmentMenu() {
		return true;
	}

	private final void createLeftToolBar(Composite parent) {
		if (paletteEditPartFactory instanceof MFDefaultPaletteEditPartFactory) {
			MFDefaultPaletteEditPartFactory factory = //
					(MFDefaultPaletteEditPartFactory) paletteEditPartFactory;
			Tester tester = factory.getTester();
			if (tester != null && !tester.hasLeftToolBar(this)) {
				return;
			}
		}

		Composite toolBar = createToolBar(parent, isEnableTopToolBarShadow() ?  SWT.NONE : SWT.BORDER);

		final GridData toolBarGridData = new GridData(GridData.FILL,
				GridData.FILL,
				false, true);
		
		if (!isEnableTopToolBarShadow()) {
			toolBarGridData.verticalIndent = 1;
			toolBarGridData.horizontalIndent = 1;
		}
		
		toolBar.setLayoutData(toolBarGridData);

		if (RunningMode.isTestsMode()) {
			toolBarGridData.widthHint = 0;
			return;
		}

		List<ToolEntry> entries = getMultiEditor().isReadOnlyEditor() ? //
				getReadOnlyLeftToolBarEntries() : getLeftToolBarEntries();
		if (entries == null || entries.isEmpty()) {
			toolBarGridData.widthHint = 0;
			return;
		}

		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		
		int marginInset = isEnableTopToolBarShadow() ? SHADOW_SIZE : 0;
		
		layout.marginRight = marginInset;
		layout.marginLeft = marginInset;
		layout.marginBottom = marginInset;
		layout.marginTop = marginInset;
		
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		toolBar.setLayout(layout);

		if (!disableToolbarShadows) {
			toolBar.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					try {
						doPaintControl(e);
					} catch (Throwable throwable) {
						logPaintException(throwable);
					}
				}
	
				private void doPaintControl(PaintEvent e) {
					GC gc = e.gc;
					Rectangle bounds = toolBar.getBounds();
					int x = bounds.x = 0;
					int y = bounds.y = 0;
					Rectangle innerBounds = new Rectangle(layout.marginLeft, //
							layout.marginTop, //
							bounds.width - layout.marginLeft - layout.marginRight, //
							bounds.height - layout.marginTop - layout.marginBottom);

					if (bounds.width < 0 || bounds.height < 0) {
						return;
					}
					if (innerBounds.width < 0 || innerBounds.height < 0) {
						return;
					}

					gc.setBackground(e.display.getSystemColor(SWT.COLOR_WHITE));
					gc.fillRectangle(bounds);

					Image topImg = MFImages.LEFT_TOOL_BAR_TOP.get();
					Image centerImg = MFImages.LEFT_TOOL_BAR_CENTER.get();
					Image bottomImg = MFImages.LEFT_TOOL_BAR_BOTTOM.get();

					gc.drawImage(topImg, x - 2, y + 1);

					int bottomImgY = y + bounds.height - bottomImg.getBounds().height - 1;
					for (y += topImg.getBounds().height + 1; y < bottomImgY; y++) {
						gc.drawImage(centerImg, x - 2, y);
					}

					gc.drawImage(bottomImg, x - 2, bottomImgY);
				}
			});
		}
		List<Composite> cardList = new ArrayList<Composite>();
		if (paletteEditPartFactory instanceof MFDefaultPaletteEditPartFactory) {
			MFDefaultPaletteEditPartFactory factory = //
					(MFDefaultPaletteEditPartFactory) paletteEditPartFactory;
			final Tester tester = factory.getTester();

			Composite toolBarContentContainer = new Composite(toolBar,
					SWT.NONE);
			toolBarContentContainer.setFont(toolBarContentContainer.getParent()
					.getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, true).span(1, 1)
					.applyTo(toolBarContentContainer);

			cardList.add(createLeftToolBarContent(toolBarContentContainer,
					entries, this, null, tester));

			Collection<ISpecialInputElementType> inputElementTypes = //
					tester != null ? tester.getSpecialInputElementTypes() : null;
			if (inputElementTypes != null) {
				for (ISpecialInputElementType inputElementType : inputElementTypes) {
					Composite card = createLeftToolBarContent(
							toolBarContentContainer, entries, this,
							inputElementType, tester);
					this.paletteCardsByInputElementType.put(inputElementType,
							card);
					cardList.add(card);
				}
			}
		}

		Composite[] cards = cardList.toArray(new Composite[0]);
		this.leftToolBarCardsHelper = new StackLayoutHelper(cards);
		leftToolBarCardsHelper.turnCard(0);
	}

	private static Composite createLeftToolBarContent(
			final Composite toolBar,
			final List<ToolEntry> entries,			
			final MFGraphEditor graphEditor, 
			final ISpecialInputElementType inputElementType,
			final Tester tester) {
			
		final Point buttonSize = graphEditor.getLeftFloatingButtonSize();
		
		Composite toolBarContent = new Composite(toolBar, SWT.NONE);
		toolBarContent.setFont(toolBarContent.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.span(1, 1).applyTo(toolBarContent);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(toolBarContent);

		final ButtonsDataMap buttonsDataMap = new ButtonsDataMap(toolBarContent);

		final Composite entriesPane = new Composite(toolBarContent, SWT.NONE);
		entriesPane.setFont(entriesPane.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(false, true)
				.span(1, 1).applyTo(entriesPane);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(entriesPane);

		ToolEntriesScrollPart toolEntriesScrollPart = new ToolEntriesScrollPart() {
			@Override
			protected MFGraphEditor getGraphEditor() {
				return graphEditor;
			}

			@Override
			protected void fillContent(
					ScrolledComposite scrolledComposite,
					Composite scrolledCompositeContent) {
				int c = getGraphEditor().getLeftFloatingPaletteColumns();
				GridLayoutFactory
						.swtDefaults()
						.numColumns(c)
						.equalWidth(false)
						.spacing(0, 0)
						.margins(0, 0)
						.applyTo(scrolledCompositeContent);
				GridLayout scrolledCompositeContentGridLayout = //
						(GridLayout) scrolledCompositeContent.getLayout();

				for (ToolEntry toolEntry : entries) {
					try {

						if (tester != null) {
							if (!tester.isAvailable(toolEntry, inputElementType,
									graphEditor)) {
								continue;
							}
						}

						if (toolEntry instanceof FloatingMenuPaletteEntry
								&& scrolledCompositeContentGridLayout.numColumns > 1) {
							int btnCounter = 0;
							for (ToolEntry subToolEntry : ((FloatingMenuPaletteEntry) toolEntry)
									.getToolEntryList()) {
								
								GraphToolBarToolEntryButton btn = //
										prepareGraphToolBarButton(
												scrolledCompositeContent, 
												subToolEntry,
												false, 
												buttonsDataMap,
												graphEditor, 
												this,
												inputElementType);
								GridData gridData = new GridData();
								gridData.widthHint = buttonSize.x;
								gridData.heightHint = buttonSize.y;
								btn.getControl().setLayoutData(gridData);

								btnCounter++;
							}

							int missingSlots = scrolledCompositeContentGridLayout.numColumns
									- (btnCounter % scrolledCompositeContentGridLayout.numColumns);
							for (int i = 0; missingSlots < scrolledCompositeContentGridLayout.numColumns
									&& i < missingSlots; i++) {
								Composite fillerComp = new Composite(
										scrolledCompositeContent, SWT.NONE);
								fillerComp.setBackground(TOOLBAR_SUB_BTN_BG_COLOR_1);
								GridData gridData = new GridData();
								gridData.widthHint = buttonSize.x;
								gridData.heightHint = buttonSize.y;
								fillerComp.setLayoutData(gridData);
							}

						} else {
							GraphToolBarToolEntryButton btn = //
									prepareGraphToolBarButton( 
											scrolledCompositeContent, 
											toolEntry, 
											false, //
											buttonsDataMap, 
											graphEditor, 
											this,//
											inputElementType);
							GridData gridData = new GridData();

							gridData.widthHint = buttonSize.x;
							gridData.heightHint = buttonSize.y;
							gridData.horizontalSpan = //
									scrolledCompositeContentGridLayout.numColumns;
							btn.getControl().setLayoutData(gridData);

						}

						new GraphToolBarSeparator(scrolledCompositeContent,
								false, buttonSize.x, 
								scrolledCompositeContentGridLayout.numColumns,//
								1, //
								false);

					} catch (Throwable e) {
						Logs.logError(e, null, MFUIPlugin.getDefault().getBundle());
					}

				} // forEach toolEntry END
			}

			@Override
			protected void logException(Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			@Override
			public String toString() {
				return super.toString()+"_LEFT";
			}
		};

		toolEntriesScrollPart.createButton(entriesPane, ButtonKey.TOP);

		new GraphToolBarSeparator(entriesPane, false, buttonSize.x, 1, 1, false);

		toolEntriesScrollPart.createScrolledComposite(entriesPane);
		
		toolEntriesScrollPart.createButton(entriesPane, ButtonKey.BOTTOM);

		toolBarContent.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				try {
					doPaintControl(e);
				} catch (Throwable throwable) {
					logPaintException(throwable);
				}
			}

			private void doPaintControl(PaintEvent e) {
				GC gc = e.gc;

				Rectangle contentBounds = entriesPane.getBounds();
				Rectangle bounds = toolBarContent.getBounds();
				bounds.x = 0;
				bounds.y = contentBounds.height;
				bounds.height -= contentBounds.height;

				if (bounds.width < 0 || bounds.height < 0) {
					return;
				}

				gc.setForeground(TOP_TOOLBAR_SHADOW_COLOR_1);
				gc.setBackground(TOP_TOOLBAR_SHADOW_COLOR_2);
				gc.fillGradientRectangle(bounds.x, bounds.y, bounds.width,
						bounds.height, true);

			}
		});
		
		return toolBarContent;
	}

	protected int getLeftFloatingPaletteColumns() {
		return getSelectionHandler().getLeftFloatingPaletteColumns();
	}

	protected final Point getLeftFloatingButtonSize() {
		return getLeftFloatingPaletteColumns() > 1 ? //
				new Point(22, 22) : new Point(41, 45);
	}

	private static final GraphToolBarToolEntryButton prepareGraphToolBarButton(
			Composite toolBar, final ToolEntry toolEntry, //
			boolean horizontal, 
			ButtonsDataMap buttonsDataMap, 
			final MFGraphEditor graphEditor, 
			ToolEntriesScrollPart toolEntriesScrollPart,
			ISpecialInputElementType inputElementType) {
		GraphToolBarToolEntryButton btn = new GraphToolBarToolEntryButton( //
				toolEntry.getId(), toolBar, toolEntry,//
				inputElementType, //
				graphEditor, toolEntriesScrollPart, //
				horizontal ? MFImages.TOP_TOOL_BAR_BUTTON_SELECTED.get()
						: MFImages.LEFT_TOOL_BAR_BUTTON_SELECTED.get(), //
				horizontal ? MFImages.TOP_TOOL_BAR_BUTTON_UNSELECTED.get()
						: MFImages.LEFT_TOOL_BAR_BUTTON_UNSELECTED.get());

		assignGraphToolBarButton(toolEntry, btn, buttonsDataMap);
		if (toolEntry instanceof FloatingMenuPaletteEntry) {
			for (ToolEntry subToolEntry : ((FloatingMenuPaletteEntry) toolEntry)
					.getToolEntryList()) {
				assignGraphToolBarButton(subToolEntry, btn, buttonsDataMap);
			}

			return btn;
		}

		return btn;
	}

	private final void appendUndoButtons(final Composite toolBar, int widthHint, int heightHint) {
		WorkbenchPartAction undoAction = (WorkbenchPartAction) getActionRegistry()
				.getAction(ActionFactory.UNDO.getId());
		GraphToolBarGenericButton undoActionBtn = new GraphToolBarGenericButton(
				TOP_TOOLBAR_UNDO_BUTTON_ID, toolBar, undoAction, this, //
				MFImages.TOP_TOOL_BAR_BUTTON_SELECTED.get(), //
				MFImages.TOP_TOOL_BAR_BUTTON_UNSELECTED.get(), 
				true) {
			@Override
			protected ToolBarPaletteActionInfo createToolBarPaletteActionInfo(
					IAction workbenchPartAction) {
				ToolBarPaletteActionInfo info = new ToolBarPaletteGenericActionInfo(
						workbenchPartAction) {
					@Override
					public ImageDescriptor getDisabledImageDescriptor() {
						return MFImages.TOOL_LARGE_UNDO_DISABLED
								.getDescriptor();
					}
					@Override
					public ImageDescriptor getImageDescriptor() {
						return MFImages.TOOL_LARGE_UNDO_ENABLED
								.getDescriptor();
					}
				};
				return info;
			}
		};
		GridData undoActionGridData = new GridData();
		undoActionGridData.widthHint = widthHint;
		undoActionGridData.heightHint = heightHint;

		undoActionBtn.getControl().setLayoutData(undoActionGridData);

		WorkbenchPartAction redoAction = (WorkbenchPartAction) getActionRegistry()
				.getAction(ActionFactory.REDO.getId());
		GraphToolBarGenericButton redoActionBtn = new GraphToolBarGenericButton(
				TOP_TOOLBAR_REDO_BUTTON_ID, toolBar, redoAction, this, //
				MFImages.TOP_TOOL_BAR_BUTTON_SELECTED.get(), //
				MFImages.TOP_TOOL_BAR_BUTTON_UNSELECTED.get(), 
				true) {
			@Override
			protected ToolBarPaletteActionInfo createToolBarPaletteActionInfo(
					IAction workbenchPartAction) {
				ToolBarPaletteActionInfo info = new ToolBarPaletteGenericActionInfo(
						workbenchPartAction) {
					@Override
					public ImageDescriptor getDisabledImageDescriptor() {
						return MFImages.TOOL_LARGE_REDO_DISABLED
								.getDescriptor();
					}
					@Override
					public ImageDescriptor getImageDescriptor() {
						return MFImages.TOOL_LARGE_REDO_ENABLED
								.getDescriptor();
					}
				};
				return info;
			}
		};
		GridData redoActionGridData = new GridData();
		redoActionGridData.widthHint = widthHint;
		redoActionGridData.heightHint = heightHint;

		redoActionBtn.getControl().setLayoutData(redoActionGridData);

		new GraphToolBarSeparator(//
				toolBar, true, heightHint, 1, 1, //
				false);
	}

	private void appendAlignmentButtons(final Composite toolBar, int widthHint, int heightHint) {
		AlignmentMenuAction alignmentAction = new AlignmentMenuAction(this);
		alignmentAction.setToolTipText("Align");
		
		GraphToolBarGenericButton alignmentActionBtn = new GraphToolBarGenericButton(
				TOP_TOOLBAR_ALIGN_BUTTON_ID, toolBar, alignmentAction, this, //
				MFImages.TOP_TOOL_BAR_BUTTON_SELECTED.get(), //
				MFImages.TOP_TOOL_BAR_BUTTON_UNSELECTED.get(), 
				false) {
			
			@Override
			protected ToolBarPaletteActionInfo createToolBarPaletteActionInfo(
					IAction action) {
				ToolBarPaletteActionInfo info = new ToolBarPaletteGenericActionInfo(action) {
					
					@Override
					public ImageDescriptor getDisabledImageDescriptor() {
						return getImageDescriptor();
					}
					
					@Override
					public ImageDescriptor getImageDescriptor() {
						return MFImages.TOOL_ALIGN_MENU
								.getDescriptor();
					}
				};
				return info;
			}
		};
		
		GridData alignmentActionGridData = new GridData();
		alignmentActionGridData.widthHint = widthHint;
		alignmentActionGridData.heightHint = heightHint;

		Control buttonCtrl = alignmentActionBtn.getControl();
		buttonCtrl.setLayoutData(alignmentActionGridData);		
		
		alignmentAction.setButtonControl(buttonCtrl);

		new GraphToolBarSeparator(//
				toolBar, true, heightHint, 1, 1, //
				false);
	}
		
	private static void assignGraphToolBarButton(ToolEntry toolEntry,
			GraphToolBarToolEntryButton btn, ButtonsDataMap buttonsDataMap) {

		buttonsDataMap.toolEntry2graphButtonMap.put(toolEntry, btn);

		String label = toolEntry.getLabel();
		if (toolEntry instanceof ConnectionCreationToolEntry) {
			if (buttonsDataMap.connectionCreationToolEntryWithGraphButtonByLabel
					.keySet().contains(label)) {
				new Exception("Already registered with '" + label + "'") //$NON-NLS-1$ //$NON-NLS-2$
						.printStackTrace();
			}
			buttonsDataMap.connectionCreationToolEntryWithGraphButtonByLabel
					.put(label, (ConnectionCreationToolEntry) toolEntry);
		}
	}

	public final void setActiveGraphToolBarButton(ToolEntry toolEntry,
			boolean checked) {

		ButtonsDataMap buttonsDataMap = getActivateButtonsDataMap();
		Map<ToolEntry, GraphToolBarToolEntryButton>[] maps = buttonsDataMap == null ? //
				new Map[] { topToolBarButtonsDataMap.toolEntry2graphButtonMap } : //
				new Map[] { 
						topToolBarButtonsDataMap.toolEntry2graphButtonMap, 
						buttonsDataMap.toolEntry2graphButtonMap };
		if (checked) {
			for (Map<ToolEntry, GraphToolBarToolEntryButton> map : maps) {				
				Set<ToolEntry> activeToolEntries = map.keySet();
				for (ToolEntry toolEntry2 : activeToolEntries) {
					if (toolEntry != toolEntry2) {
						doSetActiveGraphToolBarButton(toolEntry2, false, map);
					}
				}
			}
		}

		for (Map<ToolEntry, GraphToolBarToolEntryButton> map : maps) {
			doSetActiveGraphToolBarButton(toolEntry, checked, map);
		}
	}
	
	private final  void doSetActiveGraphToolBarButton(//
			ToolEntry toolEntry, boolean checked, Map<ToolEntry, //
			GraphToolBarToolEntryButton> toolEntry2graphButtonMap) {
		try {
			GraphToolBarToolEntryButton btn = //
					toolEntry != null ? toolEntry2graphButtonMap
							.get(toolEntry) : null;
			if (btn == null) {
				return;
			}
			btn.getControl().setData(GRAPH_TOOL_BAR_BUTTON_CHECKED,
					new Boolean(checked));
			Composite parent = btn.getControl().getParent();
			Rectangle bounds = parent.getBounds();
			parent.redraw(bounds.x, bounds.y, bounds.width, bounds.height, true);
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	protected abstract List<ToolEntry> getReadOnlyTopToolBarEntries();

	protected abstract List<ToolEntry> getTopToolBarEntries();

	private final List<ToolEntry> getReadOnlyLeftToolBarEntries() {
		try {

			List<ToolEntry> entries = Lists.newArrayList();

			return entries;

		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	private final List<ToolEntry> getLeftToolBarEntries() {
		List<ToolEntry> mainEntries = new ArrayList<ToolEntry>();
		try {
			List<PaletteContainer> containers = getLeftToolBarPaletteContainers();
			if (containers == null) {
				return mainEntries;
			}
			for (PaletteContainer container : containers) {
				
				if (container instanceof FloatingPaletteToolbar) {
					FloatingPaletteToolbar floatingPaletteToolbar = (FloatingPaletteToolbar) container;
					FloatingMenuPaletteEntry floatingMenuPaletteEntry = new FloatingMenuPaletteEntry(
							floatingPaletteToolbar.getId(),
							container.getLabel(), container.getDescription(),
							floatingPaletteToolbar.getToolEntriesFamilies());
					for (Object child : floatingPaletteToolbar.getChildren()) {
						if (child instanceof ToolEntry) {
							floatingMenuPaletteEntry
									.addToolEntry((ToolEntry) child);
						}
					}
					mainEntries.add(floatingMenuPaletteEntry);
					continue;
				}
				
				for (Object child : container.getChildren()) {
					mainEntries.add((ToolEntry) child);
				}
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		return mainEntries;
	}

	protected abstract List<PaletteContainer> getLeftToolBarPaletteContainers();

	protected abstract Set<Class<? extends IMFElement>> getRootPublicTypes();

	protected abstract MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs);

	@Override
	public MFScrollingGraphicalViewer getGraphicalViewer() {
		return (MFScrollingGraphicalViewer) super.getGraphicalViewer();
	}

	@Override
	protected final void configureGraphicalViewer() {
		super.configureGraphicalViewer();

		MFScrollingGraphicalViewer viewer = getGraphicalViewer();

		ScalableFreeformRootEditPart root = new MFScalableFreeformRootEditPart() {			
			
			@Override
			protected GridLayer createGridLayer() {
				GridLayer customGridLayer = getSelectionHandler().createGridLayer(this);
				if (customGridLayer != null) {
					return customGridLayer;
				}
				return super.createGridLayer();
			}
			
			@Override
			protected IFigure createFigure() {			
				Viewport viewport = (Viewport) super.createFigure();
				IFigure innerLayers = viewport.getContents();
				viewport.setContents((IFigure)null);
				viewport = new MFFreeformViewport() {
					public String toString() {
						return MFGraphEditor.this.toString() + "."	//$NON-NLS-1$
								+ MFFreeformViewport.class.getSimpleName();
					}
				};
				viewport.setContents(innerLayers);
				return viewport;
			}
			
			@Override
			protected IWarningFileFilter getWarningFileFilter() {
				return MFGraphEditor.this.getWarningFileFilter();
			}
			
			@Override
			protected IMFDebugLocationManager getDebugLocationManager() {
				MFMultiEditor multiEditor = getMultiEditor();
				IMFDebugLocationManager debugLocationManager = multiEditor.getDebugLocationManager();
				if (debugLocationManager==null || !debugLocationManager.isAvailableFor(
						MFGraphEditor.this)) {
					return null;
				}
				return debugLocationManager;
			}
			
			@Override
			protected List<String> addCustomBookmarkLayers(LayeredPane layeredPane) {
				MFCustomBookmarkLayersProvider provider = getCustomBookmarkLayersProvider();
				if (provider==null) {
					return null;
				}
				List<AbstractMFCustomBookmarkLayer> layers = provider.createCustomBookmarkLayers();
				if (layers==null || layers.isEmpty()) {
					return null;
				}
				List<String> layerIds = new ArrayList<String>();
				for (AbstractMFCustomBookmarkLayer layer : layers) {
					String layerId = layer.getCustomLayerId();
					Assert.isTrue(StringUtils.isNotBlank(layerId));
					Assert.isTrue(!layerIds.contains(layerId));
					layerIds.add(layerId);
					layeredPane.add(layer, layerId);
				}
				return layerIds;
			}

			@Override
			protected IHandleLayer createHandleLayer() {
				return Preconditions.checkNotNull(//
						getSelectionHandler().createHandleLayer());
			}
			
			@Override
			protected IHightlightLayer createHightlightLayer() {
				return getSelectionHandler().createHightlightLayer();
			}
		};
		
		IMFSelectionHandler selectionHandler = getSelectionHandler();
		ZoomManager zoomManager = root.getZoomManager();
		selectionHandler.configureZoomManager(zoomManager, this);

		IAction snapAction = new ToggleSnapToGeometryAction(//
				getGraphicalViewer());
		IAction showGrid = new ToggleShowGridAction(getGraphicalViewer());
		IAction showSnapToGeometry = new ToggleShowSnapToGeometryAction(//
				getGraphicalViewer());

		getActionRegistry().registerAction(snapAction);
		getActionRegistry().registerAction(showGrid);
		getActionRegistry().registerAction(showSnapToGeometry);

		viewer.setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.MOD1),
				MouseWheelZoomHandler.SINGLETON);
		viewer.setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.MOD2),
				MouseWheelHorizontalScrollingHandler.SINGLETON);

		viewer.setRootEditPart(root);
		viewer.setEditPartFactory(createMFGraphEditorEditPartFactory(
				getRootPublicTypes(), getGraphNodeConfigs(),
				getConnectionConfigs()));

		ContextMenuProvider menu = new MFContextMenuProvider(viewer,
				getActionRegistry(),
				customActions,
				contextMenuContributor,
				(ClipboardManager) getAdapter(ClipboardManager.class));

		viewer.setContextMenu(menu);
		getSite().registerContextMenu(getClass().toString(), menu, viewer);

		viewer.setKeyHandler(new MFGraphicalViewerKeyHandler(viewer)
				.setParent(getCommonKeyHandler()));
		getRefreshStrategy();

		MFRegistry.getOperationManager(getModelId())
				.addElementChangedListener(this);

		TreeListener treeListener = getMultiContentOutlineTreeListener();
		graphTreeViewer = new MFGraphTreeViewer(treeListener, this);

		outlinePage = new MFGraphContentOutlinePage(this, graphTreeViewer,
				(IMFOutlineRefreshStrategy) getOutlineRefreshStrategy());
		outlinePage.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				notifySelectionChanged(event.getSelection());
			}
		});

		getPaletteViewer().setProperty(ZOOM_MANAGER_KEY,
				root.getZoomManager());
		getPaletteViewer().setProperty(GRAPHICAL_VIEWER_KEY, viewer);

		boolean enableSnapToHelper = enableSnapToHelper();
		viewer.setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, enableSnapToHelper);
		if ("".equals("2")) {
			viewer.setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, enableSnapToHelper);
			viewer.setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED, enableSnapToHelper);
		}
	}

	public IMFContextMenuContributor getContextMenuContributor() {
		return contextMenuContributor;
	}
	
	private final IWarningFileFilter getWarningFileFilter() {
		if(warningFileFilter==null) {
			warningFileFilter = createWarningFileFilter();
		}
		return warningFileFilter;
	}
	
	protected IWarningFileFilter createWarningFileFilter() {
		return null;
	}
	
	private final MFCustomBookmarkLayersProvider getCustomBookmarkLayersProvider() {
		if(customBookmarkLayersProvider==null) {
			customBookmarkLayersProvider = createCustomBookmarkLayersProvider();
		}
		return customBookmarkLayersProvider;
	}

	protected MFCustomBookmarkLayersProvider createCustomBookmarkLayersProvider() {
		return null;
	}

	protected boolean enableSnapToHelper() {
		return false;
	}

	private void updateSelectedItemsCounterStatus(ISelection selection) {
		if (MFUIPlugin.getActiveMultiEditor() != getMultiEditor()) {
			return;
		}
		IStatusLineManager slm = MFMultiEditor.getStatusLineManager();
		if (!(slm instanceof SubStatusLineManager)
				|| !(((SubStatusLineManager) slm).getParent() instanceof StatusLineManager)) {
			return;
		}
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		SubStatusLineManager subSlm = (SubStatusLineManager) slm;
		StatusLineManager slmp = (StatusLineManager) subSlm.getParent();
		for (IContributionItem contrItem : slmp.getItems()) {
			if (contrItem instanceof StatusLineContributionItem) {
				subSlm.setVisible(true);
				String oldStr = ((StatusLineContributionItem) contrItem)
						.getText().trim();
				if (oldStr.equals("") || oldStr.indexOf(ITEMS_SELECTED) > 0) { //$NON-NLS-1$
					int size = ((IStructuredSelection) selection).size();
					String newStr = size + ITEMS_SELECTED;
					slm.setMessage(newStr
							+ StringUtils.defaultString(getSelectionSuffixMessage()));
					return;
				}
			}
		}
	}

	private final String getSelectionSuffixMessage() {
		if (getTopToolBarContributor() != null) {
			try {
				return getTopToolBarContributor().getSelectionSuffixMessage();
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
		return "";
	}

	protected TreeListener getMultiContentOutlineTreeListener() {
		return null;
	}

	protected final void configurePaletteViewer() {
		FigureCanvas figureCanvas = (FigureCanvas) getPaletteViewer()
				.getControl();
		figureCanvas.setVerticalScrollBarVisibility(FigureCanvas.NEVER);
	}

	protected int getInitialPaletteColumns() {
		return -1;
	}

	protected final int getInitialPaletteSize() {
		return 20 * Math.max(getInitialPaletteColumns(), 3) + 2;
	}

	public final IMFElement getGraphEditorInputElement() {
		return graphEditorInputElement;
	}

	public final IMFElement getGraphEditorElement() {
		return graphEditorElement;
	}

	/**
	 * The graph's and the outline's refresh strategies: an IMFEditorRefreshStrategy and an
	 * IMFOutlineRefreshStrategy.
	 */
	protected abstract IMFRefreshStrategy getOutlineRefreshStrategy();

	protected abstract String getModelId();

	public abstract IMFTitlePresentation getTitlePresentation();

	protected abstract IMFRefreshStrategy getRefreshStrategy();

	protected abstract IMFGotoMarkerHandler getGotoMarkerHandler();

	public abstract IMFSelectionHandler getSelectionHandler();

	protected abstract Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs();

	protected abstract Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs();

	public abstract Map<Class<? extends IMFElement>, IMFTreeNodeConfig> getTreeNodeConfigs();

	protected abstract void fillPalette(PaletteRoot paletteRoot);

	public abstract List<MFContextMenuActionInfo> createSelectionActions();

	protected abstract IMFContextMenuContributor createContextMenuContributor(
			@Nonnull IWorkbenchPart graphEditor);

	public final ITopToolBarContributor getTopToolBarContributor() {
		try {
			if (!topToolBarContributorInitialized) {
				topToolBarContributor = createTopToolBarContributor();
			}
		} finally {
			topToolBarContributorInitialized = true;
		}
		return topToolBarContributor;
	}

	protected ITopToolBarContributor createTopToolBarContributor() {
		return null;
	}

	protected final PaletteContainer createControlGroup(PaletteRoot paletteRoot) {
		PaletteContainer toolbar = //
			new MFPaletteToolbar("Control");
		for (ToolEntry toolEntry : createControlToolEntries(paletteRoot)) {
			toolbar.add(toolEntry);
		}
		return toolbar;
	}

	public static final List<ToolEntry> createControlToolEntries(PaletteRoot paletteRoot) {
		List<ToolEntry> entries = Lists.newArrayList();

		entries.add(paletteRoot.getDefaultEntry());
		entries.add(new MFMarqueeToolEntry());
		entries.add(new MFPanningToolEntry());

		return entries;
	}

	protected final PaletteContainer createZoomGroup() {
		PaletteContainer toolbar = //
			new MFPaletteToolbar("Zoom");
		for (ToolEntry toolEntry : createZoomToolEntries()) {
			toolbar.add(toolEntry);
		}
		return toolbar;
	}

	public static final List<ToolEntry> createZoomToolEntries() {
		List<ToolEntry> entries = new ArrayList<ToolEntry>();

		entries.add(new ZoomInToolEntry());
		entries.add(new ZoomOutToolEntry());
		entries.add(new ZoomToRectangleToolEntry());
		entries.add(new FitInWindowToolEntry());
		entries.add(new NoZoomToolEntry());
		entries.add(new CenterInWindowToolEntry());

		return entries;
	}

	protected final PaletteContainer createInsertSpaceGroup() {
		PaletteContainer toolbar = //
			new MFPaletteToolbar("Insert Space");
		for (ToolEntry toolEntry : createInsertSpaceToolEntries()) {
			toolbar.add(toolEntry);
		}
		return toolbar;
	}

	public static final List<ToolEntry> createInsertSpaceToolEntries() {
		List<ToolEntry> entries = new ArrayList<ToolEntry>();

		entries.add(new InsertSpaceToolEntry(InsertSpaceToolEntry.Type.HORIZONTAL));
		entries.add(new InsertSpaceToolEntry(InsertSpaceToolEntry.Type.VERTICAL));

		return entries;
	}

	protected final KeyHandler getCommonKeyHandler() {
		if (keyHandler == null) {
			keyHandler = new KeyHandler();
			keyHandler.put(KeyStroke.getPressed(SWT.DEL, SWT.DEL, 0),
					getActionRegistry().getAction(
							ActionFactory.DELETE.getId()));
			keyHandler.put(
					KeyStroke.getPressed(SWT.F2, 0),
					getActionRegistry().getAction(GEFActionConstants.DIRECT_EDIT));
		}
		return keyHandler;
	}

	protected final PaletteRoot getPaletteRoot() {
		if (paletteRoot == null) {

			paletteRoot = createPaletteRoot();
			if (getMultiEditor().isReadOnlyEditor()) {
				fillReadOnlyPalette(paletteRoot);
			} else {
				fillPalette(paletteRoot);
			}
		}
		return paletteRoot;
	}

	protected abstract void fillReadOnlyPalette(PaletteRoot paletteRoot);

	protected final void setDynamicPaletteHandler(
			List<PaletteContainer> paletteContainers,
			IMFDynamicPaletteHandler handler) {
		for (String categoryKey : handler.getCategoryKeys()) {
			List<ToolEntryGroup> groups = handler
					.getCategoryToolEntryGroups(categoryKey);
			if (groups == null || groups.isEmpty()) {
				continue;
			}
			String categoryName = handler.getCategoryLabel(categoryKey);
			FloatingPaletteToolbar toolbar = null;
			int groupCnt = 0;
			for (ToolEntryGroup group : groups) {
				if (group == null || group.entries == null
						|| group.entries.isEmpty()) {
					continue;
				}
				if (toolbar == null) {
					toolbar = new FloatingPaletteToolbar(categoryName);
				}
				String groupId = categoryName + '$' + (groupCnt++);

				for (ToolEntry entry : group.entries) {
					entry.setToolProperty(
							"$_TOOL_ENTRIES_GROUP_PROPERTY_$",
							groupId);
					entry.setToolProperty(
							"$_TOOL_ENTRIES_GROUP_FAMILY_$",
							categoryName);
					entry.setToolProperty(
							"$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$",
							Boolean.TRUE);
					toolbar.add(entry);
				}
			}
			if (toolbar != null) {
				paletteContainers.add(toolbar);
			}
		}

		List<DynamicExtraCategoryInfo> infoList = handler
				.getExtraCategories(this);
		if (infoList == null) {
			return;
		}
		for (DynamicExtraCategoryInfo info : infoList) {
			ToolEntry entry = info != null ? info.createEntry() : null;
			if (entry == null) {
				continue;
			}
			PaletteContainer drawer = new MFPaletteToolbar(info.name);
			drawer.add(entry);
			paletteContainers.add(drawer);
		}
	}

	protected final void initializeGraphicalViewer() {
		getGraphicalViewer().setContents(getGraphEditorInputElement());
		if (oldGraphEditorInputElementPath==null ||
				getGraphEditorInputElement()==null) {
			return;
		}
		String graphEditorInputElementPath = //
				getGraphEditorInputElement().getXPath();
		boolean differentInputElement = !graphEditorInputElementPath.//
				equals(oldGraphEditorInputElementPath);
		try {
			if (clientAreaGraphInfoMapInitDone
					&& Boolean
							.TRUE.equals(getSelectionHandler()
									.requiresGraphPanel(
											this, 
											new StructuredSelection(
													graphEditorInputElementPath)))) {
				ClientAreaGraphInfo clientAreaGraphInfo = //
						clientAreaGraphInfoMap//
								.get(graphEditorInputElementPath);
				boolean needNewOne = clientAreaGraphInfo == null	&& differentInputElement;
				if (needNewOne) {
					clientAreaGraphInfo = ClientAreaGraphInfo.createNoZoomGraphInfo();
				}
				if (clientAreaGraphInfo != null) {
					getGraphicalViewer().reveal(clientAreaGraphInfo);
				}
				if (needNewOne) {
					updateCurrentClientAreaGraphInfoCache();
				}
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}

		try {
			if (differentInputElement) {
				TreeViewer treeViewer = (TreeViewer) outlinePage
						.getAdapter(EditPartViewer.class);
				Map<Object, EditPart> editPartRegistry = EditParts.getEditPartRegistry(treeViewer);
				DefaultTreeNodeEditPart editPart = //
					(DefaultTreeNodeEditPart)editPartRegistry.get(//
								getGraphEditorInputElement());
				if(editPart!=null) {
					editPart.refresh();
					editPart.toggleExpand(true, false);
				}
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		
	}

	@Override
	public final void doSave(IProgressMonitor monitor) {
	}

	public final void doSaveAs() {
	}

	final void gotoMarker(final Set<IMFElement> elems,
			String propertyTabId, ClientAreaGraphInfo clientAreaGraphInfo,
			MFNavigationMarkerModel.ExtraInfo extraInfo) {

		MFScrollingGraphicalViewer graphicalViewer = getGraphicalViewer();

		Map<Object, GraphicalEditPart> editPartRegistry = //
				EditParts.getEditPartRegistry(graphicalViewer);
		List<EditPart> editParts = new ArrayList<EditPart>(elems.size());
		for (IMFElement elem : elems) {
			GraphicalEditPart editPart = editPartRegistry.get(elem);
			if (editPart != null) {
				editParts.add(editPart);
			}
		}

		EditPartViewer outlineViewer;
		if (editParts.isEmpty() || editParts.size() != elems.size()) {
			GraphicalEditPart ancestorEditPartToReveal = null;
			for (IMFElement elem : elems) {
				IMFElement ancestor = elem.getParentElement();
				for (; ancestor != null; ancestor = ancestor.getParentElement()) {
					GraphicalEditPart editPart = editPartRegistry.get(ancestor);
					if (editPart != null) {
						ancestorEditPartToReveal = editPart;
						break;
					}
				}
				if (ancestorEditPartToReveal != null) {
					break;
				}
			}

			if (ancestorEditPartToReveal != null && //
					ancestorEditPartToReveal != graphicalViewer.getContents()) {
				graphicalViewer.revealCentering(ancestorEditPartToReveal);
			}

			outlineViewer = outlinePage.getViewer();
			Map<Object, EditPart> outlineEditPartRegistry = //
					EditParts.getEditPartRegistry(outlineViewer);
			editParts = new ArrayList<EditPart>(elems.size());
			for (IMFElement elem : elems) {
				EditPart editPart = outlineEditPartRegistry.get(elem);
				if (editPart != null) {
					editParts.add(editPart);
				}
			}
			if (!editParts.isEmpty()) {

				if (outlinePage.getControl() != null
						&& !outlinePage.getControl().isDisposed()) {
					MFSelectionValidatorManager.getDefault()
							.executePreservingHistory(new Runnable() {
								@Override
								public void run() {
									try {
										Workbenches.getActivePage().showView(
												IPageLayout.ID_OUTLINE);
									} catch (PartInitException e) {
									}
								}
							});
					outlinePage.setFocus();
				}

				outlineViewer.setSelection(new StructuredSelection(editParts));
				outlineViewer.reveal(editParts.get(0));
				SelectionHelper.selectPropertyTab(propertyTabId);

				if (clientAreaGraphInfo != null) {
					getGraphicalViewer().reveal(clientAreaGraphInfo);
				}
			} else if (getGotoMarkerHandler() != null) {
				getGotoMarkerHandler().gotoMarker(this, elems, propertyTabId);
			}
		} else {
			graphicalViewer.setSelection(new StructuredSelection(editParts));
			if ((elems.size() != 1 || graphEditorInputElement != elems
					.iterator().next())) {
				graphicalViewer.reveal(editParts.get(0));
			}
			SelectionHelper.selectPropertyTab(propertyTabId);
		}

		if (extraInfo == null) {
			return;
		}

		getSelectionHandler().applyNavigationExtraInfo(this, extraInfo);
	}

	public final boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public final void selectionChanged(IWorkbenchPart part, ISelection selection) {
		IWorkbenchPage activePage = getSite().getWorkbenchWindow()
				.getActivePage();
		if (activePage == null) {
			return;
		}

		IEditorPart activeEditor = activePage.getActiveEditor();
		if (activeEditor instanceof MultiPageEditorPart) {
			IEditorPart activeInternalEditor = activeEditor.getAdapter(IEditorPart.class);
			if (this.equals(activeInternalEditor)) {
				updateActions(getSelectionActions());
			}
		} else {
			super.selectionChanged(part, selection);
		}

		notifySelectionChanged(selection);
	}

	public final boolean isShowingGraphPanel() {
		return fShowingGraphPanel;
	}

	private void notifySelectionChanged(ISelection selection) {
		updateSelectedItemsCounterStatus(selection);

		if (multiEditor.getActiveGraphEditor() == this) {
			MFSelectionValidatorManager.getDefault()
					.updateNavigationHistory(getMultiEditor(), selection);
		}

		long time = System.currentTimeMillis();
		try {
			if (behaviourCardsHelper != null && behaviourCardsHelper.getCards() != null) {

				Boolean requiresGraphPanel = getSelectionHandler().requiresGraphPanel(
						this, selection);
				if (Boolean.TRUE.equals(requiresGraphPanel)) {
					behaviourCardsHelper.turnCard(1);
				} else if (Boolean.FALSE.equals(requiresGraphPanel)) {
					behaviourCardsHelper.turnCard(0);

				}
			}

			getSelectionHandler().notifySelectionChanged(this, selection);
		} finally {
			if (MFDebugHelper.ENABLED && "".equals("2")) {
				long deltaT = System.currentTimeMillis() - time;
				if (deltaT > 2) {
					System.out.println(""+ new Exception().getStackTrace()[0].toString() + //$NON-NLS-1$
							" '" + //$NON-NLS-1$
							"Reveal all highlights" + //$NON-NLS-1$
							"' deltaT:" + deltaT);//$NON-NLS-1$
				}
			}
		}
	}

	@Override
	public final void elementChanged(MFElementChangedEvent event) {
		if (isDisposed()) {
			return;
		}
		if (!event.isRootAffected(getRootModelElement())) {
			return;
		}

		Map<Object, GraphicalEditPart> editPartRegistry = //
				EditParts.getEditPartRegistry(getGraphicalViewer());
		MFGraphRefreshHandler refreshHandler = new MFGraphRefreshHandler(
				editPartRegistry, this);
		IMFEditorRefreshStrategy refreshStrategy = (IMFEditorRefreshStrategy) getRefreshStrategy();
		if (refreshStrategy != null) {

			if (!event.getDeltasByAttributeName("gr:showGraphWarningsLayer").isEmpty()) { //$NON-NLS-1$
				getMultiEditor().refreshWarningsLayersVisibility();
			}

			getMultiEditor().refreshCustomBookmarkLayersVisibility(//
					refreshStrategy, getGraphEditorElement(), event);

			refreshHandler.graphEditor.refreshSelectionHandler(event);
			refreshStrategy.refresh(event, refreshHandler);

			if (refreshStrategy instanceof IMFEditorRefreshStrategy) {
				refreshStrategy.refreshGraphComment(event,
						refreshHandler);
			}
		}
		doRefreshEditParts(refreshHandler.getElementsToRefresh(), editPartRegistry,
				refreshHandler.getDebug(), false);
	}
	
	public final void refreshEditPartsAndRoute(Set<? extends IMFElement> refreshSet,
			Map<Object, GraphicalEditPart> editPartRegistry) {
		doRefreshEditParts(refreshSet, editPartRegistry, null, true);
	}

	public final void doRefreshEditParts(Set<? extends IMFElement> refreshSet,
			Map<Object, GraphicalEditPart> editPartRegistry, IDebug refreshDebug, boolean routeAlways) {
		if (refreshSet == null || refreshSet.isEmpty()) {
			return;
		}
		boolean anyRefreshed = false;
		for (IMFElement elemToRefresh : refreshSet) {
			GraphicalEditPart editPart = editPartRegistry.get(elemToRefresh);
			if (editPart == null) {
				continue;
			}
			editPart.refresh();
			try {
				if (refreshDebug != null && refreshDebug.isEnabled()) {
					refreshDebug.debug(this.getClass().getName() + " refreshed "
							+ MFDebug.getDebugString(elemToRefresh));
				}
			} catch (Exception exception) {
				Logs.logError(exception, null);
			}
			anyRefreshed = true;
		}
		if (anyRefreshed) {
			if (routeAlways) {
				callRouteAll(true);				
			} else {
				fRoutingDelegated = true;
				getGraphicalViewer().checkHighlights();
			}
			
		}
	}
	
	private final void callRouteAll(boolean withValidating) {
		routeAll(withValidating);
		try {
			if (MFDebug.MF_GRAPH_REFRESH_HANDLER.isEnabled()) {
				MFDebug.MF_GRAPH_REFRESH_HANDLER.debug(getClass().getName()
						+ " route all!");
			}
		} catch (Exception exception) {
			Logs.logError(exception, null);
		}
		getGraphicalViewer().checkHighlights();
	}

	@Override
	public final void dispose() {
		Preconditions.checkState(!disposed);

		try {
			getCommandStack().removeCommandStackEventListener(//
							fCommandStackEventListener);
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			IMFEditorRefreshStrategy refreshStrategy = (IMFEditorRefreshStrategy) getRefreshStrategy();
			if (refreshStrategy != null) {
				refreshStrategy.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (sitePagePostSelectionListener != null) {
				sitePagePostSelectionListener.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (zoomToolBarComboBoxContributor != null) {
				zoomToolBarComboBoxContributor.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (getTopToolBarContributor() != null) {
				getTopToolBarContributor().dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (leftToolBarCardsHelper != null) {
				leftToolBarCardsHelper.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (behaviourCardsHelper != null) {
				behaviourCardsHelper.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (paletteCardsByInputElementType != null) {
				this.paletteCardsByInputElementType.clear();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (this.breadcrumb != null) {
				this.breadcrumb.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			getEditDomain().removeViewer(getGraphicalViewer());
			getGraphicalViewer().dispose();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			graphEditorModelListener.clear();
			MFRegistry.getOperationManager(getModelId())
					.removeElementChangedListener(this);
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			((MFPaletteViewer) getPaletteViewer()).dispose();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			outlinePage.dispose();
			outlinePage = null;
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			graphTreeViewer.dispose();
			graphTreeViewer = null;
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			
			IMFSelectionHandler selectionHandler = getSelectionHandler();
			if (selectionHandler != null) {
				selectionHandler.dispose(this);
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			if (getAlphaFigureManager() != null) {
				getAlphaFigureManager().dispose();
				setAlphaFigureManager(null);
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}

		this.graphEditorInputElement = null;
		this.graphEditorElement = null;
		this.oldGraphEditorInputElementPath = null;
		setMultiEditor(null);

		super.dispose();
		this.disposed = true;
	}

	public final boolean isDisposed() {
		return this.disposed;
	}

	@SuppressWarnings("rawtypes")
	@Override
	@Deprecated
	public final Object getAdapter(Class type) {
		if (type == MFGraphEditor.class) {
			return this;
		}
		if (type == PaletteViewer.class) {
			return getPaletteViewer();
		}
		if (type == PaletteRoot.class) {
			return getPaletteRoot();
		}
		if (type == EditDomain.class) {
			return getEditDomain();
		}

		if (type == ZoomManager.class) {
			return ((ScalableFreeformRootEditPart) getGraphicalViewer()
					.getRootEditPart()).getZoomManager();
		}
		if (type == IContentOutlinePage.class) {
			return getOutlinePage();
		}

		if (type == SelectionSynchronizer.class) {
			return getSelectionSynchronizer();
		} 
		if (type == EditPartViewer.class) {
			return getGraphicalViewer();
		}
		if (type == MFMultiEditor.class) {
			return getMultiEditor();
		}

		if (type == ClipboardManager.class) {
			return getMultiEditor() != null ? getMultiEditor()
					.getAdapter(type) : null;
		}
		
		if (type == MFGraphTreeViewer.class) {
			return graphTreeViewer;
		}

		return super.getAdapter(type);
	}

	@Override
	public final PaletteViewer getPaletteViewer() {
		return super.getPaletteViewer();
	}
	
	@Override
	public final CommandStack getCommandStack() {
		return super.getCommandStack();
	}

	public final MFMultiEditor getMultiEditor() {
		return multiEditor;
	}

	public final IMFRootElement getRootModelElement() {
		return getMultiEditor() != null ? getMultiEditor().getInputModel()
				: null;
	}

	public final void routeAll(boolean withValidating) {
		getSelectionHandler().routeAll(this);
		FigureHelper.routeAll(getGraphicalViewer(), withValidating);
	}

	public final IMFElement computeNewGraphEditorInputElement(IMFElement element) {
		if (!isEnabledChangeInput()) {
			return null;
		}
		IMFElement graphModel = getGraphEditorInputElement();
		return getSelectionHandler()
				.computeNewGraphEditorInputElement(element, graphModel,
						getRootModelElement());
	}

	public final Set<IMFElement> computeAvailableGraphEditorRoots() {
		return getSelectionHandler().computeAvailableGraphEditorRoots(
				getGraphEditorElement());
	}

	/**
	 * @deprecated to be replaced with {@link #getGraphicalViewer()}
	 * @return the graphical viewer
	 */
	@Deprecated
	public final MFScrollingGraphicalViewer getMFScrollingGraphicalViewer() {
		return getGraphicalViewer();
	}

	public final IMFFigureBuilderContext getFigureBuilderContext() {
		return builderContext;
	}

	public final IModelChildrenBuilderContext getEditPartChildrenBuilderContext() {
		return builderContext;
	}

	final boolean canBeClosed() {
		return getSelectionHandler().canBeClosed();
	}

	final void notifyClosed() {
		getSelectionHandler().notifyGraphEditorClosed(this);
	}

	static abstract class BuilderContext implements IMFFigureBuilderContext,
			IModelChildrenBuilderContext {
		private final MFGraphEditor graphEditor;
		private IMFElement model;

		public BuilderContext(MFGraphEditor graphEditor) {
			this.graphEditor = Preconditions.checkNotNull(graphEditor);
		}

		@Override
		public final MFGraphEditor getGraphEditor() {
			return this.graphEditor;
		}

		final void setModel(IMFElement model) {
			this.model = model;
		}

		@Override
		public final IMFElement getModel() {
			return this.model;
		}
	}

	public interface MFGraphEditorModelListener {
		void modelChanging(MFGraphEditor graphEditor,
				IMFElement currentGraphEditorInputElement);

		void modelChanged(MFGraphEditor graphEditor,
				IMFElement oldGraphEditorInputElement,
				IMFElement newGraphEditorInputElement);
	}

	public final void addGraphEditorModelListener(MFGraphEditorModelListener listener) {
		if (graphEditorModelListener == null || listener == null) {
			return;
		}
		if (graphEditorModelListener.contains(listener)) {
			return;
		}
		graphEditorModelListener.add(listener);
	}

	public final void removeGraphEditorModelListener(MFGraphEditorModelListener listener) {
		if (graphEditorModelListener == null || listener == null) {
			return;
		}
		if (!graphEditorModelListener.contains(listener)) {
			return;
		}
		graphEditorModelListener.remove(listener);
	}

	private final void notifyGraphEditorModelChanged(
			IMFElement oldGraphEditorInputElement,
			IMFElement newGraphEditorInputElement) {
		for (MFGraphEditorModelListener listener : new ArrayList<MFGraphEditorModelListener>(
				graphEditorModelListener)) {
			try {
				listener.modelChanged(this, oldGraphEditorInputElement,
						newGraphEditorInputElement);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	}

	private final void notifyGraphEditorModelChanging(
			IMFElement currentGraphEditorInputElement) {
		for (MFGraphEditorModelListener listener : new ArrayList<MFGraphEditorModelListener>(
				graphEditorModelListener)) {
			try {
				listener.modelChanging(this, currentGraphEditorInputElement);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	}

	public final ConnectionCreationToolEntry getConnectionCreationToolEntry(
			String label) {
		for (Object obj : paletteRoot.getChildren()) {
			if (!(obj instanceof PaletteContainer)) {
				continue;
			}
			PaletteContainer paletteContainer = (PaletteContainer) obj;
			for (Object c : paletteContainer.getChildren()) {
				if (!(c instanceof ConnectionCreationToolEntry)) {
					continue;
				}
				ConnectionCreationToolEntry entry = (ConnectionCreationToolEntry) c;
				if (label.equals(entry.getLabel())) {
					return entry;
				}
			}
		}
		ButtonsDataMap buttonsDataMap = getActivateButtonsDataMap();
		if (buttonsDataMap == null) {
			return null;
		}
		
		ConnectionCreationToolEntry connectionCreationToolEntry = //
				buttonsDataMap.connectionCreationToolEntryWithGraphButtonByLabel.get(label);
		if (connectionCreationToolEntry == null) {
			connectionCreationToolEntry = topToolBarButtonsDataMap.connectionCreationToolEntryWithGraphButtonByLabel.get(label);
		}

		return connectionCreationToolEntry;
	}

	public final PieMenuConfigurationProvider getPieMenuConfigurationProvider() {
		if(pieMenuConfigurationProvider==null) {
			pieMenuConfigurationProvider = createPieMenuConfigurationProvider();
		}
		return pieMenuConfigurationProvider;
	}	

	/**
	 * By default the selection handler gives the pie menu configuration.
	 */
	protected PieMenuConfigurationProvider createPieMenuConfigurationProvider() {
		return getSelectionHandler().createPieMenuConfigurationProvider();
	}

	public static final void logPaintException(Throwable throwable) {
		Logs.logWarning(throwable, MFUIPlugin.getDefault().getBundle());
	}

	public final boolean performPreDeleteAction(List<?> selectedObjects) {
		IMFSelectionHandler seletionHandler = getSelectionHandler();
		if(seletionHandler instanceof DefaultGraphEditorSelectionHandler) {
			return ((DefaultGraphEditorSelectionHandler)seletionHandler).performPreDeleteAction(
					selectedObjects);
		}
		return false;
	}
	
	public boolean canPerformPreDeleteAction(List<?> selectedObjects) {
		IMFSelectionHandler seletionHandler = getSelectionHandler();
		if(seletionHandler instanceof DefaultGraphEditorSelectionHandler) {
			return ((DefaultGraphEditorSelectionHandler)seletionHandler).canPerformPreDeleteAction(
					selectedObjects);
		}
		return false;
	}

	public final boolean performPostDeleteAction(List<?> selectedObjects) {
		IMFSelectionHandler seletionHandler = getSelectionHandler();
		if(seletionHandler instanceof DefaultGraphEditorSelectionHandler) {
			return ((DefaultGraphEditorSelectionHandler)seletionHandler).performPostDeleteAction(
					selectedObjects, this);
		}
		return false;
	}

	public final IMFEditingState getEditingState() {
		return editingState;
	}

	public final void setEditingState(IMFEditingState newEditingState) {
		IMFEditingState oldEditingState = getEditingState();
		if (oldEditingState==newEditingState) {
			return;
		}
		this.editingState = newEditingState;
		this.notifyEditingStateChanged(oldEditingState, getEditingState());
	}
	
	public final void restoreDefaultEditingState() {
		setEditingState(IMFEditingState.DEFAULT);
	}
	
	public final void addEditingStateListener(IMFEditingStateListener listener) {
		if (editingStateListeners==null || listener==null) {
			return;
		}
		if (editingStateListeners.contains(listener)) {
			return;
		}
		this.editingStateListeners.add(listener);
	}

	public final void removeEditingStateListener(IMFEditingStateListener listener) {
		if (editingStateListeners==null || listener==null) {
			return;
		}
		if (!editingStateListeners.contains(listener)) {
			return;
		}
		this.editingStateListeners.remove(listener);
	}
	
	protected final void notifyEditingStateChanged(IMFEditingState oldEditingState, 
			IMFEditingState newEditingState) {
		for (IMFEditingStateListener listener : new ArrayList<IMFEditingStateListener>(editingStateListeners)) {
			try {
				listener.editingStateChanged(oldEditingState, newEditingState);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	}

	public final ICustomAlignmentButtonContributor getCustomAlignmentButtonContributor() {
		if(customAlignmentButtonContributor==null) {
			customAlignmentButtonContributor = createCustomAlignmentButtonContributor();
		}		
		return customAlignmentButtonContributor;
	}

	protected ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
		return null;
	}
	    
	@Override
	public final ActionRegistry getActionRegistry() {
		return super.getActionRegistry();
	}

	@Override
	public final MFEditDomain getEditDomain() {
		return (MFEditDomain) super.getEditDomain();
	}

	@Override
	protected final void setEditDomain(DefaultEditDomain editDomain) {
		Preconditions.checkArgument(editDomain == null || editDomain instanceof MFEditDomain);
		super.setEditDomain(editDomain);
	}

	static final class ButtonsDataMap {
		private final Map<ToolEntry, GraphToolBarToolEntryButton> toolEntry2graphButtonMap = //
				new HashMap<ToolEntry, GraphToolBarToolEntryButton>();
		private final Map<String, ConnectionCreationToolEntry> connectionCreationToolEntryWithGraphButtonByLabel = //
				new HashMap<String, ConnectionCreationToolEntry>();

		public ButtonsDataMap(Composite ownerComposite) {
			ownerComposite.setData(ButtonsDataMap.class.getName(), this);
			ownerComposite.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					dispose();
				}
			});
		}

		final void dispose() {
			for (GraphToolBarToolEntryButton btn : toolEntry2graphButtonMap
					.values()) {
				if (!btn.isDisposed()) {
					btn.dispose();
				}
			}
			toolEntry2graphButtonMap.clear();
			connectionCreationToolEntryWithGraphButtonByLabel.clear();
		}

		private static final ButtonsDataMap getButtonsDataMap(Composite card) {
			if (card == null) {
				return null;
			}
			ButtonsDataMap buttonsDataMap = (ButtonsDataMap) card
					.getData(ButtonsDataMap.class.getName());
			if (buttonsDataMap == null) {
				Logs.logError("Active " + //$NON-NLS-1$
						ButtonsDataMap.class.getSimpleName() + " not found", //$NON-NLS-1$
						MFUIPlugin.getDefault().getBundle());
			}
			return buttonsDataMap;
		}
	}

	private ButtonsDataMap getActivateButtonsDataMap() {
		if (this.leftToolBarCardsHelper == null) {
			return null;
		}
		Composite activeCard = this.leftToolBarCardsHelper.getActiveCard();
		return ButtonsDataMap.getButtonsDataMap(activeCard);
	}


	public final void refreshSelectionHandler(MFElementChangedEvent event) {
		getSelectionHandler().refresh(this, event);
	}

	public final IContentOutlinePage getOutlinePage() {
		return getSelectionHandler().getOutline(
				MFGraphEditor.this, 
				outlinePage);
	}

	final void setExtraChildrenProvider(IExtraChildrenProvider provider) {
		fExtraChildrenProvider = provider;
	}

	final IExtraChildrenProvider getExtraChildrenProvider() {
		return fExtraChildrenProvider;
	}
}
