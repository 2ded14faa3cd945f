/*
 * Checks a process model against the runtime repository objects that describe the same process,
 * and returns a list of MetadataDetail entries: a version change is reported as info and every
 * other mismatch as invalid. computeDifferences looks at the version, then the parameters, then
 * each non-boundary activity through a gateway, sub-process, task or event checker. It then looks
 * for runtime activity types the model no longer has, for model flow connectors with no runtime
 * sequence flow, and for runtime sequence flows with no model connector. computeDependencies
 * separately checks that processes and target events named by linked-process activities exist in
 * the repository. Runtime attributes and relations are read by string name through the inherited
 * helpers, and repository lookups use the session given at construction.
 */
package com.cyderex.units.bpm.metadata;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.LinkedProcess;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * Helper class to validate alignment between process model metadata
 * and execution metadata at runtime
 */
public class MetadataComparator extends BPHelper {

	/**
	 * Passed to every bpManager process and activity-type lookup; this class never opens or closes
	 * it.
	 */
	private final Session session;

	public MetadataComparator(RTXService rtx, Session session) throws RTXException {
		super(rtx);
		this.session = session;
	}

	/**
	 * Compute the differences between model-time and runtime
	 * @param processModel
	 * @param process the RTXRepository process object
	 * @return List the list of the differences
	 * @throws RTXException
	 */
	public List computeDifferences(Process processModel, Object process) throws RTXException {
		List details = new ArrayList();
		// The model version is the receiver of equals, so a missing runtime version also counts as
		// a change.
		String processVersion = BeanHelper.asString(getAttributeValue(process, "processVersion"));
		// A version change alone is only informational and does not mark the process invalid.
		if (! processModel.getVersion().equals(processVersion))
			details.add(MetadataDetail.info("Process version changed from " +
					"'" + processVersion + "' to '" + processModel.getVersion() + "'"));
		Collection parameterTypes = getConnectedObjects(process, "process2ParameterTypes");
		List parameters = processModel.getParameters();
		// Maps runtime parameter name to runtime type; with duplicate names the last one read
		// wins. Only model parameters are walked below, so runtime-only parameters produce no
		// detail.
		Map temp = new HashMap();
		for (Iterator i = parameterTypes.iterator(); i.hasNext();) {
			Object type = i.next();
			Object name = getAttributeValue(type, "parameterTypeName");
			Object value = getAttributeValue(type, "parameterTypeType");
			temp.put(name, value);
		}
		// parameter types' check
		for (Iterator i = parameters.iterator(); i.hasNext();) {
			Parameter param = (Parameter)i.next();
			// A null lookup, whether the name is absent or its stored type is null, is reported as
			// a new parameter.
			if (temp.get(param.getName()) == null) {
				details.add(MetadataDetail.invalid("New parameter " +
						"'" + param.getName() + "' of type '" + param.getType() + "'"));
			}
			else if (! param.getType().equals(temp.get(param.getName()))) {
				details.add(MetadataDetail.invalid("Type changed from " +
						"'" + temp.get(param.getName()) + "' to '" + param.getType() + "'" +
						" of the parameter '" + param.getName() + "'"));
			}
		}
		// activity types' check
		for (Iterator i = processModel.getActivities().iterator(); i.hasNext();) {
			Activity activity = (Activity)i.next();
			// Boundary events get no activity check of their own; checkSequenceFlow maps a
			// boundary source to the activity it is attached to.
			if (activity instanceof BoundaryEvent)
				continue;
			// The gateway flag takes precedence over the type string, and any type other than
			// "subprocess" or "task" is handled as an event.
			if (activity.isGateway())
				checkGateway(activity, process, details);
			else if ("subprocess".equals(activity.getType()))
				checkSubprocess(activity, process, details);
			else if ("task".equals(activity.getType()))
				checkTask(activity, process, details);
			else
				checkEvent(activity, process, details);
		}
		// check obsolete activities
		Collection activityTypes = getConnectedObjects(process, "process2ActivityTypes");
		// Reverse direction: each runtime activity type whose UUID no longer resolves in the model
		// is reported as obsolete.
		for (Iterator i = activityTypes.iterator(); i.hasNext();) {
			Object activityType = i.next();
			Object uuid = getAttributeValue(activityType, "activityTypeUUID");
			if (processModel.getByUUID(BeanHelper.asString(uuid)) == null) {
				details.add(MetadataDetail.invalid("Invalid activity type " +
						"'" + getActivityNameAndId(activityType) + "'"));
			}
		}
		// sequence flow check
		for (Iterator i = processModel.getFlowConnectors().iterator(); i.hasNext();) {
			// Model-to-runtime direction; the loop after this one checks runtime flows against the
			// model.
			checkSequenceFlow((FlowConnector)i.next(), process, details);
		}
		// invalid sequence flow check
		Collection activityTypes2 = getConnectedObjects(process, "process2ActivityTypes");
		// Runtime-to-model direction: every outgoing sequence flow of every runtime activity type
		// must match a model connector.
		for (Iterator i = activityTypes2.iterator(); i.hasNext();) {
			Object activitySrc = i.next();
			Collection seqFlowTrgs = getConnectedObjects(activitySrc, "previousActivityType2NextSequenceFlows");
			for (Iterator j = seqFlowTrgs.iterator(); j.hasNext();) {
				Object seqFlow = j.next();
				Object activityTrg = getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType");
				// Only flows whose target activity type belongs to this same process are checked;
				// flows into other processes are skipped.
				Object actTypeProcess = getProcessByActivityType(activityTrg);
				if (process.equals(actTypeProcess)) {
					// compute source id, target id and event id
					String srcId = BeanHelper.asString(getAttributeValue(activitySrc, "activityTypeId"));
					String trgId = BeanHelper.asString(getAttributeValue(activityTrg, "activityTypeId"));
					String eventId = null;
					String condition = BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowCondition"));
					// A condition such as "catchevent_E1" gives event id "E1". A condition that
					// starts with "catchevent" but has no underscore is kept whole, and plain
					// flows keep a null event id.
					if (condition != null && condition.startsWith("catchevent"))
						eventId = StringUtils.removeStart(condition, "catchevent_");
					// The model connector is found by source id, event id and target id together,
					// so a flow whose event differs counts as invalid.
					FlowConnector flowConnector = processModel.getFlowConnector(srcId, eventId, trgId);
					if (flowConnector == null) {
						details.add(MetadataDetail.invalid("Invalid sequence flow between " +
								"'" + getActivityNameAndId(activitySrc) + "' " +
								"and '" + getActivityNameAndId(activityTrg) + "'"));
					}
				}
			}
		}
		return details;
	}

	/**
	 * Search for required process/events
	 * @param processModel
	 * @return List the list of the differences
	 * @throws RTXException
	 */
	public List computeDependencies(Process processModel) throws RTXException {
		// Only activities that carry a linked process model are examined; the others are skipped.
		List details = new ArrayList();
		Iterator it = processModel.getActivities().iterator();
		while (it.hasNext()) {
			Activity activity = (Activity)it.next();
			LinkedProcess lp = activity.getLinkedProcessModel();
			if (lp == null) continue;
			// Every linked activity that is not a sub-process is described as an "event" in the
			// messages.
			String desc = "subprocess".equals(activity.getType()) ?
					"sub-process activity" : "event";
			// A null result means the target process has no repository object reachable through
			// this session.
			Object process = bpManager.getProcess(lp.getTargetProcess(), session);
			if (process == null) {
				details.add(MetadataDetail.invalid("Required process " +
						"'" + getProcessName(lp.getTargetProcess()) + "' " +
						"called by " + desc + " '" + getActivityName(activity) + "'"));
			}
			else {
				// check the target event(s)
				for (Iterator i = lp.getTargetEvents().iterator(); i.hasNext();) {
					Activity targetEvent = (Activity)i.next();
					// A boundary target event is looked up through the activity it is attached to.
					if (targetEvent instanceof BoundaryEvent)
						targetEvent = ((BoundaryEvent)targetEvent).getActivity();
					// Target events are only checked when the target process was found, so a
					// missing process gives one detail rather than one per event.
					if (bpManager.getActivityType(targetEvent, session) == null) {
						details.add(MetadataDetail.invalid("Required target event " +
								"'" + getActivityName(targetEvent) + "' " +
								"called by " + desc + " '" + getActivityName(activity) + "'"));
					}
				}
			}
		}
		return details;
	}

	/**
	 * Check subprocesses
	 * @param activityModel
	 * @param process
	 * @param details
	 * @throws RTXException
	 */
	private void checkSubprocess(final Activity activityModel, Object process, List details) throws RTXException {
		// The runtime activity type is found by the model UUID; without it nothing else can be
		// compared, so the method stops after one detail.
		Object root = getActivityTypeByUUID(process, activityModel.getUUID());
		if (root == null) {
			details.add(MetadataDetail.invalid("Missing activity type" +
					" for sub-process activity'" + getActivityName(activityModel) + "'"));
			return;
		}
		LinkedProcess lp = activityModel.getLinkedProcessModel();
		Object targetProcess = bpManager.getProcess(lp.getTargetProcess(), session);
		// A missing target process is reported but checking goes on, so invalid runtime flows are
		// still listed; only the leftover report further down is skipped.
		if (targetProcess == null) {
			details.add(MetadataDetail.invalid("Missing target process " +
					"'" + getProcessName(lp.getTargetProcess()) + "'" +
					" for sub-process activity '" + getActivityName(activityModel) + "'"));
		}
		// Holds the expected target event UUIDs. Entries are removed as runtime flows match them,
		// and whatever remains has no flow.
		Set targetEvents = new HashSet();
		for (Iterator i = lp.getTargetEvents().iterator(); i.hasNext();) {
			Activity targetEvent = (Activity)i.next();
			targetEvents.add(targetEvent.getUUID());
		}
		Collection seqFlows = getConnectedObjects(root, "previousActivityType2NextSequenceFlows");
		for (Iterator i = seqFlows.iterator(); i.hasNext();) {
			Object seqFlow = i.next();
			Object condition = getAttributeValue(seqFlow, "sequenceFlowCondition");
			// Only "linkedprocess" flows connect a sub-process activity to its target events;
			// other outgoing flows are ignored here.
			if ("linkedprocess".equals(condition)) {
				Object act = getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType");
				String targetUUID = BeanHelper.asString(getAttributeValue(act, "activityTypeUUID"));
				// Matching ignores any prefix before the colon, and the matched entries are removed
				// whatever prefix they carry.
				if (! removeUUID(targetEvents, targetUUID)) {
					// A linked-process flow whose target is not among the expected events.
					details.add(MetadataDetail.invalid("Invalid target process event " +
							"'" + getActivityNameAndId(act) + "'" +
							" for sub-process activity '" + getActivityName(activityModel) + "'"));
				}
			}					
		}
		// When the target process is missing, leftover events are not reported again as missing
		// flows.
		if (targetProcess == null) { return; }
		for (Iterator i = targetEvents.iterator(); i.hasNext();) {
			String uuid = (String)i.next();
			// Each leftover UUID is resolved back to a model activity through the sub-process
			// activity's own getByUUID.
			Activity targetEvent = (Activity)activityModel.getByUUID(uuid);
			details.add(MetadataDetail.invalid("Missing sequence flow between sub-process activity " +
					"'" + getActivityName(activityModel) + "'" +
					" and start-event '" + getActivityName(targetEvent) + "'"));
		}
	}

	/**
	 * Check tasks
	 * @param activityModel
	 * @param process
	 * @param details
	 * @throws RTXException
	 */
	private void checkTask(Activity activityModel, Object process, List details) throws RTXException {
		// A missing runtime type is acceptable for manually executed tasks, and is reported for
		// all others.
		Object root = getActivityTypeByUUID(process, activityModel.getUUID());
		if (root == null) {
			if (! activityModel.isManualExecution()) {
				details.add(MetadataDetail.invalid("Missing activity type for task " +
						"'" + getActivityName(activityModel) + "'"));
			}
			return;
		}
		// check execution
		Object executionRuntime = getAttributeValue(root, "activityTypeExecution");
		// The model execution value is the receiver of equals, so a null runtime value is reported
		// as a change.
		if (! activityModel.getExecution().equals(executionRuntime)) {
			details.add(MetadataDetail.invalid("Execution changed from '" + executionRuntime + "'" +
					" to '" + activityModel.getExecution() + "' of task" +
					" '" + getActivityName(activityModel) + "'"));
		}
		// check type
		Object typeRuntime = getAttributeValue(root, "activityTypeType");
		if (! activityModel.getType().equals(typeRuntime)) {
			details.add(MetadataDetail.invalid("Type changed from '" + typeRuntime + "'" +
					" to '" + activityModel.getType() + "' of task" +
					" '" + getActivityName(activityModel) + "'"));
		}
	}

	/**
	 * Check gateways
	 * @param activityModel
	 * @param process
	 * @param details
	 * @throws RTXException
	 */
	private void checkGateway(Activity activityModel, Object process, List details) throws RTXException {
		// check gateway execution and type
		Object root = getActivityTypeByUUID(process, activityModel.getUUID());
		// Without a runtime activity type, execution and type cannot be compared, so one detail is
		// added and the method returns.
		if (root == null) {
			details.add(MetadataDetail.invalid("Missing activity type" +
					" for gateway '" + getActivityName(activityModel) + "'"));
			return;
		}
		// Both runtime attributes are converted to strings before comparing, unlike checkTask,
		// which compares the raw attribute objects.
		String executionRuntime = BeanHelper.asString(getAttributeValue(root, "activityTypeExecution"));
		String typeRuntime = BeanHelper.asString(getAttributeValue(root, "activityTypeType"));
		if (! activityModel.getExecution().equals(executionRuntime)) {
			details.add(MetadataDetail.invalid("Execution changed" +
					" from '" + executionRuntime + "' to '" + activityModel.getExecution() + "'" +
					" of gateway '" + getActivityName(activityModel) + "'"));
		}
		if (! activityModel.getType().equals(typeRuntime)) {
			details.add(MetadataDetail.invalid("Type changed" +
					" from '" + typeRuntime + "' to '" + activityModel.getType() + "'" +
					" of gateway '" + getActivityName(activityModel) + "'"));
		}
	}

	/**
	 * Check events
	 * @param activityModel
	 * @param process
	 * @param details
	 * @throws RTXException
	 */
	private void checkEvent(Activity activityModel, Object process, List details) throws RTXException {
		Object root = getActivityTypeByUUID(process, activityModel.getUUID());
		if (root == null) {
			// As with tasks, a manually executed event may have no runtime activity type.
			if (! activityModel.isManualExecution()) {
				details.add(MetadataDetail.invalid("Missing activity type" +
						" for event '" + getActivityName(activityModel) + "'"));
			}
			return;
		}
		// check type
		Object typeRuntime = getAttributeValue(root, "activityTypeType");
		if (! activityModel.getType().equals(typeRuntime)) {
			details.add(MetadataDetail.invalid("Type changed" +
					" from '" + typeRuntime + "' to '" + activityModel.getType() + "'" +
					" of event '" + getActivityName(activityModel) + "'"));
		}
		// Only "endmessage" and "throwmessage" events have their linked process and target events
		// checked.
		if ("endmessage".equals(activityModel.getType()) ||
				"throwmessage".equals(activityModel.getType())) {
			LinkedProcess lp = activityModel.getLinkedProcessModel();
			Object targetProcess = bpManager.getProcess(lp.getTargetProcess(), session);
			if (targetProcess == null) {
				details.add(MetadataDetail.invalid("Missing target process " +
						"'" + getProcessName(lp.getTargetProcess()) + "'" +
						" for event '" + getActivityName(activityModel) + "'"));
			}
			Set targetEvents = new HashSet();
			for (Iterator i = lp.getTargetEvents().iterator(); i.hasNext();) {
				Activity targetEvent = (Activity)i.next();
				// A boundary target is replaced by the activity it is attached to, so the expected
				// UUID matches the runtime activity type the flow points at.
				if (targetEvent instanceof BoundaryEvent)
					targetEvent = ((BoundaryEvent)targetEvent).getActivity();
				targetEvents.add(targetEvent.getUUID());
			}
			Collection seqFlows = getConnectedObjects(root, "previousActivityType2NextSequenceFlows");
			for (Iterator i = seqFlows.iterator(); i.hasNext();) {
				Object seqFlow = i.next();
				Object condition = getAttributeValue(seqFlow, "sequenceFlowCondition");
				// Both "messageflow" and "linkedprocess" flows count as links to a target event.
				if ("messageflow".equals(condition) || "linkedprocess".equals(condition)) {
					Object act = getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType");
					String targetUUID = BeanHelper.asString(getAttributeValue(act, "activityTypeUUID"));
					// removeUUID ignores any prefix before a colon. For example, an expected
					// "p1:abc" is matched and removed by a runtime UUID "abc".
					if (! removeUUID(targetEvents, targetUUID)) {
						details.add(MetadataDetail.invalid("Invalid target event " +
								"'" + getActivityNameAndId(act) + "'" +
								" for event '" + getActivityName(activityModel) + "'"));
					}
				}					
			}
			// As in checkSubprocess, a missing target process suppresses the leftover report.
			if (targetProcess == null) { return; }
			for (Iterator i = targetEvents.iterator(); i.hasNext();) {
				String uuid = (String)i.next();
				Activity targetEvent = (Activity)activityModel.getByUUID(uuid);
				details.add(MetadataDetail.invalid("Missing sequence flow between message event " +
						"'" + getActivityName(activityModel) + "'" +
						" and event '" + getActivityName(targetEvent) + "'"));
			}
		}
	}

	/**
	 * Check sequence flows
	 * @param flowConnector
	 * @param process
	 * @param details
	 * @throws RTXException
	 */
	private void checkSequenceFlow(FlowConnector flowConnector, Object process, List details) throws RTXException {
		Activity source = flowConnector.getSource();
		Activity target = flowConnector.getTarget();
		// Runtime flows leave from the activity type of the attached activity, so a boundary
		// source is replaced before the lookup.
		if (source instanceof BoundaryEvent)
			source = ((BoundaryEvent)source).getActivity();
		Object actType = getActivityTypeByUUID(process, source.getUUID());
		// With no activity type for the source there can be no runtime flow, so the connector is
		// reported missing at once.
		if (actType == null) {
			details.add(MetadataDetail.invalid("Missing sequence flow between " +
					"'" + getActivityName(source) + "'" +
					" and '" + getActivityName(target) + "'"));
			return;
		}
		Collection seqFlows = getConnectedObjects(actType, "previousActivityType2NextSequenceFlows");
		Iterator iterator = seqFlows.iterator();
		boolean present = false;
		// The loop stops at the first runtime flow that matches both ends.
		while (iterator.hasNext() && !present) {
			Object seqFlow = iterator.next();
			Object targetActType = getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType");
			Object sourceActType = getConnectedObject(seqFlow, "nextSequenceFlow2PreviousActivityType");
			// triggerActId holds the UUID of the flow's target end and targetActId that of its
			// source end; the test below pairs them accordingly.
			String triggerActId = BeanHelper.asString(getAttributeValue(targetActType, "activityTypeUUID"));
			String targetActId = BeanHelper.asString(getAttributeValue(sourceActType, "activityTypeUUID"));
			// Both ends are compared as exact UUID strings, without the prefix stripping that
			// removeUUID does.
			if (source.getUUID().equals(targetActId) && target.getUUID().equals(triggerActId)) {
				present = true;
			}
		}
		if (! present) {
			details.add(MetadataDetail.invalid("Missing sequence flow between" +
					" '" + getActivityName(source) + "'" +
					" and '" + getActivityName(target) + "'"));
		}
	}

	/**
	 * Remove from a uuid's set every uuid matching the given one (ignoring the uuid prefix);
	 * true when any was removed
	 */
	private boolean removeUUID(Set set, String uuid) {
		// Every match is removed, not just the first, through the iterator so the set can be
		// changed while it is walked. For example, {"a:1", "b:1"} with "1" empties the set and
		// returns true.
		boolean removed = false;
		for (Iterator i = set.iterator(); i.hasNext();) {
			if (sameBaseUUID((String) i.next(), uuid)) {
				i.remove();
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Compare (ignoring the uuid prefix)
	 */
	private boolean sameBaseUUID(String uuid1, String uuid2) {
		// Only the text after the first colon is kept, so "p:x:y" becomes "x:y". A null uuid2
		// never matches.
		if (uuid1.indexOf(":") != -1)
			uuid1 = StringUtils.substringAfter(uuid1, ":");
		if (uuid2 != null && uuid2.indexOf(":") != -1)
			uuid2 = StringUtils.substringAfter(uuid2, ":");
		return uuid1.equals(uuid2);
	}

	private String getProcessName(Process process) {
		// A version suffix is added only when the model holds more than one version of the
		// process, giving for example "Order[ver:2]".
		if (bpManager.getBPModel().getProcessVersions(process).size() > 1)
			return process.getName() + "[ver:" + process.getVersion() + "]";
		return process.getName();
	}

	private String getActivityName(Activity activity) {
		return activity.getNameAndId();
	}

	private String getActivityNameAndId(Object activityType) throws RTXException {
		// Builds "name[id]" from the runtime attributes; a null attribute is appended as the text
		// "null".
		StringBuffer nameAndId = new StringBuffer();
		nameAndId.append(getAttributeValue(activityType, "activityTypeName"));
		nameAndId.append("[").append(getAttributeValue(activityType, "activityTypeId")).append("]");
		return nameAndId.toString();
	}
}
