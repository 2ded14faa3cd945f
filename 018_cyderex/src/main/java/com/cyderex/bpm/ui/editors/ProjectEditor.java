/*
 * Builds the BPM project graph editor on top of MFGraphEditor by answering the base class's
 * configuration hooks. It returns shared handler instances, the node, connection and tree
 * configuration maps from ProjectEditorConfigs, and fresh collaborator objects for menus,
 * warnings, bookmarks and toolbars. It lays out the left palette as nine containers of creation
 * tool entries. Each entry's factory produces a new add command built with the model id "bpm" and
 * bound back to this editor. The context menu is a fixed list of actions in named groups, followed
 * by whatever plugin actions MFUIPlugin contributes. The model id from getModelId ties the palette
 * preferences and every add command to the same "bpm" key.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.AddEmbeddedSubprocessAction;
import com.cyderex.bpm.ui.actions.AddFlowConnectorAction;
import com.cyderex.bpm.ui.actions.AddGroupAction;
import com.cyderex.bpm.ui.actions.AddLaneAction;
import com.cyderex.bpm.ui.actions.AddLocalParameterAction;
import com.cyderex.bpm.ui.actions.AddMessageFlowAction;
import com.cyderex.bpm.ui.actions.AddParameterAction;
import com.cyderex.bpm.ui.actions.AddPoolAction;
import com.cyderex.bpm.ui.actions.AddServiceTaskAction;
import com.cyderex.bpm.ui.actions.AddStartMeasurementAction;
import com.cyderex.bpm.ui.actions.AddStopMeasurementAction;
import com.cyderex.bpm.ui.actions.AddSubprocessAction;
import com.cyderex.bpm.ui.actions.AddTextAnnotationAction;
import com.cyderex.bpm.ui.actions.AddToScenarioAction;
import com.cyderex.bpm.ui.actions.AddUserTaskAction;
import com.cyderex.bpm.ui.actions.CollapseEmbeddedProcessAction;
import com.cyderex.bpm.ui.actions.ContextualHelpAction;
import com.cyderex.bpm.ui.actions.EditEmbeddedProcessStandaloneAction;
import com.cyderex.bpm.ui.actions.ExpandEmbeddedProcessAction;
import com.cyderex.bpm.ui.actions.ExtractAsGlobalTaskAction;
import com.cyderex.bpm.ui.actions.MoveIntoEmbeddedSubprocessAction;
import com.cyderex.bpm.ui.actions.MoveIntoExternalProcessAction;
import com.cyderex.bpm.ui.actions.PasteWithoutExternalFlowsAction;
import com.cyderex.bpm.ui.actions.RemoveFromScenarioAction;
import com.cyderex.bpm.ui.actions.SearchReferencesAction;
import com.cyderex.bpm.ui.actions.SurroundWithGroupAction;
import com.cyderex.bpm.ui.commands.AddComplexGatewayCommand;
import com.cyderex.bpm.ui.commands.AddEmbeddedSubprocessCommand;
import com.cyderex.bpm.ui.commands.AddEndCancelCommand;
import com.cyderex.bpm.ui.commands.AddEndCompensationCommand;
import com.cyderex.bpm.ui.commands.AddEndErrorCommand;
import com.cyderex.bpm.ui.commands.AddEndEventCommand;
import com.cyderex.bpm.ui.commands.AddEndMessageCommand;
import com.cyderex.bpm.ui.commands.AddEndMultipleCommand;
import com.cyderex.bpm.ui.commands.AddEndSignalCommand;
import com.cyderex.bpm.ui.commands.AddEndTerminateCommand;
import com.cyderex.bpm.ui.commands.AddExclusiveEventGatewayCommand;
import com.cyderex.bpm.ui.commands.AddExclusiveGatewayCommand;
import com.cyderex.bpm.ui.commands.AddFlowConnectorCommand;
import com.cyderex.bpm.ui.commands.AddGroupCommand;
import com.cyderex.bpm.ui.commands.AddInclusiveGatewayCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingCancelCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingCompensationCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingConditionalCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingErrorCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingLinkCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingMessageCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingMultipleCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingSignalCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateCatchingTimerCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateThrowingCompensationCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateThrowingEventCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateThrowingLinkCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateThrowingMessageCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateThrowingMultipleCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateThrowingSignalCommand;
import com.cyderex.bpm.ui.commands.AddLaneCommand;
import com.cyderex.bpm.ui.commands.AddMessageFlowCommand;
import com.cyderex.bpm.ui.commands.AddParallelGatewayCommand;
import com.cyderex.bpm.ui.commands.AddPoolCommand;
import com.cyderex.bpm.ui.commands.AddServiceTaskCommand;
import com.cyderex.bpm.ui.commands.AddStartConditionalCommand;
import com.cyderex.bpm.ui.commands.AddStartEventCommand;
import com.cyderex.bpm.ui.commands.AddStartMeasurementCommand;
import com.cyderex.bpm.ui.commands.AddStartMessageCommand;
import com.cyderex.bpm.ui.commands.AddStartMultipleCommand;
import com.cyderex.bpm.ui.commands.AddStartSignalCommand;
import com.cyderex.bpm.ui.commands.AddStartTimerCommand;
import com.cyderex.bpm.ui.commands.AddStopMeasurementCommand;
import com.cyderex.bpm.ui.commands.AddSubprocessCommand;
import com.cyderex.bpm.ui.commands.AddTextAnnotationCommand;
import com.cyderex.bpm.ui.commands.AddUserTaskCommand;
import com.cyderex.bpm.ui.viewers.BPMProjectOutlineRefreshStrategy;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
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
import com.cyderex.commons.mf.ui.editors.MFCustomBookmarkLayersProvider;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.commons.mf.ui.editors.MFPieMenuControl;
import com.cyderex.commons.mf.ui.editors.MFWarningLayerHelper;
import com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.mf.ui.tools.MFCreationTool;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.startup.WRUIStartupPlugin;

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
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Final editor class whose members are overrides of MFGraphEditor hooks. Most return a constant, a
 * static shared instance or a freshly built object, so the class keeps no per-instance state of
 * its own. The base class decides when each hook is called.
 */
public final class ProjectEditor extends MFGraphEditor {
	/**
	 * The static refresh strategy, title presentation and selection handler are created once when
	 * the class loads and are shared by every ProjectEditor instance. Any state they hold is
	 * therefore common to all open editors. Compare getOutlineRefreshStrategy, which builds a new
	 * object on each call.
	 */
	private static final IMFRefreshStrategy REFRESH_STRATEGY = new BPMProjectEditorRefreshStrategy();
	private static final IMFTitlePresentation TITLE_PRES = new BPMTitlePresentation();
	/**
	 * Holds null, so getGotoMarkerHandler gives the base class no marker handler for this editor.
	 */
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;
	/**
	 * The one selection handler instance shared by all editors of this class. It is exposed
	 * publicly through getSelectionHandler, while the refresh strategy getter is only protected.
	 */
	private static final IMFSelectionHandler SELECTION_HANDLER = new BPMProjectSelectionHandler();
	
	/**
	 * The returned "bpm" string is the key that links this editor to its model. It is passed to
	 * the constructor of every add command created by the palette factories, and to MFUIRegistry
	 * when palette viewer preferences are looked up in setPaletteViewer. Changing it changes both
	 * at once.
	 */
	protected final String getModelId() {
		return "bpm";
	}

	/**
	 * Returns the static shared strategy, so repeated calls yield the same object, unlike the
	 * outline strategy further down.
	 */
	protected final IMFRefreshStrategy getRefreshStrategy() {
		return REFRESH_STRATEGY;
	}

	protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
		return GOTO_MARKER_HANDLER;
	}

	public final IMFSelectionHandler getSelectionHandler() {
		return SELECTION_HANDLER;
	}

	public final IMFTitlePresentation getTitlePresentation() {
		return TITLE_PRES;
	}

	/**
	 * Returns the map held in the static ProjectEditorConfigs field itself, not a copy. Every
	 * editor instance and every call therefore sees the same map object, keyed by model element
	 * class.
	 */
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		return ProjectEditorConfigs.GRAPH_NODE_CONFIGS;
	}

	/**
	 * Same sharing as the node configs: the connection configuration map comes straight from the
	 * ProjectEditorConfigs static field.
	 */
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return ProjectEditorConfigs.CONNECTION_CONFIGS;
	}

	/**
	 * Public, unlike the two graph map getters above. It hands out the shared tree node
	 * configuration map, keyed by element class, from ProjectEditorConfigs.
	 */
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> getTreeNodeConfigs() {
		return ProjectEditorConfigs.TREE_NODE_CONFIGS;
	}

	/**
	 * Lets the base class store the viewer first, then applies the palette viewer preferences
	 * registered for this model id. The parameter is dereferenced after the super call, so a null
	 * viewer fails with a NullPointerException at the preference step.
	 */
	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
	    super.setPaletteViewer(paletteViewer);

        // The preferences are fetched from MFUIRegistry using getModelId, so they are the ones
        // stored under "bpm" rather than anything held by this editor instance.
        paletteViewer.setPaletteViewerPreferences
                (MFUIRegistry.getPaletteViewerPreferences(getModelId()));
    }

	/**
	 * Creates a new VerticalPaletteEditPartFactory on each call, so no factory state is carried
	 * between palette viewers.
	 */
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		return new VerticalPaletteEditPartFactory();
	}
	
	/**
	 * Read-only toolbar: the same entries as getTopToolBarEntries, but without the insert-space
	 * tools. Any Throwable, including Errors, is logged under the plugin id
	 * com.cyderex.commons.mf.ui. The method then returns null rather than a partial list, so
	 * callers must handle null.
	 */
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		try{
			
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			// paletteRoot is an inherited field. Its control tool entries come first in the list
			// and the zoom entries are appended after them.
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			return entries;	
		}
		catch(Throwable e){
			WRUIStartupPlugin.logException(e,"com.cyderex.commons.mf.ui");
		}
		return null;
	}
	
	/**
	 * Returns the same control and zoom entries as the read-only variant, in the same order, with
	 * the insert-space tool entries appended last. Failures are handled the same way.
	 */
	protected final List<ToolEntry> getTopToolBarEntries() {
		try{
			
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			// The only step that differs from getReadOnlyTopToolBarEntries. If it throws, the
			// control and zoom entries already gathered are dropped and the method falls through
			// to return null.
			entries.addAll(createInsertSpaceToolEntries());
			return entries;	
		}
		catch(Throwable e){
			// Logged under the shared MF UI plugin id, not a BPM-specific one, so failures here
			// appear together with the framework's own log entries.
			WRUIStartupPlugin.logException(e,"com.cyderex.commons.mf.ui");
		}
		return null;
	}

	/**
	 * Builds the left palette as a list of nine containers in this fixed order: Swimlanes,
	 * Activities, Gateways, Start Events, Intermediate Events, End Events, Connectors, Text,
	 * Measurement. Each container is filled first and then added to the list, so the list order is
	 * the display order handed to the base class. Together they hold 46 tool entries. Any
	 * Throwable while building them is logged and the method returns null instead of a partial
	 * palette.
	 */
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		try{
			
			List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
			// drawer and entry are reused for every container and tool entry. Each container must
			// be added to paletteContainers before drawer is reassigned, or it is lost.
			PaletteContainer drawer = null;
			ToolEntry entry = null;
			
			// First container, a floating toolbar holding the Pool, Lane and Group tools in that
			// order.
			drawer = new FloatingPaletteToolbar("Swimlanes");

			// Every creation entry follows this pattern. The first string is the fully qualified
			// name of the command class it creates, then come a label and a further text, and last
			// the small and large image descriptors. The factory and the createTool override are
			// anonymous classes that capture this editor.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddPoolCommand",
							"Pool", "", new CreationFactory() {
								// Called once per creation request, so each drop on the canvas
								// gets a new AddPoolCommand. Commands are never reused between
								// requests.
								public Object getNewObject() {
									// getModelId resolves to the enclosing editor's method, which
									// returns "bpm". The command is typed as SelectionCommand so
									// setEditor can be called on it.
									SelectionCommand cmd = new AddPoolCommand(getModelId());
									// ProjectEditor.this is needed because a plain this inside the
									// anonymous factory would refer to the factory. The command
									// must know this editor instance to act on its diagram.
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								// Reports the command class as the object type. It matches the
								// class name given as the entry's first argument, so the two must
								// be changed together.
								public Object getObjectType() {
									return AddPoolCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_POOL),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_POOL)) {
						// A new MFCreationTool is built each time the entry is activated. It
						// carries the ESC hint text and a copy of this entry's tool properties.
						// Setting unload-when-finished makes GEF drop back to the palette's
						// default tool after one creation, so the user picks the entry again to
						// place a second pool.
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Lane entry, built the same way as Pool. Its label is "Lane", its further text is
			// empty and its images use the TOOL_SMALL_LANE and TOOL_LARGE_LANE keys.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddLaneCommand",
							"Lane", "", new CreationFactory() {
								public Object getNewObject() {
									// Each request builds a new AddLaneCommand with the "bpm"
									// model id, bound to the outer editor.
									SelectionCommand cmd = new AddLaneCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddLaneCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_LANE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_LANE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Group entry, the last of the three swimlane tools. Its factory returns a new
			// AddGroupCommand for each creation request.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddGroupCommand",
							"Group", "", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddGroupCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddGroupCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_GROUP),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_GROUP)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);


			// Swimlanes is added first, so it is the first container in the returned list.
			paletteContainers.add(drawer);

			// Second container, holding the four activity tools: User Task, Service Task,
			// Subprocess and Embedded Subprocess.
			drawer = new FloatingPaletteToolbar("Activities");

			// User Task entry. Like every swimlane and activity entry, its third string is empty.
			// The gateway and event entries below pass a longer name there.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddUserTaskCommand",
							"User Task", "", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddUserTaskCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddUserTaskCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_USER_TASK),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_USER_TASK)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Service Task entry, built the same way. Its images come from the
			// TOOL_SMALL_SERVICE_TASK and TOOL_LARGE_SERVICE_TASK keys.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddServiceTaskCommand",
							"Service Task", "", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddServiceTaskCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddServiceTaskCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_SERVICE_TASK),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_SERVICE_TASK)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Subprocess entry. Its factory creates an AddSubprocessCommand, which is a separate
			// command class from the embedded variant that follows.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddSubprocessCommand",
							"Subprocess", "", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddSubprocessCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddSubprocessCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_SUBPROCESS),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_SUBPROCESS)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Embedded Subprocess entry, the last of the activities. The same command class,
			// AddEmbeddedSubprocessCommand, is also imported for the context-menu side, where
			// AddEmbeddedSubprocessAction offers the same element.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddEmbeddedSubprocessCommand",
							"Embedded Subprocess", "", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddEmbeddedSubprocessCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddEmbeddedSubprocessCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_EMBEDDED_SUBPROCESS),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_EMBEDDED_SUBPROCESS)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// The Activities container becomes the second element of the list.
			paletteContainers.add(drawer);

			// Third container, holding five gateway tools in this order: Exclusive, Inclusive,
			// Parallel, Complex and Exclusive Event.
			drawer = new FloatingPaletteToolbar("Gateways");

			// From here on, entries pass a short label and a longer third string. Here the label
			// is "Exclusive" and the third string is "Exclusive Gateway".
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddExclusiveGatewayCommand",
							"Exclusive", "Exclusive Gateway", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddExclusiveGatewayCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddExclusiveGatewayCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_EXCLUSIVE_GATEWAY),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_EXCLUSIVE_GATEWAY)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Inclusive gateway entry. Its label is "Inclusive" and its factory returns a new
			// AddInclusiveGatewayCommand on each request.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddInclusiveGatewayCommand",
							"Inclusive", "Inclusive Gateway", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddInclusiveGatewayCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddInclusiveGatewayCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INCLUSIVE_GATEWAY),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INCLUSIVE_GATEWAY)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Parallel gateway entry, third in the Gateways container.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddParallelGatewayCommand",
							"Parallel", "Parallel Gateway", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddParallelGatewayCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddParallelGatewayCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_PARALLEL_GATEWAY),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_PARALLEL_GATEWAY)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Complex gateway entry. Its images come from the TOOL_SMALL_COMPLEX_GATEWAY and
			// TOOL_LARGE_COMPLEX_GATEWAY keys.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddComplexGatewayCommand",
							"Complex", "Complex Gateway", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddComplexGatewayCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddComplexGatewayCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_COMPLEX_GATEWAY),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_COMPLEX_GATEWAY)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Exclusive Event gateway entry, the last gateway tool. Its factory creates
			// AddExclusiveEventGatewayCommand, which differs from the plain exclusive gateway
			// command at the top of this container.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddExclusiveEventGatewayCommand",
							"Exclusive Event", "Exclusive Event Gateway", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddExclusiveEventGatewayCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddExclusiveEventGatewayCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_EXCLUSIVE_EVENT_GATEWAY),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_EXCLUSIVE_EVENT_GATEWAY)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// The Gateways container becomes the third element of the list.
			paletteContainers.add(drawer);

			// Fourth container, holding six start event tools: Event, Message, Timer, Conditional,
			// Signal and Multiple. None of them set extra tool properties.
			drawer = new FloatingPaletteToolbar("Start Events");

			// The plain start event uses the label "Event" and the third string "Start Event". The
			// following entries keep the "Start" prefix only in their third string.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddStartEventCommand",
							"Event", "Start Event", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddStartEventCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddStartEventCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_EVENT),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_EVENT)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Message start event. Its factory builds AddStartMessageCommand with the "bpm" model
			// id.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddStartMessageCommand",
							"Message", "Start Message", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddStartMessageCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddStartMessageCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_MESSAGE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_MESSAGE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Timer start event, third in this container.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddStartTimerCommand",
							"Timer", "Start Timer", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddStartTimerCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddStartTimerCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_TIMER),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_TIMER)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Conditional start event. Its images come from the TOOL_SMALL_START_CONDITIONAL and
			// TOOL_LARGE_START_CONDITIONAL keys.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddStartConditionalCommand",
							"Conditional", "Start Conditional", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddStartConditionalCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddStartConditionalCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_CONDITIONAL),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_CONDITIONAL)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Signal start event, fifth in this container.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddStartSignalCommand",
							"Signal", "Start Signal", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddStartSignalCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddStartSignalCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_SIGNAL),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_SIGNAL)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Multiple start event, the last start tool. Its command class is
			// AddStartMultipleCommand.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddStartMultipleCommand",
							"Multiple", "Start Multiple", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddStartMultipleCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddStartMultipleCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_MULTIPLE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_MULTIPLE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// The Start Events container becomes the fourth element of the list.
			paletteContainers.add(drawer);

			// Fifth and largest container, with fifteen intermediate event tools. Unlike the other
			// containers, every entry here is tagged with two extra tool properties, a group value
			// and a family value. The first six catching entries carry group IntermediateEvents1,
			// the next three catching entries carry IntermediateEvents2, and the six throwing
			// entries carry IntermediateEvents3.
			drawer = new FloatingPaletteToolbar("Intermediate Events");

			// Intermediate catching message entry. Its label is the short "Message", the same
			// label used by the throwing message entry further down; the third strings tell them
			// apart.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateCatchingMessageCommand",
							"Message", "Intermediate Catching Message", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateCatchingMessageCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateCatchingMessageCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MESSAGE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_MESSAGE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			// The properties are set on the entry right after it is built and before it is added,
			// so any tool later made by createTool copies them through getToolProperties. The key
			// strings must match exactly whatever reads them, so they are repeated literally on
			// each of the fifteen entries.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
			drawer.add(entry);

			// Catching timer entry, second in group IntermediateEvents1.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateCatchingTimerCommand",
							"Timer", "Intermediate Catching Timer", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateCatchingTimerCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateCatchingTimerCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_TIMER),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_TIMER)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
			drawer.add(entry);

			// Catching conditional entry, third in group IntermediateEvents1. Like the others in
			// this group, it is tagged with the Catching family.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateCatchingConditionalCommand",
							"Conditional", "Intermediate Catching Conditional", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateCatchingConditionalCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateCatchingConditionalCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CONDITIONAL),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_CONDITIONAL)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
			drawer.add(entry);

			// Catching link entry. It is fourth of the six entries tagged IntermediateEvents1.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateCatchingLinkCommand",
							"Link", "Intermediate Catching Link", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateCatchingLinkCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateCatchingLinkCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_LINK),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_LINK)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
			drawer.add(entry);

			// Catching error entry. Its factory builds AddIntermediateCatchingErrorCommand with
			// the "bpm" model id.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateCatchingErrorCommand",
							"Error", "Intermediate Catching Error", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateCatchingErrorCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateCatchingErrorCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_ERROR),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_ERROR)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
			drawer.add(entry);

			// Catching cancel entry, the last one in group IntermediateEvents1.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateCatchingCancelCommand",
							"Cancel", "Intermediate Catching Cancel", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateCatchingCancelCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateCatchingCancelCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CANCEL),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_CANCEL)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents1");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
			drawer.add(entry);

			// Catching compensation entry. It starts the second group, so its tagging differs from
			// the entry above even though its family is still Catching.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateCatchingCompensationCommand",
							"Compensation", "Intermediate Catching Compensation", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateCatchingCompensationCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateCatchingCompensationCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_COMPENSATION),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_COMPENSATION)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			// The group value changes to IntermediateEvents2 for the compensation, signal and
			// multiple catching entries, while the family stays Catching. For example, this entry
			// and the cancel entry above share the family but not the group.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents2");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
			drawer.add(entry);

			// Catching signal entry, second of the three tagged IntermediateEvents2.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateCatchingSignalCommand",
							"Signal", "Intermediate Catching Signal", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateCatchingSignalCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateCatchingSignalCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_SIGNAL),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_SIGNAL)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents2");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
			drawer.add(entry);

			// Catching multiple entry, the last catching tool.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateCatchingMultipleCommand",
							"Multiple", "Intermediate Catching Multiple", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateCatchingMultipleCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateCatchingMultipleCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MULTIPLE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_MULTIPLE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents2");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
			drawer.add(entry);

			// First throwing entry, labelled "Event". It opens group IntermediateEvents3.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateThrowingEventCommand",
							"Event", "Intermediate Throwing Event", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateThrowingEventCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateThrowingEventCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_EVENT),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_EVENT)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			// Throwing entries switch both values, to group IntermediateEvents3 and family
			// Throwing. The same pair is repeated on all six throwing entries.
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents3");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Throwing");
			drawer.add(entry);

			// Throwing message entry. Its command class is AddIntermediateThrowingMessageCommand,
			// distinct from the catching message command at the top of this container.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateThrowingMessageCommand",
							"Message", "Intermediate Throwing Message", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateThrowingMessageCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateThrowingMessageCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MESSAGE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_MESSAGE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents3");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Throwing");
			drawer.add(entry);

			// Throwing link entry. It is built with the same pattern as the catching link but
			// creates a separate command class.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateThrowingLinkCommand",
							"Link", "Intermediate Throwing Link", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateThrowingLinkCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateThrowingLinkCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_LINK),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_LINK)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents3");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Throwing");
			drawer.add(entry);

			// Throwing compensation entry, fourth of the throwing tools.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateThrowingCompensationCommand",
							"Compensation", "Intermediate Throwing Compensation", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateThrowingCompensationCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateThrowingCompensationCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_COMPENSATION),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_COMPENSATION)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents3");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Throwing");
			drawer.add(entry);

			// Throwing signal entry. Its images come from the
			// TOOL_SMALL_INTERMEDIATE_THROWING_SIGNAL and TOOL_LARGE_INTERMEDIATE_THROWING_SIGNAL
			// keys.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateThrowingSignalCommand",
							"Signal", "Intermediate Throwing Signal", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateThrowingSignalCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateThrowingSignalCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_SIGNAL),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_SIGNAL)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents3");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Throwing");
			drawer.add(entry);

			// Throwing multiple entry, the fifteenth and last intermediate tool.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddIntermediateThrowingMultipleCommand",
							"Multiple", "Intermediate Throwing Multiple", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddIntermediateThrowingMultipleCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddIntermediateThrowingMultipleCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MULTIPLE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_MULTIPLE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents3");
			entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Throwing");
			drawer.add(entry);

			// The Intermediate Events container becomes the fifth element of the list.
			paletteContainers.add(drawer);

			// Sixth container, holding eight end event tools: Event, Message, Error, Cancel,
			// Compensation, Signal, Multiple and Terminate. Like the start events, they carry no
			// group or family tool properties.
			drawer = new FloatingPaletteToolbar("End Events");

			// The plain end event uses the label "Event" and the third string "End Event",
			// mirroring the start event entry.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddEndEventCommand",
							"Event", "End Event", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddEndEventCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddEndEventCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_EVENT),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_EVENT)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Message end event. Its factory builds a new AddEndMessageCommand on each request.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddEndMessageCommand",
							"Message", "End Message", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddEndMessageCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddEndMessageCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_MESSAGE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_MESSAGE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Error end event, third in this container.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddEndErrorCommand",
							"Error", "End Error", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddEndErrorCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddEndErrorCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_ERROR),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_ERROR)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Cancel end event. Its command class is AddEndCancelCommand.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddEndCancelCommand",
							"Cancel", "End Cancel", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddEndCancelCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddEndCancelCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_CANCEL),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_CANCEL)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Compensation end event, fifth in this container.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddEndCompensationCommand",
							"Compensation", "End Compensation", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddEndCompensationCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddEndCompensationCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_COMPENSATION),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_COMPENSATION)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Signal end event. Its images come from the TOOL_SMALL_END_SIGNAL and
			// TOOL_LARGE_END_SIGNAL keys.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddEndSignalCommand",
							"Signal", "End Signal", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddEndSignalCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddEndSignalCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_SIGNAL),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_SIGNAL)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Multiple end event, seventh in this container.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddEndMultipleCommand",
							"Multiple", "End Multiple", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddEndMultipleCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddEndMultipleCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_MULTIPLE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_MULTIPLE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Terminate end event, the last end tool. It is the only end entry with no matching
			// start or intermediate variant in this palette.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddEndTerminateCommand",
							"Terminate", "End Terminate", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddEndTerminateCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddEndTerminateCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_TERMINATE),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_TERMINATE)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// The End Events container becomes the sixth element of the list.
			paletteContainers.add(drawer);

			// Seventh container, holding the two connector tools. Unlike the node entries, they
			// are built inline inside drawer.add without going through the entry local.
			drawer = new FloatingPaletteToolbar("Connectors");

			// Connector entries use MFConnectionCreationToolEntry, whose tools connect two
			// existing elements instead of dropping a new one.
			drawer.add(
					new MFConnectionCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddFlowConnectorCommand",
							"Sequence Flow", "", new CreationFactory() {
								public Object getNewObject() {
									// The factory builds a ConnectionCommand rather than a
									// SelectionCommand. It still needs the model id and
									// ProjectEditor.this for the same reasons as the node
									// commands.
									ConnectionCommand cmd = new AddFlowConnectorCommand(
											getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddFlowConnectorCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_FLOW_CONNECTOR),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_FLOW_CONNECTOR)) {
						public Tool createTool() {
							// The connection tool takes two status texts, one prompting for the
							// source click and one for the target click. It is still unloaded
							// after one connection, so a second flow needs the entry picked again.
							MFConnectionCreationTool tool = new MFConnectionCreationTool(
									"Click on the source element - Press ESC to cancel",
									"Click on the target element - Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					});

			// Message Flow entry, built exactly like Sequence Flow except for its command class
			// and images. Its factory returns a new AddMessageFlowCommand on each request.
			drawer.add(
					new MFConnectionCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddMessageFlowCommand",
							"Message Flow", "", new CreationFactory() {
								public Object getNewObject() {
									ConnectionCommand cmd = new AddMessageFlowCommand(
											getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddMessageFlowCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_MESSAGE_FLOW),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_MESSAGE_FLOW)) {
						public Tool createTool() {
							MFConnectionCreationTool tool = new MFConnectionCreationTool(
									"Click on the source element - Press ESC to cancel",
									"Click on the target element - Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					});

			// The Connectors container becomes the seventh element of the list.
			paletteContainers.add(drawer);

			// Eighth container. Text is the only container built as an MFPaletteToolbar instead of
			// a FloatingPaletteToolbar, so it may be shown differently from the others.
			drawer = new MFPaletteToolbar("Text");

			// Text Annotation entry, the only entry in the Text container. It follows the node
			// entry pattern with an empty third string.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddTextAnnotationCommand",
							"Text Annotation", "", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddTextAnnotationCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddTextAnnotationCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_TEXT_ANNOTATION),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_TEXT_ANNOTATION)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			paletteContainers.add(drawer);

			// Ninth and last container, holding the Start Measurement and Stop Measurement tools.
			drawer = new FloatingPaletteToolbar("Measurement");

			// Start Measurement entry. Its images use the MEASUREMENT_START keys, the same small
			// image the context menu's Add Start Measurement action shows.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddStartMeasurementCommand",
							"Start Measurement", "", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddStartMeasurementCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddStartMeasurementCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_MEASUREMENT_START),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_MEASUREMENT_START)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			// Stop Measurement entry, the last tool built by this method.
			entry = new MFCreationToolEntry(
							"com.cyderex.bpm.ui.commands.AddStopMeasurementCommand",
							"Stop Measurement", "", new CreationFactory() {
								public Object getNewObject() {
									SelectionCommand cmd = new AddStopMeasurementCommand(getModelId());
									cmd.setEditor(ProjectEditor.this);
									return cmd;
								}

								public Object getObjectType() {
									return AddStopMeasurementCommand.class;
								}
							}, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_MEASUREMENT_STOP),
							BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_MEASUREMENT_STOP)) {
						public Tool createTool() {
							MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
							tool.setProperties(getToolProperties());
							tool.setUnloadWhenFinished(true);
							return tool;
						}
					};
			drawer.add(entry);

			paletteContainers.add(drawer);
			
			
			// Reached only if all 46 entries and nine containers were built without a Throwable.
			return paletteContainers;
		}
		catch(Throwable e){
			// A failure anywhere above discards every container built so far, so the base class
			// gets either the complete palette or null.
			WRUIStartupPlugin.logException(e,"com.cyderex.commons.mf.ui");
		}
		return null;
	}

	/**
	 * Adds nothing to the given root. Every creation tool for this editor is defined in
	 * getLeftToolBarPaletteContainers.
	 */
	protected final void fillReadOnlyPalette(PaletteRoot palette) {
	}

	/**
	 * Empty as well, so the editable palette root receives no entries from this class.
	 */
	protected final void fillPalette(PaletteRoot palette) {
	}

	/**
	 * Builds the context menu entries for the current editor: 28 built-in actions followed by
	 * plugin actions. Each info object records the action, a menu group id, two flags, an optional
	 * key stroke with an int, and is appended in the order written. A new list and new action
	 * objects are built on each call.
	 */
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
		// One variable typed as the JFace Action is reused for every built-in action. Only setId,
		// setText, setDescription and setImageDescriptor are applied through it.
		Action action = null;

		// Expand All and Collapse All keep whatever id, text and image their own classes give
		// them, since none are set here. They are the only two entries whose first flag is false;
		// every later entry passes true.
		ExpandAllAction action1 = new ExpandAllAction(this);
		actions.add(new MFContextMenuActionInfo(action1, "com.cyderex.mf.ui.group.expand",
				false, true, null, 0));
		CollapseAllAction action2 = new CollapseAllAction(this);
		actions.add(new MFContextMenuActionInfo(action2, "com.cyderex.mf.ui.group.expand",
				false, true, null, 0));
		// From here each action gets its class's fully qualified name as id, and identical text
		// and description. Fourteen actions in a row go into "group.add", from Add Pool through
		// Add Stop Measurement.
		action = new AddPoolAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddPoolAction");
		action.setText("Add Pool");
		action.setDescription("Add Pool");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_POOL));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Add Lane takes the small lane palette image, so the menu and palette show the same icon
		// for lanes.
		action = new AddLaneAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddLaneAction");
		action.setText("Add Lane");
		action.setDescription("Add Lane");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_LANE));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Add Group uses the small group tool image. Surround with Group further down reuses it.
		action = new AddGroupAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddGroupAction");
		action.setText("Add Group");
		action.setDescription("Add Group");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_GROUP));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddUserTaskAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddUserTaskAction");
		action.setText("Add User Task");
		action.setDescription("Add User Task");
		// The task and subprocess actions use element images such as USER_TASK, while Pool, Lane
		// and Group above use the TOOL_SMALL palette images.
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.USER_TASK));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddServiceTaskAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddServiceTaskAction");
		action.setText("Add Service Task");
		action.setDescription("Add Service Task");
		// Add Service Task takes the element image SERVICE_TASK rather than the palette tool image
		// used by the Service Task palette entry.
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.SERVICE_TASK));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddSubprocessAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddSubprocessAction");
		action.setText("Add Subprocess");
		action.setDescription("Add Subprocess");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.SUBPROCESS));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Add Embedded Subprocess uses the EMBEDDED_SUBPROCESS image, which Move into Embedded
		// Subprocess further down also uses.
		action = new AddEmbeddedSubprocessAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddEmbeddedSubprocessAction");
		action.setText("Add Embedded Subprocess");
		action.setDescription("Add Embedded Subprocess");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.EMBEDDED_SUBPROCESS));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Add Sequence Flow is the only entry given a key stroke and a non-zero int. Every other
		// entry passes null and 0.
		action = new AddFlowConnectorAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddFlowConnectorAction");
		action.setText("Add Sequence Flow");
		action.setDescription("Add Sequence Flow");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_FLOW_CONNECTOR));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, KeyStroke
				.getPressed('\f', 108, SWT.MOD1), 262220));
		// Add Message Flow carries no shortcut, unlike the sequence flow action before it.
		action = new AddMessageFlowAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddMessageFlowAction");
		action.setText("Add Message Flow");
		action.setDescription("Add Message Flow");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_MESSAGE_FLOW));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// The menu text reads "Add Condition Parameter" even though the class is
		// AddLocalParameterAction. It shares the PARAMETER image with the plain Add Parameter
		// action that follows.
		action = new AddLocalParameterAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddLocalParameterAction");
		action.setText("Add Condition Parameter");
		action.setDescription("Add Condition Parameter");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.PARAMETER));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddParameterAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddParameterAction");
		action.setText("Add Parameter");
		action.setDescription("Add Parameter");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.PARAMETER));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Add Text Annotation shows the same small image as the Text palette entry.
		action = new AddTextAnnotationAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddTextAnnotationAction");
		action.setText("Add Text Annotation");
		action.setDescription("Add Text Annotation");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_TEXT_ANNOTATION));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// The two measurement actions close "group.add". They reuse the measurement palette
		// images, split across two lines.
		action = new AddStartMeasurementAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddStartMeasurementAction");
		action.setText("Add Start Measurement");
		action.setDescription("Add Start Measurement");
		action.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.TOOL_SMALL_MEASUREMENT_START));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		action = new AddStopMeasurementAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddStopMeasurementAction");
		action.setText("Add Stop Measurement");
		action.setDescription("Add Stop Measurement");
		action.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.TOOL_SMALL_MEASUREMENT_STOP));
		actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
		// Expand Embedded Process, Collapse Embedded Process and Edit Standalone join the expand
		// group, bringing it to five entries together with Expand All and Collapse All.
		action = new ExpandEmbeddedProcessAction(this);
		action.setId("com.cyderex.bpm.ui.actions.ExpandEmbeddedProcessAction");
		action.setText("Expand Embedded Process");
		action.setDescription("Expand Embedded Process");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.EXPAND_EMBEDDED_PROCESS));
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.expand", true,
				true, null, 0));
		action = new CollapseEmbeddedProcessAction(this);
		action.setId("com.cyderex.bpm.ui.actions.CollapseEmbeddedProcessAction");
		action.setText("Collapse Embedded Process");
		action.setDescription("Collapse Embedded Process");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.COLLAPSE_EMBEDDED_PROCESS));
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.expand", true,
				true, null, 0));
		// Edit Standalone uses the PROCESS image, not an embedded-process image.
		action = new EditEmbeddedProcessStandaloneAction(this);
		action.setId("com.cyderex.bpm.ui.actions.EditEmbeddedProcessStandaloneAction");
		action.setText("Edit Standalone");
		action.setDescription("Edit Standalone");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.PROCESS));
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.expand", true,
				true, null, 0));
		// The only action in the "com.cyderex.mf.ui.group.search" group.
		action = new SearchReferencesAction(this);
		action.setId("com.cyderex.bpm.ui.actions.SearchReferencesAction");
		action.setText("Search References");
		action.setDescription("Search References");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.SEARCH));
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true,
				true, null, 0));
		// Placed in "org.eclipse.gef.group.copy", the copy group id defined by GEF's action
		// constants, so it sits next to the standard copy and paste entries.
		action = new PasteWithoutExternalFlowsAction(this);
		action.setId("com.cyderex.bpm.ui.actions.PasteWithoutExternalFlowsAction");
		action.setText("Paste without External Flows");
		action.setDescription("Paste without External Flows");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.PASTE));
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy", true,
				true, null, 0));
		// Surround with Group, Move into Embedded Subprocess and Move into External Subprocess
		// make up the refactor group, in that order.
		action = new SurroundWithGroupAction(this);
		action.setId("com.cyderex.bpm.ui.actions.SurroundWithGroupAction");
		action.setText("Surround with Group");
		action.setDescription("Surround with Group");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_GROUP));
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor",
				true, true, null, 0));
		action = new MoveIntoEmbeddedSubprocessAction(this);
		action.setId("com.cyderex.bpm.ui.actions.MoveIntoEmbeddedSubprocessAction");
		action.setText("Move into Embedded Subprocess");
		action.setDescription("Move into Embedded Subprocess");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.EMBEDDED_SUBPROCESS));
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor",
				true, true, null, 0));
		// The text says "External Subprocess" while the class is MoveIntoExternalProcessAction. It
		// uses the small pool image.
		action = new MoveIntoExternalProcessAction(this);
		action.setId("com.cyderex.bpm.ui.actions.MoveIntoExternalProcessAction");
		action.setText("Move into External Subprocess");
		action.setDescription("Move into External Subprocess");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_POOL));
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor",
				true, true, null, 0));
		// Add to Scenario, Remove from Scenario and Extract as Global Task go into GEF's
		// "org.eclipse.gef.group.rest" group, in that order.
		action = new AddToScenarioAction(this);
		action.setId("com.cyderex.bpm.ui.actions.AddToScenarioAction");
		action.setText("Add to Scenario");
		action.setDescription("Add to Scenario");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_ADD_TO_SCENARIO));
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true,
				true, null, 0));
		action = new RemoveFromScenarioAction(this);
		action.setId("com.cyderex.bpm.ui.actions.RemoveFromScenarioAction");
		action.setText("Remove from Scenario");
		action.setDescription("Remove from Scenario");
		action.setImageDescriptor(BPMImages
				.getDescriptor(BPMImages.Key.TOOL_REMOVE_FROM_SCENARIO));
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true,
				null, 0));
		// Extract as Global Task shows the GLOBAL_TASK image and is the last entry in the rest
		// group.
		action = new ExtractAsGlobalTaskAction(this);
		action.setId("com.cyderex.bpm.ui.actions.ExtractAsGlobalTaskAction");
		action.setText("Extract as Global Task");
		action.setDescription("Extract as Global Task");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.GLOBAL_TASK));
		actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true,
				true, null, 0));
		// Help is the last built-in entry and the only one in the help group.
		action = new ContextualHelpAction(this);
		action.setId("com.cyderex.bpm.ui.actions.ContextualHelpAction");
		action.setText("Help");
		action.setDescription("Help");
		action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.CONTEXTUAL_HELP));
		actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true,
				true, null, 0));

		// Plugin actions are asked for on every call and placed one at a time through the
		// inherited insertPluginAction. That method receives the same mutable list, so it decides
		// where each lands among the built-in entries.
		for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault().createPluginActions(this)) {
			insertPluginAction(pluginAction, actions);
		}

		// With no plugin actions, the result holds exactly the 28 built-in entries.
		return actions;
	}

	/**
	 * The contributor is given the workbench part passed in, not this editor, and a new one is
	 * built per call.
	 */
	protected final IMFContextMenuContributor createContextMenuContributor(IWorkbenchPart part) {
		return new BPMProjectEditorContextMenuContributor(part);
	}

	/**
	 * Unlike the static editor refresh strategy, a new outline strategy is created on each call,
	 * so outline views do not share one instance.
	 */
	protected final IMFRefreshStrategy getOutlineRefreshStrategy() {
		return new BPMProjectOutlineRefreshStrategy();
	}
	
	/**
	 * Builds a new set on each call holding only IBPMProject.class, so a caller that changes the
	 * returned set does not affect later calls.
	 */
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(IBPMProject.class);
		return rootPublicTypes;
	}

	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		// Passes the three arguments on unchanged to the BPM-specific edit part factory. The base
		// class supplies the root types and config maps, presumably from the getters above.
		return new BPMGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
	}

	/**
	 * The palette starts with three columns.
	 */
	protected int getInitialPaletteColumns() {
		return 3;
	}

	/**
	 * Returning true turns on the snap-to helper for this editor.
	 */
	protected boolean enableSnapToHelper() {
		return true;
	}

	/**
	 * "Printable Layers" matches GEF's LayerConstants.PRINTABLE_LAYERS key. The aerial view
	 * therefore shows the printable layers of the diagram.
	 */
	protected String getAerialViewLayer() {
		return "Printable Layers";
	}

	/**
	 * A new pie menu configuration provider is built per call. It takes no reference to this
	 * editor.
	 */
	protected MFPieMenuControl.PieMenuConfigurationProvider createPieMenuConfigurationProvider() {
		return new BPMPieMenuConfigurationProvider();
	}

	/**
	 * The warning file filter is given this editor, so it is tied to this instance and created
	 * anew on each call.
	 */
	protected MFWarningLayerHelper.IWarningFileFilter createWarningFileFilter() {
		return new BPMGraphEditorWarningFileFilter(this);
	}

	/**
	 * The bookmark layers provider is likewise bound to this editor instance.
	 */
	protected MFCustomBookmarkLayersProvider createCustomBookmarkLayersProvider() {
		return new BPMCustomBookmarkLayersProvider(this);
	}

	/**
	 * The top toolbar contributor receives this editor too, giving it access to members such as
	 * the toolbar entry getters above.
	 */
	protected ITopToolBarContributor createTopToolBarContributor() {
		return new BPMTopToolBarContributor(this);
	}
}
