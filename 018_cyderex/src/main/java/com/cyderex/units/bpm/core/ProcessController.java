/*
 * Runs business-process work for callers: starting and moving process instances, delivering
 * messages and signals, assigning and rolling back activities, and deleting processes or
 * instances. Transition requests are mapped by createProcessCommand to one of the private
 * ProcessCommand subclasses, and their execute calls are chained until a command can no longer
 * run. The last command's user activities, process instance OIDs and raised signals then feed a
 * SignalBroadcaster and the returned ProcessBean. For interactive sessions the bean also carries
 * the user's home page and, when exactly one fitting ready activity is found, the activity to
 * forward to, which is activated on the way. Each database unit of work opens a TXSession from the
 * local context, rolls back on failure and commits in finally, and only a session that owns the
 * transaction actually commits or rolls back.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.core.handlers.ActivityHandler;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.ProcessHandler;
import com.cyderex.units.bpm.core.handlers.StatusHandler;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.Signal;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Instances come only from the createNew factories because the constructor is private. All fields
 * are final and resolved at construction, so request data reaches the controller only through the
 * transition, message or signal arguments and the localContext and sessionContext maps.
 */
public final class ProcessController implements IProcessController {
  private static final Log log = LogFactory.getLog(ProcessController.class);
  
  /**
   * Service handed to every ExecutionContext; its manager also receives the signals broadcast
   * after a command chain.
   */
  private final RTXService service;
  
  /**
   * Manager of the service, used here for the model service that types user OIDs and lists site
   * views and home pages.
   */
  private final RTXManager rtx;
  
  /**
   * Business-process manager registered under "_bpm". It supplies the Hibernate service for each
   * TXSession, the process and activity models, query builders, the user notifier, and the
   * emulator and parallel-branch settings.
   */
  private final BPManager bpManager;
  
  /**
   * Helper built over the same service for reading attributes, connected objects, users and
   * activity instances.
   */
  private final BPHelper bpHelper;

  /**
   * The manager and BP manager are resolved eagerly, so a "_bpm" service of the wrong type fails
   * here with a ClassCastException rather than on first use.
   */
  private ProcessController(RTXService service) throws RTXException {
    this.service = service;
    this.rtx = service.getManager();
    this.bpManager = (BPManager) rtx.getService("_bpm");
    this.bpHelper = new BPHelper(service);
  }
  
  public static IProcessController createNew(RTXService service) throws RTXException {
    return new ProcessController(service);
  }
  
  /**
   * Looks up the "_bpm" service on the manager and uses it as the service itself; the constructor
   * then reads that service's manager and the "_bpm" service from it again.
   */
  public static IProcessController createNew(RTXManager rtx) throws RTXException {
    return new ProcessController(rtx.getService("_bpm"));
  }
  
  /**
   * Central entry for transition requests; startProcess, abortProcessInstance,
   * cancelProcessInstance and rollbackActivityInstance all route through it. A null transition is
   * rejected before the try block, so it surfaces as InvalidParameterException and is not wrapped
   * in RTXException.
   */
  public ProcessBean handleProcessTransition(final ProcessTransition transition,
      final Map localContext, final Map sessionContext) throws RTXException, RTXPermissionException {
    
    if (transition == null) {
      throw new InvalidParameterException("Invalid null transition parameter");
    }
    
    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer("Executing process transition:'").append(transition).append("'").toString());
    }
    
    try {
      // An unknown transition type makes createProcessCommand throw, and the generic handler below
      // wraps that exception once more with the transition in the message.
      ProcessCommand command = createProcessCommand(transition, localContext, sessionContext);
      // Linked sets keep first-seen order and drop duplicates, so a user activity or process
      // instance reported twice appears only once in the result.
      Set userActivities = new LinkedHashSet();
      Set processInstanceOids = new LinkedHashSet();
      
      if (command != null) {
        // Each execute call returns the next command to run. After the last command has run, the
        // command kept here is the one whose collected results build the response.
        while (command != null && command.canExecute()) {
          command = command.execute(localContext, sessionContext, this);
        }
        
        // Only the final command's user activities and process instance OIDs are copied, so the
        // command chain must carry them forward for them to reach the result.
        userActivities.addAll(command.getUserActivities());
        processInstanceOids.addAll(command.getProcessInstanceOids());
        // Signals raised during the run are broadcast only after the whole chain has finished,
        // through the manager of this controller's service.
        if (!command.getProcessSignals().isEmpty()) {
          new SignalBroadcaster(command.getProcessSignals(), service.getManager()).run();
        }
      }

      ProcessBean processBean = null;
      // Service sessions and emulated runs get only the raw sets: no home page lookup, no
      // forwarding decision and no activation of a next user activity.
      if (bpHelper.isServiceSession(sessionContext) || bpManager.getEmulator() != null) {
        processBean = new ProcessBean(processInstanceOids, userActivities);
      } else {
        processBean = computeProcessBean(userActivities, processInstanceOids, transition.getType(), localContext, sessionContext);
      }
      
      if (log.isDebugEnabled()) {
        log.debug(new StringBuffer("Result process bean: ").append(processBean).toString());
      }
      return processBean;
    } catch (BPPermissionException e) {
      log.error(new StringBuffer("Unable to perform process transition '")
          .append(transition).append("'").toString(), e);
      if ("WRONG_CREDENTIALS".equals(e.getErrorType())) {
        String moduleId = e.getActivityModel().getActivityModuleId();
        throw new RTXPermissionException(e.getMessage(), moduleId, moduleId);
      } else {
        throw e;
      }
    } catch (Exception e) {
      log.error(new StringBuffer("Unable to perform process transition '")
          .append(transition).append("'").toString(), e);
      throw new RTXException(new StringBuffer("Unable to perform process transition '")
          .append(transition).append("'").toString(), e);
    }
  }

  public ProcessBean startProcess(final Activity startEvent, final Map parameters,  
      final Map localContext, final Map sessionContext) throws RTXException, RTXPermissionException {
    
    if (startEvent == null) {
      throw new InvalidParameterException("Invalid null startEvent parameter");
    }

    // Only models of type "startevent" are accepted; the work then runs as a "startProcess"
    // transition built from the model and parameters.
    if (!"startevent".equals(startEvent.getType())) {
      throw new InvalidParameterException(new StringBuffer("Invalid start event type: ").append(startEvent).toString());
    }
    
    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer("Start new process instance: ").append(startEvent).toString());
      log.debug(new StringBuffer("Process parameters: ").append(parameters).toString());
    }

    ProcessTransition transition = ProcessTransition.createStartProcessTransition(startEvent, parameters);
    return handleProcessTransition(transition, localContext, sessionContext);
  }
  
  /**
   * Delivers a message to its recipient event. It returns the touched process instance OIDs with
   * null user activities, so no forwarding or home page is computed. With no try block here,
   * failures come out of the command unwrapped.
   */
  public ProcessBean handleProcessMessage(ProcessMessage processMessage,
      Map localContext, Map sessionContext) throws RTXException {
    
    if (processMessage == null) {
      throw new InvalidParameterException("Invalid null processMessage parameter");
    }

    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer("Handle process message: ").append(processMessage).toString());
    }
    
    // Inform the engine there is a message pending for the recipient event
    localContext.put(new StringBuffer("com.cyderex.bpm.MESSAGE_TO_")
        .append(processMessage.getRecipientEvent().getUUID()).toString(), Boolean.TRUE);

    // The MESSAGE_TO_ flag set just above is keyed by the recipient event UUID and stays in the
    // localContext shared with the command and its handlers; this method never removes it.
    ProcessCommand command = new MessageFlowCommand(processMessage, localContext, sessionContext, bpManager);
    while (command != null && command.canExecute()) {
      command = command.execute(localContext, sessionContext, this);
    }

    // As with transitions, signals raised while the message was handled are broadcast once the
    // chain ends.
    if (!command.getProcessSignals().isEmpty()) {
      new SignalBroadcaster(command.getProcessSignals(), service.getManager()).run();
    }

    ProcessBean processBean = new ProcessBean(command.getProcessInstanceOids(), null);
    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer("Result process bean: ").append(processBean).toString());
    }
    return processBean;
  }
  
  /**
   * Returns null, without opening any transaction session, when the model has no signal with this
   * UUID or no activity listens for it, so callers must handle a null bean.
   */
  public ProcessBean handleProcessSignal(ProcessSignal processSignal,
      Map localContext, Map sessionContext) throws RTXException {
    
    if (processSignal == null) {
      throw new InvalidParameterException("Invalid null processSignal parameter");
    }

    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer("Handle process signal: ").append(processSignal).toString());
    }
    
    Signal signal = bpManager.getBPModel().getSignalByUUID(processSignal.getUUID());
    // The recipient check is made against the process model before any command runs;
    // SignalFlowCommand reads the same signal again inside its own transaction.
    if (signal != null && !signal.getRecipientActivities().isEmpty()) {
      ProcessCommand command = new SignalFlowCommand(processSignal, localContext, sessionContext, bpManager);
      while (command != null && command.canExecute()) {
        command = command.execute(localContext, sessionContext, this);
      }

      if (!command.getProcessSignals().isEmpty()) {
        new SignalBroadcaster(command.getProcessSignals(), service.getManager()).run();
      }

      ProcessBean processBean = new ProcessBean(command.getProcessInstanceOids(), null);
      if (log.isDebugEnabled()) {
        log.debug(new StringBuffer("Result process bean: ").append(processBean).toString());
      }
      return processBean;
    }
    
    return null;
  }

  public void abortProcessInstance(final String processInstanceOid, final String reason, final Exception exception,
      final Map localContext, final Map sessionContext) throws RTXException, RTXPermissionException {
    
    if (processInstanceOid == null) {
      throw new InvalidParameterException("Invalid null processInstanceOid parameter");
    }
    
    // Abort and cancel only build the matching transition; the ProcessBean computed by
    // handleProcessTransition is discarded.
    ProcessTransition transition = ProcessTransition.createAbortTransition(processInstanceOid, reason, exception);
    handleProcessTransition(transition, localContext, sessionContext);
  }

  public void cancelProcessInstance(final String processInstanceOid, final Map localContext,
      final Map sessionContext) throws RTXException, RTXPermissionException {
    
    if (processInstanceOid == null) {
      throw new InvalidParameterException("Invalid null processInstanceOid parameter");
    }

    ProcessTransition transition = ProcessTransition.createCancelTransition(processInstanceOid);
    handleProcessTransition(transition, localContext, sessionContext);
  }
  
  /**
   * Deletes whole processes together with their instances in one transaction session. For each
   * instance whose status is still alive, scheduled jobs are cancelled and the users to notify are
   * gathered from its activity instances while those objects still exist. The disposer then
   * deletes everything by OID, and the notifier is fed last.
   */
  public void deleteProcesses(String[] processOids, Map localContext, Map sessionContext)
    throws RTXException {

    TXSession txSession = null;

    try {
      txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
      Session session = txSession.session;
      ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
      Object process, processInstance, activityInstance;
      Activity activityModel;
      // A HashSet merges a user reached through several activity instances into a single
      // notification entry.
      Set usersToNotify = new HashSet();

      for (int i = 0; i < processOids.length; i++) {
        process = executionCtx.getHelper().getProcessByOid(processOids[i], session);
        for (Iterator iterator = executionCtx.getHelper().getConnectedObjects(process, "process2ProcessInstances").iterator(); iterator.hasNext();) {
          processInstance = iterator.next();
          // Instances that are no longer alive skip job cancellation and notification, but the
          // disposer below still removes them.
          if (StatusHandler.isAliveStatus(BeanHelper.asString(bpHelper.getAttributeValue(processInstance, "processInstanceStatus")))) {
            executionCtx.getScheduler().cancelProcessJobs(processInstance);
            for (Iterator activityIterator = bpHelper.getConnectedObjects(processInstance, "processInstance2ActivityInstances").iterator(); activityIterator.hasNext();) {
              activityInstance = activityIterator.next();
              activityModel = bpManager.getActivityTypeModel(bpHelper.getActivityType(activityInstance));
              usersToNotify.addAll(bpManager.getUserNotifier().getUsersToNotify(activityModel, activityInstance));
            }
          }
        } 
      }
      // The disposer receives the original OID array as a list, one call for all processes.
      executionCtx.getProcessObjectsDisposer().deleteProcessesByOids(Arrays.asList(processOids));
      bpManager.getUserNotifier().addUsersToNotify(usersToNotify);
    } catch (BPPermissionException e) {
      // Rollback runs first, and the finally block still calls commitTransactions. For an owning
      // session the rollback has already disposed and removed the transaction entries, so the
      // commit pass finds none left.
      rollbackTransactions(txSession, localContext);
      throw e;
    } catch (Throwable e) {
      rollbackTransactions(txSession, localContext);
      // Catching Throwable means errors as well as exceptions are rolled back and reported as
      // RTXException naming every OID in the array.
      throw new RTXException(new StringBuffer("Unable to delete the processes:").append(ArrayUtils.toString(processOids)).toString(), e);
    } finally {
      commitTransactions(txSession, localContext);
    }
  }
  
  /**
   * Deletes individual process instances in one transaction session. A live instance that hangs
   * below a subprocess activity may only be deleted in the same call as its parent instance.
   */
  public void deleteProcessInstances(String[] processInstanceOids, Map localContext, Map sessionContext)
      throws RTXException {

    TXSession txSession = null;

    try {
      txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
      Session session = txSession.session;
      ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
      Object processInstance, activityInstance;
      Activity activityModel;
      Set usersToNotify = new HashSet();
        
      for (int i = 0; i < processInstanceOids.length; i++) {
        processInstance = executionCtx.getHelper().getProcessInstanceByOid(processInstanceOids[i], session);
        if (StatusHandler.isAliveStatus(BeanHelper.asString(bpHelper.getAttributeValue(processInstance, "processInstanceStatus")))) {
          {
            // Example: deleting {"12"} where instance 12 belongs to a subprocess activity of
            // instance 7 throws, while {"12","7"} passes. The parent OID is compared in its string
            // form against the array, and the check only runs for alive instances.
            Object parentSubProcessActivityInstance = executionCtx.getLinkedProcessHandler().getParentSubprocessActivityInstance(processInstance);
            if (parentSubProcessActivityInstance != null) {
              Object parentProcessInstance = executionCtx.getHelper().getProcessInstance(parentSubProcessActivityInstance);
              Object parentProcessInstanceOid = executionCtx.getHelper().getProcessInstanceOid(parentProcessInstance);
              if (!ArrayUtils.contains(processInstanceOids, BeanHelper.asString(parentProcessInstanceOid))) {
                com.cyderex.units.bpm.model.Process processModel =  bpManager.getProcessModel(executionCtx.getHelper().getProcessByProcessInstance(processInstance));
                com.cyderex.units.bpm.model.Process parentProcessModel = bpManager.getProcessModel(executionCtx.getHelper().getProcessByProcessInstance(parentProcessInstance));
                // This RTXException is raised inside the try, so the Throwable handler below rolls
                // back and wraps it again, and nothing from the batch is deleted.
                throw new RTXException(new StringBuffer("The process instance '").append(processModel).append("[#")
                  .append(processInstanceOids[i]).append("]' cannot be deleted without deleting before the parent process level '").append(parentProcessModel)
                  .append("[#").append(parentProcessInstanceOid).append("]'").toString());
              }
            }
          }
        
          // Same per-instance cleanup as in deleteProcesses: cancel the instance's scheduled jobs,
          // then collect users to notify from each of its activity instances.
          executionCtx.getScheduler().cancelProcessJobs(processInstance);          
          for (Iterator iterator = bpHelper.getConnectedObjects(processInstance, "processInstance2ActivityInstances").iterator(); iterator.hasNext();) {
            activityInstance = iterator.next();
            activityModel = bpManager.getActivityTypeModel(bpHelper.getActivityType(activityInstance));
            usersToNotify.addAll(bpManager.getUserNotifier().getUsersToNotify(activityModel, activityInstance));
          }
        }
      }
      // Instances that are not alive reach this call too and are deleted without job cancellation
      // or notification.
      executionCtx.getProcessObjectsDisposer().deleteProcessInstancesByOids(Arrays.asList(processInstanceOids));
      bpManager.getUserNotifier().addUsersToNotify(usersToNotify);
    } catch (BPPermissionException e) {
      rollbackTransactions(txSession, localContext);
      throw e;
    } catch (Throwable e) {
      rollbackTransactions(txSession, localContext);
      throw new RTXException(new StringBuffer("Unable to delete the process instances: ").append(ArrayUtils.toString(processInstanceOids)).toString(), e);
    } finally {
      commitTransactions(txSession, localContext);
    }
  }
  
  /**
   * Rolls back a single activity instance through a "rollback" transition; the resulting bean is
   * dropped.
   */
  public void rollbackActivityInstance(final String activityInstanceOid, final Map localContext, final Map sessionContext)
      throws RTXException, RTXPermissionException {
    
    if (activityInstanceOid == null) {
      throw new InvalidParameterException("Invalid null activityInstanceOid parameter");
    }
    
    ProcessTransition transition = ProcessTransition.createRollbackActivityTransition(activityInstanceOid);
    handleProcessTransition(transition, localContext, sessionContext);
  }

    
  /**
   * Sets or clears the group and user assignment of a user-executed activity instance, all within
   * one transaction session.
   */
  public void assignActivity(String activityInstanceOid, String groupOid, String userOid, Map localContext, Map sessionContext)
    throws RTXException {
    
    TXSession txSession = null;
    // Declared outside the try so the failure message can name the activity once it has been
    // resolved; before that it is still null.
    Activity activity = null;
    
    try {
      txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
      Session session = txSession.session;
      ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);

      // A missing instance is an error, raised inside the try so it is rolled back and wrapped by
      // the Throwable handler.
      Object activityInstance = executionCtx.getHelper().getActivityInstanceByOid(activityInstanceOid, session);
      if (activityInstance == null) {
        throw new RTXException(new StringBuffer("Unable to locate the activity instance having OID: ")
          .append(activityInstanceOid).toString());
      }
      
      activity = bpManager.getActivityTypeModel(executionCtx.getHelper().getActivityType(activityInstance));
      
      // Only activities marked for user execution may be assigned; any other kind fails here.
      if (!activity.isUserExecution()) {
        throw new RTXException(new StringBuffer("The activity '")
          .append(BPHelper.getLogName(activity, activityInstanceOid)).append("' is not of type user and cannot be assigned").toString());
      }

      // Blank OIDs mean no group or no user, and they clear the respective link below.
      Object group = !StringUtils.isBlank(groupOid) ? executionCtx.getHelper().getGroupByOid(groupOid, session) : null;
      Object user = !StringUtils.isBlank(userOid) ? executionCtx.getHelper().getUserByOid(userOid, session) : null;
      // A user outside the chosen group is dropped rather than rejected. Example: with group 5 and
      // a user not in group 5, the group link is set and the user link is removed.
      if (user != null && group != null && !executionCtx.getHelper().getUserGroups(user).contains(group)) {
        user = null;
      }
      
      if (group == null) {
        executionCtx.getHelper().disconnect(activityInstance, "activityInstance2Group");
      } else {
        executionCtx.getHelper().connect(activityInstance, group, "activityInstance2Group");
      }

      if (user == null) {
        executionCtx.getHelper().disconnect(activityInstance, "activityInstance2User");
      } else {
        executionCtx.getHelper().connect(activityInstance, user, "activityInstance2User");
      }
      
      // The notifier is told about the change only after both links have been updated.
      bpManager.getUserNotifier().activityInstanceChanged(activity, activityInstance);      
    } catch (BPPermissionException e) {
      rollbackTransactions(txSession, localContext);
      throw e;
    } catch (Throwable e) {
      rollbackTransactions(txSession, localContext);
      throw new RTXException(new StringBuffer("Unable to assign activity:")
        .append(BPHelper.getLogName(activity, activityInstanceOid)).toString(), e);
    } finally {
      commitTransactions(txSession, localContext);
    }
  }
  
  /******************************************************
   * PROCESS COMMANDS CREATION
   ******************************************************/
  protected ProcessCommand createProcessCommand(ProcessTransition transition, 
      Map localContext, Map sessionContext) throws RTXException {
    // Maps the transition type string to its command; an unrecognised type throws RTXException.
    // "saveActivity" and "cancelActivity" share LeaveActivityCommand and differ only in its save
    // flag.
    ProcessCommand command = null;
    
    if (log.isDebugEnabled()) {
      log.debug(new StringBuffer("Creating process command for transition: ").append(transition).toString());
    }
    
    String type = transition.getType();
    if ("startProcess".equals(type)) {
      // A start event OID takes precedence; the model is used only when no OID was supplied.
      if (transition.getStartEventOid() != null) {
        command = new StartProcessCommand(transition.getStartEventOid(), transition.getParameters(), 
            localContext, sessionContext, bpManager); 
      } else {
        command = new StartProcessCommand(transition.getStartEventModel(), transition.getParameters(), 
            localContext, sessionContext, bpManager); 
      }
    } else if ("normalFlow".equals(type)) {
      command = new NormalFlowCommand(transition.getActivityInstanceOid(), transition.getActivityTypeOids(), 
          localContext, sessionContext, bpManager);
    } else if ("boundaryEventFlow".equals(type)) {
      command = new BoundaryEventFlowCommand(transition.getActivityInstanceOid(), transition.getEventId(),
          transition.getParameters(), localContext, sessionContext, bpManager);
    } else if ("resumeActivity".equals(type)) {
      command = new StartOrResumeActivityCommand(transition.getActivityInstanceOid(), transition.getParameters(),
          localContext, sessionContext, bpManager);
    } else if ("saveActivity".equals(type)) {
      command = new LeaveActivityCommand(transition.getActivityInstanceOid(), true, localContext, sessionContext, bpManager);
    } else if ("cancelActivity".equals(type)) {
      command = new LeaveActivityCommand(transition.getActivityInstanceOid(), false, localContext, sessionContext, bpManager);
    } else if ("error".equals(type)) {
      command = new ErrorCommand(transition.getActivityInstanceOid(), transition.getErrorMessage(),
          transition.getException(), localContext, sessionContext, bpManager);
    } else if ("abort".equals(type)) {
      command = new AbortProcessCommand(transition.getProcessInstanceOid(), transition.getErrorMessage(), 
          transition.getException(), localContext, sessionContext, bpManager);
    } else if ("cancel".equals(type)) {
      command = new CancelProcessCommand(transition.getProcessInstanceOid(), localContext, sessionContext, bpManager);
    } else if ("rollback".equals(type)) {
      command = new RollbackActivityCommand(transition.getActivityInstanceOid(), localContext, sessionContext, bpManager);
    } else {
      throw new RTXException(new StringBuffer("Unsupported process transition '")
        .append(transition).append("'").toString());
    }

    return command;
  }
  
  /**
   * Starts a process from either a start activity type OID or a start activity model; each
   * constructor fills only one of the two. getLockName returns null, so no lock name is supplied
   * for a start.
   */
  private class StartProcessCommand extends ProcessCommand {
    private Activity startActivityModel;
    private Object startActivityTypeOid;
    private ProcessParameters parameters;
    private Map localContext;
    private Map sessionContext;
    
    public StartProcessCommand(Activity startActivityModel, ProcessParameters parameters, Map localContext, 
        Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.startActivityModel = startActivityModel;
      this.parameters = parameters;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public StartProcessCommand(Object startActivityTypeOid, ProcessParameters parameters, Map localContext, 
        Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.startActivityTypeOid = startActivityTypeOid;
      this.parameters = parameters;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return null;
    }

    public void computeOperations() throws RTXException {
      // Having neither source fails before any transaction session is opened.
      if (startActivityTypeOid == null && startActivityModel == null) {
        throw new RTXException("Unable to start process, missing start activity type oid or model");
      }
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
        ProcessHandler helper = executionCtx.getProcessHandler();

        // When only the model was given, its persisted activity type is looked up in this session
        // and its OID cached in the field, so the failure message below can report it as well.
        if (startActivityTypeOid == null) {
          Object activityType = bpManager.getActivityType(startActivityModel, session);
          startActivityTypeOid = bpHelper.getActivityTypeOid(activityType);
        }
        
        // This command is handed to the handler together with the parameters; it is the same
        // object whose user activities, process instance OIDs and signals the caller reads after
        // the loop.
        helper.startProcess(startActivityTypeOid, null, parameters, this);
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to start process (startEventOid:")
          .append(startActivityTypeOid).append(")").toString(), e);
      } finally {
        // Commit in finally runs both after a successful start and after a rollback; for a
        // non-owning session it only restores the enclosing database transaction in the local
        // context.
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /**
   * Completes an activity instance through the process handler's normal flow, passing the
   * transition's activity type OIDs on unchanged.
   */
  private class NormalFlowCommand extends ProcessCommand {
    private Object activityInstanceOid;
    private Object[] activityTypeOids;
    private Map localContext;
    private Map sessionContext;
    
    public NormalFlowCommand(Object activityInstanceOid, Object[] activityTypeOids, Map localContext, 
        Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.activityInstanceOid = activityInstanceOid;
      this.activityTypeOids = activityTypeOids;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    /**
     * The lock name is derived from the activity instance OID by the inherited getProcessLockName,
     * using the same local context.
     */
    public String getLockName() throws RTXException {
      return getProcessLockName(activityInstanceOid, localContext);
    }

    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
        ProcessHandler helper = executionCtx.getProcessHandler();

        // The handler runs inside the transaction opened just above, and this command is passed to
        // it like the other commands.
        helper.normalFlow(activityInstanceOid, activityTypeOids, this);
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to complete the activity instance (activityInstanceOid=")
          .append(activityInstanceOid).append(")").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /**
   * Leaves an activity instance through the boundary event with the given id, with optional
   * parameters, under the same process lock as normal flow.
   */
  private class BoundaryEventFlowCommand extends ProcessCommand {
    private Object activityInstanceOid;
    private String eventId;
    private ProcessParameters parameters;
    private Map localContext;
    private Map sessionContext;
    
    public BoundaryEventFlowCommand(Object activityInstanceOid, String eventId, ProcessParameters parameters, 
        Map localContext, Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.activityInstanceOid = activityInstanceOid;
      this.eventId = eventId;
      this.parameters = parameters;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return getProcessLockName(activityInstanceOid, localContext);
    }

    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
        ProcessHandler helper = executionCtx.getProcessHandler();

        helper.boundaryEventFlow(activityInstanceOid, eventId, parameters, this);
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext); 
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to complete the activity instance (activityInstanceOid=")
          .append(activityInstanceOid).append(") catching the event '").append(eventId).append("'").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }   
    }
  }
  
  /**
   * Starts or resumes an existing activity instance with the given parameters, under the process
   * lock derived from that instance.
   */
  private class StartOrResumeActivityCommand extends ProcessCommand {
    private Object activityInstanceOid;
    private ProcessParameters parameters;
    private Map localContext;
    private Map sessionContext;
    
    public StartOrResumeActivityCommand(Object activityInstanceOid, ProcessParameters parameters, 
        Map localContext, Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.activityInstanceOid = activityInstanceOid;
      this.parameters = parameters;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return getProcessLockName(activityInstanceOid, localContext);
    }

    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
        ProcessHandler helper = executionCtx.getProcessHandler();

        helper.startOrResumeActivity(activityInstanceOid, parameters, this);
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to resume activity instance (activityInstanceOid=")
          .append(activityInstanceOid).append(")").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /**
   * Releases an activity instance. save is true for "saveActivity" and false for "cancelActivity",
   * and computeProcessBean sends the user to the home page in both cases.
   */
  private class LeaveActivityCommand extends ProcessCommand {
    private Object activityInstanceOid;
    private boolean save;
    private Map localContext;
    private Map sessionContext;
    
    public LeaveActivityCommand(Object activityInstanceOid, boolean save, Map localContext, 
        Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.activityInstanceOid = activityInstanceOid;
      this.save = save;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return getProcessLockName(activityInstanceOid, localContext);
    }

    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        ExecutionContext exeCtx = new ExecutionContext(localContext, sessionContext, txSession.session, service);
        ActivityHandler activityHandler = exeCtx.getActivityHandler();
        // The instance is loaded by the activity handler in this transaction's session before it
        // is left.
        Object activityInstance = activityHandler.getActivityInstanceByOid(activityInstanceOid, txSession.session);
        activityHandler.leaveActivityInstance(activityInstance, save);
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to release the activity instance (activityInstanceOid=")
          .append(activityInstanceOid).append(")").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /**
   * Handles an error reported for an activity instance, locked on the process that owns it.
   */
  private class ErrorCommand extends ProcessCommand {
    private Object activityInstanceOid;
    private String errorMessage;
    private Throwable exception; 
    private Map localContext;
    private Map sessionContext;

    public ErrorCommand(Object activityInstanceOid, String errorMessage, Throwable exception,
        Map localContext, Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.activityInstanceOid = activityInstanceOid;
      this.errorMessage = errorMessage;
      this.exception = exception;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return getProcessLockName(activityInstanceOid, localContext);
    }
    
    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
        ActivityHandler activityHandler = executionCtx.getActivityHandler();
        Object activityInstance = activityHandler.getActivityInstanceByOid(activityInstanceOid, session);
        Object activityType = activityHandler.getActivityType(activityInstance);
        Activity activityModel = bpManager.getActivityTypeModel(activityType);
        
        // If the activity's model declares a boundary error event, the error follows that event's
        // boundary flow by its id with no parameters. Otherwise the activity instance itself is
        // aborted with the message and exception.
        BoundaryEvent errorEventModel = activityModel.getBoundaryErrorEvent();
        if (errorEventModel != null) {
          ProcessHandler helper = executionCtx.getProcessHandler();
          helper.boundaryEventFlow(activityInstanceOid, errorEventModel.getId(), null, this);
        } else {
          activityHandler.abortActivityInstance(activityInstance, errorMessage, exception);
        }
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to abort the activity instance (activityInstanceOid=")
          .append(activityInstanceOid).append(")").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /**
   * Aborts a whole process instance. Its lock name, "PROCESS_" plus the OID, has the same form as
   * the per-instance locks added by SignalFlowCommand, so both serialise on the same name.
   */
  private class AbortProcessCommand extends ProcessCommand {
    private Object processInstanceOid;
    private String errorMessage;
    private Throwable exception; 
    private Map localContext;
    private Map sessionContext;

    public AbortProcessCommand(Object processInstanceOid, String errorMessage, Throwable exception,
        Map localContext, Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.processInstanceOid = processInstanceOid;
      this.errorMessage = errorMessage;
      this.exception = exception;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return new StringBuffer("PROCESS_").append(processInstanceOid).toString();
    }
    
    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
        ProcessHandler helper = executionCtx.getProcessHandler();
        helper.abortProcessInstance(processInstanceOid, errorMessage, exception);
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to abort the process instance (processInstanceOid=")
          .append(processInstanceOid).append(")").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /**
   * Cancels a process instance under the same "PROCESS_" lock naming as an abort.
   */
  private class CancelProcessCommand extends ProcessCommand {
    private Object processInstanceOid;
    private Map localContext;
    private Map sessionContext;

    public CancelProcessCommand(Object processInstanceOid, Map localContext, Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.processInstanceOid = processInstanceOid;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return new StringBuffer("PROCESS_").append(processInstanceOid).toString();
    }
    
    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
        ProcessHandler helper = executionCtx.getProcessHandler();
        // Unlike an abort, the cancel passes this command to the handler along with the instance
        // OID.
        helper.cancelProcessInstance(processInstanceOid, this);
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to cancel the process instance (processInstanceOid=")
          .append(processInstanceOid).append(")").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /**
   * Delivers a message under a lock named after the recipient event UUID, so two messages to the
   * same event use the same lock name.
   */
  private class MessageFlowCommand extends ProcessCommand {
    private ProcessMessage processMessage;
    private Map localContext;
    private Map sessionContext;
    
    public MessageFlowCommand(ProcessMessage processMessage, Map localContext, Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.processMessage = processMessage;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return new StringBuffer("MESSAGE_").append(processMessage.getRecipientEvent().getUUID()).toString();
    }

    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
        ProcessHandler helper = executionCtx.getProcessHandler();

        Activity recipientActivity = processMessage.getRecipientEvent();
        // A "startmessage" recipient starts a new process from its activity type, and a
        // "catchmessage" recipient wakes the instances listed in the message. Any other recipient
        // type does nothing here, yet the session is still committed.
        if ("startmessage".equals(recipientActivity.getType())) {
          Object activityType = bpManager.getActivityType(recipientActivity, session);
          Object startActivityTypeOid = bpHelper.getActivityTypeOid(activityType);
          helper.startProcess(startActivityTypeOid, null, processMessage.getParameters(), this);
        } else if ("catchmessage".equals(recipientActivity.getType())) {
          Object recipientActivityType = null;
          // For a boundary event, the activity type looked up is that of the activity the event is
          // attached to, not of the event itself.
          if (recipientActivity instanceof BoundaryEvent) {
            BoundaryEvent event = (BoundaryEvent) recipientActivity;
            recipientActivityType = bpManager.getActivityType(event.getActivity(), session);
          } else {
            recipientActivityType = bpManager.getActivityType(recipientActivity, session);
          }
          helper.wakeUpProcesses(recipientActivity, recipientActivityType, null, processMessage.getRecipientProcessInstanceOids(),
              processMessage.getParameters(), this);
        }
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to handle the process message '").append(processMessage).append("'").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /**
   * Delivers a signal to every recipient activity of the model signal, under a lock named after
   * the signal UUID.
   */
  private class SignalFlowCommand extends ProcessCommand {
    private ProcessSignal processSignal;
    private Map localContext;
    private Map sessionContext;
    
    public SignalFlowCommand(ProcessSignal processSignal, Map localContext, Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.processSignal = processSignal;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return new StringBuffer("SIGNAL_").append(processSignal.getUUID()).toString();
    }
    
    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        // The model signal is read inside the try, so a failure there is also rolled back and
        // wrapped.
        Signal signal = bpManager.getBPModel().getSignalByUUID(processSignal.getUUID());
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
        ProcessHandler helper = executionCtx.getProcessHandler();

        Object activityType, activityInstance, activityInstanceOid;
        Activity activityModel;
        ProcessParameters parameters;
        for (Iterator activityModelIterator = signal.getRecipientActivities().iterator(); activityModelIterator.hasNext();) {
          activityModel = (Activity) activityModelIterator.next();
          // Parameters are resolved per recipient activity, so each recipient may receive a
          // different set.
          parameters = processSignal.getProcessParameters(activityModel);
          if ("startsignal".equals(activityModel.getType())) {
            activityType = bpManager.getActivityType(activityModel, session);   
            helper.startProcess(bpHelper.getActivityTypeOid(activityType), null, parameters, this);       
          } else if ("catchsignal".equals(activityModel.getType())) {
            // Catching recipients are found by a query over all managed processes, restricted to
            // instances of the recipient type whose status is "ready" or "active".
            Object[] processOids = bpManager.getManagedProcessOIDs(session);
            String[] uuids = new String[] { activityModel.getUUID() };
            // A boundary recipient is matched by the UUID of the activity it is attached to, while
            // the event's own id later selects the boundary flow.
            if (activityModel instanceof BoundaryEvent) {
              uuids[0] = ((BoundaryEvent) activityModel).getActivity().getUUID();
            }
            String[] statuses = new String[]{"ready", "active"};
            Query query = bpManager.getActivityInstancesByTypeQuery(session, processOids, uuids, statuses);
            Iterator activityInstanceIterator = query.iterate();
            while (activityInstanceIterator.hasNext()) {
              activityInstance = activityInstanceIterator.next();
              activityInstanceOid = bpHelper.getActivityInstanceOid(activityInstance);
              //lock the process to prohibit concurrent access
              addLock(new StringBuffer("PROCESS_")
                  .append(helper.getProcessInstanceOid(bpHelper.getProcessInstance(activityInstance))).toString());
              // Boundary recipients leave their activity through the event; plain catch events are
              // started or resumed with the signal parameters.
              if (activityModel instanceof BoundaryEvent) {
                helper.boundaryEventFlow(activityInstanceOid, activityModel.getId(), parameters, this);                 
              } else {
                helper.startOrResumeActivity(activityInstanceOid, parameters, this);
              }
            }
          }
        }
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to handle the broadcast process signal '")
          .append(processSignal).append("'").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /**
   * Rolls back an activity instance through the rollback handler, under the lock of the process
   * that owns it.
   */
  private class RollbackActivityCommand extends ProcessCommand {
    private Object activityInstanceOid;
    private Map localContext;
    private Map sessionContext;

    public RollbackActivityCommand(Object activityInstanceOid, Map localContext, Map sessionContext, BPManager bpManager) {
      super(bpManager);
      this.activityInstanceOid = activityInstanceOid;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    public String getLockName() throws RTXException {
      return getProcessLockName(activityInstanceOid, localContext);
    }
    
    public void computeOperations() throws RTXException {
      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service); 
        executionCtx.getRollbackHandler().rollbackActivityInstance(activityInstanceOid, this);
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException(new StringBuffer("Unable to rollback the activity instance (activityInstanceOid=")
          .append(activityInstanceOid).append(")").toString(), e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
  }
  
  /******************************************************
   * UTILITY METHOD
   ******************************************************/
  private ProcessBean computeProcessBean(Set userActivities, Set processInstanceOids, 
      String transitionType, Map localContext, Map sessionContext) throws RTXException {
    
    //compute user home page
    String userHomePageId = getUserHomePageId(localContext, sessionContext);
    // Builds the navigation result for interactive sessions. The home page id is stored in the
    // session context whenever one is found, even when the user is then forwarded to an activity.
    if (userHomePageId != null) {
      sessionContext.put("com.cyderex.bpm.HOME_PAGE_ID", userHomePageId);
    }
    
    //compute next user activity
    if ("cancelActivity".equals(transitionType)
        || "saveActivity".equals(transitionType)
        || "rollback".equals(transitionType)) {
      // Save, cancel and rollback never forward to another activity; the bean points at the home
      // page, which may be null, with true as its flag, the same form as the no-activity case
      // below.
      return new ProcessBean(userHomePageId, null, true, processInstanceOids);
    }
    
    // A found pair holds the activity model first and the instance OID second. The bean then names
    // the activity's module and instance with false as its flag, which is how forwarding differs
    // from the home-page beans.
    Pair userActivity = getNextUserActivity(userActivities, processInstanceOids, transitionType, localContext, sessionContext);
    if (userActivity != null) {
      Activity activityModel = (Activity) userActivity.first;
      Object activityInstanceOid = userActivity.second;
      ProcessBean processBean = new ProcessBean(activityModel.getActivityModuleId(), 
          BeanHelper.asString(activityInstanceOid), false, processInstanceOids);
      log.debug(new StringBuffer("Forward to the activity: ").append(processBean).toString());
      return processBean;
    } else {
      return new ProcessBean(userHomePageId, null, true, processInstanceOids);
    }
  }
  
  /**
   * Picks the single activity instance the current user should continue with, or returns null.
   * Both the user and the group context parameters must be non-blank and not "0"; otherwise it
   * returns before any transaction is opened.
   */
  private Pair getNextUserActivity(Set userActivities, Set processInstanceOids, String transitionType, 
      Map localContext, Map sessionContext) throws RTXException {
    String userOidStr = BeanHelper.asString(sessionContext.get("UserCtxParam"));    
    String groupOidStr = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
    
    if (StringUtils.isBlank(userOidStr) || "0".equals(userOidStr)) {
      return null;
    } else if (StringUtils.isBlank(groupOidStr) || "0".equals(groupOidStr)) {
      return null;
    }

    TXSession txSession = null;
    try {
      txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
      Session session = txSession.session;
      String[] status = new String[] { "ready" };
      // The user OID string is converted to the Java type the model declares for "userOID", so it
      // can be used as a query parameter.
      Object userOid = ConvertUtils.convert(userOidStr, rtx.getModelService().getAttributeJavaType("userOID"));
      Object user = bpHelper.getUser(sessionContext, session);
      
      //retrieve candidate groups oid
      Set groupOids = new HashSet();
      // The groupOID values of all the user's groups form the group set passed to the assignment
      // query.
      for (Iterator iterator = bpHelper.getUserGroups(user).iterator(); iterator.hasNext();) {
        groupOids.add(bpHelper.getAttributeValue(iterator.next(), "groupOID"));
      }

      //retrieve activity models/oids
      Activity activityModel = null;
      Object activityInstance = null;
      // Exactly one reported user activity is taken directly, subject to isValidActivityInstance;
      // zero or several reported activities fall through to the query path.
      if (userActivities.size() == 1) {
        Pair activityPair = (Pair) userActivities.iterator().next();
        activityModel = (Activity) activityPair.first;
        activityInstance = bpHelper.getActivityInstanceByOid(activityPair.second, session);
        if (!isValidActivityInstance(user, activityInstance, transitionType)) {
          return null;
        }
      } else {
        
        // Without the parallel-branch setting, zero or several reported activities end without
        // forwarding.
        if (!bpManager.forwardUserToParallelBranch()) {
          return null;
        }
          
        Object[] processOids = bpManager.getManagedProcessOIDs(session); 
        Query query = bpManager.getUserAssignedActivityInstancesQuery(session, userOid, processOids, groupOids.toArray(), status);
        // Candidates come from a query on the user OID, managed process OIDs, group OIDs and the
        // "ready" status. Filtering runs only when the transition touched process instances and
        // more than one candidate exists. Example: three candidates, two of them in instances
        // outside the set, leave one and the user is forwarded. A single candidate from another
        // instance is kept, and any count other than one returns null.
        List activityInstances = new ArrayList(query.list());
        
        //prohibit user to be forwarded to process instances other than processInstanceOids
        if (!processInstanceOids.isEmpty() && activityInstances.size() > 1) {
          Iterator activityInstanceIterator = activityInstances.iterator();
          while (activityInstanceIterator.hasNext()) {
            Object processInstance = bpHelper.getProcessInstance(activityInstanceIterator.next());
            if (!processInstanceOids.contains(bpHelper.getProcessInstanceOid(processInstance))) {
              activityInstanceIterator.remove();
            }
          }
        }
        
        //forward only if exactly one activity instance is ready
        if (activityInstances.size() != 1) {
          return null;
        }
        
        // The model for the chosen instance is looked up through its activity type, because no
        // reported pair supplies it on this path.
        activityInstance = activityInstances.iterator().next();
        Object activityType = bpHelper.getActivityType(activityInstance);
        activityModel = bpManager.getActivityTypeModel(activityType);
      }
  
      //activate the activity instance
      ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
      // The activation belongs to this method's transaction session and is committed in the
      // finally block along with the lookup.
      if (!"resumeActivity".equals(transitionType)) {//set active status only if resumeActivity is not called
        executionCtx.getActivityHandler().activateActivityInstance(activityInstance);
      }
  
      //return activity model and its OID
      return new Pair(activityModel, bpHelper.getActivityInstanceOid(activityInstance));
    } catch (BPPermissionException e) {
      rollbackTransactions(txSession, localContext);
      throw e;
    } catch (Throwable e) {
      rollbackTransactions(txSession, localContext);
      throw new RTXException("Unable to compute the next user activity", e);
    } finally {
      commitTransactions(txSession, localContext);
    }
  }
  
  /**
   * Decides whether a single reported activity instance may be shown to the user, checking direct
   * assignment, then no candidate users, then a sole candidate equal to the user. Example: two
   * candidate users, one of them this user, fail the third check and pass only for a
   * "startProcess" transition. user must not be null, since equals is called on it.
   */
  private boolean isValidActivityInstance(Object user, Object activityInstance, String transitionType) throws RTXException {
    if (user.equals(bpHelper.getConnectedObject(activityInstance, "activityInstance2User"))) {
      return true;//assigned to user
    }
    
    Collection candidateUsers = bpHelper.getConnectedObjects(activityInstance, "activityInstance2CandidateUsers");
    if (candidateUsers.isEmpty()) {
      return true;// missing candidate users so the user can start/resume
    }
    
    if (candidateUsers.size() == 1 && user.equals(candidateUsers.iterator().next())) {
      return true;//assigned to a candidate user
    }
    
    return "startProcess".equals(transitionType); //if not a start activity, do not forward the user
  }
  
  /**
   * Resolves the page the user lands on, through the user's default group and then that group's
   * default module's moduleID. A moduleID that is a site view id is replaced by that site view's
   * home page, and a blank one by the application home page; any other value is returned as is.
   * Returns null without opening a transaction when the user parameter is blank or "0".
   */
  private String getUserHomePageId(Map localContext, Map sessionContext) throws RTXException {
    String userOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
    if (!StringUtils.isBlank(userOid) && !"0".equals(userOid)) {
      ModelService ms = rtx.getModelService();
      Class clazz = ms.getAttributeJavaType("userOID");
      Object typedValue = ConvertUtils.convert(userOid, clazz);

      // A user parameter that converts to null or an empty string raises an error instead of
      // falling back to the default page.
      if (BeanHelper.isNullOrEmptyString(typedValue)) {
        throw new RTXException(new StringBuffer("Invalid user OID '").append(userOid).append("' > '").append(typedValue).append("'").toString());
      }

      TXSession txSession = null;
      try {
        txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
        Session session = txSession.session;
        
        //find user
        Object user = bpHelper.getUserByOid(typedValue, session);
        // An unknown user leaves defGroup null, which leads to a blank moduleID and so to the
        // application home page.
        Object defGroup = user != null ? bpHelper.getConnectedObject(user, "User2DefaultGroup") : null;

        //find default siteview
        String moduleId = null;
        if (defGroup != null) {
          Object defModule = bpHelper.getConnectedObject(defGroup, "Group2DefaultModule");
          if (defModule != null) {
            moduleId = BeanHelper.asString(bpHelper.getAttributeValue(defModule, "moduleID"));
          }
        }

        //if no default module is set, use default home page
        if (ms.getSiteViewIds().contains(moduleId)) {
          moduleId = ms.getHomePageBySiteView(moduleId);
        } else if (StringUtils.isBlank(moduleId)) {
          if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("No default module found for user '").append(user).append("'").toString());
          }
          moduleId = ms.getHomePage();
        }
        return moduleId;
      } catch (BPPermissionException e) {
        rollbackTransactions(txSession, localContext);
        throw e;
      } catch (Throwable e) {
        rollbackTransactions(txSession, localContext);
        throw new RTXException("Unable to compute the user home page", e);
      } finally {
        commitTransactions(txSession, localContext);
      }
    }
    
    return null;
  }
  
  /**
   * Only the session that opened the transaction commits. It commits each RTXTransaction found
   * among the local context values, and disposes and removes each entry whatever the outcome. A
   * non-owning session leaves those transactions untouched and only restores the enclosing
   * database transaction.
   */
  private void commitTransactions(TXSession txSession, Map localContext) {
    if (txSession != null) {
      if (txSession.txOwner) {
        if (log.isDebugEnabled()) {
          log.debug(new StringBuffer("Releasing transaction session '").append(txSession).append("'").toString());
        }
        try {
          for (Iterator i = localContext.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() instanceof RTXTransaction) {
              RTXTransaction tx = ((RTXTransaction) entry.getValue());
              try {
                tx.commit();
                log.debug(new StringBuffer().append("Committed transaction '").append(entry.getValue()).append("'").toString());
              } catch (Throwable e) {
                log.error(new StringBuffer("An exception occurred committing the transaction ").append(tx).toString(), e);
                // A failed commit is logged and rolled back; if that rollback succeeds, the loop
                // moves on to the remaining transactions.
                tx.rollback();
              } finally {
                tx.dispose();
                // Removing through the iterator keeps the walk over the entry set valid while
                // entries are deleted.
                i.remove();
              }
            }
          }
        } finally {
          // The IN_TRANSACTION marker is cleared in finally, so it is removed even when a dispose
          // or rollback throws out of the loop.
          localContext.remove("com.cyderex.rtx.IN_TRANSACTION");
        }
      } else {
        txSession.restoreOriginalDBTransaction(localContext);
      }
    }
  }
  
  /**
   * Mirror of commitTransactions: the owning session rolls back, disposes and removes every
   * RTXTransaction in the local context and clears the IN_TRANSACTION marker.
   */
  private void rollbackTransactions(TXSession txSession, Map localContext) {
    if (txSession != null) {
      if (txSession.txOwner) {
        if (log.isDebugEnabled()) {
          log.debug(new StringBuffer("Rollback transaction session '").append(txSession).append("'").toString());
        }
        try {
          for (Iterator i = localContext.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() instanceof RTXTransaction) {
              RTXTransaction tx = ((RTXTransaction) entry.getValue());
              try {
                tx.rollback();
                log.debug(new StringBuffer().append("Rolled back transaction '").append(entry.getValue()).append("'").toString());
              } catch (Throwable e) {
                // A rollback failure is only logged at debug level, so the exception the caller
                // then rethrows is the original failure.
                log.debug(new StringBuffer("Ignoring exception occurred during roll back of transaction ")
                  .append(entry.getValue()).toString(), e);
              } finally {
                tx.dispose();
                i.remove();
              }
            }
          }
        } finally {
          localContext.remove("com.cyderex.rtx.IN_TRANSACTION");
        }
      } else {
        // Non-owners only restore the enclosing transaction; the caller's finally block then calls
        // commitTransactions, which performs the same restore again.
        txSession.restoreOriginalDBTransaction(localContext);
      }
    }
  }
}
