/*
 * Sets up a graphical editor for the data model by answering each hook that the MFGraphEditor base
 * class calls: a model id, strategy and handler objects, node, connection and tree configurations,
 * palette toolbars, toolbar entries and context menu actions. The refresh strategy, title
 * presentation, selection handler and configuration maps are static, so every open editor of this
 * class shares the same instances. The palette offers four creation tools: two that place a
 * package or an entity, and two that draw a relationship or a generalization between two clicked
 * elements. Each tool's factory builds a new command on every request and binds it to this editor,
 * and the context menu list is rebuilt on each call before plugin actions are merged in. The model
 * id "webml" keys both the creation commands and the palette preference lookup.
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
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddAttributeAction;
import com.cyderex.ide.ui.actions.AddDatabaseAction;
import com.cyderex.ide.ui.actions.AddEntityAction;
import com.cyderex.ide.ui.actions.AddGeneralizationAction;
import com.cyderex.ide.ui.actions.AddPackageAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddRelationshipAction;
import com.cyderex.ide.ui.actions.AddSubTypeAction;
import com.cyderex.ide.ui.actions.ClearMappingAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.ExecuteSQLAction;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GenerateLogicOnlyAction;
import com.cyderex.ide.ui.actions.GenerateSelectedElementsAction;
import com.cyderex.ide.ui.actions.GoToMetadataAction;
import com.cyderex.ide.ui.actions.GoToSourceAction;
import com.cyderex.ide.ui.actions.GoToTargetAction;
import com.cyderex.ide.ui.actions.JoinWithGeneralizationAction;
import com.cyderex.ide.ui.actions.JoinWithRelationshipAction;
import com.cyderex.ide.ui.actions.MoveDataModelElementsAction;
import com.cyderex.ide.ui.actions.PasteWithoutRelationshipsAction;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;
import com.cyderex.ide.ui.actions.RefreshReferredDatabaseAction;
import com.cyderex.ide.ui.actions.SearchReferencesAction;
import com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction;
import com.cyderex.ide.ui.actions.StraightenLinksAction;
import com.cyderex.ide.ui.actions.SurroundWithPackageAction;
import com.cyderex.ide.ui.commands.AddEntityCommand;
import com.cyderex.ide.ui.commands.AddGeneralizationCommand;
import com.cyderex.ide.ui.commands.AddPackageCommand;
import com.cyderex.ide.ui.commands.AddRelationshipCommand;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.DataModelOutlineRefreshStrategy;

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
 * Concrete implementation of the generic graphical editor for the data model.
 */
@SuppressWarnings({ "unchecked", "restriction" })
public final class DataModelEditor extends MFGraphEditor {

  /**
   * Delegated refresh strategy
   */
  private static final IMFRefreshStrategy REFRESH_STRATEGY = new DataModelEditorRefreshStrategy();
  
  /**
   * Delegated title presentation
   */
  private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();

  /**
   * Delegated Go-To-Marker handler
   */
  private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;

  /**
   * Delegated selection handler
   */
  private static final IMFSelectionHandler SELECTION_HANDLER = new DataModelSelectionHandler();
  
  // Model key passed to every palette creation command and to the palette preference lookup in
  // setPaletteViewer, so changing it affects both at once.
  @Override
  protected final String getModelId() {
    return "webml";
  }
  
  // Returns the single static strategy instance, shared by all editors of this class; any state it
  // keeps is therefore shared too.
  @Override
  protected final IMFRefreshStrategy getRefreshStrategy() {
    return REFRESH_STRATEGY;
  }

  // Returns the static handler constant, which is null, so the base class receives null here
  // rather than a handler object.
  @Override
  protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
    return GOTO_MARKER_HANDLER;
  }
  
  // Public, unlike most hooks here, and returns the shared static selection handler.
  @Override
  public final IMFSelectionHandler getSelectionHandler() {
    return SELECTION_HANDLER;
  }

  // Shared static title presentation object, the same for every editor instance.
  @Override
  public final IMFTitlePresentation getTitlePresentation() {
    return TITLE_PRES;
  }
  
  // Per element type node configuration, taken from a static map in DataModelEditorConfigs; the
  // same map object is returned on every call.
  @Override
  protected final Map<Class<? extends IMFElement>,IMFGraphNodeConfig> getGraphNodeConfigs() {
    return DataModelEditorConfigs.GRAPH_NODE_CONFIGS;
  }

  // Connection configuration per element type, from the same static configuration holder as the
  // node configs.
  @Override
  protected final  Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
    return DataModelEditorConfigs.CONNECTION_CONFIGS;
  }

  // Tree node configuration per element type, used by the tree side of the editor; also a shared
  // static map.
  @Override
  public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> getTreeNodeConfigs() {
    return DataModelEditorConfigs.TREE_NODE_CONFIGS;
  }
  
  // The base class handles the viewer first; afterwards the viewer's preferences are replaced with
  // those registered for this editor's model id.
  @Override
  protected void setPaletteViewer(PaletteViewer paletteViewer) {
    super.setPaletteViewer(paletteViewer);
    paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(getModelId()));
  }
  
  // Lays out the palette with vertical palette edit parts; a new factory is returned on each call.
  @Override
  protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
    return new VerticalPaletteEditPartFactory();
  }
  
  // Read-only toolbar: control entries followed by zoom entries, leaving out the insert-space
  // entries that getTopToolBarEntries adds. Any Throwable while building is logged under the mf.ui
  // plugin id and null is returned instead of a partial list.
  @Override
  protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
    try {
      List<ToolEntry> entries = new ArrayList<ToolEntry>();
      // The control entries are built from the inherited paletteRoot field; entries keep the order
      // in which they are added, control first and zoom second.
      entries.addAll(createControlToolEntries(paletteRoot));
      entries.addAll(createZoomToolEntries());
      return entries;
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
    }
    return null;
  }
  
  // Editable toolbar: the same control and zoom entries as the read-only variant, then the
  // insert-space entries appended last. On any Throwable it logs and returns null.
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
    }
    return null;
  }
  
  // Builds four palette toolbars with one tool each, in the order Containers, Entity,
  // Relationship, Generalization, and returns them in that order. The drawer and entry variables
  // are reused for each toolbar. Any Throwable is logged and null is returned rather than the
  // toolbars made so far.
  @Override
  protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
    try {
      List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
      PaletteContainer drawer = null;
      ToolEntry entry = null;
      
      // Containers toolbar holding the package creation tool.
      drawer = new MFPaletteToolbar("Containers");
      // The entry's first argument is the command's fully qualified class name; the anonymous
      // subclass overrides createTool so the tool gets its own status prompt and unload behaviour.
      entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddPackageCommand",
        "Package", 
        "",
        new CreationFactory() {
          // A new command per creation request, bound with DataModelEditor.this because a plain
          // this here would refer to the anonymous factory, not the editor.
          public Object getNewObject() {
            SelectionCommand cmd = new AddPackageCommand(getModelId());
            cmd.setEditor(DataModelEditor.this);
            return cmd;
          }
          // Reports the command class as the type of object this factory creates.
          public Object getObjectType() {
            return AddPackageCommand.class;
          }
        },
        WebMLImages.getDescriptor(WebMLImages.Key.PACKAGE),
        WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_PACKAGE)) {
        // The tool shows an ESC hint, copies the entry's tool properties, and unloads when
        // finished, so the palette returns to its default tool after one package is placed.
        @Override
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);

      // Entity toolbar, built with the same pattern as the package entry but creating
      // AddEntityCommand instances.
      drawer = new MFPaletteToolbar("Entity");
      entry = new MFCreationToolEntry("com.cyderex.ide.ui.commands.AddEntityCommand",
        "Entity", 
        "",
        new CreationFactory() {
          // A fresh entity command per request, tied to this editor instance.
          public Object getNewObject() {
            SelectionCommand cmd = new AddEntityCommand(getModelId());
            cmd.setEditor(DataModelEditor.this);
            return cmd;
          }
          public Object getObjectType() {
            return AddEntityCommand.class;
          }
        },
        WebMLImages.getDescriptor(WebMLImages.Key.ENTITY),
        WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_ENTITY)) {
        // Same tool set-up as the package tool: ESC hint, entry properties, unload after one use.
        @Override
        public Tool createTool() {
          MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      };
      drawer.add(entry);
      paletteContainers.add(drawer);
      
      // Relationship toolbar; a connection-creation entry is used because a relationship needs
      // both a source and a target element.
      drawer = new MFPaletteToolbar("Relationship");
      drawer.add(new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddRelationshipCommand",
        "Relationship",
        "",
        new CreationFactory() {
          // ConnectionCommand rather than SelectionCommand, since the command gets two ends; still
          // bound to this editor.
          public Object getNewObject() {
            ConnectionCommand cmd = new AddRelationshipCommand(getModelId());
            cmd.setEditor(DataModelEditor.this);
            return cmd;
          }
          public Object getObjectType() {
            return AddRelationshipCommand.class;
          }
        },
        WebMLImages.getDescriptor(WebMLImages.Key.REL),
        WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_REL)) {
        @Override
        public Tool createTool() {
          // Two prompts: the first shows while the source entity is awaited, the second after it
          // is picked and while the target is awaited.
          MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source entity - Press ESC to cancel",
            "Click on the target entity - Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      });
      // Here the entry is added inline to the drawer before the drawer joins the list.
      paletteContainers.add(drawer);
      
      
      // Generalization toolbar, also a two-click connection tool.
      drawer = new MFPaletteToolbar("Generalization");
      drawer.add(new MFConnectionCreationToolEntry("com.cyderex.ide.ui.commands.AddGeneralizationCommand",
        "Generalization",
        "",
        new CreationFactory() {
          public Object getNewObject() {
            // Fresh generalization command per request, bound to this editor.
            ConnectionCommand cmd = new AddGeneralizationCommand(getModelId());
            cmd.setEditor(DataModelEditor.this);
            return cmd;
          }
          public Object getObjectType() {
            return AddGeneralizationCommand.class;
          }
        },
        WebMLImages.getDescriptor(WebMLImages.Key.GENERALIZATION),
        WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_GENERALIZATION)) {
        @Override
        public Tool createTool() {
          // Click order sets direction: the first click picks the sub-entity and the second the
          // super-entity, so the connection runs from sub to super.
          MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the sub-entity - Press ESC to cancel", 
            "Click on the super-entity - Press ESC to cancel");
          tool.setProperties(getToolProperties());
          tool.setUnloadWhenFinished(true);
          return tool;
        }
      });
      paletteContainers.add(drawer);
      
      // All four toolbars were built without error, so the complete list is returned.
      return paletteContainers;
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
    }
    return null;
  }

  // Adds nothing to the read-only palette root; this editor's creation tools are supplied through
  // getLeftToolBarPaletteContainers instead.
  @Override
  protected final void fillReadOnlyPalette(PaletteRoot palette) {
  }

  // Adds nothing to the editable palette root either, for the same reason.
  @Override
  protected final void fillPalette(PaletteRoot palette) {
  }
  
  // Builds a new list of context menu entries on every call, each pairing a fresh action bound to
  // this editor with a menu group id, two boolean flags, an optional key stroke and an
  // accelerator. Built-in actions are added first, then actions from MFUIPlugin are merged in, so
  // a plugin can be placed relative to the built-ins.
  @Override
  public final List<MFContextMenuActionInfo> createSelectionActions() {
    List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
    Action action = null;
    
    // Expand and collapse pass false then true for the two flags, whereas every other built-in
    // entry passes true, true; what the flags mean is defined by MFContextMenuActionInfo.
    ExpandAllAction expandAllAction = new ExpandAllAction(this);
    actions.add(new MFContextMenuActionInfo(expandAllAction, "com.cyderex.mf.ui.group.expand", false, true, null, 0));

    CollapseAllAction collapseAllAction = new CollapseAllAction(this);
    actions.add(new MFContextMenuActionInfo(collapseAllAction, "com.cyderex.mf.ui.group.expand", false, true, null, 0));
    
    // Each built-in action follows the same steps: the id is the action's fully qualified class
    // name, text and description are set, an image is chosen, and the action is filed under a menu
    // group.
    action = new AddAttributeAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddAttributeAction");
    action.setText("Add Attribute");
    action.setDescription("Add Attribute");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ATTRIBUTE));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
    
    action = new AddPackageAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddPackageAction");
    action.setText("Add Package");
    action.setDescription("Add Package");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.PACKAGE));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
    
    action = new AddEntityAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddEntityAction");
    action.setText("Add Entity");
    action.setDescription("Add Entity");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ENTITY));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
    
    action = new AddRelationshipAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddRelationshipAction");
    action.setText("Add Relationship");
    action.setDescription("Add Relationship");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.REL));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
    
    // Join with Relationship reuses the relationship image, so it looks the same as Add
    // Relationship in the menu.
    action = new JoinWithRelationshipAction(this);
    action.setId("com.cyderex.ide.ui.actions.JoinWithRelationshipAction");
    action.setText("Join with Relationship");
    action.setDescription("Join with Relationship");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.REL));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
    
    action = new AddGeneralizationAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddGeneralizationAction");
    action.setText("Add Generalization");
    action.setDescription("Add Generalization");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERALIZATION));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
    
    // Join with Generalization likewise shares the generalization image with Add Generalization.
    action = new JoinWithGeneralizationAction(this);
    action.setId("com.cyderex.ide.ui.actions.JoinWithGeneralizationAction");
    action.setText("Join with Generalization");
    action.setDescription("Join with Generalization");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERALIZATION));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

    action = new AddDatabaseAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddDatabaseAction");
    action.setText("Add Database");
    action.setDescription("Add Database");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_DB));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

    action = new AddSubTypeAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddSubTypeAction");
    action.setText("Add Subtype");
    action.setDescription("Add Subtype");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SUB_TYPE));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

    // Filed under the GEF copy group rather than group.add, placing it among the copy and paste
    // commands.
    action = new PasteWithoutRelationshipsAction(this);
    action.setId("com.cyderex.ide.ui.actions.PasteWithoutRelationshipsAction");
    action.setText("Paste without Relationships");
    action.setDescription("Paste without Relationships");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.PASTE));
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy", true, true, null, 0));
    
    // Refactoring commands (surround, move, straighten, separate) all share the mf.ui refactor
    // group.
    action = new SurroundWithPackageAction(this);
    action.setId("com.cyderex.ide.ui.actions.SurroundWithPackageAction");
    action.setText("Surround with Package");
    action.setDescription("Surround with Package");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.PACKAGE));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
    
    action = new MoveDataModelElementsAction(this);
    action.setId("com.cyderex.ide.ui.actions.MoveDataModelElementsAction");
    action.setText("Move...");
    action.setDescription("Move...");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.MOVE_ELEMENTS));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
    
    action = new GoToMetadataAction(this);
    action.setId("com.cyderex.ide.ui.actions.GoToMetadataAction");
    action.setText("Go to Metadata");
    action.setDescription("Go to Metadata");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.DB_META_DATA));
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, null, 0));
    
    action = new ContextualHelpAction(this);
    action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
    action.setText("Reference");
    action.setDescription("Reference");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.CONTEXTUAL_HELP));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));
    
    // The only built-in entry with a key binding: the key stroke uses the MOD1 and MOD2 modifiers,
    // and the accelerator combines Ctrl, Shift and the character 'M'; every other entry passes
    // null and 0.
    action = new LocalizeAction(this);
    action.setId("com.cyderex.ide.ui.i18n.actions.LocalizeAction");
    action.setText("Localize");
    action.setDescription("Localize");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.I18N));
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, KeyStroke.getPressed(SWT.CR, 109, SWT.MOD1 | SWT.MOD2), SWT.CTRL | SWT.SHIFT | 'M'));

    // This action and the next both use the text "Refresh", the description "Refresh Database" and
    // the same image; only their ids and classes tell them apart.
    action = new RefreshDatabaseAction(this);
    action.setId("com.cyderex.ide.ui.actions.RefreshDatabaseAction");
    action.setText("Refresh");
    action.setDescription("Refresh Database");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.REFRESH_DB));
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, null, 0));
    
    action = new RefreshReferredDatabaseAction(this);
    action.setId("com.cyderex.ide.ui.actions.RefreshReferredDatabaseAction");
    action.setText("Refresh");
    action.setDescription("Refresh Database");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.REFRESH_DB));
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, null, 0));

    action = new ExecuteSQLAction(this);
    action.setId("com.cyderex.ide.ui.actions.ExecuteSQLAction");
    action.setText("Execute SQL...");
    action.setDescription("Execute SQL");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.EXECUTE_SQL));
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, null, 0));

    // Mapping removal is grouped with the delete commands, not with the refactor group.
    action = new ClearMappingAction(this);
    action.setId("com.cyderex.ide.ui.actions.ClearMappingAction");
    action.setText("Remove Mapping");
    action.setDescription("Remove Mapping");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.CLEAR_MAPPING));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.delete", true, true, null, 0));
    
    action = new StraightenLinksAction(this);
    action.setId("com.cyderex.ide.ui.actions.StraightenLinksAction");
    action.setText("Straighten Connections");
    action.setDescription("Straighten Connections");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.STRAIGHTEN_LINKS));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));

    action = new SeparateOverlappingConnectionsAction(this);
    action.setId("com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction");
    action.setText("Separate Overlapping Connections");
    action.setDescription("Separate Overlapping Connections");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SEPARATE_OVERLAPPING_CONNECTION));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));
    
    action = new GoToSourceAction(this);
    action.setId("com.cyderex.ide.ui.actions.GoToSourceAction");
    action.setText("Go to Source");
    action.setDescription("Go to Source");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GOTO_SOURCE));
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, null, 0));
    
    action = new GoToTargetAction(this);
    action.setId("com.cyderex.ide.ui.actions.GoToTargetAction");
    action.setText("Go to Target");
    action.setDescription("Go to Target");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GOTO_TARGET));
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, null, 0));
    
    action = new AddPropertyAction(this);
    action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
    action.setText("Add Property");
    action.setDescription("Add Property");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_PROPERTY));
    actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));
    
    // Both generation actions share the mf.ui generate group.
    action = new GenerateLogicOnlyAction(this);
    action.setId("com.cyderex.ide.ui.actions.GenerateLogicOnlyAction");
    action.setText("Generate Logic Descriptors Only");
    action.setDescription("Generate Logic Descriptors Only");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_LOGIC_ONLY));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.generate", true, true, null, 0));
    
    action = new GenerateSelectedElementsAction(this);
    action.setId("com.cyderex.ide.ui.actions.GenerateSelectedElementsAction");
    action.setText("Generate Selection");
    action.setDescription("Generate Selection");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_SELECTED_ELEMENTS));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.generate", true, true, null, 0));
    
    // Problem finding and reference search share the mf.ui search group.
    action = new FindModelProblemsAction(this);
    action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
    action.setText("Find Model Problems");
    action.setDescription("Find Model Problems");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.FIND_MODEL_PROBLEMS));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));

    action = new SearchReferencesAction(this);
    action.setId("com.cyderex.ide.ui.actions.SearchReferencesAction");
    action.setText("Search References");
    action.setDescription("Search References");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SEARCH));
    actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));    
    
    // Image export sits in the GEF rest group, with navigation, refresh and SQL actions.
    action = new ExportWebMLDiagramImageAction(this);
    action.setId("com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction");
    action.setText("Export Diagram Image...");
    action.setDescription("Export Diagram Image...");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.EXPORT_DIAGRAM_IMAGE));
    actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, null, 0));

    // Each plugin action is created for this editor and passed to insertPluginAction together with
    // the list built so far, which places it among the built-in entries.
    for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault().createPluginActions(this)) {
      insertPluginAction(pluginAction, actions);
    }
    // Returns the list with built-in and plugin actions combined; it is a new list, so changes to
    // it do not carry over to the next call.
    return actions;
  }
  
  // A new contributor for the given workbench part on each call.
  @Override
  protected final IMFContextMenuContributor createContextMenuContributor(IWorkbenchPart part) {
    return new DataModelEditorContextMenuContributor(part);
  }
  
  // A new outline strategy per call, unlike the editor's own strategy, which is one shared static
  // instance.
  @Override
  protected final IMFRefreshStrategy getOutlineRefreshStrategy() {
    return new DataModelOutlineRefreshStrategy();
  }
  
  // Returns a new set containing only IDataModel as the root public type; callers may change it
  // without affecting later calls.
  @Override
  protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
    Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
    rootPublicTypes.add(IDataModel.class);
    return rootPublicTypes;
  }
  
  // Passes the root types and both config maps unchanged to the WebML edit part factory.
  @Override
  protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(Set<Class<? extends IMFElement>> rootPublicTypes, Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs, Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
    return new WebMLGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
  }
  
  // The palette starts with three columns.
  @Override
  protected int getInitialPaletteColumns() {
    return 3;
  }
  
  // Turns on the snap-to helper for this editor.
  @Override
  protected boolean enableSnapToHelper() {
    return true;
  }
  
  // No shadow is drawn under the top toolbar.
  @Override
  protected boolean isEnableTopToolBarShadow() {
    return false;
  }
  
  // Layer name that the aerial view draws from.
  @Override
  protected String getAerialViewLayer() {
    return "Primary Layer";
  }
  
  // A new top toolbar contributor bound to this editor.
  @Override
  protected ITopToolBarContributor createTopToolBarContributor() {
    return new DataModelTopToolBarContributor(this);
  }
  
  // Supplies custom alignment buttons through a contributor bound to this editor.
  @Override
  protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
    return new WebMLAlignmentButtonContributor(this);
  }
  
}
