/*
 * Builds the per-model-type configuration tables a model-framework editor uses to show a data
 * model as a diagram and as a tree. Three unmodifiable maps key model interface classes to config
 * objects. Each config supplies an element's children, connections, figure, direct-edit handler
 * and edit policies. The static initializer fills every map once. The layout and tree-container
 * policies the configs create receive these same maps, so lookups during editing go back through
 * this class.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.EmptyDoubleClickHandler;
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
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.ui.commands.ReconnectGeneralizationTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectRelationshipSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectRelationshipTargetCommand;
import com.cyderex.ide.ui.editpolicies.EntityFlowLayout;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebMLXYLayoutEditPolicy;
import com.cyderex.ide.ui.figures.AttributeFigure;
import com.cyderex.ide.ui.figures.DataModelFigure;
import com.cyderex.ide.ui.figures.EntityFigure;
import com.cyderex.ide.ui.figures.GeneralizationFigure;
import com.cyderex.ide.ui.figures.PackageFigure;
import com.cyderex.ide.ui.figures.RelationshipFigure;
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
 * Only static lookup tables and private config classes live here. No instance state is kept, so
 * every caller shares the same config objects.
 */
public final class DataModelEditorConfigs {

	/**
	 * Diagram node configs for four kinds: data model, package, entity and attribute. Keys are
	 * interface Class objects and HashMap matches them by equality, so a lookup with an
	 * implementation class instead of the interface returns null.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
	/**
	 * Connection configs for the two element kinds drawn as links between entities: relationships
	 * and generalizations.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
	/**
	 * Tree configs for sixteen element kinds. IEntity, IAttribute and IRelationship also appear in
	 * a diagram map, with separate config objects for each view.
	 */
	public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> TREE_NODE_CONFIGS;

	/**
	 * Root diagram node holding packages and entities. Its constructor passes null for the two
	 * names that package and entity configs give as "gr:x" and "gr:y"; attributes also pass null.
	 */
	private static final class DataModelGraphNodeConfig extends AbstractMFGraphNodeConfig {

		public DataModelGraphNodeConfig() {
			super(null, null);
		}

		@Override
		public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			IDataModel dataModel = (IDataModel) modelElem;
			List children = new ArrayList();
			// Packages are appended before entities, and nothing sorts afterwards, so every
			// package precedes every entity in the result.
			appendToList(children, dataModel.getPackageList());
			appendToList(children, dataModel.getEntityList());
			return children;
		}

		@Override
		public final IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new DataModelFigure();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// The layout policy gets the shared GRAPH_NODE_CONFIGS map. This method reads the
			// static field only when it is called, not when the config is constructed inside the
			// static initializer.
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	
	private static final class PackageGraphNodeConfig extends AbstractMFGraphNodeConfig {

		public PackageGraphNodeConfig() {
			// Same two names as entities, unlike the data model and attribute configs, which pass
			// null.
			super("gr:x", "gr:y");
		}

		@Override
		public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			IPackage _package = (IPackage) modelElem;
			List children = new ArrayList();
			// Packages can nest. Sub-packages come before entities here, as in the data model
			// config.
			appendToList(children, _package.getPackageList());
			appendToList(children, _package.getEntityList());
			return children;
		}

		@Override
		public final IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new PackageFigure();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	private static final class EntityGraphNodeConfig extends AbstractMFGraphNodeConfig {

		public EntityGraphNodeConfig() {
			super("gr:x", "gr:y");
		}

		@Override
		public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			IEntity entity = (IEntity) modelElem;
			List children = new ArrayList();
			// The diagram uses getGraphAttributeList, while the entity tree config uses
			// getAttributeList. The two views can therefore list different attribute sets.
			appendToList(children, entity.getGraphAttributeList());
			return children;
		}

		@Override
		public final List getModelSourceConnections(IMFElement modelElem) {
			IEntity entity = (IEntity) modelElem;
			List conns = new ArrayList();
			// Outgoing relationships come first, then the entity's own generalization, appended as
			// a single element rather than a list. An entity is the source end of its own
			// generalization.
			appendToList(conns, entity.getOutgoingRelationshipList());
			appendToList(conns, entity.getGeneralization());
			return conns;
		}

		@Override
		public final List getModelTargetConnections(IMFElement modelElem) {
			IEntity entity = (IEntity) modelElem;
			List conns = new ArrayList();
			// Mirror of the source list. Relationships coming in and generalizations pointing at
			// this entity make it the target end.
			appendToList(conns, entity.getIncomingRelationshipList());
			appendToList(conns, entity.getIncomingGeneralizationList());
			return conns;
		}

		@Override
		public final IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new EntityFigure();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Entities lay out their attribute children with EntityFlowLayout. Data models and
			// packages instead use the XY policy fed with the config map.
			return new EntityFlowLayout();
		}
	}
	
	private static final class AttributeGraphNodeConfig extends AbstractMFGraphNodeConfig {

		public AttributeGraphNodeConfig() {
			super(null, null);
		}

		@Override
		public final IMFFigure createFigure(IMFFigureBuilderContext context) {
			return new AttributeFigure();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			// Attributes use AttributeDirectEditHandler in both the diagram and the tree. The
			// other editable nodes use NameDirectEditHandler.
			return new AttributeDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Attributes hold no children in this config, and they get DefaultLayoutEditPolicy
			// rather than an XY or flow layout.
			return new DefaultLayoutEditPolicy();
		}
	}
	
	private static final class RelationshipConnectionConfig extends AbstractMFGraphConnectionConfig {

		public RelationshipConnectionConfig() {
			// Relationships and generalizations pass identical constructor arguments:
			// "gr:bendpoints" and true.
			super("gr:bendpoints", true);
		}

		@Override
		public final IMFFigure createFigure() {
			return new RelationshipFigure();
		}

		@Override
		public final IMFDoubleClickHandler getDoubleClickHandler() {
			// Both connection configs return an EmptyDoubleClickHandler.
			return new EmptyDoubleClickHandler();
		}

		@Override
		public final Command getReconnectSourceCommand(ReconnectRequest request) {
			// Relationships can move either end, through separate source and target commands built
			// from the same request.
			return new ReconnectRelationshipSourceCommand(request);
		}

		@Override
		public final Command getReconnectTargetCommand(ReconnectRequest request) {
			return new ReconnectRelationshipTargetCommand(request);
		}
	}
	
	private static final class GeneralizationConnectionConfig extends AbstractMFGraphConnectionConfig {

		public GeneralizationConnectionConfig() {
			super("gr:bendpoints", true);
		}

		@Override
		public final IMFFigure createFigure() {
			return new GeneralizationFigure();
		}

		@Override
		public final IMFDoubleClickHandler getDoubleClickHandler() {
			return new EmptyDoubleClickHandler();
		}

		/**
		 * Only the target end of a generalization gets a command here. Source reconnection is left
		 * to what AbstractMFGraphConnectionConfig provides.
		 */
		@Override
		public final Command getReconnectTargetCommand(ReconnectRequest request) {
			return new ReconnectGeneralizationTargetCommand(request);
		}
	}
	
	private static final class DataModelTreeNodeConfig extends AbstractMFTreeNodeConfig {

		/**
		 * Each sorting tree config keeps its own static reference, but all of them point at the
		 * same WebMLTreeChildrenComparator.INSTANCE.
		 */
		private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

		public DataModelTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			// The tree root lists six kinds, while the diagram root lists only packages and
			// entities. Relationships, databases, subtypes and properties appear only in the tree
			// view of the root.
			IDataModel dataModel = (IDataModel) modelElem;
			List children = new ArrayList();
			appendToList(children, dataModel.getPackageList());
			appendToList(children, dataModel.getEntityList());
			appendToList(children, dataModel.getRelationshipList());
			appendToList(children, dataModel.getDatabaseList());
			appendToList(children, dataModel.getSubTypeList());
			appendToList(children, dataModel.getPropertyList());
			// Sorting happens after all appends, so append order matters only among elements the
			// comparator ranks equal. Collections.sort is stable, so two such entities keep their
			// getEntityList order.
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	private static final class PackageTreeNodeConfig extends AbstractMFTreeNodeConfig {

		private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

		public PackageTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			IPackage _package = (IPackage) modelElem;
			List children = new ArrayList();
			appendToList(children, _package.getPackageList());
			appendToList(children, _package.getEntityList());
			// Package tree children add properties to the diagram's packages and entities, and
			// then get sorted.
			appendToList(children, _package.getPropertyList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	private static final class DatabaseTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public DatabaseTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			IDatabase database = (IDatabase) modelElem;
			List children = new ArrayList();
			// The metadata and error objects are single elements, appended ahead of the property
			// list. There is no sort, so this order is what the tree shows.
			appendToList(children, database.getDBMetaData());
			appendToList(children, database.getDBError());
			appendToList(children, database.getPropertyList());
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	private static final class SubTypeTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public SubTypeTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			ISubType subType = (ISubType) modelElem;
			List children = new ArrayList();
			appendToList(children, subType.getPropertyList());
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	private static final class DBMetaDataTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public DBMetaDataTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			IDBMetaData dBMetaData = (IDBMetaData) modelElem;
			List children = new ArrayList();
			// Tables come before stored procedures, and the list stays unsorted.
			appendToList(children, dBMetaData.getTableList());
			appendToList(children, dBMetaData.getStoredProcedureList());
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	private static final class TableTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public TableTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			ITable table = (ITable) modelElem;
			List children = new ArrayList();
			appendToList(children, table.getColumnList());
			appendToList(children, table.getIndexList());
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	/**
	 * There is no getModelChildren override, so a stored procedure's children come from the
	 * AbstractMFTreeNodeConfig default. The same holds for columns, indexes, DB errors and
	 * properties.
	 */
	private static final class StoredProcedureTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public StoredProcedureTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		/**
		 * Like the metadata, table, column, index and DB error configs, this one overrides no
		 * getDirectEditHandler, unlike the database and subtype configs.
		 */
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	private static final class ColumnTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public ColumnTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	private static final class IndexTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public IndexTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	private static final class DBErrorTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public DBErrorTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}
	
	private static final class EntityTreeNodeConfig extends AbstractMFTreeNodeConfig {

		private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

		public EntityTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			IEntity entity = (IEntity) modelElem;
			List children = new ArrayList();
			// Full attribute list plus properties, merged and then sorted. Attributes and
			// properties may therefore interleave in the tree.
			appendToList(children, entity.getAttributeList());
			appendToList(children, entity.getPropertyList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	private static final class RelationshipTreeNodeConfig extends AbstractMFTreeNodeConfig {

		private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

		public RelationshipTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			IRelationship relationship = (IRelationship) modelElem;
			List children = new ArrayList();
			// Both roles are single elements, appended before the property list. After sorting,
			// their position depends on the comparator, not on this order.
			appendToList(children, relationship.getRelationshipRole1());
			appendToList(children, relationship.getRelationshipRole2());
			appendToList(children, relationship.getPropertyList());
			Collections.sort(children, CHILDREN_COMPARATOR);
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	private static final class RelationshipRole1TreeNodeConfig extends AbstractMFTreeNodeConfig {

		public RelationshipRole1TreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			IRelationshipRole1 relationshipRole1 = (IRelationshipRole1) modelElem;
			List children = new ArrayList();
			// Each role shows only its properties. Role 2 is built the same way.
			appendToList(children, relationshipRole1.getPropertyList());
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	private static final class RelationshipRole2TreeNodeConfig extends AbstractMFTreeNodeConfig {

		public RelationshipRole2TreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			IRelationshipRole2 relationshipRole2 = (IRelationshipRole2) modelElem;
			List children = new ArrayList();
			appendToList(children, relationshipRole2.getPropertyList());
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	private static final class AttributeTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public AttributeTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final List getModelChildren(IMFElement modelElem) {
			IAttribute attribute = (IAttribute) modelElem;
			List children = new ArrayList();
			// Attribute tree nodes list their properties, while the diagram attribute config
			// overrides no getModelChildren.
			appendToList(children, attribute.getPropertyList());
			return children;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			// Uses the same attribute-specific handler as the diagram attribute config, so
			// renaming behaves the same in both views.
			return new AttributeDirectEditHandler();
		}
	}
	
	private static final class PropertyTreeNodeConfig extends AbstractMFTreeNodeConfig {

		public PropertyTreeNodeConfig() {
			super(new WebMLTreePresentation());
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			// Properties are leaves in every list built here, yet they still get a container
			// policy and a name editor like the other tree nodes.
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	
	static {
		{
			// Each block fills a fresh HashMap and publishes it only through
			// Collections.unmodifiableMap, so callers cannot add or replace configs. Separate
			// braces let all three blocks reuse the local name map.
			final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> map = new HashMap<Class<? extends IMFElement>, IMFGraphNodeConfig>();
			map.put(IDataModel.class, new DataModelGraphNodeConfig());
			map.put(IPackage.class, new PackageGraphNodeConfig());
			map.put(IEntity.class, new EntityGraphNodeConfig());
			map.put(IAttribute.class, new AttributeGraphNodeConfig());
			// Config objects created above may refer to GRAPH_NODE_CONFIGS before this assignment.
			// That is harmless because they read it only when a policy is created.
			GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(map);
		}
		
		{
			final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> map = new HashMap<Class<? extends IMFElement>, IMFGraphConnectionConfig>();
			map.put(IRelationship.class, new RelationshipConnectionConfig());
			map.put(IGeneralization.class, new GeneralizationConnectionConfig());
			// Only relationships and generalizations are links. Entities refer to both through
			// their source and target connection lists.
			CONNECTION_CONFIGS = Collections.unmodifiableMap(map);
		}
		
		{
			final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> map = new HashMap<Class<? extends IMFElement>, IMFTreeNodeConfig>();
			map.put(IDataModel.class, new DataModelTreeNodeConfig());
			map.put(IPackage.class, new PackageTreeNodeConfig());
			map.put(IDatabase.class, new DatabaseTreeNodeConfig());
			map.put(ISubType.class, new SubTypeTreeNodeConfig());
			map.put(IDBMetaData.class, new DBMetaDataTreeNodeConfig());
			map.put(ITable.class, new TableTreeNodeConfig());
			map.put(IStoredProcedure.class, new StoredProcedureTreeNodeConfig());
			map.put(IColumn.class, new ColumnTreeNodeConfig());
			map.put(IIndex.class, new IndexTreeNodeConfig());
			map.put(IDBError.class, new DBErrorTreeNodeConfig());
			map.put(IEntity.class, new EntityTreeNodeConfig());
			map.put(IRelationship.class, new RelationshipTreeNodeConfig());
			map.put(IRelationshipRole1.class, new RelationshipRole1TreeNodeConfig());
			map.put(IRelationshipRole2.class, new RelationshipRole2TreeNodeConfig());
			map.put(IAttribute.class, new AttributeTreeNodeConfig());
			map.put(IProperty.class, new PropertyTreeNodeConfig());
			// Every key here is distinct, so no put replaces an earlier config. A repeated key
			// would silently keep only the last config put.
			TREE_NODE_CONFIGS = Collections.unmodifiableMap(map);
		}
	}
}
