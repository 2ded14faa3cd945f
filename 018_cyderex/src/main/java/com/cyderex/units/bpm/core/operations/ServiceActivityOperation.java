/*
 * Runs the operation module attached to a service activity, either at once or later through a
 * Quartz job. In the synchronous case execute returns the module's ProcessTransition to its
 * caller. In the asynchronous case a job named after the activity UUID and instance OID is
 * scheduled in the "_quartz" service; the nested job class rebuilds model and OID from that name,
 * creates fresh contexts, runs the same executeModule and hands any transition to the process
 * controller itself. executeModule turns failures into an error transition instead of throwing.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.QuartzService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.model.Activity;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ServiceActivityOperation extends AbstractProcessOperation{

  public final Activity activityModel;
  public final Object activityInstanceOid;
  
  public ServiceActivityOperation(final Activity activityModel, final Object activityInstanceOid) {
    this.activityModel = activityModel;
    this.activityInstanceOid = activityInstanceOid;
  }
  
  @Override
  public ProcessTransition execute(final Map localContext,final Map sessionContext,final RTXService service) throws RTXException{
    // Asynchronous activities return null at once; any transition is handled later by the job, and
    // the current contexts are not passed on.
    if(this.activityModel.isAsynchronousExecution()){
      asyncExec(service);
      return null;
    }
    
    return executeModule(this.activityModel, this.activityInstanceOid, localContext, sessionContext, service);
  }
  
  private void asyncExec(final RTXService service) throws RTXException{
    try{
      // The job name is the only data carried to the job, as activity UUID, '#', instance OID; for
      // example UUID "A7" and OID 42 give "A7#42".
      final String jobName = new StringBuffer()
          .append(this.activityModel.getUUID())
          .append('#')
          .append(BeanHelper.asString(this.activityInstanceOid))
          .toString();
      final QuartzService quartzService = (QuartzService) service.getManager().getService("_quartz");
      
      // The nested job class is loaded by name once and cached in the static field for later
      // calls.
      Class c = asyncTaskJobClass;
      if (c == null) {
        try {
          c = Class.forName("com.cyderex.units.bpm.core.operations.ServiceActivityOperation$AsynchronousServiceTaskJob");
        } catch (final ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        asyncTaskJobClass = c;
      }
      // Scheduled to start at once in the service job group; any exception from naming, lookup or
      // scheduling is rethrown as an RTXException naming the activity and OID.
      quartzService.scheduleRuntimeJob(jobName, c, "NOW", "BP_SERVICES_GROUP", null);
      
    }catch (Exception e) {
      throw new RTXException(new StringBuffer("Unable to schedule job for asynchronous service task '")
                    .append(this.activityModel)
                    .append("'[activityInstanceOid:")
                    .append(this.activityInstanceOid)
                    .append("]").toString(),e);
    }
  }
  static Class asyncTaskJobClass;
  
  /**
   * Quartz creates this class itself, so it takes everything from the scheduler context and the
   * job name; it must stay public and static with a no-argument constructor.
   */
  public static class AsynchronousServiceTaskJob implements Job {

    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
      Activity activityModel = null;
      Object activityInstanceOid = null;
      try{
        final QuartzService quartzService  = (QuartzService) jobContext.getScheduler().getContext().get("com.cyderex.rtx.QUARTZ_SERVICE");
        final BPManager bpManager = (BPManager) quartzService.getManager().getService("_bpm");
        final BPHelper bpHelper = new BPHelper(bpManager);
        final String jobName = jobContext.getJobDetail().getName();
        // Splitting at the last '#' lets the UUID contain '#' but not the OID: "A#7#42" gives
        // model "A#7" and OID "42".
        activityModel = (Activity) bpManager.getBPModel().getBPMNode(StringUtils.substringBeforeLast(jobName,"#"));
        activityInstanceOid = BeanHelper.asString(StringUtils.substringAfterLast(jobName,"#"));
        // The OID text is converted back to the typed value the helper defines for
        // "activityInstanceOid".
        activityInstanceOid=bpHelper.getTypedValue(activityInstanceOid, "activityInstanceOid");
        final Map localContext  = Contexts.newLocalContext();
        final Map sessionContext = Contexts.newServiceSessionContext();
        final ProcessTransition processTransition = executeModule(activityModel, activityInstanceOid, localContext, sessionContext, quartzService);
        if(processTransition!=null){
          bpManager.getProcessController().handleProcessTransition(processTransition, localContext,sessionContext);
        }
      }catch (final Exception e) {
        // Errors are only logged, since no caller waits on a Quartz job; model and OID in the
        // message may still be null if parsing failed.
        log.error(new StringBuffer("An error occurred executing process branch starting from '")
                .append(activityModel)
                .append("'[activityInstanceOid:")
                .append(activityInstanceOid)
                .append("]").toString(),e);
      }
    }
  }
  
  private static ProcessTransition executeModule(final Activity activityModel,final Object activityInstanceOid, final Map localContext, final Map sessionContext,final RTXService service){
    if(service.getLog().isDebugEnabled()){
      service.logDebug(new StringBuffer("Executing activity:")
                          .append(activityModel)
                          .append("'[activityInstanceOid:")
                          .append(activityInstanceOid)
                          .append("]")
                          .toString());
    }
    
  
    // The entries below are written to moduleContext, the context derived from the caller's by
    // Contexts.newLocalContext, not to localContext directly.
    final Map moduleContext = Contexts.newLocalContext(localContext);
    try{
      final String moduleId = activityModel.getActivityModuleId();
      
      if(log.isDebugEnabled())
        log.debug(new StringBuffer("Executing module '")
              .append(moduleId)
              .append("' for activity '")
              .append(BPHelper.getLogName(activityModel, activityInstanceOid))
              .append("'")
              .toString());
        
        // A null OID removes any task.oid entry from the module context; otherwise the OID is
        // stored as a string.
        if(activityInstanceOid==null){
          moduleContext.remove("task.oid");
        }else{
          final String strOid = BeanHelper.asString(activityInstanceOid);
          moduleContext.put("task.oid", strOid);
        }
        // put an information in the module context that could be used to check if the operation
        // is executed in a service activity or work activity
        moduleContext.put("com.cyderex.bpm.IN_SERVICE_ACTIVITY_MODULE", Boolean.TRUE);
          
        final RTXOperationUnitService opService = service.getManager().getOperationUnitService(moduleId);
        long time = System.currentTimeMillis();
        final Object resultBean = opService.execute(moduleContext, sessionContext);
        
        // The result code is read from the module's result bean as property "resultCode"; only the
        // exact string "error" fails the activity.
        final Object resultCode = BeanHelper.getBeanProperty(resultBean,"resultCode",service);
        if(log.isDebugEnabled()){
          log.debug(new StringBuffer("Activity '")
                              .append(activityModel)
                              .append("' executed (resultcode:'")
                              .append(resultCode)
                              .append("') in ")
                              .append(System.currentTimeMillis() - time)
                              .append("ms")
                              .toString());
        }
        
        // fail the process, since the operation module has returned with an error result code.
        if("error".equals(resultCode)){
          // This exception is caught below like any other failure, so the caller gets an error
          // transition rather than an exception.
          throw new RTXException(new StringBuffer("Code 'error' returned by module '")
            .append(moduleId)
            .append("'").toString());
        }
        // Any other result bean, including null, makes the method return null, so no transition is
        // chosen.
        if(!(resultBean instanceof ProcessTransition)){
          return null;
        }
      
      return (ProcessTransition) resultBean;
      
    }catch(Throwable e){
      log.error(new StringBuffer("An error occurred executing activity:'")
              .append(BPHelper.getLogName(activityModel, activityInstanceOid))
              .append("'").toString(),e);
      // Every Throwable inside the try, from the service lookup, the module or the result check,
      // becomes an error transition carrying the OID and message.
      return ProcessTransition.createErrorTransition(activityInstanceOid,e.getMessage(),e);
    }
    
  }

  @Override
  public String toString() {
    // Prints the activity model followed by its instance OID, for use in log messages.
    return new StringBuffer()
              .append(this.activityModel)
              .append("[instanceOid:")
              .append(this.activityInstanceOid)
              .append("]")
              .toString();
  }
  
}
