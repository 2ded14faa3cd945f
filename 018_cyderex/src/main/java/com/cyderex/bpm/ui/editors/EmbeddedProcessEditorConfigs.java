/*
 * Builds three read-only registries that tell a generic model-editing layer how each kind of
 * embedded-process element is shown: as a node on the graphical canvas, as a connection between
 * nodes, or as an entry in the outline tree. Each registry maps a model interface's Class object
 * to one shared config object. Every config answers questions about one element by casting it to
 * its interface and reading lists from the model: its children, its source and target connections,
 * the figure that draws it, how it is edited in place and which edit policy lays it out. Tree
 * children are sorted with one shared comparator, while canvas children and connections keep the
 * order in which they were appended. The container configs pass the registries back into their
 * layout and tree-container edit policies, so nested elements are looked up through the same maps.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAssociatedEvents;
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
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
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
import com.cyderex.bpm.ui.editpolicies.BPMXYLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.DefaultLeafLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.FlowConnectorLayoutEditPolicy;
import com.cyderex.bpm.ui.editpolicies.TaskLayoutEditPolicy;
import com.cyderex.bpm.ui.figures.AssociatedEventsFigure;
import com.cyderex.bpm.ui.figures.BPMCommentFigure;
import com.cyderex.bpm.ui.figures.ComplexGatewayFigure;
import com.cyderex.bpm.ui.figures.EmbeddedProcessFigure;
import com.cyderex.bpm.ui.figures.EmbeddedProcessRootFigure;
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
import com.cyderex.bpm.ui.figures.MeasurementFigure;
import com.cyderex.bpm.ui.figures.MessageFlowFigure;
import com.cyderex.bpm.ui.figures.ParallelGatewayFigure;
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
 * Only static state lives here: three registries filled once during class initialization. The
 * nested config classes declare no instance fields, so the single object stored under each key can
 * serve every element of that kind at once. Anything that belongs to one element or one gesture,
 * such as a figure, an edit handler, an edit policy or a reconnect command, is created fresh by a
 * factory method on each call and is never cached.
 */
public final class EmbeddedProcessEditorConfigs {
    /**
     * Maps 43 node interfaces to their canvas configs. The BPMXYLayoutEditPolicy built for the
     * root process and for groups receives this whole map. Because the field holds an unmodifiable
     * view, put or remove from outside throws UnsupportedOperationException, so a new node kind
     * has to be registered in the static block below.
     */
    public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
    /**
     * Holds two entries, keyed by IFlowConnector and IMessageFlow. Their names pair with the
     * flow-connector and message-flow lists that the node configs return as source and target
     * connections. The same read-only rule applies as for the node map.
     */
    public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
    /**
     * Maps 47 interfaces to outline-tree configs and is handed to every
     * DefaultTreeContainerEditPolicy created below. It covers every canvas node kind except
     * IAssociatedEvents and IAnalystNote, and adds six kinds that have no canvas node entry:
     * IParameters, IParameter, ITrigger, IProperty, IFlowConnector and IMessageFlow.
     */
    public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig> TREE_NODE_CONFIGS;

    static {
        // Each map is filled completely before its public field is assigned. No config constructor
        // reads GRAPH_NODE_CONFIGS or TREE_NODE_CONFIGS; only the edit-policy factory methods do,
        // and those run once class initialization has finished. A constructor that read either
        // field would see null, since the fields are still unset while the configs are being
        // built. HashMap keeps no order, so the order of the put calls has no effect. Each
        // interface is put once per map, and a repeated key would replace the earlier value.
        Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeMap = new HashMap<>();
        // HashMap.get compares keys with equals, and Class objects compare by identity. A lookup
        // therefore finds an entry only with exactly one of these interface objects; a key for a
        // subinterface or for an implementation class matches nothing.
        graphNodeMap.put(IEmbeddedProcess.class, new EmbeddedProcessGraphNodeConfig());
        graphNodeMap.put(IGroup.class, new GroupGraphNodeConfig());
        graphNodeMap.put(ITask.class, new TaskGraphNodeConfig());
        graphNodeMap.put(ISubprocess.class, new SubprocessGraphNodeConfig());
        graphNodeMap.put(IEmbeddedSubprocess.class, new EmbeddedSubprocessGraphNodeConfig());
        graphNodeMap.put(IAssociatedEvents.class, new AssociatedEventsGraphNodeConfig());
        graphNodeMap.put(IEndSignal.class, new EndSignalGraphNodeConfig());
        graphNodeMap.put(IEndError.class, new EndErrorGraphNodeConfig());
        graphNodeMap.put(IEndMessage.class, new EndMessageGraphNodeConfig());
        graphNodeMap.put(IIntermediateCatchingSignal.class, new IntermediateCatchingSignalGraphNodeConfig());
        graphNodeMap.put(IIntermediateCatchingError.class, new IntermediateCatchingErrorGraphNodeConfig());
        graphNodeMap.put(IIntermediateCatchingMessage.class, new IntermediateCatchingMessageGraphNodeConfig());
        graphNodeMap.put(IIntermediateCatchingTimer.class, new IntermediateCatchingTimerGraphNodeConfig());
        graphNodeMap.put(IIntermediateCatchingConditional.class, new IntermediateCatchingConditionalGraphNodeConfig());
        graphNodeMap.put(IIntermediateThrowingSignal.class, new IntermediateThrowingSignalGraphNodeConfig());
        graphNodeMap.put(IIntermediateThrowingMessage.class, new IntermediateThrowingMessageGraphNodeConfig());
        graphNodeMap.put(IEndEvent.class, new EndEventGraphNodeConfig());
        graphNodeMap.put(IIntermediateThrowingCompensation.class, new IntermediateThrowingCompensationGraphNodeConfig());
        graphNodeMap.put(IIntermediateThrowingLink.class, new IntermediateThrowingLinkGraphNodeConfig());
        graphNodeMap.put(IIntermediateThrowingMultiple.class, new IntermediateThrowingMultipleGraphNodeConfig());
        graphNodeMap.put(IEndCancel.class, new EndCancelGraphNodeConfig());
        graphNodeMap.put(IEndCompensation.class, new EndCompensationGraphNodeConfig());
        graphNodeMap.put(IEndMultiple.class, new EndMultipleGraphNodeConfig());
        graphNodeMap.put(IEndTerminate.class, new EndTerminateGraphNodeConfig());
        graphNodeMap.put(IExclusiveGateway.class, new ExclusiveGatewayGraphNodeConfig());
        graphNodeMap.put(IInclusiveGateway.class, new InclusiveGatewayGraphNodeConfig());
        graphNodeMap.put(IParallelGateway.class, new ParallelGatewayGraphNodeConfig());
        graphNodeMap.put(IComplexGateway.class, new ComplexGatewayGraphNodeConfig());
        graphNodeMap.put(IExclusiveEventGateway.class, new ExclusiveEventGatewayGraphNodeConfig());
        // The general IIntermediateEvent key is registered alongside the specific catching and
        // throwing interfaces. It gets a config of its own, which appears further down.
        graphNodeMap.put(IIntermediateEvent.class, new IntermediateEventGraphNodeConfig());
        graphNodeMap.put(IStartEvent.class, new StartEventGraphNodeConfig());
        graphNodeMap.put(IStartSignal.class, new StartSignalGraphNodeConfig());
        graphNodeMap.put(IStartMessage.class, new StartMessageGraphNodeConfig());
        graphNodeMap.put(IStartTimer.class, new StartTimerGraphNodeConfig());
        graphNodeMap.put(IStartConditional.class, new StartConditionalGraphNodeConfig());
        graphNodeMap.put(IStartMultiple.class, new StartMultipleGraphNodeConfig());
        graphNodeMap.put(ITextAnnotation.class, new TextAnnotationGraphNodeConfig());
        graphNodeMap.put(IAnalystNote.class, new AnalystNoteGraphNodeConfig());
        graphNodeMap.put(IMeasurement.class, new MeasurementGraphNodeConfig());
        graphNodeMap.put(IIntermediateCatchingCancel.class, new IntermediateCatchingCancelGraphNodeConfig());
        graphNodeMap.put(IIntermediateCatchingCompensation.class, new IntermediateCatchingCompensationGraphNodeConfig());
        graphNodeMap.put(IIntermediateCatchingLink.class, new IntermediateCatchingLinkGraphNodeConfig());
        graphNodeMap.put(IIntermediateCatchingMultiple.class, new IntermediateCatchingMultipleGraphNodeConfig());
        // unmodifiableMap wraps the local map rather than copying it. No reference to graphNodeMap
        // escapes this block, so the published view can no longer change after this line.
        GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(graphNodeMap);
        // Connection configs are kept apart from node configs, so IFlowConnector and IMessageFlow
        // never appear as keys in the node map. Both kinds do get outline entries in the tree map
        // further down.
        Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionMap = new HashMap<>();
        connectionMap.put(IFlowConnector.class, new FlowConnectorConnectionConfig());
        connectionMap.put(IMessageFlow.class, new MessageFlowConnectionConfig());
        CONNECTION_CONFIGS = Collections.unmodifiableMap(connectionMap);
        // Tree configs are separate objects from the canvas configs for the same interface, so an
        // element's canvas answers and its outline answers can differ. The embedded process shows
        // this: its canvas children include comments, while its tree children include the
        // parameters object instead.
        Map<Class<? extends IMFElement>, IMFTreeNodeConfig> treeNodeMap = new HashMap<>();
        treeNodeMap.put(IParameters.class, new ParametersTreeNodeConfig());
        treeNodeMap.put(IGroup.class, new GroupTreeNodeConfig());
        treeNodeMap.put(ITask.class, new TaskTreeNodeConfig());
        treeNodeMap.put(ISubprocess.class, new SubprocessTreeNodeConfig());
        treeNodeMap.put(IEmbeddedSubprocess.class, new EmbeddedSubprocessTreeNodeConfig());
        treeNodeMap.put(IEmbeddedProcess.class, new EmbeddedProcessTreeNodeConfig());
        treeNodeMap.put(IEndSignal.class, new EndSignalTreeNodeConfig());
        treeNodeMap.put(IEndError.class, new EndErrorTreeNodeConfig());
        treeNodeMap.put(IEndMessage.class, new EndMessageTreeNodeConfig());
        treeNodeMap.put(IIntermediateCatchingSignal.class, new IntermediateCatchingSignalTreeNodeConfig());
        treeNodeMap.put(IIntermediateCatchingError.class, new IntermediateCatchingErrorTreeNodeConfig());
        treeNodeMap.put(IIntermediateCatchingMessage.class, new IntermediateCatchingMessageTreeNodeConfig());
        treeNodeMap.put(IIntermediateCatchingTimer.class, new IntermediateCatchingTimerTreeNodeConfig());
        treeNodeMap.put(IIntermediateCatchingConditional.class, new IntermediateCatchingConditionalTreeNodeConfig());
        treeNodeMap.put(IIntermediateThrowingSignal.class, new IntermediateThrowingSignalTreeNodeConfig());
        treeNodeMap.put(IIntermediateThrowingMessage.class, new IntermediateThrowingMessageTreeNodeConfig());
        treeNodeMap.put(IEndEvent.class, new EndEventTreeNodeConfig());
        treeNodeMap.put(IExclusiveGateway.class, new ExclusiveGatewayTreeNodeConfig());
        treeNodeMap.put(IInclusiveGateway.class, new InclusiveGatewayTreeNodeConfig());
        treeNodeMap.put(IParallelGateway.class, new ParallelGatewayTreeNodeConfig());
        treeNodeMap.put(IComplexGateway.class, new ComplexGatewayTreeNodeConfig());
        treeNodeMap.put(IExclusiveEventGateway.class, new ExclusiveEventGatewayTreeNodeConfig());
        treeNodeMap.put(IIntermediateEvent.class, new IntermediateEventTreeNodeConfig());
        treeNodeMap.put(IStartEvent.class, new StartEventTreeNodeConfig());
        treeNodeMap.put(IStartSignal.class, new StartSignalTreeNodeConfig());
        treeNodeMap.put(IStartMessage.class, new StartMessageTreeNodeConfig());
        treeNodeMap.put(IStartTimer.class, new StartTimerTreeNodeConfig());
        treeNodeMap.put(ITrigger.class, new TriggerTreeNodeConfig());
        treeNodeMap.put(IStartConditional.class, new StartConditionalTreeNodeConfig());
        treeNodeMap.put(IStartMultiple.class, new StartMultipleTreeNodeConfig());
        treeNodeMap.put(IIntermediateCatchingCancel.class, new IntermediateCatchingCancelTreeNodeConfig());
        treeNodeMap.put(IIntermediateCatchingCompensation.class, new IntermediateCatchingCompensationTreeNodeConfig());
        treeNodeMap.put(IIntermediateCatchingLink.class, new IntermediateCatchingLinkTreeNodeConfig());
        treeNodeMap.put(IIntermediateCatchingMultiple.class, new IntermediateCatchingMultipleTreeNodeConfig());
        treeNodeMap.put(IIntermediateThrowingCompensation.class, new IntermediateThrowingCompensationTreeNodeConfig());
        treeNodeMap.put(IIntermediateThrowingLink.class, new IntermediateThrowingLinkTreeNodeConfig());
        treeNodeMap.put(IIntermediateThrowingMultiple.class, new IntermediateThrowingMultipleTreeNodeConfig());
        treeNodeMap.put(IEndCancel.class, new EndCancelTreeNodeConfig());
        treeNodeMap.put(IEndCompensation.class, new EndCompensationTreeNodeConfig());
        treeNodeMap.put(IEndMultiple.class, new EndMultipleTreeNodeConfig());
        treeNodeMap.put(IEndTerminate.class, new EndTerminateTreeNodeConfig());
        treeNodeMap.put(IFlowConnector.class, new FlowConnectorTreeNodeConfig());
        treeNodeMap.put(IMessageFlow.class, new MessageFlowTreeNodeConfig());
        treeNodeMap.put(IProperty.class, new PropertyTreeNodeConfig());
        treeNodeMap.put(IMeasurement.class, new MeasurementTreeNodeConfig());
        treeNodeMap.put(IParameter.class, new ParameterTreeNodeConfig());
        treeNodeMap.put(ITextAnnotation.class, new TextAnnotationTreeNodeConfig());
        // Assigned last; from here on every lookup sees all 47 tree entries, and the
        // tree-container policies created later read this field.
        TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeNodeMap);
    }

    /**
     * Config for an embedded process drawn as a container. Like the associated-events config, it
     * passes null for both base constructor strings, where every other node config passes a key
     * pair. It reports no source or target connections and is the only config here that supplies a
     * double-click handler.
     */
    private static final class EmbeddedProcessGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EmbeddedProcessGraphNodeConfig() {
            super(null, null);
        }

        /**
         * Builds the child list from five model lists in a fixed order: flow nodes, groups, text
         * annotations, all graph comments, then all graph measurements. Nothing is sorted, so
         * callers see exactly that order; a process with two nodes, one group and one comment
         * yields [node, node, group, comment]. The context argument is ignored. The returned
         * ArrayList is new on each call, so changes to it leave the model's own lists alone.
         */
        public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
            IEmbeddedProcess embeddedProcess = (IEmbeddedProcess) modelElem;
            List result = new ArrayList();
            appendToList(result, embeddedProcess.getBPMNodeList());
            appendToList(result, embeddedProcess.getGroupList());
            appendToList(result, embeddedProcess.getTextAnnotationList());
            appendToList(result, embeddedProcess.getAllGraphCommentList());
            appendToList(result, embeddedProcess.getAllGraphMeasurementList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            // A null context leaves both locals null, and the identity test below then holds (null
            // == null), so a missing context yields EmbeddedProcessRootFigure. The test uses ==,
            // not equals, so a model object that is equal but not the same instance gets the plain
            // EmbeddedProcessFigure.
            IMFElement graphEditorModel = context != null ? context.getGraphEditorModel() : null;
            IMFElement model = context != null ? context.getModel() : null;
            // the process shown as the editor's own model gets the root figure
            return graphEditorModel == model ? new EmbeddedProcessRootFigure() : new EmbeddedProcessFigure();
        }

        /**
         * A new handler is built per call, so no state carries over from one double-click to the
         * next.
         */
        public final IMFDoubleClickHandler getDoubleClickHandler() {
            return new EmbeddedProcessDoubleClickHandler();
        }

        /**
         * Every canvas node config in this class returns a fresh BPMGraphicalNodeEditPolicy here.
         * That includes configs that report no connections at all, such as this one, groups, text
         * annotations and measurements.
         */
        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        /**
         * The layout policy gets the whole node registry rather than a single config. Only this
         * config and the group config pass GRAPH_NODE_CONFIGS to a layout policy. The map is
         * already assigned when this runs, because the method is called only after class
         * initialization.
         */
        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new BPMXYLayoutEditPolicy(EmbeddedProcessEditorConfigs.GRAPH_NODE_CONFIGS);
        }
    }

    /**
     * A group lists the same kinds of children as an embedded process. Unlike the process, it
     * passes the gr:x/gr:y key pair to the base class and offers name editing. It reports no
     * connections.
     */
    private static final class GroupGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public GroupGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        /**
         * Reads the same five lists in the same order as the embedded process. A group inside this
         * group is answered by this same shared config instance, so nesting to any depth the model
         * holds needs no extra config.
         */
        public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
            IGroup group = (IGroup) modelElem;
            List result = new ArrayList();
            appendToList(result, group.getBPMNodeList());
            appendToList(result, group.getGroupList());
            appendToList(result, group.getTextAnnotationList());
            appendToList(result, group.getAllGraphCommentList());
            appendToList(result, group.getAllGraphMeasurementList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new GroupFigure();
        }

        /**
         * NameDirectEditHandler is the handler for most configs here; on the canvas only text
         * annotations and analyst notes use TextDirectEditHandler instead.
         */
        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        /**
         * Groups share the root's XY layout policy and registry, not the TaskLayoutEditPolicy that
         * activities use.
         */
        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new BPMXYLayoutEditPolicy(EmbeddedProcessEditorConfigs.GRAPH_NODE_CONFIGS);
        }
    }

    /**
     * Tasks hold their associated events as canvas children and sit at both ends of flow
     * connectors. Task, subprocess and embedded subprocess are the only configs that use
     * TaskLayoutEditPolicy.
     */
    private static final class TaskGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public TaskGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        /**
         * Only the associated events become canvas children, so no flow nodes are listed under a
         * task. A task with three associated events yields a three-entry list in the model's
         * order, and one with none yields an empty list, never null.
         */
        public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
            ITask task = (ITask) modelElem;
            List result = new ArrayList();
            appendToList(result, task.getAssociatedEventList());
            return result;
        }

        /**
         * Outgoing flow connectors only; message flows never appear among a task's connections.
         * The new list is returned, not the model list.
         */
        public final List getModelSourceConnections(IMFElement modelElem) {
            ITask task = (ITask) modelElem;
            List result = new ArrayList();
            appendToList(result, task.getOutgoingFlowConnectorList());
            return result;
        }

        /**
         * Mirrors the source method with the incoming flow-connector list, again copied into a
         * fresh ArrayList.
         */
        public final List getModelTargetConnections(IMFElement modelElem) {
            ITask task = (ITask) modelElem;
            List result = new ArrayList();
            appendToList(result, task.getIncomingFlowConnectorList());
            return result;
        }

        /**
         * The context is unused; each call creates a new TaskFigure, as the other leaf configs do
         * with their own figures.
         */
        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new TaskFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        /**
         * Takes no registry argument, unlike the XY policy used by the process and group
         * containers.
         */
        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new TaskLayoutEditPolicy();
        }
    }

    /**
     * Answers every question exactly as TaskGraphNodeConfig does, reading the same three lists,
     * and differs only in drawing a SubprocessFigure.
     */
    private static final class SubprocessGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public SubprocessGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        /**
         * Associated events only. The embedded subprocess config further down adds a second child
         * object on top of these.
         */
        public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
            ISubprocess subprocess = (ISubprocess) modelElem;
            List result = new ArrayList();
            appendToList(result, subprocess.getAssociatedEventList());
            return result;
        }

        /**
         * Outgoing flow connectors, exactly as for a task.
         */
        public final List getModelSourceConnections(IMFElement modelElem) {
            ISubprocess subprocess = (ISubprocess) modelElem;
            List result = new ArrayList();
            appendToList(result, subprocess.getOutgoingFlowConnectorList());
            return result;
        }

        /**
         * Incoming flow connectors, exactly as for a task.
         */
        public final List getModelTargetConnections(IMFElement modelElem) {
            ISubprocess subprocess = (ISubprocess) modelElem;
            List result = new ArrayList();
            appendToList(result, subprocess.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new SubprocessFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new TaskLayoutEditPolicy();
        }
    }

    /**
     * An embedded subprocess shows an inner process on the canvas and is otherwise handled like a
     * task: flow connectors at both ends, name editing and TaskLayoutEditPolicy.
     */
    private static final class EmbeddedSubprocessGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EmbeddedSubprocessGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        /**
         * Unlike the task and subprocess configs, this appends two single objects rather than
         * lists: first the graphical embedded process, then whatever getAssociatedEvents returns.
         * If the first object is an IEmbeddedProcess, the createFigure test in the root config
         * gives it EmbeddedProcessFigure, because it is not the editor's own model. The outline
         * config reads getEmbeddedProcess instead and lists associated events one by one.
         */
        public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
            IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) modelElem;
            List result = new ArrayList();
            appendToList(result, embeddedSubprocess.getGraphicalEmbeddedProcess());
            appendToList(result, embeddedSubprocess.getAssociatedEvents());
            return result;
        }

        /**
         * Outgoing flow connectors, the same list a task reports.
         */
        public final List getModelSourceConnections(IMFElement modelElem) {
            IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) modelElem;
            List result = new ArrayList();
            appendToList(result, embeddedSubprocess.getOutgoingFlowConnectorList());
            return result;
        }

        /**
         * Incoming flow connectors, the same list a task reports.
         */
        public final List getModelTargetConnections(IMFElement modelElem) {
            IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) modelElem;
            List result = new ArrayList();
            appendToList(result, embeddedSubprocess.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new EmbeddedSubprocessFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new TaskLayoutEditPolicy();
        }
    }

    /**
     * Config for a container of associated events. It passes null for both base strings, reports
     * no connections and has no direct-edit handler, so it is not renamed in place. Its only
     * children are the events in getAssociatedEventList. There is no tree entry for this kind; the
     * tree configs list associated events directly under their owner.
     */
    private static final class AssociatedEventsGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public AssociatedEventsGraphNodeConfig() {
            super(null, null);
        }

        public final List getModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
            IAssociatedEvents associatedEvents = (IAssociatedEvents) modelElem;
            List result = new ArrayList();
            appendToList(result, associatedEvents.getAssociatedEventList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new AssociatedEventsFigure();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        /**
         * The only config that uses AssociatedEventsLayoutEditPolicy.
         */
        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new AssociatedEventsLayoutEditPolicy();
        }
    }

    /**
     * End events are targets only: this config reports incoming flow connectors and declares no
     * source list. The error, plain, cancel, compensation, multiple and terminate end configs
     * follow the same pattern. EndMessage is the one end config that also has sources.
     */
    private static final class EndSignalGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EndSignalGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        /**
         * Two incoming connectors give a two-entry list in the model's order. With none, the
         * result is an empty new list, never null.
         */
        public final List getModelTargetConnections(IMFElement modelElem) {
            IEndSignal endSignal = (IEndSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, endSignal.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new EndSignalFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        /**
         * End events use DefaultLayoutEditPolicy, not the leaf variant that catching events use.
         */
        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Same shape as EndSignalGraphNodeConfig, with an EndErrorFigure.
     */
    private static final class EndErrorGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EndErrorGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IEndError endError = (IEndError) modelElem;
            List result = new ArrayList();
            appendToList(result, endError.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new EndErrorFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * The one end event with source connections: it emits message flows, not flow connectors, and
     * it receives flow connectors.
     */
    private static final class EndMessageGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EndMessageGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        /**
         * Sources are outgoing message flows only. An end message with one incoming connector and
         * two outgoing message flows reports two sources here and one target below.
         */
        public final List getModelSourceConnections(IMFElement modelElem) {
            IEndMessage endMessage = (IEndMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, endMessage.getOutgoingMessageFlowList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IEndMessage endMessage = (IEndMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, endMessage.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new EndMessageFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Catching intermediate events sit between flow connectors on both sides and use
     * DefaultLeafLayoutEditPolicy. All nine catching configs (signal, error, message, timer,
     * conditional, cancel, compensation, link, multiple) do so. The throwing, start, end and
     * gateway configs use DefaultLayoutEditPolicy instead.
     */
    private static final class IntermediateCatchingSignalGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateCatchingSignalGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateCatchingSignal intermediateCatchingSignal = (IIntermediateCatchingSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingSignal.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateCatchingSignal intermediateCatchingSignal = (IIntermediateCatchingSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingSignal.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateCatchingSignalFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        /**
         * The leaf variant of the layout policy; in this class only the catching-event configs
         * create it.
         */
        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLeafLayoutEditPolicy();
        }
    }

    /**
     * Built the same way as the catching signal config; only the figure differs.
     */
    private static final class IntermediateCatchingErrorGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateCatchingErrorGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateCatchingError intermediateCatchingError = (IIntermediateCatchingError) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingError.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateCatchingError intermediateCatchingError = (IIntermediateCatchingError) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingError.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateCatchingErrorFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLeafLayoutEditPolicy();
        }
    }

    /**
     * Differs from the other catching events in also accepting incoming message flows as targets.
     */
    private static final class IntermediateCatchingMessageGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateCatchingMessageGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateCatchingMessage intermediateCatchingMessage = (IIntermediateCatchingMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingMessage.getOutgoingFlowConnectorList());
            return result;
        }

        /**
         * Flow connectors are appended before message flows and nothing is sorted, so one incoming
         * connector and two incoming message flows give [connector, flow, flow]. No other catching
         * config adds message flows to its targets.
         */
        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateCatchingMessage intermediateCatchingMessage = (IIntermediateCatchingMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingMessage.getIncomingFlowConnectorList());
            appendToList(result, intermediateCatchingMessage.getIncomingMessageFlowList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateCatchingMessageFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLeafLayoutEditPolicy();
        }
    }

    /**
     * Catching timer: flow connectors in both directions, leaf layout, no message flows.
     */
    private static final class IntermediateCatchingTimerGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateCatchingTimerGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateCatchingTimer intermediateCatchingTimer = (IIntermediateCatchingTimer) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingTimer.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateCatchingTimer intermediateCatchingTimer = (IIntermediateCatchingTimer) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingTimer.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateCatchingTimerFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLeafLayoutEditPolicy();
        }
    }

    /**
     * Catching conditional, built the same way as the timer config with its own figure.
     */
    private static final class IntermediateCatchingConditionalGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateCatchingConditionalGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateCatchingConditional intermediateCatchingConditional = (IIntermediateCatchingConditional) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingConditional.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateCatchingConditional intermediateCatchingConditional = (IIntermediateCatchingConditional) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingConditional.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateCatchingConditionalFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLeafLayoutEditPolicy();
        }
    }

    /**
     * Throwing intermediate events have the same connection lists as the catching ones, but they
     * use the non-leaf DefaultLayoutEditPolicy.
     */
    private static final class IntermediateThrowingSignalGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateThrowingSignalGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateThrowingSignal intermediateThrowingSignal = (IIntermediateThrowingSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingSignal.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateThrowingSignal intermediateThrowingSignal = (IIntermediateThrowingSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingSignal.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateThrowingSignalFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Throwing message is the mirror of the catching message config: the extra message flows sit
     * on the source side instead of the target side.
     */
    private static final class IntermediateThrowingMessageGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateThrowingMessageGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        /**
         * Outgoing connectors first, then outgoing message flows, with no sorting; one of each
         * yields [connector, message flow].
         */
        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateThrowingMessage intermediateThrowingMessage = (IIntermediateThrowingMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingMessage.getOutgoingFlowConnectorList());
            appendToList(result, intermediateThrowingMessage.getOutgoingMessageFlowList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateThrowingMessage intermediateThrowingMessage = (IIntermediateThrowingMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingMessage.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateThrowingMessageFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Plain end event: incoming flow connectors only, drawn with EndEventFigure, default layout.
     */
    private static final class EndEventGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EndEventGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IEndEvent endEvent = (IEndEvent) modelElem;
            List result = new ArrayList();
            appendToList(result, endEvent.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new EndEventFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Throwing compensation: flow connectors in and out, non-leaf layout, no message flows.
     */
    private static final class IntermediateThrowingCompensationGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateThrowingCompensationGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateThrowingCompensation intermediateThrowingCompensation = (IIntermediateThrowingCompensation) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingCompensation.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateThrowingCompensation intermediateThrowingCompensation = (IIntermediateThrowingCompensation) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingCompensation.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateThrowingCompensationFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Throwing link, shaped like the throwing compensation config.
     */
    private static final class IntermediateThrowingLinkGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateThrowingLinkGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateThrowingLink intermediateThrowingLink = (IIntermediateThrowingLink) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingLink.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateThrowingLink intermediateThrowingLink = (IIntermediateThrowingLink) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingLink.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateThrowingLinkFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Throwing multiple, with the same lists and policies as the other throwing events that have
     * no message flows.
     */
    private static final class IntermediateThrowingMultipleGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateThrowingMultipleGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateThrowingMultiple intermediateThrowingMultiple = (IIntermediateThrowingMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingMultiple.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateThrowingMultiple intermediateThrowingMultiple = (IIntermediateThrowingMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingMultiple.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateThrowingMultipleFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * End cancel: a target-only config like the other end events, drawn with EndCancelFigure.
     */
    private static final class EndCancelGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EndCancelGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IEndCancel endCancel = (IEndCancel) modelElem;
            List result = new ArrayList();
            appendToList(result, endCancel.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new EndCancelFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * End compensation: incoming flow connectors only, default layout.
     */
    private static final class EndCompensationGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EndCompensationGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IEndCompensation endCompensation = (IEndCompensation) modelElem;
            List result = new ArrayList();
            appendToList(result, endCompensation.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new EndCompensationFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * End multiple: incoming flow connectors only, default layout.
     */
    private static final class EndMultipleGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EndMultipleGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IEndMultiple endMultiple = (IEndMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, endMultiple.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new EndMultipleFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * End terminate: incoming flow connectors only, default layout.
     */
    private static final class EndTerminateGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public EndTerminateGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IEndTerminate endTerminate = (IEndTerminate) modelElem;
            List result = new ArrayList();
            appendToList(result, endTerminate.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new EndTerminateFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Gateways take flow connectors on both sides and never message flows, and all five gateway
     * configs use DefaultLayoutEditPolicy. On the canvas the gateways differ only in their
     * figures. Their tree configs differ in whether parameters are listed.
     */
    private static final class ExclusiveGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public ExclusiveGatewayGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        /**
         * A gateway with three outgoing connectors reports three sources. No limit on the count is
         * checked here.
         */
        public final List getModelSourceConnections(IMFElement modelElem) {
            IExclusiveGateway exclusiveGateway = (IExclusiveGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, exclusiveGateway.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IExclusiveGateway exclusiveGateway = (IExclusiveGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, exclusiveGateway.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new ExclusiveGatewayFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Inclusive gateway, same lists and policies as the exclusive one.
     */
    private static final class InclusiveGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public InclusiveGatewayGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IInclusiveGateway inclusiveGateway = (IInclusiveGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, inclusiveGateway.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IInclusiveGateway inclusiveGateway = (IInclusiveGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, inclusiveGateway.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new InclusiveGatewayFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Parallel gateway, same lists and policies as the exclusive one.
     */
    private static final class ParallelGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public ParallelGatewayGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IParallelGateway parallelGateway = (IParallelGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, parallelGateway.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IParallelGateway parallelGateway = (IParallelGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, parallelGateway.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new ParallelGatewayFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Complex gateway, same lists and policies as the exclusive one.
     */
    private static final class ComplexGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public ComplexGatewayGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IComplexGateway complexGateway = (IComplexGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, complexGateway.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IComplexGateway complexGateway = (IComplexGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, complexGateway.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new ComplexGatewayFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Exclusive event gateway, which on the canvas is handled exactly like the other gateways
     * apart from its figure.
     */
    private static final class ExclusiveEventGatewayGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public ExclusiveEventGatewayGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IExclusiveEventGateway exclusiveEventGateway = (IExclusiveEventGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, exclusiveEventGateway.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IExclusiveEventGateway exclusiveEventGateway = (IExclusiveEventGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, exclusiveEventGateway.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new ExclusiveEventGatewayFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Handles the general IIntermediateEvent key, separate from the specific catching and throwing
     * interfaces. It draws IntermediateThrowingEventFigure and uses DefaultLayoutEditPolicy, like
     * the throwing configs.
     */
    private static final class IntermediateEventGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateEventGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateEvent intermediateEvent = (IIntermediateEvent) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateEvent.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateEvent intermediateEvent = (IIntermediateEvent) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateEvent.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateThrowingEventFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Start events are sources only: this config declares no target list of its own. The signal,
     * timer, conditional and multiple start configs match it; StartMessage also declares targets.
     */
    private static final class StartEventGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public StartEventGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IStartEvent startEvent = (IStartEvent) modelElem;
            List result = new ArrayList();
            appendToList(result, startEvent.getOutgoingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new StartEventFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Start signal, outgoing flow connectors only.
     */
    private static final class StartSignalGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public StartSignalGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IStartSignal startSignal = (IStartSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, startSignal.getOutgoingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new StartSignalFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * The only start event that declares targets: incoming message flows.
     */
    private static final class StartMessageGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public StartMessageGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IStartMessage startMessage = (IStartMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, startMessage.getOutgoingFlowConnectorList());
            return result;
        }

        /**
         * Targets are message flows only, never flow connectors. It is the counterpart of
         * EndMessage, whose sources are message flows.
         */
        public final List getModelTargetConnections(IMFElement modelElem) {
            IStartMessage startMessage = (IStartMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, startMessage.getIncomingMessageFlowList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new StartMessageFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Start timer, outgoing flow connectors only; its triggers appear only in the outline config.
     */
    private static final class StartTimerGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public StartTimerGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IStartTimer startTimer = (IStartTimer) modelElem;
            List result = new ArrayList();
            appendToList(result, startTimer.getOutgoingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new StartTimerFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Start conditional, outgoing flow connectors only.
     */
    private static final class StartConditionalGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public StartConditionalGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IStartConditional startConditional = (IStartConditional) modelElem;
            List result = new ArrayList();
            appendToList(result, startConditional.getOutgoingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new StartConditionalFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Start multiple, outgoing flow connectors only.
     */
    private static final class StartMultipleGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public StartMultipleGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IStartMultiple startMultiple = (IStartMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, startMultiple.getOutgoingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new StartMultipleFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Text annotations have no children or connections and are edited through
     * TextDirectEditHandler rather than by name.
     */
    private static final class TextAnnotationGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public TextAnnotationGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new TextAnnotationFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new TextDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Analyst notes pass the key pair gr:commentX/gr:commentY instead of gr:x/gr:y, are drawn with
     * BPMCommentFigure and are edited as text. They have no outline entry, and none of the tree
     * child lists calls getAllGraphCommentList.
     */
    private static final class AnalystNoteGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public AnalystNoteGraphNodeConfig() {
            super("gr:commentX", "gr:commentY");
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new BPMCommentFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new TextDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Measurements are positioned, renamed in place and have no children or connections. Unlike
     * analyst notes, they also have a tree entry, and both the root and the group tree configs
     * read getAllGraphMeasurementList.
     */
    private static final class MeasurementGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public MeasurementGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new MeasurementFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLayoutEditPolicy();
        }
    }

    /**
     * Catching cancel: flow connectors both ways, leaf layout.
     */
    private static final class IntermediateCatchingCancelGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateCatchingCancelGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateCatchingCancel catchingCancel = (IIntermediateCatchingCancel) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingCancel.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateCatchingCancel catchingCancel = (IIntermediateCatchingCancel) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingCancel.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateCatchingCancelFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLeafLayoutEditPolicy();
        }
    }

    /**
     * Catching compensation: flow connectors both ways, leaf layout.
     */
    private static final class IntermediateCatchingCompensationGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateCatchingCompensationGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateCatchingCompensation catchingCompensation = (IIntermediateCatchingCompensation) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingCompensation.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateCatchingCompensation catchingCompensation = (IIntermediateCatchingCompensation) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingCompensation.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateCatchingCompensationFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLeafLayoutEditPolicy();
        }
    }

    /**
     * Catching link: flow connectors both ways, leaf layout.
     */
    private static final class IntermediateCatchingLinkGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateCatchingLinkGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateCatchingLink catchingLink = (IIntermediateCatchingLink) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingLink.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateCatchingLink catchingLink = (IIntermediateCatchingLink) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingLink.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateCatchingLinkFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLeafLayoutEditPolicy();
        }
    }

    /**
     * Catching multiple: flow connectors both ways, leaf layout; the last of the nine leaf-layout
     * configs.
     */
    private static final class IntermediateCatchingMultipleGraphNodeConfig extends AbstractMFGraphNodeConfig {
        public IntermediateCatchingMultipleGraphNodeConfig() {
            super("gr:x", "gr:y");
        }

        public final List getModelSourceConnections(IMFElement modelElem) {
            IIntermediateCatchingMultiple catchingMultiple = (IIntermediateCatchingMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingMultiple.getOutgoingFlowConnectorList());
            return result;
        }

        public final List getModelTargetConnections(IMFElement modelElem) {
            IIntermediateCatchingMultiple catchingMultiple = (IIntermediateCatchingMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingMultiple.getIncomingFlowConnectorList());
            return result;
        }

        public final IMFFigure createFigure(IMFFigureBuilderContext context) {
            return new IntermediateCatchingMultipleFigure();
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        public final EditPolicy createGraphicalNodeEditPolicy() {
            return new BPMGraphicalNodeEditPolicy();
        }

        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new DefaultLeafLayoutEditPolicy();
        }
    }

    /**
     * Config for flow connectors. The base class receives "gr:bendpoints" and true, where message
     * flows pass null and false. It is the only connection config that provides a layout edit
     * policy.
     */
    private static final class FlowConnectorConnectionConfig extends AbstractMFGraphConnectionConfig {
        public FlowConnectorConnectionConfig() {
            super("gr:bendpoints", true);
        }

        public final IMFFigure createFigure() {
            return new FlowConnectorFigure();
        }

        /**
         * Each reconnect request gets a new command wrapping that request: moving the connector's
         * start uses the source command, moving its end uses the target command.
         */
        public final Command getReconnectSourceCommand(ReconnectRequest request) {
            return new ReconnectFlowConnectorSourceCommand(request);
        }

        public final Command getReconnectTargetCommand(ReconnectRequest request) {
            return new ReconnectFlowConnectorTargetCommand(request);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }

        /**
         * A new FlowConnectorLayoutEditPolicy is created per call; the message-flow config
         * declares no layout policy.
         */
        public MFLayoutEditPolicy createLayoutEditPolicy() {
            return new FlowConnectorLayoutEditPolicy();
        }
    }

    /**
     * Message flows: null and false for the base class, their own figure and reconnect commands,
     * and name editing.
     */
    private static final class MessageFlowConnectionConfig extends AbstractMFGraphConnectionConfig {
        public MessageFlowConnectionConfig() {
            super(null, false);
        }

        public final IMFFigure createFigure() {
            return new MessageFlowFigure();
        }

        /**
         * Reconnecting a message flow builds the message-flow commands, not the flow-connector
         * ones, so each connection kind keeps its own reconnect logic.
         */
        public final Command getReconnectSourceCommand(ReconnectRequest request) {
            return new ReconnectMessageFlowSourceCommand(request);
        }

        public final Command getReconnectTargetCommand(ReconnectRequest request) {
            return new ReconnectMessageFlowTargetCommand(request);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Outline node for a parameters container. It lists its parameters sorted and, unlike most
     * tree configs, has no direct-edit handler.
     */
    private static final class ParametersTreeNodeConfig extends AbstractMFTreeNodeConfig {
        /**
         * Each tree config that has children keeps its own constant, but all of them point at the
         * same BPMTreeChildrenComparator.INSTANCE, so every outline level is ordered by one rule.
         */
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public ParametersTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        /**
         * Tree child methods take only the element, with no builder context, unlike the canvas
         * configs.
         */
        public final List getModelChildren(IMFElement modelElem) {
            IParameters parameters = (IParameters) modelElem;
            List result = new ArrayList();
            appendToList(result, parameters.getParameterList());
            // Collections.sort is stable, so entries the comparator rates equal keep their append
            // order. A list of size zero or one comes back unchanged.
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        /**
         * Each tree config builds a new container policy that gets the whole tree registry, not a
         * single config. The registry is assigned by the time this is called.
         */
        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }
    }

    /**
     * The group outline lists nodes, groups, text annotations and measurements but, unlike the
     * group's canvas list, no comments.
     */
    private static final class GroupTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public GroupTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        /**
         * Four lists are appended and then sorted together, so the result follows the comparator
         * rather than staying in per-list blocks. A group with nodes [B, A] and one inner group G
         * passes [B, A, G] to the sort.
         */
        public final List getModelChildren(IMFElement modelElem) {
            IGroup group = (IGroup) modelElem;
            List result = new ArrayList();
            appendToList(result, group.getBPMNodeList());
            appendToList(result, group.getGroupList());
            appendToList(result, group.getTextAnnotationList());
            appendToList(result, group.getAllGraphMeasurementList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Task outline: associated events and outgoing flow connectors, mixed and sorted. Only the
     * outgoing list is read, so incoming connectors are not children of the task here.
     */
    private static final class TaskTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public TaskTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        /**
         * A task with two associated events and three outgoing connectors passes five entries to
         * the sort; before sorting, the events precede the connectors.
         */
        public final List getModelChildren(IMFElement modelElem) {
            ITask task = (ITask) modelElem;
            List result = new ArrayList();
            appendToList(result, task.getAssociatedEventList());
            appendToList(result, task.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Subprocess outline, identical to the task outline.
     */
    private static final class SubprocessTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public SubprocessTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        /**
         * Associated events plus outgoing connectors, sorted as one list.
         */
        public final List getModelChildren(IMFElement modelElem) {
            ISubprocess subprocess = (ISubprocess) modelElem;
            List result = new ArrayList();
            appendToList(result, subprocess.getAssociatedEventList());
            appendToList(result, subprocess.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * The outline for an embedded subprocess reads getEmbeddedProcess, whereas the canvas reads
     * getGraphicalEmbeddedProcess. It lists associated events individually rather than through a
     * container object, and it does not read the outgoing flow connector list.
     */
    private static final class EmbeddedSubprocessTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EmbeddedSubprocessTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) modelElem;
            List result = new ArrayList();
            appendToList(result, embeddedSubprocess.getEmbeddedProcess());
            appendToList(result, embeddedSubprocess.getAssociatedEventList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Root outline: nodes, groups, text annotations, the parameters object and measurements, all
     * sorted together. Comments are left out here even though the canvas shows them, and the
     * parameters object is included even though the canvas does not list it. There is no
     * direct-edit handler, so the process itself is not renamed from the outline.
     */
    private static final class EmbeddedProcessTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EmbeddedProcessTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IEmbeddedProcess embeddedProcess = (IEmbeddedProcess) modelElem;
            List result = new ArrayList();
            appendToList(result, embeddedProcess.getBPMNodeList());
            appendToList(result, embeddedProcess.getGroupList());
            appendToList(result, embeddedProcess.getTextAnnotationList());
            // A single object is appended. If it is an IParameters, ParametersTreeNodeConfig
            // supplies its sorted parameters one level down.
            appendToList(result, embeddedProcess.getParameters());
            appendToList(result, embeddedProcess.getAllGraphMeasurementList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }
    }

    /**
     * End-event outlines read the outgoing flow connector list. The same holds for the error,
     * plain, cancel, compensation, multiple and terminate end configs below.
     */
    private static final class EndSignalTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EndSignalTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IEndSignal endSignal = (IEndSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, endSignal.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * End error outline, same list as the end signal.
     */
    private static final class EndErrorTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EndErrorTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IEndError endError = (IEndError) modelElem;
            List result = new ArrayList();
            appendToList(result, endError.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * The end message outline reads both outgoing lists.
     */
    private static final class EndMessageTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EndMessageTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        /**
         * Outgoing flow connectors, then outgoing message flows, go into one list before sorting,
         * so the two kinds may interleave.
         */
        public final List getModelChildren(IMFElement modelElem) {
            IEndMessage endMessage = (IEndMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, endMessage.getOutgoingFlowConnectorList());
            appendToList(result, endMessage.getOutgoingMessageFlowList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Catching-event outlines list outgoing flow connectors only.
     */
    private static final class IntermediateCatchingSignalTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateCatchingSignalTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateCatchingSignal intermediateCatchingSignal = (IIntermediateCatchingSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingSignal.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Catching error outline, outgoing connectors only.
     */
    private static final class IntermediateCatchingErrorTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateCatchingErrorTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateCatchingError intermediateCatchingError = (IIntermediateCatchingError) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingError.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * The incoming message flows that the canvas config reports are not children here; only
     * outgoing connectors are listed.
     */
    private static final class IntermediateCatchingMessageTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateCatchingMessageTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateCatchingMessage intermediateCatchingMessage = (IIntermediateCatchingMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingMessage.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Catching timer outline, outgoing connectors only.
     */
    private static final class IntermediateCatchingTimerTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateCatchingTimerTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateCatchingTimer intermediateCatchingTimer = (IIntermediateCatchingTimer) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingTimer.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Catching conditional outline, outgoing connectors only.
     */
    private static final class IntermediateCatchingConditionalTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateCatchingConditionalTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateCatchingConditional intermediateCatchingConditional = (IIntermediateCatchingConditional) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateCatchingConditional.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Throwing signal outline, outgoing connectors only.
     */
    private static final class IntermediateThrowingSignalTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateThrowingSignalTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateThrowingSignal intermediateThrowingSignal = (IIntermediateThrowingSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingSignal.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Throwing message outline: outgoing connectors and outgoing message flows, sorted together.
     */
    private static final class IntermediateThrowingMessageTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateThrowingMessageTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateThrowingMessage intermediateThrowingMessage = (IIntermediateThrowingMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateThrowingMessage.getOutgoingFlowConnectorList());
            appendToList(result, intermediateThrowingMessage.getOutgoingMessageFlowList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Plain end event outline, outgoing connector list.
     */
    private static final class EndEventTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EndEventTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IEndEvent endEvent = (IEndEvent) modelElem;
            List result = new ArrayList();
            appendToList(result, endEvent.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * The exclusive gateway outline adds the gateway's parameter list to its outgoing connectors;
     * IParameter entries are answered by ParameterTreeNodeConfig.
     */
    private static final class ExclusiveGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public ExclusiveGatewayTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IExclusiveGateway exclusiveGateway = (IExclusiveGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, exclusiveGateway.getOutgoingFlowConnectorList());
            // Connectors and parameters are sorted together, so the parameters need not come last.
            appendToList(result, exclusiveGateway.getParameterList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Inclusive gateway outline, connectors plus parameters like the exclusive gateway.
     */
    private static final class InclusiveGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public InclusiveGatewayTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IInclusiveGateway inclusiveGateway = (IInclusiveGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, inclusiveGateway.getOutgoingFlowConnectorList());
            appendToList(result, inclusiveGateway.getParameterList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * The parallel gateway outline lists connectors only, without parameters.
     */
    private static final class ParallelGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public ParallelGatewayTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IParallelGateway parallelGateway = (IParallelGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, parallelGateway.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Complex gateway outline, connectors only.
     */
    private static final class ComplexGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public ComplexGatewayTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IComplexGateway complexGateway = (IComplexGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, complexGateway.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Exclusive event gateway outline, connectors only.
     */
    private static final class ExclusiveEventGatewayTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public ExclusiveEventGatewayTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IExclusiveEventGateway exclusiveEventGateway = (IExclusiveEventGateway) modelElem;
            List result = new ArrayList();
            appendToList(result, exclusiveEventGateway.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Outline for the general intermediate event, connectors only.
     */
    private static final class IntermediateEventTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateEventTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateEvent intermediateEvent = (IIntermediateEvent) modelElem;
            List result = new ArrayList();
            appendToList(result, intermediateEvent.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Start event outline, outgoing connectors.
     */
    private static final class StartEventTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public StartEventTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IStartEvent startEvent = (IStartEvent) modelElem;
            List result = new ArrayList();
            appendToList(result, startEvent.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Start signal outline, outgoing connectors.
     */
    private static final class StartSignalTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public StartSignalTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IStartSignal startSignal = (IStartSignal) modelElem;
            List result = new ArrayList();
            appendToList(result, startSignal.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * The start message outline lists outgoing connectors; the incoming message flows that are its
     * canvas targets are not listed.
     */
    private static final class StartMessageTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public StartMessageTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IStartMessage startMessage = (IStartMessage) modelElem;
            List result = new ArrayList();
            appendToList(result, startMessage.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * The start timer outline also lists triggers, the only config that reads getTriggerList.
     */
    private static final class StartTimerTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public StartTimerTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IStartTimer startTimer = (IStartTimer) modelElem;
            List result = new ArrayList();
            // Triggers are appended before connectors; one trigger and two connectors pass three
            // entries to the sort.
            appendToList(result, startTimer.getTriggerList());
            appendToList(result, startTimer.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Trigger entries are leaves: no child list and no comparator constant, since nothing is
     * sorted.
     */
    private static final class TriggerTreeNodeConfig extends AbstractMFTreeNodeConfig {
        public TriggerTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Start conditional outline, outgoing connectors.
     */
    private static final class StartConditionalTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public StartConditionalTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IStartConditional startConditional = (IStartConditional) modelElem;
            List result = new ArrayList();
            appendToList(result, startConditional.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Start multiple outline, outgoing connectors.
     */
    private static final class StartMultipleTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public StartMultipleTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IStartMultiple startMultiple = (IStartMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, startMultiple.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Catching cancel outline, outgoing connectors.
     */
    private static final class IntermediateCatchingCancelTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateCatchingCancelTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateCatchingCancel catchingCancel = (IIntermediateCatchingCancel) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingCancel.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Catching compensation outline, outgoing connectors.
     */
    private static final class IntermediateCatchingCompensationTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateCatchingCompensationTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateCatchingCompensation catchingCompensation = (IIntermediateCatchingCompensation) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingCompensation.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Catching link outline, outgoing connectors.
     */
    private static final class IntermediateCatchingLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateCatchingLinkTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateCatchingLink catchingLink = (IIntermediateCatchingLink) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingLink.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Catching multiple outline, outgoing connectors.
     */
    private static final class IntermediateCatchingMultipleTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateCatchingMultipleTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateCatchingMultiple catchingMultiple = (IIntermediateCatchingMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, catchingMultiple.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Throwing compensation outline, outgoing connectors.
     */
    private static final class IntermediateThrowingCompensationTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateThrowingCompensationTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateThrowingCompensation throwingCompensation = (IIntermediateThrowingCompensation) modelElem;
            List result = new ArrayList();
            appendToList(result, throwingCompensation.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Throwing link outline, outgoing connectors.
     */
    private static final class IntermediateThrowingLinkTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateThrowingLinkTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateThrowingLink throwingLink = (IIntermediateThrowingLink) modelElem;
            List result = new ArrayList();
            appendToList(result, throwingLink.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Throwing multiple outline, outgoing connectors.
     */
    private static final class IntermediateThrowingMultipleTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public IntermediateThrowingMultipleTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IIntermediateThrowingMultiple throwingMultiple = (IIntermediateThrowingMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, throwingMultiple.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * End cancel outline, outgoing connector list.
     */
    private static final class EndCancelTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EndCancelTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IEndCancel endCancel = (IEndCancel) modelElem;
            List result = new ArrayList();
            appendToList(result, endCancel.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * End compensation outline, outgoing connector list.
     */
    private static final class EndCompensationTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EndCompensationTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IEndCompensation endCompensation = (IEndCompensation) modelElem;
            List result = new ArrayList();
            appendToList(result, endCompensation.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * End multiple outline, outgoing connector list.
     */
    private static final class EndMultipleTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EndMultipleTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IEndMultiple endMultiple = (IEndMultiple) modelElem;
            List result = new ArrayList();
            appendToList(result, endMultiple.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * End terminate outline, outgoing connector list.
     */
    private static final class EndTerminateTreeNodeConfig extends AbstractMFTreeNodeConfig {
        private static final Comparator<Object> CHILDREN_COMPARATOR = BPMTreeChildrenComparator.INSTANCE;

        public EndTerminateTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final List getModelChildren(IMFElement modelElem) {
            IEndTerminate endTerminate = (IEndTerminate) modelElem;
            List result = new ArrayList();
            appendToList(result, endTerminate.getOutgoingFlowConnectorList());
            Collections.sort(result, CHILDREN_COMPARATOR);
            return result;
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Flow connectors appear in the outline as leaves, with no children, and are renamed by name.
     */
    private static final class FlowConnectorTreeNodeConfig extends AbstractMFTreeNodeConfig {
        public FlowConnectorTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Message flows are leaves too, with the same policy and handler as flow connectors.
     */
    private static final class MessageFlowTreeNodeConfig extends AbstractMFTreeNodeConfig {
        public MessageFlowTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Leaf outline entry for properties: renamed in place, with a container policy over the whole
     * tree registry.
     */
    private static final class PropertyTreeNodeConfig extends AbstractMFTreeNodeConfig {
        public PropertyTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Leaf entry for measurements, the outline side of the measurement canvas config.
     */
    private static final class MeasurementTreeNodeConfig extends AbstractMFTreeNodeConfig {
        public MeasurementTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * Leaf entry for parameters, the kind of element listed by the parameters container and by the
     * exclusive and inclusive gateway outlines.
     */
    private static final class ParameterTreeNodeConfig extends AbstractMFTreeNodeConfig {
        public ParameterTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new NameDirectEditHandler();
        }
    }

    /**
     * The only tree config that edits through TextDirectEditHandler, matching the canvas text
     * annotation config.
     */
    private static final class TextAnnotationTreeNodeConfig extends AbstractMFTreeNodeConfig {
        public TextAnnotationTreeNodeConfig() {
            super(new BPMTreePresentation());
        }

        public final EditPolicy createTreeContainerEditPolicy() {
            return new DefaultTreeContainerEditPolicy(EmbeddedProcessEditorConfigs.TREE_NODE_CONFIGS);
        }

        public final IMFDirectEditHandler getDirectEditHandler() {
            return new TextDirectEditHandler();
        }
    }
}
