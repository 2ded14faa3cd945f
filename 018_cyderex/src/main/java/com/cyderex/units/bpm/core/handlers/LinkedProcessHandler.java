/*
 * Links a parent process to the process instances that its linked-process activities start. It
 * copies notes and attachments between parent and linked instances, finds target activity types
 * across linked-process or message-flow sequence flows, and builds input parameters from
 * couplings. For loops, it counts instances and evaluates a Groovy while condition. It also
 * completes, cancels or aborts started processes, descending into nested ones. Each handler wraps
 * one ExecutionContext and uses its hbSession and its parameter, status and activity handlers.
 * Instances and types are walked through named relations with the inherited BPHelper lookups.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.ScriptDBAccess;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.ProcessParameters;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.Coupling;
import com.cyderex.units.bpm.model.LinkedProcess;
import com.cyderex.units.bpm.model.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LinkedProcessHandler extends BPHelper {

	private final ExecutionContext executionCtx;
	private IGroovyLibraryProvider libraryProvider;
	/**
	 * Shared by all instances of this handler and filled by the first constructor that finds it
	 * null; later constructors reuse the loaded class.
	 */
	static Class scriptHelperServiceClass;

	/**
	 * Looks up the "_scriptHelper" service through rtx and keeps its Groovy library provider,
	 * which executeLoop needs to compile while conditions.
	 */
	protected LinkedProcessHandler(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
		RTXManager rtx = this.rtx;
		Class c = scriptHelperServiceClass;
		if(c==null) {
			try {
				c = scriptHelperServiceClass = Class.forName("com.cyderex.rtx.groovy.ScriptHelperService");
			} catch (ClassNotFoundException e) {
				// The checked exception becomes an Error, so callers that catch only RTXException
				// will not intercept it.
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		this.libraryProvider = ((ScriptHelperService) rtx.getService("_scriptHelper", c)).getLibraryProvider();
	}

	/**
	 * Shares the parent process notes and attachments with the linked process, as configured by the model.
	 */
	public void initLinkedProcess(Object parentActivityInstance, Object linkedProcessInstance) throws RTXException {
		// Precondition: the parent activity's model has a linked process model, because its flags
		// are read without a null check.
		Activity parentActivityModel = bpManager.getActivityTypeModel(getActivityType(parentActivityInstance)); 
		LinkedProcess linkedProcessModel = parentActivityModel.getLinkedProcessModel(); 
		Object parentProcessInstance = getProcessInstance(parentActivityInstance);
		if (linkedProcessModel.exportNotes()) {
			Collection notes = getConnectedObjects(parentProcessInstance, "processInstance2Notes");
			Iterator i = notes.iterator();
			while(i.hasNext()) {
				Object note = i.next();
				connect(linkedProcessInstance, note, "processInstance2Notes", true);
				// Each copied note is updated in the session after it is connected. The linked
				// instance is updated once after the loop, even when the parent had no notes.
				executionCtx.hbSession.update(note);
			}
			executionCtx.hbSession.update(linkedProcessInstance);
		}
		if (linkedProcessModel.exportAttachments()) {
			Collection attachments = getConnectedObjects(parentProcessInstance, "processInstance2Attachments");
			Iterator i = attachments.iterator();
			while(i.hasNext()) {
				Object attachment = i.next();
				connect(linkedProcessInstance, attachment, "processInstance2Attachments", true);
				executionCtx.hbSession.update(attachment);
			}
			executionCtx.hbSession.update(linkedProcessInstance);
		}
	}

	/**
	 * Mirror of initLinkedProcess for the way back. The importNotes and importAttachments flags
	 * decide what moves from the linked instance to the parent process instance, and each moved
	 * item and the parent are updated in hbSession.
	 */
	public void updateParentProcessInstance(Object parentActivityInstance,
			Object linkedProcessInstance) throws RTXException {
		Activity parentActivityModel = bpManager.getActivityTypeModel(getActivityType(parentActivityInstance)); 
		LinkedProcess linkedProcessModel = parentActivityModel.getLinkedProcessModel(); 
		Object parentProcessInstance = getProcessInstance(parentActivityInstance);
		if (linkedProcessModel.importNotes()) {
			Collection notes = getConnectedObjects(linkedProcessInstance, "processInstance2Notes");
			Iterator i = notes.iterator();
			while(i.hasNext()) {
				Object note = i.next();
				connect(parentProcessInstance, note, "processInstance2Notes", true);
				executionCtx.hbSession.update(note);
			}
			executionCtx.hbSession.update(parentProcessInstance);
		}
		if (linkedProcessModel.importAttachments()) {
			Collection attachments = getConnectedObjects(linkedProcessInstance, "processInstance2Attachments");
			Iterator i = attachments.iterator();
			while(i.hasNext()) {
				Object attachment = i.next();
				connect(parentProcessInstance, attachment, "processInstance2Attachments", true);
				executionCtx.hbSession.update(attachment);
			}
			executionCtx.hbSession.update(parentProcessInstance);
		}
	}

	/**
	 * Finds the OID of the activity type reached from the source through a linked process or message flow.
	 */
	public Object getTargetActivityOid(Object sourceActivityType, Activity targetActivityModel) throws RTXException {
		// A boundary event is matched through the activity it is attached to, so its activity's id
		// is compared below.
		if(targetActivityModel instanceof BoundaryEvent)
			targetActivityModel = ((BoundaryEvent)targetActivityModel).getActivity();
		Collection nextSeqFlows = getConnectedObjects(sourceActivityType, "previousActivityType2NextSequenceFlows");
		for(Iterator iterator = nextSeqFlows.iterator(); iterator.hasNext();) {
			Object nextCondition = iterator.next();
			Object seqFlowCondition =  getAttributeValue(nextCondition, "sequenceFlowCondition") ;
			// Only flows whose condition is "linkedprocess" or "messageflow" are considered;
			// ordinary sequence flows are skipped.
			if(!"linkedprocess".equals(seqFlowCondition) &&
				!"messageflow".equals(seqFlowCondition))
				continue;
			Object activityType = getConnectedObject(nextCondition, "previousSequenceFlow2NextActivityType");
			// The first flow whose next activity type has the target's activityTypeId wins. If
			// none matches, the loop ends and the exception below reports the source model and its
			// OID.
			if(targetActivityModel.getId().equals(getAttributeValue(activityType, "activityTypeId")))
				return getActivityTypeOid(activityType);
		}
		Activity sourceActivityModel = bpManager.getActivityTypeModel(sourceActivityType);
		throw new RTXException(new StringBuffer("Unable to determine the linked activity type OID for '").append(sourceActivityModel).append("[activityTypeOid:")
				.append(getActivityTypeOid(sourceActivityType)).append("]'").toString());
	}

	/**
	 * Builds the input parameters of the activity from its input coupling.
	 */
	public ProcessParameters getInputParameters(Activity activityModel, Object activityInstance) throws RTXException {
		// For each input coupling, the target parameter gets either the source parameter's current
		// value in the process instance or, when there is no source parameter, the coupling's
		// literal sourceValue. The indexed flag is passed through unchanged.
		ProcessParameters parameters = ProcessParameters.createNew();
		Object processInstance = getProcessInstance(activityInstance);
		ParametersHandler parametersHandler = executionCtx.getParametersHandler();
		for(Iterator iterator = activityModel.getInputCoupling().iterator(); iterator.hasNext();) {
			Coupling coupling = (Coupling)iterator.next();
			Parameter sourceParam = coupling.source;
			Parameter targetParam = coupling.target;
			if (sourceParam != null) {
				Object value = parametersHandler.getParameterValue(processInstance, sourceParam);
				parameters.set(targetParam.getName(), value, coupling.indexed);
			} else {
				parameters.set(targetParam.getName(), coupling.sourceValue, coupling.indexed);
			}
		}
		return parameters;
	}

	/**
	 * Returns how many linked instances to start. Examples: a null or "" value gives 0; a
	 * two-element value gives 2; a value [5] gives 5 when useValueForCount is set and 1 otherwise.
	 * A non-numeric first element falls back to the element count.
	 */
	public int getInstanceCount(Object processInstance, LinkedProcess linkedProcessModel) throws RTXException {
		Parameter countParameter = linkedProcessModel.getCountParameter();
		if(countParameter==null)
			throw new RTXException(new StringBuffer("Missing count parameter for '").append(linkedProcessModel.getSourceEvent()).append("'").toString());
		Object value = executionCtx.getParametersHandler().getParameterValue(processInstance, countParameter);
		if(value==null || "".equals(value))
			return 0;
		Object[] values = BeanHelper.asObjectArray(value);
		if(values.length>0 && linkedProcessModel.useValueForCount() && (values[0] instanceof Number)) {
			return ((Number)values[0]).intValue();
		}
		return values.length;
	}

	/**
	 * Returns true only when the model's while condition script returns Boolean.TRUE. A blank
	 * condition means no further iteration and returns false without running anything.
	 */
	public boolean executeLoop(LinkedProcess linkedProcessModel, ProcessParameters parameters, Object subprocActInst) throws RTXException {
		String script = linkedProcessModel.getWhileCondition();
		if(StringUtils.isBlank(script))
			return false;
		try {
			// The script text is resolved through the shared registry with the common class loader
			// and the library provider from the constructor, and a fresh instance is bound for
			// each call.
			GroovyScript groovyScript = GroovyHelper.REGISTRY.getGroovyScript(script, GroovyHelper.CLASS_LOADER, libraryProvider);
			GroovyScriptInstance groovyObj = groovyScript.newInstance();
			groovyObj.setProperty("localContext", executionCtx.localCtx);
			groovyObj.setProperty("sessionContext", executionCtx.sessionCtx);
			groovyObj.setProperty("rtx", rtx);
			groovyObj.setProperty("log", service.getLog());
			groovyObj.setProperty("service", service);
			groovyObj.setProperty("activityInstance",  subprocActInst);
			for(Iterator iterator = parameters.iterator(); iterator.hasNext();) {
				String parameterName = (String)iterator.next();
				Object value = parameters.get(parameterName);
				if(log.isDebugEnabled()) {
					log.debug(new StringBuffer("Setting parameter: ").append(parameterName).append("=").append(value).toString());
				}
				// Each parameter is bound under two names: spaces become underscores ("Order
				// Total" becomes "Order_Total"), and a second name comes from
				// ClassHelper.toValidFieldName. This lets the script reach names that are not
				// valid identifiers.
				groovyObj.setProperty(StringUtils.replace(parameterName," ","_"), value);
				groovyObj.setProperty(ClassHelper.toValidFieldName(parameterName), value);
			}
			groovyObj.setProperty("loopCount", new Integer(parameters.getLoopCount()));
			// Wraps the script instance so that sessions opened by the script are committed after
			// a successful run or rolled back when it throws.
			ScriptDBAccess dbAccess = new ScriptDBAccess(groovyObj, true, service, executionCtx.localCtx);
			try {
				// Any result other than Boolean.TRUE, including null or the string "true", counts
				// as false.
				boolean result = Boolean.TRUE.equals(groovyObj.run());
				dbAccess.commitAndClosePendingSessions();
				return result;
			} catch (Throwable e) {
				dbAccess.rollbackAndClosePendingSessions();
				throw e;
			}
		} catch (Throwable e) {
			// Every Throwable, including a rethrown script error, reaches the caller as an
			// RTXException naming the linked process model.
			throw new RTXException(new StringBuffer("Unable to evaluate while condition for '").append(linkedProcessModel).append("'").toString(), e);
		}
	}

	/**
	 * Returns the process instances started by the given linked process activity instance.
	 */
	public List getLinkedProcessInstances(Object linkedProcessActivityInstance) throws RTXException {
		// Non-linked-process activities yield an empty list. Otherwise, each next activity
		// instance that is a start event adds its process instance. No deduplication is done here;
		// stopLinkedProcess handles repeats with its visited set.
		List result = new ArrayList();
		if(!bpManager.getActivityTypeModel(getActivityType(linkedProcessActivityInstance)).isLinkedProcessActivity())
			return result;
		Collection nextInstances = getConnectedObjects(linkedProcessActivityInstance, "previousActivityInstance2NextActivityInstances");
		for(Iterator iterator = nextInstances.iterator(); iterator.hasNext();) {
			Object nextInstance = iterator.next();
			Object nextType = getActivityType(nextInstance);
			Activity nextActivityModel = bpManager.getActivityTypeModel(nextType);
			if(nextActivityModel.isStartEvent())
				result.add(getProcessInstance(nextInstance));
		}
		return result;
	}

	public void completeLinkedProcesses(Collection linkedProcessActivityInstances) throws RTXException {
		// One visited set spans the whole collection, so a process reached from several activity
		// instances is stopped only once.
		Set visitedProcesses = new HashSet();
		for(Iterator iterator = linkedProcessActivityInstances.iterator(); iterator.hasNext();) {
			Object linkedProcessActivityInstance = iterator.next();
			stopLinkedProcess(linkedProcessActivityInstance, "completed", visitedProcesses);
		}
	}

	public void cancelLinkedProcesses(Collection linkedProcessActivityInstances) throws RTXException {
		Set visitedProcesses = new HashSet();
		for(Iterator iterator = linkedProcessActivityInstances.iterator(); iterator.hasNext();) {
			Object linkedProcessActivityInstance = iterator.next();
			stopLinkedProcess(linkedProcessActivityInstance, "cancelled", visitedProcesses);
		}
	}

	public void abortLinkedProcesses(Collection linkedProcessActivityInstances) throws RTXException {
		Set visitedProcesses = new HashSet();
		for(Iterator iterator = linkedProcessActivityInstances.iterator(); iterator.hasNext();) {
			Object linkedProcessActivityInstance = iterator.next();
			stopLinkedProcess(linkedProcessActivityInstance, "aborted", visitedProcesses);
		}
	}

	/**
	 * Recursively stops the processes linked to the activity instance, setting them to the given status.
	 */
	private void stopLinkedProcess(Object linkedProcessActivityInstance, String status, Set visitedProcesses) throws RTXException {
		// Stops each not-yet-visited process started by the activity instance. Its activity
		// instances are handled first, and nested linked processes are stopped with the same
		// visited set. The process status is set last, even when no activity was alive.
		StatusHandler statusHandler = executionCtx.getStatusHandler();
		ActivityHandler activityHandler = executionCtx.getActivityHandler();
		List processInstances = getLinkedProcessInstances(linkedProcessActivityInstance);
		for(Iterator iterator = processInstances.iterator(); iterator.hasNext();) {
			Object processInstance = iterator.next();
			// The visited set guards against processing a process twice and against endless
			// recursion when linked processes reach each other.
			if(visitedProcesses.contains(processInstance))
				continue;
			visitedProcesses.add(processInstance);
			// Iterates over a HashSet copy rather than the relation's own collection while
			// activities are being cancelled, completed or aborted.
			Set activityInstances = new HashSet(getConnectedObjects(processInstance, "processInstance2ActivityInstances"));
			for(Iterator i = activityInstances.iterator(); i.hasNext();) {
				Object activityInstance = i.next();
				Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
				// When cancelling, a non-cancellable activity that is still alive falls to the
				// else branch. There, neither complete nor abort applies, but its own linked
				// processes are still cancelled.
				if("cancelled".equals(status) && statusHandler.isActivityCancellable(activityInstance)) {
					activityHandler.cancelActivityInstance(activityInstance);
					if(activityModel.isLinkedProcessActivity())
						stopLinkedProcess(activityInstance, status, visitedProcesses);
				} else if(statusHandler.isActivityInstanceAlive(activityInstance)) {
					if("completed".equals(status))
						activityHandler.completeActivityInstance(activityInstance);
					else if("aborted".equals(status))
						activityHandler.abortActivityInstance(activityInstance);
					if(activityModel.isLinkedProcessActivity())
						stopLinkedProcess(activityInstance, status, visitedProcesses);
				}
			}
			// Set after all of the process's activity instances have been handled, using the same
			// status string passed by the public caller.
			statusHandler.setProcessInstanceStatus(processInstance, status);
		}
	}

	/**
	 * Returns the "subprocess" activity instance that started this process, or null. If several
	 * start event instances exist, the last one seen is used. Only the first previous instance of
	 * that start event is checked, and null is returned when its type is not "subprocess".
	 */
	public Object getParentSubprocessActivityInstance(Object processInstance) throws RTXException {
		Object subprocActInst = null;
		Object startEventInstance = null;
		Collection activityInstances = getConnectedObjects(processInstance, "processInstance2ActivityInstances");
		for(Iterator iterator = activityInstances.iterator(); iterator.hasNext();) {
			Object activityInstance = iterator.next();
			if("startevent".equals(getType(getActivityType(activityInstance))))
				startEventInstance = activityInstance;
		}
		if(startEventInstance==null)
			return null;
		Collection previousInstances = getConnectedObjects(startEventInstance, "nextActivityInstance2PreviousActivityInstances");
		if(previousInstances!=null && !previousInstances.isEmpty()) {
			subprocActInst = previousInstances.iterator().next();
			if("subprocess".equals(getType(getActivityType(subprocActInst))))
				return subprocActInst;
		}
		return null;
	}

	/**
	 * Returns the first previous activity instance that belongs to a different process instance,
	 * or null when there is no previous instance or all of them are in the same process.
	 */
	public Object getCallerActivityInstance(Object activityInstance) throws RTXException {
		Object processInstance = getProcessInstance(activityInstance);
		Collection prevActivityInstances = getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances");
		for(Iterator iterator = prevActivityInstances.iterator(); iterator.hasNext();) {
			Object prevActivityInstance = iterator.next();
			Object prevProcessInstance = getProcessInstance(prevActivityInstance);
			if(!processInstance.equals(prevProcessInstance)) {
				return prevActivityInstance;
			}
		}
		return null;
	}
}
