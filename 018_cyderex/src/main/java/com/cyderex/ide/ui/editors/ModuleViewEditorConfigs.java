/*
 * Maps each element interface of a module view model to the objects that tell the graph editor and
 * the tree outline how to show it. Three unmodifiable maps are built once in static initializers:
 * graph node configs, connection configs and tree node configs. Each config lists an element's
 * children and link endpoints, builds its figure or tree presentation, and hands out edit policies
 * and handlers. Many edit policies made here receive GRAPH_NODE_CONFIGS or TREE_NODE_CONFIGS back,
 * so the maps and the configs refer to each other. The three module graph configs change their
 * children and figure depending on which element the graph editor is editing, read from the
 * builder context.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.IMFFigureBuilderContext;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IModelChildrenBuilderContext;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.commons.mf.ui.editpolicies.DefaultLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.commands.ReconnectKOLinkSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectKOLinkTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectLinkSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectLinkTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectOKLinkSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectOKLinkTargetCommand;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebMLXYLayoutEditPolicy;
import com.cyderex.ide.ui.figures.AlternativeFigure;
import com.cyderex.ide.ui.figures.AreaFigure;
import com.cyderex.ide.ui.figures.ContentModuleFigure;
import com.cyderex.ide.ui.figures.ContentModuleRootFigure;
import com.cyderex.ide.ui.figures.ContentUnitFigure;
import com.cyderex.ide.ui.figures.HybridModuleFigure;
import com.cyderex.ide.ui.figures.HybridModuleRootFigure;
import com.cyderex.ide.ui.figures.KOLinkFigure;
import com.cyderex.ide.ui.figures.LinkFigure;
import com.cyderex.ide.ui.figures.MasterPageFigure;
import com.cyderex.ide.ui.figures.ModulePackageFigure;
import com.cyderex.ide.ui.figures.ModuleViewFigure;
import com.cyderex.ide.ui.figures.OKLinkFigure;
import com.cyderex.ide.ui.figures.OperationGroupFigure;
import com.cyderex.ide.ui.figures.OperationModuleFigure;
import com.cyderex.ide.ui.figures.OperationModuleRootFigure;
import com.cyderex.ide.ui.figures.OperationUnitFigure;
import com.cyderex.ide.ui.figures.PageFigure;
import com.cyderex.ide.ui.viewers.CellTreePresentation;
import com.cyderex.ide.ui.viewers.GridTreePresentation;
import com.cyderex.ide.ui.viewers.RowTreePresentation;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Final class whose only state is static; the three public maps are its whole interface, and every
 * config type below is private and reached only through those maps.
 */
public final class ModuleViewEditorConfigs {	
	
	/**
	 * One graph node config per element interface, 12 entries. Most XY layout policies created
	 * below receive this same map. IOperationUnit and IContentUnit use DefaultLayoutEditPolicy
	 * instead, and IModuleView has no position keys.
	 */
	public static final Map<Class<? extends IMFElement>,
							IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
	static {
		// Filled in a local HashMap and published only through the unmodifiable wrapper. No
		// reference to the local map escapes, so the entries are fixed once class initialization
		// ends, and a put through the public field throws UnsupportedOperationException.
		Map<Class<? extends IMFElement>,IMFGraphNodeConfig> configs = new HashMap<>();
		// Each put creates one config instance that is shared by every element of that type. None
		// of the configs has instance fields, so each method works only from the element and
		// context passed to it.
		configs.put(IModuleView.class,new ModuleViewGraphNodeConfig());
		configs.put(IModulePackage.class,new ModulePackageGraphNodeConfig());
		configs.put(IArea.class,new AreaGraphNodeConfig());
		configs.put(IMasterPage.class,new MasterPageGraphNodeConfig());
		// The three module types (content, operation, hybrid) are the only graph configs whose
		// children and figure depend on the builder context.
		configs.put(IContentModule.class,new ContentModuleGraphNodeConfig());
		configs.put(IOperationModule.class,new OperationModuleGraphNodeConfig());
		configs.put(IHybridModule.class,new HybridModuleGraphNodeConfig());
		configs.put(IOperationGroup.class,new OperationGroupGraphNodeConfig());
		configs.put(IOperationUnit.class,new OperationUnitGraphNodeConfig());
		configs.put(IPage.class,new PageGraphNodeConfig());
		configs.put(IAlternative.class,new AlternativeGraphNodeConfig());
		configs.put(IContentUnit.class,new ContentUnitGraphNodeConfig());				
		// Assigned last. Config methods read GRAPH_NODE_CONFIGS only when they are called, so they
		// must not be invoked from these static blocks before this assignment, or they would see
		// null.
		GRAPH_NODE_CONFIGS = 
			Collections.unmodifiableMap(configs);
	}
	
	/**
	 * Connection configs for the three link kinds. The link elements themselves reach the diagram
	 * through the node configs' getModelSourceConnections and getModelTargetConnections lists.
	 */
	public static final Map<Class<? extends IMFElement>,
							IMFGraphConnectionConfig> CONNECTION_CONFIGS;
	static {
		Map<Class<? extends IMFElement>,IMFGraphConnectionConfig> configs = new HashMap<>();
		// ILink, IOKLink and IKOLink each get their own figure and their own pair of reconnect
		// commands, but they share the bendpoint key, the true flag and the double-click handler
		// class.
		configs.put(ILink.class,new LinkConnectionConfig());
		configs.put(IOKLink.class,new OKLinkConnectionConfig());
		configs.put(IKOLink.class,new KOLinkConnectionConfig());
		CONNECTION_CONFIGS = 
			Collections.unmodifiableMap(configs);		
	}
	
	/**
	 * Tree outline configs, 30 entries. This map covers more types than the graph map: properties,
	 * variables, condition expressions, rules, sub units, layout grid elements and the link kinds.
	 * In the tree, links appear as ordinary child nodes rather than as connections.
	 */
	public static final Map<Class<? extends IMFElement>,
							IMFTreeNodeConfig> TREE_NODE_CONFIGS;	
	static {
		Map<Class<? extends IMFElement>,IMFTreeNodeConfig> configs = new HashMap<>();
		configs.put(IModuleView.class,new ModuleViewTreeNodeConfig());
		configs.put(IModulePackage.class,new ModulePackageTreeNodeConfig());
		configs.put(IArea.class,new AreaTreeNodeConfig());
		configs.put(IMasterPage.class,new MasterPageTreeNodeConfig());
		configs.put(IContentModule.class,new ContentModuleTreeNodeConfig());
		configs.put(IOperationModule.class,new OperationModuleTreeNodeConfig());
		configs.put(IHybridModule.class,new HybridModuleTreeNodeConfig());
		// Variables, condition expressions and properties appear only in the tree; the graph
		// configs never list them as children.
		configs.put(IVariable.class,new VariableTreeNodeConfig());
		configs.put(IConditionExpression.class,new ConditionExpressionTreeNodeConfig());
		configs.put(IProperty.class,new PropertyTreeNodeConfig());
		configs.put(IAlternative.class,new AlternativeTreeNodeConfig());
		configs.put(IPage.class,new PageTreeNodeConfig());
		configs.put(IVRule.class,new VRuleTreeNodeConfig());
		configs.put(ISubVRule.class,new SubVRuleTreeNodeConfig());
		configs.put(IContentUnit.class,new ContentUnitTreeNodeConfig());
		// IGrid, IRow and ICell are the only tree configs built with their own presentation class;
		// the other 27 all use WebMLTreePresentation.
		configs.put(IGrid.class,new GridTreeNodeConfig());
		configs.put(IRow.class,new RowTreeNodeConfig());
		configs.put(ICell.class,new CellTreeNodeConfig());
		configs.put(IOperationUnit.class,new OperationUnitTreeNodeConfig());
		configs.put(IOperationGroup.class,new OperationGroupTreeNodeConfig());
		configs.put(ILinkParameter.class,new LinkParameterTreeNodeConfig());
		configs.put(ILink.class,new LinkTreeNodeConfig());
		configs.put(IOKLink.class,new OKLinkTreeNodeConfig());
		configs.put(IKOLink.class,new KOLinkTreeNodeConfig());
		configs.put(ISubUnit.class,new SubUnitTreeNodeConfig());
		configs.put(ILayoutAttribute.class,new LayoutAttributeTreeNodeConfig());
		configs.put(ILayoutField.class,new LayoutFieldTreeNodeConfig());
		configs.put(ILayoutLink.class,new LayoutLinkTreeNodeConfig());
		configs.put(ISubPage.class,new SubPageTreeNodeConfig());
		configs.put(ILayoutUnit.class,new LayoutUnitTreeNodeConfig());	
		// Every tree container edit policy created below receives this map. Those policies can
		// therefore resolve the config of any element type registered here.
		TREE_NODE_CONFIGS = 
			Collections.unmodifiableMap(configs);
	}
	
	/**
	 * Root of the module view diagram. It lists packages and modules, is the only graph config
	 * without position keys, and has no direct-edit handler or double-click handler of its own.
	 */
	private static final class ModuleViewGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public ModuleViewGraphNodeConfig() {
			// Passes null for both keys that each of the other 11 graph node configs sets to gr:x
			// and gr:y.
			super(null,null);
		}

		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			// Unchecked cast. The map ties this config to IModuleView, so passing any other
			// element raises ClassCastException. The same holds for every cast at the top of the
			// methods below.
			IModuleView view = (IModuleView)modelElem;			
			List children = new ArrayList();
			// Child order is packages, then content, operation and hybrid modules. No sort
			// follows, unlike the tree version, which also adds properties and sorts the result.
			appendToList(children,view.getModulePackageList());
			appendToList(children,view.getContentModuleList());
			appendToList(children,view.getOperationModuleList());
			appendToList(children,view.getHybridModuleList());
			return children;
		}

		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new ModuleViewFigure();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// The XY layout policy gets the whole node map, so it can consult the config of any
			// registered element type, not just this node's own.
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}						
	}
	
	/**
	 * Nested package container. It uses the same four child lists as the view, so packages can
	 * hold packages. Unlike the view, it carries gr:x and gr:y position keys and can be renamed in
	 * place.
	 */
	private static final class ModulePackageGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public ModulePackageGraphNodeConfig() {
			super("gr:x","gr:y");
		}

		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			IModulePackage modulePackage = (IModulePackage)modelElem;			
			List children = new ArrayList();
			appendToList(children,modulePackage.getModulePackageList());
			appendToList(children,modulePackage.getContentModuleList());
			appendToList(children,modulePackage.getOperationModuleList());
			appendToList(children,modulePackage.getHybridModuleList());
			return children;
		}

		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {			
			return new ModulePackageFigure();
		}				
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			// A new NameDirectEditHandler is created on each call. This handler class is used by
			// each graph node config except the view's, which does not override the method.
			return new NameDirectEditHandler();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}								
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}						
	}	
	
	/**
	 * Area node. It holds nested areas, pages, master pages, and operation groups and units. It
	 * accepts incoming links of all three kinds but defines no outgoing connections here.
	 */
	private static final class AreaGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public AreaGraphNodeConfig() {
			super("gr:x","gr:y");
		}

		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			IArea area = (IArea)modelElem;			
			List children = new ArrayList();			
			// Nested areas are appended first. The list is not sorted afterwards, so the call
			// order below sets the order of the children handed back.
			appendToList(children,area.getAreaList());
			appendToList(children,area.getPageList());
			appendToList(children,area.getMasterPageList());
			appendToList(children,area.getOperationGroupList());
			appendToList(children,area.getOperationUnitList());			
			return children;
		}
		
		@Override
		public List getModelTargetConnections(IMFElement modelElem) {
			// An area can be the target of plain, OK and KO links. The three incoming lists are
			// merged into one list in that order: plain links first, then OK, then KO.
			IArea area = (IArea)modelElem;
			List children = new ArrayList();			
			appendToList(children,area.getIncomingLinkList());
			appendToList(children,area.getIncomingOKLinkList());
			appendToList(children,area.getIncomingKOLinkList());
			return children;
		}

		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {						
			return new AreaFigure();
		}		
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}										
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}						
	}	
	
	/**
	 * Master page. It has the same three child lists as a page (alternatives, pages, content
	 * units) and takes incoming links of every kind. Unlike a page, it lists no outgoing links.
	 */
	private static final class MasterPageGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public MasterPageGraphNodeConfig() {
			super("gr:x","gr:y");
		}

		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			IMasterPage masterPage = (IMasterPage)modelElem;			
			List children = new ArrayList();			
			appendToList(children,masterPage.getAlternativeList());
			appendToList(children,masterPage.getPageList());
			appendToList(children,masterPage.getContentUnitList());			
			return children;
		}

		@Override
		public List getModelTargetConnections(IMFElement modelElem) {
			IMasterPage masterPage = (IMasterPage)modelElem;
			List children = new ArrayList();			
			appendToList(children,masterPage.getIncomingLinkList());
			appendToList(children,masterPage.getIncomingOKLinkList());
			appendToList(children,masterPage.getIncomingKOLinkList());
			return children;
		}
		
		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {										
			return new MasterPageFigure();
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}			
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}						
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}						
	}	
	
	/**
	 * Content module. Inside a module view it is drawn as a compact node with no children. When it
	 * is itself the edited graph, it becomes the root and shows its alternatives, pages and
	 * content units.
	 */
	private static final class ContentModuleGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public ContentModuleGraphNodeConfig() {
			super("gr:x","gr:y");
		}

		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			IContentModule module = (IContentModule)modelElem;			
			List children = new ArrayList();
			// A null context gives a null graph model. The guard below then returns an empty list
			// instead of failing. The test uses ==, so only the exact instance being edited
			// expands.
			IMFElement graphModel = context != null
				? context.getGraphEditorModel()
				: null;
			// the module's contents are shown only when the module itself is the edited graph
			if(graphModel != null && graphModel == modelElem) {
				// Example: with a module view open, getGraphEditorModel returns the view. The view
				// is not this module, so the module is listed with no children even if it holds
				// pages.
				appendToList(children,module.getAlternativeList());
				appendToList(children,module.getPageList());
				appendToList(children,module.getContentUnitList());
			}
			return children;
		}

		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {						
			// Picks the figure by the type of the edited graph, not by identity. Example: a null
			// context gives graphModel null, instanceof is false, and ContentModuleRootFigure is
			// returned.
			IMFElement graphModel = context != null
					? context.getGraphEditorModel()
					: null;
			// This test differs from the identity test in getModelChildren. If the edited graph is
			// neither a module view nor this module, the root figure is used, but no children are
			// listed.
			if(graphModel instanceof IModuleView) {
				return new ContentModuleFigure();
			} else {
				return new ContentModuleRootFigure();
			}
		}
		
		@Override		
		public IMFDoubleClickHandler getDoubleClickHandler() {			
			// Among the graph node configs, only the three module configs return a double-click
			// handler, and all three share GenericModuleDoubleClickHandler.
			return new GenericModuleDoubleClickHandler();
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}						
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}										
	}
	
	/**
	 * Operation module. It follows the same context rules as the content module, but when opened
	 * as the edited graph its children are operation groups followed by operation units.
	 */
	private static final class OperationModuleGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public OperationModuleGraphNodeConfig() {
			super("gr:x","gr:y");
		}
		
		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			IOperationModule module = (IOperationModule)modelElem;			
			List children = new ArrayList();
			// Same guard as the content module. A null context, or any edited graph other than
			// this exact module, leaves the list empty.
			IMFElement graphModel = context != null
				? context.getGraphEditorModel()
				: null;
			// the module's contents are shown only when the module itself is the edited graph
			if(graphModel != null && graphModel == modelElem) {
				appendToList(children,module.getOperationGroupList());
				appendToList(children,module.getOperationUnitList());
			}	
			return children;
		}

		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {
			// Example: when a module view is the edited graph, instanceof IModuleView holds and
			// the compact OperationModuleFigure is built. In every other case, including a null
			// context, OperationModuleRootFigure is built.
			IMFElement graphModel = context != null
					? context.getGraphEditorModel()
					: null;
			if(graphModel instanceof IModuleView) {
				return new OperationModuleFigure();
			} else {
				return new OperationModuleRootFigure();
			}
		}
		
		@Override		
		public IMFDoubleClickHandler getDoubleClickHandler() {			
			return new GenericModuleDoubleClickHandler();
		}		
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}						
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}										
	}	
	
	/**
	 * Hybrid module. It combines the page-side and operation-side lists and follows the same
	 * open-as-root rule as the other two modules.
	 */
	private static final class HybridModuleGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public HybridModuleGraphNodeConfig() {
			super("gr:x","gr:y");
		}
		
		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			IHybridModule module = (IHybridModule)modelElem;			
			List children = new ArrayList();
			// Only when this module is the edited graph are its children listed: pages, operation
			// groups, operation units, areas, then master pages, in that unsorted order.
			IMFElement graphModel = context != null
				? context.getGraphEditorModel()
				: null;
			// the module's contents are shown only when the module itself is the edited graph
			if(graphModel != null && graphModel == modelElem) {				
				appendToList(children,module.getPageList());
				appendToList(children,module.getOperationGroupList());
				appendToList(children,module.getOperationUnitList());
				appendToList(children,module.getAreaList());
				appendToList(children,module.getMasterPageList());
			}	
			return children;
		}

		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {			
			// Same choice as the other module configs: the compact HybridModuleFigure under a
			// module view, HybridModuleRootFigure otherwise.
			IMFElement graphModel = context != null
					? context.getGraphEditorModel()
					: null;
			if(graphModel instanceof IModuleView) {
				return new HybridModuleFigure();
			} else {
				return new HybridModuleRootFigure();
			}
		}
		
		@Override		
		public IMFDoubleClickHandler getDoubleClickHandler() {			
			return new GenericModuleDoubleClickHandler();
		}		
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}						
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}										
	}	
	
	/**
	 * Operation group. It contains operation units and is a source of KO links only. It declares
	 * no incoming connections.
	 */
	private static final class OperationGroupGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public OperationGroupGraphNodeConfig() {
			super("gr:x","gr:y");
		}

		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			IOperationGroup group = (IOperationGroup)modelElem;			
			List children = new ArrayList();
			appendToList(children,group.getOperationUnitList());	
			return children;
		}
		
		@Override
		public List getModelSourceConnections(IMFElement modelElem) {
			// Only outgoing KO links leave a group; its plain and OK links, if any, are not listed
			// as diagram connections here.
			IOperationGroup group = (IOperationGroup)modelElem;			
			List children = new ArrayList();			
			appendToList(children,group.getOutgoingKOLinkList());			
			return children;
		}		
		
		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {						
			return new OperationGroupFigure();
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}						
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}										
	}		
	
	/**
	 * Operation unit. It does not override getModelChildren, so nothing nested is listed for it
	 * here. It can both send and receive all three link kinds.
	 */
	private static final class OperationUnitGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public OperationUnitGraphNodeConfig() {
			super("gr:x","gr:y");
		}
		
		@Override
		public List getModelSourceConnections(IMFElement modelElem) {
			IOperationUnit unit = (IOperationUnit)modelElem;			
			List children = new ArrayList();
			// Merged in plain, OK, KO order. Operation units are the only graph node type here
			// whose outgoing list includes OK links.
			appendToList(children,unit.getOutgoingLinkList());
			appendToList(children,unit.getOutgoingOKLinkList());
			appendToList(children,unit.getOutgoingKOLinkList());
			return children;			
		}

		@Override
		public List getModelTargetConnections(IMFElement modelElem) {
			IOperationUnit unit = (IOperationUnit)modelElem;			
			List children = new ArrayList();			
			appendToList(children,unit.getIncomingLinkList());
			appendToList(children,unit.getIncomingOKLinkList());
			appendToList(children,unit.getIncomingKOLinkList());
			return children;
		}		
		
		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {						
			return new OperationUnitFigure();
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}						
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Uses DefaultLayoutEditPolicy rather than the XY policy. Only this config and
			// ContentUnitGraphNodeConfig do this, and neither passes GRAPH_NODE_CONFIGS to its
			// layout policy.
			return new DefaultLayoutEditPolicy();
		}										
	}				
	
	/**
	 * Page node. Its children are nested alternatives, pages and content units. It emits plain
	 * links only and accepts all three link kinds.
	 */
	private static final class PageGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public PageGraphNodeConfig() {
			super("gr:x","gr:y");
		}

		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			IPage page = (IPage)modelElem;			
			List children = new ArrayList();			
			appendToList(children,page.getAlternativeList());
			appendToList(children,page.getPageList());
			appendToList(children,page.getContentUnitList());			
			return children;
		}
		
		@Override
		public List getModelSourceConnections(IMFElement modelElem) {
			IPage page = (IPage)modelElem;			
			List children = new ArrayList();			
			// Only plain links are listed as leaving a page; OK and KO links are never drawn as
			// starting from one.
			appendToList(children,page.getOutgoingLinkList());									
			return children;
		}		

		@Override
		public List getModelTargetConnections(IMFElement modelElem) {
			IPage page = (IPage)modelElem;
			List children = new ArrayList();			
			appendToList(children,page.getIncomingLinkList());
			appendToList(children,page.getIncomingOKLinkList());
			appendToList(children,page.getIncomingKOLinkList());
			return children;
		}
		
		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {						
			return new PageFigure();
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}						
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}						
	}		
	
	/**
	 * Alternative. It contains pages only and overrides neither connection list.
	 */
	private static final class AlternativeGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public AlternativeGraphNodeConfig() {
			super("gr:x","gr:y");
		}

		@Override
		public List getModelChildren(IMFElement modelElem,IModelChildrenBuilderContext context) {
			IAlternative alternative = (IAlternative)modelElem;			
			List children = new ArrayList();			
			// An alternative's only graph children are its pages. Its tree config also lists
			// properties, which the diagram leaves out.
			appendToList(children,alternative.getPageList());						
			return children;
		}						
		
		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {						
			return new AlternativeFigure();
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}						
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}						
	}			
	
	/**
	 * Content unit. In the diagram it has no children listed, one outgoing link kind and all three
	 * incoming kinds. Its tree config adds sub units, rules and properties that the graph omits.
	 */
	private static final class ContentUnitGraphNodeConfig extends AbstractMFGraphNodeConfig {				
		
		public ContentUnitGraphNodeConfig() {
			super("gr:x","gr:y");
		}		
		
		@Override
		public List getModelSourceConnections(IMFElement modelElem) {
			IContentUnit unit = (IContentUnit)modelElem;			
			List children = new ArrayList();
			// A content unit is listed as the source of plain links only, just like a page.
			appendToList(children,unit.getOutgoingLinkList());			
			return children;			
		}

		@Override
		public List getModelTargetConnections(IMFElement modelElem) {
			IContentUnit unit = (IContentUnit)modelElem;			
			List children = new ArrayList();			
			appendToList(children,unit.getIncomingLinkList());
			appendToList(children,unit.getIncomingOKLinkList());
			appendToList(children,unit.getIncomingKOLinkList());
			return children;
		}
		
		@Override		
		public IMFFigure createFigure(IMFFigureBuilderContext context) {						
			return new ContentUnitFigure();
		}				
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}					
		
		@Override		
		public EditPolicy createGraphicalNodeEditPolicy() {			
			return new WebMLGraphicalNodeEditPolicy();
		}								
		
		@Override		
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Like the operation unit, it takes DefaultLayoutEditPolicy and not the XY policy that
			// the other node configs receive.
			return new DefaultLayoutEditPolicy();
		}										
	}		
	
	/**
	 * Config for plain ILink connections, drawn with LinkFigure.
	 */
	private static final class LinkConnectionConfig extends AbstractMFGraphConnectionConfig {				
		
		public LinkConnectionConfig() {
			// The bendpoint key and the true flag are identical in all three link configs, so the
			// link kinds differ only in figure and reconnect commands.
			super("gr:bendpoints",true);
		}

		@Override		
		public IMFFigure createFigure() {									
			return new LinkFigure();
		}
		
		@Override		
		public IMFDoubleClickHandler getDoubleClickHandler() {			
			return new GenericLinkDoubleClickHandler();
		}
		
		@Override		
		public Command getReconnectSourceCommand(ReconnectRequest req) {			
			// A new command is built from the request on each call. The source and target commands
			// are separate classes, and each link kind has its own pair.
			return new ReconnectLinkSourceCommand(req);
		}
		
		@Override		
		public Command getReconnectTargetCommand(ReconnectRequest req) {			
			return new ReconnectLinkTargetCommand(req);
		}		
	}					
	
	/**
	 * Config for OK links. It differs from the plain-link config only in OKLinkFigure and the OK
	 * reconnect commands.
	 */
	private static final class OKLinkConnectionConfig extends AbstractMFGraphConnectionConfig {				
		
		public OKLinkConnectionConfig() {
			super("gr:bendpoints",true);
		}

		@Override		
		public IMFFigure createFigure() {									
			return new OKLinkFigure();
		}
		
		@Override		
		public IMFDoubleClickHandler getDoubleClickHandler() {			
			return new GenericLinkDoubleClickHandler();
		}	
		
		@Override		
		public Command getReconnectSourceCommand(ReconnectRequest req) {			
			return new ReconnectOKLinkSourceCommand(req);
		}
		
		@Override		
		public Command getReconnectTargetCommand(ReconnectRequest req) {			
			return new ReconnectOKLinkTargetCommand(req);
		}				
	}							
	
	/**
	 * Config for KO links. It differs from the plain-link config only in KOLinkFigure and the KO
	 * reconnect commands.
	 */
	private static final class KOLinkConnectionConfig extends AbstractMFGraphConnectionConfig {				
		
		public KOLinkConnectionConfig() {
			super("gr:bendpoints",true);
		}

		@Override		
		public IMFFigure createFigure() {									
			return new KOLinkFigure();
		}
		
		@Override		
		public IMFDoubleClickHandler getDoubleClickHandler() {			
			return new GenericLinkDoubleClickHandler();
		}	
		
		@Override		
		public Command getReconnectSourceCommand(ReconnectRequest req) {			
			return new ReconnectKOLinkSourceCommand(req);
		}
		
		@Override		
		public Command getReconnectTargetCommand(ReconnectRequest req) {			
			return new ReconnectKOLinkTargetCommand(req);
		}						
	}								
	
	/**
	 * Tree root for the view. It lists the same packages and modules as the graph version plus
	 * properties, and sorts them. Unlike the graph version it takes no context, so what it lists
	 * never depends on what is being edited.
	 */
	private static final class ModuleViewTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		/**
		 * Each sorted tree config keeps its own static field, but all of them point to the same
		 * shared WebMLTreeChildrenComparator.INSTANCE.
		 */
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public ModuleViewTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IModuleView view = (IModuleView)modelElem;			
			List children = new ArrayList();
			appendToList(children,view.getModulePackageList());
			appendToList(children,view.getContentModuleList());
			appendToList(children,view.getOperationModuleList());
			appendToList(children,view.getHybridModuleList());			
			appendToList(children,view.getPropertyList());			
			// Collections.sort is stable. Children the comparator ranks equal therefore keep their
			// append order: packages, then content, operation and hybrid modules, then properties.
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}

		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			// The container policy gets the full tree map, so it can look up the config of any
			// element type handled under this node.
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Package in the tree. It lists the same four lists as its graph config, plus properties, then
	 * sorts them with the shared comparator.
	 */
	private static final class ModulePackageTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public ModulePackageTreeNodeConfig() {						
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IModulePackage modulePackage = (IModulePackage)modelElem;			
			List children = new ArrayList();
			appendToList(children,modulePackage.getModulePackageList());
			appendToList(children,modulePackage.getContentModuleList());
			appendToList(children,modulePackage.getOperationModuleList());
			appendToList(children,modulePackage.getHybridModuleList());			
			appendToList(children,modulePackage.getPropertyList());			
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}	
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}						
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}		
	}		
	
	/**
	 * Area in the tree. It uses the graph lists plus properties. Operation units are appended
	 * before groups here, the reverse of the graph order; this matters only for children the
	 * comparator ranks equal.
	 */
	private static final class AreaTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public AreaTreeNodeConfig() {			
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IArea area = (IArea)modelElem;			
			List children = new ArrayList();			
			appendToList(children,area.getAreaList());
			appendToList(children,area.getPageList());
			appendToList(children,area.getMasterPageList());
			appendToList(children,area.getOperationUnitList());
			appendToList(children,area.getOperationGroupList());
			appendToList(children,area.getPropertyList());			
			Collections.sort(children,CHILDREN_COMPARATOR);
			return children;
		}	
		
		@Override		
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}				
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}				
	}			
	
	/**
	 * Master page in the tree. Besides the graph children, it lists properties, variables and
	 * condition expressions, all merged and sorted.
	 */
	private static final class MasterPageTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public MasterPageTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IMasterPage masterPage = (IMasterPage)modelElem;			
			List children = new ArrayList();					
			appendToList(children,masterPage.getAlternativeList());
			appendToList(children,masterPage.getPageList());
			appendToList(children,masterPage.getContentUnitList());			
			appendToList(children,masterPage.getPropertyList());			
			appendToList(children,masterPage.getVariableList());			
			appendToList(children,masterPage.getConditionExpressionList());
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}	
					
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}				
	}			
	
	/**
	 * Content module in the tree. Unlike the graph config, it always lists the module's contents,
	 * with no check on which element is being edited.
	 */
	private static final class ContentModuleTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public ContentModuleTreeNodeConfig() {			
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IContentModule module = (IContentModule)modelElem;			
			List children = new ArrayList();	
			appendToList(children,module.getAlternativeList());
			appendToList(children,module.getPageList());
			appendToList(children,module.getContentUnitList());			
			appendToList(children,module.getPropertyList());			
			appendToList(children,module.getVariableList());			
			appendToList(children,module.getConditionExpressionList());
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}					
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}					
	
	/**
	 * Operation module in the tree. It lists groups, units and properties regardless of context,
	 * then sorts them.
	 */
	private static final class OperationModuleTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public OperationModuleTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IOperationModule module = (IOperationModule)modelElem;			
			List children = new ArrayList();	
			appendToList(children,module.getOperationGroupList());
			appendToList(children,module.getOperationUnitList());			
			appendToList(children,module.getPropertyList());
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}					
				
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}				
	
	/**
	 * Hybrid module in the tree. Properties are appended between operation units and areas. After
	 * the stable sort, that position matters only among children the comparator ranks equal.
	 */
	private static final class HybridModuleTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public HybridModuleTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IHybridModule module = (IHybridModule)modelElem;			
			List children = new ArrayList();
			appendToList(children,module.getPageList());
			appendToList(children,module.getOperationGroupList());
			appendToList(children,module.getOperationUnitList());			
			appendToList(children,module.getPropertyList());
			appendToList(children,module.getAreaList());
			appendToList(children,module.getMasterPageList());
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}				
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}								
	}				
	
	/**
	 * Variable node. Its only children are its properties, sorted.
	 */
	private static final class VariableTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public VariableTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IVariable variable = (IVariable)modelElem;			
			List children = new ArrayList();	
			appendToList(children,variable.getPropertyList());			
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}					
				
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}
	
	/**
	 * Condition expression node. Like a variable, its only children are its properties, sorted.
	 */
	private static final class ConditionExpressionTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;				
		
		public ConditionExpressionTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IConditionExpression conditionExpression = (IConditionExpression)modelElem;			
			List children = new ArrayList();	
			appendToList(children,conditionExpression.getPropertyList());			
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}					
				
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}
	
	/**
	 * Property node. It overrides getModelChildren nowhere here and has no comparator. It still
	 * gets the container policy and name editing that other nodes use.
	 */
	private static final class PropertyTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public PropertyTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}
				
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}		
	
	/**
	 * Alternative in the tree. It lists its pages together with its properties, which the graph
	 * config omits.
	 */
	private static final class AlternativeTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public AlternativeTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IAlternative alternative = (IAlternative)modelElem;			
			List children = new ArrayList();	
			appendToList(children,alternative.getPageList());
			appendToList(children,alternative.getPropertyList());
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}					
				
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}						
	
	/**
	 * In the tree, a page lists its outgoing links as children. Incoming links are not listed, so
	 * a link appears under its source node only.
	 */
	private static final class PageTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public PageTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IPage page = (IPage)modelElem;			
			List children = new ArrayList();
			appendToList(children,page.getAlternativeList());
			appendToList(children,page.getPageList());
			appendToList(children,page.getContentUnitList());			
			appendToList(children,page.getOutgoingLinkList());
			appendToList(children,page.getPropertyList());
			appendToList(children,page.getVariableList());
			appendToList(children,page.getConditionExpressionList());
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}					
	
	/**
	 * Validation-rule node. Its children are sub rules and properties, sorted with the shared
	 * comparator.
	 */
	private static final class VRuleTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public VRuleTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IVRule vRule = (IVRule)modelElem;			
			List children = new ArrayList();
			appendToList(children,vRule.getSubVRuleList());
			appendToList(children,vRule.getPropertyList());						
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}								
	}	
	
	/**
	 * Sub rule. Unlike VRuleTreeNodeConfig, it has no comparator and does not sort its children.
	 * It also uses SubVRuleDirectEditHandler instead of the name handler.
	 */
	private static final class SubVRuleTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public SubVRuleTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ISubVRule subVRule = (ISubVRule)modelElem;			
			List children = new ArrayList();
			// Sub rules nest: a sub rule's children include further sub rules, appended before
			// properties and left in that order.
			appendToList(children,subVRule.getSubVRuleList());
			appendToList(children,subVRule.getPropertyList());						
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new SubVRuleDirectEditHandler();
		}								
	}				
	
	/**
	 * Content unit in the tree. It lists sub units, rules, outgoing plain links and properties,
	 * then sorts them.
	 */
	private static final class ContentUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public ContentUnitTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IContentUnit contentUnit = (IContentUnit)modelElem;			
			List children = new ArrayList();
			appendToList(children,contentUnit.getSubUnitList());
			appendToList(children,contentUnit.getVRuleList());
			appendToList(children,contentUnit.getOutgoingLinkList());
			appendToList(children,contentUnit.getPropertyList());						
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}							

		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}					
	
	/**
	 * Layout grid. Its children are rows followed by properties, with no sort. It uses
	 * GridTreePresentation and has no direct-edit handler.
	 */
	private static final class GridTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public GridTreeNodeConfig() {
			super(new GridTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IGrid grid = (IGrid)modelElem;			
			List children = new ArrayList();
			appendToList(children,grid.getRowList());
			appendToList(children,grid.getPropertyList());			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}				
	}		
	
	/**
	 * Grid row. Its children are cells followed by properties, unsorted. It uses
	 * RowTreePresentation and has no direct-edit handler.
	 */
	private static final class RowTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public RowTreeNodeConfig() {
			super(new RowTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IRow row = (IRow)modelElem;			
			List children = new ArrayList();
			appendToList(children,row.getCellList());
			appendToList(children,row.getPropertyList());			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}				
	}		
	
	/**
	 * Grid cell. It lists sub pages, its grid, layout attributes, fields, links, units and
	 * properties, in that order and unsorted.
	 */
	private static final class CellTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public CellTreeNodeConfig() {
			super(new CellTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ICell cell = (ICell)modelElem;
			List children = new ArrayList();
			appendToList(children,cell.getSubPageList());
			// Appending the cell's grid between sub pages and layout attributes lets grids nest: a
			// cell holds a grid, whose rows hold cells again.
			appendToList(children,cell.getGrid());			
			appendToList(children,cell.getLayoutAttributeList());
			appendToList(children,cell.getLayoutFieldList());
			appendToList(children,cell.getLayoutLinkList());
			appendToList(children,cell.getLayoutUnitList());
			appendToList(children,cell.getPropertyList());
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}				
	}		
					
	/**
	 * Operation unit in the tree. It lists sub units, rules, all three outgoing link kinds and
	 * properties, then sorts them.
	 */
	private static final class OperationUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public OperationUnitTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IOperationUnit operationUnit = (IOperationUnit)modelElem;			
			List children = new ArrayList();
			appendToList(children,operationUnit.getSubUnitList());
			appendToList(children,operationUnit.getVRuleList());
			appendToList(children,operationUnit.getOutgoingLinkList());
			appendToList(children,operationUnit.getOutgoingOKLinkList());
			// Only outgoing links are children here, matching the page rule: each link appears
			// under the node it starts from.
			appendToList(children,operationUnit.getOutgoingKOLinkList());
			appendToList(children,operationUnit.getPropertyList());						
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}		
	
	/**
	 * Operation group in the tree. It lists units, outgoing KO links and properties, matching the
	 * group's single outgoing link kind in the graph.
	 */
	private static final class OperationGroupTreeNodeConfig extends AbstractMFTreeNodeConfig {		

		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public OperationGroupTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IOperationGroup operationGroup = (IOperationGroup)modelElem;			
			List children = new ArrayList();
			appendToList(children,operationGroup.getOperationUnitList());
			appendToList(children,operationGroup.getOutgoingKOLinkList());
			appendToList(children,operationGroup.getPropertyList());						
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}		
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}				
	
	/**
	 * Link parameter node. Its only children are properties, sorted.
	 */
	private static final class LinkParameterTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public LinkParameterTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ILinkParameter parameter = (ILinkParameter)modelElem;			
			List children = new ArrayList();
			appendToList(children,parameter.getPropertyList());
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}							   
	
	/**
	 * Plain link in the tree. Its children are its parameters and properties; the link node itself
	 * appears under its source's children.
	 */
	private static final class LinkTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public LinkTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ILink link = (ILink)modelElem;			
			List children = new ArrayList();
			appendToList(children,link.getLinkParameterList());
			appendToList(children,link.getPropertyList());	
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}				
	
	/**
	 * OK link in the tree. Its children are the same parameter and property lists as a plain link.
	 */
	private static final class OKLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public OKLinkTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IOKLink link = (IOKLink)modelElem;			
			List children = new ArrayList();
			appendToList(children,link.getLinkParameterList());
			appendToList(children,link.getPropertyList());						
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}								
	}				
	
	/**
	 * KO link in the tree. Its children are the same parameter and property lists as the other two
	 * link kinds.
	 */
	private static final class KOLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		private static final Comparator CHILDREN_COMPARATOR = 
			WebMLTreeChildrenComparator.INSTANCE;
		
		public KOLinkTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			IKOLink link = (IKOLink)modelElem;			
			List children = new ArrayList();
			appendToList(children,link.getLinkParameterList());
			appendToList(children,link.getPropertyList());
			Collections.sort(children,CHILDREN_COMPARATOR);			
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new NameDirectEditHandler();
		}						
	}						

	/**
	 * Sub unit. It can contain further sub units, plus rules and properties. It is unsorted and
	 * uses SubUnitDirectEditHandler instead of the name handler.
	 */
	private static final class SubUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public SubUnitTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ISubUnit subUnit = (ISubUnit)modelElem;			
			List children = new ArrayList();
			appendToList(children,subUnit.getSubUnitList());
			appendToList(children,subUnit.getVRuleList());
			appendToList(children,subUnit.getPropertyList());						
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override		
		public IMFDirectEditHandler getDirectEditHandler() {			
			return new SubUnitDirectEditHandler();
		}								
	}					
	
	/**
	 * Layout attribute. Its only children are properties, unsorted, and it has no direct-edit
	 * handler.
	 */
	private static final class LayoutAttributeTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public LayoutAttributeTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ILayoutAttribute layoutAttribute = (ILayoutAttribute)modelElem;			
			List children = new ArrayList();			
			appendToList(children,layoutAttribute.getPropertyList());						
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}				
	}					
	
	/**
	 * Layout field. Its only children are properties, unsorted, and it has no direct-edit handler.
	 */
	private static final class LayoutFieldTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public LayoutFieldTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ILayoutField layoutField = (ILayoutField)modelElem;			
			List children = new ArrayList();			
			appendToList(children,layoutField.getPropertyList());						
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}				
	}						
	
	/**
	 * Layout link. Its only children are properties, unsorted, and it has no direct-edit handler.
	 */
	private static final class LayoutLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public LayoutLinkTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ILayoutLink layoutLink = (ILayoutLink)modelElem;			
			List children = new ArrayList();			
			appendToList(children,layoutLink.getPropertyList());						
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}				
	}							
	
	/**
	 * Sub page. It can hold nested sub pages and a grid, followed by properties, unsorted.
	 */
	private static final class SubPageTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public SubPageTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ISubPage subPage = (ISubPage)modelElem;			
			List children = new ArrayList();			
			appendToList(children,subPage.getSubPageList());
			appendToList(children,subPage.getGrid());
			appendToList(children,subPage.getPropertyList());						
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}				
	}									
	
	/**
	 * Layout unit. It lists layout attributes, fields and links, then properties, in append order
	 * with no sort and no direct-edit handler.
	 */
	private static final class LayoutUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {		
		
		public LayoutUnitTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public List getModelChildren(IMFElement modelElem) {
			ILayoutUnit layoutUnit = (ILayoutUnit)modelElem;			
			List children = new ArrayList();			
			appendToList(children,layoutUnit.getLayoutAttributeList());
			appendToList(children,layoutUnit.getLayoutFieldList());
			appendToList(children,layoutUnit.getLayoutLinkList());
			appendToList(children,layoutUnit.getPropertyList());						
			return children;
		}							
		
		@Override
		public EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}				
	}										
}
