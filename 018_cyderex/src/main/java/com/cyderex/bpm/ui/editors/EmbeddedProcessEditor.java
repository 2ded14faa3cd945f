/*
 * Configures the shared MFGraphEditor base for "bpm" models whose root public type is
 * IEmbeddedProcess, by answering the base class's hook methods. Static fields supply refresh,
 * title, marker and selection behaviour shared by every editor instance. Node, connection and tree
 * configurations come from static maps in EmbeddedProcessEditorConfigs. The editable left toolbar
 * is built from nine palette containers of creation tools, and each tool's factory builds a fresh
 * add command bound to this editor. getModelId feeds every such command as well as the palette
 * preferences lookup, and context-menu actions are rebuilt on each call, with plugin-contributed
 * actions merged in last.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.AddEmbeddedSubprocessAction;
import com.cyderex.bpm.ui.actions.AddFlowConnectorAction;
import com.cyderex.bpm.ui.actions.AddGroupAction;
import com.cyderex.bpm.ui.actions.AddLocalParameterAction;
import com.cyderex.bpm.ui.actions.AddParameterAction;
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
import com.cyderex.bpm.ui.commands.AddParallelGatewayCommand;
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
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Graph editor for bpm content.
 */
public final class EmbeddedProcessEditor extends MFGraphEditor {
  
  /**
   * Because it is static, one object serves every EmbeddedProcessEditor instance.
   * getRefreshStrategy hands out this same object, while getOutlineRefreshStrategy builds a new
   * BPMProjectOutlineRefreshStrategy on each call instead.
   */
  private static final IMFRefreshStrategy REFRESH_STRATEGY = new BPMProjectEditorRefreshStrategy();
  
  /**
   * One BPMTitlePresentation is created when the class loads and is shared by every instance;
   * getTitlePresentation returns it unchanged.
   */
  private static final IMFTitlePresentation TITLE_PRES = new BPMTitlePresentation();
  
  /**
   * Holds null, so getGotoMarkerHandler returns null to the base class for every instance of this
   * editor, and any code that asks for the handler has to cope with null.
   */
  private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;
  
  /**
   * A single EmbeddedProcessEditorSelectionHandler is reached through getSelectionHandler from
   * every open editor of this class. Any per-editor data kept inside it would therefore be shared
   * across all of them.
   */
  private static final IMFSelectionHandler SELECTION_HANDLER = new EmbeddedProcessEditorSelectionHandler();
  
  /**
   * The model id has two roles here: it is passed to the constructor of every add command that the
   * palette factories build, and it keys the palette viewer preferences fetched from MFUIRegistry
   * in setPaletteViewer. Changing it changes both at once.
   */
  protected final String getModelId() {
    return "bpm";
  }
  
  /**
   * Returns the static REFRESH_STRATEGY, so every call and every editor gets the same instance.
   */
  protected final IMFRefreshStrategy getRefreshStrategy() {
    return REFRESH_STRATEGY;
  }
  
  protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
    return GOTO_MARKER_HANDLER;
  }
  
  @Override
  public final IMFSelectionHandler getSelectionHandler() {
    return SELECTION_HANDLER;
  }
  
  public final IMFTitlePresentation getTitlePresentation() {
    return TITLE_PRES;
  }
  
  /**
   * Node configurations are keyed by model element class. The map is the static one held by
   * EmbeddedProcessEditorConfigs, so the same map object comes back on every call rather than a
   * per-editor copy.
   */
  @Override
  protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
    return EmbeddedProcessEditorConfigs.GRAPH_NODE_CONFIGS;
  }

  /**
   * Same pattern for connections: keys are element classes, values are connection configs, and the
   * map is the shared static one, not built per call.
   */
  @Override
  protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
    return EmbeddedProcessEditorConfigs.CONNECTION_CONFIGS;
  }  

  /**
   * This getter is public, unlike the node and connection getters, so callers outside the editor
   * hierarchy can read the tree configurations. It returns the shared static map.
   */
  @Override
  public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> getTreeNodeConfigs() {
    return EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS;
  }

  @Override
  protected void setPaletteViewer(PaletteViewer paletteViewer) {
    super.setPaletteViewer(paletteViewer);
    // Set the viewer preferences to reflect the preferences from the model plugin
    paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(getModelId()));
  }
  
  /**
   * A new VerticalPaletteEditPartFactory is created on every call rather than being shared between
   * calls or editors.
   */
  @Override
  protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
    return new VerticalPaletteEditPartFactory();
  }
  
  /**
   * Builds the toolbar used in read-only mode: control entries derived from the inherited
   * paletteRoot, followed by zoom entries. Unlike getTopToolBarEntries, it leaves out the
   * insert-space entries.
   */
  @Override
  protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
    // Any failure while building the entries is logged under the "com.cyderex.commons.mf.ui" id
    // and returns null instead of a partial list, so callers must handle null.
    try {
      List<ToolEntry> entries = new ArrayList<ToolEntry>();
            // The control entries are derived from the inherited paletteRoot field as it stands at
            // the moment this runs, and they always come before the zoom entries.
            entries.addAll(createControlToolEntries(paletteRoot));
            entries.addAll(createZoomToolEntries());
      return entries;
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
      return null;
    }
  }
  
  /**
   * Editable counterpart of getReadOnlyTopToolBarEntries: the same control and zoom entries in the
   * same order, with insert-space entries appended last. As there, any Throwable is logged under
   * "com.cyderex.commons.mf.ui" and null is returned instead of a partial list.
   */
  @Override
  protected final List<ToolEntry> getTopToolBarEntries() {
    try {
      List<ToolEntry> entries = new ArrayList<ToolEntry>();
            entries.addAll(createControlToolEntries(paletteRoot));
            entries.addAll(createZoomToolEntries());
            entries.addAll(createInsertSpaceToolEntries());
      return entries;
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
      return null;
    }
  }
  
  /**
   * Builds the editable palette as nine containers in fixed order: Swimlanes, Activities,
   * Gateways, Start Events, Intermediate Events, End Events, Connectors, Text and Measurement.
   * Each entry's id is the fully qualified name of the command its factory builds, and its two
   * image descriptors are the small and large variants of one BPMImages key. A Throwable anywhere
   * discards everything built so far: it is logged and null is returned.
   */
  @Override
  protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
    try {
      List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
      // drawer and entry are reused for every container and tool. Each entry must be added to the
      // current drawer, and each drawer to paletteContainers, before the variable is reassigned;
      // otherwise that object is silently dropped.
      PaletteContainer drawer = null;
      ToolEntry entry = null;
      // Swimlanes holds a single tool, Group, whose description is the empty string.
      drawer = new FloatingPaletteToolbar("Swimlanes");
      // Each MFCreationToolEntry is an anonymous subclass so that createTool can be overridden.
      // The anonymous CreationFactory passed to it is asked for a new object whenever a creation
      // happens.
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddGroupCommand", "Group", "", new CreationFactory() {
        // Returns a fresh AddGroupCommand on every request, so no command object is reused between
        // two placements. The command is built with the "bpm" model id.
        public Object getNewObject() {
          // setEditor receives EmbeddedProcessEditor.this, the enclosing editor; a bare this at
          // this point would be the anonymous factory, which is not a SelectionCommand target.
          SelectionCommand cmd = new AddGroupCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        // Reports the command class. It matches the class named by the entry id string, so the
        // object type and the id always point at the same command.
        public Object getObjectType() {
          return AddGroupCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_GROUP), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_GROUP)) {
        // The tool shows "Press ESC to cancel" as its message and copies this entry's tool
        // properties at the moment it is created. It is marked to unload once finished, so after
        // one group is placed the editor leaves this creation tool instead of staying in it.
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      // Activities holds four tools in this order: User Task, Service Task, Subprocess and
      // Embedded Subprocess. All four have empty descriptions.
      drawer = new FloatingPaletteToolbar("Activities");
      // Same shape as the Group entry: a new command per request, built with getModelId() and
      // bound to this editor. Only the command class, labels and image keys differ, and that holds
      // for every creation entry that follows.
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddUserTaskCommand", "User Task", "", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddUserTaskCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddUserTaskCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_USER_TASK), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_USER_TASK)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddServiceTaskCommand", "Service Task", "", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddServiceTaskCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddServiceTaskCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_SERVICE_TASK), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_SERVICE_TASK)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddSubprocessCommand", "Subprocess", "", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddSubprocessCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddSubprocessCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_SUBPROCESS), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_SUBPROCESS)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      // Embedded Subprocess builds AddEmbeddedSubprocessCommand, a different command from the
      // plain Subprocess entry above, with its own EMBEDDED_SUBPROCESS tool images.
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddEmbeddedSubprocessCommand", "Embedded Subprocess", "", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddEmbeddedSubprocessCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddEmbeddedSubprocessCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_EMBEDDED_SUBPROCESS), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_EMBEDDED_SUBPROCESS)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      // Gateways holds five tools. Unlike the swimlane and activity entries, each gateway carries
      // a description that differs from its label, such as "Exclusive Gateway" next to
      // "Exclusive".
      drawer = new FloatingPaletteToolbar("Gateways");
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddExclusiveGatewayCommand", "Exclusive", "Exclusive Gateway", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddExclusiveGatewayCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddExclusiveGatewayCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_EXCLUSIVE_GATEWAY), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_EXCLUSIVE_GATEWAY)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddInclusiveGatewayCommand", "Inclusive", "Inclusive Gateway", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddInclusiveGatewayCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddInclusiveGatewayCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INCLUSIVE_GATEWAY), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INCLUSIVE_GATEWAY)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddParallelGatewayCommand", "Parallel", "Parallel Gateway", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddParallelGatewayCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddParallelGatewayCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_PARALLEL_GATEWAY), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_PARALLEL_GATEWAY)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddComplexGatewayCommand", "Complex", "Complex Gateway", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddComplexGatewayCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddComplexGatewayCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_COMPLEX_GATEWAY), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_COMPLEX_GATEWAY)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      // Exclusive Event is the fifth and last gateway entry, so it ends up at the end of this
      // container.
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddExclusiveEventGatewayCommand", "Exclusive Event", "Exclusive Event Gateway", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddExclusiveEventGatewayCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddExclusiveEventGatewayCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_EXCLUSIVE_EVENT_GATEWAY), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_EXCLUSIVE_EVENT_GATEWAY)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      // Start Events holds six tools. Their labels drop the "Start" prefix that their descriptions
      // keep, so the tool labelled "Event" is described as "Start Event".
      drawer = new FloatingPaletteToolbar("Start Events");
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddStartEventCommand", "Event", "Start Event", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddStartEventCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddStartEventCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_EVENT), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_EVENT)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddStartMessageCommand", "Message", "Start Message", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddStartMessageCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddStartMessageCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_MESSAGE), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_MESSAGE)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddStartTimerCommand", "Timer", "Start Timer", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddStartTimerCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddStartTimerCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_TIMER), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_TIMER)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddStartConditionalCommand", "Conditional", "Start Conditional", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddStartConditionalCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddStartConditionalCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_CONDITIONAL), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_CONDITIONAL)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddStartSignalCommand", "Signal", "Start Signal", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddStartSignalCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddStartSignalCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_SIGNAL), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_SIGNAL)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddStartMultipleCommand", "Multiple", "Start Multiple", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddStartMultipleCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddStartMultipleCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_START_MULTIPLE), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_START_MULTIPLE)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      // Intermediate Events holds fifteen tools: nine catching, then six throwing. Each entry
      // receives a group value and a family value before it is added. Catching Message through
      // Cancel share "IntermediateEvents1"; catching Compensation, Signal and Multiple share
      // "IntermediateEvents2"; and all six throwing entries share "IntermediateEvents3". The
      // family is "Catching" or "Throwing" to match.
      drawer = new FloatingPaletteToolbar("Intermediate Events");
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateCatchingMessageCommand", "Message", "Intermediate Catching Message", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateCatchingMessageCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateCatchingMessageCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MESSAGE), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_MESSAGE)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      // These properties are stored on the entry itself. createTool copies getToolProperties()
      // into each new tool, so every tool built from this entry carries both the group and the
      // family value.
      entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents1");
      entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateCatchingTimerCommand", "Timer", "Intermediate Catching Timer", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateCatchingTimerCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateCatchingTimerCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_TIMER), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_TIMER)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateCatchingConditionalCommand", "Conditional", "Intermediate Catching Conditional", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateCatchingConditionalCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateCatchingConditionalCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CONDITIONAL), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_CONDITIONAL)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateCatchingLinkCommand", "Link", "Intermediate Catching Link", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateCatchingLinkCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateCatchingLinkCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_LINK), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_LINK)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateCatchingErrorCommand", "Error", "Intermediate Catching Error", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateCatchingErrorCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateCatchingErrorCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_ERROR), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_ERROR)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateCatchingCancelCommand", "Cancel", "Intermediate Catching Cancel", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateCatchingCancelCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateCatchingCancelCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CANCEL), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_CANCEL)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateCatchingCompensationCommand", "Compensation", "Intermediate Catching Compensation", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateCatchingCompensationCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateCatchingCompensationCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_COMPENSATION), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_COMPENSATION)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      // Compensation begins the second catching group, "IntermediateEvents2", while keeping the
      // "Catching" family used by the six entries before it.
      entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "IntermediateEvents2");
      entry.setToolProperty("$_TOOL_ENTRIES_GROUP_FAMILY_$", "Catching");
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateCatchingSignalCommand", "Signal", "Intermediate Catching Signal", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateCatchingSignalCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateCatchingSignalCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_SIGNAL), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_SIGNAL)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateCatchingMultipleCommand", "Multiple", "Intermediate Catching Multiple", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateCatchingMultipleCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateCatchingMultipleCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MULTIPLE), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_MULTIPLE)) {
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
      // First throwing entry. The group changes to "IntermediateEvents3" and the family to
      // "Throwing", and both stay that way through Multiple at the end of the container.
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateThrowingEventCommand", "Event", "Intermediate Throwing Event", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateThrowingEventCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateThrowingEventCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_EVENT), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_EVENT)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateThrowingMessageCommand", "Message", "Intermediate Throwing Message", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateThrowingMessageCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateThrowingMessageCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MESSAGE), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_MESSAGE)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateThrowingLinkCommand", "Link", "Intermediate Throwing Link", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateThrowingLinkCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateThrowingLinkCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_LINK), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_LINK)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateThrowingCompensationCommand", "Compensation", "Intermediate Throwing Compensation", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateThrowingCompensationCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateThrowingCompensationCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_COMPENSATION), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_COMPENSATION)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateThrowingSignalCommand", "Signal", "Intermediate Throwing Signal", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateThrowingSignalCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateThrowingSignalCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_SIGNAL), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_SIGNAL)) {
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
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddIntermediateThrowingMultipleCommand", "Multiple", "Intermediate Throwing Multiple", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddIntermediateThrowingMultipleCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddIntermediateThrowingMultipleCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MULTIPLE), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_MULTIPLE)) {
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
      paletteContainers.add(drawer);
      // End Events holds eight tools, from the plain End Event through Terminate. None of them
      // receives the group or family properties that the intermediate events get.
      drawer = new FloatingPaletteToolbar("End Events");
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddEndEventCommand", "Event", "End Event", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddEndEventCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddEndEventCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_EVENT), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_EVENT)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddEndMessageCommand", "Message", "End Message", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddEndMessageCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddEndMessageCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_MESSAGE), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_MESSAGE)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddEndErrorCommand", "Error", "End Error", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddEndErrorCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddEndErrorCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_ERROR), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_ERROR)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddEndCancelCommand", "Cancel", "End Cancel", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddEndCancelCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddEndCancelCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_CANCEL), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_CANCEL)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddEndCompensationCommand", "Compensation", "End Compensation", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddEndCompensationCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddEndCompensationCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_COMPENSATION), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_COMPENSATION)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddEndSignalCommand", "Signal", "End Signal", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddEndSignalCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddEndSignalCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_SIGNAL), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_SIGNAL)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddEndMultipleCommand", "Multiple", "End Multiple", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddEndMultipleCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddEndMultipleCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_MULTIPLE), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_MULTIPLE)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddEndTerminateCommand", "Terminate", "End Terminate", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddEndTerminateCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddEndTerminateCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_END_TERMINATE), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_END_TERMINATE)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      // Connectors holds one tool, for sequence flows. It is added inline without the entry
      // variable, and its factory builds a ConnectionCommand rather than a SelectionCommand.
      drawer = new FloatingPaletteToolbar("Connectors");
      drawer.add(new MFConnectionCreationToolEntry("com.cyderex.bpm.ui.commands.AddFlowConnectorCommand", "Sequence Flow", "", new CreationFactory() {
        public Object getNewObject() {
          // Like the node factories, this builds a new AddFlowConnectorCommand per request and
          // binds it to the enclosing editor before returning it.
          ConnectionCommand cmd = new AddFlowConnectorCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddFlowConnectorCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_FLOW_CONNECTOR), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_FLOW_CONNECTOR)) {
        public Tool createTool() {
          // The connection tool takes two status messages: one shown while the source element is
          // being picked and one while the target is. Like the creation tools, it copies the
          // entry's properties and unloads when finished, so each source-and-target pair makes one
          // flow.
          MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      });
      paletteContainers.add(drawer);
      // Text is the only container built as an MFPaletteToolbar rather than a
      // FloatingPaletteToolbar. It holds the single Text Annotation tool.
      drawer = new MFPaletteToolbar("Text");
      // The TOOL_SMALL_TEXT_ANNOTATION key used here is also the image of the Add Text Annotation
      // context-menu action.
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddTextAnnotationCommand", "Text Annotation", "", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddTextAnnotationCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddTextAnnotationCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_TEXT_ANNOTATION), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_TEXT_ANNOTATION)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      // Measurement holds Start Measurement and Stop Measurement, the last two tools of the
      // palette.
      drawer = new FloatingPaletteToolbar("Measurement");
      // The TOOL_SMALL_MEASUREMENT_START image chosen here is reused by AddStartMeasurementAction
      // in the context menu, and the stop entry below pairs the same way with
      // AddStopMeasurementAction.
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddStartMeasurementCommand", "Start Measurement", "", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddStartMeasurementCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddStartMeasurementCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_MEASUREMENT_START), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_MEASUREMENT_START)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      entry = new MFCreationToolEntry("com.cyderex.bpm.ui.commands.AddStopMeasurementCommand", "Stop Measurement", "", new CreationFactory() {
        public Object getNewObject() {
          SelectionCommand cmd = new AddStopMeasurementCommand(getModelId());
          cmd.setEditor(EmbeddedProcessEditor.this);
          return cmd;
        }  
        public Object getObjectType() {
          return AddStopMeasurementCommand.class;
        }
      }, BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_MEASUREMENT_STOP), BPMImages.getDescriptor(BPMImages.Key.TOOL_LARGE_MEASUREMENT_STOP)) {
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      // Reached only when every container was built without a Throwable. The list then holds the
      // nine containers in the order they were added above.
      return paletteContainers;
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
      return null;
    }
  }
  
  /**
   * Left empty: nothing is put into the read-only palette root here, and the read-only toolbar
   * comes from getReadOnlyTopToolBarEntries instead.
   */
  @Override
  protected final void fillReadOnlyPalette(PaletteRoot palette) {
  }

  /**
   * Also empty. The editable tools reach the editor through getLeftToolBarPaletteContainers and
   * getTopToolBarEntries, not through the palette root.
   */
  @Override
  protected final void fillPalette(PaletteRoot palette) {
  }

  /**
   * Builds a new list of context-menu entries on each call, with new action instances bound to
   * this editor. Each entry pairs an action with a menu group id: expand actions go to
   * "com.cyderex.mf.ui.group.expand", add actions to "group.add", and the rest to search, copy,
   * refactor, rest and help groups. Built-in actions are listed first; there is no try/catch, so
   * an exception thrown here reaches the caller.
   */
  public final List<MFContextMenuActionInfo> createSelectionActions() {
    List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
    // Reused for every action after Expand All and Collapse All. Each instance is wrapped and
    // added to the list before the variable is reassigned.
    Action action = null;
    // Expand All and Collapse All are added as constructed, with no id, text, description or image
    // set here. They also pass false as the first flag, where every other built-in action passes
    // true.
    ExpandAllAction expandAllAction = new ExpandAllAction(this);
    actions.add(new MFContextMenuActionInfo(expandAllAction, "com.cyderex.mf.ui.group.expand", false, true, null, SWT.NONE));
    CollapseAllAction collapseAllAction = new CollapseAllAction(this);
    actions.add(new MFContextMenuActionInfo(collapseAllAction, "com.cyderex.mf.ui.group.expand", false, true, null, SWT.NONE));
    // Each configured action gets its own fully qualified class name as id, and identical text and
    // description strings, before it is wrapped.
    action = new AddGroupAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddGroupAction");
    action.setText("Add Group");
    action.setDescription("Add Group");
    // Add Group reuses the TOOL_SMALL_GROUP palette image, as does Surround with Group further
    // down.
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_GROUP));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    action = new AddUserTaskAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddUserTaskAction");
    action.setText("Add User Task");
    action.setDescription("Add User Task");
    // The task and subprocess actions use the USER_TASK, SERVICE_TASK, SUBPROCESS and
    // EMBEDDED_SUBPROCESS keys rather than the TOOL_SMALL_ variants that the palette uses.
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.USER_TASK));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    action = new AddServiceTaskAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddServiceTaskAction");
    action.setText("Add Service Task");
    action.setDescription("Add Service Task");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.SERVICE_TASK));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    action = new AddSubprocessAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddSubprocessAction");
    action.setText("Add Subprocess");
    action.setDescription("Add Subprocess");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.SUBPROCESS));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    action = new AddEmbeddedSubprocessAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddEmbeddedSubprocessAction");
    action.setText("Add Embedded Subprocess");
    action.setDescription("Add Embedded Subprocess");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.EMBEDDED_SUBPROCESS));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    action = new AddFlowConnectorAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddFlowConnectorAction");
    action.setText("Add Sequence Flow");
    action.setDescription("Add Sequence Flow");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_FLOW_CONNECTOR));
    // Add Sequence Flow is the only entry given a key stroke and a last argument other than
    // SWT.NONE. Every other built-in entry passes null and SWT.NONE.
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, KeyStroke.getPressed('\f', 108, SWT.MOD1), 262220));
    // The menu text reads "Add Condition Parameter" while the id names AddLocalParameterAction.
    // Both parameter actions share the PARAMETER image.
    action = new AddLocalParameterAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddLocalParameterAction");
    action.setText("Add Condition Parameter");
    action.setDescription("Add Condition Parameter");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.PARAMETER));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    action = new AddParameterAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddParameterAction");
    action.setText("Add Parameter");
    action.setDescription("Add Parameter");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.PARAMETER));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    action = new AddTextAnnotationAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddTextAnnotationAction");
    action.setText("Add Text Annotation");
    action.setDescription("Add Text Annotation");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_TEXT_ANNOTATION));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    action = new AddStartMeasurementAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddStartMeasurementAction");
    action.setText("Add Start Measurement");
    action.setDescription("Add Start Measurement");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_MEASUREMENT_START));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    action = new AddStopMeasurementAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddStopMeasurementAction");
    action.setText("Add Stop Measurement");
    action.setDescription("Add Stop Measurement");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_MEASUREMENT_STOP));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, SWT.NONE));
    // The expand, collapse and standalone-edit actions share the "com.cyderex.mf.ui.group.expand"
    // group with Expand All and Collapse All.
    action = new ExpandEmbeddedProcessAction(this);
    action.setId("com.cyderex.bpm.ui.actions.ExpandEmbeddedProcessAction");
    action.setText("Expand Embedded Process");
    action.setDescription("Expand Embedded Process");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.EXPAND_EMBEDDED_PROCESS));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.expand", true, true, null, SWT.NONE));
    action = new CollapseEmbeddedProcessAction(this);
    action.setId("com.cyderex.bpm.ui.actions.CollapseEmbeddedProcessAction");
    action.setText("Collapse Embedded Process");
    action.setDescription("Collapse Embedded Process");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.COLLAPSE_EMBEDDED_PROCESS));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.expand", true, true, null, SWT.NONE));
    // Edit Standalone is shown with the PROCESS image.
    action = new EditEmbeddedProcessStandaloneAction(this);
    action.setId("com.cyderex.bpm.ui.actions.EditEmbeddedProcessStandaloneAction");
    action.setText("Edit Standalone");
    action.setDescription("Edit Standalone");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.PROCESS));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.expand", true, true, null, SWT.NONE));
    // Search References is the only action in the "com.cyderex.mf.ui.group.search" group.
    action = new SearchReferencesAction(this);
    action.setId("com.cyderex.bpm.ui.actions.SearchReferencesAction");
    action.setText("Search References");
    action.setDescription("Search References");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.SEARCH));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, SWT.NONE));
    // Paste without External Flows is placed in the copy group from GEFActionConstants, not in one
    // of the custom group ids.
    action = new PasteWithoutExternalFlowsAction(this);
    action.setId("com.cyderex.bpm.ui.actions.PasteWithoutExternalFlowsAction");
    action.setText("Paste without External Flows");
    action.setDescription("Paste without External Flows");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.PASTE));
    actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_COPY, true, true, null, SWT.NONE));
    // Surround with Group and both Move into actions share the "com.cyderex.mf.ui.group.refactor"
    // group.
    action = new SurroundWithGroupAction(this);
    action.setId("com.cyderex.bpm.ui.actions.SurroundWithGroupAction");
    action.setText("Surround with Group");
    action.setDescription("Surround with Group");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_GROUP));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, SWT.NONE));
    action = new MoveIntoEmbeddedSubprocessAction(this);
    action.setId("com.cyderex.bpm.ui.actions.MoveIntoEmbeddedSubprocessAction");
    action.setText("Move into Embedded Subprocess");
    action.setDescription("Move into Embedded Subprocess");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.EMBEDDED_SUBPROCESS));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, SWT.NONE));
    // The menu text says "Move into External Subprocess" and uses the pool image, while the class
    // is MoveIntoExternalProcessAction.
    action = new MoveIntoExternalProcessAction(this);
    action.setId("com.cyderex.bpm.ui.actions.MoveIntoExternalProcessAction");
    action.setText("Move into External Subprocess");
    action.setDescription("Move into External Subprocess");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_SMALL_POOL));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, SWT.NONE));
    // Add to Scenario, Remove from Scenario and Extract as Global Task all go to
    // GEFActionConstants.GROUP_REST.
    action = new AddToScenarioAction(this);
    action.setId("com.cyderex.bpm.ui.actions.AddToScenarioAction");
    action.setText("Add to Scenario");
    action.setDescription("Add to Scenario");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_ADD_TO_SCENARIO));
    actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, SWT.NONE));
    action = new RemoveFromScenarioAction(this);
    action.setId("com.cyderex.bpm.ui.actions.RemoveFromScenarioAction");
    action.setText("Remove from Scenario");
    action.setDescription("Remove from Scenario");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.TOOL_REMOVE_FROM_SCENARIO));
    actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, SWT.NONE));
    action = new ExtractAsGlobalTaskAction(this);
    action.setId("com.cyderex.bpm.ui.actions.ExtractAsGlobalTaskAction");
    action.setText("Extract as Global Task");
    action.setDescription("Extract as Global Task");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.GLOBAL_TASK));
    actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, SWT.NONE));
    // Help is the last built-in action and sits alone in "com.cyderex.mf.ui.group.help".
    action = new ContextualHelpAction(this);
    action.setId("com.cyderex.bpm.ui.actions.ContextualHelpAction");
    action.setText("Help");
    action.setDescription("Help");
    action.setImageDescriptor(BPMImages.getDescriptor(BPMImages.Key.CONTEXTUAL_HELP));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, SWT.NONE));
    // Plugin actions are created for this editor by the MFUIPlugin default instance. Each is
    // handed to the inherited insertPluginAction together with the list built above, and where it
    // lands is decided there.
    for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault().createPluginActions(this)) {
      insertPluginAction(pluginAction, actions);
    }
    return actions;
  }

  /**
   * Builds a new contributor on each call, for the workbench part passed in rather than for this
   * editor.
   */
  protected final IMFContextMenuContributor createContextMenuContributor(IWorkbenchPart part) {
    return new BPMProjectEditorContextMenuContributor(part);
  }
  
  /**
   * New instance on every call, unlike the static REFRESH_STRATEGY returned by getRefreshStrategy.
   */
  protected final IMFRefreshStrategy getOutlineRefreshStrategy() {
    return new BPMProjectOutlineRefreshStrategy();
  }
    
  /**
   * Returns a fresh set holding only IEmbeddedProcess, so each caller gets its own copy and
   * changes to one copy do not carry into later calls.
   */
  protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
    Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
    rootPublicTypes.add(IEmbeddedProcess.class);
    return rootPublicTypes;    
  }
  
  /**
   * Passes the root types and both config maps straight to BPMGraphEditorEditPartFactory. When
   * called with this editor's getter results, the node and connection maps are the shared static
   * ones.
   */
  protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
    Set<Class<? extends IMFElement>> rootPublicTypes, 
    Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs, 
    Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
    return new BPMGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
  }
  
  /**
   * The palette starts laid out in three columns.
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
   * Names the layer that the aerial view draws, by its string key "Printable Layers".
   */
  protected String getAerialViewLayer() {
    return "Printable Layers";
  }
  
  /**
   * A new BPMPieMenuConfigurationProvider is built on every call.
   */
  protected MFPieMenuControl.PieMenuConfigurationProvider createPieMenuConfigurationProvider() {
    return new BPMPieMenuConfigurationProvider();
  }

  /**
   * The filter is built around this editor instance, as are the bookmark layers provider and the
   * top toolbar contributor below.
   */
  protected MFWarningLayerHelper.IWarningFileFilter createWarningFileFilter() {
    return new BPMGraphEditorWarningFileFilter(this);
  }
  
  protected MFCustomBookmarkLayersProvider createCustomBookmarkLayersProvider() {
    return new BPMCustomBookmarkLayersProvider(this);
  }  
  protected ITopToolBarContributor createTopToolBarContributor() {
    return new BPMTopToolBarContributor(this);
  }
}
