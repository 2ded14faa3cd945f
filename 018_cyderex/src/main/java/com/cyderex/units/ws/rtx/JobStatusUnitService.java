/*
 * Reports the state of a scheduled job and its triggers, looked up in the "_quartz" scheduler
 * service by the instance id in "<id>.jobInstanceId". createUnitBean fills an
 * ExtendedOperationUnitBean with job details, trigger maps and one array per trigger property, all
 * in the same trigger order. execute and computeParameterValue both build a fresh bean on every
 * call; nothing is cached. Failures become a failed bean inside an operation and an RTXException
 * elsewhere.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.QuartzService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.quartz.JobDetail;
import org.quartz.Trigger;

public class JobStatusUnitService extends AbstractService implements RTXOperationUnitService,
    RTXCachedContentUnitService {

    private QuartzService quartzService;

    public JobStatusUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        this.quartzService = (QuartzService) mgr.getService("_quartz", QuartzService.class);
    }

    /**
     * A value is returned only when the job has at least one trigger; if triggersSize is absent or
     * 0, every parameter is null.
     */
    public Object computeParameterValue(String outputParamName, Map pageContext,
        Map sessionContext) throws RTXException {
        Object unitBean = createUnitBean(pageContext, sessionContext);
        if (unitBean == null) {
            return null;
        }
        Integer triggersSize = (Integer) BeanHelper.getBeanProperty(unitBean, "triggersSize", this);
        if (triggersSize != null && triggersSize.intValue() > 0) {
            return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
        } else {
            return null;
        }
    }

    public Object execute(Map pageContext, Map sessionContext) throws RTXException {
        return createUnitBean(pageContext, sessionContext);
    }

    /**
     * A blank id, or an id with no matching job, returns a bean with no entries put on it.
     */
    public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
        ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
        try {
            String paramName = this.getId() + ".jobInstanceId";
            String jobInstanceId = BeanHelper.asString(localContext.get(paramName));
            if (StringUtils.isBlank(jobInstanceId)) {
                return bean;

            } else {
                JobDetail jobDetail = this.quartzService.getJobDetail(jobInstanceId);
                if (jobDetail != null) {
                    bean.put("instanceId", jobDetail.getName());
                    bean.put("group", jobDetail.getGroup());
                    bean.put("description", jobDetail.getDescription());
                    Trigger[] triggers = this.quartzService.getTriggers(jobInstanceId);
                    List data = new ArrayList();
                    // Each trigger becomes a map with its name, group, description and next fire
                    // time. A trigger with no next fire time gets a null timestamp.
                    for (int i = 0; i < triggers.length; i++) {
                        Map map = new HashMap();
                        map.put("instanceId", triggers[i].getName());
                        map.put("group", triggers[i].getGroup());
                        map.put("description", triggers[i].getDescription());
                        Date date = triggers[i].getNextFireTime();
                        map.put("nextFireTimestamp", (date != null ? new Timestamp(date.getTime())
                            : null));
                        data.add(map);
                    }
                    bean.put("triggers", data.toArray());
                    bean.put("triggersSize", new Integer(data.size()));
                    // These arrays line up by index with "triggers". For two triggers A and B,
                    // "triggerInstanceIds" is {A's name, B's name} and "triggerGroups" is {A's
                    // group, B's group}.
                    bean.put("triggerInstanceIds", getPropertyArray(data, "instanceId"));
                    bean.put("triggerGroups", getPropertyArray(data, "group"));
                    bean.put("triggerNextFireTimestamps", getPropertyArray(data,
                        "nextFireTimestamp"));
                    return bean;
                }
            }
        } catch (Throwable e) {
            this.logError("Unable to execute the JobStatusUnit service", e);
            // Inside an operation the failure is signalled by a bean built with false. Outside one
            // it is rethrown wrapped in RTXException.
            if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
                return new ExtendedOperationUnitBean(false);
            } else {
                throw new RTXException(e);
            }
        }
        return bean;
    }

    /**
     * Builds an array holding one value per map, in list order. A map without the key contributes
     * null, so the array length always equals data.size().
     */
    private Object[] getPropertyArray(List data, String propertyName) {
        List props = new ArrayList();
        for (int i = 0; i < data.size(); i++) {
            Map map = (Map) data.get(i);
            props.add(map.get(propertyName));
        }
        return props.toArray();
    }

    public void dispose() {}

}
