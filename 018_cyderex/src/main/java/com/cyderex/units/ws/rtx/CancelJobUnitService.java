/*
 * Cancels a runtime scheduled job whose instance id is read from the operation context under
 * "<id>.jobInstanceId". The scheduler service is fetched once, at construction, from the manager
 * under "_quartz". Failures are logged and reported only through the bean's "error" result code.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.QuartzService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CancelJobUnitService extends AbstractService implements RTXOperationUnitService {
    private QuartzService quartzService;

    public CancelJobUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        this.quartzService = (QuartzService) mgr.getService("_quartz", QuartzService.class);
    }

    /**
     * A blank or missing id is treated as an error without calling the scheduler. Only
     * RTXException from the cancellation is caught; any other exception propagates to the caller.
     */
    public Object execute(Map operationContext, Map sessionContext) throws RTXException {
        ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
        String paramName = this.getId() + ".jobInstanceId";
        String jobInstanceId = BeanHelper.asString(operationContext.get(paramName));
        if (StringUtils.isBlank(jobInstanceId)) {
            this.logError("Could not find the Job Instance Identifier input parameter"
                    + " (" + paramName + ") in the operation context", null);
            bean.setResultCode("error");

        } else {
            try {
                this.quartzService.cancelRuntimeJob(jobInstanceId);
                bean.setResultCode("success");
            } catch (RTXException e) {
                this.logError("Unable to cancel job", e);
                bean.setResultCode("error");
            }
        }

        return bean;
    }

    public void dispose() {
    
    }
}
