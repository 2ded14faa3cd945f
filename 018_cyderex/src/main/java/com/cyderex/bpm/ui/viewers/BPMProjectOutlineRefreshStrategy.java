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
 * Outline refresh rules for BPM project models. Every element type shown in the outline is
 * registered twice: once by type, and once for its parents under two delta kinds. A type added to
 * the outline needs a line in both blocks and, if it can live under associated events, must also
 * be covered by the loop at the end. Otherwise its changes leave stale nodes.
 */
public class BPMProjectOutlineRefreshStrategy extends AbstractOutlineRefreshStrategy {

	/**
	 * Only prepares refreshes on the handler for this one event. The lists of types in both blocks
	 * are kept identical, type for type and in the same order, so they can be checked side by
	 * side.
	 */
	protected void refreshOutline(MFElementChangedEvent event, MFRefreshHandler handler) {
		// Every type in this block is registered with prepareToRefreshAll under the same delta
		// kind, 256. Keeping this value uniform means no type is treated differently from the
		// others for kind 256 changes.
		handler.prepareToRefreshAll(IPool.class, 256,event);
		handler.prepareToRefreshAll(ILane.class, 256,event);
		handler.prepareToRefreshAll(IGroup.class, 256,event);
		handler.prepareToRefreshAll(ITask.class, 256,event);
		handler.prepareToRefreshAll(ISubprocess.class, 256,event);
		handler.prepareToRefreshAll(IEmbeddedSubprocess.class, 256,event);
		handler.prepareToRefreshAll(IEmbeddedProcess.class, 256,event);
		handler.prepareToRefreshAll(IAssociatedEvents.class, 256,event);
		handler.prepareToRefreshAll(IEndSignal.class, 256,event);
		handler.prepareToRefreshAll(IEndError.class, 256,event);
		handler.prepareToRefreshAll(IEndMessage.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateCatchingSignal.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateCatchingError.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateCatchingMessage.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateCatchingTimer.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateCatchingConditional.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateThrowingSignal.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateThrowingMessage.class, 256,event);
		handler.prepareToRefreshAll(IEndEvent.class, 256,event);
		handler.prepareToRefreshAll(IExclusiveGateway.class, 256,event);
		handler.prepareToRefreshAll(IInclusiveGateway.class, 256,event);
		handler.prepareToRefreshAll(IParallelGateway.class, 256,event);
		// IIntermediateEvent, IStartEvent and IEndEvent appear alongside their specific kinds.
		// Removing the general entry would drop any element whose delta is reported only under
		// that type.
		handler.prepareToRefreshAll(IIntermediateEvent.class, 256,event);
		handler.prepareToRefreshAll(IStartEvent.class, 256,event);
		handler.prepareToRefreshAll(IStartSignal.class, 256,event);
		handler.prepareToRefreshAll(IStartMessage.class, 256,event);
		handler.prepareToRefreshAll(IStartTimer.class, 256,event);
		handler.prepareToRefreshAll(IStartConditional.class, 256,event);
		handler.prepareToRefreshAll(IStartMultiple.class, 256,event);
		handler.prepareToRefreshAll(IComplexGateway.class, 256,event);
		handler.prepareToRefreshAll(IExclusiveEventGateway.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateCatchingCancel.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateCatchingCompensation.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateCatchingLink.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateCatchingMultiple.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateThrowingCompensation.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateThrowingLink.class, 256,event);
		handler.prepareToRefreshAll(IIntermediateThrowingMultiple.class, 256,event);
		handler.prepareToRefreshAll(IEndCancel.class, 256,event);
		handler.prepareToRefreshAll(IEndCompensation.class, 256,event);
		handler.prepareToRefreshAll(IEndMultiple.class, 256,event);
		handler.prepareToRefreshAll(IEndTerminate.class, 256,event);
		handler.prepareToRefreshAll(IFlowConnector.class, 256,event);
		handler.prepareToRefreshAll(IMessageFlow.class, 256,event);
		handler.prepareToRefreshAll(IProperty.class, 256,event);
		handler.prepareToRefreshAll(IParameter.class, 256,event);
		handler.prepareToRefreshAll(IInputCoupling.class, 256,event);
		handler.prepareToRefreshAll(IOutputCoupling.class, 256,event);
		handler.prepareToRefreshAll(ITextAnnotation.class, 256,event);
		handler.prepareToRefreshAll(ITrigger.class, 256,event);
		handler.prepareToRefreshAll(IMeasurement.class, 256,event);
		handler.prepareToRefreshAll(IScenario.class, 256,event);
		
		// Each type is registered with prepareToRefreshAllParents twice, for delta kinds 1 and 16.
		// These are the same two kinds the loop below handles. For any type, dropping one of the
		// pair stops parent refreshes for that kind of change.
		handler.prepareToRefreshAllParents(IPool.class, 1,event);
		handler.prepareToRefreshAllParents(IPool.class, 16,event);
		handler.prepareToRefreshAllParents(ILane.class, 1,event);
		handler.prepareToRefreshAllParents(ILane.class, 16,event);
		handler.prepareToRefreshAllParents(IGroup.class, 1,event);
		handler.prepareToRefreshAllParents(IGroup.class, 16,event);
		handler.prepareToRefreshAllParents(ITask.class, 1,event);
		handler.prepareToRefreshAllParents(ITask.class, 16,event);
		handler.prepareToRefreshAllParents(ISubprocess.class, 1,event);
		handler.prepareToRefreshAllParents(ISubprocess.class, 16,event);
		handler.prepareToRefreshAllParents(IEmbeddedSubprocess.class, 1,event);
		handler.prepareToRefreshAllParents(IEmbeddedSubprocess.class, 16,event);
		handler.prepareToRefreshAllParents(IEmbeddedProcess.class, 1,event);
		handler.prepareToRefreshAllParents(IEmbeddedProcess.class, 16,event);
		handler.prepareToRefreshAllParents(IAssociatedEvents.class, 1,event);
		handler.prepareToRefreshAllParents(IAssociatedEvents.class, 16,event);
		handler.prepareToRefreshAllParents(IEndSignal.class, 1,event);
		handler.prepareToRefreshAllParents(IEndSignal.class, 16,event);
		handler.prepareToRefreshAllParents(IEndError.class, 1,event);
		handler.prepareToRefreshAllParents(IEndError.class, 16,event);
		handler.prepareToRefreshAllParents(IEndMessage.class, 1,event);
		handler.prepareToRefreshAllParents(IEndMessage.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingSignal.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingSignal.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingError.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingError.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingMessage.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingMessage.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingTimer.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingTimer.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingConditional.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingConditional.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingSignal.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingSignal.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingMessage.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingMessage.class, 16,event);
		handler.prepareToRefreshAllParents(IEndEvent.class, 1,event);
		handler.prepareToRefreshAllParents(IEndEvent.class, 16,event);
		handler.prepareToRefreshAllParents(IExclusiveGateway.class, 1,event);
		handler.prepareToRefreshAllParents(IExclusiveGateway.class, 16,event);
		handler.prepareToRefreshAllParents(IInclusiveGateway.class, 1,event);
		handler.prepareToRefreshAllParents(IInclusiveGateway.class, 16,event);
		handler.prepareToRefreshAllParents(IParallelGateway.class, 1,event);
		handler.prepareToRefreshAllParents(IParallelGateway.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateEvent.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateEvent.class, 16,event);
		handler.prepareToRefreshAllParents(IStartEvent.class, 1,event);
		handler.prepareToRefreshAllParents(IStartEvent.class, 16,event);
		handler.prepareToRefreshAllParents(IStartSignal.class, 1,event);
		handler.prepareToRefreshAllParents(IStartSignal.class, 16,event);
		handler.prepareToRefreshAllParents(IStartMessage.class, 1,event);
		handler.prepareToRefreshAllParents(IStartMessage.class, 16,event);
		handler.prepareToRefreshAllParents(IStartTimer.class, 1,event);
		handler.prepareToRefreshAllParents(IStartTimer.class, 16,event);
		handler.prepareToRefreshAllParents(IStartConditional.class, 1,event);
		handler.prepareToRefreshAllParents(IStartConditional.class, 16,event);
		handler.prepareToRefreshAllParents(IStartMultiple.class, 1,event);
		handler.prepareToRefreshAllParents(IStartMultiple.class, 16,event);
		handler.prepareToRefreshAllParents(IComplexGateway.class, 1,event);
		handler.prepareToRefreshAllParents(IComplexGateway.class, 16,event);
		handler.prepareToRefreshAllParents(IExclusiveEventGateway.class, 1,event);
		handler.prepareToRefreshAllParents(IExclusiveEventGateway.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingCancel.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingCancel.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingCompensation.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingCompensation.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingLink.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingLink.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingMultiple.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateCatchingMultiple.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingCompensation.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingCompensation.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingLink.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingLink.class, 16,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingMultiple.class, 1,event);
		handler.prepareToRefreshAllParents(IIntermediateThrowingMultiple.class, 16,event);
		handler.prepareToRefreshAllParents(IEndCancel.class, 1,event);
		handler.prepareToRefreshAllParents(IEndCancel.class, 16,event);
		handler.prepareToRefreshAllParents(IEndCompensation.class, 1,event);
		handler.prepareToRefreshAllParents(IEndCompensation.class, 16,event);
		handler.prepareToRefreshAllParents(IEndMultiple.class, 1,event);
		handler.prepareToRefreshAllParents(IEndMultiple.class, 16,event);
		handler.prepareToRefreshAllParents(IEndTerminate.class, 1,event);
		handler.prepareToRefreshAllParents(IEndTerminate.class, 16,event);
		handler.prepareToRefreshAllParents(IFlowConnector.class, 1,event);
		handler.prepareToRefreshAllParents(IFlowConnector.class, 16,event);
		handler.prepareToRefreshAllParents(IMessageFlow.class, 1,event);
		handler.prepareToRefreshAllParents(IMessageFlow.class, 16,event);
		handler.prepareToRefreshAllParents(IProperty.class, 1,event);
		handler.prepareToRefreshAllParents(IProperty.class, 16,event);
		handler.prepareToRefreshAllParents(IParameter.class, 1,event);
		handler.prepareToRefreshAllParents(IParameter.class, 16,event);
		handler.prepareToRefreshAllParents(IInputCoupling.class, 1,event);
		handler.prepareToRefreshAllParents(IInputCoupling.class, 16,event);
		handler.prepareToRefreshAllParents(IOutputCoupling.class, 1,event);
		handler.prepareToRefreshAllParents(IOutputCoupling.class, 16,event);
		handler.prepareToRefreshAllParents(ITextAnnotation.class, 1,event);
		handler.prepareToRefreshAllParents(ITextAnnotation.class, 16,event);
		handler.prepareToRefreshAllParents(ITrigger.class, 1,event);
		handler.prepareToRefreshAllParents(ITrigger.class, 16,event);
		handler.prepareToRefreshAllParents(IMeasurement.class, 1,event);
		handler.prepareToRefreshAllParents(IMeasurement.class, 16,event);
		handler.prepareToRefreshAllParents(IScenario.class, 1,event);
		handler.prepareToRefreshAllParents(IScenario.class, 16,event);

		// Also refresh the grandparents of the intermediate catching events
		// that are children of associated events
		for (Class<? extends IMFElement> clazz : AssociatedEventsClipboardHandler.CHILD_NODE_TYPES.values()){			
			// Only intermediate-catching types among the associated-events child node types need
			// the extra level. Other child types are skipped and rely on the parent refreshes
			// registered above.
			if (!IIntermediateCatching.class.isAssignableFrom(clazz))
				continue;

			// Kind 1 deltas: the element's current parent is already covered above, so this climbs
			// one more level to its grandparent. The element must have both a parent and a
			// grandparent when the event is read.
			for (IMFElementDelta delta : event.getDeltas(clazz, 1))
				handler.prepareToRefresh(delta.getElement().getParentElement().getParentElement());

			// Kind 16 deltas start from the recorded old parent, not from the element's current
			// parent, so the grandparent reached is the one the element was under before the
			// change. The old parent must itself still have a parent.
			for (IMFElementDelta delta : event.getDeltas(clazz, 16))
				handler.prepareToRefresh(delta.getOldParentElement().getParentElement());
		}


	}
}
