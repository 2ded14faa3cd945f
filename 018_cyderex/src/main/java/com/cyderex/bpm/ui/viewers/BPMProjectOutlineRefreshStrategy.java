/*
 * Turns one model change event into refresh requests for the outline; it refreshes nothing itself
 * and hands every request to the MFRefreshHandler. The same 52 model types are registered three
 * times: once with CHANGED through prepareToRefreshAll, and once each with ADDED and REMOVED
 * through prepareToRefreshAllParents. A final loop picks the intermediate catching types from
 * AssociatedEventsClipboardHandler.CHILD_NODE_TYPES. It reads their ADDED and REMOVED deltas and
 * passes each grandparent to prepareToRefresh one at a time. The event is only read, never
 * changed.
 */
package com.cyderex.bpm.ui.viewers;

import com.cyderex.bpm.core.operations.AssociatedEventsClipboardHandler;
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
import com.cyderex.bpm.model.IProperty;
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
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;

/**
 * Adds the BPM model types to AbstractOutlineRefreshStrategy by overriding refreshOutline. It
 * declares no fields, so each call works only from its event and handler arguments.
 */
public class BPMProjectOutlineRefreshStrategy extends AbstractOutlineRefreshStrategy {

	/**
	 * Works in three fixed phases on one event: element requests for CHANGED, parent requests for
	 * ADDED and REMOVED, then grandparent requests for intermediate catching children. A type that
	 * appears in none of the calls gets nothing from this method. So a model type that must
	 * refresh on every kind of change needs a line in both blocks.
	 */
	protected void refreshOutline(MFElementChangedEvent event, MFRefreshHandler handler) {
		// Every type in this block is registered with prepareToRefreshAll under the same delta
		// kind, CHANGED. Keeping this value uniform means no type is treated differently from the
		// others for CHANGED deltas.
		handler.prepareToRefreshAll(IPool.class, IMFElementDelta.CHANGED,event);
		// Both blocks list the types in the same order, so they can be compared line by line. A
		// type found in only one block gets only that block's handling.
		handler.prepareToRefreshAll(ILane.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IGroup.class, IMFElementDelta.CHANGED,event);
		// Example: an event with one CHANGED delta and one ADDED delta, both for tasks, reaches
		// the handler through two calls. This call takes the changed task, and the ITask ADDED
		// call below takes the added task's parent.
		handler.prepareToRefreshAll(ITask.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(ISubprocess.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IEmbeddedSubprocess.class, IMFElementDelta.CHANGED,event);
		// Each line passes the handler one class object. Deleting a line removes the CHANGED
		// registration for exactly that class, whatever other lines stay.
		handler.prepareToRefreshAll(IEmbeddedProcess.class, IMFElementDelta.CHANGED,event);
		// Changes to IAssociatedEvents itself are covered here and in the parents block. The
		// grandparent step at the end concerns only the catching types it reads from
		// CHILD_NODE_TYPES.
		handler.prepareToRefreshAll(IAssociatedEvents.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IEndSignal.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IEndError.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IEndMessage.class, IMFElementDelta.CHANGED,event);
		// The first five intermediate catching types start here; the other four come after
		// IExclusiveEventGateway, nine in this block.
		handler.prepareToRefreshAll(IIntermediateCatchingSignal.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateCatchingError.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateCatchingMessage.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateCatchingTimer.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateCatchingConditional.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateThrowingSignal.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateThrowingMessage.class, IMFElementDelta.CHANGED,event);
		// IEndEvent, IIntermediateEvent and IStartEvent are registered beside their specific
		// kinds, not in place of them, so the general class and each specific class are asked for
		// separately.
		handler.prepareToRefreshAll(IEndEvent.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IExclusiveGateway.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IInclusiveGateway.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IParallelGateway.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateEvent.class, IMFElementDelta.CHANGED,event);
		// IStartEvent is followed by its five specific kinds, from IStartSignal to IStartMultiple.
		// The parents block keeps the same sequence.
		handler.prepareToRefreshAll(IStartEvent.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IStartSignal.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IStartMessage.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IStartTimer.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IStartConditional.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IStartMultiple.class, IMFElementDelta.CHANGED,event);
		// IComplexGateway and IExclusiveEventGateway are listed apart from the other three
		// gateways. The parents block puts them in the same place, which keeps the line-by-line
		// match between the blocks.
		handler.prepareToRefreshAll(IComplexGateway.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IExclusiveEventGateway.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateCatchingCancel.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateCatchingCompensation.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateCatchingLink.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateCatchingMultiple.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateThrowingCompensation.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateThrowingLink.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IIntermediateThrowingMultiple.class, IMFElementDelta.CHANGED,event);
		// The end types are split the same way: three near the top, and IEndCancel through
		// IEndTerminate here.
		handler.prepareToRefreshAll(IEndCancel.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IEndCompensation.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IEndMultiple.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IEndTerminate.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IFlowConnector.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IMessageFlow.class, IMFElementDelta.CHANGED,event);
		// Properties, parameters and the two coupling types use the same CHANGED kind as the
		// diagram types, so an edit to any of them is passed on the same way.
		handler.prepareToRefreshAll(IProperty.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IParameter.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IInputCoupling.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IOutputCoupling.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(ITextAnnotation.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(ITrigger.class, IMFElementDelta.CHANGED,event);
		handler.prepareToRefreshAll(IMeasurement.class, IMFElementDelta.CHANGED,event);
		// IScenario closes the block: 52 calls, one per type, all with the same event object.
		handler.prepareToRefreshAll(IScenario.class, IMFElementDelta.CHANGED,event);
		
		// Each type is registered with prepareToRefreshAllParents twice, for delta kinds ADDED and
		// REMOVED. These are the same two kinds the loop below handles. For any type, dropping one
		// of the pair stops parent refreshes for that kind of change.
		handler.prepareToRefreshAllParents(IPool.class, IMFElementDelta.ADDED,event);
		// Both halves of a pair get the same event. An event holding one added pool and one
		// removed pool therefore yields a parent request for each, from these two calls.
		handler.prepareToRefreshAllParents(IPool.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(ILane.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(ILane.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IGroup.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IGroup.class, IMFElementDelta.REMOVED,event);
		// The class passed in selects deltas by the type of the element that changed, as the final
		// loop does with getDeltas. An added task comes in through this call, not through the call
		// for its container's type.
		handler.prepareToRefreshAllParents(ITask.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(ITask.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(ISubprocess.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(ISubprocess.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IEmbeddedSubprocess.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEmbeddedSubprocess.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IEmbeddedProcess.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEmbeddedProcess.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IAssociatedEvents.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IAssociatedEvents.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IEndSignal.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEndSignal.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IEndError.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEndError.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IEndMessage.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEndMessage.class, IMFElementDelta.REMOVED,event);
		// For the intermediate catching types this parent request is only the first step up. The
		// loop at the end adds the grandparent, which this call does not reach.
		handler.prepareToRefreshAllParents(IIntermediateCatchingSignal.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingSignal.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingError.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingError.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingMessage.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingMessage.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingTimer.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingTimer.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingConditional.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingConditional.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingSignal.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingSignal.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingMessage.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingMessage.class, IMFElementDelta.REMOVED,event);
		// IEndEvent has its own ADDED and REMOVED pair, apart from the pairs for the specific end
		// types before and after it.
		handler.prepareToRefreshAllParents(IEndEvent.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEndEvent.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IExclusiveGateway.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IExclusiveGateway.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IInclusiveGateway.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IInclusiveGateway.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IParallelGateway.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IParallelGateway.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateEvent.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateEvent.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IStartEvent.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IStartEvent.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IStartSignal.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IStartSignal.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IStartMessage.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IStartMessage.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IStartTimer.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IStartTimer.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IStartConditional.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IStartConditional.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IStartMultiple.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IStartMultiple.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IComplexGateway.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IComplexGateway.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IExclusiveEventGateway.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IExclusiveEventGateway.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingCancel.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingCancel.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingCompensation.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingCompensation.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingLink.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingLink.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingMultiple.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingMultiple.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingCompensation.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingCompensation.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingLink.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingLink.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingMultiple.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingMultiple.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IEndCancel.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEndCancel.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IEndCompensation.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEndCompensation.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IEndMultiple.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEndMultiple.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IEndTerminate.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IEndTerminate.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IFlowConnector.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IFlowConnector.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IMessageFlow.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IMessageFlow.class, IMFElementDelta.REMOVED,event);
		// Properties, parameters, couplings, annotations, triggers, measurements and scenarios
		// keep the same ADDED/REMOVED pairing as the diagram element types above.
		handler.prepareToRefreshAllParents(IProperty.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IProperty.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IParameter.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IParameter.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IInputCoupling.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IInputCoupling.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IOutputCoupling.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IOutputCoupling.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(ITextAnnotation.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(ITextAnnotation.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(ITrigger.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(ITrigger.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IMeasurement.class, IMFElementDelta.ADDED,event);
		handler.prepareToRefreshAllParents(IMeasurement.class, IMFElementDelta.REMOVED,event);
		handler.prepareToRefreshAllParents(IScenario.class, IMFElementDelta.ADDED,event);
		// This is the last of 104 parent registrations, two for each of the 52 CHANGED types. The
		// grandparent loop runs only after all of them have been handed to the handler.
		handler.prepareToRefreshAllParents(IScenario.class, IMFElementDelta.REMOVED,event);

		// Also refresh the grandparents of the intermediate catching events
		// that are children of associated events
		for (Class<? extends IMFElement> clazz : AssociatedEventsClipboardHandler.CHILD_NODE_TYPES.values()){			
			// Keeps only classes that are IIntermediateCatching or a subtype; any other child node
			// type is skipped without reading its deltas. A class stored under two keys of the map
			// is processed twice, so its grandparents reach prepareToRefresh twice. With E under P
			// under G, an ADDED E hands G here, while the parents block has already covered P. If
			// an added element's parent is null, the second getParentElement call throws
			// NullPointerException, which ends the method and skips the remaining classes.
			if (!IIntermediateCatching.class.isAssignableFrom(clazz))
				continue;

			// ADDED deltas: the element's current parent is already covered above, so this climbs
			// one more level to its grandparent. The element must have both a parent and a
			// grandparent when the event is read.
			for (IMFElementDelta delta : event.getDeltas(clazz, IMFElementDelta.ADDED))
				handler.prepareToRefresh(delta.getElement().getParentElement().getParentElement());

			// REMOVED deltas start from the recorded old parent, not from the element's current
			// parent, so the grandparent reached is the one the element was under before the
			// change. The old parent must itself still have a parent.
			for (IMFElementDelta delta : event.getDeltas(clazz, IMFElementDelta.REMOVED))
				handler.prepareToRefresh(delta.getOldParentElement().getParentElement());
		}


	}
}
