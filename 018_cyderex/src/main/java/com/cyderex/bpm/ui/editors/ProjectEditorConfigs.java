/*
 * Builds the three lookup tables a model-driven BPM editor uses to decide how each model interface
 * is shown: as a node on the diagram, as a connection between nodes, or as an item in the outline
 * tree. Each table is filled once, during class initialization, by a private factory method and
 * then wrapped read-only. Each entry is a private nested config object that names the model lists
 * supplying an element's children and its source and target connections, and builds fresh figures,
 * edit policies and direct-edit or double-click handlers on request. Several of those policies are
 * given a table from this class, but read it only after initialization has finished.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IComplexGateway;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEndCancel;
import com.cyderex.bpm.model.IEndCompensation;
import com.cyderex.bpm.model.IEndError;
import com.cyderex.bpm.model.IEndEvent;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IEndMultiple;
import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IEndTerminate;
import com.cyderex.bpm.model.IExclusiveEventGateway;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGroup;
import com.cyderex.bpm.model.IInclusiveGateway;
import com.cyderex.bpm.model.IIntermediateCatchingCancel;
import com.cyderex.bpm.model.IIntermediateCatchingCompensation;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingError;
import com.cyderex.bpm.model.IIntermediateCatchingLink;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateCatchingMultiple;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.bpm.model.IIntermediateThrowingCompensation;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingMultiple;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProperty;
import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.IStartMultiple;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.bpm.ui.commands.ReconnectFlowConnectorSourceCommand;
import com.cyderex.bpm.ui.commands.ReconnectFlowConnectorTargetCommand;
import com.cyderex.bpm.ui.commands.ReconnectMessageFlowSourceCommand;
import com.cyderex.bpm.ui.commands.ReconnectMessageFlowTargetCommand;
import com.cyderex.bpm.ui.editpolicies.AssociatedEventsLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.BPMGraphicalNodeEditPolicy;
import com.cyderex.bpm.ui.editpolicies.BPMProjectLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.BPMXYLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.DefaultLeafLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.FlowConnectorLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.LaneLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.PoolLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.TaskLayoutEditPolicy;
import com.cyderex.bpm.ui.figures.AssociatedEventsFigure;
import com.cyderex.bpm.ui.figures.BPMCommentFigure;
import com.cyderex.bpm.ui.figures.BPMProjectFigure;
import com.cyderex.bpm.ui.figures.ComplexGatewayFigure;
import com.cyderex.bpm.ui.figures.EmbeddedProcessFigure;
import com.cyderex.bpm.ui.figures.EmbeddedSubprocessFigure;
import com.cyderex.bpm.ui.figures.EndCancelFigure;
import com.cyderex.bpm.ui.figures.EndCompensationFigure;
import com.cyderex.bpm.ui.figures.EndErrorFigure;
import com.cyderex.bpm.ui.figures.EndEventFigure;
import com.cyderex.bpm.ui.figures.EndMessageFigure;
import com.cyderex.bpm.ui.figures.EndMultipleFigure;
import com.cyderex.bpm.ui.figures.EndSignalFigure;
import com.cyderex.bpm.ui.figures.EndTerminateFigure;
import com.cyderex.bpm.ui.figures.ExclusiveEventGatewayFigure;
import com.cyderex.bpm.ui.figures.ExclusiveGatewayFigure;
import com.cyderex.bpm.ui.figures.FlowConnectorFigure;
import com.cyderex.bpm.ui.figures.GroupFigure;
import com.cyderex.bpm.ui.figures.InclusiveGatewayFigure;
import com.cyderex.bpm.ui.figures.IntermediateCatchingCancelFigure;
import com.cyderex.bpm.ui.figures.IntermediateCatchingCompensationFigure;
import com.cyderex.bpm.ui.figures.IntermediateCatchingConditionalFigure;
import com.cyderex.bpm.ui.figures.IntermediateCatchingErrorFigure;
import com.cyderex.bpm.ui.figures.IntermediateCatchingLinkFigure;
import com.cyderex.bpm.ui.figures.IntermediateCatchingMessageFigure;
import com.cyderex.bpm.ui.figures.IntermediateCatchingMultipleFigure;
import com.cyderex.bpm.ui.figures.IntermediateCatchingSignalFigure;
import com.cyderex.bpm.ui.figures.IntermediateCatchingTimerFigure;
import com.cyderex.bpm.ui.figures.IntermediateThrowingCompensationFigure;
import com.cyderex.bpm.ui.figures.IntermediateThrowingEventFigure;
import com.cyderex.bpm.ui.figures.IntermediateThrowingLinkFigure;
import com.cyderex.bpm.ui.figures.IntermediateThrowingMessageFigure;
import com.cyderex.bpm.ui.figures.IntermediateThrowingMultipleFigure;
import com.cyderex.bpm.ui.figures.IntermediateThrowingSignalFigure;
import com.cyderex.bpm.ui.figures.LaneFigure;
import com.cyderex.bpm.ui.figures.MeasurementFigure;
import com.cyderex.bpm.ui.figures.MessageFlowFigure;
import com.cyderex.bpm.ui.figures.ParallelGatewayFigure;
import com.cyderex.bpm.ui.figures.PoolFigure;
import com.cyderex.bpm.ui.figures.StartConditionalFigure;
import com.cyderex.bpm.ui.figures.StartEventFigure;
import com.cyderex.bpm.ui.figures.StartMessageFigure;
import com.cyderex.bpm.ui.figures.StartMultipleFigure;
import com.cyderex.bpm.ui.figures.StartSignalFigure;
import com.cyderex.bpm.ui.figures.StartTimerFigure;
import com.cyderex.bpm.ui.figures.SubprocessFigure;
import com.cyderex.bpm.ui.figures.TaskFigure;
import com.cyderex.bpm.ui.figures.TextAnnotationFigure;
import com.cyderex.bpm.ui.viewers.BPMTreeChildrenComparator;
import com.cyderex.bpm.ui.viewers.BPMTreePresentation;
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
import com.cyderex.commons.mf.ui.editors.TextDirectEditHandler;
import com.cyderex.commons.mf.ui.editpolicies.DefaultLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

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
 * ProjectEditor configurations.
 */
public final class ProjectEditorConfigs {

  /**
   * Keyed by model interface rather than implementation class, so any lookup must resolve an
   * element to one of these exact interfaces. An interface absent here has no diagram node config.
   * Wrapping with unmodifiableMap makes put or remove through this field throw
   * UnsupportedOperationException. The config objects inside are still single shared instances, so
   * any state a base config keeps is seen by every caller.
   */
  public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS = Collections
      .unmodifiableMap(createGraphNodeConfigs());

  /**
   * Holds only IFlowConnector and IMessageFlow. The same two interfaces also have tree entries, so
   * connections can be listed in the outline, but they have no node entry.
   */
  public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS = Collections
      .unmodifiableMap(createConnectionConfigs());

  /**
   * Static fields initialize in textual order, so this table is built last. Nothing reads it while
   * it is being built, because the tree configs touch TREE_NODE_CONFIGS only inside
   * createTreeContainerEditPolicy, which runs after initialization. Reading it from a config
   * constructor would see null at that point.
   */
  public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> TREE_NODE_CONFIGS = Collections
      .unmodifiableMap(createTreeNodeConfigs());

  /**
   * Creates exactly one config instance per interface, shared by every element of that type.
   * HashMap keeps no iteration order, so callers must not rely on the order of keys or values. A
   * second put with a key already present would silently replace the first config.
   */
  private static Map<Class<? extends IMFElement>, IMFGraphNodeConfig> createGraphNodeConfigs() {
    // The map is mutable only inside this method; the field initializer wraps the returned map
    // before it is published.
    Map<Class<? extends IMFElement>, IMFGraphNodeConfig> configs = new HashMap<Class<? extends IMFElement>, IMFGraphNodeConfig>();

    // The project, pool, lane, embedded process and associated-events configs pass null position
    // keys to their base constructor. The placed nodes below pass attribute names instead.
    configs.put(IBPMProject.class, new BPMProjectGraphNodeConfig());
    configs.put(IPool.class, new PoolGraphNodeConfig());
    configs.put(ILane.class, new LaneGraphNodeConfig());
    configs.put(IGroup.class, new GroupGraphNodeConfig());
    configs.put(ITask.class, new TaskGraphNodeConfig());
    configs.put(ISubprocess.class, new SubprocessGraphNodeConfig());
    configs.put(IEmbeddedSubprocess.class, new EmbeddedSubprocessGraphNodeConfig());
    configs.put(IEmbeddedProcess.class, new EmbeddedProcessGraphNodeConfig());
    // IAssociatedEvents has a node entry but no entry in TREE_NODE_CONFIGS.
    configs.put(IAssociatedEvents.class, new AssociatedEventsGraphNodeConfig());
    configs.put(IEndSignal.class, new EndSignalGraphNodeConfig());
    configs.put(IEndError.class, new EndErrorGraphNodeConfig());
    configs.put(IEndMessage.class, new EndMessageGraphNodeConfig());
    configs.put(IIntermediateCatchingSignal.class, new IntermediateCatchingSignalGraphNodeConfig());
    configs.put(IIntermediateCatchingError.class, new IntermediateCatchingErrorGraphNodeConfig());
    configs.put(IIntermediateCatchingMessage.class, new IntermediateCatchingMessageGraphNodeConfig());
    configs.put(IIntermediateCatchingTimer.class, new IntermediateCatchingTimerGraphNodeConfig());
    configs.put(IIntermediateCatchingConditional.class, new IntermediateCatchingConditionalGraphNodeConfig());
    configs.put(IIntermediateThrowingSignal.class, new IntermediateThrowingSignalGraphNodeConfig());
    configs.put(IIntermediateThrowingMessage.class, new IntermediateThrowingMessageGraphNodeConfig());
    // IEndEvent is registered next to its specific variants such as IEndSignal. Each variant has
    // its own entry, so changing this config does not change them.
    configs.put(IEndEvent.class, new EndEventGraphNodeConfig());
    configs.put(IIntermediateThrowingCompensation.class, new IntermediateThrowingCompensationGraphNodeConfig());
    configs.put(IIntermediateThrowingLink.class, new IntermediateThrowingLinkGraphNodeConfig());
    configs.put(IIntermediateThrowingMultiple.class, new IntermediateThrowingMultipleGraphNodeConfig());
    configs.put(IEndCancel.class, new EndCancelGraphNodeConfig());
    configs.put(IEndCompensation.class, new EndCompensationGraphNodeConfig());
    configs.put(IEndMultiple.class, new EndMultipleGraphNodeConfig());
    configs.put(IEndTerminate.class, new EndTerminateGraphNodeConfig());
    configs.put(IExclusiveGateway.class, new ExclusiveGatewayGraphNodeConfig());
    configs.put(IInclusiveGateway.class, new InclusiveGatewayGraphNodeConfig());
    configs.put(IParallelGateway.class, new ParallelGatewayGraphNodeConfig());
    configs.put(IComplexGateway.class, new ComplexGatewayGraphNodeConfig());
    configs.put(IExclusiveEventGateway.class, new ExclusiveEventGatewayGraphNodeConfig());
    // The generic intermediate event has its own entry, separate from the catching and throwing
    // variants registered around it.
    configs.put(IIntermediateEvent.class, new IntermediateEventGraphNodeConfig());
    configs.put(IStartEvent.class, new StartEventGraphNodeConfig());
    configs.put(IStartSignal.class, new StartSignalGraphNodeConfig());
    configs.put(IStartMessage.class, new StartMessageGraphNodeConfig());
    configs.put(IStartTimer.class, new StartTimerGraphNodeConfig());
    configs.put(IStartConditional.class, new StartConditionalGraphNodeConfig());
    configs.put(IStartMultiple.class, new StartMultipleGraphNodeConfig());
    // Text annotations, analyst notes and measurements are registered here without any connection
    // lists: their configs override neither connection method.
    configs.put(ITextAnnotation.class, new TextAnnotationGraphNodeConfig());
    // IAnalystNote appears only in this table, not in the tree table.
    configs.put(IAnalystNote.class, new AnalystNoteGraphNodeConfig());
    configs.put(IMeasurement.class, new MeasurementGraphNodeConfig());
    configs.put(IIntermediateCatchingCancel.class, new IntermediateCatchingCancelGraphNodeConfig());
    configs.put(IIntermediateCatchingCompensation.class, new IntermediateCatchingCompensationGraphNodeConfig());
    configs.put(IIntermediateCatchingLink.class, new IntermediateCatchingLinkGraphNodeConfig());
    configs.put(IIntermediateCatchingMultiple.class, new IntermediateCatchingMultipleGraphNodeConfig());
    return configs;
  }

  /**
   * The outline tree covers more interfaces than the diagram: parameters, triggers, properties and
   * both connection types have tree entries but no node entries. Like the node table, this map is
   * filled once and wrapped by its field initializer.
   */
  private static Map<Class<? extends IMFElement>, IMFTreeNodeConfig> createTreeNodeConfigs() {
    Map<Class<? extends IMFElement>, IMFTreeNodeConfig> configs = new HashMap<Class<? extends IMFElement>, IMFTreeNodeConfig>();

    configs.put(IBPMProject.class, new BPMProjectTreeNodeConfig());
    configs.put(IPool.class, new PoolTreeNodeConfig());
    // IParameters is reached in the tree as a child of pools and embedded processes, through their
    // getParameters calls.
    configs.put(IParameters.class, new ParametersTreeNodeConfig());
    configs.put(ILane.class, new LaneTreeNodeConfig());
    configs.put(IGroup.class, new GroupTreeNodeConfig());
    configs.put(ITask.class, new TaskTreeNodeConfig());
    configs.put(ISubprocess.class, new SubprocessTreeNodeConfig());
    configs.put(IEmbeddedSubprocess.class, new EmbeddedSubprocessTreeNodeConfig());
    configs.put(IEmbeddedProcess.class, new EmbeddedProcessTreeNodeConfig());
    configs.put(IEndSignal.class, new EndSignalTreeNodeConfig());
    configs.put(IEndError.class, new EndErrorTreeNodeConfig());
    configs.put(IEndMessage.class, new EndMessageTreeNodeConfig());
    configs.put(IIntermediateCatchingSignal.class, new IntermediateCatchingSignalTreeNodeConfig());
    configs.put(IIntermediateCatchingError.class, new IntermediateCatchingErrorTreeNodeConfig());
    configs.put(IIntermediateCatchingMessage.class, new IntermediateCatchingMessageTreeNodeConfig());
    configs.put(IIntermediateCatchingTimer.class, new IntermediateCatchingTimerTreeNodeConfig());
    configs.put(IIntermediateCatchingConditional.class, new IntermediateCatchingConditionalTreeNodeConfig());
    configs.put(IIntermediateThrowingSignal.class, new IntermediateThrowingSignalTreeNodeConfig());
    configs.put(IIntermediateThrowingMessage.class, new IntermediateThrowingMessageTreeNodeConfig());
    configs.put(IEndEvent.class, new EndEventTreeNodeConfig());
    configs.put(IExclusiveGateway.class, new ExclusiveGatewayTreeNodeConfig());
    configs.put(IInclusiveGateway.class, new InclusiveGatewayTreeNodeConfig());
    configs.put(IParallelGateway.class, new ParallelGatewayTreeNodeConfig());
    configs.put(IComplexGateway.class, new ComplexGatewayTreeNodeConfig());
    configs.put(IExclusiveEventGateway.class, new ExclusiveEventGatewayTreeNodeConfig());
    configs.put(IIntermediateEvent.class, new IntermediateEventTreeNodeConfig());
    configs.put(IStartEvent.class, new StartEventTreeNodeConfig());
    configs.put(IStartSignal.class, new StartSignalTreeNodeConfig());
    configs.put(IStartMessage.class, new StartMessageTreeNodeConfig());
    configs.put(IStartTimer.class, new StartTimerTreeNodeConfig());
    // ITrigger is listed under start timers in the tree; it has no node config and cannot appear
    // on the diagram through this table.
    configs.put(ITrigger.class, new TriggerTreeNodeConfig());
    configs.put(IStartConditional.class, new StartConditionalTreeNodeConfig());
    configs.put(IStartMultiple.class, new StartMultipleTreeNodeConfig());
    configs.put(IIntermediateCatchingCancel.class, new IntermediateCatchingCancelTreeNodeConfig());
    configs.put(IIntermediateCatchingCompensation.class, new IntermediateCatchingCompensationTreeNodeConfig());
    configs.put(IIntermediateCatchingLink.class, new IntermediateCatchingLinkTreeNodeConfig());
    configs.put(IIntermediateCatchingMultiple.class, new IntermediateCatchingMultipleTreeNodeConfig());
    configs.put(IIntermediateThrowingCompensation.class, new IntermediateThrowingCompensationTreeNodeConfig());
    configs.put(IIntermediateThrowingLink.class, new IntermediateThrowingLinkTreeNodeConfig());
    configs.put(IIntermediateThrowingMultiple.class, new IntermediateThrowingMultipleTreeNodeConfig());
    configs.put(IEndCancel.class, new EndCancelTreeNodeConfig());
    configs.put(IEndCompensation.class, new EndCompensationTreeNodeConfig());
    configs.put(IEndMultiple.class, new EndMultipleTreeNodeConfig());
    configs.put(IEndTerminate.class, new EndTerminateTreeNodeConfig());
    // Connections become tree items here, listed under the elements that return them from
    // getOutgoingFlowConnectorList or getOutgoingMessageFlowList.
    configs.put(IFlowConnector.class, new FlowConnectorTreeNodeConfig());
    configs.put(IMessageFlow.class, new MessageFlowTreeNodeConfig());
    // IProperty is registered in this table only; nothing else in this file adds properties to a
    // child list.
    configs.put(IProperty.class, new PropertyTreeNodeConfig());
    configs.put(IMeasurement.class, new MeasurementTreeNodeConfig());
    configs.put(IParameter.class, new ParameterTreeNodeConfig());
    configs.put(ITextAnnotation.class, new TextAnnotationTreeNodeConfig());
    return configs;
  }

  /**
   * The connection table holds only two entries. A connection model of any other interface finds
   * no config here.
   */
  private static Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> createConnectionConfigs() {
    Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> configs = new HashMap<Class<? extends IMFElement>, IMFGraphConnectionConfig>();

    configs.put(IFlowConnector.class, new FlowConnectorConnectionConfig());
    configs.put(IMessageFlow.class, new MessageFlowConnectionConfig());
    return configs;
  }

  /**
   * IBPMProject graph node configuration for ProjectEditor.
   */
  private static final class BPMProjectGraphNodeConfig extends AbstractMFGraphNodeConfig {

    /**
     * The diagram root. It passes null for both position keys, like the other container configs,
     * while placed nodes pass "gr:x" and "gr:y".
     */
    public BPMProjectGraphNodeConfig() {
      super(null, null);
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      // The cast assumes the lookup matched the element to IBPMProject. An element of another type
      // reaching this method throws ClassCastException.
      IBPMProject bPMProject = (IBPMProject) modelElem;
      // A new list on every call, so callers may change the result without touching the model's
      // own list.
      List children = new ArrayList();
      // Only the graph pool list is shown on the diagram. The tree config for the same project
      // reads getPoolList, a different accessor, so the two views are fed from separate lists.
      appendToList(children, bPMProject.getGraphPoolList());
      return children;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // A new figure per call, so each edit part owns its figure and none are shared between
      // diagram elements.
      return new BPMProjectFigure();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      // Every node config in this file returns a new BPMGraphicalNodeEditPolicy from this method,
      // so connection handling is uniform across node types. Each call gives a separate instance.
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // The project's own layout policy; it is not given a config table, unlike the lane, group
      // and embedded-process policies.
      return new BPMProjectLayoutEditPolicy();
    }
  }

  /**
   * IPool graph node configuration for ProjectEditor.
   */
  private static final class PoolGraphNodeConfig extends AbstractMFGraphNodeConfig {

    /**
     * Pools pass null position keys. They carry message flows but no flow connectors.
     */
    public PoolGraphNodeConfig() {
      super(null, null);
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      // Same cast precondition as the other configs: the element must implement IPool.
      IPool pool = (IPool) modelElem;
      List children = new ArrayList();
      // A pool's diagram children are only its graph lanes; its parameters appear only in the
      // tree.
      appendToList(children, pool.getGraphLaneList());
      return children;
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IPool pool = (IPool) modelElem;
      List conns = new ArrayList();
      // Message flows leaving the pool are its source connections. Flow connectors are never added
      // for pools, so a flow connector cannot attach to a pool through this config.
      appendToList(conns, pool.getOutgoingMessageFlowList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IPool pool = (IPool) modelElem;
      List conns = new ArrayList();
      // Incoming message flows are the target side. Each message flow is reported by its source
      // element as a source connection and by its target element as a target connection.
      appendToList(conns, pool.getIncomingMessageFlowList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new PoolFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Pools and lanes use their own name handlers from this package; other named nodes here use
      // the shared NameDirectEditHandler.
      return new PoolNameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Pool-specific layout policy, created fresh on each call.
      return new PoolLayoutEditPolicy();
    }
  }

  /**
   * ILane graph node configuration for ProjectEditor.
   */
  private static final class LaneGraphNodeConfig extends AbstractMFGraphNodeConfig {

    /**
     * Lanes pass null position keys like the other containers. They have no connection overrides,
     * so no connections are attached to them here.
     */
    public LaneGraphNodeConfig() {
      super(null, null);
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      // The append order below fixes the child order the diagram receives: groups, then nodes,
      // then annotations, comments and measurements.
      ILane lane = (ILane) modelElem;
      List children = new ArrayList();
      // Groups come before nodes here, while the group and embedded-process configs append nodes
      // first.
      appendToList(children, lane.getGroupList());
      appendToList(children, lane.getBPMNodeList());
      appendToList(children, lane.getTextAnnotationList());
      // Comments are diagram children of a lane but are not listed by the lane's tree config,
      // which appends only nodes, groups, annotations and measurements.
      appendToList(children, lane.getAllGraphCommentList());
      // Measurements are included both here and in the lane's tree children.
      appendToList(children, lane.getAllGraphMeasurementList());
      return children;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new LaneFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Lane-specific name handler, created per call.
      return new LaneNameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // The lane layout policy gets the node table, so it can look up configs for the children it
      // lays out. The table is already complete when this runs, because this method is called only
      // after class initialization.
      return new LaneLayoutEditPolicy(ProjectEditorConfigs.GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * IGroup graph node configuration for ProjectEditor.
   */
  private static final class GroupGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public GroupGraphNodeConfig() {
      // Groups are placed by the "gr:x" and "gr:y" keys, unlike lanes and pools, which pass null.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IGroup group = (IGroup) modelElem;
      List children = new ArrayList();
      // Nodes first, then nested groups, so a group can contain groups. Annotations, comments and
      // measurements follow.
      appendToList(children, group.getBPMNodeList());
      appendToList(children, group.getGroupList());
      appendToList(children, group.getTextAnnotationList());
      // Comments appear among a group's diagram children but not among its tree children.
      appendToList(children, group.getAllGraphCommentList());
      appendToList(children, group.getAllGraphMeasurementList());
      return children;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new GroupFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // The shared name handler, as for most named elements here.
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Groups lay out their children with the XY policy and the full node table. The same policy
      // is used inside embedded processes.
      return new BPMXYLayoutEditPolicy(ProjectEditorConfigs.GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * ITask graph node configuration for ProjectEditor.
   */
  private static final class TaskGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public TaskGraphNodeConfig() {
      // Tasks are placed by "gr:x" and "gr:y" and carry flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      ITask task = (ITask) modelElem;
      List children = new ArrayList();
      // Associated events are the task's only diagram children. They are drawn inside the task
      // figure and laid out by TaskLayoutEditPolicy.
      appendToList(children, task.getAssociatedEventList());
      return children;
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      ITask task = (ITask) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors make the task a connection source. Message flows are not added
      // for tasks.
      appendToList(conns, task.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      ITask task = (ITask) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors make it a connection target. The editor matches a connector to
      // its ends through these two lists, so a connector missing from either list is left without
      // an attached end on the diagram.
      appendToList(conns, task.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new TaskFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Tasks rename in place through the shared name handler.
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Tasks, subprocesses and embedded subprocesses all use this policy for their children.
      return new TaskLayoutEditPolicy();
    }
  }

  /**
   * ISubprocess graph node configuration for ProjectEditor.
   */
  private static final class SubprocessGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public SubprocessGraphNodeConfig() {
      // Subprocesses mirror the task config: the same position keys, connection lists and layout
      // policy, differing only in the figure.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      ISubprocess subprocess = (ISubprocess) modelElem;
      List children = new ArrayList();
      // As for tasks, associated events are the only diagram children.
      appendToList(children, subprocess.getAssociatedEventList());
      return children;
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      ISubprocess subprocess = (ISubprocess) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors only.
      appendToList(conns, subprocess.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      ISubprocess subprocess = (ISubprocess) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors only.
      appendToList(conns, subprocess.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Subprocess figure; the rest of the behaviour matches the task config.
      return new SubprocessFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Shares the task layout policy, so both arrange associated events the same way.
      return new TaskLayoutEditPolicy();
    }
  }

  /**
   * IEmbeddedSubprocess graph node configuration for ProjectEditor.
   */
  private static final class EmbeddedSubprocessGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EmbeddedSubprocessGraphNodeConfig() {
      // Placed like a task, but its children include the nested process as well as associated
      // events.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) modelElem;
      List children = new ArrayList();
      // The graphical embedded process is appended first. The tree config reads getEmbeddedProcess
      // instead, a different accessor.
      appendToList(children, embeddedSubprocess.getGraphicalEmbeddedProcess());
      // getAssociatedEvents is used here, whereas the tree config and the task configs use
      // getAssociatedEventList.
      appendToList(children, embeddedSubprocess.getAssociatedEvents());
      return children;
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) modelElem;
      List conns = new ArrayList();
      // Flow connectors connect the embedded subprocess as a whole, not its inner process.
      appendToList(conns, embeddedSubprocess.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors only; no message flows.
      appendToList(conns, embeddedSubprocess.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Each call builds a new figure.
      return new EmbeddedSubprocessFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Renames the subprocess itself; the inner process config sets no direct-edit handler.
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // The task layout policy handles both the embedded process child and the associated events.
      return new TaskLayoutEditPolicy();
    }
  }

  /**
   * IEmbeddedProcess graph node configuration for ProjectEditor.
   */
  private static final class EmbeddedProcessGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EmbeddedProcessGraphNodeConfig() {
      // The inner process of an embedded subprocess. It passes null position keys, since it is
      // laid out by its parent's task layout policy.
      super(null, null);
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IEmbeddedProcess embeddedProcess = (IEmbeddedProcess) modelElem;
      List children = new ArrayList();
      // Children follow the group order: nodes, groups, annotations, comments, measurements.
      appendToList(children, embeddedProcess.getBPMNodeList());
      appendToList(children, embeddedProcess.getGroupList());
      appendToList(children, embeddedProcess.getTextAnnotationList());
      // Comments are diagram children here; the embedded-process tree config lists parameters in
      // their place.
      appendToList(children, embeddedProcess.getAllGraphCommentList());
      appendToList(children, embeddedProcess.getAllGraphMeasurementList());
      return children;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Each call builds a new figure.
      return new EmbeddedProcessFigure();
    }

    @Override
    public final IMFDoubleClickHandler getDoubleClickHandler() {
      // The only config in this file that supplies a double-click handler. It sets no direct-edit
      // handler, so the inner process has no in-place rename.
      return new EmbeddedProcessDoubleClickHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Uses the XY policy with the node table, as groups do, so nodes inside are placed at their
      // stored positions.
      return new BPMXYLayoutEditPolicy(ProjectEditorConfigs.GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * IAssociatedEvents graph node configuration for ProjectEditor.
   */
  private static final class AssociatedEventsGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public AssociatedEventsGraphNodeConfig() {
      // A container for events attached to an activity. It passes null keys and has no connection
      // overrides.
      super(null, null);
    }

    @Override
    public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
      IAssociatedEvents associatedEvents = (IAssociatedEvents) modelElem;
      List children = new ArrayList();
      // The only children are the associated events. No other containment is exposed.
      appendToList(children, associatedEvents.getAssociatedEventList());
      return children;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Each call builds a new figure.
      return new AssociatedEventsFigure();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Dedicated layout policy for the attached events.
      return new AssociatedEventsLayoutEditPolicy();
    }
  }

  /**
   * IEndSignal graph node configuration for ProjectEditor.
   */
  private static final class EndSignalGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EndSignalGraphNodeConfig() {
      // End events in this file override only the target side, so they never act as flow connector
      // sources on the diagram.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      // The element must implement IEndSignal.
      IEndSignal endSignal = (IEndSignal) modelElem;
      List conns = new ArrayList();
      // Only incoming flow connectors. The tree config still lists the same element's outgoing
      // flow connectors, a list this graph config never reads.
      appendToList(conns, endSignal.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      return new EndSignalFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // End, start, throwing and gateway configs use the default layout policy. The intermediate
      // catching configs use the leaf variant instead.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IEndError graph node configuration for ProjectEditor.
   */
  private static final class EndErrorGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EndErrorGraphNodeConfig() {
      // Same shape as the end-signal config: positioned, target connections only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IEndError endError = (IEndError) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors only.
      appendToList(conns, endError.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Error end figure.
      return new EndErrorFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy, as for the other end events.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IEndMessage graph node configuration for ProjectEditor.
   */
  private static final class EndMessageGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EndMessageGraphNodeConfig() {
      // The message end event is the only end event here with a source side, and that side is
      // message flows only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IEndMessage endMessage = (IEndMessage) modelElem;
      List conns = new ArrayList();
      // Outgoing message flows are its source connections. No outgoing flow connectors are read,
      // so sequence flow ends here while a message can still leave.
      appendToList(conns, endMessage.getOutgoingMessageFlowList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IEndMessage endMessage = (IEndMessage) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors bring the sequence flow in.
      appendToList(conns, endMessage.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Message end figure.
      return new EndMessageFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateCatchingSignal graph node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingSignalGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateCatchingSignalGraphNodeConfig() {
      // Catching intermediate events connect on both sides with flow connectors and use the leaf
      // layout policy.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateCatchingSignal intermediateCatchingSignal = (IIntermediateCatchingSignal) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors only.
      appendToList(conns, intermediateCatchingSignal.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateCatchingSignal intermediateCatchingSignal = (IIntermediateCatchingSignal) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors only.
      appendToList(conns, intermediateCatchingSignal.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Signal-catching figure.
      return new IntermediateCatchingSignalFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Catching events use DefaultLeafLayoutEditPolicy, while throwing events use
      // DefaultLayoutEditPolicy.
      return new DefaultLeafLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateCatchingError graph node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingErrorGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateCatchingErrorGraphNodeConfig() {
      // Positioned catching event, connected on both sides by flow connectors.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateCatchingError intermediateCatchingError = (IIntermediateCatchingError) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateCatchingError.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateCatchingError intermediateCatchingError = (IIntermediateCatchingError) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateCatchingError.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Error-catching figure.
      return new IntermediateCatchingErrorFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Leaf layout policy, as for the other catching events.
      return new DefaultLeafLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateCatchingMessage graph node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingMessageGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateCatchingMessageGraphNodeConfig() {
      // The message-catching variant also accepts incoming message flows.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateCatchingMessage intermediateCatchingMessage = (IIntermediateCatchingMessage) modelElem;
      List conns = new ArrayList();
      // Outgoing side carries flow connectors only.
      appendToList(conns, intermediateCatchingMessage.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateCatchingMessage intermediateCatchingMessage = (IIntermediateCatchingMessage) modelElem;
      List conns = new ArrayList();
      // Flow connectors are appended before message flows, so the returned list holds both kinds
      // of connection, connectors first.
      appendToList(conns, intermediateCatchingMessage.getIncomingFlowConnectorList());
      // Incoming message flows let a message reach this event. The matching source side is the
      // getOutgoingMessageFlowList of a pool or message-throwing element.
      appendToList(conns, intermediateCatchingMessage.getIncomingMessageFlowList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Message-catching figure.
      return new IntermediateCatchingMessageFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Leaf layout policy.
      return new DefaultLeafLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateCatchingTimer graph node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingTimerGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateCatchingTimerGraphNodeConfig() {
      // Timer-catching event, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateCatchingTimer intermediateCatchingTimer = (IIntermediateCatchingTimer) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateCatchingTimer.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateCatchingTimer intermediateCatchingTimer = (IIntermediateCatchingTimer) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors only; a timer takes no message flows.
      appendToList(conns, intermediateCatchingTimer.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Timer figure.
      return new IntermediateCatchingTimerFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Leaf layout policy.
      return new DefaultLeafLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateCatchingConditional graph node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingConditionalGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateCatchingConditionalGraphNodeConfig() {
      // Conditional-catching event with the same connection shape as the timer.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateCatchingConditional intermediateCatchingConditional = (IIntermediateCatchingConditional) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateCatchingConditional.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateCatchingConditional intermediateCatchingConditional = (IIntermediateCatchingConditional) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateCatchingConditional.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Conditional figure.
      return new IntermediateCatchingConditionalFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Leaf layout policy.
      return new DefaultLeafLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateThrowingSignal graph node configuration for ProjectEditor.
   */
  private static final class IntermediateThrowingSignalGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateThrowingSignalGraphNodeConfig() {
      // Throwing events connect on both sides but use the default layout policy, not the leaf one.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateThrowingSignal intermediateThrowingSignal = (IIntermediateThrowingSignal) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateThrowingSignal.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateThrowingSignal intermediateThrowingSignal = (IIntermediateThrowingSignal) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateThrowingSignal.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Signal-throwing figure.
      return new IntermediateThrowingSignalFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy, unlike the catching events.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateThrowingMessage graph node configuration for ProjectEditor.
   */
  private static final class IntermediateThrowingMessageGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateThrowingMessageGraphNodeConfig() {
      // The message-throwing variant adds outgoing message flows to its source side.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateThrowingMessage intermediateThrowingMessage = (IIntermediateThrowingMessage) modelElem;
      List conns = new ArrayList();
      // Flow connectors come first, then message flows, so the source list mixes both kinds.
      appendToList(conns, intermediateThrowingMessage.getOutgoingFlowConnectorList());
      // Outgoing message flows make this element a message source, paired on the target side with
      // the incoming message flow lists of pools, message-catching events and message start
      // events.
      appendToList(conns, intermediateThrowingMessage.getOutgoingMessageFlowList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateThrowingMessage intermediateThrowingMessage = (IIntermediateThrowingMessage) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors only; no message flows arrive here.
      appendToList(conns, intermediateThrowingMessage.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Message-throwing figure.
      return new IntermediateThrowingMessageFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IEndEvent graph node configuration for ProjectEditor.
   */
  private static final class EndEventGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EndEventGraphNodeConfig() {
      // The generic end event: positioned and target-only, like its specific variants.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IEndEvent endEvent = (IEndEvent) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors only.
      appendToList(conns, endEvent.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Generic end figure.
      return new EndEventFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateThrowingCompensation graph node configuration for ProjectEditor.
   */
  private static final class IntermediateThrowingCompensationGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateThrowingCompensationGraphNodeConfig() {
      // Compensation-throwing event, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateThrowingCompensation intermediateThrowingCompensation = (IIntermediateThrowingCompensation) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateThrowingCompensation.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateThrowingCompensation intermediateThrowingCompensation = (IIntermediateThrowingCompensation) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateThrowingCompensation.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Compensation-throwing figure.
      return new IntermediateThrowingCompensationFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateThrowingLink graph node configuration for ProjectEditor.
   */
  private static final class IntermediateThrowingLinkGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateThrowingLinkGraphNodeConfig() {
      // Link-throwing event. It reads both flow connector lists; it does not hide its outgoing
      // side.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateThrowingLink intermediateThrowingLink = (IIntermediateThrowingLink) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateThrowingLink.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateThrowingLink intermediateThrowingLink = (IIntermediateThrowingLink) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateThrowingLink.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Link-throwing figure.
      return new IntermediateThrowingLinkFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateThrowingMultiple graph node configuration for ProjectEditor.
   */
  private static final class IntermediateThrowingMultipleGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateThrowingMultipleGraphNodeConfig() {
      // Multiple-throwing event, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateThrowingMultiple intermediateThrowingMultiple = (IIntermediateThrowingMultiple) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateThrowingMultiple.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateThrowingMultiple intermediateThrowingMultiple = (IIntermediateThrowingMultiple) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateThrowingMultiple.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Multiple-throwing figure.
      return new IntermediateThrowingMultipleFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IEndCancel graph node configuration for ProjectEditor.
   */
  private static final class EndCancelGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EndCancelGraphNodeConfig() {
      // Cancel end event: positioned, target side only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IEndCancel endCancel = (IEndCancel) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, endCancel.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Cancel end figure.
      return new EndCancelFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IEndCompensation graph node configuration for ProjectEditor.
   */
  private static final class EndCompensationGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EndCompensationGraphNodeConfig() {
      // Compensation end event: positioned, target side only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IEndCompensation endCompensation = (IEndCompensation) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, endCompensation.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Compensation end figure.
      return new EndCompensationFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IEndMultiple graph node configuration for ProjectEditor.
   */
  private static final class EndMultipleGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EndMultipleGraphNodeConfig() {
      // Multiple end event: positioned, target side only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IEndMultiple endMultiple = (IEndMultiple) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, endMultiple.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Multiple end figure.
      return new EndMultipleFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IEndTerminate graph node configuration for ProjectEditor.
   */
  private static final class EndTerminateGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public EndTerminateGraphNodeConfig() {
      // Terminate end event: positioned, target side only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IEndTerminate endTerminate = (IEndTerminate) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, endTerminate.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Terminate figure.
      return new EndTerminateFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IExclusiveGateway graph node configuration for ProjectEditor.
   */
  private static final class ExclusiveGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public ExclusiveGatewayGraphNodeConfig() {
      // Gateways are positioned nodes connected by flow connectors on both sides. They have no
      // diagram children.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IExclusiveGateway exclusiveGateway = (IExclusiveGateway) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors; the tree config adds the gateway's parameters next to them, but
      // the diagram shows only connections.
      appendToList(conns, exclusiveGateway.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IExclusiveGateway exclusiveGateway = (IExclusiveGateway) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, exclusiveGateway.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Exclusive gateway figure.
      return new ExclusiveGatewayFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy, shared by every gateway config.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IInclusiveGateway graph node configuration for ProjectEditor.
   */
  private static final class InclusiveGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public InclusiveGatewayGraphNodeConfig() {
      // Same connection shape as the exclusive gateway.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IInclusiveGateway inclusiveGateway = (IInclusiveGateway) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, inclusiveGateway.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IInclusiveGateway inclusiveGateway = (IInclusiveGateway) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, inclusiveGateway.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Inclusive gateway figure.
      return new InclusiveGatewayFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IParallelGateway graph node configuration for ProjectEditor.
   */
  private static final class ParallelGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public ParallelGatewayGraphNodeConfig() {
      // Parallel gateway, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IParallelGateway parallelGateway = (IParallelGateway) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, parallelGateway.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IParallelGateway parallelGateway = (IParallelGateway) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, parallelGateway.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Parallel gateway figure.
      return new ParallelGatewayFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IComplexGateway graph node configuration for ProjectEditor.
   */
  private static final class ComplexGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public ComplexGatewayGraphNodeConfig() {
      // Complex gateway, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IComplexGateway complexGateway = (IComplexGateway) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, complexGateway.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IComplexGateway complexGateway = (IComplexGateway) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, complexGateway.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Complex gateway figure.
      return new ComplexGatewayFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IExclusiveEventGateway graph node configuration for ProjectEditor.
   */
  private static final class ExclusiveEventGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public ExclusiveEventGatewayGraphNodeConfig() {
      // Event-based exclusive gateway, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IExclusiveEventGateway exclusiveEventGateway = (IExclusiveEventGateway) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, exclusiveEventGateway.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IExclusiveEventGateway exclusiveEventGateway = (IExclusiveEventGateway) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, exclusiveEventGateway.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Event-based gateway figure.
      return new ExclusiveEventGatewayFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateEvent graph node configuration for ProjectEditor.
   */
  private static final class IntermediateEventGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateEventGraphNodeConfig() {
      // Generic intermediate event, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateEvent intermediateEvent = (IIntermediateEvent) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateEvent.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateEvent intermediateEvent = (IIntermediateEvent) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateEvent.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // The generic intermediate event is drawn with the throwing-event figure; no separate
      // generic figure is used.
      return new IntermediateThrowingEventFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy, not the leaf variant used by the catching events.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IStartEvent graph node configuration for ProjectEditor.
   */
  private static final class StartEventGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public StartEventGraphNodeConfig() {
      // Start events override only the source side, so they never act as flow connector targets on
      // the diagram.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IStartEvent startEvent = (IStartEvent) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors only.
      appendToList(conns, startEvent.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Generic start figure.
      return new StartEventFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IStartSignal graph node configuration for ProjectEditor.
   */
  private static final class StartSignalGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public StartSignalGraphNodeConfig() {
      // Signal start event: positioned, source side only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IStartSignal startSignal = (IStartSignal) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, startSignal.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Signal start figure.
      return new StartSignalFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IStartMessage graph node configuration for ProjectEditor.
   */
  private static final class StartMessageGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public StartMessageGraphNodeConfig() {
      // The message start event is the only start event here with a target side, and that side is
      // message flows only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IStartMessage startMessage = (IStartMessage) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors carry the sequence flow onward.
      appendToList(conns, startMessage.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IStartMessage startMessage = (IStartMessage) modelElem;
      List conns = new ArrayList();
      // Incoming message flows are the only target connections, so a sequence flow still cannot
      // end here while a message can.
      appendToList(conns, startMessage.getIncomingMessageFlowList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Message start figure.
      return new StartMessageFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IStartTimer graph node configuration for ProjectEditor.
   */
  private static final class StartTimerGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public StartTimerGraphNodeConfig() {
      // Timer start event: positioned, source side only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IStartTimer startTimer = (IStartTimer) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors; the timer's triggers appear only in the tree.
      appendToList(conns, startTimer.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Timer start figure.
      return new StartTimerFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IStartConditional graph node configuration for ProjectEditor.
   */
  private static final class StartConditionalGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public StartConditionalGraphNodeConfig() {
      // Conditional start event: positioned, source side only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IStartConditional startConditional = (IStartConditional) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, startConditional.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Conditional start figure.
      return new StartConditionalFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IStartMultiple graph node configuration for ProjectEditor.
   */
  private static final class StartMultipleGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public StartMultipleGraphNodeConfig() {
      // Multiple start event: positioned, source side only.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IStartMultiple startMultiple = (IStartMultiple) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, startMultiple.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Multiple start figure.
      return new StartMultipleFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * ITextAnnotation graph node configuration for ProjectEditor.
   */
  private static final class TextAnnotationGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public TextAnnotationGraphNodeConfig() {
      // Text annotations are positioned but override no child or connection methods; they are
      // added to diagrams through the text annotation lists of lanes, groups and embedded
      // processes.
      super("gr:x", "gr:y");
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Each call builds a new figure.
      return new TextAnnotationFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Annotations edit their text rather than a name, so they use the text handler.
      return new TextDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IAnalystNote graph node configuration for ProjectEditor.
   */
  private static final class AnalystNoteGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public AnalystNoteGraphNodeConfig() {
      // Analyst notes use "gr:commentX" and "gr:commentY" instead of "gr:x" and "gr:y", so their
      // position is stored under keys separate from other nodes'.
      super("gr:commentX", "gr:commentY");
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Drawn with the comment figure; notes enter the diagram through the getAllGraphCommentList
      // calls of lanes, groups and embedded processes.
      return new BPMCommentFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Text handler, like annotations, so the note's body is edited in place.
      return new TextDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IMeasurement graph node configuration for ProjectEditor.
   */
  private static final class MeasurementGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public MeasurementGraphNodeConfig() {
      // Measurements are positioned, have no connections, and rename through the name handler.
      super("gr:x", "gr:y");
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Each call builds a new figure.
      return new MeasurementFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Default layout policy.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateCatchingCancel graph node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingCancelGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateCatchingCancelGraphNodeConfig() {
      // Cancel-catching event, connected on both sides like the other catching events.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateCatchingCancel intermediateCatchingCancel = (IIntermediateCatchingCancel) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateCatchingCancel.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateCatchingCancel intermediateCatchingCancel = (IIntermediateCatchingCancel) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateCatchingCancel.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Cancel-catching figure.
      return new IntermediateCatchingCancelFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Leaf layout policy.
      return new DefaultLeafLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateCatchingCompensation graph node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingCompensationGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateCatchingCompensationGraphNodeConfig() {
      // Compensation-catching event, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateCatchingCompensation intermediateCatchingCompensation = (IIntermediateCatchingCompensation) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateCatchingCompensation.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateCatchingCompensation intermediateCatchingCompensation = (IIntermediateCatchingCompensation) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateCatchingCompensation.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Compensation-catching figure.
      return new IntermediateCatchingCompensationFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Leaf layout policy.
      return new DefaultLeafLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateCatchingLink graph node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingLinkGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateCatchingLinkGraphNodeConfig() {
      // Link-catching event, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateCatchingLink intermediateCatchingLink = (IIntermediateCatchingLink) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateCatchingLink.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateCatchingLink intermediateCatchingLink = (IIntermediateCatchingLink) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateCatchingLink.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Link-catching figure.
      return new IntermediateCatchingLinkFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Leaf layout policy.
      return new DefaultLeafLayoutEditPolicy();
    }
  }

  /**
   * IIntermediateCatchingMultiple graph node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingMultipleGraphNodeConfig extends AbstractMFGraphNodeConfig {

    public IntermediateCatchingMultipleGraphNodeConfig() {
      // Multiple-catching event, connected by flow connectors on both sides.
      super("gr:x", "gr:y");
    }

    @Override
    public final List getModelSourceConnections(IMFElement modelElem) {
      IIntermediateCatchingMultiple intermediateCatchingMultiple = (IIntermediateCatchingMultiple) modelElem;
      List conns = new ArrayList();
      // Outgoing flow connectors.
      appendToList(conns, intermediateCatchingMultiple.getOutgoingFlowConnectorList());
      return conns;
    }

    @Override
    public final List getModelTargetConnections(IMFElement modelElem) {
      IIntermediateCatchingMultiple intermediateCatchingMultiple = (IIntermediateCatchingMultiple) modelElem;
      List conns = new ArrayList();
      // Incoming flow connectors.
      appendToList(conns, intermediateCatchingMultiple.getIncomingFlowConnectorList());
      return conns;
    }

    @Override
    public final IMFFigure createFigure(IMFFigureBuilderContext context) {
      // Multiple-catching figure.
      return new IntermediateCatchingMultipleFigure();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }

    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new BPMGraphicalNodeEditPolicy();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Leaf layout policy.
      return new DefaultLeafLayoutEditPolicy();
    }
  }

  /**
   * IFlowConnector graph connection configuration for ProjectEditor.
   */
  private static final class FlowConnectorConnectionConfig extends AbstractMFGraphConnectionConfig {

    public FlowConnectorConnectionConfig() {
      // Flow connectors pass the "gr:bendpoints" key and true, while message flows pass null and
      // false. Only this connection type gets a bendpoint key.
      super("gr:bendpoints", true);
    }

    @Override
    public final IMFFigure createFigure() {
      // Each call builds a new figure; unlike node figures, it takes no builder context.
      return new FlowConnectorFigure();
    }

    @Override
    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      // Dragging a connector's source end onto another node produces this command from the
      // request. The new source must also return the connector from its
      // getOutgoingFlowConnectorList for the diagram to show it there.
      return new ReconnectFlowConnectorSourceCommand(request);
    }

    @Override
    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      // The target end is handled by a separate command, because the incoming list of a different
      // node changes.
      return new ReconnectFlowConnectorTargetCommand(request);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Connectors carry names edited in place through the shared handler.
      return new NameDirectEditHandler();
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Only flow connectors override the connection layout policy. The message flow config keeps
      // the base default.
      return new FlowConnectorLayoutEditPolicy();
    }
  }

  /**
   * IMessageFlow graph connection configuration for ProjectEditor.
   */
  private static final class MessageFlowConnectionConfig extends AbstractMFGraphConnectionConfig {

    public MessageFlowConnectionConfig() {
      // Null key and false: no bendpoint attribute is given for message flows, unlike flow
      // connectors.
      super(null, false);
    }

    @Override
    public final IMFFigure createFigure() {
      // Each call builds a new figure.
      return new MessageFlowFigure();
    }

    @Override
    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      // Message-flow-specific reconnect commands keep the message flow lists in sync rather than
      // the flow connector lists.
      return new ReconnectMessageFlowSourceCommand(request);
    }

    @Override
    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      // Target-end reconnect for message flows.
      return new ReconnectMessageFlowTargetCommand(request);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Message flows are named, like flow connectors. This config has no layout policy override.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IBPMProject tree node configuration for ProjectEditor.
   */
  private static final class BPMProjectTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Every tree config here uses the same comparator instance, so sibling order rules are
     * identical across the outline.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public BPMProjectTreeNodeConfig() {
      // Each config creates its own presentation object when the table is built; it is then shared
      // by every tree item of that type.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IBPMProject bPMProject = (IBPMProject) modelElem;
      // A new list per call, typed to IMFElement so the comparator can be applied.
      List<IMFElement> children = new ArrayList<IMFElement>();
      // The tree reads getPoolList, while the diagram reads getGraphPoolList.
      appendToList(children, bPMProject.getPoolList());
      // The sort overrides the append order. Collections.sort is stable, so only elements the
      // comparator ranks equal keep their append order.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // The container policy gets the tree table so it can look up configs for dropped or moved
      // children. Like the other tree configs, it reads the table only after initialization.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // The project is renamed in place from the tree, although its diagram config sets no
      // direct-edit handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IPool tree node configuration for ProjectEditor.
   */
  private static final class PoolTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator as every other tree config.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public PoolTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IPool pool = (IPool) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Lanes here come from getLaneList, while the diagram uses getGraphLaneList.
      appendToList(children, pool.getLaneList());
      // Only outgoing message flows are listed, so each message flow appears under the element it
      // leaves, not also under its target.
      appendToList(children, pool.getOutgoingMessageFlowList());
      // The parameters container is a child here and is expanded by ParametersTreeNodeConfig.
      appendToList(children, pool.getParameters());
      // Sorting mixes lanes, flows and parameters into the comparator's order.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // The tree uses the shared name handler, while the pool's diagram config uses the
      // pool-specific handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IParameters tree node configuration for ProjectEditor.
   */
  private static final class ParametersTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public ParametersTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IParameters parameters = (IParameters) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // The parameter list is the only child list; each parameter is then handled by
      // ParameterTreeNodeConfig.
      appendToList(children, parameters.getParameterList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Parameters are a container with no direct-edit handler, so the container node itself
      // cannot be renamed in place.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * ILane tree node configuration for ProjectEditor.
   */
  private static final class LaneTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public LaneTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      ILane lane = (ILane) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Nodes, groups, annotations and measurements; comments, which are diagram children, are
      // left out of the tree.
      appendToList(children, lane.getBPMNodeList());
      appendToList(children, lane.getGroupList());
      appendToList(children, lane.getTextAnnotationList());
      appendToList(children, lane.getAllGraphMeasurementList());
      // The append order differs from the diagram's, but the sort decides the final order anyway.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler, not the lane-specific one used on the diagram.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IGroup tree node configuration for ProjectEditor.
   */
  private static final class GroupTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public GroupTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IGroup group = (IGroup) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Same four lists as the lane tree config, without comments.
      appendToList(children, group.getBPMNodeList());
      appendToList(children, group.getGroupList());
      appendToList(children, group.getTextAnnotationList());
      appendToList(children, group.getAllGraphMeasurementList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * ITask tree node configuration for ProjectEditor.
   */
  private static final class TaskTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public TaskTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      ITask task = (ITask) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Associated events and outgoing connectors are both tree children, while on the diagram
      // connectors are connections, not children.
      appendToList(children, task.getAssociatedEventList());
      // Only outgoing connectors, so each connector is listed once, under its source.
      appendToList(children, task.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * ISubprocess tree node configuration for ProjectEditor.
   */
  private static final class SubprocessTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public SubprocessTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      ISubprocess subprocess = (ISubprocess) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Same children as the task tree config: associated events and outgoing connectors.
      appendToList(children, subprocess.getAssociatedEventList());
      appendToList(children, subprocess.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IEmbeddedSubprocess tree node configuration for ProjectEditor.
   */
  private static final class EmbeddedSubprocessTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EmbeddedSubprocessTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // getEmbeddedProcess here, while the diagram uses getGraphicalEmbeddedProcess.
      appendToList(children, embeddedSubprocess.getEmbeddedProcess());
      // getAssociatedEventList here, while the diagram uses getAssociatedEvents. Outgoing
      // connectors are not appended for this type, unlike the task and subprocess tree configs.
      appendToList(children, embeddedSubprocess.getAssociatedEventList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IEmbeddedProcess tree node configuration for ProjectEditor.
   */
  private static final class EmbeddedProcessTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EmbeddedProcessTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEmbeddedProcess embeddedProcess = (IEmbeddedProcess) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Nodes, groups and annotations first, as on the diagram.
      appendToList(children, embeddedProcess.getBPMNodeList());
      appendToList(children, embeddedProcess.getGroupList());
      appendToList(children, embeddedProcess.getTextAnnotationList());
      // Parameters are listed here, while the diagram lists comments at this point.
      appendToList(children, embeddedProcess.getParameters());
      appendToList(children, embeddedProcess.getAllGraphMeasurementList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // No direct-edit handler, matching the diagram config, which also sets none for the inner
      // process.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }
  }

  /**
   * IEndSignal tree node configuration for ProjectEditor.
   */
  private static final class EndSignalTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EndSignalTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEndSignal endSignal = (IEndSignal) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // The tree lists the end event's outgoing connectors, a list the graph config for this type
      // never reads.
      appendToList(children, endSignal.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IEndError tree node configuration for ProjectEditor.
   */
  private static final class EndErrorTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EndErrorTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEndError endError = (IEndError) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors, as for the other end events in the tree.
      appendToList(children, endError.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IEndMessage tree node configuration for ProjectEditor.
   */
  private static final class EndMessageTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EndMessageTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEndMessage endMessage = (IEndMessage) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors first, then message flows; the sort decides the order shown.
      appendToList(children, endMessage.getOutgoingFlowConnectorList());
      // Outgoing message flows appear under this event, matching its diagram source side.
      appendToList(children, endMessage.getOutgoingMessageFlowList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateCatchingSignal tree node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingSignalTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateCatchingSignalTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateCatchingSignal intermediateCatchingSignal = (IIntermediateCatchingSignal) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Only outgoing connectors; incoming ones are listed under their sources.
      appendToList(children, intermediateCatchingSignal.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateCatchingError tree node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingErrorTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateCatchingErrorTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateCatchingError intermediateCatchingError = (IIntermediateCatchingError) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateCatchingError.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateCatchingMessage tree node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingMessageTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateCatchingMessageTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateCatchingMessage intermediateCatchingMessage = (IIntermediateCatchingMessage) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Only outgoing connectors. Incoming message flows are listed under their source element,
      // not here.
      appendToList(children, intermediateCatchingMessage.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateCatchingTimer tree node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingTimerTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateCatchingTimerTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateCatchingTimer intermediateCatchingTimer = (IIntermediateCatchingTimer) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateCatchingTimer.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateCatchingConditional tree node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingConditionalTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateCatchingConditionalTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateCatchingConditional intermediateCatchingConditional = (IIntermediateCatchingConditional) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateCatchingConditional.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateThrowingSignal tree node configuration for ProjectEditor.
   */
  private static final class IntermediateThrowingSignalTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateThrowingSignalTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateThrowingSignal intermediateThrowingSignal = (IIntermediateThrowingSignal) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateThrowingSignal.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateThrowingMessage tree node configuration for ProjectEditor.
   */
  private static final class IntermediateThrowingMessageTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateThrowingMessageTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateThrowingMessage intermediateThrowingMessage = (IIntermediateThrowingMessage) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Connectors first, then message flows, mirroring the diagram source list.
      appendToList(children, intermediateThrowingMessage.getOutgoingFlowConnectorList());
      // Outgoing message flows are listed under this event, so each message flow appears under its
      // sender.
      appendToList(children, intermediateThrowingMessage.getOutgoingMessageFlowList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IEndEvent tree node configuration for ProjectEditor.
   */
  private static final class EndEventTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EndEventTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEndEvent endEvent = (IEndEvent) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors, as for the specific end events.
      appendToList(children, endEvent.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IExclusiveGateway tree node configuration for ProjectEditor.
   */
  private static final class ExclusiveGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public ExclusiveGatewayTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IExclusiveGateway exclusiveGateway = (IExclusiveGateway) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors first.
      appendToList(children, exclusiveGateway.getOutgoingFlowConnectorList());
      // The gateway's parameters are tree children too, as for the inclusive gateway; other
      // gateway tree configs list only connectors.
      appendToList(children, exclusiveGateway.getParameterList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IInclusiveGateway tree node configuration for ProjectEditor.
   */
  private static final class InclusiveGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public InclusiveGatewayTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IInclusiveGateway inclusiveGateway = (IInclusiveGateway) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors first.
      appendToList(children, inclusiveGateway.getOutgoingFlowConnectorList());
      // Parameters are listed next to the connectors, as for the exclusive gateway.
      appendToList(children, inclusiveGateway.getParameterList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IParallelGateway tree node configuration for ProjectEditor.
   */
  private static final class ParallelGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public ParallelGatewayTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IParallelGateway parallelGateway = (IParallelGateway) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only; no parameters for this gateway.
      appendToList(children, parallelGateway.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IComplexGateway tree node configuration for ProjectEditor.
   */
  private static final class ComplexGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public ComplexGatewayTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IComplexGateway complexGateway = (IComplexGateway) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, complexGateway.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IExclusiveEventGateway tree node configuration for ProjectEditor.
   */
  private static final class ExclusiveEventGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public ExclusiveEventGatewayTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IExclusiveEventGateway exclusiveEventGateway = (IExclusiveEventGateway) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, exclusiveEventGateway.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateEvent tree node configuration for ProjectEditor.
   */
  private static final class IntermediateEventTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateEventTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateEvent intermediateEvent = (IIntermediateEvent) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateEvent.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IStartEvent tree node configuration for ProjectEditor.
   */
  private static final class StartEventTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public StartEventTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IStartEvent startEvent = (IStartEvent) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors, matching the start event's diagram source side.
      appendToList(children, startEvent.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IStartSignal tree node configuration for ProjectEditor.
   */
  private static final class StartSignalTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public StartSignalTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IStartSignal startSignal = (IStartSignal) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, startSignal.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IStartMessage tree node configuration for ProjectEditor.
   */
  private static final class StartMessageTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public StartMessageTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IStartMessage startMessage = (IStartMessage) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only; incoming message flows are listed under their senders.
      appendToList(children, startMessage.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IStartTimer tree node configuration for ProjectEditor.
   */
  private static final class StartTimerTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public StartTimerTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IStartTimer startTimer = (IStartTimer) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Triggers are appended before connectors; each trigger is then handled by
      // TriggerTreeNodeConfig. The sort below decides the shown order.
      appendToList(children, startTimer.getTriggerList());
      // Outgoing connectors follow the triggers.
      appendToList(children, startTimer.getOutgoingFlowConnectorList());
      // Stable sort: triggers and connectors the comparator ranks equal keep the trigger-first
      // order.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * ITrigger tree node configuration for ProjectEditor.
   */
  private static final class TriggerTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public TriggerTreeNodeConfig() {
      // No comparator field and no getModelChildren override, so a trigger's children are whatever
      // the base config returns.
      super(new BPMTreePresentation());
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // The container policy is still supplied, with the tree table, although this config names no
      // child lists of its own.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Triggers are renamed in place through the shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IStartConditional tree node configuration for ProjectEditor.
   */
  private static final class StartConditionalTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public StartConditionalTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IStartConditional startConditional = (IStartConditional) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, startConditional.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IStartMultiple tree node configuration for ProjectEditor.
   */
  private static final class StartMultipleTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public StartMultipleTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IStartMultiple startMultiple = (IStartMultiple) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, startMultiple.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateCatchingCancel tree node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingCancelTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateCatchingCancelTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateCatchingCancel intermediateCatchingCancel = (IIntermediateCatchingCancel) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateCatchingCancel.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateCatchingCompensation tree node configuration for
   * ProjectEditor.
   */
  private static final class IntermediateCatchingCompensationTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateCatchingCompensationTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateCatchingCompensation intermediateCatchingCompensation = (IIntermediateCatchingCompensation) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateCatchingCompensation.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateCatchingLink tree node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateCatchingLinkTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateCatchingLink intermediateCatchingLink = (IIntermediateCatchingLink) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateCatchingLink.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateCatchingMultiple tree node configuration for ProjectEditor.
   */
  private static final class IntermediateCatchingMultipleTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateCatchingMultipleTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateCatchingMultiple intermediateCatchingMultiple = (IIntermediateCatchingMultiple) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateCatchingMultiple.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateThrowingCompensation tree node configuration for
   * ProjectEditor.
   */
  private static final class IntermediateThrowingCompensationTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateThrowingCompensationTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateThrowingCompensation intermediateThrowingCompensation = (IIntermediateThrowingCompensation) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateThrowingCompensation.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateThrowingLink tree node configuration for ProjectEditor.
   */
  private static final class IntermediateThrowingLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateThrowingLinkTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateThrowingLink intermediateThrowingLink = (IIntermediateThrowingLink) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateThrowingLink.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IIntermediateThrowingMultiple tree node configuration for ProjectEditor.
   */
  private static final class IntermediateThrowingMultipleTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public IntermediateThrowingMultipleTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IIntermediateThrowingMultiple intermediateThrowingMultiple = (IIntermediateThrowingMultiple) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors only.
      appendToList(children, intermediateThrowingMultiple.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IEndCancel tree node configuration for ProjectEditor.
   */
  private static final class EndCancelTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EndCancelTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEndCancel endCancel = (IEndCancel) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors, a list the cancel end's graph config does not read.
      appendToList(children, endCancel.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IEndCompensation tree node configuration for ProjectEditor.
   */
  private static final class EndCompensationTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EndCompensationTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEndCompensation endCompensation = (IEndCompensation) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors, as for the other end events in the tree.
      appendToList(children, endCompensation.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IEndMultiple tree node configuration for ProjectEditor.
   */
  private static final class EndMultipleTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EndMultipleTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEndMultiple endMultiple = (IEndMultiple) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors.
      appendToList(children, endMultiple.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IEndTerminate tree node configuration for ProjectEditor.
   */
  private static final class EndTerminateTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Same shared comparator.
     */
    private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

    public EndTerminateTreeNodeConfig() {
      // Each config creates its own presentation object.
      super(new BPMTreePresentation());
    }

    @Override
    public final List getModelChildren(IMFElement modelElem) {
      IEndTerminate endTerminate = (IEndTerminate) modelElem;
      List<IMFElement> children = new ArrayList<IMFElement>();
      // Outgoing connectors.
      appendToList(children, endTerminate.getOutgoingFlowConnectorList());
      // Stable sort by the shared comparator.
      Collections.sort(children, CHILDREN_COMPARATOR);
      return children;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Tree container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IFlowConnector tree node configuration for ProjectEditor.
   */
  private static final class FlowConnectorTreeNodeConfig extends AbstractMFTreeNodeConfig {

    /**
     * Connectors appear as tree items under their source node. This config names no child lists,
     * so its children come from the base config.
     */
    public FlowConnectorTreeNodeConfig() {
      super(new BPMTreePresentation());
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Container policy with the tree table, as for every tree config here.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Connector names can be edited from the tree as well as on the diagram.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IMessageFlow tree node configuration for ProjectEditor.
   */
  private static final class MessageFlowTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public MessageFlowTreeNodeConfig() {
      // Message flows are tree items under their sending element, with no child lists named here.
      super(new BPMTreePresentation());
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler, as on the diagram.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IProperty tree node configuration for ProjectEditor.
   */
  private static final class PropertyTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public PropertyTreeNodeConfig() {
      // Properties have a tree config only; no child lists are named here.
      super(new BPMTreePresentation());
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IMeasurement tree node configuration for ProjectEditor.
   */
  private static final class MeasurementTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public MeasurementTreeNodeConfig() {
      // Measurements appear in the tree under lanes, groups and embedded processes, through
      // getAllGraphMeasurementList.
      super(new BPMTreePresentation());
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Shared name handler, matching the measurement's diagram config.
      return new NameDirectEditHandler();
    }
  }

  /**
   * IParameter tree node configuration for ProjectEditor.
   */
  private static final class ParameterTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public ParameterTreeNodeConfig() {
      // Individual parameters, reached through the parameter lists of parameter containers and of
      // the exclusive and inclusive gateways.
      super(new BPMTreePresentation());
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Parameters are renamed in place, although their parameters container has no direct-edit
      // handler.
      return new NameDirectEditHandler();
    }
  }

  /**
   * ITextAnnotation tree node configuration for ProjectEditor.
   */
  private static final class TextAnnotationTreeNodeConfig extends AbstractMFTreeNodeConfig {

    public TextAnnotationTreeNodeConfig() {
      // Annotations are tree leaves under lanes, groups and embedded processes; this config names
      // no child lists.
      super(new BPMTreePresentation());
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // Container policy with the tree table.
      return new DefaultTreeContainerEditPolicy(ProjectEditorConfigs.TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Text handler, matching the diagram config, so the annotation's text is edited in place
      // rather than a name.
      return new TextDirectEditHandler();
    }
  }

}
