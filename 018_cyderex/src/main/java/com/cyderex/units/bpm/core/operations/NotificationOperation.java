/*
 * Sends a notification about one activity instance. When the web or mail flag is set, the built-in
 * notifier is called for the users tied to the instance; then each listed operation module is run
 * with the user OIDs, the resolved message and the instance OID written into the local context.
 * Both paths find recipients through getUsersToNotify and get their own Hibernate session from the
 * base class, committing before closing. Errors inside the notifier call and inside each module's
 * run are logged rather than thrown.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.OperationModuleService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.MessageResolver;
import com.cyderex.units.bpm.core.handlers.Notifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class NotificationOperation extends AbstractProcessOperation{

  public final Object activityInstanceOid;
  public final String notificationMessage;
  public final boolean web;
  public final boolean mail;
  /**
   * Ids of operation modules to run after the built-in notification; null skips that step, and
   * each element is cast to String.
   */
  public final List moduleIds;
  
  public NotificationOperation(final Object activityInstanceOid, final String notificationMessage, final boolean web, final boolean mail, final List moduleIds) {
    this.activityInstanceOid = activityInstanceOid;
    this.notificationMessage = notificationMessage;
    this.web = web;
    this.mail = mail;
    this.moduleIds = moduleIds;
  }
  @Override
  public ProcessTransition execute(Map localContext, Map sessionContext, RTXService service) throws RTXException {
    // The built-in notifier runs only when at least one channel is enabled; the modules below run
    // whatever the flags are.
    if(this.web || this.mail){
      notifyUsers(localContext,sessionContext,service);
    }
    if(this.moduleIds!=null){
      // Modules run in list order; an error inside one module's run is logged, so later modules
      // still run.
      for (Iterator iterator = moduleIds.iterator(); iterator.hasNext();) {
        executeNotificationModule((String)iterator.next(),localContext, sessionContext, service);
      }
    }
    return null;
  }
  
  
  /**
   * Resolves each recipient's "userOID" attribute, looks up the activity instance and gives both,
   * with the raw message as a one-element array, to the notifier. Errors are logged and the
   * session rolled back instead of being thrown, and any session obtained is closed in finally.
   */
  private void notifyUsers(final Map localContext, final Map sessionContext, final RTXService service) throws RTXException{
    HibernateSession hbSession = null;
    try {
      hbSession = getHibernateSession(localContext, service);
      final ExecutionContext exeCtx = new ExecutionContext(localContext, sessionContext, hbSession.session, service);
      final Notifier notifier = exeCtx.getNotifier();
      
      final List userOids = new ArrayList();
      for (Iterator iterator = getUsersToNotify(hbSession.session, service).iterator(); iterator.hasNext();) {
        userOids.add(notifier.getAttributeValue(iterator.next(), "userOID"));
      }
      
      final Object activityInstance = notifier.getActivityInstanceByOid(this.activityInstanceOid, hbSession.session);
      notifier.notifyUsers(userOids.toArray(), activityInstance, new String[]{this.notificationMessage},this.web, this.mail, localContext);
        
      hbSession.commit();
    } catch (Throwable e) {
      log.error("Unable to notify users",e);
      if(hbSession!=null){
        hbSession.rollback();
      }
    }finally{
      if(hbSession!=null){
        hbSession.close();
      }
    }
  }
  private void executeNotificationModule(final String moduleId, final Map localContext, final Map sessionContext, final RTXService service) throws RTXException{
    final BPManager bpmManager = getBPManager(service);
    // With the emulator present, modules are skipped entirely; the built-in notifier call in
    // execute is not affected.
    if(bpmManager.getEmulator() != null) {
      // if there is the BPM Emulator do not call the notification operation modules
      return;
    }
    try {
      
      final RTXManager rtx = service.getManager();
      final OperationModuleService module = (OperationModuleService)rtx.getService(moduleId);
      // The module must declare input parameters named userOids, messages and activityInstanceOid;
      // their ids are the keys the values are written under. A blank id raises an RTXException,
      // which the outer catch logs, so that module is simply not run.
      final String userParId = module.getInputParameterIdByName("userOids");
      final String msgParId = module.getInputParameterIdByName("messages");
      final String actParId = module.getInputParameterIdByName("activityInstanceOid");
      
      if(StringUtils.isBlank(userParId)){
        throw new RTXException(new StringBuffer("The input parameter named '")
          .append("userOids")
          .append("' is missing for the operation module ")
          .append(module.getName())
          .append("[")
          .append(module.getId())
          .append("]").toString());
      }
      if(StringUtils.isBlank(msgParId)){
        throw new RTXException(new StringBuffer("The input parameter named '")
          .append("messages")
          .append("' is missing for the operation module ")
          .append(module.getName())
          .append("[")
          .append(module.getId())
          .append("]").toString());
      }
      if(StringUtils.isBlank(actParId)){
        throw new RTXException(new StringBuffer("The input parameter named '")
          .append("activityInstanceOid")
          .append("' is missing for the operation module ")
          .append(module.getName())
          .append("[")
          .append(module.getId())
          .append("]").toString());
      }
      
      // compute the notification message
      String msg = this.notificationMessage; 
      HibernateSession hbSession = null;
      final List userOids = new ArrayList();
      try {
        hbSession = getHibernateSession(localContext, service);
        final ExecutionContext exeCtx = new ExecutionContext(localContext, sessionContext, hbSession.session, service);
        final MessageResolver messageResolver = exeCtx.getMessageResolver();
        
        final Object activityInstance = messageResolver.getActivityInstanceByOid(this.activityInstanceOid, hbSession.session);
        // Modules receive this resolved text, while notifyUsers passes the unresolved message to
        // the notifier.
        msg = messageResolver.computeMessage(this.notificationMessage, activityInstance, null, localContext);
        
        for (Iterator iterator = getUsersToNotify(hbSession.session, service).iterator(); iterator.hasNext();) {
          userOids.add(messageResolver.getAttributeValue(iterator.next(), "userOID"));
        }
        
        // The session is committed and closed before the module runs, so the module does not share
        // this lookup's transaction unless the session was borrowed from the context.
        hbSession.commit();
        
      }catch (final Throwable e) {
        if(hbSession!=null){
          hbSession.rollback();
        }
        throw new RTXException("Unable to compute the notification message",e);
      }finally{
        if(hbSession!=null){
          hbSession.close();
        }
      }
      
      // These writes go into the caller's own localContext map, so the values remain there after
      // this call and are overwritten by the next module in the list.
      localContext.put(userParId, userOids.toArray());
      localContext.put(msgParId, msg);
      localContext.put(actParId, this.activityInstanceOid);
      
      module.execute(localContext, sessionContext);
      
    }catch(final Throwable e){
      log.error(new StringBuffer("Unable to execute the notification module '")
        .append(moduleId)
        .append("'").toString(),e);
    }
  }
  
  /**
   * Resolves recipients by falling back step by step: the directly assigned user; else all
   * candidate users; else the users of the instance's group or, when it has none, of every group
   * of the activity type, uniting Group2User and DefaultGroup2User links. For example, no assigned
   * user, no candidates, no instance group and two type groups that both link user U yields {U}
   * once, since the HashSet drops the duplicate. An empty set comes back when every step finds
   * nothing.
   */
  private Set getUsersToNotify(final Session session, final RTXService service) throws RTXException {
    final BPHelper bpHelper = new BPHelper(service);
    final Object activityInstance = bpHelper.getActivityInstanceByOid(this.activityInstanceOid, session);
    final Set users = new HashSet();
    
    Object user = bpHelper.getConnectedObject(activityInstance, "activityInstance2User");
    if(user != null) {
      users.add(user);
    }
    if(users.isEmpty()) {
      users.addAll(bpHelper.getConnectedObjects(activityInstance, "activityInstance2CandidateUsers"));
    }
    // get the activityInstance group if any from ActivityInstance2Group
    if(users.isEmpty()) {
      final Set groups = new HashSet();
      final Object actInstGroup = bpHelper.getConnectedObject(activityInstance,"activityInstance2Group");
      if(actInstGroup!=null){
        groups.add(actInstGroup);
      }
      if(groups.isEmpty()) {
        groups.addAll(bpHelper.getConnectedObjects(bpHelper.getActivityType(activityInstance), "activityType2Groups"));
      }
      
      for (Iterator i = groups.iterator(); i.hasNext();) {
        final Object group = i.next();
        users.addAll(bpHelper.getConnectedObjects(group, "Group2User"));
        users.addAll(bpHelper.getConnectedObjects(group, "DefaultGroup2User"));
      }

    }
    return users;
  }
}
