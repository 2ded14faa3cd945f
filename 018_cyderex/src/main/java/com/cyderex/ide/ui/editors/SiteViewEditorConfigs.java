/*
 * Builds three fixed registries that tell the shared graphical and tree editors how to handle each
 * site-view model type, each keyed by a model interface class. The graph node registry covers the
 * diagram's containers and units, the connection registry covers the three link types, and the
 * tree registry covers the outline. Each entry lists an element's children and connections and
 * supplies its figure, edit policies, reconnect commands and direct-edit handler. The registries
 * are built once, when the outer class is initialized. Container policies are handed the finished
 * registry when they are created, so nested elements are resolved through the same maps.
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
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISiteView;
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
import com.cyderex.ide.ui.figures.ContentUnitFigure;
import com.cyderex.ide.ui.figures.KOLinkFigure;
import com.cyderex.ide.ui.figures.LinkFigure;
import com.cyderex.ide.ui.figures.MasterPageFigure;
import com.cyderex.ide.ui.figures.OKLinkFigure;
import com.cyderex.ide.ui.figures.OperationGroupFigure;
import com.cyderex.ide.ui.figures.OperationUnitFigure;
import com.cyderex.ide.ui.figures.PageFigure;
import com.cyderex.ide.ui.figures.SiteViewFigure;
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
 * Holds only static registries and private nested configuration classes; it declares no instance
 * members. The graphical and tree editors reach everything here through the three public maps, not
 * through the nested classes.
 */
public final class SiteViewEditorConfigs {

  /**
   * Registry that maps each diagram node interface to the object describing how that node is
   * drawn, what it contains and which links end on it. The builder returns a raw unmodifiable map,
   * so this cast is unchecked; every value put into it is an IMFGraphNodeConfig, which keeps the
   * cast sound.
   */
  public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS =
      (
          Map<Class<? extends IMFElement>, IMFGraphNodeConfig>
      )(
          getGraphNodeConfigMap()
      );

  /**
   * Registry for the three link types drawn as connections between nodes. It follows the same
   * raw-map-then-cast pattern as the node registry, and any attempt to add an entry later fails
   * because the wrapper is unmodifiable.
   */
  public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS =
      (
          Map<Class<? extends IMFElement>, IMFGraphConnectionConfig>
      )(
          getConnectionConfigMap()
      );

  /**
   * Registry for the outline tree, covering many more model types than the diagram, such as
   * properties, variables, grids and layout items. Every tree config's container policy receives
   * this same map.
   */
  public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> TREE_NODE_CONFIGS =
      (
          Map<Class<? extends IMFElement>, IMFTreeNodeConfig>
      )(
          getTreeNodeConfigMap()
      );

  /**
   * The three builders run in field order during class initialization. The nested configs only
   * read the public fields inside their factory methods, which run after initialization has
   * finished, so they never see a null map.
   */
  private static Map getGraphNodeConfigMap() {
    // A raw HashMap is used because the keys and values are typed only through the cast in the
    // field declaration. Each key is an interface class, so a lookup must use that exact interface
    // to find a match.
    Map nodeConfigMap = new HashMap();

    nodeConfigMap.put(ISiteView.class, new SiteViewGraphNodeConfig());
    nodeConfigMap.put(IArea.class, new AreaGraphNodeConfig());
    nodeConfigMap.put(IPage.class, new PageGraphNodeConfig());
    nodeConfigMap.put(IMasterPage.class, new MasterPageGraphNodeConfig());
    nodeConfigMap.put(IOperationGroup.class, new OperationGroupGraphNodeConfig());
    nodeConfigMap.put(IAlternative.class, new AlternativeGraphNodeConfig());
    nodeConfigMap.put(IContentUnit.class, new ContentUnitGraphNodeConfig());
    nodeConfigMap.put(IOperationUnit.class, new OperationUnitGraphNodeConfig());

    // Wrapping the map makes the registry read-only, so any later put or remove throws
    // UnsupportedOperationException. Adding a model type therefore means adding a line to this
    // builder.
    return Collections.unmodifiableMap(nodeConfigMap);
  }

  /**
   * Only the plain, OK and KO link interfaces are registered here. Any other element type has no
   * connection configuration in this registry.
   */
  private static Map getConnectionConfigMap() {
    Map connectionConfigMap = new HashMap();

    connectionConfigMap.put(ILink.class, new LinkConnectionConfig());
    connectionConfigMap.put(IOKLink.class, new OKLinkConnectionConfig());
    connectionConfigMap.put(IKOLink.class, new KOLinkConnectionConfig());

    // Read-only for the same reason as the node registry. Callers share this single instance for
    // the life of the class.
    return Collections.unmodifiableMap(connectionConfigMap);
  }

  /**
   * Registers one tree config per outline type. Some of these types, such as properties, variables
   * and condition expressions, appear only in the tree and have no counterpart in the diagram
   * registry.
   */
  private static Map getTreeNodeConfigMap() {
    Map treeNodeConfigMap = new HashMap();

    treeNodeConfigMap.put(ISiteView.class, new SiteViewTreeNodeConfig());
    treeNodeConfigMap.put(IProperty.class, new PropertyTreeNodeConfig());
    treeNodeConfigMap.put(IVariable.class, new VariableTreeNodeConfig());
    treeNodeConfigMap.put(IConditionExpression.class, new ConditionExpressionTreeNodeConfig());
    treeNodeConfigMap.put(IOperationGroup.class, new OperationGroupTreeNodeConfig());
    treeNodeConfigMap.put(IArea.class, new AreaTreeNodeConfig());
    treeNodeConfigMap.put(IAlternative.class, new AlternativeTreeNodeConfig());
    treeNodeConfigMap.put(IPage.class, new PageTreeNodeConfig());
    treeNodeConfigMap.put(ICustomLocation.class, new CustomLocationTreeNodeConfig());
    treeNodeConfigMap.put(IMasterPage.class, new MasterPageTreeNodeConfig());
    treeNodeConfigMap.put(IContentUnit.class, new ContentUnitTreeNodeConfig());
    treeNodeConfigMap.put(IVRule.class, new VRuleTreeNodeConfig());
    treeNodeConfigMap.put(ISubVRule.class, new SubVRuleTreeNodeConfig());
    treeNodeConfigMap.put(IGrid.class, new GridTreeNodeConfig());
    treeNodeConfigMap.put(IRow.class, new RowTreeNodeConfig());
    treeNodeConfigMap.put(ICell.class, new CellTreeNodeConfig());
    treeNodeConfigMap.put(IOperationUnit.class, new OperationUnitTreeNodeConfig());
    treeNodeConfigMap.put(ILink.class, new LinkTreeNodeConfig());
    treeNodeConfigMap.put(ILinkParameter.class, new LinkParameterTreeNodeConfig());
    treeNodeConfigMap.put(IOKLink.class, new OKLinkTreeNodeConfig());
    treeNodeConfigMap.put(IKOLink.class, new KOLinkTreeNodeConfig());
    treeNodeConfigMap.put(ISubUnit.class, new SubUnitTreeNodeConfig());
    treeNodeConfigMap.put(ILayoutAttribute.class, new LayoutAttributeTreeNodeConfig());
    treeNodeConfigMap.put(ILayoutField.class, new LayoutFieldTreeNodeConfig());
    treeNodeConfigMap.put(ILayoutLink.class, new LayoutLinkTreeNodeConfig());
    treeNodeConfigMap.put(ISubPage.class, new SubPageTreeNodeConfig());
    treeNodeConfigMap.put(ILayoutUnit.class, new LayoutUnitTreeNodeConfig());

    // Once wrapped, the set of outline types is fixed after class initialization.
    return Collections.unmodifiableMap(treeNodeConfigMap);
  }

  /**
   * Configures the top-level diagram element. No getModelChildren method in this file lists a site
   * view among its children, so this node is only ever used as the content of the diagram, never
   * placed inside another node.
   */
  private static final class SiteViewGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public SiteViewGraphNodeConfig() {
      // Both position-related constructor arguments are null here, while every other node config
      // passes "gr:x" and "gr:y". The site view is the only diagram node built without those
      // attribute names.
      super(null, null);
    }

    /**
     * The caller receives a new list on every call, so changes to it do not affect the model
     * lists. For example, a site view with 2 areas, 1 page, 1 operation group and 3 operation
     * units yields 7 children. They come in the order of these calls: the areas, then the page,
     * the group and the units.
     */
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      ISiteView siteView = (ISiteView)(modelElem);
      List children = new ArrayList();

      // Operation groups are gathered before operation units here. The tree config for the same
      // type uses the reverse order, but it then sorts the result, so that order does not show.
      appendToList(children, siteView.getAreaList());
      appendToList(children, siteView.getPageList());
      appendToList(children, siteView.getMasterPageList());
      appendToList(children, siteView.getOperationGroupList());
      appendToList(children, siteView.getOperationUnitList());

      return children;
    }

    /**
     * A new figure is returned on every call, so figures are never shared between edit parts.
     */
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new SiteViewFigure();
    }

    /**
     * The same graphical node policy class is used by every node type in this registry.
     */
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    /**
     * The XY layout policy receives the node registry so that it can consult the configs of the
     * elements dropped into this container. Units use a different layout policy class.
     */
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new WebMLXYLayoutEditPolicy(SiteViewEditorConfigs.GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * An area nests further areas, pages, master pages, operation groups and operation units, so it
   * serves as both a container and a link target.
   */
  private static final class AreaGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public AreaGraphNodeConfig() {
      // Passes the same two attribute names that every positioned node in this registry uses.
      super("gr:x", "gr:y");
    }

    /**
     * Lists the same five child kinds as the site view, in the same order. A change to one of
     * these lists in the model shows in both containers.
     */
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IArea area = (IArea)(modelElem);
      List children = new ArrayList();

      appendToList(children, area.getAreaList());
      appendToList(children, area.getPageList());
      appendToList(children, area.getMasterPageList());
      appendToList(children, area.getOperationGroupList());
      appendToList(children, area.getOperationUnitList());

      return children;
    }

    /**
     * Only incoming links are listed, and no source-connection override is present. Links can end
     * on an area, but this class never supplies outgoing links for one.
     */
    public final List getModelTargetConnections(IMFElement modelElem) {
      IArea area = (IArea)(modelElem);
      List conns = new ArrayList();

      appendToList(conns, area.getIncomingLinkList());
      appendToList(conns, area.getIncomingOKLinkList());
      appendToList(conns, area.getIncomingKOLinkList());

      return conns;
    }

    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new AreaFigure();
    }

    /**
     * Renaming the node directly on the canvas goes through the shared name handler.
     */
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new WebMLXYLayoutEditPolicy(SiteViewEditorConfigs.GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * A page nests alternatives, sub-pages and content units, and it is both the source and the
   * target of links.
   */
  private static final class PageGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public PageGraphNodeConfig() {
      super("gr:x", "gr:y");
    }

    /**
     * No operation units appear among a page's diagram children, unlike an area.
     */
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IPage page = (IPage)(modelElem);
      List children = new ArrayList();

      appendToList(children, page.getAlternativeList());
      appendToList(children, page.getPageList());
      appendToList(children, page.getContentUnitList());

      return children;
    }

    /**
     * A page can start only plain links. OK and KO links never originate from a page in the
     * diagram.
     */
    public final List getModelSourceConnections(IMFElement modelElem) {
      IPage page = (IPage)(modelElem);
      List conns = new ArrayList();

      appendToList(conns, page.getOutgoingLinkList());

      return conns;
    }

    /**
     * Accepts all three link types as incoming, in the same order as the area and content unit
     * configs.
     */
    public final List getModelTargetConnections(IMFElement modelElem) {
      IPage page = (IPage)(modelElem);
      List conns = new ArrayList();

      appendToList(conns, page.getIncomingLinkList());
      appendToList(conns, page.getIncomingOKLinkList());
      appendToList(conns, page.getIncomingKOLinkList());

      return conns;
    }

    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new PageFigure();
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new WebMLXYLayoutEditPolicy(SiteViewEditorConfigs.GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * Mirrors the page config for its children and incoming links, but it has no source-connection
   * override, so no outgoing links are listed for a master page.
   */
  private static final class MasterPageGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public MasterPageGraphNodeConfig() {
      super("gr:x", "gr:y");
    }

    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IMasterPage masterPage = (IMasterPage)(modelElem);
      List children = new ArrayList();

      appendToList(children, masterPage.getAlternativeList());
      appendToList(children, masterPage.getPageList());
      appendToList(children, masterPage.getContentUnitList());

      return children;
    }

    /**
     * All three link types may end on a master page.
     */
    public final List getModelTargetConnections(IMFElement modelElem) {
      IMasterPage masterPage = (IMasterPage)(modelElem);
      List conns = new ArrayList();

      appendToList(conns, masterPage.getIncomingLinkList());
      appendToList(conns, masterPage.getIncomingOKLinkList());
      appendToList(conns, masterPage.getIncomingKOLinkList());

      return conns;
    }

    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new MasterPageFigure();
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new WebMLXYLayoutEditPolicy(SiteViewEditorConfigs.GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * An operation group contains operation units. It is the only container in this registry that
   * lists outgoing links but no incoming ones.
   */
  private static final class OperationGroupGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public OperationGroupGraphNodeConfig() {
      super("gr:x", "gr:y");
    }

    /**
     * Operation units are the only child kind shown inside a group.
     */
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IOperationGroup operationGroup = (IOperationGroup)(modelElem);
      List children = new ArrayList();

      appendToList(children, operationGroup.getOperationUnitList());

      return children;
    }

    /**
     * Only KO links start from a group, which lets a group route its failure path as a single
     * link.
     */
    public final List getModelSourceConnections(IMFElement modelElem) {
      IOperationGroup operationGroup = (IOperationGroup)(modelElem);
      List conns = new ArrayList();

      appendToList(conns, operationGroup.getOutgoingKOLinkList());

      return conns;
    }

    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new OperationGroupFigure();
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new WebMLXYLayoutEditPolicy(SiteViewEditorConfigs.GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * An alternative holds pages. It has no connection overrides, so links neither start nor end on
   * it in this file.
   */
  private static final class AlternativeGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public AlternativeGraphNodeConfig() {
      super("gr:x", "gr:y");
    }

    /**
     * Pages are the only children, which is the case wherever alternatives occur in the page and
     * master page configs.
     */
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IAlternative alternative = (IAlternative)(modelElem);
      List children = new ArrayList();

      appendToList(children, alternative.getPageList());

      return children;
    }

    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new AlternativeFigure();
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new WebMLXYLayoutEditPolicy(SiteViewEditorConfigs.GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * A content unit is a leaf in the diagram because no getModelChildren override is present. It
   * takes part only through its links.
   */
  private static final class ContentUnitGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public ContentUnitGraphNodeConfig() {
      super("gr:x", "gr:y");
    }

    /**
     * Only plain links leave a content unit. OK and KO outgoing links belong only to operation
     * units.
     */
    public final List getModelSourceConnections(IMFElement modelElem) {
      IContentUnit contentUnit = (IContentUnit)(modelElem);
      List conns = new ArrayList();

      appendToList(conns, contentUnit.getOutgoingLinkList());

      return conns;
    }

    /**
     * All three link types may end on a content unit.
     */
    public final List getModelTargetConnections(IMFElement modelElem) {
      IContentUnit contentUnit = (IContentUnit)(modelElem);
      List conns = new ArrayList();

      appendToList(conns, contentUnit.getIncomingLinkList());
      appendToList(conns, contentUnit.getIncomingOKLinkList());
      appendToList(conns, contentUnit.getIncomingKOLinkList());

      return conns;
    }

    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new ContentUnitFigure();
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    /**
     * Uses the default layout policy rather than the XY one, and does not receive the registry,
     * which matches the unit having no diagram children.
     */
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * An operation unit is the only node here that lists all three link types in both directions.
   */
  private static final class OperationUnitGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public OperationUnitGraphNodeConfig() {
      super("gr:x", "gr:y");
    }

    /**
     * Outgoing plain, OK and KO links are gathered in that order into one new list.
     */
    public final List getModelSourceConnections(IMFElement modelElem) {
      IOperationUnit operationUnit = (IOperationUnit)(modelElem);
      List conns = new ArrayList();

      appendToList(conns, operationUnit.getOutgoingLinkList());
      appendToList(conns, operationUnit.getOutgoingOKLinkList());
      appendToList(conns, operationUnit.getOutgoingKOLinkList());

      return conns;
    }

    /**
     * Incoming links use the same three kinds in the same order as the outgoing list.
     */
    public final List getModelTargetConnections(IMFElement modelElem) {
      IOperationUnit operationUnit = (IOperationUnit)(modelElem);
      List conns = new ArrayList();

      appendToList(conns, operationUnit.getIncomingLinkList());
      appendToList(conns, operationUnit.getIncomingOKLinkList());
      appendToList(conns, operationUnit.getIncomingKOLinkList());

      return conns;
    }

    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new OperationUnitFigure();
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    /**
     * Like content units, operation units get the default layout policy because they hold no
     * diagram children.
     */
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * Describes how a plain link is drawn and how it is re-attached to a different node.
   */
  private static final class LinkConnectionConfig extends AbstractMFGraphConnectionConfig {

    public LinkConnectionConfig() {
      // Passes the name of the bendpoint attribute and a flag to the base class. All three link
      // configs use exactly the same pair of values.
      super("gr:bendpoints", true);
    }

    public final IMFFigure createFigure() {
      return new LinkFigure();
    }

    /**
     * All three link types share the same double-click handler class, and a new handler is created
     * on every call.
     */
    public final IMFDoubleClickHandler getDoubleClickHandler() {
      return new GenericLinkDoubleClickHandler();
    }

    /**
     * Moving the link's start to another node is handled by a command specific to plain links. Its
     * target counterpart follows the same pattern.
     */
    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      return new ReconnectLinkSourceCommand(request);
    }

    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      return new ReconnectLinkTargetCommand(request);
    }
  }

  /**
   * Same structure as the plain link config, but it draws the OK figure and uses the OK-specific
   * reconnect commands, so each link type keeps its own model references when re-attached.
   */
  private static final class OKLinkConnectionConfig extends AbstractMFGraphConnectionConfig {

    public OKLinkConnectionConfig() {
      super("gr:bendpoints", true);
    }

    public final IMFFigure createFigure() {
      return new OKLinkFigure();
    }

    public final IMFDoubleClickHandler getDoubleClickHandler() {
      return new GenericLinkDoubleClickHandler();
    }

    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      return new ReconnectOKLinkSourceCommand(request);
    }

    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      return new ReconnectOKLinkTargetCommand(request);
    }
  }

  /**
   * Same pattern for KO links, which use their own figure and reconnect commands.
   */
  private static final class KOLinkConnectionConfig extends AbstractMFGraphConnectionConfig {

    public KOLinkConnectionConfig() {
      super("gr:bendpoints", true);
    }

    public final IMFFigure createFigure() {
      return new KOLinkFigure();
    }

    public final IMFDoubleClickHandler getDoubleClickHandler() {
      return new GenericLinkDoubleClickHandler();
    }

    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      return new ReconnectKOLinkSourceCommand(request);
    }

    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      return new ReconnectKOLinkTargetCommand(request);
    }
  }

  /**
   * Configures the site view's node in the outline, which also lists its properties, unlike the
   * diagram.
   */
  private static final class SiteViewTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Every sorted tree config keeps a private alias of the same comparator singleton. Changing
     * that comparator changes the order in all of these outlines at once.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public SiteViewTreeNodeConfig() {
      // Uses the default WebML tree presentation. Only the grid, row and cell configs supply their
      // own presentation classes.
      super (new WebMLTreePresentation());
    }

    /**
     * Gathers the same containers as the diagram plus properties, then sorts them. The order of
     * the append calls matters only for elements the comparator treats as equal.
     */
    public final List getModelChildren(IMFElement modelElem) {
      ISiteView siteView = (ISiteView)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, siteView.getAreaList());
      appendToList(children, siteView.getPageList());
      appendToList(children, siteView.getMasterPageList());
      appendToList(children, siteView.getOperationUnitList());
      appendToList(children, siteView.getOperationGroupList());
      // Properties are listed only in the tree. The diagram config never shows them.
      appendToList(children, siteView.getPropertyList());

      // Collections.sort is a stable sort, so elements the comparator ranks as equal keep the
      // order in which they were appended above.
      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      // Every tree config hands the whole tree registry to its container policy, so the policy can
      // look up the config of any child type that is added or moved.
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * A property is a leaf in the outline, since it has no getModelChildren override, but it can
   * still be renamed in place.
   */
  private static final class PropertyTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public PropertyTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * A variable shows its own properties as children, sorted by the shared comparator.
   */
  private static final class VariableTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public VariableTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IVariable variable = (IVariable)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, variable.getPropertyList());

      // With a single source list, this sort only reorders the properties among themselves.
      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * Shaped exactly like the variable config: it shows its properties, sorted, and can be renamed.
   */
  private static final class ConditionExpressionTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public ConditionExpressionTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IConditionExpression conditionExpression = (IConditionExpression)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, conditionExpression.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * In the outline, an operation group shows its outgoing KO links as children next to its units,
   * so links appear under the element they start from.
   */
  private static final class OperationGroupTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public OperationGroupTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IOperationGroup operationGroup = (IOperationGroup)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      // The group's units, its KO links and its properties are gathered here and then sorted as
      // one list.
      appendToList(children, operationGroup.getOperationUnitList());
      appendToList(children, operationGroup.getOutgoingKOLinkList());
      appendToList(children, operationGroup.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * Outline form of an area: it shows the same five container kinds as the diagram plus
   * properties, then sorts them.
   */
  private static final class AreaTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public AreaTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IArea area = (IArea)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, area.getAreaList());
      appendToList(children, area.getPageList());
      appendToList(children, area.getMasterPageList());
      appendToList(children, area.getOperationUnitList());
      appendToList(children, area.getOperationGroupList());
      appendToList(children, area.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * An alternative lists its pages and properties, sorted.
   */
  private static final class AlternativeTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public AlternativeTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IAlternative alternative = (IAlternative)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, alternative.getPageList());
      appendToList(children, alternative.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * A page's outline node gathers the most kinds of children among the page configs, including its
   * variables and condition expressions, which the diagram does not show.
   */
  private static final class PageTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public PageTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    /**
     * For example, a page with 1 alternative, 2 content units, 1 outgoing link and 1 property
     * yields 5 children before sorting. The final order then depends only on the comparator and on
     * append order for ties.
     */
    public final List getModelChildren(IMFElement modelElem) {
      IPage page = (IPage)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, page.getAlternativeList());
      appendToList(children, page.getPageList());
      appendToList(children, page.getContentUnitList());
      // Outgoing links appear under their source page. Incoming links are not listed in the tree,
      // so each link shows only once, under the element it starts from.
      appendToList(children, page.getOutgoingLinkList());
      appendToList(children, page.getPropertyList());
      appendToList(children, page.getVariableList());
      appendToList(children, page.getConditionExpressionList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * Custom locations are not sorted, so the children appear exactly in append order: sub-pages,
   * layout units, the grid, then properties. No direct-edit handler is overridden here.
   */
  private static final class CustomLocationTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public CustomLocationTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ICustomLocation customLocation = (ICustomLocation)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, customLocation.getSubPageList());
      appendToList(children, customLocation.getLayoutUnitList());
      // The grid is passed as a single value to the same helper used for lists, so it appears as
      // one child between the layout units and the properties.
      appendToList(children, customLocation.getGrid());
      appendToList(children, customLocation.getPropertyList());

      // Returned unsorted, so reordering these calls changes the order shown in the outline.
      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * Matches the page config except that outgoing links are not listed, which fits the diagram
   * config where a master page only receives links.
   */
  private static final class MasterPageTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public MasterPageTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    /**
     * Gathers alternatives, pages, content units, properties, variables and condition expressions,
     * then sorts them.
     */
    public final List getModelChildren(IMFElement modelElem) {
      IMasterPage masterPage = (IMasterPage)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, masterPage.getAlternativeList());
      appendToList(children, masterPage.getPageList());
      appendToList(children, masterPage.getContentUnitList());
      appendToList(children, masterPage.getPropertyList());
      appendToList(children, masterPage.getVariableList());
      appendToList(children, masterPage.getConditionExpressionList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * In the outline, a content unit shows sub-units, VRules, outgoing links and properties, sorted
   * together.
   */
  private static final class ContentUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public ContentUnitTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IContentUnit contentUnit = (IContentUnit)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      // Sub-units and VRules show only in the tree, because the diagram treats a content unit as a
      // leaf.
      appendToList(children, contentUnit.getSubUnitList());
      appendToList(children, contentUnit.getVRuleList());
      appendToList(children, contentUnit.getOutgoingLinkList());
      appendToList(children, contentUnit.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * A VRule lists its sub-VRules and properties, sorted by the shared comparator.
   */
  private static final class VRuleTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public VRuleTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IVRule vRule = (IVRule)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, vRule.getSubVRuleList());
      appendToList(children, vRule.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * Sub-VRules nest recursively through their own sub-VRule lists. Unlike their parent VRule, they
   * are not sorted, and they use a dedicated direct-edit handler instead of the name handler.
   */
  private static final class SubVRuleTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public SubVRuleTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ISubVRule subVRule = (ISubVRule)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, subVRule.getSubVRuleList());
      appendToList(children, subVRule.getPropertyList());

      // Unsorted: nested sub-VRules always come before properties, in model order.
      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      // The only tree configs that do not use the name handler are this one and the sub-unit
      // config.
      return new SubVRuleDirectEditHandler();
    }
  }

  /**
   * A grid uses its own presentation class and lists rows, then properties, in model order without
   * sorting.
   */
  private static final class GridTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public GridTreeNodeConfig() {
      // Grid, row and cell each have a dedicated presentation class, presumably because their
      // labels come from their position rather than from a name. No direct-edit handler is
      // overridden for these three.
      super(new GridTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IGrid grid = (IGrid)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, grid.getRowList());
      appendToList(children, grid.getPropertyList());

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * A row lists its cells and then its properties, unsorted, so the cell order in the outline
   * follows the model.
   */
  private static final class RowTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public RowTreeNodeConfig() {
      super(new RowTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IRow row = (IRow)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, row.getCellList());
      appendToList(children, row.getPropertyList());

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * A cell can hold sub-pages, a nested grid and layout items. The order here is fixed by the
   * append calls because no sort is applied.
   */
  private static final class CellTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public CellTreeNodeConfig() {
      super(new CellTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ICell cell = (ICell)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, cell.getSubPageList());
      // A nested grid appears as a single child. Since grids contain rows and rows contain cells,
      // the outline can nest to any depth through these three configs.
      appendToList(children, cell.getGrid());
      appendToList(children, cell.getLayoutAttributeList());
      appendToList(children, cell.getLayoutFieldList());
      appendToList(children, cell.getLayoutLinkList());
      appendToList(children, cell.getLayoutUnitList());
      appendToList(children, cell.getPropertyList());

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * In the outline, an operation unit shows sub-units, VRules, all three kinds of outgoing links
   * and properties, sorted together.
   */
  private static final class OperationUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public OperationUnitTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    /**
     * Outgoing links of all three kinds are listed, matching the outgoing side of the diagram
     * config. Incoming links are left out, as for the other tree configs.
     */
    public final List getModelChildren(IMFElement modelElem) {
      IOperationUnit operationUnit = (IOperationUnit)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, operationUnit.getSubUnitList());
      appendToList(children, operationUnit.getVRuleList());
      appendToList(children, operationUnit.getOutgoingLinkList());
      appendToList(children, operationUnit.getOutgoingOKLinkList());
      appendToList(children, operationUnit.getOutgoingKOLinkList());
      appendToList(children, operationUnit.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * A plain link's outline node shows its parameters and properties, sorted.
   */
  private static final class LinkTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public LinkTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ILink link = (ILink)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, link.getLinkParameterList());
      appendToList(children, link.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * A link parameter shows only its properties, sorted, and can be renamed in place.
   */
  private static final class LinkParameterTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public LinkParameterTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ILinkParameter linkParameter = (ILinkParameter)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, linkParameter.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * OK links show the same parameter and property children as plain links.
   */
  private static final class OKLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public OKLinkTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IOKLink oKLink = (IOKLink)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, oKLink.getLinkParameterList());
      appendToList(children, oKLink.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * KO links follow the same shape as the other two link configs.
   */
  private static final class KOLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR;

    static {
      CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;
    }

    public KOLinkTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      IKOLink kOLink = (IKOLink)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, kOLink.getLinkParameterList());
      appendToList(children, kOLink.getPropertyList());

      Collections.sort(children, CHILDREN_COMPARATOR);

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * Sub-units nest recursively through their own sub-unit lists and also hold VRules and
   * properties. They are not sorted, and they use a dedicated direct-edit handler.
   */
  private static final class SubUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public SubUnitTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ISubUnit subUnit = (ISubUnit)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, subUnit.getSubUnitList());
      appendToList(children, subUnit.getVRuleList());
      appendToList(children, subUnit.getPropertyList());

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }

    public final IMFDirectEditHandler getDirectEditHandler() {
      // Uses the sub-unit handler instead of the name handler, the same way sub-VRules use their
      // own handler.
      return new SubUnitDirectEditHandler();
    }
  }

  /**
   * Layout attributes, fields and links are outline leaves apart from their properties. None of
   * the three is sorted or directly editable here.
   */
  private static final class LayoutAttributeTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public LayoutAttributeTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ILayoutAttribute layoutAttribute = (ILayoutAttribute)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, layoutAttribute.getPropertyList());

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * Same shape as the layout attribute config: its properties are its only children.
   */
  private static final class LayoutFieldTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public LayoutFieldTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ILayoutField layoutField = (ILayoutField)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, layoutField.getPropertyList());

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * Same shape again: only properties, in model order.
   */
  private static final class LayoutLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public LayoutLinkTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ILayoutLink layoutLink = (ILayoutLink)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, layoutLink.getPropertyList());

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * A sub-page nests sub-pages and a grid, followed by properties, in append order.
   */
  private static final class SubPageTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public SubPageTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ISubPage subPage = (ISubPage)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, subPage.getSubPageList());
      appendToList(children, subPage.getGrid());
      appendToList(children, subPage.getPropertyList());

      return children;
    }

    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * A layout unit groups attributes, fields and links, then properties, unsorted.
   */
  private static final class LayoutUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public LayoutUnitTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    public final List getModelChildren(IMFElement modelElem) {
      ILayoutUnit layoutUnit = (ILayoutUnit)(modelElem);
      List<IMFElement> children = new ArrayList<>();

      appendToList(children, layoutUnit.getLayoutAttributeList());
      appendToList(children, layoutUnit.getLayoutFieldList());
      appendToList(children, layoutUnit.getLayoutLinkList());
      appendToList(children, layoutUnit.getPropertyList());

      return children;
    }

    /**
     * Like every tree config here, its container policy works from the same shared registry, so a
     * layout unit's children are handled through the configs registered above.
     */
    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(SiteViewEditorConfigs.TREE_NODE_CONFIGS);
    }
  }
}
