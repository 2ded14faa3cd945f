/*
 * Maps each kind of project model element to the settings that say how it is drawn and edited, for
 * a graphical diagram and for a tree outline. One static initializer builds three read-only maps
 * when the class loads, each keyed by a model interface class: graph node configs, connection
 * configs and tree node configs. Graph configs create figures, double-click and direct-edit
 * handlers and edit policies; tree configs list an element's children and build a container edit
 * policy. Every tree config passes the shared tree map itself to that policy, so the tree side
 * looks up children's configs through the same table that holds it.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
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
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.figures.DataModelNodeFigure;
import com.cyderex.ide.ui.figures.ModuleViewNodeFigure;
import com.cyderex.ide.ui.figures.ServiceViewNodeFigure;
import com.cyderex.ide.ui.figures.SiteViewNodeFigure;
import com.cyderex.ide.ui.figures.WebProjectFigure;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPolicy;

/**
 * Only static maps and private nested classes are declared here, so one config instance serves
 * every model element of its type and is shared by all editors that read these maps.
 */
public final class ProjectEditorConfigs {
	/**
	 * Read-only map with five entries: the project, data model, site view, service view and module
	 * view types that can appear as nodes in the diagram. Each of these keys also has an entry in
	 * TREE_NODE_CONFIGS.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;

	/**
	 * Wraps a HashMap that no other code holds and that gets no entries before it is wrapped, so
	 * the map stays empty for the life of the class.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;

	/**
	 * Read-only map with 28 entries, one per model type shown in the outline. Tree container edit
	 * policies receive this map as a whole, so a type missing from it has no config when those
	 * policies look it up.
	 */
	public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> TREE_NODE_CONFIGS;
	
	static {
		// The raw type lets this one local hold all three maps in turn, even though their value
		// types differ; the public fields' generic types are applied without a check when they are
		// assigned.
		Map map = new HashMap();
		map.put(IWebProject.class, new WebProjectGraphNodeConfig());
		map.put(IDataModel.class, new DataModelGraphNodeConfig());
		map.put(ISiteView.class, new SiteViewGraphNodeConfig());
		map.put(IServiceView.class, new ServiceViewGraphNodeConfig());
		map.put(IModuleView.class, new ModuleViewGraphNodeConfig());
		// Collections.unmodifiableMap gives a read-only view, so any later put through the public
		// field throws UnsupportedOperationException.
		GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(map);
		// A fresh HashMap is needed for each field because the unmodifiable wrapper is a view and
		// does not copy: further puts into the previous HashMap would show up in
		// GRAPH_NODE_CONFIGS.
		map = new HashMap();
		// Assigned with no puts, so no connection config exists for any type.
		CONNECTION_CONFIGS = Collections.unmodifiableMap(map);
		// Tree configs built below create their container policies from TREE_NODE_CONFIGS only
		// when that method runs, not when they are constructed, so creating them here before the
		// field is assigned is fine.
		map = new HashMap();
		map.put(IWebProject.class, new WebProjectTreeNodeConfig());
		map.put(IDataModel.class, new DataModelTreeNodeConfig());
		map.put(IDatabase.class, new DatabaseTreeNodeConfig());
		map.put(IDBMetaData.class, new DBMetaDataTreeNodeConfig());
		map.put(ITable.class, new TableTreeNodeConfig());
		map.put(IStoredProcedure.class, new StoredProcedureTreeNodeConfig());
		map.put(IColumn.class, new ColumnTreeNodeConfig());
		map.put(IIndex.class, new IndexTreeNodeConfig());
		map.put(IDBError.class, new DBErrorTreeNodeConfig());
		map.put(IWebModel.class, new WebModelTreeNodeConfig());
		map.put(IConditionExpression.class, new ConditionExpressionTreeNodeConfig());
		map.put(IServiceDataProviders.class, new ServiceDataProvidersTreeNodeConfig());
		map.put(IBPMResources.class, new BPMResourcesTreeNodeConfig());
		map.put(IBPMResource.class, new BPMResourceTreeNodeConfig());
		map.put(IRunningProfiles.class, new RunningProfilesTreeNodeConfig());
		map.put(IRunningProfile.class, new RunningProfileTreeNodeConfig());
		map.put(ISMTPServer.class, new SMTPServerTreeNodeConfig());
		map.put(IWebServiceProvider.class, new WebServiceProviderTreeNodeConfig());
		map.put(IServiceDataProvider.class, new ServiceDataProviderTreeNodeConfig());
		map.put(IProperty.class, new PropertyTreeNodeConfig());
		map.put(ISiteView.class, new SiteViewTreeNodeConfig());
		map.put(IServiceView.class, new ServiceViewTreeNodeConfig());
		map.put(IModuleView.class, new ModuleViewTreeNodeConfig());
		map.put(IContextParameter.class, new ContextParameterTreeNodeConfig());
		map.put(IDeploymentConfiguration.class, new DeploymentConfigurationTreeNodeConfig());
		map.put(IDeploymentPlan.class, new DeploymentPlanTreeNodeConfig());
		map.put(IDatabaseConfiguration.class, new DatabaseConfigurationTreeNodeConfig());
		map.put(ISMTPServerConfiguration.class, new SMTPServerConfigurationTreeNodeConfig());
		// After this assignment, each tree config's createTreeContainerEditPolicy sees the
		// finished map; a call made before it inside this initializer would pass null.
		TREE_NODE_CONFIGS = Collections.unmodifiableMap(map);
	}

	/**
	 * Diagram config for the project root, and the only graph config here that lists its own
	 * children.
	 */
	private static final class WebProjectGraphNodeConfig extends AbstractMFGraphNodeConfig {
		public WebProjectGraphNodeConfig() {
			// Both base-class arguments are null for every graph config in this class.
			super(null, null);
		}

		/**
		 * Builds the project's diagram children straight from the project, in a fixed unsorted
		 * order: data model first, then all site views, then service views, then module views. For
		 * example, one data model, two site views and one module view give a four-item list in
		 * that order. The tree config for the same type reaches the views through the web model
		 * and sorts them.
		 */
		public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			IWebProject webProject = (IWebProject) modelElem;
			List children = new ArrayList();
			// Called with a single element here and with lists on the next lines; how appendToList
			// adds each one is decided in the base class.
			appendToList(children, webProject.getDataModel());
			appendToList(children, webProject.getSiteViewList());
			appendToList(children, webProject.getServiceViewList());
			appendToList(children, webProject.getModuleViewList());
			return children;
		}

		/**
		 * Each call returns a new figure, so no figure is shared between edit parts.
		 */
		public final IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new WebProjectFigure();
		}

		/**
		 * The same graphical node edit policy class is used by all five graph configs.
		 */
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		/**
		 * Returns a new layout policy on each call; the other graph configs do the same.
		 */
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	
	/**
	 * Diagram config for the data model node. It defines no getModelChildren, so its diagram
	 * children come from AbstractMFGraphNodeConfig, and it has no direct-edit handler, unlike the
	 * three view configs.
	 */
	private static final class DataModelGraphNodeConfig extends AbstractMFGraphNodeConfig {
		public DataModelGraphNodeConfig() {
			super(null, null);
		}

		public final IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new DataModelNodeFigure();
		}

		/**
		 * A new handler object is made on each call rather than kept in a field.
		 */
		public final IMFDoubleClickHandler getDoubleClickHandler() {
			return new DataModelNodeDoubleClickHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	
	/**
	 * Diagram config for site views. It adds in-place name editing on top of the figure,
	 * double-click handler and policies that the data model config has.
	 */
	private static final class SiteViewGraphNodeConfig extends AbstractMFGraphNodeConfig {
		public SiteViewGraphNodeConfig() {
			super(null, null);
		}

		public final IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new SiteViewNodeFigure();
		}

		public final IMFDoubleClickHandler getDoubleClickHandler() {
			return new SiteViewNodeDoubleClickHandler();
		}

		/**
		 * Site, service and module view nodes all use the same name direct-edit handler, built new
		 * on each call.
		 */
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	
	/**
	 * Diagram config for service views, built the same way as the site view config but with its
	 * own figure and double-click handler.
	 */
	private static final class ServiceViewGraphNodeConfig extends AbstractMFGraphNodeConfig {
		public ServiceViewGraphNodeConfig() {
			super(null, null);
		}

		public final IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new ServiceViewNodeFigure();
		}

		public final IMFDoubleClickHandler getDoubleClickHandler() {
			return new ServiceViewNodeDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	
	/**
	 * Diagram config for module views, built the same way as the site and service view configs but
	 * with its own figure and double-click handler.
	 */
	private static final class ModuleViewGraphNodeConfig extends AbstractMFGraphNodeConfig {
		public ModuleViewGraphNodeConfig() {
			super(null, null);
		}

		public final IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new ModuleViewNodeFigure();
		}

		public final IMFDoubleClickHandler getDoubleClickHandler() {
			return new ModuleViewNodeDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	
	/**
	 * Outline config for the project root. Its children differ from the diagram's: the views sit
	 * under the web model node here, and the list also has the resource, profile, deployment and
	 * property entries.
	 */
	private static final class WebProjectTreeNodeConfig extends AbstractMFTreeNodeConfig {
		/**
		 * Shared comparator instance, read once when this nested class is initialised.
		 */
		private final static Comparator CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		public WebProjectTreeNodeConfig() {
			// Each tree config gets its own WebMLTreePresentation, created once when the config is
			// built in the static initializer.
			super(new WebMLTreePresentation());
		}

		/**
		 * Collects eight groups of children and then sorts them, so the order of the append calls
		 * does not decide the final order. Collections.sort is stable, so items the comparator
		 * rates equal keep their append order: data model, web model, providers, BPM resources,
		 * running profiles, deployment configurations, deployment plans, properties.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IWebProject webProject = (IWebProject) modelElem;
			List children = new ArrayList();
			appendToList(children, webProject.getDataModel());
			appendToList(children, webProject.getWebModel());
			appendToList(children, webProject.getServiceDataProviders());
			appendToList(children, webProject.getBPMResources());
			appendToList(children, webProject.getRunningProfiles());
			appendToList(children, webProject.getDeploymentConfigurationList());
			appendToList(children, webProject.getDeploymentPlanList());
			appendToList(children, webProject.getPropertyList());
			// Sorts the list built here in place, leaving the source lists of the model untouched.
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		/**
		 * Passes the whole tree config map, so drops and creations under this node are resolved
		 * against the config of each child type.
		 */
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for the data model: its only children are its properties, kept in model order
	 * because no sort is done.
	 */
	private static final class DataModelTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public DataModelTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IDataModel dataModel = (IDataModel) modelElem;
			List children = new ArrayList();
			appendToList(children, dataModel.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for a database node, which can also be renamed in place.
	 */
	private static final class DatabaseTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public DatabaseTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		/**
		 * No sort, so the order is fixed: meta data, then the error element, then properties. With
		 * one meta data element, one error element and two properties, the list is [metaData,
		 * error, p1, p2].
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IDatabase database = (IDatabase) modelElem;
			List children = new ArrayList();
			appendToList(children, database.getDBMetaData());
			appendToList(children, database.getDBError());
			appendToList(children, database.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		/**
		 * A new name direct-edit handler is returned on each call.
		 */
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for database meta data: tables first, then stored procedures, each group in
	 * model order.
	 */
	private static final class DBMetaDataTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public DBMetaDataTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		/**
		 * For example, three tables and two stored procedures give [t1, t2, t3, sp1, sp2], since
		 * nothing is sorted.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IDBMetaData dbMetaData = (IDBMetaData) modelElem;
			List children = new ArrayList();
			appendToList(children, dbMetaData.getTableList());
			appendToList(children, dbMetaData.getStoredProcedureList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for a table, listing its columns and then its indexes.
	 */
	private static final class TableTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public TableTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		/**
		 * Unsorted: two columns and one index give [c1, c2, i1].
		 */
		public final List getModelChildren(IMFElement modelElem) {
			ITable table = (ITable) modelElem;
			List children = new ArrayList();
			appendToList(children, table.getColumnList());
			appendToList(children, table.getIndexList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Defines no getModelChildren, so a stored procedure's outline children come from
	 * AbstractMFTreeNodeConfig; the column, index, error and property configs below are the same
	 * in this respect.
	 */
	private static final class StoredProcedureTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public StoredProcedureTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for a column; it adds only the container edit policy.
	 */
	private static final class ColumnTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public ColumnTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	private static final class IndexTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public IndexTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for a database error element; it adds only the container edit policy.
	 */
	private static final class DBErrorTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public DBErrorTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Outline config for the web model, the node that holds site, service and module views in the
	 * outline.
	 */
	private static final class WebModelTreeNodeConfig extends AbstractMFTreeNodeConfig {
		private final static Comparator CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

		public WebModelTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		/**
		 * Gathers site views, service views, module views, context parameters, properties and
		 * condition expressions, then sorts the whole list, so view types may end up mixed with
		 * parameters according to the comparator.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IWebModel webModel = (IWebModel) modelElem;
			List children = new ArrayList();
			appendToList(children, webModel.getSiteViewList());
			appendToList(children, webModel.getServiceViewList());
			appendToList(children, webModel.getModuleViewList());
			appendToList(children, webModel.getContextParameterList());
			appendToList(children, webModel.getPropertyList());
			appendToList(children, webModel.getConditionExpressionList());
			// The same comparator instance is used by every sorting tree config here, so all
			// sorted outline levels follow one ordering rule.
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;

		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for a condition expression; it sorts its property children and allows
	 * renaming in place.
	 */
	private static final class ConditionExpressionTreeNodeConfig extends AbstractMFTreeNodeConfig {
		private final static Comparator CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		public ConditionExpressionTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IConditionExpression conditionExpression = (IConditionExpression) modelElem;
			List children = new ArrayList();
			appendToList(children, conditionExpression.getPropertyList());
			// Sorting a list that holds only properties reorders just those properties; unsorted
			// configs such as the data model keep the model's order instead.
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		/**
		 * New handler on each call, as in the other renamable tree configs.
		 */
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for the service data providers group, which holds SMTP servers, databases,
	 * web service providers, generic providers and properties.
	 */
	private static final class ServiceDataProvidersTreeNodeConfig extends AbstractMFTreeNodeConfig {
		private final static Comparator CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		public ServiceDataProvidersTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		/**
		 * All five groups are merged and then sorted together, so a database may be listed before
		 * an SMTP server even though SMTP servers are appended first.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IServiceDataProviders serviceDataProviders = (IServiceDataProviders) modelElem;
			List children = new ArrayList();
			appendToList(children, serviceDataProviders.getSMTPServerList());
			appendToList(children, serviceDataProviders.getDatabaseList());
			appendToList(children, serviceDataProviders.getWebServiceProviderList());
			appendToList(children, serviceDataProviders.getServiceDataProviderList());
			appendToList(children, serviceDataProviders.getPropertyList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for the BPM resource group: each resource plus the group's properties, sorted
	 * as one list.
	 */
	private static final class BPMResourcesTreeNodeConfig extends AbstractMFTreeNodeConfig {
		private final static Comparator CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		public BPMResourcesTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		/**
		 * For example, two resources and one property are first listed as [r1, r2, p1] and then
		 * reordered by the comparator.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IBPMResources bpmResources = (IBPMResources) modelElem;
			List children = new ArrayList();
			appendToList(children, bpmResources.getBPMResourceList());
			appendToList(children, bpmResources.getPropertyList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for a single BPM resource; it lists its properties unsorted and can be
	 * renamed in place.
	 */
	private static final class BPMResourceTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public BPMResourceTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IBPMResource bpmResource = (IBPMResource) modelElem;
			List children = new ArrayList();
			appendToList(children, bpmResource.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for the running profile group, listing each profile plus the group's
	 * properties, then sorting them together.
	 */
	private static final class RunningProfilesTreeNodeConfig extends AbstractMFTreeNodeConfig {
		private final static Comparator CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		public RunningProfilesTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		/**
		 * Same pattern as the BPM resource group: element list first, properties after, then one
		 * sort over both.
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IRunningProfiles runningProfiles = (IRunningProfiles) modelElem;
			List children = new ArrayList();
			appendToList(children, runningProfiles.getRunningProfileList());
			appendToList(children, runningProfiles.getPropertyList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for one running profile: unsorted properties and in-place renaming.
	 */
	private static final class RunningProfileTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public RunningProfileTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IRunningProfile runningProfile = (IRunningProfile) modelElem;
			List children = new ArrayList();
			appendToList(children, runningProfile.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for an SMTP server; it sorts its properties and can be renamed in place.
	 */
	private static final class SMTPServerTreeNodeConfig extends AbstractMFTreeNodeConfig {
		private final static Comparator CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		public SMTPServerTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			ISMTPServer smtpServer = (ISMTPServer) modelElem;
			List children = new ArrayList();
			appendToList(children, smtpServer.getPropertyList());
			// Sorted here, while the SMTP server configuration node further down leaves its
			// properties in model order.
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for a web service provider; it sorts its properties and can be renamed in
	 * place.
	 */
	private static final class WebServiceProviderTreeNodeConfig extends AbstractMFTreeNodeConfig {
		private final static Comparator CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		public WebServiceProviderTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IWebServiceProvider webServiceProvider = (IWebServiceProvider) modelElem;
			List children = new ArrayList();
			appendToList(children, webServiceProvider.getPropertyList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for a generic service data provider; it sorts its properties but, unlike the
	 * SMTP server and web service provider configs, has no direct-edit handler.
	 */
	private static final class ServiceDataProviderTreeNodeConfig extends AbstractMFTreeNodeConfig {
		private final static Comparator CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
		
		public ServiceDataProviderTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IServiceDataProvider serviceDataProvider = (IServiceDataProvider) modelElem;
			List children = new ArrayList();
			appendToList(children, serviceDataProvider.getPropertyList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * Outline config for a property element. It defines no getModelChildren, so its children come
	 * from the base class, and it allows renaming in place.
	 */
	private static final class PropertyTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public PropertyTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for a site view: in the outline it shows only its properties, unsorted, and
	 * can be renamed in place.
	 */
	private static final class SiteViewTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public SiteViewTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			ISiteView siteView = (ISiteView) modelElem;
			List children = new ArrayList();
			appendToList(children, siteView.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for a service view, built the same way as the site view config.
	 */
	private static final class ServiceViewTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public ServiceViewTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IServiceView serviceView = (IServiceView) modelElem;
			List children = new ArrayList();
			appendToList(children, serviceView.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for a module view, built the same way as the site and service view configs.
	 */
	private static final class ModuleViewTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public ModuleViewTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IModuleView moduleView = (IModuleView) modelElem;
			List children = new ArrayList();
			appendToList(children, moduleView.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for a context parameter: its properties in model order, plus in-place
	 * renaming.
	 */
	private static final class ContextParameterTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public ContextParameterTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IContextParameter contextParameter = (IContextParameter) modelElem;
			List children = new ArrayList();
			appendToList(children, contextParameter.getPropertyList());
			return children;

		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for a deployment configuration, which groups database and SMTP server
	 * configurations.
	 */
	private static final class DeploymentConfigurationTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public DeploymentConfigurationTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		/**
		 * Unsorted: one database configuration, two SMTP server configurations and one property
		 * give [db1, smtp1, smtp2, p1].
		 */
		public final List getModelChildren(IMFElement modelElem) {
			IDeploymentConfiguration deploymentConfiguration = (IDeploymentConfiguration) modelElem;
			List children = new ArrayList();
			appendToList(children, deploymentConfiguration.getDatabaseConfigurationList());
			appendToList(children, deploymentConfiguration.getSMTPServerConfigurationList());
			appendToList(children, deploymentConfiguration.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for a deployment plan: properties only, unsorted, renamable.
	 */
	private static final class DeploymentPlanTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public DeploymentPlanTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IDeploymentPlan deploymentPlan = (IDeploymentPlan) modelElem;
			List children = new ArrayList();
			appendToList(children, deploymentPlan.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for a database configuration, a child of a deployment configuration:
	 * properties only, unsorted, renamable.
	 */
	private static final class DatabaseConfigurationTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public DatabaseConfigurationTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			IDatabaseConfiguration databaseConfiguration = (IDatabaseConfiguration) modelElem;
			List children = new ArrayList();
			appendToList(children, databaseConfiguration.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Outline config for an SMTP server configuration: properties only, in model order, and
	 * renamable in place.
	 */
	private static final class SMTPServerConfigurationTreeNodeConfig extends AbstractMFTreeNodeConfig {
		public SMTPServerConfigurationTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		public final List getModelChildren(IMFElement modelElem) {
			ISMTPServerConfiguration smtpServerConfiguration = (ISMTPServerConfiguration) modelElem;
			List children = new ArrayList();
			appendToList(children, smtpServerConfiguration.getPropertyList());
			return children;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
}
