/*
 * Registers per-model-type editor settings for the service view editor's diagram and tree views in
 * three read-only maps keyed by model interface class. Each nested config tells the editor
 * framework which model lists become a node's children or connections, which figure to draw, and
 * which edit policies and direct-edit, double-click and reconnect handlers to use. In the diagram,
 * ports and jobs sit under the service view, groups and units sit under those, and links run
 * between units and groups. The tree configs add properties, triggers, rules, sub-units and link
 * parameters, and most of them sort with one shared comparator. Every nested config is created
 * once in the static initializer and shared by every caller that reads the maps.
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
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.ui.commands.ReconnectKOLinkSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectKOLinkTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectLinkSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectLinkTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectOKLinkSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectOKLinkTargetCommand;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebMLXYLayoutEditPolicy;
import com.cyderex.ide.ui.figures.JobFigure;
import com.cyderex.ide.ui.figures.KOLinkFigure;
import com.cyderex.ide.ui.figures.LinkFigure;
import com.cyderex.ide.ui.figures.OKLinkFigure;
import com.cyderex.ide.ui.figures.OperationGroupFigure;
import com.cyderex.ide.ui.figures.OperationUnitFigure;
import com.cyderex.ide.ui.figures.PortFigure;
import com.cyderex.ide.ui.figures.ServiceViewFigure;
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
 * Final holder of the three static config maps; nothing in it depends on instance state.
 */
public final class ServiceViewEditorConfigs {

  /**
   * Five entries: service view, port, operation group, job and operation unit. Link types are not
   * here; they are in CONNECTION_CONFIGS.
   */
  public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig>     GRAPH_NODE_CONFIGS;
  /**
   * Configs for the three link kinds, each with its own figure and its own pair of reconnect
   * commands.
   */
  public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
  /**
   * Fourteen entries. Unlike the graph maps, it also covers properties, triggers, rules, sub-units
   * and link parameters, and it treats the three link kinds as ordinary tree nodes.
   */
  public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig>      TREE_NODE_CONFIGS;

  static {
    // Each map is filled in a local HashMap and only then published through its final field, so no
    // reader sees a half-filled map once class initialization ends. A repeated key would silently
    // replace the earlier config, as HashMap.put does. None of the config constructors read the
    // static fields; a constructor that read a field not yet assigned at that point would see
    // null.
    Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeMap = new HashMap<>();
    // HashMap keeps no insertion order, so the order of these puts has no effect; lookups go by
    // key only.
    graphNodeMap.put(IServiceView.class, new ServiceViewGraphNodeConfig());
    graphNodeMap.put(IPort.class, new PortGraphNodeConfig());
    graphNodeMap.put(IOperationGroup.class, new OperationGroupGraphNodeConfig());
    graphNodeMap.put(IJob.class, new JobGraphNodeConfig());
    graphNodeMap.put(IOperationUnit.class, new OperationUnitGraphNodeConfig());
    // The unmodifiable view makes any put or remove through the public field throw
    // UnsupportedOperationException, and no other reference to the backing map leaves this block.
    GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(graphNodeMap);

    // All three connection configs pass the same bendpoint attribute name and flag to their base;
    // they differ only in figure and reconnect commands.
    Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connMap = new HashMap<>();
    connMap.put(ILink.class, new LinkConnectionConfig());
    connMap.put(IOKLink.class, new OKLinkConnectionConfig());
    connMap.put(IKOLink.class, new KOLinkConnectionConfig());
    CONNECTION_CONFIGS = Collections.unmodifiableMap(connMap);

    // ITrigger, IProperty, IVRule, ISubVRule, ILinkParameter and ISubUnit have no graph config, so
    // they appear only in the tree. The link types are connections in the diagram but child nodes
    // in the tree.
    Map<Class<? extends IMFElement>, IMFTreeNodeConfig> treeNodeMap = new HashMap<>();
    treeNodeMap.put(IServiceView.class, new ServiceViewTreeNodeConfig());
    treeNodeMap.put(IPort.class, new PortTreeNodeConfig());
    treeNodeMap.put(IJob.class, new JobTreeNodeConfig());
    treeNodeMap.put(ITrigger.class, new TriggerTreeNodeConfig());
    treeNodeMap.put(IProperty.class, new PropertyTreeNodeConfig());
    treeNodeMap.put(IOperationUnit.class, new OperationUnitTreeNodeConfig());
    treeNodeMap.put(IVRule.class, new VRuleTreeNodeConfig());
    treeNodeMap.put(ISubVRule.class, new SubVRuleTreeNodeConfig());
    treeNodeMap.put(IOperationGroup.class, new OperationGroupTreeNodeConfig());
    treeNodeMap.put(ILinkParameter.class, new LinkParameterTreeNodeConfig());
    treeNodeMap.put(ILink.class, new LinkTreeNodeConfig());
    treeNodeMap.put(IOKLink.class, new OKLinkTreeNodeConfig());
    treeNodeMap.put(IKOLink.class, new KOLinkTreeNodeConfig());
    treeNodeMap.put(ISubUnit.class, new SubUnitTreeNodeConfig());
    TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeNodeMap);
  }

  /**
   * Root diagram node. It passes null for both base constructor arguments, while every other node
   * config passes the gr:x and gr:y names.
   */
  private static final class ServiceViewGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public ServiceViewGraphNodeConfig() {
      super(null, null);
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      // The cast assumes this config is only used for IServiceView elements, as the key it is
      // stored under implies; any other element throws ClassCastException.
      IServiceView serviceView = (IServiceView) modelElem;
      List children = new ArrayList();
      // Ports are appended before jobs and no sort follows, so the diagram keeps this call order
      // instead of the comparator order the tree config uses.
      appendToList(children, serviceView.getPortList());
      appendToList(children, serviceView.getJobList());
      return children;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new ServiceViewFigure();
    }

    /**
     * A new policy is built on each call, so no two callers share policy state.
     */
    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    /**
     * Hands the shared GRAPH_NODE_CONFIGS map to the layout policy. This runs as a method call,
     * not inside the static initializer, so the field is already assigned when it is called.
     */
    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new WebMLXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * Port node with operation groups and operation units as children. It overrides neither
   * connection method, so its connections are whatever the base config returns.
   */
  private static final class PortGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public PortGraphNodeConfig() {
      // These are the same two attribute names passed by the group, job and unit configs.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IPort port = (IPort) modelElem;
      List children = new ArrayList();
      // Groups come before units, with no sort afterwards.
      appendToList(children, port.getOperationGroupList());
      appendToList(children, port.getOperationUnitList());
      return children;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new PortFigure();
    }

    /**
     * Renaming from the diagram goes through a fresh NameDirectEditHandler on each call.
     */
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

  /**
   * Operation group node. Its diagram children are operation units only, and here it supplies KO
   * links as a source but overrides no target method.
   */
  private static final class OperationGroupGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public OperationGroupGraphNodeConfig() {
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IOperationGroup operationGroup = (IOperationGroup) modelElem;
      List children = new ArrayList();
      appendToList(children, operationGroup.getOperationUnitList());
      return children;
    }

    /**
     * Only outgoing KO links are added, so plain and OK links never start at a group in the
     * diagram. With no target override, incoming connections come from the base config.
     */
    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IOperationGroup operationGroup = (IOperationGroup) modelElem;
      List conns = new ArrayList();
      appendToList(conns, operationGroup.getOutgoingKOLinkList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new OperationGroupFigure();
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

  /**
   * Job node, built like the port: groups then units as children, unsorted.
   */
  private static final class JobGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public JobGraphNodeConfig() {
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IJob job = (IJob) modelElem;
      List children = new ArrayList();
      appendToList(children, job.getOperationGroupList());
      appendToList(children, job.getOperationUnitList());
      return children;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new JobFigure();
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

  /**
   * Operation unit node, the leaf of diagram containment because it has no getModelChildren
   * override. It is the only node config here that reports target connections.
   */
  private static final class OperationUnitGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public OperationUnitGraphNodeConfig() {
      super("gr:x", "gr:y");
    }

    /**
     * Concatenates the three outgoing kinds in the order plain, OK, KO. A unit with 2 links, 0 OK
     * links and 1 KO link yields a 3-item list with the KO link last.
     */
    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IOperationUnit operationUnit = (IOperationUnit) modelElem;
      List conns = new ArrayList();
      appendToList(conns, operationUnit.getOutgoingLinkList());
      appendToList(conns, operationUnit.getOutgoingOKLinkList());
      appendToList(conns, operationUnit.getOutgoingKOLinkList());
      return conns;
    }

    /**
     * Mirrors the source list, using the incoming lists in the same kind order. A KO link that
     * ends at a unit is listed here and also in the outgoing list of its source, whether that
     * source is a group or a unit.
     */
    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IOperationUnit operationUnit = (IOperationUnit) modelElem;
      List conns = new ArrayList();
      appendToList(conns, operationUnit.getIncomingLinkList());
      appendToList(conns, operationUnit.getIncomingOKLinkList());
      appendToList(conns, operationUnit.getIncomingKOLinkList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new OperationUnitFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    /**
     * Unlike the other node configs, this one uses DefaultLayoutEditPolicy and does not receive
     * GRAPH_NODE_CONFIGS.
     */
    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * Plain link connection. Its double-click handler is the same generic class the OK and KO
   * configs use, while its reconnect commands are specific to plain links.
   */
  private static final class LinkConnectionConfig extends AbstractMFGraphConnectionConfig {

    public LinkConnectionConfig() {
      super("gr:bendpoints", true);
    }

    @Override
    public final IMFFigure createFigure() {
      return new LinkFigure();
    }

    @Override
    public final IMFDoubleClickHandler getDoubleClickHandler() {
      return new GenericLinkDoubleClickHandler();
    }

    /**
     * Each reconnect builds a new command from the request. Source and target use separate command
     * classes, so dragging either end of a plain link never reaches the OK or KO variants.
     */
    @Override
    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      return new ReconnectLinkSourceCommand(request);
    }

    @Override
    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      return new ReconnectLinkTargetCommand(request);
    }
  }

  /**
   * Differs from the plain link config only in its figure class and reconnect command classes.
   */
  private static final class OKLinkConnectionConfig extends AbstractMFGraphConnectionConfig {

    public OKLinkConnectionConfig() {
      super("gr:bendpoints", true);
    }

    @Override
    public final IMFFigure createFigure() {
      return new OKLinkFigure();
    }

    @Override
    public final IMFDoubleClickHandler getDoubleClickHandler() {
      return new GenericLinkDoubleClickHandler();
    }

    @Override
    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      return new ReconnectOKLinkSourceCommand(request);
    }

    @Override
    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      return new ReconnectOKLinkTargetCommand(request);
    }
  }

  /**
   * Same shape again, with the KO figure and KO reconnect commands. The node configs decide where
   * it is listed: groups or units as source, units as target.
   */
  private static final class KOLinkConnectionConfig extends AbstractMFGraphConnectionConfig {

    public KOLinkConnectionConfig() {
      super("gr:bendpoints", true);
    }

    @Override
    public final IMFFigure createFigure() {
      return new KOLinkFigure();
    }

    @Override
    public final IMFDoubleClickHandler getDoubleClickHandler() {
      return new GenericLinkDoubleClickHandler();
    }

    @Override
    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      return new ReconnectKOLinkSourceCommand(request);
    }

    @Override
    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      return new ReconnectKOLinkTargetCommand(request);
    }
  }

  /**
   * Tree root. It adds properties to the ports and jobs the diagram shows, then sorts the combined
   * list.
   */
  private static final class ServiceViewTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Every sorting tree config holds this same comparator instance in its own constant, so
     * changing WebMLTreeChildrenComparator reorders all sorted nodes at once.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public ServiceViewTreeNodeConfig() {
      // Each tree config builds its own WebMLTreePresentation once, because the configs are
      // created only in the static initializer.
      super(new WebMLTreePresentation());
    }

    /**
     * The list is new on every call, so sorting it never reorders the model's own lists.
     * Collections.sort is stable, so items the comparator ranks equal keep their append order:
     * ports, then jobs, then properties.
     */
    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IServiceView serviceView = (IServiceView) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, serviceView.getPortList());
      appendToList(children, serviceView.getJobList());
      appendToList(children, serviceView.getPropertyList());
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    /**
     * Passes the whole TREE_NODE_CONFIGS map rather than one config; every tree config here does
     * the same.
     */
    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  private static final class PortTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public PortTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IPort port = (IPort) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, port.getOperationGroupList());
      appendToList(children, port.getOperationUnitList());
      appendToList(children, port.getPropertyList());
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

  /**
   * Job tree node. It adds triggers and properties to the group and unit children the diagram
   * shows.
   */
  private static final class JobTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public JobTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IJob job = (IJob) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, job.getOperationGroupList());
      appendToList(children, job.getOperationUnitList());
      appendToList(children, job.getTriggerList());
      appendToList(children, job.getPropertyList());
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

  /**
   * Trigger node. Its only children are properties, left unsorted in model list order.
   */
  private static final class TriggerTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public TriggerTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      ITrigger trigger = (ITrigger) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, trigger.getPropertyList());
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

  /**
   * Property node. It overrides no getModelChildren, so its tree children are whatever the base
   * config returns, but it still gets the container policy and name editing.
   */
  private static final class PropertyTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public PropertyTreeNodeConfig() {
      super(new WebMLTreePresentation());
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

  private static final class OperationUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public OperationUnitTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    /**
     * Only outgoing links of each kind are added, unlike the diagram's target list. Each link
     * therefore appears in the tree under the node that lists it as outgoing, not under both ends.
     */
    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IOperationUnit operationUnit = (IOperationUnit) modelElem;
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

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * VRule node: sub-VRules and properties, sorted together.
   */
  private static final class VRuleTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public VRuleTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IVRule vRule = (IVRule) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, vRule.getSubVRuleList());
      appendToList(children, vRule.getPropertyList());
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

  /**
   * Nests further sub-VRules under itself, unsorted. It is one of two tree configs that use a
   * dedicated direct-edit handler instead of NameDirectEditHandler.
   */
  private static final class SubVRuleTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public SubVRuleTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      ISubVRule subVRule = (ISubVRule) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, subVRule.getSubVRuleList());
      appendToList(children, subVRule.getPropertyList());
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
    }

    /**
     * SubVRuleDirectEditHandler takes the place of the name handler; what it edits is defined in
     * that class.
     */
    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new SubVRuleDirectEditHandler();
    }
  }

  /**
   * Group tree node: units, outgoing KO links and properties. This is the group's diagram children
   * plus its source connections, with properties added.
   */
  private static final class OperationGroupTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public OperationGroupTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IOperationGroup operationGroup = (IOperationGroup) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, operationGroup.getOperationUnitList());
      appendToList(children, operationGroup.getOutgoingKOLinkList());
      appendToList(children, operationGroup.getPropertyList());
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

  /**
   * Link parameter node with properties only; even this single list goes through the shared
   * comparator.
   */
  private static final class LinkParameterTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public LinkParameterTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      ILinkParameter linkParameter = (ILinkParameter) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, linkParameter.getPropertyList());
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

  /**
   * Link tree nodes show parameters and then properties before sorting. The OK and KO link configs
   * below repeat this for their own types.
   */
  private static final class LinkTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public LinkTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      ILink link = (ILink) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, link.getLinkParameterList());
      appendToList(children, link.getPropertyList());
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

  private static final class OKLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public OKLinkTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IOKLink oKLink = (IOKLink) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, oKLink.getLinkParameterList());
      appendToList(children, oKLink.getPropertyList());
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

  private static final class KOLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {

    private static final Comparator<Object> CHILDREN_COMPARATOR = WebMLTreeChildrenComparator.INSTANCE;

    public KOLinkTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IKOLink kOLink = (IKOLink) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, kOLink.getLinkParameterList());
      appendToList(children, kOLink.getPropertyList());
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

  /**
   * Sub-units nest recursively, like sub-VRules, and keep the unsorted order: sub-units, then
   * VRules, then properties.
   */
  private static final class SubUnitTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public SubUnitTreeNodeConfig() {
      super(new WebMLTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      ISubUnit subUnit = (ISubUnit) modelElem;
      List<IMFElement> children = new ArrayList<>();
      appendToList(children, subUnit.getSubUnitList());
      appendToList(children, subUnit.getVRuleList());
      appendToList(children, subUnit.getPropertyList());
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
    }

    /**
     * SubUnitDirectEditHandler, as in the sub-VRule case, replaces the NameDirectEditHandler used
     * by the other tree configs.
     */
    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new SubUnitDirectEditHandler();
    }
  }
}
