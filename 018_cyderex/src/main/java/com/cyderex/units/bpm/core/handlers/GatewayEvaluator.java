package com.cyderex.units.bpm.core.handlers;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.ScriptDBAccess;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BusinessObject;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Parameter;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class GatewayEvaluator extends BPHelper {

	/**
	 * Create a new {@link GatewayEvaluator} instance
	 * 
	 * @throws RTXException
	 *             if an error occurred
	 */
	protected GatewayEvaluator(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
		// The library provider is fetched once and reused for every script compiled by this
		// evaluator.
		libraryProvider = ((ScriptHelperService) rtx.getService("_scriptHelper", ScriptHelperService.class)).getLibraryProvider();
	}

	/**
	 * <i>Internal Usage</i>.<br>
	 * Evaluates the gateway.
	 * 
	 * @param gatewayInstance
	 *            the gateway instance
	 * @param conditionParameters
	 *            additional parameters to be used to evaluate the expressions defined for the outgoing sequence
	 *            flows
	 * @return the next sequence flows names list and the next activity instances list
	 * @throws RTXException
	 *             if the operation fails
	 */
	public Pair evaluate(Object gatewayInstance, Map conditionParameters) throws RTXException {

		Object gatewayType = getActivityType(gatewayInstance);
		Activity gatewayModel = bpManager.getActivityTypeModel(gatewayType);
		if (log.isDebugEnabled()) {
			log.debug("Evaluate gateway '" + gatewayModel + "[activityInstanceOid:" + getActivityInstanceOid(gatewayInstance) + "]'");
		}

		try {
			Pair result = null;
			if (gatewayModel.isExpressionGateway()) {
				// Evaluate the gateway using expressions
				result = evaluateExpressionGateway(gatewayInstance, conditionParameters);
			} else if (gatewayModel.isLiteralGateway()) {
				// Evaluate the literal gateway using parameter values
				result = evaluateLiteralGateway(gatewayInstance, conditionParameters);
			} else if ("complexgateway".equals(gatewayModel.getType())) {
				// Get the default sequence flow
				result = getDefaultActivities(gatewayInstance);
			} else {
				// We do not have to evaluate anything, just return the outgoing sequence flows
				result = evaluateGateway(gatewayInstance);
			}

			if (log.isDebugEnabled()) {
				log.debug("Evaluated Sequence Flows: " + (result != null ? result.first : "null"));
				log.debug("Evaluated Activity Types: " + (result != null ? result.second : "null"));
			}
			return result;
		} catch (Exception exception) {
			throw new RTXException("Unable to evaluate gateway '" + gatewayModel + "[activityInstanceOid:"
					+ getActivityInstanceOid(gatewayInstance) + "]'", exception);
		}
	}

	public List validate(Activity gatewayModel, Object gatewayInstance, List nextActivityTypes) throws RTXException {
		// An empty result means neither any condition nor a default flow applied, which is
		// reported as an error.
		if (nextActivityTypes == null || nextActivityTypes.isEmpty()) {
			throw new RTXException("No sequence flow condition evaluated to true for the gateway " + gatewayModel + "["
					+ getActivityInstanceOid(gatewayInstance) + "] and no default sequence flow was specified");
		}

		// An exclusive gateway follows only one path, so the first result in list order is kept.
		// subList returns a view backed by the caller's list.
		if ("exclusivegateway".equals(gatewayModel.getType()) && nextActivityTypes.size() > 1) {
			// More than one next activity were found
			// Consider the first one only
			Activity netxActivityType = bpManager.getActivityTypeModel(nextActivityTypes.get(0));
			log.info("More than one outgoing sequence flow conditions evaluated to true for the gateway " + gatewayModel + "["
					+ getActivityInstanceOid(gatewayInstance) + "], taking the first one (" + netxActivityType + ")");
			nextActivityTypes = nextActivityTypes.subList(0, 1);
		}

		return nextActivityTypes;
	}

	/**
	 * <i>Internal Usage</i>.<br>
	 * Returns the next activity type defined as default in an exclusive gateway.
	 * 
	 * @param gatewayInstance
	 *            the gateway instance
	 * @return the next activity type
	 * @throws RTXException
	 *             if the operation fails
	 */
	public Object getDefaultNextActivityType(Object gatewayInstance) throws RTXException {
		Object gatewayType = getActivityType(gatewayInstance);
		try {
			for (Object seqFlow : getNextSequenceFlow(gatewayType)) {
				// Reads the default flag stored on the sequence flow data, not on the
				// FlowConnector model. The first flagged flow wins, and null means there is no
				// default.
				if (Boolean.TRUE.equals(getAttributeValue(seqFlow, "sequenceFlowDefault"))) {
					// This is the default one
					return getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType");
				}
			}
			return null;
		} catch (Exception exception) {
			Activity gatewayModel = bpManager.getActivityTypeModel(gatewayType);
			throw new RTXException("Unable to compute the next default activity type for '" + getType(gatewayType) + "' gateway '"
					+ gatewayModel + "[activityInstanceOid:" + getActivityInstanceOid(gatewayInstance) + "]'", exception);
		}
	}

	/**
	 * <i>Internal Usage</i>.<br>
	 * Checks join condition for the specified gateway.
	 * 
	 * @param gatewayModel
	 *            the model representing the gateway
	 * @param gatewayInstance
	 *            the gateway instance
	 * @param processInstance
	 *            the current process instance
	 * @param statusHandler
	 *            the status handler
	 * @return <code>true</code> if the join condition is true, <code>false</code> otherwise
	 * @throws RTXException
	 *             if the operation fails
	 */
	@SuppressWarnings("unchecked")
	public boolean checkJoinCondition(Activity gatewayModel, Object gatewayInstance, Object processInstance,
			StatusHandler statusHandler) throws RTXException {
		// Gateways that are not joins, and joins with a single incoming connector, never wait.
		if (!(gatewayModel.isJoinGateway() && gatewayModel.getIncomingFlowConnectors().size() > 1)) {
			// Not a join
			return true;
		}
		Collection previousInstances = getConnectedObjects(gatewayInstance, "nextActivityInstance2PreviousActivityInstances");
		// No predecessor instance is linked yet, so nothing has arrived and the join stays closed.
		if (previousInstances.isEmpty()) {
			return false;
		}
		// Collect the models of the previous activities
		Set previousActivities = new LinkedHashSet(gatewayModel.getPreviousActivities());
		if ("parallelgateway".equals(gatewayModel.getType())) {
			// We just have to check if the previous activities are all completed
			if (previousInstances.size() != previousActivities.size()) {
				// Not all activities have been executed
				return false;
			}

			// Check if all previous activities have been executed
			for (Iterator iterator = previousInstances.iterator(); iterator.hasNext();) {
				// Get the previous activity model
				Activity model = bpManager.getActivityTypeModel(getActivityType(iterator.next()));
				previousActivities.remove(model);
			}

			// If there are no more previous activities in the queue, then all activities have been executed
			return previousActivities.isEmpty();
		} else {
			// We have to check if:
			// 1. All the alive predecessors are completed
			// 2. All flows from the split gateway reached the join gateway
			for (Iterator iterator = previousInstances.iterator(); iterator.hasNext();) {
				if (!statusHandler.isActivityInstanceCompleted(iterator.next())) {
					// One of the alive predecessors is not completed
					return false;
				}
			}

			// All previous activity instances are completed, check flows
			if ("parallelgateway".equals(gatewayModel.getType())) {
				// We just have to check if the previous activities are all completed
				return true;
			} else if (previousActivities.size() == 1) {
				// In case of only one parent activity we do not have to check flows
				return true;
			} else {
				// In order to check flows we need to verify if all the forks reached the joins
				Object firstActivityInstance = getProcessFirstActivityInstance(processInstance);

				// Find the last nodes for each of the flows of the fork
				Set lastActivityInstances = findLastActivityInstances(firstActivityInstance, new HashSet());
				lastActivityInstances.remove(gatewayInstance);

				// Remove from the list all nodes that are not allowed to reach the join
				for (Iterator iterator = lastActivityInstances.iterator(); iterator.hasNext();) {
					Object activityInstance = iterator.next();
					Object activityType = getActivityType(activityInstance);
					Activity activityModel = bpManager.getActivityTypeModel(activityType);
					if (!activityModel.getReachableActivities().contains(gatewayModel)) {
						iterator.remove();
					}
				}

				// If there are no more leafs, all flows reached the join
				return lastActivityInstances.isEmpty();
			}
		}
	}

	/**
	 * <i>Internal Usage</i>.<br>
	 * Returns the instance of the specified join gateway (<code>joinGatewayModel</code>), starting from the
	 * specified <code>activityInstance</code>.
	 * 
	 * @param activityInstance
	 *            the activity instance
	 * @param joinGatewayModel
	 *            the join gateway model
	 * @return the join gateway instance if it exists or <code>null</code> otherwise
	 * @throws RTXException
	 *             if an error occurred
	 */
	@SuppressWarnings("unchecked")
	public Object getJoinGatewayInstance(Object activityInstance, Activity joinGatewayModel) throws RTXException {
		Object processInstance = getProcessInstance(activityInstance);
		Object firstActivityInstance = getProcessFirstActivityInstance(processInstance);

		// Find the last nodes for each of the flows of the fork
		Set lastActivityInstances = findLastActivityInstances(firstActivityInstance, new HashSet());

		// The lookup only considers leaf or alive instances reached from the start event.
		// Iteration order is that of a HashSet, so if several match, which one is returned is not
		// fixed.
		for (Iterator iterator = lastActivityInstances.iterator(); iterator.hasNext();) {
			Object lastActivityInstance = iterator.next();
			Object lastActivityType = getActivityType(lastActivityInstance);
			Activity activityModel = bpManager.getActivityTypeModel(lastActivityType);
			if (activityModel.equals(joinGatewayModel)) {
				return lastActivityInstance;
			}
		}

		return null;
	}

	/**
	 * <i>Internal Usage</i>.<br>
	 * Returns the first activity instance for the specified process instance.
	 * 
	 * @param processInstance
	 *            the process instance
	 * @return the first activity instance
	 * @throws RTXException
	 *             if an error occurred
	 */
	private Object getProcessFirstActivityInstance(Object processInstance) throws RTXException {
		Collection activityInstances = getConnectedObjects(processInstance, "processInstance2ActivityInstances");
		for (Iterator iterator = activityInstances.iterator(); iterator.hasNext();) {
			Object activityInstance = iterator.next();
			Object activityType = getActivityType(activityInstance);
			Activity activity = bpManager.getActivityTypeModel(activityType);
			// The first instance whose model is a start event is taken. Null is returned if there
			// is none.
			if (activity.isStartEvent()) {
				return activityInstance;
			}
		}
		return null;
	}

	/**
	 * <i>Internal Usage</i>.<br>
	 * Evaluates a xor event gateway with the specified eventInstance.
	 * 
	 * @param eventInstance
	 *            the event instance
	 * @param eventModel
	 *            the model corresponding to the event instance
	 * @param session
	 *            the BP database session
	 * @throws RTXException
	 *             if the operation fails
	 */
	public void evaluateEventGateway(Object eventInstance, Activity eventModel, Session session) throws RTXException {

		// Check if the event is part of a xor event gateway branch
		// First check if this event is the subsequent activity of a xor event gateway
		boolean eventGatewayFound = false;
		for (Iterator iterator = eventModel.getPreviousActivities().iterator(); iterator.hasNext();) {
			Activity prevActivity = (Activity) iterator.next();
			if ("exclusiveeventgateway".equals(prevActivity.getType())) {
				eventGatewayFound = true;
				break;
			}
		}

		// Only events that directly follow an exclusive event gateway model are handled here.
		if (!eventGatewayFound) {
			// Not an event gateway subsequent activity
			return;
		}

		// try to find the gateway instance
		Object gtwInstance = null;
		for (Iterator iterator = getConnectedObjects(eventInstance, "nextActivityInstance2PreviousActivityInstances")
				.iterator(); iterator.hasNext();) {
			Object prevInstance = iterator.next();
			Activity prevModel = bpManager.getActivityTypeModel(getActivityType(prevInstance));
			if ("exclusiveeventgateway".equals(prevModel.getType())) {
				gtwInstance = prevInstance;
				break;
			}
		}

		if (gtwInstance == null) {
			// Not part of a xor event gateway branch
			return;
		}

		// remove all other event instances triggered by the gateway
		Set gtwEventInstances = new HashSet(getConnectedObjects(gtwInstance, "previousActivityInstance2NextActivityInstances"));
		gtwEventInstances.remove(eventInstance);

		Scheduler scheduler = executionCtx.getScheduler();
		for (Iterator i = gtwEventInstances.iterator(); i.hasNext();) {
			Object gtwEventInstance = i.next();
			scheduler.cancelActivityJobs(bpManager.getActivityTypeModel(getActivityType(gtwEventInstance)), gtwEventInstance);
			disconnect(gtwInstance, gtwEventInstance, "previousActivityInstance2NextActivityInstances");
			// The flush writes the disconnection before the event instance is queued for deletion.
			session.flush();
			session.delete(gtwEventInstance);
		}
		session.flush();
	}

	/**
	 * <i>Internal Usage</i>.<br>
	 * Finds the last activity instances starting from the specified activity instance: the leaf activity instances
	 * of the flow and the alive activity instances met during the navigation.
	 * 
	 * @param activityInstance
	 *            the activity instance from which the search starts
	 * @param visitedActivities
	 *            list of already visited activities
	 * @return the leaf activity instances of the flow
	 * @throws RTXException
	 *             if an error occurred
	 */
	@SuppressWarnings("unchecked")
	private Set findLastActivityInstances(Object activityInstance, Set visitedActivities) throws RTXException {
		// The visited set is shared across all branches, so a node reached along two paths, or
		// through a loop, is expanded only once. Revisits add nothing to the result.
		if (visitedActivities.contains(activityInstance)) {
			return SetUtils.EMPTY_SET;
		}
		Object processInstance = getProcessInstance(activityInstance);
		visitedActivities.add(activityInstance);

		Collection nextInstances = getConnectedObjects(activityInstance, "previousActivityInstance2NextActivityInstances");
		Set result = new HashSet();
		if (!nextInstances.isEmpty()) {
			// Continue the navigation through the next activity instances
			for (Iterator iterator = nextInstances.iterator(); iterator.hasNext();) {
				Object nextInstance = iterator.next();
				// Do not consider the target of the flows connecting activities that belongs to different traces
				if (processInstance.equals(getProcessInstance(nextInstance))) {
					result.addAll(findLastActivityInstances(nextInstance, visitedActivities));
				}
			}
		} else {
			result.add(activityInstance);
		}
		String activityStatus = (String) getAttributeValue(activityInstance, "activityInstanceStatus");
		// Alive instances are reported even when they already have successors. This lets a join
		// see a branch that is still active partway along.
		if (StatusHandler.isAliveStatus(activityStatus)) {
			result.add(activityInstance);
		}

		return result;
	}

	/**
	 * Evaluate the literal gateway
	 * 
	 * @param gatewayInstance
	 *            the gateway instance
	 * @param conditionParameters
	 *            the condition parameters
	 * @return a pair containing the list of sequence flows and the list of next activities
	 * @throws RTXException
	 *             if the operation fails
	 */
	@SuppressWarnings("unchecked")
	private Pair evaluateLiteralGateway(Object gatewayInstance, Map conditionParameters) throws RTXException {
		Object processInstance = getProcessInstance(gatewayInstance);
		Object gatewayActivityType = getActivityType(gatewayInstance);
		Activity gatewayModel = bpManager.getActivityTypeModel(gatewayActivityType);
		Pair pair = gatewayModel.getListeralConditionParameter();
		if (pair == null) {
			throw new RTXException("Unable to find required input parameter of the literal gateway:" + gatewayActivityType);
		}
		Parameter parameter = (Parameter) pair.first;
		BusinessObject bo = parameter.getBusinessObject();
		if (bo != null) {
			bo.assertMappingIsValid();
		}
		BusinessObject.Property boProperty = bo != null ? bo.getProperty((String) pair.second) : null;
		String type = parameter.getType();

		String[] paramValues = null;

		// Pool parameters are read from the process instance. Any other parameter is read from the
		// caller's map by name, and stays null when that map is null.
		if (parameter.isPoolParameter()) {
			Object value = null;
			// Fetch the parameter value defined in the pool
			if (boProperty != null) {
				boProperty.assertMappingIsValid();
				// When a business object property is addressed, its attribute type replaces the
				// parameter type for the decimal normalisation and the comparison below.
				type = boProperty.attributeType;
				value = executionCtx.getParametersHandler().getBOPropertyValue(processInstance, parameter, boProperty, true);
			} else {
				value = executionCtx.getParametersHandler().getParameterValue(processInstance, parameter);
			}
			paramValues = BeanHelper.asStringArray(value);

			// Strips trailing zeros after the dot, then a bare trailing dot, so stored decimals
			// compare as they are usually written in conditions. For example "12.500" becomes
			// "12.5", "3.000" becomes "3" and "10.0" becomes "10". Values with no dot, or whose
			// dot is the first character, are left as they are.
			if ("float".equals(type) || "decimal".equals(type)) {
				for (int i = 0; i < paramValues.length; i++) {
					int dotIndex = paramValues[i].indexOf(".");
					if (dotIndex > 0) {
						// Each pass removes at most one trailing "0". The loop stops at the first
						// non-zero digit in effect, because removeEnd does nothing once the string
						// no longer ends with "0".
						for (int e = paramValues[i].length() - 1; e > dotIndex; e--) {
							if (paramValues[i].charAt(e) == '0') {
								paramValues[i] = StringUtils.removeEnd(paramValues[i], "0");
							}
						}
						paramValues[i] = StringUtils.removeEnd(paramValues[i], ".");
					}
				}
			}


		} else if (conditionParameters != null) {
			paramValues = BeanHelper.asStringArray(conditionParameters.get(parameter.getName()));
		}
		if (log.isDebugEnabled()) {
			String propName = "";
			if (boProperty != null) {
				propName = new StringBuffer(".").append(getAttributeFieldName(boProperty.attributeId)).toString();
			}
			log.debug(new StringBuffer(String.valueOf(parameter.getName())).append(propName).append(" = ").append(ArrayUtils.toString(paramValues)).toString());
		}
		String nextActField = getRoleFieldName("previousSequenceFlow2NextActivityType");
		List seqFlowNames = new ArrayList();
		List nextActivities = new ArrayList();
		Object defaultSeqFlow = null;
		for (Iterator iterator = getNextSequenceFlow(gatewayActivityType).iterator(); iterator.hasNext();) {
			Object seqFlow = iterator.next();
			FlowConnector flowConnector = getFlowConnector(gatewayModel, seqFlow);
			if (flowConnector == null) {
				continue;
			}
			if (flowConnector.isDefault()) {
				defaultSeqFlow = seqFlow;
			}
			if (!StringUtils.isBlank(flowConnector.getCondition())) {
				String[] values = StringUtils.split(flowConnector.getCondition(), "|");
				// Alternatives are separated by "|". The first matching alternative adds the flow,
				// and break keeps the flow from being added more than once.
				for (int i = 0; i < values.length; i++) {
					if (compareValues(paramValues, values[i], type)) {
						seqFlowNames.add(BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowLabel")));
						nextActivities.add(BeanHelper.getBeanProperty(seqFlow, nextActField, service));
						break;
					}
				}
			}
		}
		// Used only when no literal condition matched. If no default exists, the empty lists are
		// returned as they are.
		if (nextActivities.isEmpty() && defaultSeqFlow != null) {
			seqFlowNames.add(BeanHelper.asString(getAttributeValue(defaultSeqFlow, "sequenceFlowLabel")));
			nextActivities.add(getConnectedObject(defaultSeqFlow, "previousSequenceFlow2NextActivityType"));
		}
		return new Pair(seqFlowNames, nextActivities);
	}

	/**
	 * Compare parameter values witht the provided condition value
	 * 
	 * @param paramValues
	 *            parameter values
	 * @param condValue
	 *            condition value
	 * @param type
	 *            parameter type
	 * @return <code>true</code> if the parameter values match the condition value, <code>false</code> otherwise
	 */
	private boolean compareValues(String[] paramValues, String condValue, String type) {
		// A missing or empty parameter value never matches, so only the default flow can be
		// chosen.
		if (ArrayUtils.isEmpty(paramValues)) {
			return false;
		}
		// The condition matches if any one of the parameter values equals it. Non-boolean values
		// are compared trimmed and ignoring case.
		for (int i = 0; i < paramValues.length; i++) {
			String paramValue = StringUtils.defaultString(paramValues[i]).trim();
			condValue = StringUtils.defaultString(condValue).trim();
			if ("boolean".equals(type)) {
				Boolean b1 = toBoolean(paramValue);
				Boolean b2 = toBoolean(condValue);
				if (b1 != null && b2 != null && b1.equals(b2)) {
					return true;
				}
			} else if (paramValue.equalsIgnoreCase(condValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Evaluate the expression gateway
	 * 
	 * @param gatewayInstance
	 *            the gateway instance
	 * @param conditionParameters
	 *            the condition parameters
	 * @return a pair containing the list of sequence flows and the list of next activities
	 * @throws RTXException
	 *             if the operation fails
	 */
	@SuppressWarnings("unchecked")
	private Pair evaluateExpressionGateway(Object gatewayInstance, Map conditionParameters) throws RTXException {
		Object processInstance = getProcessInstance(gatewayInstance);
		Object gatewayActivityType = getActivityType(gatewayInstance);
		Activity gatewayModel = bpManager.getActivityTypeModel(gatewayActivityType);
		List seqFlowNames = new ArrayList();
		List nextActivities = new ArrayList();
		Object defaultSeqFlow = null;
		for (Iterator iterator = getNextSequenceFlow(gatewayActivityType).iterator(); iterator.hasNext();) {
			Object seqFlow = iterator.next();
			FlowConnector flowConnector = getFlowConnector(gatewayModel, seqFlow);
			if (flowConnector == null) {
				continue;
			}
			if (flowConnector.isDefault()) {
				defaultSeqFlow = seqFlow;
			}
			if (evaluateScript(gatewayModel, gatewayInstance, processInstance, conditionParameters, flowConnector)) {
				seqFlowNames.add(BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowLabel")));
				nextActivities.add(getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType"));
			}
		}
		// The default flow is a fallback only when no condition matched. A default flow whose own
		// condition is true is already added in the loop, so it is never added twice.
		if (nextActivities.isEmpty() && defaultSeqFlow != null) {
			seqFlowNames.add(BeanHelper.asString(getAttributeValue(defaultSeqFlow, "sequenceFlowLabel")));
			nextActivities.add(getConnectedObject(defaultSeqFlow, "previousSequenceFlow2NextActivityType"));
		}
		return new Pair(seqFlowNames, nextActivities);
	}

	/**
	 * Retruns the flow connector associated to the specified sequence flow instance
	 * 
	 * @param sourceActivity
	 *            the source activity
	 * @param sequenceFlow
	 *            the instance representing the sequence
	 * @return the corresponding flow connector if it exists, <code>null</code> otherwise
	 * @throws RTXException
	 *             if the operation fails
	 */
	public FlowConnector getFlowConnector(Activity sourceActivity, Object sequenceFlow) throws RTXException {
		Object targetActivityType = getConnectedObject(sequenceFlow, "previousSequenceFlow2NextActivityType");
		String targetId = BeanHelper.asString(getAttributeValue(targetActivityType, "activityTypeId"));
		// The connector is looked up by source and target activity ids. Callers skip sequence
		// flows that have no matching connector.
		return sourceActivity.getProcess().getFlowConnector(sourceActivity.getId(), targetId);
	}

	/**
	 * Get default activities from the gateway
	 * 
	 * @param gatewayInstance
	 *            the gateway instance
	 * @return pair containing the list of sequence flows names and the list of activities
	 * @throws RTXException
	 *             if the operation fails
	 */
	@SuppressWarnings("unchecked")
	private Pair getDefaultActivities(Object gatewayInstance) throws RTXException {
		Object gatewayActivityType = getActivityType(gatewayInstance);
		Activity gatewayModel = bpManager.getActivityTypeModel(gatewayActivityType);
		List names = new ArrayList();
		List nextActivities = new ArrayList();
		for (Iterator iterator = getNextSequenceFlow(gatewayActivityType).iterator(); iterator.hasNext();) {
			Object seqFlow = iterator.next();
			FlowConnector flowConnector = getFlowConnector(gatewayModel, seqFlow);
			// Only flows marked as default are taken. The lists are empty if the gateway has none.
			if (flowConnector != null && flowConnector.isDefault()) {
				names.add(BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowLabel")));
				nextActivities.add(getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType"));
			}
		}
		return new Pair(names, nextActivities);
	}

	/**
	 * Evaluates the specified gateway
	 * 
	 * @param gatewayInstance
	 *            the gateway instance
	 * @return a pair containing the list of names of the sequence flow and the list of activities
	 * @throws RTXException
	 *             if the operation fails
	 */
	@SuppressWarnings("unchecked")
	private Pair evaluateGateway(Object gatewayInstance) throws RTXException {
		Object gatewayActivityType = getActivityType(gatewayInstance);
		List names = new ArrayList();
		List nextActivities = new ArrayList();
		// Every outgoing flow is taken, with no condition checked.
		for (Iterator iterator = getNextSequenceFlow(gatewayActivityType).iterator(); iterator.hasNext();) {
			Object seqFlow = iterator.next();
			names.add(BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowLabel")));
			nextActivities.add(getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType"));
		}
		return new Pair(names, nextActivities);
	}

	/**
	 * <i>Internal Usage</i>.<br>
	 * Evaluates expressions on outgoing sequence flows.
	 * 
	 * @param gatewayModel
	 *            the source gateway model
	 * @param gatewayInstance
	 *            the source gateway instance
	 * @param processInstance
	 *            the process instance
	 * @param conditionParameters
	 *            map containing the classifier parameters
	 * @param flowConnector
	 *            the flow connector instance
	 * @return <code>true</code> if the script evaluates to true, <code>false</code> otherwise
	 * @throws RTXException
	 *             if an error occurred
	 */
	private boolean evaluateScript(Activity gatewayModel, Object gatewayInstance, Object processInstance, Map conditionParameters,
			FlowConnector flowConnector) throws RTXException {
		// Blank conditions never match, so a default flow without a condition is taken only
		// through the fallback in evaluateExpressionGateway.
		if (StringUtils.isBlank(flowConnector.getCondition())) {
			return false;
		}
		Map parameters = new HashMap();
		for (Iterator iterator = gatewayModel.getProcess().getParameters().iterator(); iterator.hasNext();) {
			Parameter parameter = (Parameter) iterator.next();
			if (parameter.isBO()) {
				BusinessObject bo = parameter.getBusinessObject();
				Object[] bos = executionCtx.getParametersHandler().getBusinessObjects(processInstance, parameter);
				if (bos != null) {
					for (int i = 0; i < bos.length; i++) {
						bos[i] = new BOBean(bos[i], bo, service);
					}
				}
				// A single business object is bound as itself. Several are bound as an array, and
				// a null result is bound as null.
				if (bos != null && bos.length == 1) {
					parameters.put(parameter.getName(), bos[0]);
				} else {
					parameters.put(parameter.getName(), bos);
				}
			} else {
				Object value = executionCtx.getParametersHandler().getParameterValue(processInstance, parameter);
				parameters.put(parameter.getName(), value);
			}
		}
		if (conditionParameters != null) {
			// Added after the process parameters, so a caller-supplied value overrides a process
			// parameter of the same name.
			parameters.putAll(conditionParameters);
		}
		try {
			GroovyScript groovyScript = GroovyHelper.REGISTRY.getGroovyScript(flowConnector.getCondition(), GroovyHelper.CLASS_LOADER,
					libraryProvider);
			GroovyScriptInstance groovyObj = groovyScript.newInstance();
			groovyObj.setProperty("localContext", executionCtx.localCtx);
			groovyObj.setProperty("sessionContext", executionCtx.sessionCtx);
			groovyObj.setProperty("rtx", rtx);
			groovyObj.setProperty("log", service.getLog());
			groovyObj.setProperty("service", service);
			groovyObj.setProperty("activityModel", gatewayModel);
			groovyObj.setProperty("activityInstance", gatewayInstance);

			for (Iterator iterator = parameters.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String parameterName = (String) entry.getKey();
				if (log.isDebugEnabled()) {
					log.debug("Setting parameter: " + parameterName + "=" + entry.getValue());
				}
				// Each parameter is bound under two names: spaces replaced by underscores, and a
				// valid field name form. The script can use either, and the second binding wins if
				// both forms are the same.
				groovyObj.setProperty(StringUtils.replace(parameterName, " ", "_"), entry.getValue());
				groovyObj.setProperty(ClassHelper.toValidFieldName(parameterName), entry.getValue());
			}

			ScriptDBAccess dbAccess = new ScriptDBAccess(groovyObj, true, service, executionCtx.localCtx);
			try {
				// Only a Boolean TRUE result selects the flow. Null, a string "true" or any other
				// value counts as false. Pending script database sessions are committed only after
				// a successful run.
				boolean result = Boolean.TRUE.equals(groovyObj.run());
				dbAccess.commitAndClosePendingSessions();
				return result;
			} catch (Throwable e) {
				dbAccess.rollbackAndClosePendingSessions();
				throw e;
			}
		} catch (Throwable exception) {
			throw new RTXException("Unable to evaluate script for sequence flow '" + flowConnector + "'", exception);
		}
	}

	/**
	 * <i>Internal usage</i>.<br>
	 * DTO making original properties read-only.
	 *
	 */
	private final static class BOBean implements GroovyObject {

		// The database object
		private final Object entityBean;

		private final BusinessObject bo;

		// The originating service
		private final RTXService service;

		/**
		 * Creates a new instance mapping the specified data object
		 * 
		 * @param entityBean
		 *            the database object
		 */
		private BOBean(Object entityBean, BusinessObject bo, RTXService service) {
			super();
			this.entityBean = entityBean;
			this.bo = bo;
			this.service = service;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see groovy.lang.GroovyObject#getMetaClass()
		 */
		public MetaClass getMetaClass() {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * groovy.lang.GroovyObject#setMetaClass(groovy.lang.MetaClass)
		 */
		public void setMetaClass(MetaClass metaClass) {
			// Nothing to do
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see groovy.lang.GroovyObject#invokeMethod(java.lang.String,
		 * java.lang.Object)
		 */
		public Object invokeMethod(String name, Object args) {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see groovy.lang.GroovyObject#setProperty(java.lang.String,
		 * java.lang.Object)
		 */
		public void setProperty(String propertyName, Object newValue) {
			// Scripts may read business object properties but never assign them.
			throw new UnsupportedOperationException(new StringBuffer("The entity bean '").append(entityBean).append("' is read only")
					.toString());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see groovy.lang.GroovyObject#getProperty(java.lang.String)
		 */
		public Object getProperty(String propertyName) {
			try {
				String propName = propertyName.toString();
				// Property names are mapped to the bean's field names through the business object.
				// The name is used unchanged when no mapping is found.
				propName = StringUtils.defaultIfEmpty(bo.getAttributeFieldName(propName), propName);
				return BeanHelper.getBeanProperty(entityBean, propName, service);
			} catch (Exception ex) {
				throw new InvalidParameterException(new StringBuffer("Invalid '").append(propertyName)
						.append("' property name for entity bean '").append(entityBean).append("'").toString());
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return entityBean.toString();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o instanceof BOBean) {
				return entityBean.equals(((BOBean) o).entityBean);
			} else {
				// Compares equal to the wrapped bean itself as well as to another wrapper of it.
				// hashCode delegates so that both hash alike.
				return entityBean.equals(o);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			return entityBean.hashCode();
		}

	}

	/* ************************************************** Private section *************************************************** */

	// The Groovy libraries provider
	private IGroovyLibraryProvider libraryProvider;

	// The execution context
	private final ExecutionContext executionCtx;

}
