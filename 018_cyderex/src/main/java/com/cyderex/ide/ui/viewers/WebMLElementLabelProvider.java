/*
 * Supplies display text and icons for WebML model elements and for team-label records, which carry
 * a raw dom4j element instead of a live model element. A static initializer fills lookup tables
 * keyed by public model interface: per-type custom providers, name-or-id types, fixed texts,
 * id-reference attribute lists and images. It then copies each entry onto every root public type
 * of the "webml" model factory through that type's interfaces. getText and getImage ask the type's
 * custom provider first and fall back to the tables. Static helpers turn space- and dot-separated
 * id-reference strings into readable text and resolve unit icons, including icons stored in the
 * workspace.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.graphics.MFResizableImages;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.NavigationHelper.Aggregate;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalAttributeVisibility;
import com.cyderex.ide.model.IConditionalCellVisibility;
import com.cyderex.ide.model.IConditionalFieldDisable;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalFieldVisibility;
import com.cyderex.ide.model.IConditionalGridVisibility;
import com.cyderex.ide.model.IConditionalLinkDisable;
import com.cyderex.ide.model.IConditionalLinkLayout;
import com.cyderex.ide.model.IConditionalLinkVisibility;
import com.cyderex.ide.model.IConditionalUnitVisibility;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPatternConfiguration;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IUnitConfiguration;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand;
import com.cyderex.ide.ui.viewers.TeamLabelManager.TeamLabel;
import com.cyderex.ide.ui.viewers.TeamLabelManager.TeamLabelInfo;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IKeyCondition;
import com.cyderex.ide.units.core.IRelationshipRoleCondition;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * All lookup state is static and filled once when the class initializes, so every instance,
 * including INSTANCE, shares the same tables; lookups match a model element's public type exactly
 * through map keys, never through instanceof.
 */
public class WebMLElementLabelProvider extends AbstractMFElementLabelProvider
  implements IWebMLElementLabelProvider {

  /**
   * Shared instance through which the static helpers and the nested providers reach instance
   * methods such as getText and the four-argument getIdRefsValueAsText.
   */
  public static final WebMLElementLabelProvider INSTANCE =
      new WebMLElementLabelProvider();

  /**
   * Maps a public type to the provider that may override its text and image; a provider method
   * returning null means "no opinion", and the caller then falls back to the other tables. Several
   * keys share the same provider class, and entries reach root public types only through the
   * copying loop in the static block.
   */
  private static final  Map<Class<? extends  IWebMLElement>, AbstractCustomLabelProvider>
      CUSTOM_PROVIDERS = new HashMap<Class<? extends IWebMLElement>, AbstractCustomLabelProvider>();
  /**
   * Fallback image per public type, used by getImage and getGenericImage when no custom provider
   * supplies one; it is always filled together with IMAGE_DESCRIPTORS so both maps hold the same
   * keys.
   */
  private static final Map<Class<? extends IWebMLElement>, Image> IMAGES =
      new HashMap<Class<? extends IWebMLElement>, Image>();

  /**
   * Descriptor counterpart of IMAGES, read only through getImageDescriptorByPublicType.
   */
  private static final Map<Class<? extends IWebMLElement>, ImageDescriptor> IMAGE_DESCRIPTORS =
      new HashMap<Class<? extends IWebMLElement>, ImageDescriptor>();

  /**
   * The model id tells the base class which model this provider serves; the constructor adds
   * nothing else, because all table setup lives in the static block.
   */
  public WebMLElementLabelProvider() {
    super(IWebMLElement.MODEL_ID);
  }

  private static final Set<Class<? extends IWebMLElement>> NAME_ID_TYPES =
      new HashSet<Class<? extends IWebMLElement>>();

  /**
   * Fixed label per type. For a type that is also in NAME_ID_TYPES, the name-or-id branch answers
   * first, so the fixed text mainly serves getGenericText and team labels that have no dom4j
   * element.
   */
  private static final Map<Class<? extends IWebMLElement>, String> STATIC_TEXTS =
      new HashMap<Class<? extends IWebMLElement>, String>();

  private static final Map<Class<? extends IWebMLElement>, String[]> IDREFS_TYPES =
      new HashMap<Class<? extends IWebMLElement>, String[]>();

  /**
   * After the static block every DeploymentTaskType constant has an image here, with a blank image
   * for constants not given one explicitly.
   */
  private static final Map<DeploymentTaskType, Image> DEPLOYMENT_TASK_IMAGES = 
      new HashMap<DeploymentTaskType, Image>();
  /**
   * Per-task-type text provider used by DeploymentTaskLabelProvider; the static block guarantees
   * an entry for every constant, and constants without a specific provider get an empty-text one.
   */
  private static final Map<DeploymentTaskType, LabelProvider> DEPLOYMENT_TASK_LABEL_PROVIDER =
      new HashMap<DeploymentTaskType, LabelProvider>();

  static {
    // A provider may override only the image, only the text, or both; whatever it leaves null is
    // taken from NAME_ID_TYPES, STATIC_TEXTS or IMAGES.
    CUSTOM_PROVIDERS.put(IAttribute.class, new AttributeLabelProvider());
    CUSTOM_PROVIDERS.put(IArea.class, new AreaLabelProvider());
    CUSTOM_PROVIDERS.put(IBundleKey.class, new BundleKeyProvider());
    CUSTOM_PROVIDERS.put(ICell.class, new CellLabelProvider());
    CUSTOM_PROVIDERS.put(IColumn.class, new ColumnLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalAttributeLayout.class,
        new ConditionalAttributeLayoutLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalFieldLayout.class,
        new ConditionalFieldLayoutLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalLinkLayout.class, new ConditionalLinkLayoutLabelProvider());
    // Every conditional visibility and disable type gets its own instance of the same stateless
    // provider, so they all render as "<element name> [<resolved condition>]".
    CUSTOM_PROVIDERS.put(IConditionalGridVisibility.class,
        new ConditionalVisibilityLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalCellVisibility.class,
        new ConditionalVisibilityLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalUnitVisibility.class,
        new ConditionalVisibilityLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalAttributeVisibility.class,
        new ConditionalVisibilityLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalFieldVisibility.class,
        new ConditionalVisibilityLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalFieldDisable.class,
        new ConditionalVisibilityLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalLinkVisibility.class,
        new ConditionalVisibilityLabelProvider());
    CUSTOM_PROVIDERS.put(IConditionalLinkDisable.class,
        new ConditionalVisibilityLabelProvider());
    // Content and operation units share one image logic based on the unit type; their text falls
    // through to NAME_ID_TYPES.
    CUSTOM_PROVIDERS.put(IContentUnit.class, new UnitLabelProvider());
    CUSTOM_PROVIDERS.put(ICustomLinkPropagations.class,
        new CustomLinkPropagationsProvider());
    CUSTOM_PROVIDERS.put(ICustomLocation.class, new CustomLocationLabelProvider());
    CUSTOM_PROVIDERS.put(IDatabase.class, new DatabaseLabelProvider());
    CUSTOM_PROVIDERS.put(IDeploymentTask.class, new DeploymentTaskLabelProvider());
    CUSTOM_PROVIDERS.put(IEntity.class, new EntityLabelProvider());
    CUSTOM_PROVIDERS.put(IIndex.class, new IndexLabelProvider());
    CUSTOM_PROVIDERS.put(IJoinColumn.class, new JoinColumnLabelProvider());
    CUSTOM_PROVIDERS.put(IGrid.class, new GridLabelProvider());
    CUSTOM_PROVIDERS.put(ILayoutAttribute.class, new LayoutAttributeElementLabelProvider());
    // The constructor argument names the attribute that holds the referenced id; the same name
    // also picks the base icon in LayoutElementLabelProvider.getWebMLElementImage, so it must be
    // one of "attribute", "field", "link" or "pageId" for an icon to be returned.
    CUSTOM_PROVIDERS.put(ILayoutField.class, new LayoutElementLabelProvider("field"));
    CUSTOM_PROVIDERS.put(ILayoutLink.class, new LayoutElementLabelProvider("link"));
    CUSTOM_PROVIDERS.put(ILayoutUnit.class, new LayoutUnitLabelProvider());
    CUSTOM_PROVIDERS.put(ILayoutParameter.class, new LayoutParameterProvider());
    CUSTOM_PROVIDERS.put(ILinkedResource.class, new LinkedResourcesProvider());
    CUSTOM_PROVIDERS.put(ILocale.class, new LocaleLabelProvider());
    CUSTOM_PROVIDERS.put(IOperationUnit.class, new UnitLabelProvider());
    CUSTOM_PROVIDERS.put(IPage.class, new PageLabelProvider());
    CUSTOM_PROVIDERS.put(IPatternConfiguration.class,
        new PatternConfigurationLabelProvider());
    CUSTOM_PROVIDERS.put(IRelationship.class, new RelationshipLabelProvider());
    CUSTOM_PROVIDERS.put(IRelationshipRole1.class, new RelationshipRoleLabelProvider());
    CUSTOM_PROVIDERS.put(IRelationshipRole2.class, new RelationshipRoleLabelProvider());
    CUSTOM_PROVIDERS.put(IServiceDataProvider.class, new ServiceDataProviderLabelProvider());
    CUSTOM_PROVIDERS.put(ISiteView.class, new SiteViewLabelProvider());
    // Sub-pages reuse the layout provider keyed on "pageId", so a sub-page is labeled by its
    // @label or by the page it references.
    CUSTOM_PROVIDERS.put(ISubPage.class, new LayoutElementLabelProvider("pageId"));
    CUSTOM_PROVIDERS.put(ISubUnit.class, new SubUnitLabelProvider());
    CUSTOM_PROVIDERS.put(ITable.class, new TableLabelProvider());
    CUSTOM_PROVIDERS.put(IStoredProcedure.class, new StoredProcedureLabelProvider());
    CUSTOM_PROVIDERS.put(IUnitConfiguration.class, new UnitConfigurationLabelProvider());
    CUSTOM_PROVIDERS.put(IContentModule.class, new GenericModuleLabelProvider());
    CUSTOM_PROVIDERS.put(IHybridModule.class, new GenericModuleLabelProvider());
    CUSTOM_PROVIDERS.put(IOperationModule.class, new GenericModuleLabelProvider());
    CUSTOM_PROVIDERS.put(IVRule.class, new VRuleElementLabelProvider());
    CUSTOM_PROVIDERS.put(ISubVRule.class, new VRuleElementLabelProvider());

    // Types listed here show @name or the id; for types that also have a custom provider, this
    // applies only when the provider returns null text.
    NAME_ID_TYPES.add(IAlternative.class);
    NAME_ID_TYPES.add(IArea.class);
    NAME_ID_TYPES.add(IPort.class);
    NAME_ID_TYPES.add(IAttribute.class);
    NAME_ID_TYPES.add(IConditionExpression.class);
    NAME_ID_TYPES.add(IContentModule.class);
    NAME_ID_TYPES.add(IContentUnit.class);
    NAME_ID_TYPES.add(IContextParameter.class);
    NAME_ID_TYPES.add(IDatabase.class);
    NAME_ID_TYPES.add(IDatabaseConfiguration.class);
    NAME_ID_TYPES.add(IDeploymentConfiguration.class);
    NAME_ID_TYPES.add(IDeploymentPlan.class);
    NAME_ID_TYPES.add(IPackage.class);
    NAME_ID_TYPES.add(IEntity.class);
    NAME_ID_TYPES.add(IJob.class);
    NAME_ID_TYPES.add(IHybridModule.class);
    NAME_ID_TYPES.add(IKOLink.class);
    NAME_ID_TYPES.add(ILayoutUnit.class);
    NAME_ID_TYPES.add(ILink.class);
    NAME_ID_TYPES.add(ILinkParameter.class);
    NAME_ID_TYPES.add(ILinkSequence.class);
    NAME_ID_TYPES.add(IOKLink.class);
    NAME_ID_TYPES.add(IOperationGroup.class);
    NAME_ID_TYPES.add(IOperationModule.class);
    NAME_ID_TYPES.add(IOperationUnit.class);
    NAME_ID_TYPES.add(IPage.class);
    NAME_ID_TYPES.add(IMasterPage.class);
    NAME_ID_TYPES.add(IModulePackage.class);
    NAME_ID_TYPES.add(IModuleView.class);
    NAME_ID_TYPES.add(IProperty.class);
    NAME_ID_TYPES.add(IRelationship.class);
    NAME_ID_TYPES.add(IRelationshipRole1.class);
    NAME_ID_TYPES.add(IRelationshipRole2.class);
    NAME_ID_TYPES.add(ISiteView.class);
    NAME_ID_TYPES.add(IServiceView.class);
    NAME_ID_TYPES.add(ISMTPServer.class);
    NAME_ID_TYPES.add(ISMTPServerConfiguration.class);
    NAME_ID_TYPES.add(ISubType.class);
    NAME_ID_TYPES.add(ISubUnit.class);
    NAME_ID_TYPES.add(ISubPage.class);
    NAME_ID_TYPES.add(ITrigger.class);
    NAME_ID_TYPES.add(IVariable.class);
    NAME_ID_TYPES.add(IVRule.class);
    NAME_ID_TYPES.add(ISubVRule.class);
    NAME_ID_TYPES.add(IWebServiceProvider.class);
    NAME_ID_TYPES.add(IBPMResource.class);
    NAME_ID_TYPES.add(IRunningProfile.class);

    // Order inside each array sets the order of ids in getIdRefsValue: a layout field with
    // field="f1" and unitId="u2" yields "f1 u2".
    IDREFS_TYPES.put(ILayoutAttribute.class, new String[]{"attribute", "unitId"});
    IDREFS_TYPES.put(ILayoutField.class, new String[]{"field", "unitId"});
    IDREFS_TYPES.put(ILayoutLink.class, new String[]{"link", "unitId"});
    IDREFS_TYPES.put(ILayoutUnit.class, new String[]{"unitId"});

    // Fixed captions for container and structural elements that carry no name of their own.
    STATIC_TEXTS.put(ICell.class, "Cell");
    STATIC_TEXTS.put(IComment.class, "Comment");
    STATIC_TEXTS.put(IContentUnits.class, "Content Units");
    STATIC_TEXTS.put(IDataModel.class, "Data Model");
    STATIC_TEXTS.put(IDBError.class, "Error");
    STATIC_TEXTS.put(IDBMetaData.class, "Metadata");
    STATIC_TEXTS.put(IGeneralization.class, "Generalization");
    STATIC_TEXTS.put(IGrid.class, "Grid");
    STATIC_TEXTS.put(ILink.class, "Link");
    STATIC_TEXTS.put(IKOLink.class, "KO-Link");
    STATIC_TEXTS.put(IOKLink.class, "OK-Link");
    STATIC_TEXTS.put(IOperationUnits.class, "Operation Units");
    STATIC_TEXTS.put(IRelationship.class, "Relationship");
    STATIC_TEXTS.put(IRelationshipRole1.class, "Relationship Role 1");
    STATIC_TEXTS.put(IRelationshipRole2.class, "Relationship Role 2");
    STATIC_TEXTS.put(IRow.class, "Row");
    STATIC_TEXTS.put(IServiceDataProviders.class, "Service/Data Providers");
    STATIC_TEXTS.put(ISMTPServer.class, "SMTP Server");
    STATIC_TEXTS.put(ISubPage.class, "Sub-Page");
    STATIC_TEXTS.put(IWebProject.class, "Project");
    STATIC_TEXTS.put(IWebModel.class, "Web Model");
    STATIC_TEXTS.put(IWebServiceProvider.class, "Web Service Provider");
    STATIC_TEXTS.put(IBPMResources.class, "BPM Resources");
    STATIC_TEXTS.put(IBPMResource.class, "BPM Resource");
    STATIC_TEXTS.put(IRunningProfiles.class, "Running Profiles");
    STATIC_TEXTS.put(IRunningProfile.class, "Running Profile");

    // registerImage fills IMAGES and IMAGE_DESCRIPTORS together from a WebMLImages key; entries
    // whose icons come from another source are put into both maps by hand, as the cell entry just
    // below shows.
    registerImage(IAlternative.class, WebMLImages.Key.ALTERNATIVE);
    registerImage(IArea.class, WebMLImages.Key.AREA);
    registerImage(IAttribute.class, WebMLImages.Key.ATTRIBUTE);
    registerImage(IBundleKey.class, WebMLImages.Key.BUNDLE_KEY);
    // Cell, custom location, grid and row icons come from StylesImages, which registerImage cannot
    // take, so both maps are filled directly.
    IMAGES.put(ICell.class, StylesImages.get(StylesImages.Key.CELL));
    IMAGE_DESCRIPTORS.put(ICell.class, StylesImages.getDescriptor(StylesImages.Key.CELL));
    registerImage(IColumn.class, WebMLImages.Key.COLUMN);
    registerImage(IComment.class, WebMLImages.Key.COMMENT);
    registerImage(IConditionExpression.class, WebMLImages.Key.CONDITION_EXPRESSION);
    registerImage(IConditionalAttributeLayout.class, WebMLImages.Key.CONDITIONAL);
    registerImage(IConditionalFieldLayout.class, WebMLImages.Key.CONDITIONAL);
    registerImage(IConditionalLinkLayout.class, WebMLImages.Key.CONDITIONAL);
    registerImage(IContentModule.class, WebMLImages.Key.CONTENT_MODULE);
    registerImage(IContentUnit.class, WebMLImages.Key.CONTENT_UNIT);
    registerImage(IContextParameter.class, WebMLImages.Key.CONTEXT_PARAMETER);
    registerImage(ICustomLinkPropagations.class, WebMLImages.Key.CUSTOM_LINK_PROPAGATIONS);
    IMAGES.put(ICustomLocation.class, StylesImages.get(StylesImages.Key.CUSTOM_LOCATION));
    IMAGE_DESCRIPTORS.put(ICustomLocation.class, StylesImages.getDescriptor(StylesImages.Key.CUSTOM_LOCATION));
    registerImage(IDBMetaData.class, WebMLImages.Key.DB_META_DATA);
    registerImage(IDatabase.class, WebMLImages.Key.DB);
    registerImage(IDatabaseConfiguration.class, WebMLImages.Key.DB_CONFIGURATION);
    registerImage(IDataModel.class, WebMLImages.Key.DATA_MODEL);
    // PlatformUI.getWorkbench() is called during class initialization, so this class can only be
    // loaded while the workbench is running.
    IMAGES.put(IDBError.class,
        PlatformUI.getWorkbench().getSharedImages().
        getImage("IMG_OBJS_ERROR_TSK"));
    IMAGE_DESCRIPTORS.put(IDBError.class,
        PlatformUI.getWorkbench().getSharedImages().
        getImageDescriptor("IMG_OBJS_ERROR_TSK"));
    registerImage(IDeploymentConfiguration.class, WebMLImages.Key.DEPLOYMENT_CONFIGURATION);
    registerImage(IDeploymentPlan.class, WebMLImages.Key.DEPLOYMENT_PLAN);
    registerImage(IEntity.class, WebMLImages.Key.ENTITY);
    registerImage(IPackage.class, WebMLImages.Key.PACKAGE);
    registerImage(IGeneralization.class, WebMLImages.Key.GENERALIZATION);
    IMAGES.put(IGrid.class, StylesImages.get(StylesImages.Key.GRID));
    IMAGE_DESCRIPTORS.put(IGrid.class, StylesImages.getDescriptor(StylesImages.Key.GRID));
    registerImage(IJob.class, WebMLImages.Key.JOB);
    registerImage(IJoinColumn.class, WebMLImages.Key.JOIN_COLUMN);
    registerImage(IHybridModule.class, WebMLImages.Key.HYBRID_MODULE);
    registerImage(IKOLink.class, WebMLImages.Key.KO_LINK);
    registerImage(ILayoutAttribute.class, WebMLImages.Key.LAYOUT_ATTRIBUTE);
    registerImage(ILayoutField.class, WebMLImages.Key.LAYOUT_FIELD);
    registerImage(ILayoutLink.class, WebMLImages.Key.LAYOUT_LINK);
    registerImage(ILayoutParameter.class, WebMLImages.Key.LAYOUT_PARAMETER);
    registerImage(ILink.class, WebMLImages.Key.LINK);
    registerImage(ILinkedResource.class, WebMLImages.Key.LINKED_RESOURCES);
    registerImage(ILinkParameter.class, WebMLImages.Key.LINK_PARAMETER);
    registerImage(ILinkSequence.class, WebMLImages.Key.LINK_SEQUENCE);
    registerImage(ILocale.class, WebMLImages.Key.I18N);
    registerImage(IMasterPage.class, WebMLImages.Key.MASTER_PAGE);
    registerImage(IModulePackage.class, WebMLImages.Key.MODULE_PACKAGE);
    registerImage(IModuleView.class, WebMLImages.Key.MODULE_VIEW);
    registerImage(IOKLink.class, WebMLImages.Key.OK_LINK);
    registerImage(IOperationGroup.class, WebMLImages.Key.OPERATION_GROUP);
    registerImage(IOperationModule.class, WebMLImages.Key.OPERATION_MODULE);
    registerImage(IOperationUnit.class, WebMLImages.Key.OPERATION_UNIT);
    registerImage(IPage.class, WebMLImages.Key.PAGE);
    registerImage(IPatternConfiguration.class, WebMLImages.Key.PATTERN_CONFIGURATION);
    registerImage(IPort.class, WebMLImages.Key.PORT);
    registerImage(IProperty.class, WebMLImages.Key.PROPERTY);
    registerImage(IRelationship.class, WebMLImages.Key.REL);
    // The general relationship-role type gets an image too, although only the two concrete role
    // types have a custom provider.
    registerImage(IRelationshipRole.class, WebMLImages.Key.REL);
    registerImage(IRelationshipRole1.class, WebMLImages.Key.REL);
    registerImage(IRelationshipRole2.class, WebMLImages.Key.REL);
    IMAGES.put(IRow.class, StylesImages.get(StylesImages.Key.ROW));
    IMAGE_DESCRIPTORS.put(IRow.class, StylesImages.getDescriptor(StylesImages.Key.ROW));
    registerImage(ISiteView.class, WebMLImages.Key.SITE_VIEW);
    registerImage(IServiceDataProvider.class,
        WebMLImages.Key.SERVICE_DATA_PROVIDER);
    registerImage(IServiceDataProviders.class,
        WebMLImages.Key.SERVICE_DATA_PROVIDERS);
    registerImage(IServiceView.class, WebMLImages.Key.SERVICE_VIEW);
    registerImage(ISMTPServer.class, WebMLImages.Key.SMTP_SERVER);
    registerImage(ISMTPServerConfiguration.class,
        WebMLImages.Key.SMTP_SERVER_CONFIGURATION);
    registerImage(ISubPage.class, WebMLImages.Key.LAYOUT_SUB_PAGE);
    registerImage(ISubType.class, WebMLImages.Key.SUB_TYPE);
    registerImage(ITable.class, WebMLImages.Key.TABLE);
    registerImage(IStoredProcedure.class, WebMLImages.Key.STORED_PROC);
    registerImage(IIndex.class, WebMLImages.Key.INDEX);
    registerImage(IUnitConfiguration.class, WebMLImages.Key.LAYOUT_UNIT_CONF);
    registerImage(IWebModel.class, WebMLImages.Key.WEB_MODEL);
    registerImage(IWebProject.class, WebMLImages.Key.PROJECT);
    registerImage(IWebServiceProvider.class,
        WebMLImages.Key.WEB_SERVICE_PROVIDER);
    registerImage(ITrigger.class, WebMLImages.Key.TRIGGER);
    registerImage(IVariable.class, WebMLImages.Key.VARIABLE);
    registerImage(IBPMResources.class, WebMLImages.Key.BPM_RESOURCES);
    registerImage(IBPMResource.class, WebMLImages.Key.BPM_RESOURCE);
    registerImage(IRunningProfiles.class, WebMLImages.Key.RUNNING_PROFILES);
    registerImage(IRunningProfile.class, WebMLImages.Key.RUNNING_PROFILE);
    // Validation-rule icons come from ValidationImage and are used when VRuleElementLabelProvider
    // is not consulted, for example by getGenericImage.
    IMAGES.put(IVRule.class, ValidationImage.VALIDATION_RULE.get());
    IMAGE_DESCRIPTORS.put(IVRule.class, ValidationImage.VALIDATION_RULE.getDescriptor());
    IMAGES.put(ISubVRule.class, ValidationImage.SUB_ELEMENT.get());
    IMAGE_DESCRIPTORS.put(ISubVRule.class, ValidationImage.SUB_ELEMENT.getDescriptor());

    // Runs after every table above is filled, so it sees all registrations; for each concrete root
    // public type it copies the entries of each directly implemented interface except
    // IMFRootElement. When two interfaces both have an entry, the one later in getInterfaces()
    // order wins. Entries added to the tables after this loop would not reach the root types.
    for (Class<? extends IMFRootElement> clazz:
        MFRegistry.getModelFactory("webml").getRootPublicTypes()) {
      // Unchecked cast: every root public type of the "webml" factory is treated as a WebML
      // element when used as a table key.
      Class<? extends IWebMLElement> webMLClazz = (Class<? extends IWebMLElement>)clazz;
      for (Class<?> interF: clazz.getInterfaces()) {
        if (interF != IMFRootElement.class) {
          Image img = IMAGES.get(interF);
          if (img != null) IMAGES.put(webMLClazz, img);
          ImageDescriptor imgDescr = IMAGE_DESCRIPTORS.get(interF);
          if (imgDescr != null) IMAGE_DESCRIPTORS.put(webMLClazz, imgDescr);
          String txt = STATIC_TEXTS.get(interF);
          if (txt != null) STATIC_TEXTS.put(webMLClazz, txt);
          String[] types = IDREFS_TYPES.get(interF);
          if (types != null) IDREFS_TYPES.put(webMLClazz, types);
          if (NAME_ID_TYPES.contains(interF)) NAME_ID_TYPES.add(webMLClazz);
          AbstractCustomLabelProvider provider = CUSTOM_PROVIDERS.get(interF);
          if (provider != null) CUSTOM_PROVIDERS.put(webMLClazz, provider);
        }
      }
    }
    
    // Deployment task types with no icon here get a blank one in the completion loop below.
    DEPLOYMENT_TASK_IMAGES.put(
        DeploymentTaskType.ANT, 
        WebMLImages.get(WebMLImages.Key.ANT));
    DEPLOYMENT_TASK_IMAGES.put(
        DeploymentTaskType.COPY_LOCAL_WEBAPP, 
        WebMLImages.get(WebMLImages.Key.COPY_LOCAL_WEBAPP));
    DEPLOYMENT_TASK_IMAGES.put(
        DeploymentTaskType.CLEAR_DEPLOYMENT_FOLDER, 
        WebMLImages.get(WebMLImages.Key.CLEAR_DEPLOYMENT_FOLDER));
    DEPLOYMENT_TASK_IMAGES.put(
        DeploymentTaskType.DELETE_HIBERNATE_JAVA_SOURCES, 
        WebMLImages.get(WebMLImages.Key.DELETE_HIBERNATE_JAVA_SOURCES));
    DEPLOYMENT_TASK_IMAGES.put(
        DeploymentTaskType.JAR_DESCRIPTOR_FOLDER, 
        WebMLImages.get(WebMLImages.Key.JAR_DESCRIPTOR_FOLDER));
    DEPLOYMENT_TASK_IMAGES.put(
        DeploymentTaskType.GENERATE_FULL_WEB_PROJECT, 
        WebMLImages.get(WebMLImages.Key.GENERATE_ALL));
    DEPLOYMENT_TASK_IMAGES.put(
        DeploymentTaskType.WAR, 
        WebMLImages.get(WebMLImages.Key.WAR));
    
    // The full-project task shows its main attribute resolved as id references, that is, as
    // element labels rather than raw ids.
    DEPLOYMENT_TASK_LABEL_PROVIDER.put(
        DeploymentTaskType.GENERATE_FULL_WEB_PROJECT,
        new LabelProvider() {
      public String getText(Object element) {
        IDeploymentTask deploymentTask = (IDeploymentTask)element;
        return getIdRefsAttributeAsStaticText(
            deploymentTask,
            DeploymentTaskType.GENERATE_FULL_WEB_PROJECT.mainAttrName);
      }
    });

    // The WAR task shows its main attribute value as it stands, with no id resolution.
    DEPLOYMENT_TASK_LABEL_PROVIDER.put(
        DeploymentTaskType.WAR,
        new LabelProvider() {
      public String getText(Object element) {
        IDeploymentTask deploymentTask = (IDeploymentTask)element;
        return deploymentTask.valueOf(
            '@' + DeploymentTaskType.WAR.mainAttrName);
      }
    });

    // Completes both deployment maps so that a lookup by any real DeploymentTaskType never returns
    // null; a lookup with a null type still returns null, because no null key is ever stored.
    for (DeploymentTaskType type: DeploymentTaskType.values()) {
      LabelProvider labelProvider = DEPLOYMENT_TASK_LABEL_PROVIDER.get(type);
      if (labelProvider == null) {
        DEPLOYMENT_TASK_LABEL_PROVIDER.put(type, new LabelProvider() {
          public String getText(Object element) {
            return "";
          }
        });
      }
      Image img = DEPLOYMENT_TASK_IMAGES.get(type);
      if (img == null) {
        DEPLOYMENT_TASK_IMAGES.put(type, MFImages.get(MFImages.Key.BLANK));
      }
    }
  }

  /**
   * Keeps IMAGES and IMAGE_DESCRIPTORS in step for a WebMLImages key.
   */
  private static final void registerImage(
      Class<? extends IWebMLElement> publicType, WebMLImages.Key imgKey) {
    IMAGES.put(publicType, WebMLImages.get(imgKey));
    IMAGE_DESCRIPTORS.put(publicType, WebMLImages.getDescriptor(imgKey));
  }

  public String getIdRefsValue(Object element) {
    if (!(element instanceof IWebMLElement)) return "";
    IWebMLElement modelElem = (IWebMLElement)element;
    Class<? extends IMFElement> type = modelElem.getPublicType();
    if (IDREFS_TYPES.containsKey(type)) {
      String[] idRefs = IDREFS_TYPES.get(type);
      String res = "";
      for (String idRef : idRefs) {
        String id = modelElem.valueOf('@' + idRef);
        // Empty attribute values are skipped so that no doubled separators appear, and the final
        // trim removes the trailing space left after the last id.
        if(!id.equals("")) {
          res += id + ' ';
        }
      }
      return res.trim();
    } else {
      return modelElem.valueOf("@id");
    }
  }

  /**
   * Without a project, references that cannot be resolved in the model are never looked up through
   * team labels.
   */
  public String getText(Object element) {
    return getText(element, null);
  }

  /**
   * WebML elements go through the type tables and fall back to the base class when those give
   * null. TeamLabelInfo values never fall back: they yield "" when nothing matches. Every other
   * object goes straight to the base class.
   */
  public String getText(Object element, IProject project) {
    if (element instanceof IWebMLElement) {
      IWebMLElement modelElem = (IWebMLElement)element;
      String txt = getWebMLElementText(modelElem, project);
      if (txt != null) return txt;
    } else if (element instanceof TeamLabelManager.TeamLabelInfo){
      TeamLabelInfo teamLabelInfo = (TeamLabelInfo)element;
      String txt = getTeamLabelInfoText(teamLabelInfo);
      if (txt != null) return txt;
      return "";
    } else return super.getText(element);
    
    return super.getText(element);
  }

  /**
   * Precedence is custom provider text, then name or id for NAME_ID_TYPES, then the fixed text;
   * null tells getText to use the base class.
   */
  private String getWebMLElementText(IWebMLElement modelElem, IProject project) {
    Class<? extends IMFElement> type = modelElem.getPublicType();
    if (CUSTOM_PROVIDERS.containsKey(type)) {
      String text = CUSTOM_PROVIDERS.get(type).getWebMLElementText(modelElem, project);
      if (text != null) {
        return text;
      }
    }
    if (NAME_ID_TYPES.contains(type)) {
      String name = modelElem.valueOf("@name");
      if (!name.equals("")) {
        return name;
      }
      // Reached only when @name is empty, so elements without a name are labeled by their final
      // id.
      return modelElem.getFinalId();
    }
    String staticText = STATIC_TEXTS.get(type);
    if (staticText != null)
      return staticText;

    return null;
  }

  /**
   * Mirrors getWebMLElementText for team records: the custom provider receives the whole info, the
   * name-or-id rule needs the dom4j modelElement, and a null publicType gives null, which getText
   * turns into "".
   */
  private String getTeamLabelInfoText(
      TeamLabelInfo teamLabelInfo) {
    Class<? extends IMFElement> type = teamLabelInfo.publicType;
    Element element = teamLabelInfo.modelElement;

    if (type != null) {
      if (CUSTOM_PROVIDERS.containsKey(type)) {
        String text =  CUSTOM_PROVIDERS.get(type).getTeamLabelText(teamLabelInfo);
        if (text != null) {
          return text;
        }
      }
      if (element != null) {
        if (NAME_ID_TYPES.contains(type)) {
          String name = element.attributeValue("name", "");
          if (!name.equals("")) {
            return name;
          }
          // Unlike the model path, a missing id gives "" here instead of null.
          return element.attributeValue("id", "");
        }
      }
      String staticText = STATIC_TEXTS.get(type);
      if (staticText != null)
        return staticText;
    }
    return null;
  }

  /**
   * Instance form required by IWebMLElementLabelProvider; it delegates to the static version.
   */
  public String getIdRefsAttributeAsText(IMFElement element, String attrName) {
    return getIdRefsAttributeAsStaticText(element, attrName);
  }

  /**
   * Resolves the value of the named attribute as id references against the element's own root; a
   * null element or a null or blank attribute name yields "".
   */
  public static String getIdRefsAttributeAsStaticText(IMFElement elem, String attrName) {
    if (elem == null || (attrName == null) || attrName.trim().equals("")) {
      return "";
    }
    return getIdRefsValueAsText(elem.getRootElement(), elem.valueOf('@' +
        attrName));
  }

  /**
   * Convenience overload without a project, so unresolved ids never fall back to team labels.
   */
  public static List<Pair<String, IMFElement>> getIdRefs(
      IMFRootElement rootElement,
      String value,
      String invalidIdRefChar){
    return getIdRefs(rootElement, value, invalidIdRefChar, null);
  }

  /**
   * Builds the display fragments of an id-reference string: spaces separate alternatives and dots
   * separate path steps. With value "e1.a2 e3" and marker "?", where e1 and e3 resolve and a2 does
   * not, the pairs are label(e1), ".", "?a2?", "|", label(e3). The second element of a pair is the
   * resolved model element, or null for separators, team-label matches and unresolved ids.
   */
  public static List<Pair<String, IMFElement>> getIdRefs(
      IMFRootElement rootElement,
      String value,
      String invalidIdRefChar,
      IProject project){
    List<Pair<String, IMFElement>> res = new ArrayList<Pair<String, IMFElement>>();
    // StringUtils.split merges runs of spaces, so "a  b" gives two tokens, and an empty string
    // gives no tokens and therefore an empty list.
    String[] splittedRefs = StringUtils.split(value, ' ');
    int size = splittedRefs.length;
    for (int j = 0; j < size; j++) {
      String mainIdRef = splittedRefs[j];
      String[] idRefs = StringUtils.split(mainIdRef, '.');
      for (int i = 0; i < idRefs.length; i++) {
        // A dot fragment is inserted before every step after the first, so callers rebuild the
        // dotted path simply by concatenating first values.
        if (i > 0) {
          res.add(new Pair<String, IMFElement>(".", null)); //$NON-NLS-1$
        }
        String idRef = idRefs[i];
        // A null root is allowed: every id then goes to the team-label lookup, or is marked
        // invalid when there is also no project.
        IMFElement elem = rootElement != null ? rootElement.getElementById(idRef) : null;
        if (elem != null) {
          res.add(new Pair<String, IMFElement>(INSTANCE.getText(elem), elem));
        } else {
          // Team labels are consulted only when a project is given; otherwise an id not found in
          // the model is wrapped in the invalid marker on both sides.
          TeamLabel teamLabel = (project != null) ? 
              TeamLabelManager.getDefault().getTeamLabel(idRef, project) : null;
              if (teamLabel != null) {
                res.add(new Pair<String, IMFElement>(teamLabel.label, elem));
              } else {
                res.add(new Pair<String, IMFElement>(invalidIdRefChar + idRef +
                    invalidIdRefChar, null));
              }
        }
      }
      // "|" goes between top-level alternatives only, never after the last one.
      if (j < size - 1) {
        res.add(new Pair<String, IMFElement>("|", null));//$NON-NLS-1$
      }
    }
    return res;
  }

  /**
   * Project-less form of the abbreviated resolution, with aggregates off.
   */
  public static String getIdRefsValueAsText(IMFRootElement rootElem, String value) {
    return getIdRefsValueAsText(rootElem, value, null);
  }

  /**
   * Static entry point for the abbreviated resolution without aggregate parsing.
   */
  public static String getIdRefsValueAsText(IMFRootElement rootElem, String value, IProject project) {
    return INSTANCE.getIdRefsValueAsText(rootElem, value, project, false);
  }

  /**
   * Returns "" when both root and project are null or the value is blank. With acceptAggragate
   * set, each space-separated token is split into a path and an optional aggregate, the path is
   * resolved on its own, and the aggregate wraps it as label(path); tokens are joined with "|".
   * Otherwise the getIdRefs fragments are simply concatenated. The result is abbreviated to
   * PROPERTY_ABBREVIATE_WIDTH when that width is positive.
   */
  public String getIdRefsValueAsText(IMFRootElement rootElem, String value,
      IProject project, boolean acceptAggragate) {
    if ((rootElem == null && project==null) || value == null
        || value.trim().equals("")) { //$NON-NLS-1$
      return ""; //$NON-NLS-1$
    }
    String str = null;
    if (acceptAggragate) {
      List<String> list = new ArrayList<String>();
      for (String s : StringUtils.split(value, ' ')) {
        Pair<String, Aggregate> pair = NavigationHelper.NavigatedAttributeInfo.split(s);
        s = pair.first;
        Aggregate aggregate = pair.second;
        // The recursive call runs with aggregates off, so each token is resolved through the plain
        // branch, and each piece is already abbreviated before the joined string is abbreviated
        // again.
        String newS = getIdRefsValueAsText(rootElem, s, project, false);
        if (aggregate != null) {
          newS = aggregate.label + '(' + newS + ')';
        }
        list.add(newS);
      }
      str = StringUtils.join(list, "|");//$NON-NLS-1$
    } else {
      StringBuffer sb = new StringBuffer();
      List<Pair<String, IMFElement>> idRefs = getIdRefs(rootElem, value,
          "?", project); //$NON-NLS-1$
      for (Pair<String, IMFElement> p : idRefs) {
        sb.append(p.first);
      }
      str = sb.toString();
    }
    str = StringUtils.defaultString(str);
    // StringUtils.abbreviate keeps strings that fit and otherwise cuts and appends "...": with a
    // width of 10, "Customer.Name" becomes "Custome...".
    if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0)
      str = StringUtils.abbreviate(str, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
    return str;
  }

  /**
   * Project-less form of the full-text resolution.
   */
  public static String getIdRefsValueAsFullText(IMFRootElement rootElem, String value) {
    return getIdRefsValueAsFullText(rootElem, value, null);
  }

  /**
   * Same resolution as the non-aggregate branch of getIdRefsValueAsText, but never abbreviated,
   * for places where the whole text is needed.
   */
  public static String getIdRefsValueAsFullText(IMFRootElement rootElem, String value, IProject project) {
    if ((rootElem == null && project==null)|| value == null
        || value.trim().equals("")) { //$NON-NLS-1$
      return ""; //$NON-NLS-1$
    }
    StringBuffer sb = new StringBuffer();
    List<Pair<String, IMFElement>> idRefs = getIdRefs(rootElem, value,
        "?", project); //$NON-NLS-1$
    for (Pair<String, IMFElement> p : idRefs) {
      sb.append(p.first);
    }
    return sb.toString();
  }

  /**
   * Non-WebML objects go to the base class; for WebML elements a non-null custom image wins,
   * otherwise IMAGES is used, which may give null for an unregistered type.
   */
  public Image getImage(Object element) {
    if (!(element instanceof IWebMLElement)) return super.getImage(element);
    IWebMLElement modelElem = (IWebMLElement)element;
    Class<? extends IMFElement> type = modelElem.getPublicType();
    if (CUSTOM_PROVIDERS.containsKey(type)) {
      Image image =  CUSTOM_PROVIDERS.get(type).getWebMLElementImage(modelElem);
      if (image != null) {
        return image;
      }
    }

    return IMAGES.get(type);

  }

  /**
   * Looks up the descriptor registered for a public type; a null type or an unregistered type
   * gives null.
   */
  public ImageDescriptor getImageDescriptorByPublicType(Class<? extends IWebMLElement> type) {
    if(type == null) {
      return null;
    }
    return IMAGE_DESCRIPTORS.get(type);
  }

  /**
   * Base class for per-type overrides. Each method returns null by default, meaning "use the
   * generic tables", so a subclass overrides only what it changes.
   */
  private static abstract class AbstractCustomLabelProvider {

    public String getWebMLElementText(IWebMLElement element, IProject project) {
      return null;
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      return null;
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      return null;
    }
  }

  private final static class EntityLabelProvider extends AbstractCustomLabelProvider {

    public Image getWebMLElementImage(IWebMLElement element) {
      IEntity entity = (IEntity)element;
      IGeneralization gen = entity.getGeneralization();

      if(gen != null && gen.getSuperEntity() != null) {
        if(entity.valueOf("@duration").equals("volatile")) {
          return WebMLImages.get(WebMLImages.Key.VOLATILE_SUB_ENTITY);
        }

        if(entity.isDerived()) {
          return WebMLImages.get(isMapped(entity) ? WebMLImages.Key.DERIVED_ENTITY : WebMLImages.Key.DERIVED_ENTITY_UNMAPPED);
        } else {
          return WebMLImages.get(isMapped(entity) ? WebMLImages.Key.SUB_ENTITY : WebMLImages.Key.SUB_ENTITY_UNMAPPED);
        }
      } else {
        if(entity.valueOf("@duration").equals("volatile")) {
          return WebMLImages.get(WebMLImages.Key.VOLATILE_ENTITY);
        }

        return WebMLImages.get(isMapped(entity) ? WebMLImages.Key.ENTITY : WebMLImages.Key.ENTITY_UNMAPPED);
      }
    }

    /**
     * An entity counts as mapped only when both db:database and db:table are non-empty.
     */
    private boolean isMapped(IEntity entity) {
      if(entity.valueOf("@db:database").equals("")) {
        return false;
      }

      if(entity.valueOf("@db:table").equals("")) {
        return false;
      }

      return true;
    }
  }

  /**
   * Key attributes are tested first; then non-derived attributes that have no db:table or whose
   * parent entity is volatile; then simple-derived attributes; everything else gets the derived
   * icon with its mapped or unmapped form.
   */
  private final static class AttributeLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {
      IAttribute attr = (IAttribute)element;

      if(attr.valueOf("@key").equals("true")) {
        return WebMLImages.get(isMapped(attr) ? WebMLImages.Key.KEY_ATTRIBUTE : WebMLImages.Key.KEY_ATTRIBUTE_UNMAPPED);
      } else if (!attr.isDerived() && ("".equals(attr.valueOf("@db:table")) || attr.valueOf("../@duration").equals("volatile"))) {
        return WebMLImages.get(isMapped(attr) ? WebMLImages.Key.ATTRIBUTE : WebMLImages.Key.ATTRIBUTE_UNMAPPED);
      } else if (isSimpleDerived(attr)) {
        return WebMLImages.get(WebMLImages.Key.SIMPLE_DERIVED_ATTRIBUTE);
      } else {
        return WebMLImages.get(isMapped(attr) ? WebMLImages.Key.DERIVED_ATTRIBUTE : WebMLImages.Key.DERIVED_ATTRIBUTE_UNMAPPED);
      }
    }

    private boolean isMapped(IAttribute attr) {
      boolean persistent = !attr.valueOf("../@duration").equals("volatile");
      if(persistent) {
        if(attr.valueOf("@db:column").equals("")) {
          return false;
        }
      }

      return true;
    }
    
    private boolean isSimpleDerived(IAttribute attr) {
      return DataModelHelper.isSimpleDerived(attr);
    }

  }

  /**
   * The volatile icon is used only when both end entities exist and both are volatile; a
   * relationship counts as derived when the model says so or when db:isView is "true".
   */
  private final static class RelationshipLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {
      IRelationship rel = (IRelationship)element;

      IEntity sourceEntity = rel.getSourceEntity();
      IEntity targetEntity = rel.getTargetEntity();

      boolean isVolatile = sourceEntity != null
          &&targetEntity != null
          && sourceEntity.valueOf("@duration").equals("volatile")
          && targetEntity.valueOf("@duration").equals("volatile");

      if (isVolatile) {
        return WebMLImages.get(WebMLImages.Key.VOLATILE_REL);
      }

      boolean isDer = rel.isDerived() || "true".equals(rel.valueOf("@db:isView"));

      if(isDer) {
        return WebMLImages.get(isMapped(rel) ? WebMLImages.Key.DERIVED_REL : WebMLImages.Key.DERIVED_REL_UNMAPPED);
      } else {
        return WebMLImages.get(isMapped(rel) ? WebMLImages.Key.REL : WebMLImages.Key.REL_UNMAPPED);
      }

    }

    /**
     * A relationship with a missing or volatile end needs no mapping and counts as mapped.
     * Otherwise it needs db:database and db:table, and each role's join columns must cover every
     * key attribute id of the matching entity. For example, with source keys {k1, k2} and role-1
     * join columns on k1 only, the result is false; extra join columns do not matter.
     */
    private boolean isMapped(IRelationship rel) {

      IEntity sourceEntity = rel.getSourceEntity();

      if(sourceEntity == null || sourceEntity.valueOf("@duration").equals("volatile")) {
        return true;
      }

      IEntity targetEntity = rel.getTargetEntity();

      if(targetEntity == null || targetEntity.valueOf("@duration").equals("volatile")) {
        return true;
      }

      if(rel.valueOf("@db:database").equals("")) {
        return false;
      }

      if(rel.valueOf("@db:table").equals("")) {
        return false;
      }

      Set<String> ids = new HashSet<String>();
      for(IJoinColumn joinCol : rel.getRelationshipRole1().getJoinColumnList()) {
        ids.add(joinCol.valueOf("@attribute"));
      }

      for(IAttribute attr : DataModelHelper.getKeyAttributes(sourceEntity)) {
        if(!ids.contains(attr.valueOf("@id"))) {
          return false;
        }
      }

      ids = new HashSet<String>();
      for(IJoinColumn joinCol : rel.getRelationshipRole2().getJoinColumnList()) {
        ids.add(joinCol.valueOf("@attribute"));
      }

      for(IAttribute attr : DataModelHelper.getKeyAttributes(targetEntity)) {
        if(!ids.contains(attr.valueOf("@id"))) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * Roles reuse the parent relationship's volatile and derived checks but never show the unmapped
   * variants; a role with no parent returns null, so the IMAGES entry is used instead.
   */
  private final static class RelationshipRoleLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {
      IRelationshipRole role = (IRelationshipRole)element;

      IRelationship rel = (IRelationship)role.getParentElement();

      if(rel == null) {
        return null;
      }

      IEntity sourceEntity = rel.getSourceEntity();
      IEntity targetEntity = rel.getTargetEntity();

      boolean isVolatile = sourceEntity != null
          &&targetEntity != null
          && sourceEntity.valueOf("@duration").equals("volatile")
          && targetEntity.valueOf("@duration").equals("volatile");

      if (isVolatile) {
        return WebMLImages.get(WebMLImages.Key.VOLATILE_REL);
      }

      boolean isDer = rel.isDerived() || "true".equals(rel.valueOf("@db:isView"));

      if(isDer) {
        return WebMLImages.get(WebMLImages.Key.DERIVED_REL);
      } else {
        return WebMLImages.get(WebMLImages.Key.REL);
      }
    }
  }

  private final static class ConditionalAttributeLayoutLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      return "ConditionalAttributeLayout [" + element.valueOf("@attributeLayout") + "]";
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      return "ConditionalAttributeLayout [" + teamLabelInfo.modelRootElement.valueOf("@attributeLayout") + "]";
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      return WebMLImages.get(WebMLImages.Key.CONDITIONAL);
    }
  }

  private final static class ConditionalFieldLayoutLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      return "ConditionalFieldLayout [" + element.valueOf("@fieldLayout") +"]";
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      return "ConditionalFieldLayout [" + teamLabelInfo.modelRootElement.valueOf("@fieldLayout") +"]";
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      return WebMLImages.get(WebMLImages.Key.CONDITIONAL);
    }
  }

  private final static class ConditionalLinkLayoutLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      return "ConditionalLinkLayout [" + ((IMFElement)element).valueOf("@linkLayout") + "]";
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      return "ConditionalLinkLayout [" + teamLabelInfo.modelRootElement.valueOf("@linkLayout") + "]";
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      return WebMLImages.get(WebMLImages.Key.CONDITIONAL);
    }
  }

  private final static class ConditionalVisibilityLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      IMFElement elem = (IMFElement)element;
      return elem.getQName().getName() + " [" +
          WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(elem, "condition") + "]";
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      org.dom4j.Element element = teamLabelInfo.modelRootElement;
      String value = element.valueOf("@condition");
      return element.getQualifiedName() + " [" +
          WebMLElementLabelProvider.getIdRefsValueAsText(null, value, teamLabelInfo.project) + "]";
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      return WebMLImages.get(WebMLImages.Key.CONDITIONAL);
    }
  }

  /**
   * Overlay arrays across these providers have four slots; here only the last slot is used, and it
   * marks defined visibility conditions.
   */
  private final static class CellLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {

      boolean hasVisCond =
          VisibilityConditionTypes.hasDefinedVisibilityConditions(element);

      WebMLImages.Key[] icons = {null, null, null,
          hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null};
      return WebMLImages.get(WebMLImages.Key.CELL, icons);
    }
  }

  private final static class ColumnLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      return element.valueOf("@name");
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      return teamLabelInfo.modelRootElement.valueOf("@name");
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      if(element.valueOf("@primaryKey").equals("true")) {
        return WebMLImages.get(WebMLImages.Key.PK_COLUMN);
      } else {
        return WebMLImages.get(WebMLImages.Key.COLUMN);
      }
    }
  }

  /**
   * Metadata is checked before the error, so a database that has both shows as connected.
   */
  private final static class DatabaseLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {
      IDatabase db = (IDatabase)element;
      if(db.getDBMetaData() != null) {
        return WebMLImages.get(WebMLImages.Key.CONNECTED_DB);
      }
      if (db.getDBError() != null) {
        return WebMLImages.get(WebMLImages.Key.ERROR_DB);
      }
      
      return WebMLImages.get(WebMLImages.Key.DB);
    }
  }

  private final static class TableLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      String schema = element.valueOf("@schema");
      String name = element.valueOf("@name");
      if(schema.equals("")) {
        return name;
      }
      return schema + '.' + name;
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      String schema = teamLabelInfo.modelRootElement.valueOf("@schema");
      String name = teamLabelInfo.modelRootElement.valueOf("@name");
      if(schema.equals("")) {
        return name;
      }
      return schema + '.' + name;
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      if (element.valueOf("@type").equals("VIEW")) {
        return WebMLImages.get(WebMLImages.Key.VIEW);
      } else {
        return WebMLImages.get(WebMLImages.Key.TABLE);
      }
    }
  }

  /**
   * On the model path a blank schema, empty or whitespace only, yields just the name.
   */
  private final static class StoredProcedureLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      String schema = element.valueOf("@schema");
      String name = element.valueOf("@name");
      if(!StringUtils.isBlank(schema)) {
        return schema + '.' + name;
      } else {
        return name;
      }
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      String schema = teamLabelInfo.modelRootElement.valueOf("@schema");
      String name = teamLabelInfo.modelRootElement.valueOf("@name");
      if (schema.equals("")) {
        return name;
      }
      return schema + '.' + name;
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      return WebMLImages.get(WebMLImages.Key.STORED_PROC);
    }
  }

  private final static class IndexLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      return element.valueOf("@name");
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      return teamLabelInfo.modelRootElement.valueOf("@name");
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      return WebMLImages.get(WebMLImages.Key.INDEX);
    }
  }

  /**
   * An unknown unit type gets the unknown-unit icon. Overlays are built only when at least one
   * flag is set, so plain units get the unit type's stock icon; the slot order is protected,
   * validation rules, landmark, default.
   */
  private final static class UnitLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {
      IUnitType unitType = UnitHelper.getUnitType(element);
      if (unitType != null) {
        UnitsImages.Key[] ovrKeys = null;
        boolean landmark =
            element.valueOf("@landmark").equals("true");
        boolean hasValidationRules =
            !((IUnit)element).getVRuleList().isEmpty();
        boolean isDefaultOperation =
            ((IUnit)element).isDefaultOperation();
        boolean protect =
            element.valueOf("@protected").equals("true");
        if(landmark || hasValidationRules || isDefaultOperation || protect) {
          ovrKeys = new UnitsImages.Key[]{
              protect ? UnitsImages.Key.PROTECTED_OVR : null,
                  hasValidationRules ? UnitsImages.Key.VRULES_OVR : null,
                      landmark ? UnitsImages.Key.LANDMARK_OVR : null,
                          isDefaultOperation ? UnitsImages.Key.DEFAULT_OVR : null};
        }
        return WebMLElementLabelProvider.getUnitImage(
            (IUnit)element, "16", ovrKeys);
      } else {
        return UnitsImages.get(UnitsImages.Key.UNKNOWN_UNIT);
      }
    }
  }
  
  private final static class GenericModuleLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {
      IGenericModule module = (IGenericModule)element;
      try {
        String workspaceFilePath = getWorkspaceCustomImagePath(module);
        return getWorkspaceUnitCustomImage(workspaceFilePath, null, true);
      } catch (Throwable e) {
        WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
      }
      return null;
    }
  }
  
  private final static class LayoutUnitLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {

      String label = element.valueOf("@label");
      if (!label.equals("")) {
        return label;
      }

      String name = element.valueOf("@name");
      if (!name.equals("")) {
        return name;
      }

      IMFElement el =
          ((ILayoutUnit)element).getElementById(((ILayoutUnit)element).valueOf("@unitId"));
      if (el != null) {
        name = el.valueOf("@name");
        if (!name.equals("")) {
          return name;
        }

        String id = el.valueOf("@id");
        if (!id.equals("")) {
          return id;
        }
      }
      return "<Unknown>"; //$NON-NLS-1$
    }

    /**
     * Team variant of the same chain; the referenced unit is resolved through team labels instead
     * of the model, so its id is never shown.
     */
    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {

      String label = teamLabelInfo.modelRootElement.valueOf("@label");
      if (!label.equals("")) {
        return label;
      }

      String name = teamLabelInfo.modelRootElement.valueOf("@name");
      if (!name.equals("")) {
        return name;
      }

      String unitId = teamLabelInfo.modelRootElement.valueOf("@unitId");
      TeamLabel teamLabel = TeamLabelManager.getDefault().getTeamLabel(unitId, teamLabelInfo.project);
      if (teamLabel != null) {
        name = teamLabel.label;
        if (!StringUtils.isEmpty(name)) {
          return name;
        }
      }

      return "<Unknown>"; //$NON-NLS-1$
    }

    /**
     * The icon is the referenced unit's type icon, with the visibility overlay in the last slot;
     * an unresolved reference or an unknown unit type gives the unknown-unit icon.
     */
    public Image getWebMLElementImage(IWebMLElement element) {
      IMFElement el =
          ((ILayoutUnit)element).getElementById(((ILayoutUnit)element).valueOf("@unitId"));
      if (el != null) {
        IUnitType unitType = UnitHelper.getUnitType(el);
        if (unitType != null) {
          UnitsImages.Key[] ovrKeys = null;
          if(VisibilityConditionTypes.hasDefinedVisibilityConditions(element)) {
            ovrKeys = new UnitsImages.Key[]{null,null,null,UnitsImages.Key.VIS_COND_OVR};
          }
          return  WebMLElementLabelProvider.getUnitImage(
              ((IUnit)el), "16", ovrKeys); //$NON-NLS-1$
        }
      }
      return UnitsImages.get(UnitsImages.Key.UNKNOWN_UNIT);
    }
  }

  private final static class JoinColumnLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      String attrId = element.valueOf("@attribute");
      TeamLabel teamLabel = TeamLabelManager.getDefault().getTeamLabel(attrId, project);
      if( teamLabel != null) {
        return teamLabel.label;
      }
      return attrId;
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      // Reads the dom4j modelElement, whereas most team variants read modelRootElement.
      String attrId = teamLabelInfo.modelElement.valueOf("@attribute");
      TeamLabel teamLabel = TeamLabelManager.getDefault().getTeamLabel(attrId, teamLabelInfo.project);
      if( teamLabel != null) {
        return teamLabel.label;
      }
      return attrId;
    }
  }

  /**
   * Same visibility-overlay scheme as cells, on the grid icon.
   */
  private final static class GridLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {

      boolean hasVisCond =
          VisibilityConditionTypes.hasDefinedVisibilityConditions(element);

      WebMLImages.Key[] icons = {null, null, null,
          hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null};
      return WebMLImages.get(WebMLImages.Key.GRID, icons);
    }
  }

  /**
   * Layout attributes resolve their attribute reference with aggregate parsing, so a value that
   * carries an aggregate is shown wrapped in the aggregate's label.
   */
  private final static class LayoutAttributeElementLabelProvider extends LayoutElementLabelProvider {
    public LayoutAttributeElementLabelProvider() {
      super("attribute");
    }

    public String getWebMLElementText(IWebMLElement element, IProject project) {
      String label = element.valueOf("@label");
      if (!label.equals("")) {
        return label;
      }

      String value = element.valueOf('@' + attrName);
      IMFRootElement rootElement = element.getRootElement();
      // The model root is used for resolution only when it is a web project; otherwise a null root
      // forces the team-label fallback, provided a project is given.
      if (!(rootElement instanceof IWebProject)) {
        rootElement = null;
      }
      return INSTANCE.getIdRefsValueAsText(rootElement, value, project, true);
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      String label = teamLabelInfo.modelRootElement.valueOf("@label");
      if (!label.equals("")) {
        return label;
      }
      
      // The team path always resolves with a null root, through team labels only.
      return INSTANCE.getIdRefsValueAsText(null,
          teamLabelInfo.modelRootElement.valueOf('@' + attrName),
          teamLabelInfo.project,
          true);
    }
  }

  private static class LayoutElementLabelProvider extends AbstractCustomLabelProvider {
    protected final String attrName;

    public LayoutElementLabelProvider(String attrName) {
      this.attrName = attrName;
    }

    public String getWebMLElementText(IWebMLElement element, IProject project) {
      String label = element.valueOf("@label");
      if (!label.equals("")) {
        return label;
      }

      String idRef = element.valueOf("@" + attrName); //$NON-NLS-1$
      String text = INSTANCE.getText(element.getElementById(idRef));
      if (!StringUtils.isEmpty(text)) {
        return text;
      }

      // For links, an id that begins with the parent's @unitId loses that prefix and one leading
      // dash: unitId "cu5" and link "cu5-ln2" give "ln2".
      if (attrName.equals("link")) { //$NON-NLS-1$
        String unitId = element.valueOf("../@unitId"); //$NON-NLS-1$
        if (!unitId.equals("") && idRef.startsWith(unitId)) { //$NON-NLS-1$
          label = idRef.substring(unitId.length());
          if (label.startsWith("-")) { //$NON-NLS-1$
            label = label.substring(1);
          }
          return label;
        }
      }

      return idRef;
    }

    /**
     * Team variant: the reference is resolved through team labels, with the same link prefix
     * stripping as the model path.
     */
    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      String label = teamLabelInfo.modelRootElement.valueOf("@label");
      if (!label.equals("")) {
        return label;
      }
      
      String idRef =
          teamLabelInfo.modelRootElement.valueOf("@" + attrName); //$NON-NLS-1$
      String text = null;
      TeamLabel teamLabel = TeamLabelManager.getDefault().getTeamLabel(idRef, teamLabelInfo.project);
      if (teamLabel != null) {
        text = teamLabel.label;
      }

      if (!StringUtils.isEmpty(text)) {
        return text;
      }

      if (attrName.equals("link")) { //$NON-NLS-1$
        String unitId = teamLabelInfo.modelRootElement.valueOf("../@unitId"); //$NON-NLS-1$
        if (!unitId.equals("") && idRef.startsWith(unitId)) { //$NON-NLS-1$
          label = idRef.substring(unitId.length());
          if (label.startsWith("-")) { //$NON-NLS-1$
            label = label.substring(1);
          }
          return label;
        }
      }

      return idRef;
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      boolean hasVisCond =
          VisibilityConditionTypes.hasDefinedVisibilityConditions(element);

      WebMLImages.Key[] ovrKeys = {null, null, null, hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null};

      if (element.valueOf("@mode").equals("label")) {
        ovrKeys[0] = WebMLImages.Key.L_OVR;
      } else if (element.valueOf("@mode").equals("value")) {
        ovrKeys[0] = WebMLImages.Key.V_OVR;
      } else if (element.valueOf("@mode").equals("error")) {
        ovrKeys[0] = WebMLImages.Key.E_OVR;
      }

      if ("attribute".equals(attrName)) {
        return WebMLImages.get(WebMLImages.Key.LAYOUT_ATTRIBUTE, ovrKeys);
      } else if ("field".equals(attrName)) {
        // Field icons depend on the referenced field's qualified element name, so selection and
        // multi-selection fields get their own icons; an unresolved field gets the plain field
        // icon.
        IMFElement fieldElement = element.getElementById(
            element.valueOf('@' + attrName));
        String qName = fieldElement != null ? fieldElement.getQName().getQualifiedName() : "";
        if("SelectionField".equals(qName)) {
          return WebMLImages.get(WebMLImages.Key.LAYOUT_SELECTION_FIELD, ovrKeys);
        } else if("MultiSelectionField".equals(qName)) {
          return WebMLImages.get(WebMLImages.Key.LAYOUT_MULTI_SELECTION_FIELD, ovrKeys);
        } else {
          return WebMLImages.get(WebMLImages.Key.LAYOUT_FIELD, ovrKeys);
        }
      } else if ("link".equals(attrName)) {
        return WebMLImages.get(WebMLImages.Key.LAYOUT_LINK, ovrKeys);
      } else if ("pageId".equals(attrName)) {
        return WebMLImages.get(WebMLImages.Key.LAYOUT_SUB_PAGE, ovrKeys);
      } else {
        return null;
      }
    }
  }


  /**
   * Only sub-units whose type, looked up by name path across referenced projects, is a selector
   * get a type label; every other case returns null, so the text falls back to the sub-unit's name
   * or id.
   */
  private final static class SubUnitLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      if(element == null) return null;
      IMFRootElement rootElement = element.getRootElement();
      IProject[] referencedProjects = 
          MFPlugin.getDefault().getReferencedProjects(rootElement);
      String path = UnitHelper.getNamePath(element);
      if (Strings.isNullOrEmpty(path)) return null;
      ISubUnitType subUnitType = 
          UnitsPlugin.getUnitModel().getSubUnitTypeByNamePath(path, referencedProjects);
      if(subUnitType instanceof ISelector) {
        return subUnitType.getLabel();
      }

      return null;
    }

    /**
     * Same as the model path, but the type lookup gets no referenced projects.
     */
    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      if (teamLabelInfo.modelRootElement == null) return null;
      Element dom4jElement = teamLabelInfo.modelRootElement;
      String path = UnitHelper.getNamePath(dom4jElement);
      if (Strings.isNullOrEmpty(path)) return null;
      ISubUnitType subUnitType = 
          UnitsPlugin.getUnitModel().getSubUnitTypeByNamePath(path, null);
      if(subUnitType instanceof ISelector) {
        return subUnitType.getLabel();
      }

      return null;
    }

    /**
     * The base icon is looked up by name path; when none is registered it is chosen by sub-unit
     * kind, and finally the unknown icon. A validation-rule overlay is composed through the unit
     * model only when rules exist and the sub-unit type is known.
     */
    public Image getWebMLElementImage(IWebMLElement element) {
      ISubUnit subUnit = (ISubUnit)element;
      IUnit unit = UnitHelper.getAncestorUnit(subUnit);
      IMFElement elem = subUnit;
      String path = UnitHelper.getNamePath(element);
      if (Strings.isNullOrEmpty(path)) {
        return UnitsImages.get(UnitsImages.Key.UNKNOWN_SUB_UNIT);
      }
      IProject[] referencedProjects = 
          MFPlugin.getDefault().getReferencedProjects(elem.getRootElement());
      ISubUnitType subUnitType = 
          UnitsPlugin.getUnitModel().getSubUnitTypeByNamePath(path, referencedProjects);
      UnitsImages.Key[] ovrKeys = null;
      boolean hasValidationRules =
          !subUnit.getVRuleList().isEmpty();
      if(hasValidationRules) {
        ovrKeys = new UnitsImages.Key[]{
            null,
            hasValidationRules ? UnitsImages.Key.VRULES_OVR : null,
                null,
                null};

      }
      Image baseImg = UnitsImages.getByNamePath(path, referencedProjects); 
      ImageDescriptor baseDescr =
          UnitsImages.getDescriptorByNamePath(path, referencedProjects);
      if(baseDescr == null) {
        if(subUnitType instanceof ISelector) {
          baseDescr = UnitsImages.getDescriptor(UnitsImages.Key.SELECTOR);
          baseImg = UnitsImages.get(UnitsImages.Key.SELECTOR);
        } else if(subUnitType instanceof IKeyCondition) {
          baseDescr = UnitsImages.getDescriptor(UnitsImages.Key.KEY_CONDITION);
          baseImg = UnitsImages.get(UnitsImages.Key.KEY_CONDITION);
        } else if(subUnitType instanceof IAttributesCondition) {
          baseDescr = UnitsImages.getDescriptor(UnitsImages.Key.ATTRIBUTES_CONDITION);
          baseImg = UnitsImages.get(UnitsImages.Key.ATTRIBUTES_CONDITION);
        } else if(subUnitType instanceof IRelationshipRoleCondition) {
          baseDescr = UnitsImages.getDescriptor(UnitsImages.Key.REL_ROLE_CONDITION);
          baseImg = UnitsImages.get(UnitsImages.Key.REL_ROLE_CONDITION);
        }
      }
      if(baseDescr == null) {
        baseDescr = UnitsImages.getDescriptor(UnitsImages.Key.UNKNOWN_SUB_UNIT);
        baseImg = UnitsImages.get(UnitsImages.Key.UNKNOWN_SUB_UNIT);
      }
      // Without overlays, or when the sub-unit type is unknown, the plain base image is returned.
      if(ovrKeys != null && ovrKeys.length > 0 && subUnitType != null) {
        IUnitType unitType = UnitHelper.getUnitType(unit);
        return UnitsPlugin.getUnitModel().getIcon(
            unitType, subUnitType.getElementName(), ovrKeys, baseDescr);
      } else {
        return baseImg;
      }
    }
  }

  /**
   * Shows the label of the navigated link, or its raw id when that link cannot be found.
   */
  private final static class CustomLinkPropagationsProvider extends AbstractCustomLabelProvider {

    public String getWebMLElementText(IWebMLElement element, IProject project) {

      ICustomLinkPropagations prop = (ICustomLinkPropagations)element;

      String navigatedLinkId = prop.valueOf("@navigatedLink");
      IMFElement link = prop.getElementById(navigatedLinkId);

      if(link != null) {
        return INSTANCE.getText(link);
      }

      return navigatedLinkId;
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {

      String navigatedLinkId = teamLabelInfo.modelRootElement.valueOf("@navigatedLink");
      TeamLabel teamLabel = TeamLabelManager.getDefault().getTeamLabel(navigatedLinkId,
        teamLabelInfo.project);

      if (teamLabel != null) {
        return teamLabel.label;
      }

      return navigatedLinkId;
    }
  }

  private final static class CustomLocationLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      String name = element.valueOf("@name");
      if(name.equals("")) {
        return "<NoName>";
      }
      return name;
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      String name = teamLabelInfo.modelRootElement.valueOf("@name");
      if(name.equals("")) {
        return "<NoName>";
      }
      return name;
    }

    public Image getWebMLElementImage(IWebMLElement element) {
      boolean hasVisCond =
          VisibilityConditionTypes.hasDefinedVisibilityConditions(element);

      WebMLImages.Key[] icons = {null, null, null,
          hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null};
      return WebMLImages.get(WebMLImages.Key.CUSTOM_LOCATION, icons);
    }
  }

  private final static class DeploymentTaskLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element,
        IProject project) {
      IDeploymentTask deploymentTask = (IDeploymentTask)element;
      String typeId = deploymentTask.valueOf("@type");
      DeploymentTaskType type = DeploymentTaskType.getType(typeId);
      LabelProvider typeLabelProvider = 
          WebMLElementLabelProvider.getDeploymentTaskLabelProvider(type);
      String prefix = type != null ? type.shortLabel : "";
      String text = "" + '?' + typeId + '?';
      if (typeLabelProvider != null) {
        text = typeLabelProvider.getText(element);
      }

      if (!StringUtils.isBlank(prefix) && !StringUtils.isBlank(text)) {
        prefix += '=';
      }
      return prefix + text;
    }

    /**
     * Team records show only the type's short label, or "" for an unknown type.
     */
    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      String typeId = teamLabelInfo.modelRootElement.valueOf("@type");
      DeploymentTaskType type = DeploymentTaskType.getType(typeId);
      String prefix = type != null ? type.shortLabel : "";
      return prefix;
    }

    /**
     * The anonymous per-type providers do not override getImage, so JFace's LabelProvider returns
     * null and the per-type image map decides; an unknown type gives null.
     */
    public Image getWebMLElementImage(IWebMLElement element) {
      IDeploymentTask deploymentTask = (IDeploymentTask)element;
      String typeId = deploymentTask.valueOf("@type");
      DeploymentTaskType type = DeploymentTaskType.getType(typeId);
      LabelProvider typeLabelProvider = 
          WebMLElementLabelProvider.getDeploymentTaskLabelProvider(type);
      Image img = null;
      if (typeLabelProvider != null) {
        img = typeLabelProvider.getImage(element);
      }
      if (img != null) {
        return img;
      } else {
        return WebMLElementLabelProvider.getDeploymentTaskImage(type);
      }
    }
  }

  private final static class PatternConfigurationLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      String idRef = element.valueOf("@type");
      if(idRef.equals("")) {
        return "<NoType>";
      }
      String text = INSTANCE.getText(element.getElementById(idRef));
      return StringUtils.defaultIfEmpty(text, idRef);
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      String idRef = teamLabelInfo.modelRootElement.valueOf("@type");
      if(idRef.equals("")) {
        return "<NoType>";
      }
      String text = null;
      TeamLabel teamLabel = TeamLabelManager.getDefault().getTeamLabel(idRef, teamLabelInfo.project);
      if (teamLabel != null) {
        text = teamLabel.label;
      }
      return StringUtils.defaultIfEmpty(text, idRef);
    }
  }

  private final static class LocaleLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      String country = element.valueOf("@country");
      String language = element.valueOf("@language");
      String txt = getWebMLElementText(country, language);
      if (txt != null) return txt;
      return element.valueOf("@id");
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      String country = teamLabelInfo.modelRootElement.valueOf("@country");
      String language = teamLabelInfo.modelRootElement.valueOf("@language");
      String txt = getWebMLElementText(country, language);
      if (txt != null) return txt;
      return teamLabelInfo.modelRootElement.valueOf("@id");
    }

    /**
     * For example, language "it" and country "IT" give "Italian [ Italy ]", while an empty country
     * gives just "Italian".
     */
    private static String getWebMLElementText(String country, String language) {
      Locale locale =
          new Locale(language, country);
      String countryName = locale.getDisplayCountry(Locale.ENGLISH).equals("") ? "" : (" [ " + locale.getDisplayCountry(Locale.ENGLISH) + " ]");
      return locale.getDisplayLanguage(Locale.ENGLISH) + countryName;
    }

    /**
     * The default locale gets its own icon.
     */
    public Image getWebMLElementImage(IWebMLElement element) {
      ILocale locale = (ILocale)element;
      if(locale.isDefaultLocale()) {
        return WebMLImages.get(WebMLImages.Key.I18N_DEFAULT);
      } else {
        return WebMLImages.get(WebMLImages.Key.I18N);
      }
    }
  }

  private final static class LayoutParameterProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      return "LayoutParameter [" + element.valueOf("@name") + "]";
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      return "LayoutParameter [" + teamLabelInfo.modelRootElement.valueOf("@name") + "]";
    }
  }

  private final static class LinkedResourcesProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      return "Linked Resources " + element.valueOf("@path");
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      return "Linked Resources " + teamLabelInfo.modelRootElement.valueOf("@path");
    }
  }

  private final static class BundleKeyProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      return "Bundle Key " + element.valueOf("@name");
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      return "Bundle Key " +teamLabelInfo.modelRootElement.valueOf("@name");
    }
  }

  /**
   * Content pages are tested first and take no overlays. Top-level pages may carry the home
   * overlay in slot 1, nested pages never do, and both kinds share the protected, landmark and
   * default slots.
   */
  private final static class PageLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {
      IPage page = (IPage)element;
      if(page.isContentPage()) return WebMLImages.get(WebMLImages.Key.CONTENT_PAGE);
      if(page.isTopLevelPage()) {
        boolean home = page.isHomePage();
        boolean landmark =
            page.valueOf("@landmark").equals("true");
        boolean def = page.isDefaultPage();
        boolean protect =
            page.valueOf("@protected").equals("true");
        if (home || landmark || def || protect) {
          return WebMLImages.get(WebMLImages.Key.PAGE,
              new WebMLImages.Key[] {protect ? WebMLImages.Key.PROTECTED_OVR : null,
                  home ? WebMLImages.Key.HOME_OVR : null,
                      landmark ? WebMLImages.Key.LANDMARK_OVR : null,
                          def ? WebMLImages.Key.DEFAULT_OVR : null});
        } else return WebMLImages.get(WebMLImages.Key.PAGE);
      } else {
        boolean landmark =
            page.valueOf("@landmark").equals("true");
        boolean def = page.isDefaultPage();
        boolean protect =
            page.valueOf("@protected").equals("true");
        if (landmark || def || protect) {
          return WebMLImages.get(WebMLImages.Key.PAGE,
              new WebMLImages.Key[] {
              protect ? WebMLImages.Key.PROTECTED_OVR : null,
                  null,
                  landmark ? WebMLImages.Key.LANDMARK_OVR : null,
                      def ? WebMLImages.Key.DEFAULT_OVR : null});
        } else return WebMLImages.get(WebMLImages.Key.PAGE);
      }
    }
  }

  private final static class ServiceDataProviderLabelProvider extends AbstractCustomLabelProvider {
    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {
      if(teamLabelInfo.modelElement != null) {
        return teamLabelInfo.modelElement.valueOf("@type");
      }
      return super.getTeamLabelText(teamLabelInfo);
    }
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      IServiceDataProvider serviceDataProvider = (IServiceDataProvider)element;
      if(serviceDataProvider != null) {
        // Prefers @name and uses @type when the name is empty.
        return StringUtils.defaultIfEmpty(
            serviceDataProvider.valueOf("@name"), 
            serviceDataProvider.valueOf("@type"));
      }

      return super.getWebMLElementText(element, project);
    }

    /**
     * Asks the provider's type, resolved across referenced projects, for a per-name icon, and
     * falls back to the generic service/data provider icon.
     */
    public Image getWebMLElementImage(IWebMLElement element) {
      IServiceDataProvider serviceDataProvider = 
          (IServiceDataProvider)element;
      String type = serviceDataProvider.valueOf("@type");
      IProject[] referencedProjects = 
          MFPlugin.getDefault().getReferencedProjects(element.getRootElement());
      IServiceDataProviderType serviceDataProviderType = 
          UnitHelper.getServiceDataProviderType(type, referencedProjects);
      if(serviceDataProviderType != null) {
        Image icon = 
            serviceDataProviderType.getIcon(element.valueOf("@name"));
        if(icon != null) {
          return icon;
        }
      }
      
      return WebMLImages.get(WebMLImages.Key.SERVICE_DATA_PROVIDER);
    }

  }

  /**
   * Site views use slot 0 for protected and slot 1 for home.
   */
  private final static class SiteViewLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {
      ISiteView siteView = (ISiteView)element;
      boolean home = siteView.isHomeSiteView();
      boolean protect =
          siteView.valueOf("@protected").equals("true");
      if (home || protect) {
        return WebMLImages.get(
            WebMLImages.Key.SITE_VIEW,
            new WebMLImages.Key[] {
            protect ? WebMLImages.Key.PROTECTED_OVR : null,
                home ? WebMLImages.Key.HOME_OVR : null,
                null,
                null});
      } else {
        return WebMLImages.get(WebMLImages.Key.SITE_VIEW);
      }
    }
  }

  /**
   * Areas use slot 0 for protected, slot 2 for landmark and slot 3 for default.
   */
  private final static class AreaLabelProvider extends AbstractCustomLabelProvider {
    public Image getWebMLElementImage(IWebMLElement element) {
      IArea area = (IArea)element;
      boolean landmark =
          area.valueOf("@landmark").equals("true");
      boolean def = area.isDefaultArea();
      boolean protect =
          area.valueOf("@protected").equals("true");
      if (landmark || def || protect) {
        return WebMLImages.get(WebMLImages.Key.AREA,
            new WebMLImages.Key[] {
            protect ? WebMLImages.Key.PROTECTED_OVR : null,
                null,
                landmark ? WebMLImages.Key.LANDMARK_OVR : null,
                    def ? WebMLImages.Key.DEFAULT_OVR : null});
      } else {
        return WebMLImages.get(WebMLImages.Key.AREA);
      }
    }
  }

  private final static class UnitConfigurationLabelProvider extends AbstractCustomLabelProvider {
    public String getWebMLElementText(IWebMLElement element, IProject project) {

      String name = element.valueOf("@unitType");
      if (name.equals("")) {
        return "<Unknown>";
      }

      return name;
    }

    public String getTeamLabelText(TeamLabelInfo teamLabelInfo) {

      String name = teamLabelInfo.modelRootElement.valueOf("@unitType");
      if (name.equals("")) {
        return "<Unknown>";
      }

      return name;
    }
  }
  
  /**
   * The icon follows the kind of validation container the rule sits in; the fully qualified names
   * pick the components-model interfaces, not the same-named unit types imported at the top. A
   * rule with no container gets the unknown-rule image.
   */
  private final static class VRuleElementLabelProvider extends AbstractCustomLabelProvider {

    public Image getWebMLElementImage(IWebMLElement element) {
      IValidationContainer validationContainer = 
          VRuleHelper.getValidationContainer((IAbstractVRuleElement)element);
      if(validationContainer instanceof com.cyderex.ide.components.core.model.validation.IKeyCondition) {
        return UnitsImages.get(UnitsImages.Key.KEY_CONDITION);
      } else if(validationContainer instanceof com.cyderex.ide.components.core.model.validation.IAttributesCondition) {
        return UnitsImages.get(UnitsImages.Key.ATTRIBUTES_CONDITION);
      } else if(validationContainer instanceof com.cyderex.ide.components.core.model.validation.IRelationshipRoleCondition) {
        return UnitsImages.get(UnitsImages.Key.REL_ROLE_CONDITION);
      } else if(validationContainer instanceof com.cyderex.ide.components.core.model.validation.ISelector) {
        return UnitsImages.get(UnitsImages.Key.SELECTOR);
      } else if(validationContainer != null) {
        return ComponentsViewers.LABEL_PROVIDER.getImage(validationContainer);
      } else {
        return ValidationImage.UNKNOWN_VALIDATION_RULE.get();
      }
    }

    @Override
    public String getWebMLElementText(IWebMLElement element, IProject project) {
      // Only selector containers lend their label; other rules return null and fall back to name
      // or id.
      IValidationContainer validationContainer = 
          VRuleHelper.getValidationContainer((IAbstractVRuleElement)element);
      if(validationContainer instanceof com.cyderex.ide.components.core.model.validation.ISelector) {
         return ComponentsViewers.LABEL_PROVIDER.getText(validationContainer);
      } else {
        return super.getWebMLElementText(element, project);
      }
    }

  }

  /**
   * Accepts either a public type class or a model element. For a non-Class object the cast throws
   * and the exception is ignored, so the element's own public type is used instead.
   */
  public Image getGenericImage(Object object) {
    Class<? extends IMFElement> publicType = null;
    try {
      publicType = (Class<? extends IMFElement>)object;
    } catch (Throwable e) {
      // Ignore
    }
    if (publicType == null && object instanceof IMFElement) publicType = ((IMFElement)object).getPublicType();
    if (publicType == null) return null;
    return IMAGES.get(publicType);
  }

  /**
   * A fixed text wins; otherwise the leading interface letter is dropped and a space is put before
   * every capital, so IContentUnit gives "Content Unit" and an all-capitals name like "IXYZ" gives
   * "X Y Z". A one-letter simple name makes charAt fail.
   */
  public static String getGenericText(Class<? extends IMFElement> publicType) {
    String staticText = STATIC_TEXTS.get(publicType);
    if (staticText != null) return staticText;
    String typeName = publicType.getSimpleName().substring(1);
    StringBuffer buffer = new StringBuffer(typeName.length() + 2);
    buffer.append(typeName.charAt(0));
    for (int i = 1; i < typeName.length(); i++) {
      char c = typeName.charAt(i);
      if (Character.isUpperCase(c)) buffer.append(' ');
      buffer.append(c);
    }
    return buffer.toString();
  }

  /**
   * For a Class argument any exception from the static version becomes ""; non-model objects also
   * give "". Elements use the fixed text, then the unit or sub-unit type label, then the same name
   * splitting.
   */
  public String getGenericText(Object object) {
    if (object instanceof Class) {
      try {
        return getGenericText((Class)object);
      } catch (Throwable e) {
        return "";
      }
    } else if (!(object instanceof IMFElement)) return "";
    IMFElement element = (IMFElement)object;
    Class<? extends IMFElement> publicType = element.getPublicType();
    String staticText = STATIC_TEXTS.get(publicType);
    if (staticText != null) return staticText;
    if (publicType == IContentUnit.class ||
        publicType == IOperationUnit.class) {
      IUnitType unitType = UnitHelper.getUnitType(element);
      if (unitType != null) return unitType.getLabel();
    } else if (publicType == ISubUnit.class) {
      ISubUnitType subUnitType = UnitHelper.getSubUnitType((ISubUnit)element);
      if (subUnitType != null) return subUnitType.getLabel();
    }
    String typeName = publicType.getSimpleName().substring(1);
    StringBuffer buffer = new StringBuffer(typeName.length() + 2);
    buffer.append(typeName.charAt(0));
    for (int i = 1; i < typeName.length(); i++) {
      char c = typeName.charAt(i);
      if (Character.isUpperCase(c)) buffer.append(' ');
      buffer.append(c);
    }
    return buffer.toString();
  }
  
  public static final String getAttributeTypeText(IAttribute attr) {
    String subType = attr.valueOf("@subType");
    if(!subType.equals("")) {
      return INSTANCE.getText(attr.getElementById(subType));
    } else {
      return attr.valueOf("@type");
    }
  }

  /**
   * Returns null only for a null type, because the static block fills every constant.
   */
  public static Image getDeploymentTaskImage(DeploymentTaskType type) {
    return DEPLOYMENT_TASK_IMAGES.get(type);
  }

  /**
   * Same guarantee as the image map: null only for a null type.
   */
  public static LabelProvider getDeploymentTaskLabelProvider(DeploymentTaskType type) {
    return DEPLOYMENT_TASK_LABEL_PROVIDER.get(type);
  }
  
  /**
   * Convenience form with no overlays.
   */
  public static final Image getUnitImage(IUnit unit, 
      String name) {
    return getUnitImage(unit, name, null);  
  }

  /**
   * Only the sizes "16" and "32" are supported, and any other name or a null unit gives null. A
   * workspace custom icon is tried first and its failures are logged; then the unit type's icon,
   * with overlays when keys are given.
   */
  public static final Image getUnitImage(IUnit unit, 
      String name,
      UnitsImages.Key[] ovrKeys) {
    boolean is16 = "16".equals(name); //$NON-NLS-1$
    boolean is32 = "32".equals(name); //$NON-NLS-1$
    if (!is16 && !is32) return null;
    if (unit == null) return null;
    IUnitType unitType = UnitHelper.getUnitType(unit);
    if (unitType == null) return is16 ? 
        UnitsImages.get(UnitsImages.Key.UNKNOWN_UNIT) : UnitsImages.get(UnitsImages.Key.UNKNOWN_UNIT_32);
    try {
      String workspaceFilePath = getWorkspaceUnitCustomImagePath(unit);
      if (!StringUtils.isBlank(workspaceFilePath)) {
        Image image = getWorkspaceUnitCustomImage(workspaceFilePath, ovrKeys, is16);
        if (image != null) {
          return image;
        }
      }
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
    }
    if(ovrKeys == null) return is16 ? 
        unitType.getIcon16() : unitType.getIcon32();
    else return is16 ? unitType.getImage("16", ovrKeys) : 
        unitType.getImage("32", ovrKeys); //$NON-NLS-1$
  }

  /**
   * Overlay keys become four names, with "." for an empty slot, so a non-null array needs at least
   * four entries. Any failure while loading or resizing the workspace image gives null.
   */
  private static final Image getWorkspaceUnitCustomImage(
      String workspaceFilePath, UnitsImages.Key[] ovrKeys, boolean is16) {
    String[] ovrKeyNames = null;
    if (ovrKeys != null) {
      ovrKeyNames = new String[4];
      for (int i = 0; i < 4; i++) {
        ovrKeyNames[i] = ovrKeys[i] != null ? ovrKeys[i].name() : ".";
      }
    }
    ImageRegistry ovrImageReg = 
        UnitsPlugin.getDefault().getImageRegistry();
    int size = is16 ? 16 : 32;
    try {
      return MFResizableImages.get(workspaceFilePath, size, size, ovrKeyNames, 
          ovrImageReg);
    } catch (Throwable e) {
      return null;
    }
  }

  public static final String getWorkspaceUnitCustomImagePath(IUnit unit) {
    IUnitType unitType = UnitHelper.getUnitType(unit);
    if (unitType == null) {
      return null;
    }
    if (unitType == AddModuleInstanceUnitCommand.MODULE_INSTANCE_UNIT_TYPE) {
      String moduleId = unit.valueOf("@moduleId");
      IMFElement module = 
          !"".equals(moduleId) ?
              unit.getElementById(moduleId) :
                null;
      return module instanceof IGenericModule ?
          getWorkspaceCustomImagePath(module) :
            null;
    } else {
      return unitType.hasCustomIcon() ? 
          getWorkspaceCustomImagePath(unit) : null;
    }
  }
  
  private static final String getWorkspaceCustomImagePath(IMFElement element) {
    if(element == null) {
      return null;
    }
    String iconName = element.valueOf("@gr:icon");
    if(!StringUtils.isBlank(iconName)) {
      IFile file = MFPlugin.getDefault().getFile(element.getRootElement());
      IProject project = file != null ? file.getProject() : null;
      String projectName = project != null ? project.getName() : "";
      if(!StringUtils.isBlank(projectName)) {
        return projectName + '/' + iconName;
      }
    }
    return null;
  }
}
