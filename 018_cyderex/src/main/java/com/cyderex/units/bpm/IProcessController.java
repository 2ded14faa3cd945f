/*
 * Declares the process-management operations: starting a process from an Activity definition,
 * advancing it on transitions, messages and signals, and aborting, cancelling, deleting, rolling
 * back or assigning instances and processes by UUID. Every method also takes a pair of raw Maps
 * for source output and target input parameters.
 */
package com.cyderex.units.bpm;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.units.bpm.core.ProcessBean;
import com.cyderex.units.bpm.core.ProcessMessage;
import com.cyderex.units.bpm.core.ProcessSignal;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.model.Activity;

import java.util.Map;

/**
 * Process management API.
 */
public interface IProcessController {
	/**
	 * Unlike every other method here, this one takes the target input map before the source output
	 * map; both are raw Map, so the compiler cannot catch a swapped argument order.
	 */
	public ProcessBean handleProcessTransition(
				ProcessTransition transition,
				Map targetInputParameters,
				Map sourceOutputParameters
				) throws RTXException, RTXPermissionException;
	/**
	 * The only method with a third map, serviceContext, placed after the usual two.
	 */
	public ProcessBean startProcess(
				Activity processDefinition,
				Map sourceOutputParameters,
				Map targetInputParameters,
				Map serviceContext
				) throws RTXException, RTXPermissionException;
	/**
	 * Declares only RTXException, as do handleProcessSignal and both delete methods;
	 * RTXPermissionException is absent from their throws clauses.
	 */
	public ProcessBean handleProcessMessage(
				ProcessMessage message,
				Map sourceOutputParameters,
				Map targetInputParameters
				) throws RTXException;
	public ProcessBean handleProcessSignal(
				ProcessSignal signal,
				Map sourceOutputParameters,
				Map targetInputParameters
				) throws RTXException;
	public void abortProcessInstance(
				String processInstanceUUID,
				String activityInstanceUUID,
				Exception exception,
				Map sourceOutputParameters,
				Map targetInputParameters
				) throws RTXException, RTXPermissionException;
	public void cancelProcessInstance(
				String processInstanceUUID,
				Map sourceOutputParameters,
				Map targetInputParameters
				) throws RTXException, RTXPermissionException;
	public void deleteProcesses(
				String[] processUUIDs,
				Map sourceOutputParameters,
				Map targetInputParameters
				) throws RTXException;
	public void deleteProcessInstances(
				String[] processInstanceUUIDs,
				Map sourceOutputParameters,
				Map targetInputParameters
				) throws RTXException;
	public void rollbackActivityInstance(
				String activityInstanceUUID,
				Map sourceOutputParameters,
				Map targetInputParameters
				) throws RTXException, RTXPermissionException;
	public void assignActivity(
				String activityInstanceUUID,
				String candidateUserOID,
				String candidateGroupOID,
				Map sourceOutputParameters,
				Map targetInputParameters
				) throws RTXException;
}
