/*
 * init builds every table the framework needs for the webml model and hands each to MFRegistry
 * under the model id: prefix bindings, an operation manager, an MFFactory made from element-name,
 * root, public-type and filter maps, an XPath function context, a key set, clipboard handlers and
 * finally the model converter. Elements whose name is in no map are bound by ParentFilter and
 * AncestorFilter, which look only at element names on the path to the root. The same element types
 * recur in several maps, so adding one means adding it to each of them.
 */
package com.cyderex.ide.model;

import com.cyderex.ide.internal.model.Alternative;
import com.cyderex.ide.internal.model.Area;
import com.cyderex.ide.internal.model.Attribute;
import com.cyderex.ide.internal.model.BPMResource;
import com.cyderex.ide.internal.model.BPMResources;
import com.cyderex.ide.internal.model.BundleKey;
import com.cyderex.ide.internal.model.Cell;
import com.cyderex.ide.internal.model.Column;
import com.cyderex.ide.internal.model.Comment;
import com.cyderex.ide.internal.model.ConditionExpression;
import com.cyderex.ide.internal.model.ConditionalAttributeLayout;
import com.cyderex.ide.internal.model.ConditionalAttributeVisibility;
import com.cyderex.ide.internal.model.ConditionalCellVisibility;
import com.cyderex.ide.internal.model.ConditionalFieldDisable;
import com.cyderex.ide.internal.model.ConditionalFieldLayout;
import com.cyderex.ide.internal.model.ConditionalFieldVisibility;
import com.cyderex.ide.internal.model.ConditionalGridVisibility;
import com.cyderex.ide.internal.model.ConditionalLinkDisable;
import com.cyderex.ide.internal.model.ConditionalLinkLayout;
import com.cyderex.ide.internal.model.ConditionalLinkVisibility;
import com.cyderex.ide.internal.model.ConditionalUnitVisibility;
import com.cyderex.ide.internal.model.ContentModule;
import com.cyderex.ide.internal.model.ContentUnit;
import com.cyderex.ide.internal.model.ContentUnits;
import com.cyderex.ide.internal.model.ContextParameter;
import com.cyderex.ide.internal.model.CustomLinkPropagations;
import com.cyderex.ide.internal.model.CustomLocation;
import com.cyderex.ide.internal.model.DBError;
import com.cyderex.ide.internal.model.DBMetaData;
import com.cyderex.ide.internal.model.DataModel;
import com.cyderex.ide.internal.model.Database;
import com.cyderex.ide.internal.model.DatabaseConfiguration;
import com.cyderex.ide.internal.model.DeploymentConfiguration;
import com.cyderex.ide.internal.model.DeploymentPlan;
import com.cyderex.ide.internal.model.DeploymentTask;
import com.cyderex.ide.internal.model.Entity;
import com.cyderex.ide.internal.model.ForeignKey;
import com.cyderex.ide.internal.model.Generalization;
import com.cyderex.ide.internal.model.Grid;
import com.cyderex.ide.internal.model.HybridModule;
import com.cyderex.ide.internal.model.Index;
import com.cyderex.ide.internal.model.Job;
import com.cyderex.ide.internal.model.JoinColumn;
import com.cyderex.ide.internal.model.KOLink;
import com.cyderex.ide.internal.model.LayoutAttribute;
import com.cyderex.ide.internal.model.LayoutField;
import com.cyderex.ide.internal.model.LayoutLink;
import com.cyderex.ide.internal.model.LayoutParameter;
import com.cyderex.ide.internal.model.LayoutUnit;
import com.cyderex.ide.internal.model.Link;
import com.cyderex.ide.internal.model.LinkParameter;
import com.cyderex.ide.internal.model.LinkSequence;
import com.cyderex.ide.internal.model.LinkedResource;
import com.cyderex.ide.internal.model.Locale;
import com.cyderex.ide.internal.model.MasterPage;
import com.cyderex.ide.internal.model.ModulePackage;
import com.cyderex.ide.internal.model.ModuleView;
import com.cyderex.ide.internal.model.OKLink;
import com.cyderex.ide.internal.model.OperationGroup;
import com.cyderex.ide.internal.model.OperationModule;
import com.cyderex.ide.internal.model.OperationUnit;
import com.cyderex.ide.internal.model.OperationUnits;
import com.cyderex.ide.internal.model.Package;
import com.cyderex.ide.internal.model.Page;
import com.cyderex.ide.internal.model.PatternConfiguration;
import com.cyderex.ide.internal.model.Port;
import com.cyderex.ide.internal.model.Property;
import com.cyderex.ide.internal.model.Relationship;
import com.cyderex.ide.internal.model.RelationshipRole1;
import com.cyderex.ide.internal.model.RelationshipRole2;
import com.cyderex.ide.internal.model.Row;
import com.cyderex.ide.internal.model.RunningProfile;
import com.cyderex.ide.internal.model.RunningProfiles;
import com.cyderex.ide.internal.model.SMTPServer;
import com.cyderex.ide.internal.model.SMTPServerConfiguration;
import com.cyderex.ide.internal.model.Schema;
import com.cyderex.ide.internal.model.Sequence;
import com.cyderex.ide.internal.model.ServiceDataProvider;
import com.cyderex.ide.internal.model.ServiceDataProviders;
import com.cyderex.ide.internal.model.ServiceView;
import com.cyderex.ide.internal.model.SiteView;
import com.cyderex.ide.internal.model.StoredProcedure;
import com.cyderex.ide.internal.model.SubPage;
import com.cyderex.ide.internal.model.SubType;
import com.cyderex.ide.internal.model.SubUnit;
import com.cyderex.ide.internal.model.SubVRule;
import com.cyderex.ide.internal.model.Table;
import com.cyderex.ide.internal.model.TextValue;
import com.cyderex.ide.internal.model.Trigger;
import com.cyderex.ide.internal.model.UnitConfiguration;
import com.cyderex.ide.internal.model.VRule;
import com.cyderex.ide.internal.model.VRules;
import com.cyderex.ide.internal.model.Variable;
import com.cyderex.ide.internal.model.WebModel;
import com.cyderex.ide.internal.model.WebProject;
import com.cyderex.ide.internal.model.WebServiceProvider;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFCustomConstructor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.commons.mf.IMFInitializer;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKey;
import com.cyderex.commons.mf.XPathKeySet;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.ide.core.operations.AttributeClipboardHandler;
import com.cyderex.ide.core.operations.ContextParameterClipboardHandler;
import com.cyderex.ide.core.operations.DatabaseClipboardHandler;
import com.cyderex.ide.core.operations.DeploymentPlanClipboardHandler;
import com.cyderex.ide.core.operations.EntityClipboardHandler;
import com.cyderex.ide.core.operations.PackageClipboardHandler;
import com.cyderex.ide.core.operations.RelationshipClipboardHandler;
import com.cyderex.ide.core.operations.RelationshipRoleClipboardHandler;
import com.cyderex.ide.core.operations.SMTPServerClipboardHandler;
import com.cyderex.ide.core.operations.SubUnitClipboardHandler;
import com.cyderex.ide.core.operations.WebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;
import org.jaxen.XPathFunctionContext;

/**
 * Registers the web project model ("webml") with MFRegistry, as every model of the framework
 * does: namespaces, operation manager, factory (element names to classes, public types to
 * classes), XPath functions and keys. Runs through the model initializer extension point.
 * <p>
 * The units, sub-units and validation rules are named by the unit projects that define them, so
 * no element name maps to them: the factory filters below bind them by their place in the tree.
 */
public class WebMLModelInitializer implements IMFInitializer {

	/**
	 * Namespace URIs bound to the prefixes gr, layout, db, temp and bpm in init, so names such as
	 * layout:Row (IRow) and temp:Table (ITable) belong to the layout and temp namespaces.
	 * WebMLModelConverter spells out the database namespace again when it looks up Database
	 * elements, so the two must agree.
	 */
	public static final String GRAPH_NS = "http://www.cyderex.com/2006/WebML/Graph";
	public static final String LAYOUT_NS = "http://www.cyderex.com/2006/WebML/Layout";
	public static final String DATABASE_NS = "http://www.cyderex.com/2006/WebML/Database";
	public static final String TEMP_NS = "http://www.cyderex.com/2006/WebML/Temp";
	/** the process model's attributes on the web model's views (bpm:activityView) */
	public static final String BPM_NS = "http://www.cyderex.com/2009/BPM";

	/**
	 * The namespaces are registered first, ahead of the keys whose match patterns use the layout
	 * prefix, and the generic clipboard handlers are put before the specific ones, which only
	 * replace them in that order. Declared final, so a subclass cannot reorder or skip steps.
	 */
	public final void init() {
		// Every registration below is keyed by this id, the same one WebMLModelConverter passes to
		// its superclass and MultiFileProjectConverterHelper uses to find the operation manager.
		String modelId = IWebMLElement.MODEL_ID;

		// The prefixes must match those in the element names, such as layout in layout:SubPage and
		// temp in temp:Schema.
		Map<String, String> nsURIs = new HashMap<String, String>();
		nsURIs.put("gr", GRAPH_NS);
		nsURIs.put("layout", LAYOUT_NS);
		nsURIs.put("db", DATABASE_NS);
		nsURIs.put("temp", TEMP_NS);
		nsURIs.put("bpm", BPM_NS);
		MFRegistry.registerNamespaceURIs(modelId, nsURIs);

		// A fresh manager for this model; MultiFileProjectConverterHelper later fetches it from
		// MFRegistry by the model id to end a session.
		MFOperationManager opManager = new MFOperationManager();
		MFRegistry.registerOperationManager(modelId, opManager);

		// Element name to implementation class for every element whose name this model fixes.
		// ContentUnit, OperationUnit, SubUnit, VRule and SubVRule are absent and are reached only
		// through classesByFilters.
		Map<QName, Class<? extends MFElement>> classesByQName = new HashMap<QName, Class<? extends MFElement>>();
		// WebProject is also the single entry of the root map below, matching the root type
		// IWebProject.
		classesByQName.put(WebProject.QNAME, WebProject.class);
		classesByQName.put(WebModel.QNAME, WebModel.class);
		classesByQName.put(Comment.QNAME, Comment.class);
		classesByQName.put(Property.QNAME, Property.class);
		classesByQName.put(Locale.QNAME, Locale.class);
		classesByQName.put(BundleKey.QNAME, BundleKey.class);
		classesByQName.put(ContextParameter.QNAME, ContextParameter.class);
		classesByQName.put(ConditionExpression.QNAME, ConditionExpression.class);
		classesByQName.put(TextValue.QNAME, TextValue.class);
		classesByQName.put(PatternConfiguration.QNAME, PatternConfiguration.class);
		classesByQName.put(Variable.QNAME, Variable.class);
		classesByQName.put(DataModel.QNAME, DataModel.class);
		classesByQName.put(Package.QNAME, Package.class);
		classesByQName.put(SubType.QNAME, SubType.class);
		classesByQName.put(Entity.QNAME, Entity.class);
		classesByQName.put(Attribute.QNAME, Attribute.class);
		classesByQName.put(Generalization.QNAME, Generalization.class);
		classesByQName.put(Relationship.QNAME, Relationship.class);
		// Both role elements get their own class here and, below, their own public type, qualified
		// name and clipboard handler; the two handlers share one class, told the role type.
		classesByQName.put(RelationshipRole1.QNAME, RelationshipRole1.class);
		classesByQName.put(RelationshipRole2.QNAME, RelationshipRole2.class);
		classesByQName.put(JoinColumn.QNAME, JoinColumn.class);
		classesByQName.put(Database.QNAME, Database.class);
		classesByQName.put(DBError.QNAME, DBError.class);
		classesByQName.put(DBMetaData.QNAME, DBMetaData.class);
		classesByQName.put(Schema.QNAME, Schema.class);
		classesByQName.put(Table.QNAME, Table.class);
		classesByQName.put(Column.QNAME, Column.class);
		classesByQName.put(Index.QNAME, Index.class);
		classesByQName.put(ForeignKey.QNAME, ForeignKey.class);
		classesByQName.put(StoredProcedure.QNAME, StoredProcedure.class);
		classesByQName.put(Sequence.QNAME, Sequence.class);
		// ServiceDataProviders maps by name, and so does each provider kind IServiceDataProviders
		// lists: databases, SMTP servers, web service providers and service data providers.
		classesByQName.put(ServiceDataProviders.QNAME, ServiceDataProviders.class);
		classesByQName.put(SMTPServer.QNAME, SMTPServer.class);
		classesByQName.put(WebServiceProvider.QNAME, WebServiceProvider.class);
		classesByQName.put(ServiceDataProvider.QNAME, ServiceDataProvider.class);
		classesByQName.put(DeploymentConfiguration.QNAME, DeploymentConfiguration.class);
		classesByQName.put(DatabaseConfiguration.QNAME, DatabaseConfiguration.class);
		classesByQName.put(SMTPServerConfiguration.QNAME, SMTPServerConfiguration.class);
		classesByQName.put(DeploymentPlan.QNAME, DeploymentPlan.class);
		classesByQName.put(DeploymentTask.QNAME, DeploymentTask.class);
		// Container and item both map by name, matching IRunningProfiles returning IRunningProfile
		// elements.
		classesByQName.put(RunningProfiles.QNAME, RunningProfiles.class);
		classesByQName.put(RunningProfile.QNAME, RunningProfile.class);
		classesByQName.put(BPMResources.QNAME, BPMResources.class);
		classesByQName.put(BPMResource.QNAME, BPMResource.class);
		// SiteView and most elements ISiteView lists map by name; its operation units do not, and
		// are bound by ParentFilter(OperationUnits).
		classesByQName.put(SiteView.QNAME, SiteView.class);
		classesByQName.put(Area.QNAME, Area.class);
		classesByQName.put(OperationGroup.QNAME, OperationGroup.class);
		// The OperationUnits and ContentUnits containers have a name mapping while their children
		// do not; those children are what the filters are keyed on.
		classesByQName.put(OperationUnits.QNAME, OperationUnits.class);
		classesByQName.put(ContentUnits.QNAME, ContentUnits.class);
		classesByQName.put(Page.QNAME, Page.class);
		classesByQName.put(MasterPage.QNAME, MasterPage.class);
		classesByQName.put(Alternative.QNAME, Alternative.class);
		classesByQName.put(LinkSequence.QNAME, LinkSequence.class);
		classesByQName.put(CustomLinkPropagations.QNAME, CustomLinkPropagations.class);
		// Module views, their packages and their modules map by name; IWebModel and IWebProject
		// both list module views.
		classesByQName.put(ModuleView.QNAME, ModuleView.class);
		classesByQName.put(ModulePackage.QNAME, ModulePackage.class);
		classesByQName.put(ContentModule.QNAME, ContentModule.class);
		classesByQName.put(OperationModule.QNAME, OperationModule.class);
		classesByQName.put(HybridModule.QNAME, HybridModule.class);
		// ServiceView, Port and Job map by name, matching the two lists IServiceView exposes.
		classesByQName.put(ServiceView.QNAME, ServiceView.class);
		classesByQName.put(Port.QNAME, Port.class);
		classesByQName.put(Job.QNAME, Job.class);
		classesByQName.put(Trigger.QNAME, Trigger.class);
		classesByQName.put(LinkedResource.QNAME, LinkedResource.class);
		// VRules itself is mapped here; its children become VRule and their descendants SubVRule
		// through the filters, wherever the VRules element sits.
		classesByQName.put(VRules.QNAME, VRules.class);
		// A link placed inside a unit also passes AncestorFilter(ContentUnits) or
		// AncestorFilter(OperationUnits), so it relies on these name mappings taking precedence
		// over the filters to stay a Link, OKLink or KOLink.
		classesByQName.put(Link.QNAME, Link.class);
		classesByQName.put(OKLink.QNAME, OKLink.class);
		classesByQName.put(KOLink.QNAME, KOLink.class);
		classesByQName.put(LinkParameter.QNAME, LinkParameter.class);
		// Layout grid, row, cell and sub page; IRow and ISubPage, for instance, declare layout:Row
		// and layout:SubPage.
		classesByQName.put(Grid.QNAME, Grid.class);
		classesByQName.put(Row.QNAME, Row.class);
		classesByQName.put(Cell.QNAME, Cell.class);
		classesByQName.put(CustomLocation.QNAME, CustomLocation.class);
		classesByQName.put(SubPage.QNAME, SubPage.class);
		classesByQName.put(UnitConfiguration.QNAME, UnitConfiguration.class);
		classesByQName.put(LayoutUnit.QNAME, LayoutUnit.class);
		classesByQName.put(LayoutAttribute.QNAME, LayoutAttribute.class);
		classesByQName.put(LayoutField.QNAME, LayoutField.class);
		classesByQName.put(LayoutLink.QNAME, LayoutLink.class);
		classesByQName.put(LayoutParameter.QNAME, LayoutParameter.class);
		// The conditional layout, visibility and disable elements each have a name mapping here
		// and a qualified name and class for their public type below.
		classesByQName.put(ConditionalAttributeLayout.QNAME, ConditionalAttributeLayout.class);
		classesByQName.put(ConditionalFieldLayout.QNAME, ConditionalFieldLayout.class);
		classesByQName.put(ConditionalLinkLayout.QNAME, ConditionalLinkLayout.class);
		classesByQName.put(ConditionalGridVisibility.QNAME, ConditionalGridVisibility.class);
		classesByQName.put(ConditionalCellVisibility.QNAME, ConditionalCellVisibility.class);
		classesByQName.put(ConditionalUnitVisibility.QNAME, ConditionalUnitVisibility.class);
		classesByQName.put(ConditionalAttributeVisibility.QNAME, ConditionalAttributeVisibility.class);
		classesByQName.put(ConditionalFieldVisibility.QNAME, ConditionalFieldVisibility.class);
		classesByQName.put(ConditionalFieldDisable.QNAME, ConditionalFieldDisable.class);
		classesByQName.put(ConditionalLinkVisibility.QNAME, ConditionalLinkVisibility.class);
		classesByQName.put(ConditionalLinkDisable.QNAME, ConditionalLinkDisable.class);

		// WebProject is the only root. The leaf-root map stays empty.
		Map<QName, Class<? extends IMFRootElement>> rootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();
		rootClassesByQName.put(WebProject.QNAME, WebProject.class);

		Map<QName, Class<? extends IMFRootElement>> leafRootClassesByQName = new HashMap<QName, Class<? extends IMFRootElement>>();

		// IWebProject is the one public root type, and also the first argument of MFFactory below.
		List<Class<? extends IMFRootElement>> rootPublicTypes = new ArrayList<Class<? extends IMFRootElement>>();
		rootPublicTypes.add(IWebProject.class);

		// Tried in insertion order, only for elements whose name maps to no class.
		Map<IMFFactoryFilter, Class<? extends MFElement>> classesByFilters = new LinkedHashMap<IMFFactoryFilter, Class<? extends MFElement>>();
		// An element whose parent is ContentUnits becomes a ContentUnit whatever its own name; the
		// next line does the same for OperationUnits.
		classesByFilters.put(new ParentFilter("ContentUnits"), ContentUnit.class);
		classesByFilters.put(new ParentFilter("OperationUnits"), OperationUnit.class);
		// Direct children of a VRules element become VRule. In insertion order this comes before
		// AncestorFilter(ContentUnits), which would also accept the rule in
		// ContentUnits/unit/VRules/rule, since its walk starts at the grandparent and never meets
		// the VRules parent.
		classesByFilters.put(new ParentFilter("VRules"), VRule.class);
		// Elements two or more levels below VRules become SubVRule, such as the children of a
		// rule; placed before the unit filters, it claims everything inside a rule even when the
		// rule sits in a unit.
		classesByFilters.put(new AncestorFilter("VRules"), SubVRule.class);
		// Elements two or more levels below ContentUnits become SubUnit, such as the children of a
		// content unit, unless a VRules element lies between them and ContentUnits.
		classesByFilters.put(new AncestorFilter("ContentUnits"), SubUnit.class);
		// The same rule for operation units; both kinds of unit share the sub-unit class.
		classesByFilters.put(new AncestorFilter("OperationUnits"), SubUnit.class);

		// Public type to element name. IContentUnit, IOperationUnit, ISubUnit, IVRule and
		// ISubVRule have no entry, since this model fixes no element name for them.
		Map<Class<? extends IMFElement>, QName> qNamesByInterfaces = new HashMap<Class<? extends IMFElement>, QName>();
		// Entries parallel classesByQName one for one; an element type added there needs its
		// interface here and in classesByInterfaces.
		qNamesByInterfaces.put(IWebProject.class, WebProject.QNAME);
		qNamesByInterfaces.put(IWebModel.class, WebModel.QNAME);
		qNamesByInterfaces.put(IComment.class, Comment.QNAME);
		qNamesByInterfaces.put(IProperty.class, Property.QNAME);
		qNamesByInterfaces.put(ILocale.class, Locale.QNAME);
		qNamesByInterfaces.put(IBundleKey.class, BundleKey.QNAME);
		qNamesByInterfaces.put(IContextParameter.class, ContextParameter.QNAME);
		qNamesByInterfaces.put(IConditionExpression.class, ConditionExpression.QNAME);
		qNamesByInterfaces.put(ITextValue.class, TextValue.QNAME);
		qNamesByInterfaces.put(IPatternConfiguration.class, PatternConfiguration.QNAME);
		qNamesByInterfaces.put(IVariable.class, Variable.QNAME);
		qNamesByInterfaces.put(IDataModel.class, DataModel.QNAME);
		qNamesByInterfaces.put(IPackage.class, Package.QNAME);
		qNamesByInterfaces.put(ISubType.class, SubType.QNAME);
		qNamesByInterfaces.put(IEntity.class, Entity.QNAME);
		qNamesByInterfaces.put(IAttribute.class, Attribute.QNAME);
		qNamesByInterfaces.put(IGeneralization.class, Generalization.QNAME);
		qNamesByInterfaces.put(IRelationship.class, Relationship.QNAME);
		qNamesByInterfaces.put(IRelationshipRole1.class, RelationshipRole1.QNAME);
		qNamesByInterfaces.put(IRelationshipRole2.class, RelationshipRole2.QNAME);
		qNamesByInterfaces.put(IJoinColumn.class, JoinColumn.QNAME);
		qNamesByInterfaces.put(IDatabase.class, Database.QNAME);
		qNamesByInterfaces.put(IDBError.class, DBError.QNAME);
		qNamesByInterfaces.put(IDBMetaData.class, DBMetaData.QNAME);
		qNamesByInterfaces.put(ISchema.class, Schema.QNAME);
		qNamesByInterfaces.put(ITable.class, Table.QNAME);
		qNamesByInterfaces.put(IColumn.class, Column.QNAME);
		qNamesByInterfaces.put(IIndex.class, Index.QNAME);
		qNamesByInterfaces.put(IForeignKey.class, ForeignKey.QNAME);
		qNamesByInterfaces.put(IStoredProcedure.class, StoredProcedure.QNAME);
		qNamesByInterfaces.put(ISequence.class, Sequence.QNAME);
		qNamesByInterfaces.put(IServiceDataProviders.class, ServiceDataProviders.QNAME);
		qNamesByInterfaces.put(ISMTPServer.class, SMTPServer.QNAME);
		qNamesByInterfaces.put(IWebServiceProvider.class, WebServiceProvider.QNAME);
		qNamesByInterfaces.put(IServiceDataProvider.class, ServiceDataProvider.QNAME);
		qNamesByInterfaces.put(IDeploymentConfiguration.class, DeploymentConfiguration.QNAME);
		qNamesByInterfaces.put(IDatabaseConfiguration.class, DatabaseConfiguration.QNAME);
		qNamesByInterfaces.put(ISMTPServerConfiguration.class, SMTPServerConfiguration.QNAME);
		qNamesByInterfaces.put(IDeploymentPlan.class, DeploymentPlan.QNAME);
		qNamesByInterfaces.put(IDeploymentTask.class, DeploymentTask.QNAME);
		qNamesByInterfaces.put(IRunningProfiles.class, RunningProfiles.QNAME);
		qNamesByInterfaces.put(IRunningProfile.class, RunningProfile.QNAME);
		qNamesByInterfaces.put(IBPMResources.class, BPMResources.QNAME);
		qNamesByInterfaces.put(IBPMResource.class, BPMResource.QNAME);
		qNamesByInterfaces.put(ISiteView.class, SiteView.QNAME);
		qNamesByInterfaces.put(IArea.class, Area.QNAME);
		qNamesByInterfaces.put(IOperationGroup.class, OperationGroup.QNAME);
		qNamesByInterfaces.put(IOperationUnits.class, OperationUnits.QNAME);
		qNamesByInterfaces.put(IContentUnits.class, ContentUnits.QNAME);
		qNamesByInterfaces.put(IPage.class, Page.QNAME);
		qNamesByInterfaces.put(IMasterPage.class, MasterPage.QNAME);
		qNamesByInterfaces.put(IAlternative.class, Alternative.QNAME);
		qNamesByInterfaces.put(ILinkSequence.class, LinkSequence.QNAME);
		qNamesByInterfaces.put(ICustomLinkPropagations.class, CustomLinkPropagations.QNAME);
		qNamesByInterfaces.put(IModuleView.class, ModuleView.QNAME);
		qNamesByInterfaces.put(IModulePackage.class, ModulePackage.QNAME);
		qNamesByInterfaces.put(IContentModule.class, ContentModule.QNAME);
		qNamesByInterfaces.put(IOperationModule.class, OperationModule.QNAME);
		qNamesByInterfaces.put(IHybridModule.class, HybridModule.QNAME);
		qNamesByInterfaces.put(IServiceView.class, ServiceView.QNAME);
		qNamesByInterfaces.put(IPort.class, Port.QNAME);
		qNamesByInterfaces.put(IJob.class, Job.QNAME);
		qNamesByInterfaces.put(ITrigger.class, Trigger.QNAME);
		qNamesByInterfaces.put(ILinkedResource.class, LinkedResource.QNAME);
		// IVRules has an element name; IVRule and ISubVRule, bound by filters, do not.
		qNamesByInterfaces.put(IVRules.class, VRules.QNAME);
		qNamesByInterfaces.put(ILink.class, Link.QNAME);
		qNamesByInterfaces.put(IOKLink.class, OKLink.QNAME);
		qNamesByInterfaces.put(IKOLink.class, KOLink.QNAME);
		qNamesByInterfaces.put(ILinkParameter.class, LinkParameter.QNAME);
		qNamesByInterfaces.put(IGrid.class, Grid.QNAME);
		qNamesByInterfaces.put(IRow.class, Row.QNAME);
		qNamesByInterfaces.put(ICell.class, Cell.QNAME);
		qNamesByInterfaces.put(ICustomLocation.class, CustomLocation.QNAME);
		qNamesByInterfaces.put(ISubPage.class, SubPage.QNAME);
		qNamesByInterfaces.put(IUnitConfiguration.class, UnitConfiguration.QNAME);
		qNamesByInterfaces.put(ILayoutUnit.class, LayoutUnit.QNAME);
		qNamesByInterfaces.put(ILayoutAttribute.class, LayoutAttribute.QNAME);
		qNamesByInterfaces.put(ILayoutField.class, LayoutField.QNAME);
		qNamesByInterfaces.put(ILayoutLink.class, LayoutLink.QNAME);
		qNamesByInterfaces.put(ILayoutParameter.class, LayoutParameter.QNAME);
		qNamesByInterfaces.put(IConditionalAttributeLayout.class, ConditionalAttributeLayout.QNAME);
		qNamesByInterfaces.put(IConditionalFieldLayout.class, ConditionalFieldLayout.QNAME);
		qNamesByInterfaces.put(IConditionalLinkLayout.class, ConditionalLinkLayout.QNAME);
		qNamesByInterfaces.put(IConditionalGridVisibility.class, ConditionalGridVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalCellVisibility.class, ConditionalCellVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalUnitVisibility.class, ConditionalUnitVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalAttributeVisibility.class, ConditionalAttributeVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalFieldVisibility.class, ConditionalFieldVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalFieldDisable.class, ConditionalFieldDisable.QNAME);
		qNamesByInterfaces.put(IConditionalLinkVisibility.class, ConditionalLinkVisibility.QNAME);
		qNamesByInterfaces.put(IConditionalLinkDisable.class, ConditionalLinkDisable.QNAME);

		// Public type to implementation class, the widest map: the only one listing the
		// filter-bound types, and its key set drives the clipboard loop below, so every type here
		// gets a handler.
		Map<Class<? extends IMFElement>, Class<? extends MFElement>> classesByInterfaces = new HashMap<Class<? extends IMFElement>, Class<? extends MFElement>>();
		// Same order as the name map, with the five filter-bound types added near ITrigger and
		// IVRules.
		classesByInterfaces.put(IWebProject.class, WebProject.class);
		classesByInterfaces.put(IWebModel.class, WebModel.class);
		classesByInterfaces.put(IComment.class, Comment.class);
		classesByInterfaces.put(IProperty.class, Property.class);
		classesByInterfaces.put(ILocale.class, Locale.class);
		classesByInterfaces.put(IBundleKey.class, BundleKey.class);
		classesByInterfaces.put(IContextParameter.class, ContextParameter.class);
		classesByInterfaces.put(IConditionExpression.class, ConditionExpression.class);
		classesByInterfaces.put(ITextValue.class, TextValue.class);
		classesByInterfaces.put(IPatternConfiguration.class, PatternConfiguration.class);
		classesByInterfaces.put(IVariable.class, Variable.class);
		classesByInterfaces.put(IDataModel.class, DataModel.class);
		classesByInterfaces.put(IPackage.class, Package.class);
		classesByInterfaces.put(ISubType.class, SubType.class);
		classesByInterfaces.put(IEntity.class, Entity.class);
		classesByInterfaces.put(IAttribute.class, Attribute.class);
		classesByInterfaces.put(IGeneralization.class, Generalization.class);
		classesByInterfaces.put(IRelationship.class, Relationship.class);
		classesByInterfaces.put(IRelationshipRole1.class, RelationshipRole1.class);
		classesByInterfaces.put(IRelationshipRole2.class, RelationshipRole2.class);
		classesByInterfaces.put(IJoinColumn.class, JoinColumn.class);
		classesByInterfaces.put(IDatabase.class, Database.class);
		classesByInterfaces.put(IDBError.class, DBError.class);
		classesByInterfaces.put(IDBMetaData.class, DBMetaData.class);
		classesByInterfaces.put(ISchema.class, Schema.class);
		classesByInterfaces.put(ITable.class, Table.class);
		classesByInterfaces.put(IColumn.class, Column.class);
		classesByInterfaces.put(IIndex.class, Index.class);
		classesByInterfaces.put(IForeignKey.class, ForeignKey.class);
		classesByInterfaces.put(IStoredProcedure.class, StoredProcedure.class);
		classesByInterfaces.put(ISequence.class, Sequence.class);
		classesByInterfaces.put(IServiceDataProviders.class, ServiceDataProviders.class);
		classesByInterfaces.put(ISMTPServer.class, SMTPServer.class);
		classesByInterfaces.put(IWebServiceProvider.class, WebServiceProvider.class);
		classesByInterfaces.put(IServiceDataProvider.class, ServiceDataProvider.class);
		classesByInterfaces.put(IDeploymentConfiguration.class, DeploymentConfiguration.class);
		classesByInterfaces.put(IDatabaseConfiguration.class, DatabaseConfiguration.class);
		classesByInterfaces.put(ISMTPServerConfiguration.class, SMTPServerConfiguration.class);
		classesByInterfaces.put(IDeploymentPlan.class, DeploymentPlan.class);
		classesByInterfaces.put(IDeploymentTask.class, DeploymentTask.class);
		classesByInterfaces.put(IRunningProfiles.class, RunningProfiles.class);
		classesByInterfaces.put(IRunningProfile.class, RunningProfile.class);
		classesByInterfaces.put(IBPMResources.class, BPMResources.class);
		classesByInterfaces.put(IBPMResource.class, BPMResource.class);
		classesByInterfaces.put(ISiteView.class, SiteView.class);
		classesByInterfaces.put(IArea.class, Area.class);
		classesByInterfaces.put(IOperationGroup.class, OperationGroup.class);
		classesByInterfaces.put(IOperationUnits.class, OperationUnits.class);
		classesByInterfaces.put(IContentUnits.class, ContentUnits.class);
		classesByInterfaces.put(IPage.class, Page.class);
		classesByInterfaces.put(IMasterPage.class, MasterPage.class);
		classesByInterfaces.put(IAlternative.class, Alternative.class);
		classesByInterfaces.put(ILinkSequence.class, LinkSequence.class);
		classesByInterfaces.put(ICustomLinkPropagations.class, CustomLinkPropagations.class);
		classesByInterfaces.put(IModuleView.class, ModuleView.class);
		classesByInterfaces.put(IModulePackage.class, ModulePackage.class);
		classesByInterfaces.put(IContentModule.class, ContentModule.class);
		classesByInterfaces.put(IOperationModule.class, OperationModule.class);
		classesByInterfaces.put(IHybridModule.class, HybridModule.class);
		classesByInterfaces.put(IServiceView.class, ServiceView.class);
		classesByInterfaces.put(IPort.class, Port.class);
		classesByInterfaces.put(IJob.class, Job.class);
		classesByInterfaces.put(ITrigger.class, Trigger.class);
		// IContentUnit, IOperationUnit and ISubUnit appear only in this map, bound to the classes
		// the unit filters give.
		classesByInterfaces.put(IContentUnit.class, ContentUnit.class);
		classesByInterfaces.put(IOperationUnit.class, OperationUnit.class);
		classesByInterfaces.put(ISubUnit.class, SubUnit.class);
		classesByInterfaces.put(ILinkedResource.class, LinkedResource.class);
		classesByInterfaces.put(IVRules.class, VRules.class);
		// These must name the same classes the VRules filters map to, VRule and SubVRule.
		classesByInterfaces.put(IVRule.class, VRule.class);
		classesByInterfaces.put(ISubVRule.class, SubVRule.class);
		classesByInterfaces.put(ILink.class, Link.class);
		classesByInterfaces.put(IOKLink.class, OKLink.class);
		classesByInterfaces.put(IKOLink.class, KOLink.class);
		classesByInterfaces.put(ILinkParameter.class, LinkParameter.class);
		classesByInterfaces.put(IGrid.class, Grid.class);
		classesByInterfaces.put(IRow.class, Row.class);
		classesByInterfaces.put(ICell.class, Cell.class);
		classesByInterfaces.put(ICustomLocation.class, CustomLocation.class);
		classesByInterfaces.put(ISubPage.class, SubPage.class);
		classesByInterfaces.put(IUnitConfiguration.class, UnitConfiguration.class);
		classesByInterfaces.put(ILayoutUnit.class, LayoutUnit.class);
		classesByInterfaces.put(ILayoutAttribute.class, LayoutAttribute.class);
		classesByInterfaces.put(ILayoutField.class, LayoutField.class);
		classesByInterfaces.put(ILayoutLink.class, LayoutLink.class);
		classesByInterfaces.put(ILayoutParameter.class, LayoutParameter.class);
		classesByInterfaces.put(IConditionalAttributeLayout.class, ConditionalAttributeLayout.class);
		classesByInterfaces.put(IConditionalFieldLayout.class, ConditionalFieldLayout.class);
		classesByInterfaces.put(IConditionalLinkLayout.class, ConditionalLinkLayout.class);
		classesByInterfaces.put(IConditionalGridVisibility.class, ConditionalGridVisibility.class);
		classesByInterfaces.put(IConditionalCellVisibility.class, ConditionalCellVisibility.class);
		classesByInterfaces.put(IConditionalUnitVisibility.class, ConditionalUnitVisibility.class);
		classesByInterfaces.put(IConditionalAttributeVisibility.class, ConditionalAttributeVisibility.class);
		classesByInterfaces.put(IConditionalFieldVisibility.class, ConditionalFieldVisibility.class);
		classesByInterfaces.put(IConditionalFieldDisable.class, ConditionalFieldDisable.class);
		classesByInterfaces.put(IConditionalLinkVisibility.class, ConditionalLinkVisibility.class);
		classesByInterfaces.put(IConditionalLinkDisable.class, ConditionalLinkDisable.class);

		// Arguments in order: the root public type, the name map, the root and leaf-root maps, the
		// public root types, the type-to-class and type-to-name maps, the ordered filters, no
		// custom constructors, the package of every implementation class, and the model id.
		MFFactory modelFactory = new MFFactory(IWebProject.class, classesByQName, rootClassesByQName,
				leafRootClassesByQName, rootPublicTypes, classesByInterfaces, qNamesByInterfaces,
				classesByFilters, Collections.<IMFCustomConstructor> emptyList(),
				"com.cyderex.ide.internal.model", modelId);
		MFRegistry.registerModelFactory(modelId, modelFactory);

		// jaxen's default function context, to which the model's functions are added with no
		// namespace, so this model's XPath calls them unprefixed: id(...), key(...) and
		// get-by-qname(...).
		XPathFunctionContext funcCtx = new XPathFunctionContext();
		// Registered under the same name as the core XPath id function, which it replaces in this
		// context.
		funcCtx.registerFunction(null, "id", new MFElement.IdFunction());
		// Reads the keys registered below by their names.
		funcCtx.registerFunction(null, "key", new MFElement.KeyFunction());
		funcCtx.registerFunction(null, "get-by-qname", new MFElement.GetByQNameFunction());
		MFRegistry.registerFunctionContext(modelId, funcCtx);

		// The keys the web code looks up, each by the attribute that names the id: the links that go
		// to a unit, the module instance units of a module, the jump units of a parameter collector,
		// the links of a collector's code, the layout elements of a unit or field, the link parameters
		// fed by a parameter, the relationships and generalizations of an entity. The web project
		// reads them from MFRegistry when it is constructed, so init must run before any web project
		// is created.
		List<XPathKey> keys = new ArrayList<XPathKey>();
		// Indexes Link elements by their to attribute: with links to cau3 and to cau4, the lookup
		// incomingLinks with cau3 gives only the first.
		keys.add(new XPathKey("incomingLinks", "Link", "@to"));
		// OK and KO links get their own incoming keys by to, beside incomingLinks.
		keys.add(new XPathKey("incomingOKLinks", "OKLink", "@to"));
		keys.add(new XPathKey("incomingKOLinks", "KOLink", "@to"));
		// A union pattern: plain, OK and KO links share one index by codeRef, so one lookup
		// returns all three kinds.
		keys.add(new XPathKey("linksCodeRef", "Link|OKLink|KOLink", "@codeRef"));
		// Matched by element name only; ModuleInstanceUnit and JumpUnit have no class mapping
		// above.
		keys.add(new XPathKey("moduleIdRef", "ModuleInstanceUnit", "@moduleId"));
		// Jump units are indexed by the collector unit they name, so a parameter collector's id
		// gives its jump units.
		keys.add(new XPathKey("parameterCollectorUnitRef", "JumpUnit", "@collectorUnit"));
		// Indexes link parameters by the link parameter they take their value from, so the
		// parameters fed by one parameter are found by its id.
		keys.add(new XPathKey("linkParametersBySourceLinkParameter", "LinkParameter", "@sourceLinkParameter"));
		// The five layout keys use layout-prefixed patterns that rely on the layout prefix bound
		// at the start of init; layoutUnits and the three ByUnitId keys all index by unitId.
		keys.add(new XPathKey("layoutUnits", "layout:Unit", "@unitId"));
		// The same layout:Field elements are indexed by field here and by unitId two lines below.
		keys.add(new XPathKey("layoutFields", "layout:Field", "@field"));
		keys.add(new XPathKey("layoutLinksByUnitId", "layout:Link", "@unitId"));
		keys.add(new XPathKey("layoutFieldsByUnitId", "layout:Field", "@unitId"));
		keys.add(new XPathKey("layoutAttributesByUnitId", "layout:Attribute", "@unitId"));
		// A relationship is found from its target entity here and from its source entity on the
		// next line, so both directions of an entity take two lookups.
		keys.add(new XPathKey("incomingRelationships", "Relationship", "@targetEntity"));
		keys.add(new XPathKey("outgoingRelationships", "Relationship", "@sourceEntity"));
		// Generalizations are indexed by superEntity only: an entity's id gives the
		// generalizations naming it as super entity.
		keys.add(new XPathKey("incomingGeneralizations", "Generalization", "@superEntity"));
		MFRegistry.registerKeySet(modelId, new XPathKeySet(keys));

		// One handler per type: copy and paste go through the handler of each element's type.
		Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers = new HashMap<Class<? extends IMFElement>, IMFClipboardHandler>();
		// First pass: a generic handler for every public type in classesByInterfaces, the
		// filter-bound ones included. Each handler receives the map itself while it is still being
		// filled.
		for (Class<? extends IMFElement> publicType : classesByInterfaces.keySet()) {
			// create is given the public type, so the generic handler is told which type it
			// serves.
			clipboardHandlers.put(publicType, WebMLElementClipboardHandler.create(clipboardHandlers, publicType));
		}
		// Second pass: these puts replace the generic handlers of the same types; moved before the
		// loop, they would be overwritten by the generic ones.
		clipboardHandlers.put(IWebProject.class, new WebProjectClipboardHandler(clipboardHandlers));
		clipboardHandlers.put(IEntity.class, new EntityClipboardHandler(clipboardHandlers));
		clipboardHandlers.put(IAttribute.class, new AttributeClipboardHandler(clipboardHandlers));
		clipboardHandlers.put(IRelationship.class, new RelationshipClipboardHandler(clipboardHandlers));
		// One handler class serves both roles, told which role type it handles.
		clipboardHandlers.put(IRelationshipRole1.class, new RelationshipRoleClipboardHandler(clipboardHandlers, IRelationshipRole1.class));
		clipboardHandlers.put(IRelationshipRole2.class, new RelationshipRoleClipboardHandler(clipboardHandlers, IRelationshipRole2.class));
		clipboardHandlers.put(IContextParameter.class, new ContextParameterClipboardHandler(clipboardHandlers));
		clipboardHandlers.put(IDatabase.class, new DatabaseClipboardHandler(clipboardHandlers));
		clipboardHandlers.put(ISMTPServer.class, new SMTPServerClipboardHandler(clipboardHandlers));
		clipboardHandlers.put(IDeploymentPlan.class, new DeploymentPlanClipboardHandler(clipboardHandlers));
		clipboardHandlers.put(IPackage.class, new PackageClipboardHandler(clipboardHandlers));
		// ISubUnit gets its own handler; the other filter-bound types keep the generic one.
		clipboardHandlers.put(ISubUnit.class, new SubUnitClipboardHandler(clipboardHandlers));
		// The map registered is the one the handlers received, now complete.
		MFRegistry.registerClipboardHandlers(modelId, clipboardHandlers);

		// Registered last; the converter's protected constructor is reachable because both classes
		// share a package.
		MFRegistry.registerModelConverter(modelId, new WebMLModelConverter());
	}

	/**
	 * Accepts the elements whose parent has the given name.
	 */
	private static final class ParentFilter implements IMFFactoryFilter {
		/**
		 * Compared with the parent's qualified name, prefix included, so ContentUnits matches only
		 * an unprefixed element of that name.
		 */
		private final String parentName;

		ParentFilter(String parentName) {
			this.parentName = parentName;
		}

		/**
		 * The root has no parent and is rejected. Example: in ContentUnits/X, X is accepted by
		 * ParentFilter(ContentUnits) while ContentUnits itself is not.
		 */
		public boolean accept(Element e) {
			Element parent = e.getParent();
			return parent != null && parentName.equals(parent.getQualifiedName());
		}
	}

	/**
	 * Accepts the elements below a grand-child of an element with the given name (the children
	 * of a unit or of a validation rule, at any depth).
	 */
	private static final class AncestorFilter implements IMFFactoryFilter {
		/**
		 * Name of the ancestor that must appear at least two levels up; the VRules exclusion in
		 * accept is fixed, not set by this field.
		 */
		private final String ancestorName;

		AncestorFilter(String ancestorName) {
			this.ancestorName = ancestorName;
		}

		public boolean accept(Element e) {
			Element parent = e.getParent();
			// Direct children are left to ParentFilter: an element whose parent has the name is
			// rejected here.
			if (parent == null || ancestorName.equals(parent.getQualifiedName())) {
				return false;
			}
			// The walk starts at the grandparent, so the parent itself is never tested against
			// VRules or the ancestor name.
			for (Element a = parent.getParent(); a != null; a = a.getParent()) {
				// For the unit filters, a VRules ancestor met before the unit container ends the
				// walk. Example: in ContentUnits/unit/VRules/rule/X, X meets VRules first and is
				// rejected by AncestorFilter(ContentUnits), leaving it to AncestorFilter(VRules).
				if ("VRules".equals(a.getQualifiedName()) && !"VRules".equals(ancestorName)) {
					return false;
				}
				// The first match wins: in ContentUnits/unit/field, the field's grandparent
				// ContentUnits gives true.
				if (ancestorName.equals(a.getQualifiedName())) {
					return true;
				}
			}
			// No named ancestor up to the root, as for any element outside ContentUnits,
			// OperationUnits and VRules.
			return false;
		}
	}
}
