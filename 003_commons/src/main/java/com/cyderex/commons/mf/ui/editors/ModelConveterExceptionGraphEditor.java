/*
 * Provides a graph editor base that fixes nearly every configuration hook to a minimal setup. It
 * has one root node type drawn as a RootFigure, empty palettes, no connections, no marker
 * navigation, an empty refresh strategy and an empty context menu. The only input that varies is
 * the subclass's IModelConverterExceptionHandler, created on first need, which supplies the model
 * id and the selection handler. The model id picks the MFRegistry model factory that supplies the
 * root type class and the public root types. The handler, root class, title presentation,
 * selection handler and node maps are each built on first call and cached in fields, so later
 * calls return the same object.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.figures.RootFigure;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;

public abstract class ModelConveterExceptionGraphEditor extends MFGraphEditor {

	/**
	 * Shared by every instance: it labels any element with the fixed text "Project" and no image,
	 * whatever element or resource is passed, and the title presentation delegates to it as well.
	 */
	private static final IMFTreeNodePresentation TREE_NODE_PRESENTATION = new AbstractTreeNodePresentation() {
		@Override
		public String getText(IMFElement modelElem) {
			return "Project";
		}

		@Override
		public String getText(IMFElement modelElem, IResource resource) {
			return getText(modelElem);
		}

		@Override
		public Image getImage(IMFElement modelElem) {
			return null;
		}
	};
	/**
	 * Its refresh method is empty, so element change events never update the outline through this
	 * strategy.
	 */
	private static final AbstractOutlineRefreshStrategy OUTLINE_REFRESH_STRATEGY = new AbstractOutlineRefreshStrategy() {
		@Override
		protected void refreshOutline(MFElementChangedEvent event,
				MFRefreshHandler<Object, EditPart> handler) {
		}
	};
	/**
	 * Null until getModelConverterExceptionHandler first runs, so read it only through that
	 * method.
	 */
	private IModelConverterExceptionHandler fModelConverterExceptionHandler;
	private Class<? extends IMFRootElement> rootTypeClass;
	private Map<Class<? extends IMFElement>, IMFTreeNodeConfig> treeNodeMap;
	private Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeMap;
	private IMFTitlePresentation titlePresentation;
	private IMFSelectionHandler selectionHandler;

	/**
	 * Creates the handler on first call and caches it; if the subclass returns null, checkNotNull
	 * throws NullPointerException, and because the field was just set to null the next call tries
	 * creation again.
	 */
	private IModelConverterExceptionHandler getModelConverterExceptionHandler() {
		if (fModelConverterExceptionHandler == null) {
			fModelConverterExceptionHandler = createModelConverterExceptionHandler();
			Preconditions.checkNotNull(fModelConverterExceptionHandler);
		}
		return fModelConverterExceptionHandler;
	}

	/**
	 * Must return a non-null handler; after the first successful call its result is reused for the
	 * model id and the selection handler.
	 */
	protected abstract IModelConverterExceptionHandler createModelConverterExceptionHandler();

	@Override
	protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
		return null;
	}

	@Override
	public final IMFEditorRefreshStrategy getRefreshStrategy() {
		return IMFEditorRefreshStrategy.EMPTY;
	}

	@Override
	protected final int getInitialPaletteColumns() {
		// The palette starts with three columns.
		return 3;
	}

	@Override
	protected final boolean enableSnapToHelper() {
		return true;
	}

	@Override
	protected final boolean isEnableTopToolBarShadow() {
		return false;
	}

	@Override
	protected final boolean isEnableAlignmentMenu() {
		return false;
	}

	@Override
	protected final String getAerialViewLayer() {
		return "Primary Layer";
	}

	@Override
	protected final void setPaletteViewer(PaletteViewer paletteViewer) {
		super.setPaletteViewer(paletteViewer);
		// Preferences are looked up by model id, so setting the viewer may be what first creates
		// the handler.
		paletteViewer.setPaletteViewerPreferences(MFUIRegistry
				.getPaletteViewerPreferences(getModelId()));
	}

	@Override
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		// The read-only and editable toolbars are built the same way: control entries for the
		// inherited paletteRoot, then zoom entries. Any Throwable is logged and null is returned
		// instead of a list.
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			return entries;
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	@Override
	protected final List<ToolEntry> getTopToolBarEntries() {
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			return entries;
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	@Override
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		// Returns a new empty list on each call, so the left toolbar gets no containers.
		return Lists.newArrayList();
	}

	@Override
	protected final void fillReadOnlyPalette(PaletteRoot palette) {
	}

	@Override
	protected final void fillPalette(PaletteRoot palette) {
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected final MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		// Behaves like the base factory, except that every root gets the fixed comment XPath
		// "Comment".
		return new MFGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs,
				connConfigs) {
			@Override
			protected String getCommentXPath(IMFRootElement root) {
				return "Comment";
			}
		};
	}

	@Override
	protected final String getModelId() {
		// Not cached here; each call asks the handler again, creating it on the first call.
		return getModelConverterExceptionHandler().getModelId();
	}

	/**
	 * Looked up once from the model factory for the current model id; if the factory reports no
	 * root class, checkNotNull throws and the lookup is retried on the next call.
	 */
	private final Class<? extends IMFRootElement> getRootTypeClass() {
		if (rootTypeClass == null) {
			rootTypeClass = MFRegistry.getModelFactory(getModelId())
					.getRootTypeClass();
			Preconditions.checkNotNull(rootTypeClass);
		}
		return rootTypeClass;
	}

	@Override
	protected final Set<Class<? extends IMFElement>> getRootPublicTypes() {
		// The factory's types are copied into a new HashSet on each call, so callers can change
		// the result without touching the factory's set.
		Set<Class<? extends IMFElement>> set = Sets.newHashSet();
		set.addAll(MFRegistry.getModelFactory(getModelId())
				.getRootPublicTypes());
		return set;
	}

	@Override
	public final IMFTitlePresentation getTitlePresentation() {
		// Built once and delegates to TREE_NODE_PRESENTATION, so the title text is always
		// "Project" and the image is null.
		if (titlePresentation == null) {
			titlePresentation = new IMFTitlePresentation() {
				@Override
				public String getText(IMFElement modelElem) {
					return TREE_NODE_PRESENTATION.getText(modelElem);
				}

				@Override
				public Image getImage(IMFElement modelElem) {
					return TREE_NODE_PRESENTATION.getImage(modelElem);
				}
			};
			Preconditions.checkNotNull(titlePresentation);
		}
		return titlePresentation;
	}

	@Override
	public final IMFSelectionHandler getSelectionHandler() {
		// Created by the handler on first call and cached; a null result throws
		// NullPointerException and leaves the field null, so the next call asks again.
		if (selectionHandler == null) {
			selectionHandler = getModelConverterExceptionHandler()
					.createSelectionHandler();
			Preconditions.checkNotNull(selectionHandler);
		}
		return selectionHandler;
	}

	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		// The map holds exactly one entry: the root type class maps to a config with the default
		// layout policy, a node policy without borders and a RootFigure.
		if (graphNodeMap == null) {
			graphNodeMap = Maps.newHashMap();
			graphNodeMap
					.put(getRootTypeClass(),
							new AbstractMFGraphNodeConfig(
									new DefaultGraphNodePresentation("", "")) {
								
								@Override
								public MFLayoutEditPolicy createLayoutEditPolicy() {
									return new DefaultLayoutEditPolicy();
								}
								
								
								@Override
								public EditPolicy createGraphicalNodeEditPolicy() {
									return new DefaultGraphicalNodeEditPolicy() {
										
										@Override
										public IMFBorder createHighlightBorder(
												GraphicalEditPart grEditPart,
												double zoom) {
											// Returns null instead of a highlight border, and the
											// selection border below does the same.
											return null;
										}
										
										@Override
										public IMFBorder createSelectionBorder(
												GraphicalEditPart grEditPart,
												double zoom) {
											return null;
										}
									};
								}

								@Override
								public IMFFigure createFigure(
										IMFFigureBuilderContext context) {
									return new RootFigure();
								}
							});
			Preconditions.checkNotNull(graphNodeMap);
		}
		return graphNodeMap;
	}

	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		// No connection types are configured, so the factory receives an empty map.
		return Collections.emptyMap();
	}

	@Override
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> getTreeNodeConfigs() {
		// Holds a single entry keyed by the root type class, built on first call.
		if (treeNodeMap == null) {
			treeNodeMap = Maps.newHashMap();
			treeNodeMap.put(getRootTypeClass(),
					new AbstractMFTreeNodeConfig<IMFElement>(getModelId()) {

						@Override
						protected IMFTreeNodePresentation computePresentation() {
							return TREE_NODE_PRESENTATION;
						}

						@Override
						public EditPolicy createTreeContainerEditPolicy() {
							// Runs only after treeNodeMap has been assigned, so the container
							// policy receives this same cached one-entry map.
							return new DefaultTreeContainerEditPolicy(
									ModelConveterExceptionGraphEditor.this
											.getTreeNodeConfigs());
						}

					});
		}
		return treeNodeMap;
	}

	@Override
	protected final IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
		return OUTLINE_REFRESH_STRATEGY;
	}

	@Override
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		// Returns a new empty list, so no selection actions are registered.
		return Lists.newArrayList();
	}

	@Override
	protected final IMFContextMenuContributor createContextMenuContributor(
			IWorkbenchPart graphEditor) {
		// The editor part must be non-null; the contributor returned adds nothing to any menu and
		// has no category provider.
		Preconditions.checkNotNull(graphEditor);
		return new AbstractMFContextMenuContributor(graphEditor) {
			@Override
			protected AbstractContextMenuContributor.ICategoryProvider buildCategoryProvider(String groupName) {
				return null;
			}

			@Override
			public void contributeToMenu(IMenuManager menu, Point location) {
			}
			
			
		};
	}
}
