/*
 * Decides which diagram elements, explorer views and layers a BPM project editor must redraw after
 * a model change event. The main refresh method always updates the scenarios manager from scenario
 * deltas first. It then takes one of two paths: if a project delta changed gr:showTooltip, it
 * queues every registered element; otherwise it walks a fixed list of element types through the
 * handler's prepare calls for changed, added and removed deltas. The private helpers add connector
 * endpoints that a plain per-element refresh would miss: targets of retargeted connectors, and
 * targets of connectors nested inside added or removed containers. The remaining overrides answer
 * narrower yes-or-no questions about titles, bookmark root figures, custom layers and explorer
 * views from the same event.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.AssociatedEventsClipboardHandler;
import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IComplexGateway;
import com.cyderex.bpm.model.IDescription;
import com.cyderex.bpm.model.IDocumentation;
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
import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IIntermediateCatching;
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
import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.model.IScenario;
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
import com.cyderex.bpm.ui.explorer.views.BPMExplorerView;
import com.cyderex.bpm.ui.figures.TaskColorsManager;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.AbstractMFCustomBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.commons.startup.commons.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Refresh strategy that only queues elements on the MFRefreshHandler through prepareToRefresh,
 * prepareToRefreshAll and prepareToRefreshAllParents, and holds no fields, so each call works
 * solely from the event and handler it is given.
 */
public class BPMProjectEditorRefreshStrategy extends AbstractEditorRefreshStrategy {

	/**
	 * For one element type, walks every added and removed delta and queues the target of each
	 * connector found inside that element's subtree, so a target node lying outside the subtree is
	 * queued as well.
	 */
	private final void prepareToRefreshNestedConnectorTargets(Class<? extends IMFElement> type, MFElementChangedEvent event, MFRefreshHandler handler) {
		// Only added and removed deltas are walked, so changed deltas of these types
		// never reach nested connector targets here. For removed elements the detached subtree is
		// still walked, with ids resolved against the delta's root.
		Set<IMFElementDelta> deltas = event.getDeltas(type, IMFElementDelta.ADDED);
		for (IMFElementDelta delta : deltas) {
			prepareToRefreshNestedConnectorTargets(delta.getElement(), handler, delta.getRootElement());
		}
		deltas = event.getDeltas(type, IMFElementDelta.REMOVED);
		for (IMFElementDelta delta : deltas) {
			prepareToRefreshNestedConnectorTargets(delta.getElement(), handler, delta.getRootElement());
		}

	}
	/**
	 * Depth-first walk of elem. A flow connector or message flow is resolved to its target through
	 * the id in its to attribute, and that target is queued; any other element recurses into all
	 * children selected by the XPath pattern "*". Connectors are treated as leaves, so children of
	 * a connector are never visited. Example: removing a pool whose task holds a flow with to="t2"
	 * queues the element with id t2, looked up through rootElement, even when t2 lies in another
	 * pool.
	 */
	private void prepareToRefreshNestedConnectorTargets(IMFElement elem, MFRefreshHandler handler, IMFElement rootElement) {
		if (elem instanceof IFlowConnector || elem instanceof IMessageFlow) {
			handler.prepareToRefresh(rootElement.getElementById(elem.valueOf("@to")));
		} else {
			for (IMFElement child : elem.selectElements("*")) {
				prepareToRefreshNestedConnectorTargets(child, handler, rootElement);
			}
		}
	}
	
	/**
	 * For each delta of the given connector types, queues the connector, the delta's root element
	 * and the element whose id sits in the attrName attribute. The refresh method calls it with to
	 * for flows and message flows and with connector for measurements. Each kind branch below
	 * compares with ==, so it runs only when the kinds equal exactly that one constant.
	 */
	private final void refreshReconnectedConnector(MFElementChangedEvent event, MFRefreshHandler handler, 
			Class<? extends IMFElement>[] types, String attrName) 
	{
		for (Class<? extends IMFElement> type : types) {
			for (IMFElementDelta delta : event.getDeltas(type)) {
				IMFElement connector = delta.getElement();
				// The connector and the root are queued for every delta, whatever its kind, before
				// the kind-specific endpoints are added.
				handler.prepareToRefresh(connector);
				handler.prepareToRefresh(delta.getRootElement());
				handler.prepareToRefresh(delta.getRootElement().getElementById(
					connector.valueOf("@" + attrName)));
				int kinds = delta.getKinds();
				// When the reference attribute itself changed, the previous endpoint is looked up
				// by its old id, so the element the connector used to point at is redrawn too.
				// Example: to changes from A to B, getOldAttributeValue("to") gives A, and both A
				// and B are queued.
				if ((kinds == IMFElementDelta.CHANGED) && (delta.getChangedAttributeNames().contains(attrName))) {
					handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getOldAttributeValue(attrName)));
					handler.prepareToRefresh(delta.getRootElement().getElementById(connector.valueOf("@" + attrName)));
				}
				// Added and removed deltas queue the endpoint named by the element's current
				// attribute value, looked up in the delta's root.
				if (kinds == IMFElementDelta.ADDED) {
					handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getElement().valueOf("@" + attrName)));
				}
				if (kinds == IMFElementDelta.REMOVED) {
					handler.prepareToRefresh(delta.getRootElement().getElementById(delta.getElement().valueOf("@" + attrName)));
				}
			}
		}
	}

	/**
	 * Entry point for one change event. Scenario deltas are handled first and on every call,
	 * before either refresh path. The project's changed deltas then choose between two exclusive
	 * paths. If any of them changed gr:showTooltip, every model element in the edit part registry
	 * is queued. Otherwise the per-type rules run, and the method returns from inside the loop.
	 */
	public void refresh(MFElementChangedEvent event, MFRefreshHandler handler) {
		// Copied into a new set, so the loop iterates its own collection rather than the one the
		// event returned.
		Set<IMFElementDelta> scenariosDeltas = new HashSet<IMFElementDelta>(event.getDeltas(IScenario.class));
		if (!scenariosDeltas.isEmpty()) {
			Collection<IScenario> removedScenarios = new HashSet<IScenario>();
			// The manager is fetched lazily from the first delta's root and reused for every later
			// scenario delta in this event. It is assigned before any use because the enclosing
			// test guarantees at least one delta.
			ScenariosManager scenariosManager = null;
			boolean recomputeAllActiveElementIds = false;
			for (IMFElementDelta delta : scenariosDeltas) {
				if (scenariosManager == null) {
					scenariosManager = ScenariosManagerProvider.getDefault().getScenariosManager(delta.getRootElement());
				}
				// The cast holds because this set was fetched for IScenario.
				IScenario scenario = (IScenario) delta.getElement();
				// Added scenarios fall through both branches and change nothing in the
				// manager.
				if (delta.getKinds() == IMFElementDelta.REMOVED) {
					// Removed scenarios are gathered so the manager receives them in one deactive
					// call after the loop.
					removedScenarios.add(scenario);
				} else {
					if (delta.getKinds() == IMFElementDelta.CHANGED) {
						// Only a change to a scenario's flows attribute requests a recompute;
						// other attribute changes are ignored here.
						if (delta.isAttributeChanged("flows")) {
							recomputeAllActiveElementIds = true;
						}
					}
				}
			}
			// Removal takes precedence. When at least one scenario was removed, the removed ones
			// are deactivated and recomputeAllActiveElementIds is not called in this event, even
			// if another scenario's flows changed.
			if (!removedScenarios.isEmpty()) {
				scenariosManager.deactive(removedScenarios);
			} else {
				if (recomputeAllActiveElementIds) {
					scenariosManager.recomputeAllActiveElementIds();
				}
			}
		}
		// a tooltip visibility change on the project refreshes every registered element instead
		Iterator iterator = event.getDeltas(IBPMProject.class, IMFElementDelta.CHANGED).iterator();
		// The do-while scans the project's changed deltas for a gr:showTooltip change and leaves
		// in one of two ways. If the iterator runs out with no match, the detailed block below
		// runs and returns. If a match is found, the loop ends and control falls through to the
		// registry-wide refresh after it. An empty delta set goes straight to the detailed block.
		IMFElementDelta delta;
		do {
			if (!iterator.hasNext()) {
				// Every changed element of each listed type is queued itself. The
				// documentation-like types further down are routed to their parents instead.
				handler.prepareToRefreshAll(IBPMProject.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IPool.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(ILane.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IGroup.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(ITask.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(ISubprocess.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEmbeddedSubprocess.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEmbeddedProcess.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IAssociatedEvents.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IParameter.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEndSignal.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEndError.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEndMessage.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateCatchingSignal.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateCatchingError.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateCatchingMessage.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateCatchingTimer.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateCatchingConditional.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateThrowingSignal.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateThrowingMessage.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEndEvent.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IExclusiveGateway.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IInclusiveGateway.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IParallelGateway.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateEvent.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IStartEvent.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IStartSignal.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IStartMessage.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IStartTimer.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IStartConditional.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IFlowConnector.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IMessageFlow.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(ITextAnnotation.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IStartMultiple.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IComplexGateway.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IExclusiveEventGateway.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateCatchingCancel.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateCatchingCompensation.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateCatchingLink.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateCatchingMultiple.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateThrowingCompensation.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateThrowingLink.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IIntermediateThrowingMultiple.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEndCancel.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEndCompensation.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEndMultiple.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IEndTerminate.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IMeasurement.class, IMFElementDelta.CHANGED, event);
				// A change to a description, analyst note or documentation queues its parent
				// element rather than the changed child, so the owning element is the one redrawn.
				handler.prepareToRefreshAllParents(IDescription.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAllParents(IAnalystNotes.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAllParents(IProjectDocumentation.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAllParents(IAnalystNote.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAllParents(IDocumentation.class, IMFElementDelta.CHANGED, event);
				handler.prepareToRefreshAll(IScenario.class, IMFElementDelta.CHANGED, event);
				// refreshReconnectedConnector reads every delta of the type and branches on the
				// kind itself. It therefore covers added and removed connectors as well as
				// retargeted ones.
				refreshReconnectedConnector(event, handler, 
					new Class[] {IFlowConnector.class, IMessageFlow.class}, "to");
				// Measurements reference another element by id through their connector attribute.
				// A measurement that is added, removed or repointed therefore queues that
				// referenced element too.
				refreshReconnectedConnector(event, handler, new Class[] {IMeasurement.class}, "connector");
				// From here, every structural type queues the parent of each added or removed
				// element, so the container that gained or lost a child is redrawn. Input and
				// output couplings appear only in this add/remove list, not in the changed list
				// above.
				handler.prepareToRefreshAllParents(IPool.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IPool.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(ILane.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(ILane.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IGroup.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IGroup.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(ITask.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(ITask.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(ISubprocess.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(ISubprocess.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEmbeddedSubprocess.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEmbeddedSubprocess.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEmbeddedProcess.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEmbeddedProcess.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IAssociatedEvents.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IAssociatedEvents.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IParameter.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IParameter.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEndSignal.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEndSignal.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEndError.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEndError.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEndMessage.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEndMessage.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingSignal.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingSignal.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingError.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingError.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingMessage.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingMessage.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingTimer.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingTimer.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingConditional.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingConditional.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingSignal.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingSignal.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingMessage.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingMessage.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEndEvent.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEndEvent.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IExclusiveGateway.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IExclusiveGateway.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IInclusiveGateway.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IInclusiveGateway.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IParallelGateway.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IParallelGateway.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateEvent.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateEvent.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IStartEvent.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IStartEvent.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IStartSignal.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IStartSignal.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IStartMessage.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IStartMessage.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IStartTimer.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IStartTimer.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IStartConditional.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IStartConditional.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IFlowConnector.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IFlowConnector.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IMessageFlow.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IMessageFlow.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IDescription.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IDescription.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IAnalystNotes.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IAnalystNotes.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IAnalystNote.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IAnalystNote.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IProjectDocumentation.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IProjectDocumentation.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IDocumentation.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IDocumentation.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IInputCoupling.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IInputCoupling.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IOutputCoupling.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IOutputCoupling.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(ITextAnnotation.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(ITextAnnotation.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IStartMultiple.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IStartMultiple.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IComplexGateway.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IComplexGateway.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IExclusiveEventGateway.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IExclusiveEventGateway.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingCancel.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingCancel.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingCompensation.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingCompensation.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingLink.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingLink.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingMultiple.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateCatchingMultiple.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingCompensation.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingCompensation.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingLink.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingLink.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingMultiple.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IIntermediateThrowingMultiple.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEndCancel.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEndCancel.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEndCompensation.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEndCompensation.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEndMultiple.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEndMultiple.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IEndTerminate.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IEndTerminate.class, IMFElementDelta.REMOVED, event);
				handler.prepareToRefreshAllParents(IMeasurement.class, IMFElementDelta.ADDED, event);
				handler.prepareToRefreshAllParents(IMeasurement.class, IMFElementDelta.REMOVED, event);
				// When a flow connector is added, its old parent, if it is a BPM node, has every
				// outgoing flow connector it still lists queued, so the remaining siblings from
				// the same source are redrawn too.
				Set set = event.getDeltas(IFlowConnector.class, IMFElementDelta.ADDED);
				for (Iterator deltaIterator = set.iterator(); deltaIterator.hasNext();) {
					IMFElementDelta connectorDelta = (IMFElementDelta) deltaIterator.next();
					IMFElement oldParentElement = connectorDelta.getOldParentElement();
					if (oldParentElement instanceof IBPMNode) {
						IBPMNode sourceNode = (IBPMNode) oldParentElement;
						for (Iterator connectorIterator = sourceNode.getOutgoingFlowConnectorList().iterator(); connectorIterator.hasNext();) {
							IFlowConnector connector = (IFlowConnector) connectorIterator.next();
							handler.prepareToRefresh(connector);
						}

					}
				}

				// The same rule applies to removed flow connectors: the source node found through
				// the old parent has its remaining outgoing connectors queued.
				set = event.getDeltas(IFlowConnector.class, IMFElementDelta.REMOVED);
				for (Iterator deltaIterator = set.iterator(); deltaIterator.hasNext();) {
					IMFElementDelta connectorDelta = (IMFElementDelta) deltaIterator.next();
					IMFElement oldParentElement = connectorDelta.getOldParentElement();
					if (oldParentElement instanceof IBPMNode) {
						IBPMNode sourceNode = (IBPMNode) oldParentElement;
						for (Iterator connectorIterator = sourceNode.getOutgoingFlowConnectorList().iterator(); connectorIterator.hasNext();) {
							IFlowConnector connector = (IFlowConnector) connectorIterator.next();
							handler.prepareToRefresh(connector);
						}

					}
				}

				// Message flows use the broader IBPMElement test and getOutgoingMessageFlowList.
				// Any BPM element, not just a node, can therefore be the source whose outgoing
				// message flows are queued.
				set = event.getDeltas(IMessageFlow.class, IMFElementDelta.ADDED);
				for (Iterator deltaIterator = set.iterator(); deltaIterator.hasNext();) {
					IMFElementDelta connectorDelta = (IMFElementDelta) deltaIterator.next();
					IMFElement oldParentElement = connectorDelta.getOldParentElement();
					if (oldParentElement instanceof IBPMElement) {
						IBPMElement sourceNode = (IBPMElement) oldParentElement;
						for (Iterator connectorIterator = sourceNode.getOutgoingMessageFlowList().iterator(); connectorIterator.hasNext();) {
							IMessageFlow connector = (IMessageFlow) connectorIterator.next();
							handler.prepareToRefresh(connector);
						}

					}
				}

				// Removed message flows queue the remaining outgoing message flows of their old
				// parent under the same IBPMElement test.
				set = event.getDeltas(IMessageFlow.class, IMFElementDelta.REMOVED);
				for (Iterator deltaIterator = set.iterator(); deltaIterator.hasNext();) {
					IMFElementDelta connectorDelta = (IMFElementDelta) deltaIterator.next();
					IMFElement oldParentElement = connectorDelta.getOldParentElement();
					if (oldParentElement instanceof IBPMElement) {
						IBPMElement sourceNode = (IBPMElement) oldParentElement;
						for (Iterator connectorIterator = sourceNode.getOutgoingMessageFlowList().iterator(); connectorIterator.hasNext();) {
							IMessageFlow connector = (IMessageFlow) connectorIterator.next();
							handler.prepareToRefresh(connector);
						}

					}
				}

				// For an added lane the current parent is used, not the old one. All graph lanes
				// of that pool are queued, but only when the pool is still attached, meaning
				// getRootElement is not null. A null element or a parent that is not a pool skips
				// the lane.
				set = event.getDeltas(ILane.class, IMFElementDelta.ADDED);
				for (Iterator deltaIterator = set.iterator(); deltaIterator.hasNext();) {
					IMFElementDelta laneDelta = (IMFElementDelta) deltaIterator.next();
					IMFElement element = laneDelta.getElement();
					IMFElement newParent = element != null ? element.getParentElement() : null;
					if ((newParent instanceof IPool) && newParent.getRootElement() != null) {
						for (Iterator laneIterator = ((IPool) newParent).getGraphLaneList().iterator(); laneIterator.hasNext();) {
							ILane lane = (ILane) laneIterator.next();
							handler.prepareToRefresh(lane);
						}

					}
				}

				// For a removed lane the old parent is used and treated as a pool. It is skipped
				// when null or when it no longer has a root element.
				set = event.getDeltas(ILane.class, IMFElementDelta.REMOVED);
				for (Iterator deltaIterator = set.iterator(); deltaIterator.hasNext();) {
					IMFElementDelta laneDelta = (IMFElementDelta) deltaIterator.next();
					IMFElement oldParentElement = laneDelta.getOldParentElement();
					if (oldParentElement != null && oldParentElement.getRootElement() != null) {
						for (Iterator laneIterator = ((IPool) oldParentElement).getGraphLaneList().iterator(); laneIterator.hasNext();) {
							ILane lane = (ILane) laneIterator.next();
							handler.prepareToRefresh(lane);
						}

					}
				}

				// Nested connector targets are collected for each container and node type that is
				// added or removed. Flow connectors and message flows are not listed here; their
				// targets are queued by refreshReconnectedConnector above.
				prepareToRefreshNestedConnectorTargets(IPool.class, event, handler);
				prepareToRefreshNestedConnectorTargets(ILane.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IGroup.class, event, handler);
				prepareToRefreshNestedConnectorTargets(ITask.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEmbeddedSubprocess.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEmbeddedProcess.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IAssociatedEvents.class, event, handler);
				prepareToRefreshNestedConnectorTargets(ISubprocess.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEndSignal.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEndError.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEndMessage.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateCatchingSignal.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateCatchingError.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateCatchingMessage.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateCatchingTimer.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateCatchingConditional.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateThrowingSignal.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateThrowingMessage.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEndEvent.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IExclusiveGateway.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IInclusiveGateway.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IParallelGateway.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateEvent.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IStartEvent.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IStartSignal.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IStartMessage.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IStartTimer.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IStartConditional.class, event, handler);
				prepareToRefreshNestedConnectorTargets(ITextAnnotation.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IStartMultiple.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IComplexGateway.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IExclusiveEventGateway.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateCatchingCancel.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateCatchingCompensation.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateCatchingLink.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateCatchingMultiple.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateThrowingCompensation.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateThrowingLink.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IIntermediateThrowingMultiple.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEndCancel.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEndCompensation.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEndMultiple.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IEndTerminate.class, event, handler);
				prepareToRefreshNestedConnectorTargets(IMeasurement.class, event, handler);
				// Among the child node types the clipboard handler declares, only intermediate
				// catching events are handled. An added one queues the element two levels above it
				// through its current parent chain. A removed one starts from its old parent and
				// goes one level up, which reaches the same level in the tree it left.
				for (Class<? extends IMFElement> clazz : AssociatedEventsClipboardHandler.CHILD_NODE_TYPES.values()) {
					if (IIntermediateCatching.class.isAssignableFrom(clazz)) {
						for (IMFElementDelta matchingDelta : event.getDeltas(clazz, IMFElementDelta.ADDED)) {
							handler.prepareToRefresh(matchingDelta.getElement().getParentElement().getParentElement());
						}
						for (IMFElementDelta matchingDelta : event.getDeltas(clazz, IMFElementDelta.REMOVED)) {
							handler.prepareToRefresh(matchingDelta.getOldParentElement().getParentElement());
						}
					}
				}
				// Renaming a parameter redraws every Task that references it. Tasks are found by
				// the qualified name Task under the root, and their three id lists are joined with
				// spaces.
				set = event.getDeltas(IParameter.class, IMFElementDelta.CHANGED);
				for (Iterator deltaIterator = set.iterator(); deltaIterator.hasNext();) {
					IMFElementDelta parameterDelta = (IMFElementDelta) deltaIterator.next();
					if (parameterDelta.isAttributeChanged("name")) {
						IParameter parameter = (IParameter) parameterDelta.getElement();
						String parameterId = parameter.valueOf("@id");
						for (Iterator taskIterator = parameterDelta.getRootElement().getElementsByQName("Task").iterator(); taskIterator.hasNext();) {
							IMFElement task = (IMFElement) taskIterator.next();
							String refs = (task.valueOf("@inputParameters") + " " + task.valueOf("@outputParameters") + " " + task.valueOf("@parameterOrder"))
								.trim();
							// StringUtils.split splits on whitespace and drops empty tokens.
							// Example: inputParameters "p1 p2", outputParameters "" and
							// parameterOrder "p2" join to "p1 p2  p2". That splits to p1, p2, p2,
							// and the set holds p1 and p2, so a parameter with id p2 queues this
							// task.
							Set<String> refSet = new HashSet<String>(Arrays.asList(StringUtils.split(refs)));
							// Membership is by exact id token, so an id p1 does not match a
							// reference p10.
							if (refSet.contains(parameterId)) {
								handler.prepareToRefresh(task);
							}
						}

					}
				}

				// A change to a pool's laneOrder attribute queues every lane the pool lists in
				// getLaneList, not only the pool itself.
				set = event.getDeltas(IPool.class, IMFElementDelta.CHANGED);
				for (Iterator deltaIterator = set.iterator(); deltaIterator.hasNext();) {
					IMFElementDelta poolDelta = (IMFElementDelta) deltaIterator.next();
					if (poolDelta.isAttributeChanged("laneOrder")) {
						IPool pool = (IPool) poolDelta.getElement();
						for (Iterator laneIterator = pool.getLaneList().iterator(); laneIterator.hasNext();) {
							IMFElement lane = (IMFElement) laneIterator.next();
							handler.prepareToRefresh(lane);
						}

					}
				}

				// Deltas are picked by attribute name here, so an element of any type whose
				// gr:color changed is included, not only the types listed above.
				set = event.getDeltasByAttributeName("gr:color");
				IMFElementDelta colorDelta;
				// The update clause runs after each body, so every element whose gr:color changed
				// is first queued for refresh and then has its custom colors reset in
				// TaskColorsManager. colorDelta is always assigned in the body before the update
				// reads it.
				for (Iterator deltaIterator = set.iterator(); deltaIterator.hasNext(); TaskColorsManager.getDefault()
					.resetCustomColors(colorDelta.getElement())) {
					colorDelta = (IMFElementDelta) deltaIterator.next();
					handler.prepareToRefresh(colorDelta.getElement());
				}

				// Returning here skips the registry-wide refresh after the loop, which runs only
				// when a tooltip change was found.
				return;
			}
			// Reached only while a delta remains. The loop condition then tests that delta, so the
			// first delta with a gr:showTooltip change ends the scan.
			delta = (IMFElementDelta) iterator.next();
		} while (!delta.isAttributeChanged("gr:showTooltip"));
		// Tooltip path: each key in the edit part registry that is a model element is queued, and
		// keys of other types are skipped. None of the per-type rules above run in this case.
		for (Iterator keysIterator = handler.getEditPartRegistry().keySet().iterator(); keysIterator.hasNext();) {
			Object obj = keysIterator.next();
			if (obj instanceof IMFElement) {
				handler.prepareToRefresh((IMFElement) obj);
			}
		}
	}
	
	/**
	 * Reports IAnalystNote as the public type for graph comments, the same type whose changed,
	 * added and removed deltas queue their parents in refresh.
	 */
	protected Class<? extends IMFElement> getGraphCommentPublicType() {
		return IAnalystNote.class;
	}

	/**
	 * Builds a pair for a model element. The first value is the element under model selected with
	 * the graphical comment XPath that BPMCommentProvider builds for the model's root. The second
	 * is the BPM node container found from model's parent. Any element that is not an IBPMElement
	 * comes back as a pair of two nulls.
	 */
	protected Pair<IMFElement, IMFElement> getCommentModels(IMFElement model) {
		Pair<IMFElement, IMFElement> commentModels = new Pair<IMFElement, IMFElement>(null, null);
		if (model instanceof IBPMElement) {
			commentModels.first = model.selectSingleElement(BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(model.getRootElement()));
			commentModels.second = BPMHelper.getBPMNodesContainer(model.getParentElement());
		}
		return commentModels;
	}
	
	/**
	 * Answers whether an element's title needs redrawing. It returns true only for an embedded
	 * process whose parent has a delta in this event with a changed name attribute. A missing
	 * parent or a parent with no delta gives false, as does every other element type.
	 */
	public boolean refreshTitle(IMFElement elem, MFElementChangedEvent event) {
		if (elem instanceof IEmbeddedProcess) {
			IMFElement parentElem = elem.getParentElement();
			IMFElementDelta delta = parentElem != null ? event.getDelta(parentElem) : null;
			if (delta != null && delta.isAttributeChanged("name")) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Returns the BPM explorer view's class name as a singleton when any project, pool or lane
	 * delta adds or removes an element, or changes name, laneOrder or poolOrder. Otherwise it
	 * defers to the base strategy. The deltas are pooled in a set, so iteration order varies, but
	 * the result is the same whichever qualifying delta is met first.
	 */
	@Override
	public Set<String> getExplorerViewsToRefresh(IMFElement graphEditorElement, MFElementChangedEvent event) {
		Set<IMFElementDelta> deltas = new HashSet<IMFElementDelta>();
		deltas.addAll(event.getDeltas(IBPMProject.class));
		deltas.addAll(event.getDeltas(IPool.class));
		deltas.addAll(event.getDeltas(ILane.class));
		for (IMFElementDelta delta : deltas) {
			// Kinds are compared with ==, so each test matches only a delta whose kinds equal that
			// single constant.
			if (delta.getKinds() == IMFElementDelta.ADDED || delta.getKinds() == IMFElementDelta.REMOVED) {
				return Collections.singleton(BPMExplorerView.class.getName());
			} else if (delta.getKinds() == IMFElementDelta.CHANGED) {
				Set<String> attrNames = delta.getChangedAttributeNames();
				// A changed delta touching none of these three attributes does not decide the
				// answer; the loop moves on to the next delta.
				if (attrNames.contains("name") || attrNames.contains("laneOrder") || attrNames.contains("poolOrder")) {
					return Collections.singleton(BPMExplorerView.class.getName());
				}
			}
		}
		return super.getExplorerViewsToRefresh(graphEditorElement, event);
	}
	
	/**
	 * Returns true when the event holds a delta of any kind for the project, a pool or a lane, and
	 * false only when all three delta sets are empty.
	 */
	public boolean refreshBookmarkRootFigure(IMFElement elem, MFElementChangedEvent event) {
		if (event.getDeltas(IBPMProject.class).isEmpty() && event.getDeltas(IPool.class).isEmpty()
				&& event.getDeltas(ILane.class).isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Custom bookmark layers are refreshed only when the event holds at least one trigger delta,
	 * whatever its kind.
	 */
	public boolean refreshCustomLayers(List<AbstractMFCustomBookmarkLayer> layers, IMFElement elem,
			MFElementChangedEvent event) {
		return !event.getDeltas(ITrigger.class).isEmpty();
	}
}
