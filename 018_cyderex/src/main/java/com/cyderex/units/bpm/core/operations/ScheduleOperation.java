/*
 * Schedules a normal-flow job for an event activity: it loads the activity instance by OID inside
 * a Hibernate session from the base class and asks a Scheduler built on the "_bpm" manager to
 * schedule it with the stored event and trigger models.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.core.handlers.Scheduler;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Trigger;

import java.util.Map;

public class ScheduleOperation extends AbstractProcessOperation{

  private String activityInstanceOid;
  private Activity eventModel;
  private Trigger triggerModel;
  
  public ScheduleOperation(final Activity eventModel, final Trigger triggerModel, final Object activityInstanceOid) throws RTXException {
    // The OID is converted to a string once, here, so the constructor itself may throw
    // RTXException.
    this.activityInstanceOid = BeanHelper.asString(activityInstanceOid);
    this.eventModel = eventModel;
    this.triggerModel = triggerModel;
  }
  
  @Override
  public ProcessTransition execute(Map localContext, Map sessionContext, RTXService service) throws RTXException {
    final BPManager bpmManager = (BPManager) service.getManager().getService("_bpm");
    final Scheduler scheduler = new Scheduler(bpmManager);
    HibernateSession hbSession = null;
    try{
      hbSession = getHibernateSession(localContext, service);
      final Object activityInstance = new BPHelper(service).getActivityInstanceByOid(this.activityInstanceOid, hbSession.session);
      // A missing instance schedules nothing but is not an error; the session is still committed.
      if(activityInstance!=null) {
        scheduler.scheduleNormalFlowJob(this.eventModel, activityInstance, this.triggerModel);
      }
      hbSession.commit();
    }catch(final Exception e){
      if(hbSession!=null){
        hbSession.rollback();
      }
      throw new RTXException(new StringBuffer("Unable to schedule job for '")
        .append(this.eventModel)
        .append("'").toString(),e);
    }finally{
      if(hbSession!=null){
        hbSession.close();
      }
    }
    return null;
  }

}
