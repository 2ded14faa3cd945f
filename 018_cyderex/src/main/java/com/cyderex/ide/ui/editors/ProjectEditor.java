/*
 * Configures a graph editor for "webml" models whose root element type is IWebProject, by
 * overriding hooks of MFGraphEditor. Most hooks return fixed objects: shared static handlers and
 * strategies, config maps held in ProjectEditorConfigs, layout flags, and factories for edit
 * parts, the palette and the context menu. The toolbar methods build tool entries, and the
 * left-hand entries run "add view" actions bound to this editor. createSelectionActions builds the
 * context-menu list in a fixed order: the editor's own actions first, then factory-made service
 * data provider actions, and finally plugin actions merged in through the inherited
 * insertPluginAction.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.actions.CollapseAllAction;
import com.cyderex.commons.mf.ui.actions.ExpandAllAction;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.editors.IMFGotoMarkerHandler;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IMFTitlePresentation;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.tools.RunActionToolEntry;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddConditionExpressionAction;
import com.cyderex.ide.ui.actions.AddContextParameterAction;
import com.cyderex.ide.ui.actions.AddDatabaseConfigurationAction;
import com.cyderex.ide.ui.actions.AddDatabaseInWebProjectAction;
import com.cyderex.ide.ui.actions.AddDeploymentConfigurationAction;
import com.cyderex.ide.ui.actions.AddDeploymentPlanAction;
import com.cyderex.ide.ui.actions.AddModuleViewAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddRunningProfileAction;
import com.cyderex.ide.ui.actions.AddSMTPServerAction;
import com.cyderex.ide.ui.actions.AddSMTPServerConfigurationAction;
import com.cyderex.ide.ui.actions.AddServiceViewAction;
import com.cyderex.ide.ui.actions.AddSiteViewAction;
import com.cyderex.ide.ui.actions.AddWebServiceProviderAction;
import com.cyderex.ide.ui.actions.ClearMappingAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.ExecutePlanAction;
import com.cyderex.ide.ui.actions.ExecuteSQLAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GenerateAndRunWebProjectAction;
import com.cyderex.ide.ui.actions.GenerateLogicOnlyAction;
import com.cyderex.ide.ui.actions.GeneratePagesOnlyAction;
import com.cyderex.ide.ui.actions.GenerateSelectedElementsAction;
import com.cyderex.ide.ui.actions.GotoHomePageAction;
import com.cyderex.ide.ui.actions.GotoMasterEntityAction;
import com.cyderex.ide.ui.actions.GotoMasterPageAction;
import com.cyderex.ide.ui.actions.GotoRoleAction;
import com.cyderex.ide.ui.actions.ImportDeploymentConfigurationAction;
import com.cyderex.ide.ui.actions.LoadDeploymentConfigurationAction;
import com.cyderex.ide.ui.actions.OpenInBrowserAction;
import com.cyderex.ide.ui.actions.ProjectEditorFindLayoutProblemsAction;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;
import com.cyderex.ide.ui.actions.SearchReferencesAction;
import com.cyderex.ide.ui.actions.ServiceDataProviderActionFactory;
import com.cyderex.ide.ui.actions.UnitReferenceAction;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.WebProjectOutlineRefreshStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPart;

public final class ProjectEditor extends MFGraphEditor {

	/**
	 * These four fields are static, so every ProjectEditor instance returns the same refresh
	 * strategy, title presentation, marker handler and selection handler objects. Any state these
	 * objects keep is shared across all open editors of this kind.
	 */
	private static final IMFRefreshStrategy REFRESH_STRATEGY = new WebProjectEditorRefreshStrategy();
	private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();
	/**
	 * Declared null, so getGotoMarkerHandler hands the base class no marker handler for this
	 * editor.
	 */
	private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;
	private static final IMFSelectionHandler SELECTION_HANDLER = new WebProjectSelectionHandler();

	/**
	 * The model id is also the key for the palette viewer preferences in setPaletteViewer, so
	 * changing it changes which preferences are loaded.
	 */
	protected final String getModelId() {
		return "webml";
	}

	/**
	 * Returns the shared static instance, unlike getOutlineRefreshStrategy, which creates a new
	 * strategy on every call.
	 */
	protected final IMFRefreshStrategy getRefreshStrategy() {
		return REFRESH_STRATEGY;
	}

	/**
	 * Always returns null.
	 */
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
	 * Returns the map object held in ProjectEditorConfigs directly, not a copy made here, so every
	 * editor instance sees the same map. Any change made through it affects all of them.
	 */
	protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		return ProjectEditorConfigs.GRAPH_NODE_CONFIGS;
	}

	/**
	 * Like the node configs, this is the shared map from ProjectEditorConfigs, keyed by model
	 * element class.
	 */
	protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return ProjectEditorConfigs.CONNECTION_CONFIGS;
	}

	/**
	 * Public, unlike the graph node and connection config getters, and it also returns the shared
	 * map from ProjectEditorConfigs.
	 */
	public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> getTreeNodeConfigs() {
		return ProjectEditorConfigs.TREE_NODE_CONFIGS;
	}

	/**
	 * The superclass is given the viewer first, and only then are preferences applied. The
	 * preferences are looked up in MFUIRegistry by getModelId(), which yields "webml".
	 */
	@Override
	protected void setPaletteViewer(PaletteViewer paletteViewer) {
		super.setPaletteViewer(paletteViewer);
		paletteViewer.setPaletteViewerPreferences(MFUIRegistry
				.getPaletteViewerPreferences(getModelId()));
	}

	/**
	 * A new factory is created on every call, so no palette edit part factory is shared between
	 * editors.
	 */
	protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
		return new WebProjectViewVerticalPaletteEditPartFactory();
	}


	/**
	 * Builds a new list each call: first the control tool entries for the inherited paletteRoot,
	 * then the zoom entries. The body matches getTopToolBarEntries, so the read-only top toolbar
	 * shows the same entries as the editable one.
	 */
	protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			return entries;
		} catch (Throwable e) {
			// On any Throwable, errors included, the failure is logged under the
			// "com.cyderex.commons.mf.ui" plugin id and null is returned instead of a list, so
			// callers get null rather than an exception. The other toolbar methods below follow
			// the same rule.
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			return null;
		}
	}

	/**
	 * Same steps and order as getReadOnlyTopToolBarEntries: control entries for paletteRoot, then
	 * zoom entries, with null returned after logging on any Throwable.
	 */
	protected final List<ToolEntry> getTopToolBarEntries() {
		try {
			List<ToolEntry> entries = new ArrayList<ToolEntry>();
			entries.addAll(createControlToolEntries(paletteRoot));
			entries.addAll(createZoomToolEntries());
			return entries;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			return null;
		}
	}
	
	/**
	 * Returns three toolbar containers in this order: Site View, Service View, Module View. Each
	 * holds one RunActionToolEntry with a large icon, whose "action" tool property carries a new
	 * add action bound to this editor. A failure while building any of them discards the partial
	 * list, logs the error and returns null.
	 */
	protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
		try {
			List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
			// These two locals are reassigned for each container. Every container and entry is a
			// new object, so none is shared between containers.
			PaletteContainer drawer = null;
			ToolEntry entry = null;
			drawer = new MFPaletteToolbar("Site View");
			entry = new RunActionToolEntry("Site View",
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_SITE_VIEW));
			// The action is stored as a tool property under the key "action" rather than passed to
			// the constructor, so the same key is used for all three entries.
			entry.setToolProperty("action", new AddSiteViewAction(this));
			drawer.add(entry);
			paletteContainers.add(drawer);
			drawer = new MFPaletteToolbar("Service View");
			entry = new RunActionToolEntry("Service View",
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_SERVICE_VIEW));
			entry.setToolProperty("action", new AddServiceViewAction(this));
			drawer.add(entry);
			paletteContainers.add(drawer);
			drawer = new MFPaletteToolbar("Module View");
			entry = new RunActionToolEntry("Module View",
					WebMLImages.getDescriptor(WebMLImages.Key.TOOL_LARGE_MODULE_VIEW));
			entry.setToolProperty("action", new AddModuleViewAction(this));
			drawer.add(entry);
			paletteContainers.add(drawer);
			return paletteContainers;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			return null;
		}
	}

	/**
	 * Left empty, so the read-only palette root gets no entries from this editor. Its tools come
	 * from the toolbar methods above.
	 */
	protected final void fillReadOnlyPalette(PaletteRoot palette) {
	}

	/**
	 * Also empty for the editable palette, and final, so a subclass cannot add entries here.
	 */
	protected final void fillPalette(PaletteRoot palette) {
	}

	/**
	 * Builds a new list on every call, so each call creates new action objects. Every action is
	 * constructed with this editor. Each is given an id, text, description and image, then wrapped
	 * in MFContextMenuActionInfo with a menu group id. Entries are added in source order, and the
	 * group ids used here are expand, add, generate, search, help, delete and the GEF "rest"
	 * group.
	 */
	public final List<MFContextMenuActionInfo> createSelectionActions() {
		List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();
		// Reused for each editor action in turn. The setters are called before the action is
		// wrapped, so every wrapper sees the finished action.
		Action action = null;

		// Expand All and Collapse All share the expand group. They are added without an id, text
		// or image set here, and they pass false as the third wrapper argument where every later
		// entry passes true.
		ExpandAllAction expandAllAction = new ExpandAllAction(this);
		actions.add(new MFContextMenuActionInfo(expandAllAction, 
			"com.cyderex.mf.ui.group.expand", false, true, null, SWT.NONE
			));
		
		CollapseAllAction collapseAllAction = new CollapseAllAction(this);
		actions.add(new MFContextMenuActionInfo(collapseAllAction, 
			"com.cyderex.mf.ui.group.expand", false, true, null, SWT.NONE
			));
		
		// The id set on each action is the fully qualified name of its class. For example,
		// AddDatabaseInWebProjectAction gets
		// "com.cyderex.ide.ui.actions.AddDatabaseInWebProjectAction". The Localize entry follows
		// the same rule with its i18n package.
		action = new AddDatabaseInWebProjectAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddDatabaseInWebProjectAction");
		action.setText("Add Database");
		action.setDescription("Add Database");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_DB));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		// Site, Service and Module View actions are created here as new instances for the context
		// menu, separate from the instances placed in the left toolbar.
		action = new AddSiteViewAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddSiteViewAction");
		action.setText("Add Site View");
		action.setDescription("Add Site View");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_SITE_VIEW_WIZ));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddServiceViewAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddServiceViewAction");
		action.setText("Add Service View");
		action.setDescription("Add Service View");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_SERVICE_VIEW_WIZ));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddModuleViewAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddModuleViewAction");
		action.setText("Add Module View");
		action.setDescription("Add Module View");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_MODULE_VIEW_WIZ));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddContextParameterAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddContextParameterAction");
		action.setText("Add Context Parameter");
		action.setDescription("Add Context Parameter");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_CONTEXT_PARAMETER));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		// The next five entries go to the generate group: Execute Plan, pages only, logic only,
		// selection, and generate-and-run.
		action = new ExecutePlanAction(this);
		action.setId("com.cyderex.ide.ui.actions.ExecutePlanAction");
		action.setText("Execute Plan");
		action.setDescription("Execute Plan");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.EXECUTE_PLAN));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.generate", true, true, null, SWT.NONE
			));
		action = new GeneratePagesOnlyAction(this);
		action.setId("com.cyderex.ide.ui.actions.GeneratePagesOnlyAction");
		action.setText("Generate Layout Pages Only");
		action.setDescription("Generate Layout Pages Only");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_PAGES_ONLY));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.generate", true, true, null, SWT.NONE
			));
		action = new GenerateLogicOnlyAction(this);
		action.setId("com.cyderex.ide.ui.actions.GenerateLogicOnlyAction");
		action.setText("Generate Logic Descriptors Only");
		action.setDescription("Generate Logic Descriptors Only");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_LOGIC_ONLY));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.generate", true, true, null, SWT.NONE
			));
		action = new GenerateSelectedElementsAction(this);
		action.setId("com.cyderex.ide.ui.actions.GenerateSelectedElementsAction");
		action.setText("Generate Selection");
		action.setDescription("Generate Selection");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_SELECTED_ELEMENTS));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.generate", true, true, null, SWT.NONE
			));
		action = new GenerateAndRunWebProjectAction(this);
		action.setId("com.cyderex.ide.ui.actions.GenerateAndRunWebProjectAction");
		action.setText("Generate and Run");
		action.setDescription("Generate and run");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_AND_RUN));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.generate", true, true, null, SWT.NONE
			));
		// Find Model Problems and Find Layout Problems share the search group with Search
		// References further down.
		action = new FindModelProblemsAction(this);
		action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
		action.setText("Find Model Problems");
		action.setDescription("Find Model Problems");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.FIND_MODEL_PROBLEMS));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.search", true, true, null, SWT.NONE
			));
		action = new ProjectEditorFindLayoutProblemsAction(this);
		action.setId("com.cyderex.ide.ui.actions.ProjectEditorFindLayoutProblemsAction");
		action.setText("Find Layout Problems");
		action.setDescription("Find Layout Problems");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.FIND_LAYOUT_PROBLEMS));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.search", true, true, null, SWT.NONE
			));
		// The help group receives this entry and, further down, the Service Data Provider
		// Reference entry.
		action = new ContextualHelpAction(this);
		action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
		action.setText("Reference");
		action.setDescription("Reference");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.CONTEXTUAL_HELP));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.help", true, true, null, SWT.NONE
			));
		action = new LocalizeAction(this);
		action.setId("com.cyderex.ide.ui.i18n.actions.LocalizeAction");
		action.setText("Localize");
		action.setDescription("Localize");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.I18N));
		// Localize is the only entry given a keystroke; every other entry passes null and
		// SWT.NONE. SWT.MOD1 | SWT.MOD2 is the platform's primary modifier plus Shift, and the key
		// code is passed through as it stands.
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true,
			KeyStroke.getPressed('\r', 109, SWT.MOD1 | SWT.MOD2), SWT.CTRL | SWT.SHIFT | 'M'
			));
		// The four "Go to" entries all use the "org.eclipse.gef.group.rest" group, with no
		// keystroke.
		action = new GotoHomePageAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoHomePageAction");
		action.setText("Go to Home Page/Operation");
		action.setDescription("Go to Home Page/Operation");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.HOME));
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true, null, SWT.NONE
			));
		action = new GotoMasterPageAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoMasterPageAction");
		action.setText("Go to Master Page");
		action.setDescription("Go to Master Page");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.MASTER_PAGE));
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true, null, SWT.NONE
			));
		action = new GotoMasterEntityAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoMasterEntityAction");
		action.setText("Go to Master Entity");
		action.setDescription("Go to Master Entity");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ENTITY));
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true, null, SWT.NONE
			));
		action = new GotoRoleAction(this);
		action.setId("com.cyderex.ide.ui.actions.GotoRoleAction");
		action.setText("Go to Relationship Role");
		action.setDescription("Go to Relationship Role");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.REL));
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true, null, SWT.NONE
			));
		action = new SearchReferencesAction(this);
		action.setId("com.cyderex.ide.ui.actions.SearchReferencesAction");
		action.setText("Search References");
		action.setDescription("Search References");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SEARCH));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.search", true, true, null, SWT.NONE
			));
		// This entry's menu text ("Refresh") is shorter than its description ("Refresh Database").
		action = new RefreshDatabaseAction(this);
		action.setId("com.cyderex.ide.ui.actions.RefreshDatabaseAction");
		action.setText("Refresh");
		action.setDescription("Refresh Database");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.REFRESH_DB));
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true, null, SWT.NONE
			));
		action = new ExecuteSQLAction(this);
		action.setId("com.cyderex.ide.ui.actions.ExecuteSQLAction");
		action.setText("Execute SQL...");
		action.setDescription("Execute SQL");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.EXECUTE_SQL));
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true, null, SWT.NONE
			));
		// Remove Mapping is the only entry placed in the delete group.
		action = new ClearMappingAction(this);
		action.setId("com.cyderex.ide.ui.actions.ClearMappingAction");
		action.setText("Remove Mapping");
		action.setDescription("Remove Mapping");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.CLEAR_MAPPING));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.delete", true, true, null, SWT.NONE
			));
		// Load and Import deployment configuration are labelled "Replace in Project" and "Import
		// from Project", which differs from their class names. Both go to the "rest" group.
		action = new LoadDeploymentConfigurationAction(this);
		action.setId("com.cyderex.ide.ui.actions.LoadDeploymentConfigurationAction");
		action.setText("Replace in Project");
		action.setDescription("Replace in Project");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.LOAD_DEPLOYMENT_CONFIGURATION));
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true, null, SWT.NONE
			));
		action = new ImportDeploymentConfigurationAction(this);
		action.setId("com.cyderex.ide.ui.actions.ImportDeploymentConfigurationAction");
		action.setText("Import from Project");
		action.setDescription("Import from Project");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.IMPORT_DEPLOYMENT_CONFIGURATION));
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true, null, SWT.NONE
			));
		// From here through Add Running Profile, every entry goes to "group.add".
		action = new AddDeploymentConfigurationAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddDeploymentConfigurationAction");
		action.setText("Add Deployment Configuration");
		action.setDescription("Add Deployment Configuration");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_DEPLOYMENT_CONFIGURATION));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddDatabaseConfigurationAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddDatabaseConfigurationAction");
		action.setText("Add Database Configuration");
		action.setDescription("Add Database Configuration");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_DB_CONFIGURATION));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddSMTPServerConfigurationAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddSMTPServerConfigurationAction");
		action.setText("Add SMTP Server Configuration");
		action.setDescription("Add SMTP Server Configuration");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_SMTP_SERVER_CONFIGURATION));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddSMTPServerAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddSMTPServerAction");
		action.setText("Add SMTP Server");
		action.setDescription("Add SMTP Server");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_SMTP_SERVER));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddWebServiceProviderAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddWebServiceProviderAction");
		action.setText("Add Web Service Provider");
		action.setDescription("Add Web Service Provider");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_WEB_SERVICE_PROVIDER));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddConditionExpressionAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddConditionExpressionAction");
		action.setText("Add Condition Expression");
		action.setDescription("Add Condition Expression");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_CONDITION_EXPRESSION));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddDeploymentPlanAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddDeploymentPlanAction");
		action.setText("Add Deployment Plan");
		action.setDescription("Add Deployment Plan");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_DEPLOYMENT_PLAN));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddPropertyAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
		action.setText("Add Property");
		action.setDescription("Add Property");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_PROPERTY));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		action = new AddRunningProfileAction(this);
		action.setId("com.cyderex.ide.ui.actions.AddRunningProfileAction");
		action.setText("Add Running Profile");
		action.setDescription("Add Running Profile");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_RUNNING_PROFILE));
		actions.add(new MFContextMenuActionInfo(action, 
			"group.add", true, true, null, SWT.NONE
			));
		// The class is UnitReferenceAction, but the menu label is "Service Data Provider
		// Reference", and the entry sits in the help group.
		action = new UnitReferenceAction(this);
		action.setId("com.cyderex.ide.ui.actions.UnitReferenceAction");
		action.setText("Service Data Provider Reference");
		action.setDescription("Service Data Provider Reference");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SERVICE_DATA_PROVIDER_REFERENCE));
		actions.add(new MFContextMenuActionInfo(action, 
			"com.cyderex.mf.ui.group.help", true, true, null, SWT.NONE
			));
		// The last entry built by hand before factory and plugin actions are appended.
		action = new OpenInBrowserAction(this);
		action.setId("com.cyderex.ide.ui.actions.OpenInBrowserAction");
		action.setText("Open in Browser");
		action.setDescription("Open in Browser");
		action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.OPEN_IN_BROWSER));
		actions.add(new MFContextMenuActionInfo(action, 
			"org.eclipse.gef.group.rest", true, true, null, SWT.NONE
			));
		// Every action from a new ServiceDataProviderActionFactory goes into "group.add". These
		// use the wrapper constructor without the final SWT argument, and the actions get no id,
		// text or image here.
		for (SelectionAction selAction : new ServiceDataProviderActionFactory().createActions(this)) {
			actions.add(new MFContextMenuActionInfo(selAction, "group.add", true, true, null));
		}
		// Plugin actions are not simply appended. Each one, together with the list, is passed to
		// the inherited insertPluginAction, which decides where it goes.
		for (PluginSelectionAction pluginAction : MFUIPlugin.getDefault().createPluginActions(this)) {
			insertPluginAction(pluginAction, actions);
		}
		// The caller receives the complete list. It holds the two expand and collapse entries, the
		// editor's own actions in source order, then the factory actions, with plugin actions
		// merged by insertPluginAction.
		return actions;
	}

	/**
	 * A new contributor is created for each part passed in.
	 */
	protected final IMFContextMenuContributor createContextMenuContributor(
			IWorkbenchPart part) {
		return new WebProjectEditorContextMenuContributor(part);
	}

	/**
	 * Creates a new outline strategy per call, so the outline and the graph never share a refresh
	 * strategy object.
	 */
	protected final IMFRefreshStrategy getOutlineRefreshStrategy() {
		return new WebProjectOutlineRefreshStrategy();
	}

	/**
	 * Returns a new mutable set whose only member is IWebProject. Its type matches the
	 * rootPublicTypes parameter of createMFGraphEditorEditPartFactory.
	 */
	protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
		Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();
		rootPublicTypes.add(IWebProject.class);
		return rootPublicTypes;
	}

	/**
	 * Passes the three arguments unchanged to a new WebMLGraphEditorEditPartFactory.
	 */
	protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		return new WebMLGraphEditorEditPartFactory(rootPublicTypes, nodeConfigs, connConfigs);
	}

	/**
	 * The palette starts with three columns, which matches the three containers built in
	 * getLeftToolBarPaletteContainers.
	 */
	protected int getInitialPaletteColumns() {
		return 3;
	}

	/**
	 * Snap-to helper support is switched on for this editor.
	 */
	protected boolean enableSnapToHelper() {
		return true;
	}

	/**
	 * The shadow under the top toolbar and the alignment menu are both switched off.
	 */
	protected boolean isEnableTopToolBarShadow() {
		return false;
	}

	protected boolean isEnableAlignmentMenu() {
		return false;
	}

	/**
	 * The aerial view is given the layer name "Primary Layer". The name must match an existing
	 * layer name exactly.
	 */
	protected String getAerialViewLayer() {
		return "Primary Layer";
	}

}
