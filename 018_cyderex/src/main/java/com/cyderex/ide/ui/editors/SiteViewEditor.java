/*
 * Configures the graph editor for site view models by plugging shared strategies, node and
 * connection configs, palette tools and context-menu actions into the MFGraphEditor base class,
 * which calls these overrides as it builds its viewers. Palette tools are built in
 * getLeftToolBarPaletteContainers. Each tool entry holds a CreationFactory that makes a fresh add
 * command bound to this editor, so placing or connecting elements runs a command rather than
 * building model objects here. createSelectionActions assembles the context menu as
 * MFContextMenuActionInfo records, each carrying an action, a menu group id and optional key
 * bindings, and then merges in factory-built and plugin actions. The refresh, title, marker and
 * selection helpers sit in static fields, so every open editor of this kind shares them, while the
 * outline refresh strategy and the root type set are created anew on each call.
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
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToUnitDescriptorAction;
import com.cyderex.ide.ui.actions.GoToValidationRuleAction;
import com.cyderex.ide.ui.actions.SubUnitActionFactory;
import com.cyderex.ide.ui.actions.VRuleActionFactory;
import com.cyderex.ide.ui.commands.AddAlternativeCommand;
import com.cyderex.ide.ui.commands.AddAreaCommand;
import com.cyderex.ide.ui.commands.AddKOLinkCommand;
import com.cyderex.ide.ui.commands.AddLinkCommand;
import com.cyderex.ide.ui.commands.AddMasterPageCommand;
import com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand;
import com.cyderex.ide.ui.commands.AddOKLinkCommand;
import com.cyderex.ide.ui.commands.AddOperationGroupCommand;
import com.cyderex.ide.ui.commands.AddPageCommand;
import com.cyderex.ide.ui.viewers.SiteViewOutlineRefreshStrategy;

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
 * Declared final, so it cannot be extended. Most hooks are also final. The string returned by
 * getModelId is the one key handed both to every palette command and to the palette preference
 * registry, which ties the tools and the palette look of this editor together.
 */
public final class SiteViewEditor extends MFGraphEditor {
	
	//
	// REFRESH STRATEGY
	//
	
	private static final IMFRefreshStrategy REFRESH_STRATEGY = new SiteViewEditorRefreshStrategy();
	
	//
	// TITLE PRESENTATION
	//
	
	private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();

	//
	// GOTO MARKER HANDLER
	//
	
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = new SiteViewGotoMarkerHandler();

	//
	// SELECTION HANDLER
	//
	private static final IMFSelectionHandler SELECTION_HANDLER = new WebViewSelectionHandler();

	//
	// MODEL ID
	//
	
	@Override
	protected final String getModelId() {
		// The id "webml" is passed into every add command the palette factories build and to
		// MFUIRegistry when the palette viewer is set, so commands and palette preferences are
		// keyed by the same value; changing it changes both.
		return "webml";
	}
	
    /**
     * Returns the static instance, so repeated calls and different editors all get the same
     * object.
     */
    @Override
	protected final IMFRefreshStrategy getRefreshStrategy() {
		return REFRESH_STRATEGY;
	}
	
	/**
	 * Like the other helper getters, this hands out the shared static handler rather than creating
	 * one per call.
	 */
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

	//
	// GRAPH CONFIG
	//
	
	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		// All three config maps are static fields of SiteViewEditorConfigs, so every editor
		// instance reads the same maps, keyed by model element interface type.
		return SiteViewEditorConfigs.GRAPH_NODE_CONFIGS;
	}

	@Override
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return SiteViewEditorConfigs.CONNECTION_CONFIGS;
	}
    	
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> getTreeNodeConfigs() {
		return SiteViewEditorConfigs.TREE_NODE_CONFIGS;
	}

	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		// super runs first so the base class finishes its own setup of the viewer; the preferences
		// are applied afterwards, on top of whatever that setup did.
		super.setPaletteViewer(paletteViewer);
		// Preferences are looked up by model id, so every editor with the "webml" id shares one
		// palette preference set.
		paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(getModelId()));
	}
	
	@Override
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		// A new palette edit part factory is created on each call rather than shared like the
		// static helpers.
		return new WebViewVerticalPaletteEditPartFactory();
	}
		
	@Override
	@SuppressWarnings("unchecked")
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		// Read-only variant of the top toolbar. It holds control and zoom entries only and leaves
		// out the insert-space tools that getTopToolBarEntries adds. Any Throwable, including an
		// Error, is logged and null is returned, so the caller gets no list at all rather than a
		// partial one.
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();

			// paletteRoot is an inherited field passed straight through. The control entries go
			// first because the list keeps insertion order.
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
						
			return entries;
		} catch (Throwable e) {
			// Logged under the "com.cyderex.commons.mf.ui" id, the same id used by the other two
			// builders in this class.
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			return null;
		}
	} 
	
	@Override
	@SuppressWarnings("unchecked")
	protected final List<ToolEntry> getTopToolBarEntries() {
		// Editable toolbar: the same control and zoom entries as the read-only list, followed by
		// the insert-space entries.
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();

			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			// Appended last, so the insert-space tools come after the zoom tools on the bar.
			entries.addAll(createInsertSpaceToolEntries());
			
			return entries;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			// A failure anywhere above, for example in one image or tool lookup, loses the whole
			// top toolbar because null replaces the list.
			return null;
		}
	} 
	
	@Override
	@SuppressWarnings("unchecked")
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		// Builds two floating toolbars, "Containers" and then "Links", and registers them with a
		// dynamic palette handler before returning them. Every entry pairs a CreationFactory with
		// a tool. The factory's getNewObject makes a new command on each call and binds it to this
		// editor, and getObjectType reports that command's class. As with the toolbar getters, any
		// Throwable is logged and null returned, dropping the whole left toolbar.
		try {
			List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
	
			
			{
				// These locals are reassigned for every entry. That is possible only because the
				// anonymous factories never read them: Java lets anonymous classes capture only
				// effectively final locals, and these reach the editor through getModelId and
				// SiteViewEditor.this instead.
				PaletteContainer drawer = null;
				ToolEntry entry = null;
				
				// The Containers toolbar holds six node-creation tools. Its label is also the
				// prefix of the two group property values set on those entries.
				drawer = new FloatingPaletteToolbar("Containers");
				CreationFactory creationFactory = null;
	
				
				// getNewObject builds a new AddPageCommand on every call, so each created element
				// gets its own command object rather than one shared across uses.
				creationFactory = new CreationFactory() {		
					public Object getNewObject() {
						// getModelId() resolves to the enclosing editor's method, so the command
						// is built for the "webml" model id.
						SelectionCommand cmd = new AddPageCommand(getModelId());
						// SiteViewEditor.this is needed here because a plain this would be the
						// anonymous factory, not the editor.
						cmd.setEditor(SiteViewEditor.this);
						return cmd;
					}
		
					// The command class, not a model class, is reported as the object type. The
					// same class's name is also the first argument of the entry below.
					public Object getObjectType() {
						return AddPageCommand.class;
					}
				};
	
				// Arguments are the command class name, the label, an empty string, the factory,
				// and the normal and TOOL_LARGE icon descriptors for the same element kind.
				entry = new MFCreationToolEntry(
					AddPageCommand.class.getName(),
					"Page",  
					"", 
					creationFactory, 
					WebMLImages.getDescriptor(WebMLImages.Key.PAGE),
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_PAGE)
				) {
					// createTool is overridden so each tool gets a status message and this entry's
					// properties. getToolProperties is read when createTool runs, so anything set
					// on the entry before then, such as the group property below, reaches the
					// tool.
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(getToolProperties());
						// With unload-when-finished set, GEF returns the palette to its default
						// tool after one element is created, so a second Page needs the tool
						// picked again.
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				
				
				// "Containers_Pages" is shared by Page, Master Page and Alternative, while Area,
				// Operation Group and Module Unit use "Containers_Others". The key string must
				// match exactly whatever reads this property.
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_Pages");
				
				drawer.add(entry);
	
				
				// The Master Page entry follows the Page pattern exactly; only the command class,
				// label and icon keys differ.
				creationFactory = new CreationFactory() {		
					public Object getNewObject() {
						SelectionCommand cmd = new AddMasterPageCommand(getModelId());
						cmd.setEditor(SiteViewEditor.this);
						return cmd;
					}
		
					public Object getObjectType() {
						return AddMasterPageCommand.class;
					}
				};
	
				entry = new MFCreationToolEntry(
					AddMasterPageCommand.class.getName(),
					"Master Page",  
					"", 
					creationFactory, 
					WebMLImages.getDescriptor(WebMLImages.Key.MASTER_PAGE),
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_MASTER_PAGE)
				) {
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				
				
				// Same group as Page, so these two entries belong together in the pages group.
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_Pages");
				
				drawer.add(entry);
	
				
				// Alternative is the third and last entry in the "Containers_Pages" group.
				creationFactory = new CreationFactory() {		
					public Object getNewObject() {
						SelectionCommand cmd = new AddAlternativeCommand(getModelId());
						cmd.setEditor(SiteViewEditor.this);
						return cmd;
					}
		
					public Object getObjectType() {
						return AddAlternativeCommand.class;
					}
				};
	
				entry = new MFCreationToolEntry(
					AddAlternativeCommand.class.getName(),
					"Alternative",  
					"", 
					creationFactory, 
					WebMLImages.getDescriptor(WebMLImages.Key.ALTERNATIVE),
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_ALTERNATIVE)
				) {
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				
				
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_Pages");
				
				drawer.add(entry);
	
				
				// First of the "Containers_Others" entries. Entries are added in a fixed order, so
				// the three page-like tools come before these in the drawer.
				creationFactory = new CreationFactory() {		
					public Object getNewObject() {
						SelectionCommand cmd = new AddAreaCommand(getModelId());
						cmd.setEditor(SiteViewEditor.this);
						return cmd;
					}
		
					public Object getObjectType() {
						return AddAreaCommand.class;
					}
				};
	
				entry = new MFCreationToolEntry(
					AddAreaCommand.class.getName(),
					"Area",  
					"", 
					creationFactory, 
					WebMLImages.getDescriptor(WebMLImages.Key.AREA),
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_AREA)
				) {
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				
				
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_Others");
				
				drawer.add(entry);
	
				
				creationFactory = new CreationFactory() {		
					public Object getNewObject() {
						// AddOperationGroupCommand is bound to this editor like the other commands
						// before being handed to the tool.
						SelectionCommand cmd = new AddOperationGroupCommand(getModelId());
						cmd.setEditor(SiteViewEditor.this);
						return cmd;
					}
		
					public Object getObjectType() {
						return AddOperationGroupCommand.class;
					}
				};
	
				entry = new MFCreationToolEntry(
					AddOperationGroupCommand.class.getName(),
					"Operation Group",  
					"", 
					creationFactory, 
					WebMLImages.getDescriptor(WebMLImages.Key.OPERATION_GROUP),
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_OPERATION_GROUP)
				) {
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				
				
				// Operation Group joins Area in the "Containers_Others" group.
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_Others");
				
				drawer.add(entry);
	
				
				creationFactory = new CreationFactory() {		
					public Object getNewObject() {
						// The label reads "Module Unit" but the command class is
						// AddModuleInstanceUnitCommand, so search by class name when tracing this
						// tool.
						SelectionCommand cmd = new AddModuleInstanceUnitCommand(getModelId());
						cmd.setEditor(SiteViewEditor.this);
						return cmd;
					}
		
					public Object getObjectType() {
						return AddModuleInstanceUnitCommand.class;
					}
				};
	
				entry = new MFCreationToolEntry(
					AddModuleInstanceUnitCommand.class.getName(),
					"Module Unit",  
					"", 
					creationFactory, 
					WebMLImages.getDescriptor(WebMLImages.Key.MODULE_UNIT),
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_MODULE_UNIT)
				) {
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				};
				
				
				entry.setToolProperty("$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_Others");
				
				drawer.add(entry);
	
				
				
				// The Containers drawer is added first, so it comes before Links in the returned
				// list.
				paletteContainers.add(drawer);
			}
			
			{
				// The Links drawer holds connection tools. They are built with
				// MFConnectionCreationToolEntry and ConnectionCommand rather than the creation
				// types above, and no group property is set on them.
				PaletteContainer drawer = null;
				
				
				drawer = new FloatingPaletteToolbar("Links");
				CreationFactory creationFactory = null;
	
				
				
				// Returns a ConnectionCommand subtype, built fresh per call and bound to the
				// editor the same way as the node commands.
				creationFactory = new CreationFactory() {		
					public Object getNewObject() {
						ConnectionCommand cmd = new AddLinkCommand(getModelId());
						cmd.setEditor(SiteViewEditor.this);
						return cmd;
					}
		
					public Object getObjectType() {
						return AddLinkCommand.class;
					}
				};
	
				
				// The entry goes straight to drawer.add without a local, since nothing else is set
				// on it afterwards.
				drawer.add(new MFConnectionCreationToolEntry(
					AddLinkCommand.class.getName(),
					"Link",  
					"", 
					creationFactory, 
					WebMLImages.getDescriptor(WebMLImages.Key.LINK),
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_LINK)
				) {
					public Tool createTool() {
						// Two status texts: one asks for the source element and the other for the
						// target, matching the two-click flow of a connection tool.
						MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
						tool.setProperties(getToolProperties());
						// As with the node tools, the palette returns to its default tool once one
						// link has been made.
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				});
															
				
				// OK Link repeats the Link pattern with AddOKLinkCommand and its own icons.
				creationFactory = new CreationFactory() {		
					public Object getNewObject() {
						ConnectionCommand cmd = new AddOKLinkCommand(getModelId());
						cmd.setEditor(SiteViewEditor.this);
						return cmd;
					}
		
					public Object getObjectType() {
						return AddOKLinkCommand.class;
					}
				};
	
				
				drawer.add(new MFConnectionCreationToolEntry(
					AddOKLinkCommand.class.getName(),
					"OK Link",  
					"", 
					creationFactory, 
					WebMLImages.getDescriptor(WebMLImages.Key.OK_LINK),
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_OK_LINK)
				) {
					public Tool createTool() {
						MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				});
															
				
				// KO Link completes the three link kinds; the drawer order here is Link, OK Link,
				// KO Link.
				creationFactory = new CreationFactory() {		
					public Object getNewObject() {
						ConnectionCommand cmd = new AddKOLinkCommand(getModelId());
						cmd.setEditor(SiteViewEditor.this);
						return cmd;
					}
		
					public Object getObjectType() {
						return AddKOLinkCommand.class;
					}
				};
	
				
				drawer.add(new MFConnectionCreationToolEntry(
					AddKOLinkCommand.class.getName(),
					"KO Link",  
					"", 
					creationFactory, 
					WebMLImages.getDescriptor(WebMLImages.Key.KO_LINK),
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_KO_LINK)
				) {
					public Tool createTool() {
						MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				});
															
				
				// The Links drawer is second, so the returned list always holds exactly two
				// containers when no exception occurs.
				paletteContainers.add(drawer);					
			}
			
		
			// The handler is registered only after both drawers are complete, so it receives the
			// final list. It also gets this editor.
			setDynamicPaletteHandler(paletteContainers, new SiteViewEditorPaletteHandler(this));
			
			return paletteContainers;				
		} catch (Throwable e) {
			// A failure in either drawer or in the handler setup discards both drawers, because
			// null replaces the list.
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			return null;
		}
	}

	/**
	 * Both fill methods are left empty. The palette tools in this class come from
	 * getLeftToolBarPaletteContainers, and nothing is added here to the PaletteRoot passed in.
	 */
	@Override
	protected final void fillReadOnlyPalette(PaletteRoot palette) {  }
	@Override
	protected final void fillPalette(PaletteRoot palette) { }
	
	//
	// ACTIONS
	//
	
	@Override
	@SuppressWarnings("unchecked")
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		// Builds the context-menu list in a fixed order: expand and collapse first, then each
		// hand-built action with its menu group id, then the sub-unit and validation-rule factory
		// actions, and finally plugin actions merged through insertPluginAction. New action
		// objects are created on every call, each bound to this editor.
		List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
		{
			// One local is reused by every block below. Each block assigns it first, so no block
			// works on the previous action.
			Action action = null;
			
			// ExpandAll Action 
			{
				// Expand All and Collapse All share the expand group and are the only entries
				// built with false as the first flag. They also get no id, text or image set here.
				ExpandAllAction expandAllAction = new ExpandAllAction(this);
				actions.add(new MFContextMenuActionInfo(expandAllAction, "com.cyderex.mf.ui.group.expand", false, true, null, 0));
			}			
			
			// CollapseAll Action 
			{
				CollapseAllAction collapseAllAction = new CollapseAllAction(this);
				actions.add(new MFContextMenuActionInfo(collapseAllAction, "com.cyderex.mf.ui.group.expand", false, true, null, 0));
			}			

			// Add Column Before
			{
				// Most action classes are named with their full package because they are not
				// imported. Each id is set to that same qualified name.
				action = new com.cyderex.ide.ui.actions.AddColumnBeforeAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddColumnBeforeAction");
				action.setText("Add Column Before");
				action.setDescription("Add Column Before");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ADD_COLUMN_BEFORE ));                

                
                // "group.add" places this with the other add actions. A null keystroke and 0
                // accelerator give the entry no key binding.
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}				

			// Add Column After
			{
				// Column after mirrors column before, with its own id and icon.
				action = new com.cyderex.ide.ui.actions.AddColumnAfterAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddColumnAfterAction");
				action.setText("Add Column After");
				action.setDescription("Add Column After");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ADD_COLUMN_AFTER ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Grid 
			{
				// Add Grid joins the add group with the same flags as the column actions.
				action = new com.cyderex.ide.ui.actions.AddGridAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddGridAction");
				action.setText("Add Grid");
				action.setDescription("Add Grid");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.GRID ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Area 
			{
				// Add Area, Page, Master Page, Alternative, Operation Group and Module Unit repeat
				// the six palette creation tools as menu actions and reuse their icon keys.
				action = new com.cyderex.ide.ui.actions.AddAreaAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddAreaAction");
				action.setText("Add Area");
				action.setDescription("Add Area");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.AREA ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Page 
			{
				action = new com.cyderex.ide.ui.actions.AddPageAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddPageAction");
				action.setText("Add Page");
				action.setDescription("Add Page");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.PAGE ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Master Page 
			{
				action = new com.cyderex.ide.ui.actions.AddMasterPageAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddMasterPageAction");
				action.setText("Add Master Page");
				action.setDescription("Add Master Page");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.MASTER_PAGE ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Alternative 
			{
				action = new com.cyderex.ide.ui.actions.AddAlternativeAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddAlternativeAction");
				action.setText("Add Alternative");
				action.setDescription("Add Alternative");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ALTERNATIVE ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Operation Group 
			{
				action = new com.cyderex.ide.ui.actions.AddOperationGroupAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddOperationGroupAction");
				action.setText("Add Operation Group");
				action.setDescription("Add Operation Group");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.OPERATION_GROUP ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Module Unit 
			{
				action = new com.cyderex.ide.ui.actions.AddModuleInstanceUnitAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddModuleInstanceUnitAction");
				action.setText("Add Module Unit");
				action.setDescription("Add Module Unit");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.MODULE_UNIT ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Link (MOD1+L)
			{
				// Add Link is the only entry in the add group with key bindings. The KeyStroke
				// feeds GEF key handling, and the int is an SWT accelerator made from the CTRL
				// mask and 'L'.
				action = new com.cyderex.ide.ui.actions.AddLinkAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddLinkAction");
				action.setText("Add Link");
				action.setDescription("Add Link");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.LINK ));                

                
                // The accelerator is MOD1+L. '\f' is character 12, the control character that
                // Ctrl+L produces. 108 is 'l'.
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, KeyStroke.getPressed('\f', 108, SWT.MOD1 ), SWT.CTRL | 'L' ));				
			}			

			// Add OK Link 
			{
				// OK and KO links have menu entries here but no shortcut, unlike plain Add Link.
				action = new com.cyderex.ide.ui.actions.AddOKLinkAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddOKLinkAction");
				action.setText("Add OK Link");
				action.setDescription("Add OK Link");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.OK_LINK ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add KO Link	
			{
				action = new com.cyderex.ide.ui.actions.AddKOLinkAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddKOLinkAction");
				action.setText("Add KO Link");
				action.setDescription("Add KO Link");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.KO_LINK ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Join with Link	
			{
				// The Join with Link, OK Link and KO Link actions reuse the link icons of the add
				// actions, so only the text tells those menu entries apart.
				action = new com.cyderex.ide.ui.actions.JoinWithLinkAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.JoinWithLinkAction");
				action.setText("Join with Link");
				action.setDescription("Join with Link");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.LINK ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Join with OK Link 
			{
				action = new com.cyderex.ide.ui.actions.JoinWithOKLinkAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.JoinWithOKLinkAction");
				action.setText("Join with OK Link");
				action.setDescription("Join with OK Link");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.OK_LINK ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Join with KO Link	
			{
				action = new com.cyderex.ide.ui.actions.JoinWithKOLinkAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.JoinWithKOLinkAction");
				action.setText("Join with KO Link");
				action.setDescription("Join with KO Link");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.KO_LINK ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Row 
			{
				// Add Row, Add Row Before and Add Row After form a set of three with distinct icon
				// keys, all in the add group.
				action = new com.cyderex.ide.ui.actions.AddRowAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddRowAction");
				action.setText("Add Row");
				action.setDescription("Add Row");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ADD_ROW ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Row Before	
			{
				action = new com.cyderex.ide.ui.actions.AddRowBeforeAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddRowBeforeAction");
				action.setText("Add Row Before");
				action.setDescription("Add Row Before");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ADD_ROW_BEFORE ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Row After	
			{
				action = new com.cyderex.ide.ui.actions.AddRowAfterAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddRowAfterAction");
				action.setText("Add Row After");
				action.setDescription("Add Row After");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ADD_ROW_AFTER ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Convert to Link
			{
				// The three Convert to Link variants go to the refactor group rather than the add
				// group.
				action = new com.cyderex.ide.ui.actions.ConvertToLinkAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.ConvertToLinkAction");
				action.setText("Convert to Link");
				action.setDescription("Convert to Link");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.LINK ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}			

			// Convert to OK Link
			{
				action = new com.cyderex.ide.ui.actions.ConvertToOKLinkAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.ConvertToOKLinkAction");
				action.setText("Convert to OK Link");
				action.setDescription("Convert to OK Link");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.OK_LINK ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}			

			// Convert to KO Link
			{
				action = new com.cyderex.ide.ui.actions.ConvertToKOLinkAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.ConvertToKOLinkAction");
				action.setText("Convert to KO Link");
				action.setDescription("Convert to KO Link");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.KO_LINK ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}			

			// Convert To... 
			{
				// Two entries share the text "Convert To..."; only the id and the description
				// separate the unit version from the sub-unit version, so look them up by id.
				action = new com.cyderex.ide.ui.actions.ConvertToAnotherUnitAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherUnitAction");
				action.setText("Convert To...");
				action.setDescription("Convert to another unit");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.CONVERT_TO_ANOTHER_UNIT ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}			

			// Convert To... 
			{
				action = new com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction");
				action.setText("Convert To...");
				action.setDescription("Convert to another sub unit");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.CONVERT_TO_ANOTHER_SUB_UNIT ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}			

			// Generate Layout Pages Only
			{
				// Pages-only, logic-only and selection generation make up the generate group, in
				// that order.
				action = new com.cyderex.ide.ui.actions.GeneratePagesOnlyAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GeneratePagesOnlyAction");
				action.setText("Generate Layout Pages Only");
				action.setDescription("Generate Layout Pages Only");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.GENERATE_PAGES_ONLY ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.generate", true, true, null, 0));				
			}			

			// Generate Logic Descriptors Only
			{
				action = new com.cyderex.ide.ui.actions.GenerateLogicOnlyAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GenerateLogicOnlyAction");
				action.setText("Generate Logic Descriptors Only");
				action.setDescription("Generate Logic Descriptors Only");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.GENERATE_LOGIC_ONLY ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.generate", true, true, null, 0));				
			}			

			// Generate Selection 
			{
				action = new com.cyderex.ide.ui.actions.GenerateSelectedElementsAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GenerateSelectedElementsAction");
				action.setText("Generate Selection");
				action.setDescription("Generate Selection");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.GENERATE_SELECTED_ELEMENTS ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.generate", true, true, null, 0));				
			}			

			// Find Model Problems
			{
				// The two Find actions, and later Search References, share the search group.
				action = new com.cyderex.ide.ui.actions.FindModelProblemsAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
				action.setText("Find Model Problems");
				action.setDescription("Find Model Problems");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.FIND_MODEL_PROBLEMS ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));				
			}			

			// Find Layout Problems
			{
				action = new com.cyderex.ide.ui.actions.FindLayoutProblemsAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.FindLayoutProblemsAction");
				action.setText("Find Layout Problems");
				action.setDescription("Find Layout Problems");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.FIND_LAYOUT_PROBLEMS ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));				
			}			

			// Go to Home Page/Operation 
			{
				// The Go to actions from here on use GEF's GROUP_REST constant instead of a custom
				// group string.
				action = new com.cyderex.ide.ui.actions.GotoHomePageAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GotoHomePageAction");
				action.setText("Go to Home Page/Operation");
				action.setDescription("Go to Home Page/Operation");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.HOME ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			

			// Go to Master Page 
			{
				action = new com.cyderex.ide.ui.actions.GotoMasterPageAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GotoMasterPageAction");
				action.setText("Go to Master Page");
				action.setDescription("Go to Master Page");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.MASTER_PAGE ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			

			// Go to Default Page
			{
				// Default page, area and operation navigation each reuse an element icon, Page,
				// Area and Operation Unit, rather than a dedicated one.
				action = new com.cyderex.ide.ui.actions.GoToDefaultPageAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GoToDefaultPageAction");
				action.setText("Go to Default Page");
				action.setDescription("Go to Default Page");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.PAGE ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}
			
			// Go to Default Area
			{
				action = new com.cyderex.ide.ui.actions.GoToDefaultAreaAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GoToDefaultAreaAction");
				action.setText("Go to Default Area");
				action.setDescription("Go to Default Area");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.AREA ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}
			
			// Go to Default Operation
			{
				action = new com.cyderex.ide.ui.actions.GoToDefaultOperationAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GoToDefaultOperationAction");
				action.setText("Go to Default Operation");
				action.setDescription("Go to Default Operation");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.OPERATION_UNIT ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}

			// Go to Master Entity 
			{
				action = new com.cyderex.ide.ui.actions.GotoMasterEntityAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GotoMasterEntityAction");
				action.setText("Go to Master Entity");
				action.setDescription("Go to Master Entity");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ENTITY ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			

			// Go to Module
			{
				action = new com.cyderex.ide.ui.actions.GoToModuleAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GoToModuleAction");
				action.setText("Go to Module");
				action.setDescription("Go to Module");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.GENERIC_MODULE ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			
			
			// Go to Relationship Role
			{
				action = new com.cyderex.ide.ui.actions.GotoRoleAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GotoRoleAction");
				action.setText("Go to Relationship Role");
				action.setDescription("Go to Relationship Role");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.REL ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			

			// Go to Job
			{
				action = new com.cyderex.ide.ui.actions.GoToJobAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GoToJobAction");
				action.setText("Go to Job");
				action.setDescription("Go to Job");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.JOB ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			

			// Localize (MOD1+MOD2+M)
			{
				// The only action taken from the i18n actions package. Its id follows the same
				// qualified-name pattern.
				action = new com.cyderex.ide.ui.i18n.actions.LocalizeAction(this);
					            
				action.setId("com.cyderex.ide.ui.i18n.actions.LocalizeAction");
				action.setText("Localize");
				action.setDescription("Localize");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.I18N ));                

                
                // The accelerator is MOD1+MOD2+M. '\r' is character 13, the control character for
                // Ctrl+M, and 109 is 'm'.
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, KeyStroke.getPressed('\r', 109, SWT.MOD1 | SWT.MOD2 ), SWT.CTRL | SWT.SHIFT | 'M' ));				
			}			

			// Remove Column
			{
				// Remove Column and Remove Row are the only entries in the delete group.
				action = new com.cyderex.ide.ui.actions.RemoveColumnAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.RemoveColumnAction");
				action.setText("Remove Column");
				action.setDescription("Remove Column");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.REMOVE_COLUMN ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.delete", true, true, null, 0));				
			}			

			// Remove Row 
			{
				action = new com.cyderex.ide.ui.actions.RemoveRowAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.RemoveRowAction");
				action.setText("Remove Row");
				action.setDescription("Remove Row");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.REMOVE_ROW ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.delete", true, true, null, 0));				
			}			

			// Search References 
			{
				// Search References joins the two Find actions in the search group.
				action = new com.cyderex.ide.ui.actions.SearchReferencesAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.SearchReferencesAction");
				action.setText("Search References");
				action.setDescription("Search References");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.SEARCH ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null, 0));				
			}			

			// Straighten Connections
			{
				// Straighten and Separate Overlapping Connections act on connection layout but are
				// placed in the refactor group.
				action = new com.cyderex.ide.ui.actions.StraightenLinksAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.StraightenLinksAction");
				action.setText("Straighten Connections");
				action.setDescription("Straighten Connections");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.STRAIGHTEN_LINKS ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}			

			// Separate Overlapping Connections
			{
				action = new com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction");
				action.setText("Separate Overlapping Connections");
				action.setDescription("Separate Overlapping Connections");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.SEPARATE_OVERLAPPING_CONNECTION ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}			

			// Go to Source
			{
				// Go to Source and Go to Target are paired navigation entries in GROUP_REST.
				action = new com.cyderex.ide.ui.actions.GoToSourceAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GoToSourceAction");
				action.setText("Go to Source");
				action.setDescription("Go to Source");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.GOTO_SOURCE ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			

			// Go to Target
			{
				action = new com.cyderex.ide.ui.actions.GoToTargetAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GoToTargetAction");
				action.setText("Go to Target");
				action.setDescription("Go to Target");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.GOTO_TARGET ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			

			// Add Variable Action 
			{
				// Variable, Condition Expression and Property additions extend the add group after
				// the grid, row and link actions.
				action = new com.cyderex.ide.ui.actions.AddVariableAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddVariableAction");
				action.setText("Add Variable");
				action.setDescription("Add Variable");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ADD_VARIABLE ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Condition Expression 
			{
				action = new com.cyderex.ide.ui.actions.AddConditionExpressionAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddConditionExpressionAction");
				action.setText("Add Condition Expression");
				action.setDescription("Add Condition Expression");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ADD_CONDITION_EXPRESSION ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Property Action 
			{
				action = new com.cyderex.ide.ui.actions.AddPropertyAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
				action.setText("Add Property");
				action.setDescription("Add Property");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ADD_PROPERTY ));                

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Add Validation Rule 
			{
				action = new com.cyderex.ide.ui.actions.AddVRuleAction(this);
					            
				// No image descriptor is set for this action, unlike its neighbours, so any image
				// comes from the action class itself.
				action.setId("com.cyderex.ide.ui.actions.AddVRuleAction");
				action.setText("Add Validation Rule");
				action.setDescription("Add Validation Rule");

                
                actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));				
			}			

			// Paste without External Links
			{
				// Both paste variants go to GEF's GROUP_COPY and reuse the single PASTE icon.
				action = new com.cyderex.ide.ui.actions.PasteWithoutExternalLinksAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.PasteWithoutExternalLinksAction");
				action.setText("Paste without External Links");
				action.setDescription("Paste without External Links");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.PASTE ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_COPY, true, true, null, 0));				
			}			

			// Paste Special...
			{
				action = new com.cyderex.ide.ui.actions.PasteSpecialAction(this);
				
				action.setId("com.cyderex.ide.ui.actions.PasteSpecialAction");
				action.setText("Paste Special...");
				action.setDescription("Paste Special");
                
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.PASTE ));                
                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_COPY, true, true, null, 0));
			}
			
			// Surround with Area
			{
				// Surround with Area and Surround with Operation Group reuse the Area and
				// Operation Group icons and sit in the refactor group.
				action = new com.cyderex.ide.ui.actions.SurroundWithAreaAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.SurroundWithAreaAction");
				action.setText("Surround with Area");
				action.setDescription("Surround with Area");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.AREA ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}

			// Surround with Operation Group 
			{
				action = new com.cyderex.ide.ui.actions.SurroundWithGroupAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.SurroundWithGroupAction");
				action.setText("Surround with Operation Group");
				action.setDescription("Surround with Operation Group");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.OPERATION_GROUP ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}

			// Add to Ajax Link Computation Action 
			{
				// Ajax link computation is placed in GROUP_REST with no binding.
				action = new com.cyderex.ide.ui.actions.AddToAjaxLinkComputationAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.AddToAjaxLinkComputationAction");
				action.setText("Add to Ajax Link Computation");
				action.setDescription("Add to Ajax Link Computation");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.ADD_TO_AJAX_LINK_COMPUTATION ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}						

			// Transform into Module...
			{
				// Transform into Module and Move both open follow-up steps, as the trailing dots
				// in their labels show, and both live in the refactor group.
				action = new com.cyderex.ide.ui.actions.TransformIntoModuleAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.TransformIntoModuleAction");
				action.setText("Transform into Module...");
				action.setDescription("Transform into Module...");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.MODULE_VIEW ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}

			// Move... 
			{
				action = new com.cyderex.ide.ui.actions.MoveElementsAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.MoveElementsAction");
				action.setText("Move...");
				action.setDescription("Move...");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.MOVE_ELEMENTS ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.refactor", true, true, null, 0));				
			}			

			// Parameters Coupling... (F8)
			{
				action = new com.cyderex.ide.ui.actions.ParametersCouplingAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.ParametersCouplingAction");
				action.setText("Parameters Coupling...");
				action.setDescription("Parameters Coupling...");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.PARAMETERS_COUPLING ));                

                
                // KeyStroke.getPressed with a key code and state mask 0 binds plain F8. The
                // accelerator int is SWT.F8 with no modifier bits.
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, KeyStroke.getPressed(SWT.F8, 0 ), SWT.F8 ));				
			}			

			// Open in Browser...
			{
				// Open in Browser's text has no trailing dots, although the comment above this
				// block shows them.
				action = new com.cyderex.ide.ui.actions.OpenInBrowserAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.OpenInBrowserAction");
				action.setText("Open in Browser");
				action.setDescription("Open in Browser");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.OPEN_IN_BROWSER ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			
			
			// Export WebML Diagram Image...
			{
				action = new com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction(this);
					            
				// The id keeps the class name, but the visible label omits "WebML".
				action.setId("com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction");
				action.setText("Export Diagram Image...");
				action.setDescription("Export Diagram Image...");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.EXPORT_DIAGRAM_IMAGE ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}			

			// Go to Validation Rule
			{
				// GoToValidationRuleAction and GoToUnitDescriptorAction are imported, so they
				// appear without a package prefix. Their ids still follow the qualified-name
				// pattern.
				action = new GoToValidationRuleAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GoToValidationRuleAction");
				action.setText("Go to Validation Rule");
				action.setDescription("Go to Validation Rule");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.VALIDATION_RULE ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));				
			}		

			// Go to Unit Definition
			{
				action = new GoToUnitDescriptorAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.GoToUnitDescriptorAction");
				action.setText("Go to Unit Definition");
				action.setDescription("Go to Unit Definition");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.UNIT_DEFINITION ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));				
			}		
			
			// Unit Reference
			{
				// Unit Reference is the third entry in the help group, after the validation rule
				// and unit definition navigation.
				action = new com.cyderex.ide.ui.actions.UnitReferenceAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.UnitReferenceAction");
				action.setText("Unit Reference");
				action.setDescription("Unit Reference");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.UNIT_REFERENCE ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));				
			}		
			
			// Import Project Fragments...
			{
				// Project fragment import sits in GROUP_REST alongside the navigation actions.
				action = new com.cyderex.ide.ui.actions.ImportProjectFragmentsAction(this);
					            
				action.setId("com.cyderex.ide.ui.actions.ImportProjectFragmentsAction");
				action.setText("Import Project Fragments...");
				action.setDescription("Import Project Fragments...");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.IMPORT_PROJECT_FRAGMENTS ));                

                
                actions.add(new MFContextMenuActionInfo(action, GEFActionConstants.GROUP_REST, true, true, null, 0));				
			}		
			
			// Contextual Help
			{
				action = new com.cyderex.ide.ui.actions.ContextualHelpAction(this);
					            
				// The menu text is "Reference" while the class and id say contextual help, so
				// search by id rather than by label to find this entry.
				action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
				action.setText("Reference");
				action.setDescription("Reference");
                           
				
				action.setImageDescriptor(WebMLImages.getDescriptor( WebMLImages.Key.CONTEXTUAL_HELP ));                

                
                actions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null, 0));				
			}						
			
			// Sub Units
			for (SelectionAction selAction : new SubUnitActionFactory().createActions(this)) {
				// Factory actions use the constructor without the trailing accelerator int. They
				// are appended after every hand-built entry, in the order the factory returns
				// them.
				actions.add(new MFContextMenuActionInfo(selAction, "group.add", true, true, null));
			}

			// Validation Rule
			for (SelectionAction selAction : new VRuleActionFactory().createActions(this)) {
				// Validation-rule actions come after the sub-unit actions, also in the add group.
				actions.add(new MFContextMenuActionInfo(selAction, "group.add", true, true, null));
			}
			
			// Plugin actions go through insertPluginAction rather than add. That method decides
			// where each lands, and every other action is already in the list when it runs.
			for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault().createPluginActions(this)) {
				insertPluginAction(pluginAction, actions);
			}
		}
		return actions;
	}

	
	//
	// CONTEXT MENU
	//
	
	protected final IMFContextMenuContributor createContextMenuContributor(IWorkbenchPart part) {
		// Not annotated @Override. It builds a new contributor for the given workbench part on
		// each call.
		return new SiteViewEditorContextMenuContributor(part);
	}

	//
	// MULTI CONTENT OUTLINE
	//

	
    @Override
	protected final IMFRefreshStrategy getOutlineRefreshStrategy() {
		// A new outline strategy is created on each call, unlike the static editor refresh
		// strategy.
		return new SiteViewOutlineRefreshStrategy();
	}
	
    @Override
	protected TreeListener getMultiContentOutlineTreeListener() {
        // A new tree listener is created on each call for the multi-content outline.
        return new ContentOutlineTreeListener();
	}
	
    @Override
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		// A fresh set on each call holding only ISiteView.class, so a caller changing it does not
		// affect later calls.
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(ISiteView.class);
	    return rootPublicTypes;		
	}

    @Override
	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
            Set<Class<? extends IMFElement>> rootPublicTypes,
            Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
            Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs
	) {
        // The three arguments are passed through unchanged to the WebML edit part factory.
        return new WebMLGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
    }
    
    @Override
    protected int getInitialPaletteColumns() {
    	// The palette starts with three columns.
    	return 3;
    }
    
    @Override
    protected boolean enableSnapToHelper() {
    	// Turns on the snap helper in the base editor.
    	return true;
    }

    @Override
    protected boolean isEnableTopToolBarShadow() {
    	// Disables the shadow under the top toolbar.
    	return false;
    }
    
    @Override
    protected String getAerialViewLayer() {
    	// The same string as GEF's LayerConstants.PRIMARY_LAYER, so the aerial view is tied to the
    	// primary layer where GEF places element figures.
    	return "Primary Layer";
    }    
    
    @Override
    protected ITopToolBarContributor createTopToolBarContributor() {
    	// The contributor gets this editor. A new one is built on each call.
    	return new WebViewTopToolBarContributor(this);
    }
    
    @Override
    protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
    	// The alignment contributor also receives this editor and is created per call.
    	return new WebMLAlignmentButtonContributor(this);
    }    

}
