/*
 * Configures a graph editor for service view models by overriding the hooks of MFGraphEditor: the
 * model id, refresh, title and selection strategies, the node, connection and tree configs, the
 * palette, the top toolbars and the context menu actions. The strategy objects are static, so
 * every open editor of this class shares one instance of each. The node and connection config maps
 * come from ServiceViewEditorConfigs. Palette and toolbar objects are built fresh on each call,
 * and each palette creation factory builds a new command bound to the editor instance that made
 * it. The top toolbar builders read the inherited paletteRoot field, so that field should be set
 * before they run.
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
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.mf.ui.tools.MFCreationTool;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddJobAction;
import com.cyderex.ide.ui.actions.AddKOLinkAction;
import com.cyderex.ide.ui.actions.AddLinkAction;
import com.cyderex.ide.ui.actions.AddModuleInstanceUnitAction;
import com.cyderex.ide.ui.actions.AddOKLinkAction;
import com.cyderex.ide.ui.actions.AddOperationGroupAction;
import com.cyderex.ide.ui.actions.AddPortAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddTriggerAction;
import com.cyderex.ide.ui.actions.AddVRuleAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherUnitAction;
import com.cyderex.ide.ui.actions.ConvertToKOLinkAction;
import com.cyderex.ide.ui.actions.ConvertToLinkAction;
import com.cyderex.ide.ui.actions.ConvertToOKLinkAction;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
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
import com.cyderex.ide.ui.actions.SurroundWithGroupAction;
import com.cyderex.ide.ui.actions.TransformIntoModuleAction;
import com.cyderex.ide.ui.actions.UnitReferenceAction;
import com.cyderex.ide.ui.actions.VRuleActionFactory;
import com.cyderex.ide.ui.commands.AddJobCommand;
import com.cyderex.ide.ui.commands.AddKOLinkCommand;
import com.cyderex.ide.ui.commands.AddLinkCommand;
import com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand;
import com.cyderex.ide.ui.commands.AddOKLinkCommand;
import com.cyderex.ide.ui.commands.AddOperationGroupCommand;
import com.cyderex.ide.ui.commands.AddPortCommand;
import com.cyderex.ide.ui.viewers.ServiceViewOutlineRefreshStrategy;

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
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * "restriction" is the Eclipse compiler token for discouraged-access warnings, so use of
 * restricted platform API in this class compiles without those warnings.
 */
@SuppressWarnings("restriction")
public final class ServiceViewEditor extends MFGraphEditor {

	/**
	 * Static and final, so one refresh strategy object serves every editor of this class; any
	 * state it kept would be seen by all of them.
	 */
	private static final IMFRefreshStrategy REFRESH_STRATEGY =
				new ServiceViewEditorRefreshStrategy();
	/**
	 * Shared title presentation, handed out unchanged by getTitlePresentation.
	 */
	private static final IMFTitlePresentation TITLE_PRES =
				new WebMLTitlePresentation();
	/**
	 * Holds null, so getGotoMarkerHandler passes null on to the base class rather than a handler
	 * object.
	 */
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER =
				null;
	/**
	 * Shared selection handler; getSelectionHandler is public, so code outside the editor receives
	 * this same instance too.
	 */
	private static final IMFSelectionHandler SELECTION_HANDLER =
				new WebViewSelectionHandler();

	/**
	 * The id "webml" serves two purposes here: setPaletteViewer uses it to look up palette
	 * preferences, and every palette creation factory passes it to the command it builds. Changing
	 * it changes both at once.
	 */
	@Override
	protected final String getModelId() {
		return "webml";
	}

	@Override
	protected final IMFRefreshStrategy getRefreshStrategy() {
		return REFRESH_STRATEGY;
	}

	@Override
	protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
		return GOTO_MARKER_HANDLER;
	}

	@Override
	public final IMFSelectionHandler getSelectionHandler() {
		return SELECTION_HANDLER;
	}

	@Override
	public final IMFTitlePresentation getTitlePresentation() {
		return TITLE_PRES;
	}

	/**
	 * Returns the static map itself on every call, not a copy, so a change made through this
	 * reference is seen by every editor of this class.
	 */
	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		return ServiceViewEditorConfigs.GRAPH_NODE_CONFIGS;
	}

	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return ServiceViewEditorConfigs.CONNECTION_CONFIGS;
	}

	@Override
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> getTreeNodeConfigs() {
		return ServiceViewEditorConfigs.TREE_NODE_CONFIGS;
	}

	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		// The super call runs first so the base class stores the viewer before the preferences are
		// applied to it.
		super.setPaletteViewer(paletteViewer);
		// Preferences are looked up by model id, so every editor with the id "webml" gets the same
		// palette viewer preferences.
		paletteViewer.setPaletteViewerPreferences( MFUIRegistry.getPaletteViewerPreferences(getModelId()));
	}

	@Override
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		// A new factory object is built each time this is called; nothing is cached.
		return new WebViewVerticalPaletteEditPartFactory();
	}

	@Override
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		List<ToolEntry> entries;
		try {
			entries = new ArrayList<ToolEntry>();
			// paletteRoot is an inherited field read when this runs, so its value at that moment
			// is what the control entries are built from.
			entries.addAll(this.createControlToolEntries(paletteRoot));
			entries.addAll(this.createZoomToolEntries());
		}
		catch (Throwable e) {
			// Errors are logged under the "com.cyderex.commons.mf.ui" plugin id, not this
			// editor's package.
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			// On any Throwable the partly filled list is dropped and null is returned, so callers
			// get null rather than an empty or partial list.
			return null;
		}
		return entries;
	}


	@Override
	protected final List<ToolEntry> getTopToolBarEntries() {
		List<ToolEntry> entries;
		try {
			entries = new ArrayList<ToolEntry>();
			entries.addAll(this.createControlToolEntries(paletteRoot));
			entries.addAll(this.createZoomToolEntries());
			entries.addAll(this.createInsertSpaceToolEntries());
		}
		catch (Throwable e) {
			// Logged under the same plugin id as the read-only variant.
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			// As in the read-only variant, a failure at any step gives null, not the entries
			// gathered before it.
			return null;
		}
		return entries;
	}


	@Override
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		List<PaletteContainer> paletteContainers;
		try {
			paletteContainers = new ArrayList<PaletteContainer>();
			{
				PaletteContainer drawer = null;
				ToolEntry entry = null;
				drawer = new FloatingPaletteToolbar("Containers");
				// The first argument is the fully qualified name of the command class the factory
				// builds, so this id and getObjectType name the same class.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddPortCommand", "Port", "", new CreationFactory() {
					// A new command is returned on each call, so two creations never share one
					// command instance.
					public Object getNewObject() {
						SelectionCommand cmd = new AddPortCommand(getModelId());
						// ServiceViewEditor.this is needed because a plain this here would be the
						// anonymous CreationFactory. The command is bound to the editor that owns
						// this palette.
						cmd.setEditor(ServiceViewEditor.this);
						return cmd;
					}
					public Object getObjectType() {
						// The object type reported is the command class, not a model element
						// class; the creation tool works with commands.
						return AddPortCommand.class;
					}
				},
				WebMLImages.getDescriptor(WebMLImages.Key.PORT),
				WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_PORT)) {
					// Overrides the default tool so it can show an ESC hint and copy in the
					// entry's tool properties, including the group property set below.
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(this.getToolProperties());
						// In GEF, a tool set to unload when finished makes the palette return to
						// its default tool once one element is created, so each click on the entry
						// creates one element.
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				// Port alone gets the group key "Containers_1"; Job, Operation Group and Module
				// Unit all get "Containers_2". The key therefore keeps Port apart from the other
				// three entries of this toolbar.
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_1");
				// Entries are added in the order Port, Job, Operation Group, Module Unit.
				drawer.add(entry);
				// Same pattern as the Port entry: only the command class, the label and the images
				// differ.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddJobCommand", "Job", "", new CreationFactory() {
					public Object getNewObject() {
						SelectionCommand cmd = new AddJobCommand(getModelId());
						cmd.setEditor(ServiceViewEditor.this);
						return cmd;
					}
					public Object getObjectType() {
						return AddJobCommand.class;
					}
				},
				WebMLImages.getDescriptor(WebMLImages.Key.JOB),
				WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_JOB)) {
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(this.getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				// Shares "Containers_2" with Operation Group and Module Unit.
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_2");
				drawer.add(entry);
				// Creation entry for an operation group, built the same way with
				// AddOperationGroupCommand.
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddOperationGroupCommand", "Operation Group", "", new CreationFactory() {
					public Object getNewObject() {
						SelectionCommand cmd = new AddOperationGroupCommand(getModelId());
						cmd.setEditor(ServiceViewEditor.this);
						return cmd;
					}
					public Object getObjectType() {
						return AddOperationGroupCommand.class;
					}
				},
				WebMLImages.getDescriptor(WebMLImages.Key.OPERATION_GROUP),
				WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_OPERATION_GROUP)) {
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(this.getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_2");
				drawer.add(entry);
				// Creation entry for a module instance unit, labelled "Module Unit".
				entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand", "Module Unit", "", new CreationFactory() {
					public Object getNewObject() {
						SelectionCommand cmd = new AddModuleInstanceUnitCommand(getModelId());
						cmd.setEditor(ServiceViewEditor.this);
						return cmd;
					}
					public Object getObjectType() {
						return AddModuleInstanceUnitCommand.class;
					}
				},
				WebMLImages.getDescriptor(WebMLImages.Key.MODULE_UNIT),
				WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_MODULE_UNIT)) {
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(this.getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_2");
				drawer.add(entry);
				// The Containers toolbar goes into the list first, ahead of Links.
				paletteContainers.add(drawer);
			}
			{
				PaletteContainer drawer = null;
				// Link entries are added directly and get no group property, unlike the container
				// entries.
				drawer = new FloatingPaletteToolbar("Links");
				// Connection entries use ConnectionCommand instead of SelectionCommand, and the
				// tool follows a source-then-target click sequence.
				drawer.add(new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddLinkCommand", "Link", "", new CreationFactory() {
					public Object getNewObject() {
						ConnectionCommand cmd = new AddLinkCommand(getModelId());
						cmd.setEditor(ServiceViewEditor.this);
						return cmd;	
					}
					public Object getObjectType() {
						return AddLinkCommand.class;
					}
				},WebMLImages.getDescriptor(WebMLImages.Key.LINK),
				WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_LINK)) {
					public Tool createTool() {
						// Two hints: the first shows while the source is being picked, the second
						// after the source is chosen and while the target is being picked.
						MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
						tool.setProperties(this.getToolProperties());
						// As with the container tools, the palette falls back to the default tool
						// after one connection is drawn.
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				});
				// OK Link entry: the same as Link except for the command class and images.
				drawer.add(new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddOKLinkCommand", "OK Link", "", new CreationFactory() {
					public Object getNewObject() {
						ConnectionCommand cmd = new AddOKLinkCommand(getModelId());
						cmd.setEditor(ServiceViewEditor.this);
						return cmd;	
					}
					public Object getObjectType() {
						return AddOKLinkCommand.class;
					}
				},WebMLImages.getDescriptor(WebMLImages.Key.OK_LINK),
				WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_OK_LINK)) {
					public Tool createTool() {
						MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
						tool.setProperties(this.getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				});
				// KO Link entry: the same as Link except for the command class and images.
				drawer.add(new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddKOLinkCommand", "KO Link", "", new CreationFactory() {
					public Object getNewObject() {
						ConnectionCommand cmd = new AddKOLinkCommand(getModelId());
						cmd.setEditor(ServiceViewEditor.this);
						return cmd;	
					}
					public Object getObjectType() {
						return AddKOLinkCommand.class;
					}
				},WebMLImages.getDescriptor(WebMLImages.Key.KO_LINK),
				WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_KO_LINK)) {
					public Tool createTool() {
						MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
						tool.setProperties(this.getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				});
				// Links is the second and last toolbar, so the list holds two containers.
				paletteContainers.add(drawer);
			}
			// Registered only after both toolbars are in the list, so the handler sees the
			// complete set. The handler also receives this editor. If registration throws, the
			// catch returns null, even though the list is complete.
			this.setDynamicPaletteHandler(paletteContainers , new ServiceViewEditorPaletteHandler(this));
		}
		catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			return null;
		}
		return paletteContainers;
	}

	@Override
	protected final void fillReadOnlyPalette(PaletteRoot palette) {
	}

	@Override
	protected final void fillPalette(PaletteRoot palette) {
	}

	@Override
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
		// One variable is reused for each action; each action is wrapped and added before the
		// variable is reassigned, so no earlier action is lost.
		Action action = null;

		// Expand and collapse share the "expand" group, and they are the only entries whose first
		// flag is false; all other entries pass true, true.
		ExpandAllAction expandAllAction = new ExpandAllAction(this);
		actions.add(new MFContextMenuActionInfo(expandAllAction, 
				"com.cyderex.mf.ui.group.expand", false, true,
				null,0));

		CollapseAllAction collapseAllAction = new CollapseAllAction(this);
		actions.add(new MFContextMenuActionInfo(collapseAllAction, 
				"com.cyderex.mf.ui.group.expand", false, true,
				null,0));

		// Add actions follow a fixed pattern. The id is the action's fully qualified class name.
		// Text and description use the same label, and the icon matches the palette icon for the
		// same element.
		action = new AddPortAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPortAction");
		action.setText("Add Port");
		action.setDescription("Add Port");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.PORT));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		action = new AddJobAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddJobAction");
		action.setText("Add Job");
		action.setDescription("Add Job");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.JOB));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		action = new AddOperationGroupAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddOperationGroupAction");
		action.setText("Add Operation Group");
		action.setDescription("Add Operation Group");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.OPERATION_GROUP));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		// Triggers can be added from the context menu only; no palette entry in this class creates
		// one.
		action = new AddTriggerAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddTriggerAction");
		action.setText("Add Trigger");
		action.setDescription("Add Trigger");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_TRIGGER));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		action = new AddModuleInstanceUnitAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddModuleInstanceUnitAction");
		action.setText("Add Module Unit");
		action.setDescription("Add Module Unit");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.MODULE_UNIT));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		action = new AddLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddLinkAction");
		action.setText("Add Link");
		action.setDescription("Add Link");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.LINK));
		// Add Link is the only add action with a shortcut. The key stroke matches character '\f'
		// (code 12), key code 108 ('l') and SWT.MOD1. Ctrl+L yields character 12 because 'L' is 76
		// and a control character is the letter minus 64: 76 - 64 = 12. The accelerator SWT.MOD1 |
		// 'L' ORs the modifier bit with the letter code. SWT.MOD1 is Ctrl on most platforms and
		// Command on macOS.
		actions
				.add(new MFContextMenuActionInfo(
						action, "group.add", true, true,
						KeyStroke.getPressed('\f', 108, SWT.MOD1),
						SWT.MOD1 | 'L'));

		action = new AddOKLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddOKLinkAction");
		action.setText("Add OK Link");
		action.setDescription("Add OK Link");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.OK_LINK));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		action = new AddKOLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddKOLinkAction");
		action.setText("Add KO Link");
		action.setDescription("Add KO Link");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.KO_LINK));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		// Join actions reuse the icons of the matching Add link actions and sit in the same "add"
		// group.
		action = new JoinWithLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithLinkAction");
		action.setText("Join with Link");
		action.setDescription("Join with Link");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.LINK));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		action = new JoinWithOKLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithOKLinkAction");
		action.setText("Join with OK Link");
		action.setDescription("Join with OK Link");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.OK_LINK));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		action = new JoinWithKOLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.JoinWithKOLinkAction");
		action.setText("Join with KO Link");
		action.setDescription("Join with KO Link");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.KO_LINK));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		// Convert actions go to the refactor group, separate from the add group.
		action = new ConvertToLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToLinkAction");
		action.setText("Convert to Link");
		action.setDescription("Convert to Link");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.LINK));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		action = new ConvertToOKLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToOKLinkAction");
		action.setText("Convert to OK Link");
		action.setDescription("Convert to OK Link");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.OK_LINK));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		action = new ConvertToKOLinkAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToKOLinkAction");
		action.setText("Convert to KO Link");
		action.setDescription("Convert to KO Link");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.KO_LINK));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		// This action and the next share the visible text "Convert To...". They differ only by id,
		// description and icon: one for units, one for sub units.
		action = new ConvertToAnotherUnitAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherUnitAction");
		action.setText("Convert To...");
		action.setDescription("Convert to another unit");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.CONVERT_TO_ANOTHER_UNIT));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		action = new ConvertToAnotherSubUnitAction(this);
		action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction");
		action.setText("Convert To...");
		action.setDescription("Convert to another sub unit");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.CONVERT_TO_ANOTHER_SUB_UNIT));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		// Both generate actions share the generate group.
		action = new GenerateLogicOnlyAction(this);
		action.setId("com.cyderex.ide.ui.actions.GenerateLogicOnlyAction");
		action.setText("Generate Logic Descriptors Only");
		action.setDescription("Generate Logic Descriptors Only");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_LOGIC_ONLY));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.generate", true, true,
				null,0));

		action = new GenerateSelectedElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.GenerateSelectedElementsAction");
		action.setText("Generate Selection");
		action.setDescription("Generate Selection");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_SELECTED_ELEMENTS));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.generate", true, true,
				null,0));

		// Problem search and reference search share the search group.
		action = new FindModelProblemsAction(this);
		action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
		action.setText("Find Model Problems");
		action.setDescription("Find Model Problems");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.FIND_MODEL_PROBLEMS));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.search", true, true,
				null,0));

		action = new SearchReferencesAction(this);
		action.setId("com.cyderex.ide.ui.actions.SearchReferencesAction");
		action.setText("Search References");
		action.setDescription("Search References");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SEARCH));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.search", true, true,
				null,0));

		// Navigation actions use GEF's GROUP_REST group, not one of the custom group ids.
		action = new GotoMasterEntityAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoMasterEntityAction");
		action.setText("Go to Master Entity");
		action.setDescription("Go to Master Entity");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ENTITY));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_REST, true, true,
				null,0));

		action = new GoToModuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToModuleAction");
		action.setText("Go to Module");
		action.setDescription("Go to Module");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERIC_MODULE));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_REST, true, true,
				null,0));

		action = new GotoRoleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoRoleAction");
		action.setText("Go to Relationship Role");
		action.setDescription("Go to Relationship Role");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.REL));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_REST, true, true,
				null,0));

		action = new GoToJobAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToJobAction");
		action.setText("Go to Job");
		action.setDescription("Go to Job");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.JOB));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_REST, true, true,
				null,0));

		// Layout actions that reshape connections are also placed in the refactor group.
		action = new StraightenLinksAction(this);
		action.setId("com.cyderex.ide.ui.actions.StraightenLinksAction");
		action.setText("Straighten Connections");
		action.setDescription("Straighten Connections");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.STRAIGHTEN_LINKS));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		action = new SeparateOverlappingConnectionsAction(this);
		action.setId("com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction");
		action.setText("Separate Overlapping Connections");
		action.setDescription("Separate Overlapping Connections");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SEPARATE_OVERLAPPING_CONNECTION));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		action = new GoToSourceAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToSourceAction");
		action.setText("Go to Source");
		action.setDescription("Go to Source");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GOTO_SOURCE));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_REST, true, true,
				null,0));

		action = new GoToTargetAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToTargetAction");
		action.setText("Go to Target");
		action.setDescription("Go to Target");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GOTO_TARGET));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_REST, true, true,
				null,0));

		action = new AddPropertyAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
		action.setText("Add Property");
		action.setDescription("Add Property");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_PROPERTY));
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		// The validation rule action is the only fixed action here with no image descriptor set.
		action = new AddVRuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddVRuleAction");
		action.setText("Add Validation Rule");
		action.setDescription("Add Validation Rule");
		actions.add(new MFContextMenuActionInfo(action, 
				"group.add", true, true,
				null,0));

		// Both paste variants sit in GEF's GROUP_COPY group, next to the standard copy and paste
		// entries.
		action = new PasteWithoutExternalLinksAction(this);
		action.setId("com.cyderex.ide.ui.actions.PasteWithoutExternalLinksAction");
		action.setText("Paste without External Links");
		action.setDescription("Paste without External Links");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.PASTE));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_COPY, true, true,
				null,0));

		action = new PasteSpecialAction(this);
		action.setId("com.cyderex.ide.ui.actions.PasteSpecialAction");
		action.setText("Paste Special...");
		action.setDescription("Paste Special");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.PASTE));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_COPY, true, true,
				null,0));

		action = new SurroundWithGroupAction(this);
		action.setId("com.cyderex.ide.ui.actions.SurroundWithGroupAction");
		action.setText("Surround with Operation Group");
		action.setDescription("Surround with Operation Group");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.OPERATION_GROUP));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		action = new TransformIntoModuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.TransformIntoModuleAction");
		action.setText("Transform into Module...");
		action.setDescription("Transform into Module...");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.MODULE_VIEW));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		action = new MoveElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.MoveElementsAction");
		action.setText("Move...");
		action.setDescription("Move...");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.MOVE_ELEMENTS));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.refactor", true, true,
				null,0));

		// The second action with a shortcut: key code SWT.F8 with no modifier. SWT.F8 is also
		// passed as the accelerator value.
		action = new ParametersCouplingAction(this);
		action.setId("com.cyderex.ide.ui.actions.ParametersCouplingAction");
		action.setText("Parameters Coupling...");
		action.setDescription("Parameters Coupling...");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.PARAMETERS_COUPLING));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_REST, true, true,
				KeyStroke.getPressed(SWT.F8, SWT.NONE),
				SWT.F8));

		// Diagram image export, in GROUP_REST with the navigation actions.
		action = new ExportWebMLDiagramImageAction(this);
		action.setId("com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction");
		action.setText("Export Diagram Image...");
		action.setDescription("Export Diagram Image...");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.EXPORT_DIAGRAM_IMAGE));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_REST, true, true,
				null,0));

		// Validation rule, unit definition, unit reference and reference help all share the help
		// group.
		action = new GoToValidationRuleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToValidationRuleAction");
		action.setText("Go to Validation Rule");
		action.setDescription("Go to Validation Rule");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.VALIDATION_RULE));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.help", true, true,
				null,0));

		action = new GoToUnitDescriptorAction(this);
		action.setId("com.cyderex.ide.ui.actions.GoToUnitDescriptorAction");
		action.setText("Go to Unit Definition");
		action.setDescription("Go to Unit Definition");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.UNIT_DEFINITION));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.help", true, true,
				null,0));

		action = new UnitReferenceAction(this);
		action.setId("com.cyderex.ide.ui.actions.UnitReferenceAction");
		action.setText("Unit Reference");
		action.setDescription("Unit Reference");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.UNIT_REFERENCE));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.help", true, true,
				null,0));

		// Fragment import, in GROUP_REST.
		action = new ImportProjectFragmentsAction(this);
		action.setId("com.cyderex.ide.ui.actions.ImportProjectFragmentsAction");
		action.setText("Import Project Fragments...");
		action.setDescription("Import Project Fragments...");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.IMPORT_PROJECT_FRAGMENTS));
		actions.add(new MFContextMenuActionInfo(action, 
				GEFActionConstants.GROUP_REST, true, true,
				null,0));

		// Labelled "Reference" in both text and description, and placed in the help group.
		action = new ContextualHelpAction(this);
		action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
		action.setText("Reference");
		action.setDescription("Reference");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.CONTEXTUAL_HELP));
		actions.add(new MFContextMenuActionInfo(action, 
				"com.cyderex.mf.ui.group.help", true, true,
				null,0));

		// Factory-made sub-unit actions use the five-argument MFContextMenuActionInfo constructor,
		// so no key code is given. They are appended after all fixed actions, in the add group.
		for (SelectionAction selAction : new SubUnitActionFactory()
				.createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction,
					"group.add", true, true, null));
		}

		// Validation-rule actions from their factory come after the sub-unit ones, in the same
		// group and with the same constructor.
		for (SelectionAction selAction : new VRuleActionFactory()
				.createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction,
					"group.add", true, true, null));
		}
		// Plugin actions are not appended directly; insertPluginAction receives the list and
		// places each one. They are handled last, so every fixed and factory action is already in
		// the list.
		for (PluginSelectionAction pluginAction : MFUIPlugin
				.getDefault().createPluginActions(this)) {
			this.insertPluginAction(pluginAction, actions);
		}
		// The caller receives the newly built list; nothing is stored on the editor here.
		return actions;
	}

	@Override
	protected final IMFContextMenuContributor createContextMenuContributor(
			IWorkbenchPart part) {
		return new ServiceViewEditorContextMenuContributor(part);
	}

	@Override
	protected final IMFRefreshStrategy getOutlineRefreshStrategy() {
		// Unlike REFRESH_STRATEGY, the outline strategy is a new object on every call, so separate
		// outlines do not share one instance.
		return new ServiceViewOutlineRefreshStrategy();
	}
	
	@Override
	protected TreeListener getMultiContentOutlineTreeListener(){
		// A fresh tree listener is returned per call.
		return new ContentOutlineTreeListener();
	}

	@Override
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(IServiceView.class);

		return rootPublicTypes;
	}
	
	@Override
	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes, Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs, Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs){
		// The edit part factory receives the root types and both config maps exactly as the base
		// class passes them in.
		return new WebMLGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
	}
	@Override
	protected int getInitialPaletteColumns() {
		return 3;
	}
	@Override
	protected boolean enableSnapToHelper() {
		return true;
	}
	@Override
	protected boolean isEnableTopToolBarShadow() {		
		return false;
	}

	@Override
	protected String getAerialViewLayer() {
		return "Primary Layer";
	}

	@Override
	protected ITopToolBarContributor createTopToolBarContributor() {
		return new WebViewTopToolBarContributor(this);
	}

	@Override
	protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor(){
		return new WebMLAlignmentButtonContributor(this);
	}
}
