/*
 * Runs business process instances: it starts them from a start event, moves the flow on from a
 * finished activity instance, follows boundary events, launches linked processes (subprocesses and
 * messages) and ends, aborts or cancels instances. In normalFlow, the current instance is closed
 * and the next activity types are resolved from an explicit list, a gateway evaluation or the
 * outgoing sequence flows. locateNextActivityInstances then creates or reuses the next instances,
 * which are linked, distributed and dispatched by type. Automatic steps recurse into normalFlow,
 * while service steps, signals, notifications and locks are queued on the shared ProcessCommand.
 * All persistence goes through the Hibernate session in executionCtx, and a configured emulator
 * turns queued service work into inline execution.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.ProcessCommand;
import com.cyderex.units.bpm.core.ProcessParameters;
import com.cyderex.units.bpm.core.ProcessSignal;
import com.cyderex.units.bpm.core.operations.NotificationOperation;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.Coupling;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.LinkedProcess;
import com.cyderex.units.bpm.model.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Main process action handler. It provides entry points for all
 * process management.
 *
 */
public class ProcessHandler extends BPHelper {

  /**
   * Holds the Hibernate session, the local and session contexts and the collaborating handlers
   * that every method here reaches through it; the superclass receives only its service.
   */
  private final ExecutionContext executionCtx;
  
  /**
   * The superclass is built from the context's service before the field is assigned, so the
   * context must already be fully set up when this handler is created.
   */
  protected ProcessHandler(ExecutionContext executionCtx) throws RTXException {
    super(executionCtx.service);
    this.executionCtx = executionCtx;
  }
  
  /**
   * Starts a new process.
   * 
   */
  public void startProcess(
      Object startActivityTypeOid,
      Object parentInstance,
      ProcessParameters parameters,
      ProcessCommand command) throws RTXException {

    // The start condition is checked before any instance exists, so a failing condition returns
    // quietly and creates nothing; it is also checked before the start-event type test below, so a
    // failing non-start activity returns without an exception.
    Object startActivityType = getActivityTypeByOid(startActivityTypeOid, executionCtx.hbSession);
    Activity startActivityModel = bpManager.getActivityTypeModel(startActivityType);
    if (!executionCtx.getConditionalEventEvaluator().verifyStartProcessCondition(startActivityModel)) {
      return;
    }

    // The owning process is looked up before the start-event test, so a missing process surfaces
    // from this lookup first.
    Object process = getProcessByActivityType(startActivityType);
    if (!startActivityModel.isStartEvent()) {
      throw new RTXException("A process can start only with a valid activity of type start");
    }
    
    if (log.isDebugEnabled()) {
      log.debug(
        new StringBuffer("Start process:'").append(startActivityModel)
          .append("[typeOid:").append(startActivityTypeOid).append("]")
          .append("'  User:'").append(getUserOid(executionCtx.sessionCtx))
          .append("'  Group:'").append(getGroupOid(executionCtx.sessionCtx)).append("'")
          .toString());
    }

    // The subprocess index is -1 for a plain start; multi-instance subprocess launches set 0, 1, 2
    // and so on, so a parallel subprocess with three instances creates three process instances
    // indexed 0 to 2.
    int index = parameters != null ? parameters.getSubprocessIndex() : -1;
    Object processInstance = executionCtx.getProcessObjectsFactory().createNewProcessInstance(process, index);
    
    // locks the newly created process instance
    command.addLock("PROCESS_" + getProcessInstanceOid(processInstance));
    
    // The process is marked active before its first activity instance is created, so the start
    // event belongs to a live process.
    executionCtx.getStatusHandler().setProcessInstanceStatus(processInstance, "active");
    
    // A one-element type list with no previous instance and no boundary event makes
    // locateNextActivityInstances create exactly the start event instance, which is then read at
    // index 0.
    List activityTypes = new ArrayList();
    activityTypes.add(startActivityType);
    List activityInstances = locateNextActivityInstances(
        null, null, activityTypes, processInstance);
    Object startEventInstance = activityInstances.get(0); 
    // parentInstance is the subprocess or message-throwing activity instance that triggered this
    // process; linking activity, linked-process record and process-to-process relation lets
    // handleEndEvent and handleSubprocessTermination find the parent again.
    if (parentInstance != null) {
      connectActivityInstances(parentInstance, startEventInstance, command);
      executionCtx.getLinkedProcessHandler().initLinkedProcess(parentInstance, processInstance);
      connectProcessInstances(getProcessInstance(parentInstance), processInstance);
    }
    
    // The start event is activated before parameters are written, so the parameter values are
    // attached to an active start event instance.
    executionCtx.getActivityHandler().activateActivityInstance(startEventInstance);
    // Registering the new process oid lets the rollback-flag pass at the end of normalFlow include
    // this instance.
    command.registerProcessInstanceOid(getProcessInstanceOid(processInstance));      

    if (parameters != null) {
      executionCtx.getParametersHandler().setParametersValues(processInstance, parameters, startEventInstance);
    } 
    
    Object actInstOid = getActivityInstanceOid(startEventInstance);
    // A start event with a module either queues a service operation and stops here, leaving the
    // flow paused at the start event, or, under the emulator, runs inline and falls through to
    // normalFlow.
    if (startActivityModel.getActivityModuleId() != null) {
      if (bpManager.getEmulator() == null) {
        command.addServiceActivityOperation(startActivityModel, actInstOid);
        return;
      } else {
        bpManager.getEmulator().executeActivity(startActivityModel, startEventInstance, 
            executionCtx.localCtx, executionCtx.sessionCtx, executionCtx.hbSession);
      }  
    }
    normalFlow(actInstOid, command);
   }


  /**
   * Continues the flow starting from a finished activity instance.
   * The activity must return without unresolved gateways.
   */
  public void normalFlow(Object activityInstanceOid, ProcessCommand command) throws RTXException {
    // Passing no boundary event and no target list makes the full overload pick the next types
    // from gateway evaluation or from the connected sequence flows.
    normalFlow(activityInstanceOid, null, null, command);
  }
    

  /**
   * Continues the flow starting from a finished activity instance.
   * If the list of possible next activity types is specified, then the gate is activated
   * only for the specified activity types.
   * 
   */
  public void normalFlow(Object activityInstanceOid, Object[] nextActivityTypeOids, ProcessCommand command) throws RTXException {
    // A non-empty target list overrides gateway and sequence-flow lookup; each oid is validated
    // against the finished activity before use.
    normalFlow(activityInstanceOid, null, nextActivityTypeOids, command);
  }

  /**
   * Continues the flow starting from a finished activity instance.
   * If a boundary event is specified, the current branch is closed as the event requires
   * and the flow follows the event. Otherwise the normal branch is created from the connected sequence flow. 
   */
  public void normalFlow(
      Object activityInstanceOid,
      BoundaryEvent boundaryEventModel,
      Object nextActivityTypeOids[], 
      ProcessCommand command) throws RTXException {

    // A missing instance makes the call a no-op, so late or repeated continuations for a removed
    // instance do nothing.
    Object activityInstance = getActivityInstanceByOid(activityInstanceOid, executionCtx.hbSession);
    if (activityInstance == null) {
      // this instance does not exist anymore
      return;
    }
    
    Object activityType = getActivityType(activityInstance);
    Activity activityModel = bpManager.getActivityTypeModel(activityType);
    // When the intermediate condition is not met, the instance is left exactly as it was (not
    // completed), so a later call can retry.
    if (!executionCtx.getConditionalEventEvaluator().verifyItermediateCondition(activityModel, activityInstance)) {
      return;
    }

    // A catch-message activity only moves on when messageSent finds a delivered message; otherwise
    // it stays waiting and nothing is completed.
    if (activityModel.getType().equals("catchmessage") && !messageSent(activityType, activityInstance)) {
      return;
    }
    
    Object processInstance = getProcessInstance(activityInstance);

    GatewayEvaluator gatewayHandler = executionCtx.getGatewayEvaluator();
    ActivityHandler activityHandler = executionCtx.getActivityHandler();
    StatusHandler statusHandler = executionCtx.getStatusHandler();

    // Every process touched is registered on the command, including those reached through
    // recursive calls, because the rollback loop near the end reads this collection.
    command.registerProcessInstanceOid(getProcessInstanceOid(processInstance));            
    // Intermediate events resolve any event-based gateway before them, so competing branches of
    // that gateway are settled before this branch continues.
    if (activityModel.isIntermediateEvent()) {
      gatewayHandler.evaluateEventGateway(activityInstance, activityModel, executionCtx.hbSession);
    }

    if (log.isDebugEnabled()) {
      log.debug(
          new StringBuffer("Ended activity: ")
            .append(getLogName(activityModel, activityInstanceOid)).toString());
      log.debug(
          new StringBuffer("Next candidate activity types: ")
            .append(ArrayUtils.toString(nextActivityTypeOids)).toString());
    }

    // This local is reused for the type of each next activity inside the dispatch loop.
    String type = activityModel.getType();
    // End events never produce successors; handleEndEvent completes them and settles the process
    // and any parent subprocess.
    if (activityModel.isEndEvent()) {
      handleEndEvent(activityInstance, activityModel, command);
      return;
    }
     
    
    
    // A boundary event records its id on the instance, then closes it by the event's rule: cancel
    // wins over complete, complete over abort; if none of the three is set, the instance status is
    // left untouched.
    if (boundaryEventModel != null) {
      // close the current branch as required by the boundary event
      setAttributeValue(activityInstance, "activityInstanceEventId", boundaryEventModel.getId());
      
      if (boundaryEventModel.cancelActivity()) {
        activityHandler.cancelActivityInstance(activityInstance);
      } else if (boundaryEventModel.completeActivity()) {
        activityHandler.completeActivityInstance(activityInstance);
      } else if (boundaryEventModel.abortActivity()) {
        activityHandler.abortActivityInstance(activityInstance);
      }
    } else {
      // Without a boundary event the finished activity is always completed before its successors
      // are created.
      activityHandler.completeActivityInstance(activityInstance);
    }
    
    // Flushes the status change before next types are evaluated and new instances are created in
    // the same session.
    executionCtx.hbSession.flush();
    
    List nextActivityTypes = null;
    // Explicit targets are validated against the boundary event model when one is given, because
    // the allowed outgoing flows then start from the event rather than from the activity itself.
    if (!ArrayUtils.isEmpty(nextActivityTypeOids)) {
      nextActivityTypes = new ArrayList(nextActivityTypeOids.length);
      Activity sourceActivityModel = boundaryEventModel != null ? boundaryEventModel : activityModel;
      for (int i=0; i<nextActivityTypeOids.length; i++) {
        Object nextActivityType = getActivityTypeByOid(nextActivityTypeOids[i], executionCtx.hbSession);
        activityHandler.validateNextActivity(activityInstance, sourceActivityModel, nextActivityType);
        nextActivityTypes.add(nextActivityType);
      }
    } else if (activityModel.isGateway()) {
      // The gateway evaluator returns a pair; only its second element, the list of chosen next
      // types, is used here.
      nextActivityTypes = (List) gatewayHandler.evaluate(activityInstance, null).second;
    } else {
      // With no targets and no gateway, all types connected by outgoing sequence flows become
      // successors.
      nextActivityTypes = getNextActivityTypes(activityType, false);
    }
   
    // Gateways get a final validation pass even when targets were passed explicitly, so the
    // gateway can reduce or reject the chosen list.
    if (activityModel.isGateway()) {
      nextActivityTypes = gatewayHandler.validate(activityModel, activityInstance, nextActivityTypes);
    }
     
    // creates the next activity instances
    List activityInstances = locateNextActivityInstances(activityInstance, boundaryEventModel, nextActivityTypes, processInstance);
    
    // distribute to roles and users
    ActivityDistributor distributionHandler = executionCtx.getActivityDistributor();
    // All new instances are linked and distributed before any of them is processed, so every
    // sibling branch exists and is connected before the recursive normalFlow calls below run.
    for (Iterator i=activityInstances.iterator(); i.hasNext();) {
      Object nextActivityInstance = i.next();
      connectActivityInstances(activityInstance, nextActivityInstance, command);

      Object nextActivityType = getActivityType(nextActivityInstance);
      Activity nextActivityModel = bpManager.getActivityTypeModel(nextActivityType);
      // With an emulator the activity is assigned by it instead of through normal role and user
      // distribution.
      if (bpManager.getEmulator() == null) {
        distributionHandler.distributeActivity(nextActivityModel, nextActivityInstance);
      } else {
        bpManager.getEmulator().assignActivity(nextActivityModel, nextActivityInstance, executionCtx.hbSession);
      }
    }

    // process the next activity instances
    log.debug("Processing next activities...");
    
    // Collects visible user activities as (model, oid) pairs so that exactly one can be handed
    // back to the caller at the end.
    Set userActivities = new HashSet();

    Scheduler scheduler = executionCtx.getScheduler();
    // Each next instance is dispatched by its model type; automatic kinds recurse into normalFlow
    // depth first, so a whole automatic chain runs before the next sibling is handled.
    for (Iterator i=activityInstances.iterator(); i.hasNext();) {
      Object nextActivityInstance=i.next();

      Object nextActivityType = getActivityType(nextActivityInstance);
      Object nextInstanceOid = getActivityInstanceOid(nextActivityInstance);
      Activity nextActivityModel = bpManager.getActivityTypeModel(nextActivityType);

      if (log.isDebugEnabled()) {
        log.debug(
            new StringBuffer("Process next activity: ")
              .append(nextActivityType).append("[instanceOid:").append(nextInstanceOid).append("]").toString());
      }

      type = nextActivityModel.getType();
      // Schedule triggers are queued for every next instance, end events included, before the
      // type-specific handling.
      command.addScheduleOperations(scheduler.getScheduleTriggerCommands(nextActivityModel, nextActivityInstance));
      if (nextActivityModel.isEndEvent()) {
        handleEndEvent(nextActivityInstance, nextActivityModel, command);
      } else if ("subprocess".equals(type)) {
        linkedProcessFlow(nextActivityInstance, command);
      } else if ("throwmessage".equals(type)) {
        linkedProcessFlow(nextActivityInstance, command);
      } else if ("catchtimer".equals(type) || "catchconditional".equals(type)) {
        activityHandler.activateActivityInstance(nextActivityInstance);
        continue;
      } else if (nextActivityModel.isGateway()) {
        if (gatewayHandler.checkJoinCondition(nextActivityModel, nextActivityInstance, processInstance, statusHandler)) {
          // Join gateways are set active here because locateNextActivityInstances may have reused
          // an existing instance rather than creating a fresh one.
          if (nextActivityModel.isJoinGateway()) {
            statusHandler.setActivityInstanceStatus(nextActivityInstance, "active"); 
          }
          // Under the emulator the gateway runs inline and the oids it returns become the explicit
          // targets of the next step.
          if (bpManager.getEmulator() != null) {
            Object[] nextTypeOids = bpManager.getEmulator().executeActivity(
                nextActivityModel, nextActivityInstance, 
                executionCtx.localCtx, executionCtx.sessionCtx, executionCtx.hbSession);
            normalFlow(nextInstanceOid, nextTypeOids, command);
          } else if (nextActivityModel.getActivityModuleId() == null) {
            activityHandler.activateActivityInstance(nextActivityInstance);
            normalFlow(nextInstanceOid, command);
          } else if (nextActivityModel.isServiceExecution()) {
            command.addServiceActivityOperation(nextActivityModel, nextInstanceOid);
          }
        }
      } else if ("throwsignal".equals(type)) {
        command.addProcessSignal(ProcessSignal.createNew(nextActivityModel, nextActivityInstance, executionCtx.getParametersHandler()));
        normalFlow(nextInstanceOid, command);
      } else if ("catchsignal".equals(type)) {
        activityHandler.activateActivityInstance(nextActivityInstance);
      } else if (bpManager.getEmulator() != null) {
        Object[] nextTypeOids = bpManager.getEmulator().executeActivity(
            nextActivityModel, nextActivityInstance,
            executionCtx.localCtx, executionCtx.sessionCtx, executionCtx.hbSession);
        
        normalFlow(nextInstanceOid, nextTypeOids, command);
      } else if (nextActivityModel.getActivityModuleId() == null) {
        if (nextActivityModel.isUserExecution()) {
          log.error(
              new StringBuffer("The activity '") 
                .append(getLogName(nextActivityModel, getActivityInstanceOid(nextActivityInstance)))
                .append("' has no activity module and it will be automatically executed and completed").toString());
        }
        activityHandler.activateActivityInstance(nextActivityInstance);
        normalFlow(nextInstanceOid, command);
      } else if (nextActivityModel.isServiceExecution()) {
        command.addServiceActivityOperation(nextActivityModel, nextInstanceOid);
      }
      
      // Only user activities that the current user can see qualify for being returned to the
      // caller.
      if (nextActivityModel.isUserExecution() && activityHandler.isVisibleByCurrentUser(nextActivityModel, nextActivityInstance)) {
        userActivities.add(new Pair(nextActivityModel, nextInstanceOid));
      }
    }

    // Rollback flags are refreshed for every registered process instance, which includes instances
    // started or resumed by nested calls sharing this command.
    RollbackHandler rollbackHandler = executionCtx.getRollbackHandler();
    for (Iterator i=command.getProcessInstanceOids().iterator(); i.hasNext(); ) {
      rollbackHandler.updateProcessRollbackFlags(getProcessInstanceByOid(i.next(), executionCtx.hbSession));
    }

    // A user activity is registered only when exactly one qualifies; a split into two visible user
    // tasks, for example, registers none.
    if (userActivities.size() == 1) {
      Pair userActivity = (Pair) userActivities.iterator().next();
      command.registerUserActivity((Activity) userActivity.first, userActivity.second);
    }

    // Final flush writes all changes from this step and from any recursive calls.
    executionCtx.hbSession.flush();
  } 
  

  /**
   * From an activity instance executing another branch starting from a specified intermediate event.
   * 
   * The activity must be active.
   * 
   */
  public void boundaryEventFlow(
      Object activityInstanceOid,
      String eventId,
      ProcessParameters parameters,
      ProcessCommand command) throws RTXException {

    // The activity is expected to exist and to define the boundary event with this id, because
    // both results are used without a check.
    Object activityInstance = getActivityInstanceByOid(activityInstanceOid, executionCtx.hbSession);
    Object activityType = getActivityType(activityInstance);
    Activity activityModel = bpManager.getActivityTypeModel(activityType);
    BoundaryEvent eventModel = activityModel.getBoundaryEventById(eventId);

    // A conditional boundary event whose condition fails returns before any parameter is written
    // or any flow is followed.
    if (!executionCtx.getConditionalEventEvaluator().verifyItermediateCondition(eventModel, activityInstance)) {
      return;
    }

    List oids = new ArrayList();
    // Outgoing flows are matched by condition text "catchevent_" plus the event id; with event id
    // E1, only flows whose condition is "catchevent_E1" name the next types.
    Collection seqFlows = 
        getConnectedObjects(activityType, "previousActivityType2NextSequenceFlows");
    String condValue = "catchevent_"+eventId;
    for (Iterator i = seqFlows.iterator(); i.hasNext(); ) {
      Object seqFlow = i.next();
      if (condValue.equals(getAttributeValue(seqFlow, "sequenceFlowCondition"))) {
        Object nextActivityType = getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType");
        oids.add(getAttributeValue(nextActivityType, "activityTypeOid"));
      }
    }

    // Parameters are written to the owning process before the flow moves on, so the new branch can
    // read them.
    if (parameters != null) {
      executionCtx.getParametersHandler().setParametersValues(
        getProcessInstance(activityInstance), parameters, activityInstance);
    }
    // If no flow matched, the array is empty and normalFlow falls back to gateway evaluation or
    // the plain outgoing sequence flows of the activity.
    normalFlow(activityInstanceOid, eventModel, oids.toArray(), command);
  }

  

  /** 
   * Starts the execution of an activity instance.
   * 
   */
  public void startOrResumeActivity(
      Object activityInstanceOid,
      ProcessParameters parameters,
      ProcessCommand command) throws RTXException {

    // The instance is activated before parameters are applied and before its kind of execution is
    // decided.
    Object activityInstance = getActivityInstanceByOid(activityInstanceOid, executionCtx.hbSession);
    Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));    
    executionCtx.getActivityHandler().activateActivityInstance(activityInstance);

    if (parameters != null) {
      executionCtx.getParametersHandler().setParametersValues(
          getProcessInstance(activityInstance), parameters, activityInstance);
    }
    
    // A blank module id means there is nothing to run, so the activity is completed at once
    // through normalFlow.
    if (StringUtils.isBlank(activityModel.getActivityModuleId())) {
      normalFlow(getActivityInstanceOid(activityInstance), command);
      return;
    }
    
    // Service activities are queued and user activities are returned to the caller; any other
    // execution value leaves the activity active with nothing queued.
    if ("service".equals(activityModel.getExecution())) {
      command.addServiceActivityOperation(activityModel, activityInstanceOid);
    } else if ("user".equals(activityModel.getExecution())) {
      command.registerUserActivity(activityModel, activityInstanceOid);
    }
  }
 
  
  /** 
   * Resumes the alive instances of an activity type, optionally restricted
   * to the given process instances.
   * 
   */
  public void wakeUpProcesses(
      Activity activityModel,
      Object activityType,
      Object previousActivityInstance,
      Set processInstanceOids,
      ProcessParameters parameters,
      ProcessCommand command) throws RTXException {

    // Every instance of the activity type is scanned, across all process instances of that type.
    Collection instances = 
        getConnectedObjects(activityType, "activityType2ActivityInstances");
    
    StatusHandler statusHandler = executionCtx.getStatusHandler();
    for (Iterator i = instances.iterator(); i.hasNext();) {
      Object targetActivityInstance = i.next();
      // Only alive instances are resumed; finished or ended ones are skipped.
      if (!statusHandler.isActivityInstanceAlive(targetActivityInstance)) {
        continue; 
      }
      Object targetProcessInstance = getProcessInstance(targetActivityInstance);
      // A null set resumes every alive instance; otherwise process oids are compared in string
      // form, so the set must hold string oids.
      if (
          processInstanceOids == null ||
          processInstanceOids.contains(BeanHelper.asString(getProcessInstanceOid(targetProcessInstance)))) {
    
        // Each resumed process instance is locked before any of its data is changed.
        command.addLock("PROCESS_" + getProcessInstanceOid(targetProcessInstance));
        // Linking the thrower as previous instance is what lets messageSent find the delivered
        // message for a catch event.
        if (previousActivityInstance != null) {
          connectActivityInstances(previousActivityInstance, targetActivityInstance, command);
        }
        if (parameters != null) {
          executionCtx.getParametersHandler().setParametersValues(targetProcessInstance, parameters, targetActivityInstance);
        }

        Object targetActivityInstanceOid = getActivityInstanceOid(targetActivityInstance);
        // Boundary event models go through boundaryEventFlow so the owning activity is closed as
        // the event requires; plain models complete through normalFlow.
        if (activityModel instanceof BoundaryEvent) {
          boundaryEventFlow(targetActivityInstanceOid, activityModel.getId(), parameters, command);
        } else {
          normalFlow(targetActivityInstanceOid, command);
        }
      }
    }
  }
  
  
  /**
   * Aborts a process instance.
   * 
   */
  public void abortProcessInstance(Object processInstanceOid, String errorMessage, Throwable exception) throws RTXException {

    // Aborting uses no ProcessCommand, so no locks, signals or operations are queued by this path.
    Object processInstance = getProcessInstanceByOid(processInstanceOid, executionCtx.hbSession);
    
    if (log.isDebugEnabled()) {
      log.debug(
          new StringBuffer("User: ").append(getUserOid(executionCtx.sessionCtx))
            .append("  [group: ").append(getGroupOid(executionCtx.sessionCtx)).append("]").toString());
      log.debug(
          new StringBuffer("Abort process instance: ").append(getProcessByProcessInstance(processInstance))
            .append("[").append(getProcessInstanceOid(processInstance)).append("]").toString());
      // The error message and exception are logged only at debug level here.
      log.debug(
          new StringBuffer("An error has occurred and the process instance has been aborted: ").append(errorMessage).toString(), exception);
    }

    // Linked-process activities are collected whatever their status, so finished subprocess
    // activities still pass their linked processes to abortLinkedProcesses.
    Set linkedProcessAwareActivities = new HashSet();
    // The loop runs over a set copy of the process's activity instances.
    Set activityInstances = new HashSet(
        getConnectedObjects(processInstance, "processInstance2ActivityInstances"));    
    StatusHandler statusHandler = executionCtx.getStatusHandler();
    for (Iterator j = activityInstances.iterator(); j.hasNext();) {
      Object activityInstance = j.next();
      Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));     
      if (activityModel.isLinkedProcessActivity()) {
        linkedProcessAwareActivities.add(activityInstance);
      }
      // Only alive activity instances are aborted; finished ones keep their status.
      if (statusHandler.isActivityInstanceAlive(activityInstance)) {
        executionCtx.getActivityHandler().abortActivityInstance(activityInstance);
      }
    }
    if (!linkedProcessAwareActivities.isEmpty()) {
      executionCtx.getLinkedProcessHandler().abortLinkedProcesses(linkedProcessAwareActivities);
    }
    // The process is marked aborted only after its activities and linked processes have been
    // handled.
    statusHandler.setProcessInstanceStatus(processInstance, "aborted");
  }


  /**
   * Cancels an active process instance, cascading to its cancellable
   * activity instances and linked processes.
   * 
   */
  public void cancelProcessInstance(Object processInstanceOid, ProcessCommand command) throws RTXException {

    Object processInstance = getProcessInstanceByOid(processInstanceOid, executionCtx.hbSession);
    if (log.isDebugEnabled()) {
      log.debug(
          new StringBuffer("User: ").append(getUserOid(executionCtx.sessionCtx))
            .append("  [group: ").append(getGroupOid(executionCtx.sessionCtx)).append("]").toString());
      log.debug(
          new StringBuffer("Cancel process instance: ").append(getProcessByProcessInstance(processInstance))
            .append("[").append(getProcessInstanceOid(processInstance)).append("]").toString());
    }

    // As with aborting, linked-process activities are collected regardless of status, and
    // cancellation is then cascaded to their linked processes.
    Set linkedProcessActivities = new HashSet();
    Set activityInstances = new HashSet(
        getConnectedObjects(processInstance, "processInstance2ActivityInstances"));
    StatusHandler statusHandler = executionCtx.getStatusHandler();
    for (Iterator j = activityInstances.iterator(); j.hasNext();) {
      Object activityInstance = j.next();
      Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));      
      if (activityModel.isLinkedProcessActivity()) {
        linkedProcessActivities.add(activityInstance);
      }
      // Only instances the status handler reports as cancellable are cancelled; the rest keep
      // their status.
      if (statusHandler.isActivityCancellable(activityInstance)) {
        executionCtx.getActivityHandler().cancelActivityInstance(activityInstance);
      }
    }
    LinkedProcessHandler linkedProcessHandler = executionCtx.getLinkedProcessHandler();
    if (!linkedProcessActivities.isEmpty()) {
      linkedProcessHandler.cancelLinkedProcesses(linkedProcessActivities);
    }
    statusHandler.setProcessInstanceStatus(processInstance, "cancelled");
    
    // If this process is a subprocess whose parent activity is still alive,
    // handleSubprocessTermination counts the cancelled child and may resume the parent once all
    // children are completed or cancelled.
    Object subprocessActivityInstance = linkedProcessHandler.getParentSubprocessActivityInstance(processInstance);
    if (subprocessActivityInstance != null && statusHandler.isActivityInstanceAlive(subprocessActivityInstance)) {
      handleSubprocessTermination(subprocessActivityInstance, processInstance, command);
    }
  }

  
  /**
   * Starts a linked process of a source activity instance.
   * 
   */
  private void linkedProcessFlow(
      Object activityInstance, 
      ProcessCommand command) throws RTXException {
    
    Object activityType = getActivityType(activityInstance);
    Activity activityModel = bpManager.getActivityTypeModel(activityType);
    // The activity must carry a linked-process model; without one the launch fails with an
    // exception.
    LinkedProcess linkedProcessModel = activityModel.getLinkedProcessModel();
    if (linkedProcessModel == null) {
      throw new RTXException(
        new StringBuffer("Unable to locate the linked process model for: ").append(activityModel).toString());
    }
    
    LinkedProcessHandler linkedProcessHandler = executionCtx.getLinkedProcessHandler();
    // The event id was stored on the instance earlier, by locateNextActivityInstances for
    // subprocesses or by a boundary-event flow, and selects which target event to start or reach.
    String eventId = BeanHelper.asString(
        getAttributeValue(activityInstance, "activityInstanceEventId"));
    Activity targetEventModel = linkedProcessModel.getTargetEvent(eventId);
    Object targetActivityOid = linkedProcessHandler.getTargetActivityOid(activityType, targetEventModel); 

    // Subprocess and throw-message activities are activated here; an end-message instance arrives
    // already completed from handleEndEvent and is not reactivated.
    if (activityModel.getType().equals("subprocess") || 
        activityModel.getType().equals("throwmessage")) {
      executionCtx.getActivityHandler().activateActivityInstance(activityInstance);
    }
    
    ProcessParameters parameters = linkedProcessHandler.getInputParameters(activityModel, activityInstance);
    // Messages go either to a start event, which launches a new process with this instance as
    // parent, or to a catch-message event, which wakes every alive instance of that type in any
    // process; any other target is rejected.
    if (activityModel.getType().equals("throwmessage") || activityModel.getType().equals("endmessage")) {
      if (targetEventModel.isStartEvent()) {
        startProcess(targetActivityOid, activityInstance, parameters, command);
      } else if (targetEventModel.getType().equals("catchmessage")) {
        Object targetActivityType = getActivityTypeByOid(targetActivityOid, executionCtx.hbSession);
        wakeUpProcesses(targetEventModel, targetActivityType, activityInstance, null, parameters, command);
      } else {
        throw new RTXException(new StringBuffer("An intermediate throwing event can reference only start-message or catch-message, verifies the activity '").append(activityModel).append("'").toString());
      }
    } else {
      
      boolean started = false;

      // Multi-instance and loop handling apply only to subprocess activities; every other linked
      // kind falls through to a single startProcess.
      if (activityModel.getType().equals("subprocess")) {
        Object processInstance = getProcessInstance(activityInstance);

        if (linkedProcessModel.isParallelMultiInstance() || 
            linkedProcessModel.isSerialMultiInstance()) {

          // Serial mode starts only index 0 here and handleSubprocessTermination starts the rest
          // one at a time; parallel mode starts all at once, so a count of 3 starts indexes 0, 1
          // and 2 now.
          int instanceCount = linkedProcessHandler.getInstanceCount(processInstance, linkedProcessModel);
          if (instanceCount > 0) {
            if (linkedProcessModel.isSerialMultiInstance()) {
              parameters.setSubprocessIndex(0);
              startProcess(targetActivityOid, activityInstance, parameters, command);
            } else {
              for (int i=0; i<instanceCount; i++) {
                parameters.setSubprocessIndex(i);
                startProcess(targetActivityOid, activityInstance, parameters, command);
              }
            }
          } else {
            // A count of zero starts no child; the subprocess activity is passed straight through
            // normalFlow.
            String subprocessOid = BeanHelper.asString(getActivityInstanceOid(activityInstance));
            normalFlow(subprocessOid, command);
          }
          started = true;

        } else if (linkedProcessModel.isLoopMultiInstance()) {
          // The loop count starts at 1; with evaluation before the first run, a false result skips
          // the subprocess entirely, while evaluation after always runs the first iteration
          // through startProcess below.
          parameters.setLoopCount(1);
          if (linkedProcessModel.evaluateBefore()) {
            if (!linkedProcessHandler.executeLoop(linkedProcessModel, parameters, activityInstance)) {
              String subprocessOid = BeanHelper.asString(getActivityInstanceOid(activityInstance));
              normalFlow(subprocessOid, command);
              started = true;
            }
          }
        }
      }
      
      if (!started) {
        startProcess(targetActivityOid, activityInstance, parameters, command);
      }
    }
    
    // A throwing message continues its own flow right after sending, while a subprocess waits
    // until handleSubprocessTermination resumes it.
    if (activityModel.getType().equals("throwmessage")) {
      normalFlow(getActivityInstanceOid(activityInstance), command);
    }
  }

  
  /**
   * Verify that exists a message sent from the corresponding throw event.
   * 
   */
  private boolean messageSent(Object catchEventType, Object catchEventInstance) throws RTXException {

    
    // A message delivered earlier in the same execution is flagged in the local context under a
    // key built from the catch event's UUID, which makes the check succeed without a query.
    String eventUUID = (String)getAttributeValue(catchEventType, "activityTypeUUID");
    if (Boolean.TRUE.equals(executionCtx.localCtx.get(new StringBuffer("com.cyderex.bpm.MESSAGE_TO_").append(eventUUID).toString()))) {
      return true;
    }

    // Collects the throw-message and end-message types connected to this catch event by message
    // flows; other incoming flows are ignored.
    Set temp = new HashSet();
    Collection seqFlows = 
        getConnectedObjects(catchEventType, "nextActivityType2PreviousSequenceFlows");
    for (Iterator i = seqFlows.iterator(); i.hasNext();) {
      Object seqFlow = i.next();
      if ("messageflow".equals(getAttributeValue(seqFlow, "sequenceFlowCondition"))) {
        Object previousType = getConnectedObject(seqFlow, "nextSequenceFlow2PreviousActivityType"); 
        Object type = getAttributeValue(previousType, "activityTypeType");
        if ("throwmessage".equals(type) || 
            "endmessage".equals(type)) {
          temp.add(previousType);
        }
      }
    }
    
    // The catch instance counts as having received a message if any of its previous instances is
    // of one of those types; with none, or no match, the result is false.
    Collection previousInstances = 
        getConnectedObjects(catchEventInstance, "nextActivityInstance2PreviousActivityInstances");
    for (Iterator j = previousInstances.iterator(); j.hasNext();) {
      Object previousInstance = j.next();
      Object previousType = getActivityType(previousInstance);
      if (temp.contains(previousType)) {
        return true;
      }
    }
    return false;
  }
  
  
  /**
   * Locates the next activity instances connected to the current one.
   * 
   */
  private List locateNextActivityInstances(
      Object previousActivityInstance,
      BoundaryEvent eventModel,
      List nextActivityTypes, 
      Object processInstance) throws RTXException {

    // The source model is the boundary event's owning activity when an event is given, the
    // previous instance's activity otherwise, and null for a process start.
    Activity sourceActivityModel = null;
    if (eventModel != null) {
      sourceActivityModel = eventModel.getActivity();
    } else if (previousActivityInstance != null) {
      sourceActivityModel = bpManager.getActivityTypeModel(getActivityType(previousActivityInstance));
    }

    ProcessObjectsFactory processObjectsFactory = executionCtx.getProcessObjectsFactory();
    List nextActivityInstances = new ArrayList();
    for (Iterator i = nextActivityTypes.iterator(); i.hasNext();) {
      Object nextActivityType = i.next();

      Activity nextActivityModel = bpManager.getActivityTypeModel(nextActivityType);
      // Join gateways reuse an existing instance for the same join when one is found, so all
      // incoming branches meet on a single instance; a new one is created only if none exists.
      if (nextActivityModel.isJoinGateway()) {
        // look for the join gateway instance of the same type
        Object joinInstance = executionCtx.getGatewayEvaluator().getJoinGatewayInstance(
          previousActivityInstance, nextActivityModel);
        if (joinInstance == null) {
          // create instance if not found
          joinInstance = processObjectsFactory.createActivityInstance(
            nextActivityType, processInstance);
        }
        nextActivityInstances.add(joinInstance);
      } else {
        Object nextInstance = processObjectsFactory.createActivityInstance(
            nextActivityType, processInstance);
        // User activities start in the ready status; other new instances keep whatever status the
        // factory gives them.
        if (nextActivityModel.isUserExecution()) {
          executionCtx.getStatusHandler().setActivityInstanceStatus(nextInstance, "ready");
        }
        nextActivityInstances.add(nextInstance);
        
        // detect the start event for sub process
        if ("subprocess".equals(nextActivityModel.getType())) {
          String sourceId = sourceActivityModel.getId();
          String enventId = eventModel != null ? eventModel.getId() : null;
          FlowConnector flowConnector = sourceActivityModel.getProcess().getFlowConnector(
            sourceId, enventId, nextActivityModel.getId());
          setAttributeValue(nextInstance, "activityInstanceEventId", flowConnector.getStartEvent().getId());
        }
      }
    }
    return nextActivityInstances;
  }
  
  
  /**
   * Handles the termination of a process.
   * 
   */
  private void handleEndEvent(Object endEventInstance, Activity endEventModel, ProcessCommand command) throws RTXException {

    // The process that owns the end event; when it is a subprocess, its parent is resolved further
    // below.
    Object subprocessInstance = getProcessInstance(endEventInstance);
    
    // complete the end event
    ActivityHandler activityHandler = executionCtx.getActivityHandler();
    // The end event is completed first so it is no longer alive when the remaining instances are
    // scanned.
    activityHandler.completeActivityInstance(endEventInstance);
    // allCompleted stays true unless a plain end event finds another alive instance, in which case
    // the process stays active.
    boolean allCompleted = true;
    boolean terminateEvent = "endterminate".equals(endEventModel.getType());
    boolean errorEvent = "enderror".equals(endEventModel.getType());
    boolean cancelEvent = "endcancel".equals(endEventModel.getType());
    Set subprocessActivities = new HashSet();
    Set activityInstances = new HashSet(
        getConnectedObjects(subprocessInstance, "processInstance2ActivityInstances"));
    StatusHandler statusHandler = executionCtx.getStatusHandler();
    for (Iterator j = activityInstances.iterator(); j.hasNext();) {
      Object activityInstance = j.next();
      if (!statusHandler.isActivityInstanceAlive(activityInstance)) {
        continue; 
      }
      // A plain end event stops at the first alive instance; terminate, cancel and error end
      // events instead complete, cancel or abort every alive instance and collect alive subprocess
      // activities for cascading.
      if (!terminateEvent && !errorEvent && !cancelEvent) {
        allCompleted = false;
        break;
      } else {
        if (terminateEvent) {
          activityHandler.completeActivityInstance(activityInstance);
        } else if (cancelEvent) {
          activityHandler.cancelActivityInstance(activityInstance);
        } else if (errorEvent) {
          activityHandler.abortActivityInstance(activityInstance);
        }
        if ("subprocess".equals(
            getType(getActivityType(activityInstance)))) {
          subprocessActivities.add(activityInstance);
        }
      }
    }
    // Linked processes of the collected subprocess activities get the same treatment as their
    // activities: completed, cancelled or aborted.
    if (terminateEvent) {
      executionCtx.getLinkedProcessHandler().completeLinkedProcesses(subprocessActivities);
    } else if (cancelEvent) {
      executionCtx.getLinkedProcessHandler().cancelLinkedProcesses(subprocessActivities);
    } else if (errorEvent) {
      executionCtx.getLinkedProcessHandler().abortLinkedProcesses(subprocessActivities);
    }
    
    // Error ends set aborted and cancel ends set cancelled even without a full sweep; terminate
    // and plain ends set completed only when allCompleted holds.
    if (errorEvent) {
      statusHandler.setProcessInstanceStatus(subprocessInstance, "aborted");
    } else if (cancelEvent) {
      statusHandler.setProcessInstanceStatus(subprocessInstance, "cancelled");
    } else if (allCompleted) {
      statusHandler.setProcessInstanceStatus(subprocessInstance, "completed");
    }
    // Message and signal end events send their message or signal even when other branches are
    // still running.
    if ("endmessage".equals(endEventModel.getType())) {
      linkedProcessFlow(endEventInstance, command);  
    } else if ("endsignal".equals(endEventModel.getType())) {
      command.addProcessSignal(ProcessSignal.createNew(endEventModel, endEventInstance, executionCtx.getParametersHandler()));
    }
    
    // While other branches remain alive, the parent subprocess is not notified.
    if (!allCompleted) {
      return;
    }
    
    // A top-level process has no parent subprocess activity, so its ending stops here.
    Object subprocActInst = executionCtx.getLinkedProcessHandler().getParentSubprocessActivityInstance(subprocessInstance);
    if (subprocActInst == null) {
      return;
    }

    Object subprocActType = getActivityType(subprocActInst);
    Activity subprocActModel = bpManager.getActivityTypeModel(subprocActType);

    // A cancel end on a subprocess follows the parent's cancel boundary event if it defines one;
    // otherwise it only cancels the parent activity if still alive, and the parent flow does not
    // continue.
    if (cancelEvent) {
      BoundaryEvent cancelEventModel = subprocActModel.getBoundaryCancelEvent();
      if (cancelEventModel != null) {
        boundaryEventFlow(getActivityInstanceOid(subprocActInst), cancelEventModel.getId(), null, command);
      } else if (statusHandler.isActivityInstanceAlive(subprocActInst)) {
        activityHandler.cancelActivityInstance(subprocActInst);
      }
      return;
    } else if (errorEvent) {
      BoundaryEvent errorEventModel = subprocActModel.getBoundaryErrorEvent();
      if (errorEventModel != null) {
        boundaryEventFlow(getActivityInstanceOid(subprocActInst), errorEventModel.getId(), null, command);
      } else if (statusHandler.isActivityInstanceAlive(subprocActInst)) {
        activityHandler.abortActivityInstance(subprocActInst);
      }
      return;
    }
    

    // Terminate and plain ends hand an alive parent subprocess activity over to the completion
    // logic for multi-instance and loop subprocesses.
    if (statusHandler.isActivityInstanceAlive(subprocActInst)) {
      handleSubprocessTermination(subprocActInst, subprocessInstance, command);
    }
  }


  /** 
   * Handles the completion of parallel and multi instance subprocess.
   */
  private void handleSubprocessTermination(
      Object subprocActInst, Object subprocessInstance, 
      ProcessCommand command) throws RTXException {

    Object subprocActType = getActivityType(subprocActInst);
    Activity subprocActModel = bpManager.getActivityTypeModel(subprocActType);
    
    Object parentProcessInstance = getProcessInstance(subprocActInst);
    LinkedProcess linkedProcessModel = subprocActModel.getLinkedProcessModel();
    StatusHandler statusHandler = executionCtx.getStatusHandler();
    LinkedProcessHandler linkedProcessHandler = executionCtx.getLinkedProcessHandler();

    // The parent process instance is updated from the finished child before any multi-instance
    // counting or output mapping.
    linkedProcessHandler.updateParentProcessInstance(subprocActInst, subprocessInstance);

    boolean isParallelOrSerial = 
      linkedProcessModel.isParallelMultiInstance() || linkedProcessModel.isSerialMultiInstance();
    
    int instanceCount = -1;
    // For multi-instance subprocesses, the parent continues only when every linked child is
    // completed or cancelled; a child still running or aborted makes this return and wait.
    if (isParallelOrSerial && subprocActModel.getType().equals("subprocess")) {
      instanceCount = linkedProcessHandler.getInstanceCount(parentProcessInstance, linkedProcessModel);
      if (instanceCount > 0) {
        List linkedProcessInstances = linkedProcessHandler.getLinkedProcessInstances(subprocActInst);
        boolean allTerminated = true;
        
        for (Iterator i=linkedProcessInstances.iterator(); i.hasNext();) {
          Object linkedProcessInstance = i.next();
          if (!(statusHandler.isProcessInstanceCancelled(linkedProcessInstance) || statusHandler.isProcessInstanceCompleted(linkedProcessInstance))) {
            allTerminated = false;
            break;
          }
        }
        if (allTerminated) {
          // Fewer children than the instance count means more remain: serial mode starts the next
          // with index equal to the children so far (count 3, two done gives index 2), and in
          // either mode the parent waits.
          if (linkedProcessInstances.size() < instanceCount) {

            // serial: start next subprocess
            if (linkedProcessModel.isSerialMultiInstance()) {
              String startEventId = BeanHelper.asString(
                  getAttributeValue(subprocActInst, "activityInstanceEventId"));
              Activity starteventModel = linkedProcessModel.getTargetEvent(startEventId);
              Object startEventOid = linkedProcessHandler.getTargetActivityOid(subprocActType, starteventModel);
              ProcessParameters parameters = linkedProcessHandler.getInputParameters(subprocActModel, subprocActInst);
              // The serial index equals the number of children already started, which gives
              // indexes 0, 1, 2 in order across successive terminations.
              parameters.setSubprocessIndex(linkedProcessInstances.size());
              startProcess(startEventOid, subprocActInst, parameters, command);
            }
            return;
          }
        } else {
          // not all linked processes terminated
          return;
        }
      }
    }

    // Each output coupling writes one parent parameter from a child parameter, or from a constant
    // source value when the coupling has no source parameter.
    ParametersHandler parametersHandler = executionCtx.getParametersHandler();
    for (Iterator i = subprocActModel.getOutputCoupling().iterator(); i.hasNext();) {
      Coupling coupling = (Coupling) i.next();
      Parameter sourceParam = coupling.source;
      Parameter targetParam = coupling.target;
      Object value = null;
      // For multi-instance subprocesses the value is an array placed by each child's subprocess
      // index, so children with indexes 2, 0 and 1 still fill slots 0 to 2 in index order.
      if (sourceParam != null && isParallelOrSerial && instanceCount > 0) {
        List linkedProcessInstances = linkedProcessHandler.getLinkedProcessInstances(subprocActInst);
        value = new Object[linkedProcessInstances.size()];
        for (int j=0; j<linkedProcessInstances.size(); j++) {
          Object linkedProcessInstance = linkedProcessInstances.get(j);  
          int index = ((Number) getAttributeValue(linkedProcessInstance, "processInstanceSubProcessIndex")).intValue();
          ((Object[])value)[index] = parametersHandler.getParameterValue(linkedProcessInstance, sourceParam);
        }
      } else if (sourceParam != null) {
        // Single-instance subprocesses copy the value straight from the child process that just
        // ended.
        value = parametersHandler.getParameterValue(subprocessInstance, sourceParam);
      } else {
        value = coupling.sourceValue;
      }
      
      if (log.isDebugEnabled()) {
        log.debug(
            new StringBuffer("Set process input parameter '")
                .append(targetParam.getName())
                .append("' = '").append(value).append("'").toString());
      }
      
      // The value is stored on the parent process and tied to the subprocess activity instance.
      parametersHandler.setParameterValue(parentProcessInstance, targetParam, value, subprocActInst);
    }
    
    // For loops the loop count becomes the children so far plus one; after the first child it is
    // 2. A true executeLoop starts another iteration and the parent keeps waiting.
    if (linkedProcessModel.isLoopMultiInstance()) {
      ProcessParameters parameters = parametersHandler.getProcessParameters(parentProcessInstance);
      List linkedProcessInstances = linkedProcessHandler.getLinkedProcessInstances(subprocActInst);
      parameters.setLoopCount(linkedProcessInstances.size()+1);
      if (linkedProcessHandler.executeLoop(linkedProcessModel, parameters, subprocActInst)) {
        String eventId = BeanHelper.asString(
            getAttributeValue(subprocActInst, "activityInstanceEventId"));
        Activity starteventModel = linkedProcessModel.getTargetEvent(eventId);
        Object startEventOid = linkedProcessHandler.getTargetActivityOid(subprocActType, starteventModel);
        startProcess(startEventOid, subprocActInst, parameters, command);
        return;
      }
    }
    
    // With all children done and no further loop iteration, the parent flow moves past the
    // subprocess activity.
    normalFlow(getActivityInstanceOid(subprocActInst), command);
  }
  
  
  /**
   * Connects a subprocess instance with its parent.
   * 
   */
  private void connectProcessInstances(Object parentProcessInstance, Object subprocessInstance) throws RTXException {
    // The parent link is made only when the metadata declares that role for process instances;
    // otherwise no link is stored.
    if (ms.getOutgoingRoleIds("ProcessInstance").contains("subprocessInstance2ParentProcessInstance")) {
      connect(subprocessInstance, parentProcessInstance, "subprocessInstance2ParentProcessInstance", true);
      // The subprocess instance is updated and flushed so the new parent relation is stored right
      // away.
      executionCtx.hbSession.update(subprocessInstance);
      executionCtx.hbSession.flush();
    }
  }


  /**
   * Connects a next activity instance to the current one.
   * It also updates notes attached to the next instance.
   * 
   */
  private void connectActivityInstances(
      Object previousActivityInstance, 
      Object nextActivityInstance,
      ProcessCommand command) throws RTXException {
    
    // Links the previous instance to the next and flushes both before notes and notifications are
    // worked out for the next instance.
    connect(previousActivityInstance, nextActivityInstance, "previousActivityInstance2NextActivityInstances", true);
    executionCtx.hbSession.update(previousActivityInstance);
    executionCtx.hbSession.update(nextActivityInstance);
    executionCtx.hbSession.flush();

    // verify notes
    executionCtx.getNoteHandler().updateNotes(nextActivityInstance);
    
    // verify notifications
    Set notifications = executionCtx.getNotifier().getNotificationOperations(nextActivityInstance);
    // Notification operations for the next instance are queued on the command rather than sent
    // here.
    for (Iterator i = notifications.iterator(); i.hasNext();) {
      NotificationOperation notificationCommand = (NotificationOperation) i.next();
      command.addNotificationOperation(notificationCommand);
    }
  }

}
