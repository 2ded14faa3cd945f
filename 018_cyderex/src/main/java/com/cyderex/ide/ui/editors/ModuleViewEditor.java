/*
 * Configures a graph editor for module views on top of MFGraphEditor. It supplies the model id
 * "webml", shared refresh, selection, title and marker handlers, the node, connection and tree
 * configs, and the factories the base class asks for. The left palette is built as seven toolbars
 * of creation tools, and each tool makes a fresh add-command bound to this editor whenever the
 * user places an element. The context menu is a long list of actions, each given an id, label,
 * image and menu group, followed by actions from two factories and from plugins. Failures while
 * building the toolbars are logged and turned into a null result.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction;
import com.cyderex.commons.mf.ui.actions.CollapseAllAction;
import com.cyderex.commons.mf.ui.actions.ExpandAllAction;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.ConnectionCommand;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.IMFBreadcrumb;
import com.cyderex.commons.mf.ui.editors.IMFGotoMarkerHandler;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IMFTitlePresentation;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.mf.ui.tools.MFCreationTool;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddAreaAction;
import com.cyderex.ide.ui.actions.AddConditionExpressionAction;
import com.cyderex.ide.ui.actions.AddContentModuleAction;
import com.cyderex.ide.ui.actions.AddHybridModuleAction;
import com.cyderex.ide.ui.actions.AddInputCollectorUnitAction;
import com.cyderex.ide.ui.actions.AddKOCollectorUnitAction;
import com.cyderex.ide.ui.actions.AddKOLinkAction;
import com.cyderex.ide.ui.actions.AddLinkAction;
import com.cyderex.ide.ui.actions.AddMasterPageAction;
import com.cyderex.ide.ui.actions.AddModuleInstanceUnitAction;
import com.cyderex.ide.ui.actions.AddModulePackageAction;
import com.cyderex.ide.ui.actions.AddOKCollectorUnitAction;
import com.cyderex.ide.ui.actions.AddOKLinkAction;
import com.cyderex.ide.ui.actions.AddOperationGroupAction;
import com.cyderex.ide.ui.actions.AddOperationModuleAction;
import com.cyderex.ide.ui.actions.AddOutputCollectorUnitAction;
import com.cyderex.ide.ui.actions.AddPageAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddVRuleAction;
import com.cyderex.ide.ui.actions.AddVariableAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherUnitAction;
import com.cyderex.ide.ui.actions.ConvertToKOLinkAction;
import com.cyderex.ide.ui.actions.ConvertToLinkAction;
import com.cyderex.ide.ui.actions.ConvertToOKLinkAction;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
import com.cyderex.ide.ui.actions.FindLayoutProblemsAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GenerateLogicOnlyAction;
import com.cyderex.ide.ui.actions.GenerateSelectedElementsAction;
import com.cyderex.ide.ui.actions.GoToJobAction;
import com.cyderex.ide.ui.actions.GoToModuleAction;
import com.cyderex.ide.ui.actions.GoToSourceAction;
import com.cyderex.ide.ui.actions.GoToTargetAction;
import com.cyderex.ide.ui.actions.GoToUnitDescriptorAction;
import com.cyderex.ide.ui.actions.GoToValidationRuleAction;
import com.cyderex.ide.ui.actions.GotoMasterEntityAction;
import com.cyderex.ide.ui.actions.GotoRoleAction;
import com.cyderex.ide.ui.actions.ImportProjectFragmentsAction;
import com.cyderex.ide.ui.actions.JoinWithKOLinkAction;
import com.cyderex.ide.ui.actions.JoinWithLinkAction;
import com.cyderex.ide.ui.actions.JoinWithOKLinkAction;
import com.cyderex.ide.ui.actions.MoveElementsAction;
import com.cyderex.ide.ui.actions.ParametersCouplingAction;
import com.cyderex.ide.ui.actions.PasteSpecialAction;
import com.cyderex.ide.ui.actions.PasteWithoutExternalLinksAction;
import com.cyderex.ide.ui.actions.SearchReferencesAction;
import com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction;
import com.cyderex.ide.ui.actions.StraightenLinksAction;
import com.cyderex.ide.ui.actions.SubUnitActionFactory;
import com.cyderex.ide.ui.actions.SurroundWithAreaAction;
import com.cyderex.ide.ui.actions.SurroundWithGroupAction;
import com.cyderex.ide.ui.actions.SurroundWithModulePackageAction;
import com.cyderex.ide.ui.actions.TransformIntoModuleAction;
import com.cyderex.ide.ui.actions.UnitReferenceAction;
import com.cyderex.ide.ui.actions.VRuleActionFactory;
import com.cyderex.ide.ui.commands.AddAlternativeCommand;
import com.cyderex.ide.ui.commands.AddAreaCommand;
import com.cyderex.ide.ui.commands.AddContentModuleCommand;
import com.cyderex.ide.ui.commands.AddHybridModuleCommand;
import com.cyderex.ide.ui.commands.AddInputCollectorUnitCommand;
import com.cyderex.ide.ui.commands.AddKOCollectorUnitCommand;
import com.cyderex.ide.ui.commands.AddKOLinkCommand;
import com.cyderex.ide.ui.commands.AddLinkCommand;
import com.cyderex.ide.ui.commands.AddMasterPageCommand;
import com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand;
import com.cyderex.ide.ui.commands.AddModulePackageCommand;
import com.cyderex.ide.ui.commands.AddOKCollectorUnitCommand;
import com.cyderex.ide.ui.commands.AddOKLinkCommand;
import com.cyderex.ide.ui.commands.AddOperationGroupCommand;
import com.cyderex.ide.ui.commands.AddOperationModuleCommand;
import com.cyderex.ide.ui.commands.AddOutputCollectorUnitCommand;
import com.cyderex.ide.ui.commands.AddPageCommand;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.ModuleViewOutlineRefreshStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The class is final and most of its methods are final too, so the palette, menu actions and
 * configuration maps defined here cannot be changed by a subclass, only by editing this file.
 */
public final class ModuleViewEditor extends MFGraphEditor {

	/**
	 * These four handlers are static, so one instance of each is shared by every open
	 * ModuleViewEditor. getOutlineRefreshStrategy, by contrast, builds a new strategy object on
	 * each call.
	 */
	private static final IMFRefreshStrategy REFRESH_STRATEGY = new ModuleViewEditorRefreshStrategy();
	private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = new SiteViewGotoMarkerHandler();
	private static final IMFSelectionHandler SELECTION_HANDLER = new ModuleViewSelectionHandler();

	/**
	 * Unlike the static handlers, the breadcrumb is created per call and bound to this editor
	 * instance through the constructor argument.
	 */
	protected IMFBreadcrumb createMFBreadcrumb() {
		return new ModuleViewBreadcrumb(this);
	}

	/**
	 * The same id is passed to every add-command built by the palette factories and is the key for
	 * the palette viewer preferences in setPaletteViewer. Changing it changes both at once.
	 */
	@Override
	protected final String getModelId() {
		return "webml";
	}

	/**
	 * Returns the shared static strategy. The outline uses a different strategy class, supplied by
	 * getOutlineRefreshStrategy.
	 */
	@Override
	protected final IMFRefreshStrategy getRefreshStrategy() {
		return REFRESH_STRATEGY;
	}

	@Override
	protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
		return GOTO_MARKER_HANDLER;
	}

	/**
	 * Public, unlike the protected hooks around it, so code outside the editor hierarchy can read
	 * the shared selection handler.
	 */
	@Override
	public final IMFSelectionHandler getSelectionHandler() {
		return SELECTION_HANDLER;
	}

	/**
	 * Public like getSelectionHandler, returning the single shared title presentation.
	 */
	@Override
	public final IMFTitlePresentation getTitlePresentation() {
		return TITLE_PRES;
	}

	/**
	 * All three config maps come from static fields of ModuleViewEditorConfigs, so every editor
	 * instance sees the very same map objects. They are keyed by element interface type.
	 */
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		return ModuleViewEditorConfigs.GRAPH_NODE_CONFIGS;
	}

	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return ModuleViewEditorConfigs.CONNECTION_CONFIGS;
	}

	/**
	 * Public, so tree-based views can look up node configs by element type through the editor.
	 */
	@Override
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> getTreeNodeConfigs() {
		return ModuleViewEditorConfigs.TREE_NODE_CONFIGS;
	}

	@Override
	protected void setPaletteViewer(final PaletteViewer paletteViewer) {
		// The superclass call runs first so the viewer is installed before its preferences are
		// replaced with the ones registered in MFUIRegistry for this editor's model id.
		super.setPaletteViewer(paletteViewer);
		paletteViewer.setPaletteViewerPreferences(MFUIRegistry
				.getPaletteViewerPreferences(getModelId()));
	}

	/**
	 * Supplies the factory for the vertical palette's edit parts. A new factory is created on each
	 * call.
	 */
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		return new ModuleViewVerticalPaletteEditPartFactory();
	}

	/**
	 * Read-only variant of the top toolbar: control entries followed by zoom entries, without the
	 * insert-space entries that getTopToolBarEntries adds.
	 */
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		try {

			final List<ToolEntry> entries = new ArrayList<ToolEntry>();
			// paletteRoot is an inherited field, so the control entries reflect whatever palette
			// root the base class holds at call time.
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());

			return entries;

		} catch (final Throwable e) {

			// Any Throwable, including Errors, is logged under the plugin id
			// "com.cyderex.commons.mf.ui" rather than this package's name. The method then falls
			// through to the null return below.
			WRUIStartupPlugin.logException(e,
					"com.cyderex.commons.mf.ui");
		}
		// Reached only after a logged failure. Callers get null, not an empty or partial list.
		return null;
	}

	/**
	 * Editable top toolbar. It builds the same list as the read-only variant and then appends the
	 * insert-space entries. For example, with two control entries, three zoom entries and one
	 * insert-space entry, the result holds six entries and the insert-space entry comes last.
	 */
	protected final List<ToolEntry> getTopToolBarEntries() {
		try {

			final List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			entries.addAll(createInsertSpaceToolEntries());

			return entries;

		} catch (final Throwable e) {
			// Same failure handling as the read-only variant: log under the commons plugin id,
			// then return null.
			WRUIStartupPlugin.logException(e,
					"com.cyderex.commons.mf.ui");
		}
		return null;
	}

	/**
	 * Builds the seven left-side palette containers in a fixed order: Containers, the four module
	 * categories, Collectors, Links. In total they hold 17 tool entries: 6 in Containers, 1 in
	 * each module category, 4 in Collectors and 3 in Links. If anything throws, the error is
	 * logged and null is returned instead of a partial list.
	 */
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		try {

			List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();

			// Both variables are reused by every block below. Each entry is added to its drawer
			// before the variable is reassigned, so reuse never loses an entry, but a new entry
			// must still be added before the next assignment.
			PaletteContainer drawer = null;
			ToolEntry entry = null;

			// Containers
			{
				// Containers, Collectors and Links use FloatingPaletteToolbar. The four
				// single-entry module categories use MFPaletteToolbar.
				drawer = new FloatingPaletteToolbar("Containers");

				// The entry id is the fully qualified name of the command class it creates. It is
				// followed by the label, an empty description, the creation factory, and the small
				// and large image descriptors.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddPageCommand", "Page", "",
						new CreationFactory() {
							// Called for each placement, so every new element gets its own command
							// object. setEditor uses ModuleViewEditor.this because a plain this
							// here would be the anonymous factory.
							public Object getNewObject() {
								SelectionCommand cmd = new AddPageCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							// Reports the command class, not a model element class, as the type
							// this factory produces.
							public Object getObjectType() {
								return AddPageCommand.class;
							}
						}, WebMLImages
								.getDescriptor(WebMLImages.Key.PAGE),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_PAGE)) {
					// Each activation gets a new tool showing the ESC hint. The tool copies the
					// entry's properties, so the group property set below reaches it.
					// Unload-when-finished makes GEF drop the tool after one creation instead of
					// keeping it active.
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				// Page, Master Page and Alternative share the group value "Containers_Pages".
				// Area, Operation Group and Module Unit use "Containers_Others". The property is
				// set after the entry is built and before it is added to the drawer.
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Containers_Pages");
				drawer.add(entry);

				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddMasterPageCommand", "Master Page", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddMasterPageCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddMasterPageCommand.class;
							}
						}, WebMLImages
								.getDescriptor(WebMLImages.Key.MASTER_PAGE),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_MASTER_PAGE)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Containers_Pages");
				drawer.add(entry);

				// The palette is the only place in this class that offers AddAlternativeCommand.
				// createSelectionActions builds no matching add action for it.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddAlternativeCommand", "Alternative", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddAlternativeCommand(getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddAlternativeCommand.class;
							}
						}, WebMLImages
								.getDescriptor(WebMLImages.Key.ALTERNATIVE),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_ALTERNATIVE)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Containers_Pages");
				drawer.add(entry);

				// First entry of the second group in this toolbar, marked "Containers_Others".
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddAreaCommand", "Area", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddAreaCommand(getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddAreaCommand.class;
							}
						}, WebMLImages.getDescriptor(WebMLImages.Key.AREA),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_AREA)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Containers_Others");
				drawer.add(entry);

				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddOperationGroupCommand", "Operation Group", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddOperationGroupCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddOperationGroupCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.OPERATION_GROUP),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_OPERATION_GROUP)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Containers_Others");
				drawer.add(entry);

				// Labelled "Module Unit", while its command class, its id string and the
				// context-menu action keep the names shown.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand", "Module Unit", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddModuleInstanceUnitCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddModuleInstanceUnitCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.MODULE_UNIT),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_MODULE_UNIT)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Containers_Others");
				drawer.add(entry);

				// Containers is added first, so it is element 0 of the returned list.
				paletteContainers.add(drawer);

			}

			// ModulePackageCategory
			{
				// Each of the four module categories holds exactly one entry and sets no group
				// property on it. Its toolbar name is the category string given here.
				drawer = new MFPaletteToolbar(
						"ModulePackageCategory");

				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddModulePackageCommand", "Module Package", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddModulePackageCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddModulePackageCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.MODULE_PACKAGE),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_MODULE_PACKAGE)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				// Module Package is the only entry, and the toolbar is added right after it.
				drawer.add(entry);

				paletteContainers.add(drawer);

			}

			// ContentModuleCategory
			{
				drawer = new MFPaletteToolbar(
						"ContentModuleCategory");

				// Same pattern as Module Package, for the content module command and images.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddContentModuleCommand", "Content Module", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddContentModuleCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddContentModuleCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.CONTENT_MODULE),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_CONTENT_MODULE)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				drawer.add(entry);

				paletteContainers.add(drawer);

			}

			// OperationModuleCategory
			{
				drawer = new MFPaletteToolbar(
						"OperationModuleCategory");

				// Same pattern, for operation modules.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddOperationModuleCommand", "Operation Module", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddOperationModuleCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddOperationModuleCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.OPERATION_MODULE),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_OPERATION_MODULE)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				drawer.add(entry);

				paletteContainers.add(drawer);

			}

			// HybridModuleCategory
			{
				drawer = new MFPaletteToolbar(
						"HybridModuleCategory");

				// Same pattern, for hybrid modules. This is the last of the four single-entry
				// toolbars.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddHybridModuleCommand", "Hybrid Module", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddHybridModuleCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddHybridModuleCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.HYBRID_MODULE),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_HYBRID_MODULE)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				drawer.add(entry);

				paletteContainers.add(drawer);

			}

			// Collectors
			{
				// Input Collector is grouped as "Collectors_In". Output, OK and KO collectors
				// share "Collectors_Out", so the toolbar sees two groups of sizes one and three.
				drawer = new FloatingPaletteToolbar("Collectors");

				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddInputCollectorUnitCommand", "Input Collector Unit", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddInputCollectorUnitCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddInputCollectorUnitCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.INPUT_COLLECTOR_UNIT),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_INPUT_COLLECTOR_UNIT)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Collectors_In");
				drawer.add(entry);

				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddOutputCollectorUnitCommand", "Output Collector Unit", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddOutputCollectorUnitCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddOutputCollectorUnitCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.OUTPUT_COLLECTOR_UNIT),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_OUTPUT_COLLECTOR_UNIT)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Collectors_Out");
				drawer.add(entry);

				// OK and KO collectors follow the same creation pattern as the output collector
				// and share its group value.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddOKCollectorUnitCommand", "OK Collector Unit", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddOKCollectorUnitCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddOKCollectorUnitCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.OK_COLLECTOR_UNIT),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_OK_COLLECTOR_UNIT)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Collectors_Out");
				drawer.add(entry);

				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddKOCollectorUnitCommand", "KO Collector Unit", "",
						new CreationFactory() {
							public Object getNewObject() {
								SelectionCommand cmd = new AddKOCollectorUnitCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddKOCollectorUnitCommand.class;
							}
						},
						WebMLImages
								.getDescriptor(WebMLImages.Key.KO_COLLECTOR_UNIT),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_KO_COLLECTOR_UNIT)) {
					public Tool createTool() {
						final MFCreationTool tool = new MFCreationTool(
								"Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$",
						"Collectors_Out");
				drawer.add(entry);

				paletteContainers.add(drawer);

			}

			// Links
			{
				drawer = new FloatingPaletteToolbar("Links");

				// Links use connection-creation entries, and their factories return
				// ConnectionCommand objects rather than SelectionCommand ones. The id, label and
				// image layout otherwise matches the creation entries above.
				entry = new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddLinkCommand", "Link", "",
						new CreationFactory() {
							public Object getNewObject() {
								ConnectionCommand cmd = new AddLinkCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddLinkCommand.class;
							}
						}, WebMLImages
								.getDescriptor(WebMLImages.Key.LINK),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_LINK)) {
					public Tool createTool() {
						// The connection tool takes two status texts, one prompting for the source
						// click and one for the target click. It also copies the entry properties
						// and unloads after one use, like the creation tools.
						MFConnectionCreationTool tool = new MFConnectionCreationTool(
								"Click on the source element - Press ESC to cancel",
								"Click on the target element - Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				// Link entries set no group property, so all three stand without a group value in
				// this toolbar.
				drawer.add(entry);

				entry = new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddOKLinkCommand", "OK Link", "",
						new CreationFactory() {
							public Object getNewObject() {
								ConnectionCommand cmd = new AddOKLinkCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddOKLinkCommand.class;
							}
						},
						WebMLImages.getDescriptor(WebMLImages.Key.OK_LINK),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_OK_LINK)) {
					public Tool createTool() {
						MFConnectionCreationTool tool = new MFConnectionCreationTool(
								"Click on the source element - Press ESC to cancel",
								"Click on the target element - Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				drawer.add(entry);

				entry = new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddKOLinkCommand", "KO Link", "",
						new CreationFactory() {
							public Object getNewObject() {
								ConnectionCommand cmd = new AddKOLinkCommand(
										getModelId());
								cmd.setEditor(ModuleViewEditor.this);
								return cmd;
							}

							public Object getObjectType() {
								return AddKOLinkCommand.class;
							}
						},
						WebMLImages.getDescriptor(WebMLImages.Key.KO_LINK),
						WebMLImages
								.getDescriptor(WebMLImages.Key.TOOL_LARGE_KO_LINK)) {
					public Tool createTool() {
						MFConnectionCreationTool tool = new MFConnectionCreationTool(
								"Click on the source element - Press ESC to cancel",
								"Click on the target element - Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				drawer.add(entry);

				paletteContainers.add(drawer);

			}

			// The dynamic handler is attached only after all seven containers are in the list, so
			// it receives the complete set. It is created with this editor.
			setDynamicPaletteHandler(paletteContainers,
					new ModuleViewEditorPaletteHandler(this));

			// Returned only when every block succeeded. An exception in any block skips this
			// return.
			return paletteContainers;

		} catch (final Throwable e) {
			// Same logging as the top toolbar methods, followed by the null return.
			WRUIStartupPlugin.logException(e,
					"com.cyderex.commons.mf.ui");
		}
		return null;
	}

	protected final void fillReadOnlyPalette(final PaletteRoot palette) {

	}

	protected final void fillPalette(final PaletteRoot palette) {

	}

	/**
	 * Builds every context-menu action of this editor. Each action gets an id, a label, a
	 * description and usually an image, and is filed under a group string such as "group.add" or
	 * "com.cyderex.mf.ui.group.refactor". Entries are appended in code order.
	 */
	public final List<MFContextMenuActionInfo> createSelectionActions() {

		// A new list is built on every call, so nothing here is cached between menu requests.
		final List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();

		// Holds whichever action is being configured. Each one is wrapped in its info object
		// before the variable is reassigned.
		Action action = null;

		{
			// Expand All and Collapse All keep their own ids and texts, because no setters are
			// called on them. They are the only entries whose first flag is false.
			final ExpandAllAction expandAllAction = new ExpandAllAction(this);
			actions.add(new MFContextMenuActionInfo(expandAllAction,
					"com.cyderex.mf.ui.group.expand", false, true,
					null, 0));

			final CollapseAllAction collapseAllAction = new CollapseAllAction(this);
			actions.add(new MFContextMenuActionInfo(collapseAllAction,
					"com.cyderex.mf.ui.group.expand", false, true,
					null, 0));

			// Pattern for the fixed actions: construct with this editor, set the id to the fully
			// qualified class name, set matching text and description and an image, then wrap it
			// with a menu group. The last two arguments are null and 0 except in the three entries
			// that carry a keyboard shortcut.
			action = new AddPageAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddPageAction");
			action.setText("Add Page");
			action.setDescription("Add Page");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.PAGE));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			// The module add actions reuse the same image keys as the corresponding palette tools,
			// so the menu and palette icons match.
			action = new AddModulePackageAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddModulePackageAction");
			action.setText("Add Module Package");
			action.setDescription("Add Module Package");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.MODULE_PACKAGE));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddContentModuleAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddContentModuleAction");
			action.setText("Add Content Module");
			action.setDescription("Add Content Module");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.CONTENT_MODULE));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddOperationModuleAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddOperationModuleAction");
			action.setText("Add Operation Module");
			action.setDescription("Add Operation Module");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.OPERATION_MODULE));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddHybridModuleAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddHybridModuleAction");
			action.setText("Add Hybrid Module");
			action.setDescription("Add Hybrid Module");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.HYBRID_MODULE));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddOperationGroupAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddOperationGroupAction");
			action.setText("Add Operation Group");
			action.setDescription("Add Operation Group");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.OPERATION_GROUP));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddModuleInstanceUnitAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddModuleInstanceUnitAction");
			action.setText("Add Module Unit");
			action.setDescription("Add Module Unit");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.MODULE_UNIT));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddInputCollectorUnitAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddInputCollectorUnitAction");
			action.setText("Add Input Collector Unit");
			action.setDescription("Add Input Collector Unit");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.INPUT_COLLECTOR_UNIT));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddOutputCollectorUnitAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddOutputCollectorUnitAction");
			action.setText("Add Output Collector Unit");
			action.setDescription("Add Output Collector Unit");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.OUTPUT_COLLECTOR_UNIT));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddOKCollectorUnitAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddOKCollectorUnitAction");
			action.setText("Add OK Collector Unit");
			action.setDescription("Add OK Collector Unit");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.OK_COLLECTOR_UNIT));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddKOCollectorUnitAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddKOCollectorUnitAction");
			action.setText("Add KO Collector Unit");
			action.setDescription("Add KO Collector Unit");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.KO_COLLECTOR_UNIT));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddLinkAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddLinkAction");
			action.setText("Add Link");
			action.setDescription("Add Link");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.LINK));

			// Shortcut for Add Link, given in two forms: a GEF KeyStroke with SWT.MOD1, and an SWT
			// accelerator built from SWT.CTRL | 'L'. The two should be changed together.
			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, KeyStroke.getPressed(
							'\f', 108, SWT.MOD1), SWT.CTRL | 'L'));

			action = new AddOKLinkAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddOKLinkAction");
			action.setText("Add OK Link");
			action.setDescription("Add OK Link");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.OK_LINK));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddKOLinkAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddKOLinkAction");
			action.setText("Add KO Link");
			action.setDescription("Add KO Link");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.KO_LINK));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			// The three Join actions reuse the link images of the matching Add Link actions.
			action = new JoinWithLinkAction(this);
			action.setId("com.cyderex.ide.ui.actions.JoinWithLinkAction");
			action.setText("Join with Link");
			action.setDescription("Join with Link");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.LINK));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new JoinWithOKLinkAction(this);
			action.setId("com.cyderex.ide.ui.actions.JoinWithOKLinkAction");
			action.setText("Join with OK Link");
			action.setDescription("Join with OK Link");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.OK_LINK));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new JoinWithKOLinkAction(this);
			action.setId("com.cyderex.ide.ui.actions.JoinWithKOLinkAction");
			action.setText("Join with KO Link");
			action.setDescription("Join with KO Link");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.KO_LINK));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			// The conversion actions go into the refactor group rather than "group.add".
			action = new ConvertToLinkAction(this);
			action.setId("com.cyderex.ide.ui.actions.ConvertToLinkAction");
			action.setText("Convert to Link");
			action.setDescription("Convert to Link");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.LINK));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			action = new ConvertToOKLinkAction(this);
			action.setId("com.cyderex.ide.ui.actions.ConvertToOKLinkAction");
			action.setText("Convert to OK Link");
			action.setDescription("Convert to OK Link");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.OK_LINK));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			action = new ConvertToKOLinkAction(this);
			action.setId("com.cyderex.ide.ui.actions.ConvertToKOLinkAction");
			action.setText("Convert to KO Link");
			action.setDescription("Convert to KO Link");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.KO_LINK));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			// Both "Convert To..." entries show the same text. Only their ids, descriptions and
			// images tell the unit and sub-unit variants apart.
			action = new ConvertToAnotherUnitAction(this);
			action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherUnitAction");
			action.setText("Convert To...");
			action.setDescription("Convert to another unit");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.CONVERT_TO_ANOTHER_UNIT));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			action = new ConvertToAnotherSubUnitAction(this);
			action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction");
			action.setText("Convert To...");
			action.setDescription("Convert to another sub unit");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.CONVERT_TO_ANOTHER_SUB_UNIT));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			// Both generation actions share the generate group.
			action = new GenerateLogicOnlyAction(this);
			action.setId("com.cyderex.ide.ui.actions.GenerateLogicOnlyAction");
			action.setText("Generate Logic Descriptors Only");
			action.setDescription("Generate Logic Descriptors Only");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.GENERATE_LOGIC_ONLY));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.generate", true, true,
					null, 0));

			action = new GenerateSelectedElementsAction(this);
			action.setId("com.cyderex.ide.ui.actions.GenerateSelectedElementsAction");
			action.setText("Generate Selection");
			action.setDescription("Generate Selection");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.GENERATE_SELECTED_ELEMENTS));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.generate", true, true,
					null, 0));

			// Model problems, layout problems and reference search share the search group.
			action = new FindModelProblemsAction(this);
			action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
			action.setText("Find Model Problems");
			action.setDescription("Find Model Problems");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.FIND_MODEL_PROBLEMS));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.search", true, true,
					null, 0));

			action = new FindLayoutProblemsAction(this);
			action.setId("com.cyderex.ide.ui.actions.FindLayoutProblemsAction");
			action.setText("Find Layout Problems");
			action.setDescription("Find Layout Problems");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.FIND_LAYOUT_PROBLEMS));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.search", true, true,
					null, 0));

			action = new SearchReferencesAction(this);
			action.setId("com.cyderex.ide.ui.actions.SearchReferencesAction");
			action.setText("Search References");
			action.setDescription("Search References");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.SEARCH));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.search", true, true,
					null, 0));

			// "org.eclipse.gef.group.rest" is the value of GEF's GROUP_REST constant. The go-to
			// actions here are filed there.
			action = new GotoMasterEntityAction(this);
			action.setId("com.cyderex.ide.ui.actions.GotoMasterEntityAction");
			action.setText("Go to Master Entity");
			action.setDescription("Go to Master Entity");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ENTITY));

			actions.add(new MFContextMenuActionInfo(
					action, "org.eclipse.gef.group.rest", true, true,
					null, 0));

			action = new GoToModuleAction(this);
			action.setId("com.cyderex.ide.ui.actions.GoToModuleAction");
			action.setText("Go to Module");
			action.setDescription("Go to Module");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.GENERIC_MODULE));

			actions.add(new MFContextMenuActionInfo(
					action, "org.eclipse.gef.group.rest", true, true,
					null, 0));

			action = new GotoRoleAction(this);
			action.setId("com.cyderex.ide.ui.actions.GotoRoleAction");
			action.setText("Go to Relationship Role");
			action.setDescription("Go to Relationship Role");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.REL));

			actions.add(new MFContextMenuActionInfo(
					action, "org.eclipse.gef.group.rest", true, true,
					null, 0));

			action = new GoToJobAction(this);
			action.setId("com.cyderex.ide.ui.actions.GoToJobAction");
			action.setText("Go to Job");
			action.setDescription("Go to Job");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.JOB));

			actions.add(new MFContextMenuActionInfo(
					action, "org.eclipse.gef.group.rest", true, true,
					null, 0));

			// Filed under the refactor group, even though it sits between go-to entries in this
			// list.
			action = new StraightenLinksAction(this);
			action.setId("com.cyderex.ide.ui.actions.StraightenLinksAction");
			action.setText("Straighten Connections");
			action.setDescription("Straighten Connections");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.STRAIGHTEN_LINKS));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			action = new SeparateOverlappingConnectionsAction(this);
			action.setId("com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction");
			action.setText("Separate Overlapping Connections");
			action.setDescription("Separate Overlapping Connections");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.SEPARATE_OVERLAPPING_CONNECTION));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			action = new GoToSourceAction(this);
			action.setId("com.cyderex.ide.ui.actions.GoToSourceAction");
			action.setText("Go to Source");
			action.setDescription("Go to Source");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.GOTO_SOURCE));

			actions.add(new MFContextMenuActionInfo(
					action, "org.eclipse.gef.group.rest", true, true,
					null, 0));

			action = new GoToTargetAction(this);
			action.setId("com.cyderex.ide.ui.actions.GoToTargetAction");
			action.setText("Go to Target");
			action.setDescription("Go to Target");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.GOTO_TARGET));

			actions.add(new MFContextMenuActionInfo(
					action, "org.eclipse.gef.group.rest", true, true,
					null, 0));

			// Its id lives in the i18n actions package, unlike the other ids. It has a shortcut in
			// two forms: MOD1 | MOD2 in the KeyStroke and SWT.CTRL | SWT.SHIFT | 'M' as the
			// accelerator.
			action = new LocalizeAction(this);
			action.setId("com.cyderex.ide.ui.i18n.actions.LocalizeAction");
			action.setText("Localize");
			action.setDescription("Localize");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.I18N));

			actions.add(new MFContextMenuActionInfo(
					action,
					"org.eclipse.gef.group.rest",
					true,
					true,
					KeyStroke
							.getPressed('\r', 109,
									SWT.MOD1 | SWT.MOD2), SWT.CTRL | SWT.SHIFT | 'M'));

			// Variables, condition expressions, properties and validation rules are all added
			// under "group.add".
			action = new AddVariableAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddVariableAction");
			action.setText("Add Variable");
			action.setDescription("Add Variable");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_VARIABLE));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddConditionExpressionAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddConditionExpressionAction");
			action.setText("Add Condition Expression");
			action.setDescription("Add Condition Expression");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_CONDITION_EXPRESSION));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddPropertyAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
			action.setText("Add Property");
			action.setDescription("Add Property");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.ADD_PROPERTY));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			// The only fixed action here that gets no image descriptor.
			action = new AddVRuleAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddVRuleAction");
			action.setText("Add Validation Rule");
			action.setDescription("Add Validation Rule");

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			// Both paste variants go into GEF's copy group and share the paste image.
			action = new PasteWithoutExternalLinksAction(this);
			action.setId("com.cyderex.ide.ui.actions.PasteWithoutExternalLinksAction");
			action.setText("Paste without External Links");
			action.setDescription("Paste without External Links");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.PASTE));

			actions.add(new MFContextMenuActionInfo(
					action, "org.eclipse.gef.group.copy", true, true,
					null, 0));

			action = new PasteSpecialAction(this);
			action.setId("com.cyderex.ide.ui.actions.PasteSpecialAction");
			action.setText("Paste Special...");
			action.setDescription("Paste Special");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.PASTE));

			actions.add(new MFContextMenuActionInfo(
					action, "org.eclipse.gef.group.copy", true, true,
					null, 0));

			// The three Surround actions reuse the images of the container they create.
			action = new SurroundWithAreaAction(this);
			action.setId("com.cyderex.ide.ui.actions.SurroundWithAreaAction");
			action.setText("Surround with Area");
			action.setDescription("Surround with Area");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.AREA));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			action = new SurroundWithGroupAction(this);
			action.setId("com.cyderex.ide.ui.actions.SurroundWithGroupAction");
			action.setText("Surround with Operation Group");
			action.setDescription("Surround with Operation Group");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.OPERATION_GROUP));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			action = new SurroundWithModulePackageAction(this);
			action.setId("com.cyderex.ide.ui.actions.SurroundWithModulePackageAction");
			action.setText("Surround with Module Package");
			action.setDescription("Surround with Module Package");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.MODULE_PACKAGE));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			// Transform, Move and the Surround actions all sit in the refactor group.
			action = new TransformIntoModuleAction(this);
			action.setId("com.cyderex.ide.ui.actions.TransformIntoModuleAction");
			action.setText("Transform into Module...");
			action.setDescription("Transform into Module...");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.MODULE_VIEW));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			action = new MoveElementsAction(this);
			action.setId("com.cyderex.ide.ui.actions.MoveElementsAction");
			action.setText("Move...");
			action.setDescription("Move...");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.MOVE_ELEMENTS));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.refactor", true, true,
					null, 0));

			action = new ParametersCouplingAction(this);
			action.setId("com.cyderex.ide.ui.actions.ParametersCouplingAction");
			action.setText("Parameters Coupling...");
			action.setDescription("Parameters Coupling...");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.PARAMETERS_COUPLING));

			// The same raw number serves as the KeyStroke key code, with no modifier, and as the
			// SWT accelerator. Both must change together.
			actions.add(new MFContextMenuActionInfo(
					action,
					"org.eclipse.gef.group.rest",
					true,
					true,
					KeyStroke.getPressed(
							16777233, 0), 16777233));

			action = new ExportWebMLDiagramImageAction(
					this);
			action.setId("com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction");
			action.setText("Export Diagram Image...");
			action.setDescription("Export Diagram Image...");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.EXPORT_DIAGRAM_IMAGE));

			actions.add(new MFContextMenuActionInfo(
					action, "org.eclipse.gef.group.rest", true, true,
					null, 0));

			// The validation rule, unit definition, unit reference and contextual help actions
			// share the help group.
			action = new GoToValidationRuleAction(this);
			action.setId("com.cyderex.ide.ui.actions.GoToValidationRuleAction");
			action.setText("Go to Validation Rule");
			action.setDescription("Go to Validation Rule");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.VALIDATION_RULE));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.help", true, true,
					null, 0));

			action = new GoToUnitDescriptorAction(this);
			action.setId("com.cyderex.ide.ui.actions.GoToUnitDescriptorAction");
			action.setText("Go to Unit Definition");
			action.setDescription("Go to Unit Definition");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.UNIT_DEFINITION));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.help", true, true,
					null, 0));

			action = new UnitReferenceAction(this);
			action.setId("com.cyderex.ide.ui.actions.UnitReferenceAction");
			action.setText("Unit Reference");
			action.setDescription("Unit Reference");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.UNIT_REFERENCE));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.help", true, true,
					null, 0));

			action = new ImportProjectFragmentsAction(this);
			action.setId("com.cyderex.ide.ui.actions.ImportProjectFragmentsAction");
			action.setText("Import Project Fragments...");
			action.setDescription("Import Project Fragments...");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.IMPORT_PROJECT_FRAGMENTS));

			actions.add(new MFContextMenuActionInfo(action,
					"org.eclipse.gef.group.rest", true, true, null, 0));

			action = new ContextualHelpAction(this);
			action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
			action.setText("Reference");
			action.setDescription("Reference");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.CONTEXTUAL_HELP));

			actions.add(new MFContextMenuActionInfo(action,
					"com.cyderex.mf.ui.group.help", true, true,
					null, 0));

		}

		{
			// Second block: Master Page and Area come after every action of the first block, even
			// though they share "group.add" with the earlier add actions.
			action = new AddMasterPageAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddMasterPageAction");
			action.setText("Add Master Page");
			action.setDescription("Add Master Page");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.MASTER_PAGE));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			action = new AddAreaAction(this);
			action.setId("com.cyderex.ide.ui.actions.AddAreaAction");
			action.setText("Add Area");
			action.setDescription("Add Area");
			action.setImageDescriptor(WebMLImages
					.getDescriptor(WebMLImages.Key.AREA));

			actions.add(new MFContextMenuActionInfo(action,
					"group.add", true, true, null, 0));

			// Factory-built actions use the five-argument info constructor, with no accelerator
			// value, and all go into "group.add". A new factory is created on each call.
			for (final SelectionAction selAction : new SubUnitActionFactory()
					.createActions(this)) {
				actions.add(new MFContextMenuActionInfo(selAction,
						"group.add", true, true, null));
			}

			// Validation rule actions are added in the order the factory returns them, after the
			// sub-unit actions.
			for (final SelectionAction selAction : new VRuleActionFactory()
					.createActions(this)) {
				actions.add(new MFContextMenuActionInfo(selAction,
						"group.add", true, true, null));
			}

			// Plugin actions come from the MFUIPlugin default instance. Each one is handed to the
			// inherited insertPluginAction together with the whole list built so far, rather than
			// appended here.
			for (final PluginSelectionAction pluginAction : MFUIPlugin
					.getDefault().createPluginActions(this)) {
				insertPluginAction(pluginAction, actions);
			}

		}
		// Returns every fixed entry, then the factory entries, plus whatever insertPluginAction
		// placed.
		return actions;
	}

	/**
	 * The contributor is built for the given workbench part, which this method receives as an
	 * argument and does not take from this editor.
	 */
	protected final IMFContextMenuContributor createContextMenuContributor(
			IWorkbenchPart part) {
		return new ModuleViewEditorContextMenuContributor(part);
	}

	/**
	 * A new outline strategy is created per call, unlike the static REFRESH_STRATEGY used by
	 * getRefreshStrategy.
	 */
	protected final IMFRefreshStrategy getOutlineRefreshStrategy() {
		return new ModuleViewOutlineRefreshStrategy();
	}

	/**
	 * A new listener is returned for each call.
	 */
	protected TreeListener getMultiContentOutlineTreeListener() {
		return new ContentOutlineTreeListener();
	}

	/**
	 * A new mutable set is returned on each call, holding four interface types: module view,
	 * content, operation and hybrid module. Callers that change it do not affect later calls.
	 */
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(IModuleView.class);
		rootPublicTypes.add(IContentModule.class);
		rootPublicTypes.add(IOperationModule.class);
		rootPublicTypes.add(IHybridModule.class);
		return rootPublicTypes;
	}

	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		// Passes the three arguments through unchanged to the module-specific edit part factory.
		return new ModuleGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs,
				connConfigs);
	}

	protected int getInitialPaletteColumns() {
		// The palette starts with three columns.
		return 3;
	}

	protected boolean enableSnapToHelper() {
		return true;
	}

	protected boolean isEnableTopToolBarShadow() {
		return false;
	}

	protected String getAerialViewLayer() {
		// "Primary Layer" is the value of GEF's PRIMARY_LAYER constant, so the aerial view is tied
		// to the diagram's primary layer.
		return "Primary Layer";
	}

	@Override
	protected ITopToolBarContributor createTopToolBarContributor() {
		// The top toolbar contributor is created for this editor on each call.
		return new WebViewTopToolBarContributor(this);
	}

	protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
		// The custom alignment buttons come from a contributor bound to this editor.
		return new WebMLAlignmentButtonContributor(this);
	}

}
