/*
 * Connects web debug breakpoints and currently executing locations to the model's graph editors.
 * It finds the edit parts to decorate, reports which elements carry a breakpoint or an executing
 * location, builds the right-click "Breakpoints" submenu of toggle actions, and converts between
 * element XPaths of the form id('...') and runtime ids. Breakpoints come from the Eclipse
 * breakpoint manager under the "web.debugModel" identifier. Executing locations come from a static
 * manager shared through WebMLDebugElementListener. computeActions relies on
 * getDebugLocationLayerInfoSet to learn which steps already hold breakpoints, and addSubMenu then
 * drops actions that report themselves disabled. The only instance state is the selected web debug
 * location, kept through plain accessors.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.MFDebugLocationLayerInfo;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.MFDebugLocationLayerInfoSet;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.ide.debug.core.model.IWebBreakpointIdProvider;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.debug.core.model.WebDebugLocation;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WRIdProvider;
import com.cyderex.ide.ui.actions.ToggleBreakpointAction;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.rtx.debug.StepGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IFileEditorInput;

public final class WebMLDebugLocationManager implements IMFDebugLocationManager, IWebBreakpointIdProvider {
    /**
     * Holds the last value passed to setSelectedWebLocation; the cast there means only a
     * WebDebugLocation or null can be stored without a ClassCastException.
     */
    private WebDebugLocation selectedWebLocation;
    /**
     * Maps step-group enum names to the begin/end marker used by the debug layer: EXECUTE and
     * PAGE_EXECUTE map to BEGIN, RESULT and PAGE_RESULT map to END, and any other group name gives
     * null from getExecutionType.
     */
    private final static Map<String, ExecutionType> EXECUTION_TYPE_BY_STEP_GROUP_NAME;
    static {
        final Map<String, ExecutionType> temp = Maps.newHashMap();
        temp.put(StepGroup.EXECUTE.name(), MFDebugLocationLayer.
                MFDebugLocationLayerInfo.ExecutionType.BEGIN);
        temp.put(StepGroup.RESULT.name(), MFDebugLocationLayer.
                MFDebugLocationLayerInfo.ExecutionType.END);
        temp.put(StepGroup.PAGE_EXECUTE.name(), MFDebugLocationLayer.
                MFDebugLocationLayerInfo.ExecutionType.BEGIN);
        temp.put(StepGroup.PAGE_RESULT.name(), MFDebugLocationLayer.
                MFDebugLocationLayerInfo.ExecutionType.END);
        // Wrapped as unmodifiable so the shared static table cannot change after class
        // initialisation.
        EXECUTION_TYPE_BY_STEP_GROUP_NAME = Collections.unmodifiableMap(temp);
    }
    
    /**
     * Returns at most one edit part, the one showing the breakpoint's element. The set is empty
     * when the breakpoint is not a WebBreakpoint, belongs to another model file, or its element
     * has no registered edit part. Any failure along the way, such as a null graph editor for the
     * stored path, is logged and also leaves the set empty.
     */
    public final Collection<GraphicalEditPart> extractEditParts(IBreakpoint breakpoint, MFMultiEditor multiEditor) {
        Collection<GraphicalEditPart> editParts = new HashSet<GraphicalEditPart>();
        if (breakpoint instanceof WebBreakpoint) {
            try{
                WebBreakpoint wbkp = (WebBreakpoint) breakpoint;
                IMFRootElement inputModel = multiEditor.getInputModel();
                IFile modelFile = MFPlugin.getDefault().getFile(inputModel);
                // Comparing files first keeps the XPath lookups from running against a model the
                // breakpoint was not set in.
                if (modelFile != null && modelFile.equals(wbkp.getModelFile())) {
                    IMFElement graphEditorElement = 
                        inputModel.selectSingleElement(wbkp.getGraphEditorPath());
                    MFGraphEditor graphEditor = multiEditor.getEditor(graphEditorElement);
                    IMFElement element = inputModel.selectSingleElement(wbkp.getLocation());
                    // The viewer's edit part registry is keyed by model element, so the element
                    // itself looks up its figure.
                    GraphicalEditPart editPart = graphEditor.getMFScrollingGraphicalViewer().
                        getEditPartRegistry().get(element);
                    if (editPart != null) {
                        editParts.add(editPart);
                    }
                }
            }catch(Throwable exception){
                WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
            }
        }
        return editParts;
    }
    
    /**
     * Breakpoint decorations are offered only in site view, service view and module view editors;
     * every other graph editor gets false.
     */
    public boolean isAvailableFor(MFGraphEditor graphEditor) {
        if (graphEditor instanceof SiteViewEditor || 
            graphEditor instanceof ServiceViewEditor || 
            graphEditor instanceof ModuleViewEditor) {
            return true;
        }
        return false;
    }
    
    /**
     * Tells whether the element behind an edit part has a breakpoint or an executing location by
     * asking getBookmarksLocations about that element's XPath alone. A null model, a model outside
     * a file, or any exception (including a failed cast to IMFElement) gives false.
     */
    public boolean hasBookmarks(EditPart child) {
        try{
            IMFElement element = (IMFElement) child.getModel();
            if (element == null) {
                return false;
            }
            IFile modelFile = MFPlugin.getDefault().getFile(element.getRootElement());
            if (modelFile == null) {
                return false;
            }
            // Passing the XPath makes getBookmarksLocations stop at the first match and return
            // either that one location or an empty set.
            Collection<String> locations = getBookmarksLocations(modelFile, element.getXPath());
            return !locations.isEmpty();
        } catch(Throwable exception){
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        }
        return false;
    }
    
    /**
     * Collects the edit parts of elements that have a breakpoint or an executing location, across
     * the multi-editor's supported graph editors. Each location XPath is resolved to an element. A
     * graph editor reports that element only if it lies under the editor's root element, which is
     * found by walking parents. Missing inputs leave the set empty, and an exception leaves it
     * partly filled.
     */
    public Collection<EditPart> getEditPartsWithBookmarks(MFMultiEditor multiEditor) {
        final Collection<EditPart> editParts = Sets.newHashSet();
        try {
            IMFRootElement inputModel = multiEditor.getInputModel();
            if (inputModel == null) {
                return editParts;
            }
            IFile modelFile = MFPlugin.getDefault().getFile(inputModel);
            if (modelFile == null) {
                return editParts;
            }
            // Passing null asks for all known locations rather than testing a single one.
            Collection<String> locations = getBookmarksLocations(modelFile, null);
            if (locations == null || locations.isEmpty()) {
                return editParts;
            }
            List<MFGraphEditor> graphEditors = Lists.newArrayList();
            for (MFGraphEditor graphEditor : multiEditor.getGraphEditorList()) {
                if (isAvailableFor(graphEditor)) {
                    graphEditors.add(graphEditor);
                }
            }
            for (String loc : locations) {
                IMFElement element = inputModel.selectSingleElement(loc);
                if (element == null) {
                    continue;
                }
                
                for(MFGraphEditor graphEditor : graphEditors){
                	
                    IMFElement graphEditorElement = graphEditor.getGraphEditorElement();
                    IMFElement temp = element;
                    // The walk ends either at the editor's root element or at null once it passes
                    // the model root, so the check below tells whether the element belongs to this
                    // graph editor.
                    while (temp != null && temp != graphEditorElement) {
                    	temp = temp.getParentElement();
                    }
                    if(temp==graphEditorElement){
                        EditPart editPart = (EditPart) graphEditor.getMFScrollingGraphicalViewer().getEditPartRegistry().get(element);
                        if (editPart != null) {
                            editParts.add(editPart);
                        }
                    }
                }
            }
        } catch(Throwable exception) {
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        }
        return editParts;
    }
    
    /**
     * Gathers location XPaths from two sources: first the executing locations for the file, then
     * the locations of breakpoints registered under this debug model. With locationToFind null it
     * returns the union of both. Otherwise it returns a singleton of locationToFind as soon as
     * either source contains it. Example: asking for id('p1') when one breakpoint has that
     * location returns {id('p1')}. Exceptions are logged.
     */
    private final Collection<String> getBookmarksLocations(IFile modelFile, String locationToFind) {
        final Collection<String> locations = Sets.newHashSet();
        try {
            final Collection<String> modelLocations = 
                WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER.
                    getModelExecutingLocationsByFile(modelFile);
            if (locationToFind == null) {
                locations.addAll(modelLocations);
            } else if (modelLocations.contains(locationToFind)) {
                return Collections.singleton(locationToFind);
            }
            final IBreakpoint[] breakpoints = DebugPlugin.getDefault().
                getBreakpointManager().getBreakpoints(getModelIdentifier());
            if (breakpoints == null || breakpoints.length <= 0) {
                return locations;
            }
            for (IBreakpoint bkp : breakpoints) {
                final WebBreakpoint wbkp = (WebBreakpoint) bkp;
                final String loc = wbkp.getLocation();
                // Breakpoints without a location are skipped, so an empty string never enters the
                // result.
                if (!Strings.isNullOrEmpty(loc)) {
                    if (locationToFind == null) {
                        locations.add(loc);
                    } else if (locationToFind.equals(loc)) {
                        return Collections.singleton(locationToFind);
                    }
                }
            }
        } catch(Throwable exception) {
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        }
        // When a single location was sought and not found, or an exception cut the search short,
        // the answer is empty. The accumulated set only matters when listing everything.
        if (locationToFind != null) {
            return Collections.emptySet();
        }
        return locations;
    }

    public String getBreakpointModelIdentifier() {
        return getModelIdentifier();
    }
    
    /**
     * The breakpoint menu is offered only when the editor's root element sits directly under the
     * web model, that is, when its parent is an IWebModel.
     */
    private final boolean isEnableBreakpointMenu(MFGraphEditor graphEditor) {
        if (graphEditor == null) {
            return false;
        }
        
        IMFElement graphEditorElement = graphEditor.getGraphEditorElement();
        if(graphEditorElement != null && graphEditorElement.getParentElement() instanceof IWebModel){
            return true;
        }
        return false;
    }
    
    /**
     * Builds the "Breakpoints" submenu for the element currently selected in the workbench window.
     * It returns silently if the editor is not eligible, no model element is selected, or no
     * actions apply.
     */
    public void contributeToMenu(MFGraphEditor graphEditor, IMenuManager menu, Point location) {
        if (!isEnableBreakpointMenu(graphEditor)) {
            return;
        }
        
        ISelection selection = graphEditor.getSite().getWorkbenchWindow().getSelectionService().getSelection();
        IMFElement elem = SelectionHelper.getModelElement(selection, true);
        
        if (elem == null) {
            return;
        }
        
        List<ToggleBreakpointAction> actions = computeActions(elem, graphEditor);
        if (actions == null || actions.isEmpty()) {
            return;
        }

        addSubMenu("Breakpoints", actions, menu, location, selection, "com.cyderex.mf.ui.group.breakpoint");
    }

    /**
     * Creates one toggle action for each step group of each location type that applies to the
     * element. Each action records whether a breakpoint already exists for the group and whether
     * it is enabled. Returns null when no type applies, when the element is a module instance unit
     * whose module is a content module, or when no layer info set is available.
     */
    private List<ToggleBreakpointAction> computeActions(IMFElement elem, MFGraphEditor graphEditor) {
        List<ILocationType> availableTypes = new ArrayList<ILocationType>();
        if (elem instanceof IPage) {
            // Only top-level pages get a PAGE location.
            if (((IPage) elem).isTopLevelPage()) {
                availableTypes.add(LocationType.PAGE);
            }
        }
        
        if (elem instanceof IUnit) {
            // A module instance unit whose @moduleId refers to a content module gets no breakpoint
            // menu at all.
            if ("ModuleInstanceUnit".equals(elem.getQName().getQualifiedName())) {
                final IMFElement module = elem.getElementById(elem.valueOf("@moduleId"));
                if (module instanceof IContentModule) {
                    return null;
                }
            }
            if (elem instanceof IContentUnit) {
                availableTypes.add(LocationType.CONTENT_UNIT);
            } else if (elem instanceof IOperationUnit) {
                availableTypes.add(LocationType.OPERATION_UNIT);
            } else {
                // A unit that is neither a content unit nor an operation unit raises a
                // RuntimeException. contributeToMenu does not catch it, so it propagates.
                throw new RuntimeException();
            }
        }
        
        if (elem instanceof IJob) {
            availableTypes.add(LocationType.JOB);
        }
        
        if (elem instanceof IOperationModule) {
            availableTypes.add(LocationType.OPERATION_MODULE);
        }
        
        if (elem instanceof IGenericLink) {
            availableTypes.add(LocationType.LINK);
        }
        
        // An element matching none of the checks above gets no actions.
        if (availableTypes == null || availableTypes.isEmpty()) {
            return null;
        }
        
        MFDebugLocationLayer.MFDebugLocationLayerInfoSet debugLocationLayerInfoSet = 
            getDebugLocationLayerInfoSet(graphEditor.getMultiEditor());
        
        if (debugLocationLayerInfoSet == null) {
            return null;
        }
        
        List<ToggleBreakpointAction> actions = new ArrayList<ToggleBreakpointAction>();
        String location = elem.getXPath();
        for (ILocationType type : availableTypes) {
            String typeName = type.name();
            for (Object groupObj : type.getStepGroups()) {
                ILocationStepGroup group = (ILocationStepGroup) groupObj;
                String groupName = group.name();
                // Layer info of the first step in this group that has one; the group counts as
                // having a breakpoint when any of its steps does.
                MFDebugLocationLayerInfo aDebugLocationLayerInfo = null;
                for (Object stepObj : group.getSteps()) {
                    IDistinctStep step = (IDistinctStep) stepObj;
                    String stepName = step.name();
                    MFDebugLocationLayerInfo info = 
                        debugLocationLayerInfoSet.getInfo(location, typeName, stepName);
                    // The first info found becomes the reference. Later steps that lack info, or
                    // whose enabled flag differs from the reference, are only logged. Example:
                    // steps A (no info), B (enabled), C (disabled) make B the reference and log a
                    // mismatch for C. The action is then created as existing and enabled.
                    if (info != null && aDebugLocationLayerInfo == null) {
                        aDebugLocationLayerInfo = info;
                        continue;
                    }
                    if (info == null && aDebugLocationLayerInfo == null) {
                        continue;
                    }
                    if (aDebugLocationLayerInfo == null) {
                        continue;
                    }
                    if (info == null) {
                        WRUIStartupPlugin.logException(new Exception(MFDebugLocationLayerInfo.class.getSimpleName() + " not found for location=" + 
                            location + " type=" + typeName + " step=" + stepName), "com.cyderex.ide.ui");
                        continue;
                    }
                    if (!ObjectUtils.equals(info.enabledBreakpoint, aDebugLocationLayerInfo.enabledBreakpoint)) {
                        WRUIStartupPlugin.logException(new Exception("Invalid enable breakpoint state for " + 
                            MFDebugLocationLayerInfo.class.getSimpleName() + " not found for location=" + 
                                location + " type=" + typeName + " step=" + stepName +"; " + 
                                    info.enabledBreakpoint + " instead of " + aDebugLocationLayerInfo.enabledBreakpoint), 
                                    "com.cyderex.ide.ui");
                        continue;
                    }
                }
                // Arguments are the graph editor, whether a breakpoint exists for this group,
                // whether it is enabled (Boolean.TRUE.equals treats a null flag as disabled), and
                // the type and group names.
                final ToggleBreakpointAction action = new ToggleBreakpointAction(graphEditor, 
                    (aDebugLocationLayerInfo != null), 
                        (aDebugLocationLayerInfo != null &&
                            Boolean.TRUE.equals(aDebugLocationLayerInfo.enabledBreakpoint)),
                                typeName, groupName);
                // The group's description serves as menu text, description and tooltip alike.
                final String label = group.getDescription();
                action.setText(label);
                action.setDescription(action.getText());
                action.setToolTipText(action.getText());
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * Each action is refreshed and given the click point before its enabled state is read, and
     * disabled actions are removed from the caller's list in place. No submenu is added when none
     * remain. appendToGroup needs the named group to exist in the menu.
     */
    private void addSubMenu(String label, List<ToggleBreakpointAction> actions, 
            IMenuManager menu, Point location, ISelection selection, String groupName) {
        Iterator<ToggleBreakpointAction> i = actions.iterator();
        while (i.hasNext()) {
            ToggleBreakpointAction action = i.next();
            action.update();
            action.setLocation(location);
            if (!action.isEnabled()) {
                i.remove();
            }
        }
        if (actions.isEmpty()) {
            return;
        }
        MenuManager subMenu = new MenuManager(label);
        for (LazySelectionAction action : actions) {
            subMenu.add(action);
        }
        menu.appendToGroup(groupName, subMenu);
    }

    /**
     * Builds layer info for each breakpoint under "web.debugModel" whose model file is the
     * editor's file. It adds one entry per debug location of each such breakpoint, carrying the
     * breakpoint's enabled state. An input that is not a file, or a lack of breakpoints, gives an
     * empty set rather than null.
     */
    public MFDebugLocationLayer.MFDebugLocationLayerInfoSet getDebugLocationLayerInfoSet(
                MFMultiEditor multiEditor) {
        final MFDebugLocationLayerInfoSet debugLocationLayerInfoSet = new MFDebugLocationLayerInfoSet();
        IFile modelFile = null;
        if (multiEditor.getEditorInput() instanceof IFileEditorInput) {
            modelFile = ((IFileEditorInput) multiEditor.getEditorInput()).getFile();
        }
        if (modelFile == null) {
            return debugLocationLayerInfoSet;
        }
        final IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().
            getBreakpoints("web.debugModel");
        if (breakpoints == null || breakpoints.length <= 0) {
            return debugLocationLayerInfoSet;
        }
        for (IBreakpoint bkp : breakpoints) {
            final WebBreakpoint wbkp = (WebBreakpoint) bkp;
            if (modelFile.equals(wbkp.getModelFile())) {
                final Set<MFDebugLocationLayerInfo> set = buildMFDebugLocationLayerInfoSetFor(wbkp);
                for (MFDebugLocationLayerInfo debugLocationLayerInfo : set) {
                    debugLocationLayerInfoSet.addMFDebugLocationLayerInfo(debugLocationLayerInfo);
                }
            }
        }
        return debugLocationLayerInfoSet;
    }
    
    /**
     * If reading the enabled flag throws a CoreException, the exception is swallowed and the
     * breakpoint is treated as enabled.
     */
    private final static Set<MFDebugLocationLayerInfo> buildMFDebugLocationLayerInfoSetFor(WebBreakpoint wbkp) {
        boolean enabled = true;
        try { 
            enabled = wbkp.isEnabled();
        } catch(CoreException exception) {}
        final Set<MFDebugLocationLayerInfo> set = Sets.newHashSet();
        final Set<WebDebugLocation> webDebugLocations = wbkp.getWebDebugLocations();
        for (WebDebugLocation webDebugLocation : webDebugLocations) {
            final MFDebugLocationLayerInfo debugLocationLayerInfo = 
                buildMFDebugLocationLayerInfoFor(webDebugLocation, Boolean.valueOf(enabled));
            set.add(debugLocationLayerInfo);
        }
        return set;
    }
    
    /**
     * Public variant that leaves the enabled flag null, for locations not tied to a breakpoint's
     * state.
     */
    public final static MFDebugLocationLayerInfo buildMFDebugLocationLayerInfoFor(WebDebugLocation webDebugLocation) {
        return buildMFDebugLocationLayerInfoFor(webDebugLocation, null);
    }
    
    /**
     * A null type, group or step becomes an empty string in the info. The execution type comes
     * from the group name and may be null; for example, group PAGE_RESULT gives END and an
     * unmapped group gives null.
     */
    private final static MFDebugLocationLayerInfo buildMFDebugLocationLayerInfoFor(WebDebugLocation webDebugLocation, Boolean enabled) {
        final ILocationType type = webDebugLocation.type;
        final ILocationStepGroup group = webDebugLocation.group;
        final IDistinctStep step = webDebugLocation.step;
        final ExecutionType executionType =  getExecutionType(group != null ? group.name() : null); 
        return new MFDebugLocationLayerInfo(
                webDebugLocation.location, 
                (step != null ? step.getDescription() : ""), 
                (type != null ? type.name() : ""), 
                (group != null ? group.name() : ""), 
                (group != null ? group.getDescription() : ""), 
                (step != null ? step.name() : ""),
                enabled,
                executionType);
    }
    
    public void setSelectedWebLocation(Object webLocation) {
        this.selectedWebLocation = (WebDebugLocation) webLocation;
    }

    public Object getSelectedWebLocation() {
        return this.selectedWebLocation;
    }
    
    /**
     * Null or empty names return null without consulting the map.
     */
    public final static ExecutionType getExecutionType(String groupName) {
        if (Strings.isNullOrEmpty(groupName)) {
            return null;
        }
        return EXECUTION_TYPE_BY_STEP_GROUP_NAME.get(groupName);
    }

    /**
     * Breakpoints of this model are stored in the breakpoint manager under this identifier.
     */
    public String getModelIdentifier() {
        return "web.debugModel";
    }

	/**
	 * Turns an item into the XPath id('fullId') using the full id found in the project. Example:
	 * full id x1 gives id('x1'). Returns null when the project is null or inaccessible, or when no
	 * full id is found.
	 */
	public String computeLocation(String item, IProject project) {
		if(project==null||!project.isAccessible()){
			return null;
		}
		
		String fullId = WRIdProvider.findFullId(item, project);
		if(fullId==null){
			return null;
		}
		return new StringBuilder("id('").append(fullId).append("')").toString();
	}

	public Iterable<String> computeItems(String location, IProject project) {
		IMFRootElement rootElement =  MFPlugin.getDefault().getModel(project.getFile("Model.wr"));
		
		String fullId = null;
		try{
			// Example: id('x1') has length 8, so substring(4, 6) yields x1. A location too short
			// for both cuts throws, leaving fullId null and the result empty.
			fullId = location.substring(4,location.length()-2);
		}catch(Throwable e){
			// nothing to do
		}
		
		if(rootElement!=null){
			IMFElement element = rootElement!=null?rootElement.selectSingleElement(location):null;
			if(element!=null){
				String elementId = element.valueOf("@id");
				if(!elementId.equals(fullId)){
					throw new RuntimeException("Invalid id: found "+fullId+" instead of "+elementId);
				}
			}
		}
		
		if(fullId==null){
			return Collections.emptySet();
		}
		return WRIdProvider.findRtxIds(fullId, project);
	}
}
