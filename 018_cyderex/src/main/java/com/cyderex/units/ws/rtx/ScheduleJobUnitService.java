/*
 * Schedules a configured job through the shared Quartz service, using a cron expression derived
 * from the unit's schedule policy. The constructor reads the job id, the policy and the job input
 * parameter names from the descriptor, and looks up the '_quartz' service. execute builds the cron
 * expression from the policy and context values, gathers the non-null input parameters from the
 * context and hands both to the scheduler. The new job instance id is returned in the result bean.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.CronExpressionBuilder;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.QuartzService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class ScheduleJobUnitService extends AbstractService 
						implements RTXOperationUnitService 
{
	
	private String jobId;
	
	String schedulePolicy;

	private QuartzService quartzService;
	
	private List inputParamNames;
	
	public ScheduleJobUnitService(String serviceId, RTXManager serviceManager,
			Element descriptor) throws RTXException
	{
		super(serviceId, serviceManager, descriptor);
		// Job and SchedulePolicy are read as required children; the JobInputParameter values read
		// further down are optional.
		this.jobId = DescriptorHelper.getChildValue(descriptor, 
				"Job", true, this);
		this.schedulePolicy = DescriptorHelper.getChildValue(descriptor, 
				"SchedulePolicy", true, this);
		
		// The QuartzService class object is loaded once and cached in the static field, then used
		// to look up the service registered as '_quartz'.
		Class clazz = quartzServiceClass;
		if (clazz == null) {
			try {
				clazz = quartzServiceClass = Class
						.forName("com.cyderex.rtx.core.QuartzService");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		this.quartzService = (QuartzService)serviceManager.getService
									("_quartz", clazz);

		this.inputParamNames = DescriptorHelper.getChildValues(descriptor, 
											"JobInputParameter", false, this);
	}
	
	public Object execute(final Map context, Map sessionContext) throws RTXException 
	{
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		try 
		{
			logDebug("Starting execution of Schedule Job Unit service id=" + getId());
			CronExpressionBuilder cronExpressionBuilder = new CronExpressionBuilder()
			{
				protected String getSchedulePolicy()
				{
					return ScheduleJobUnitService.this.schedulePolicy;
				}
				
				protected String getParameterValue(String parameter)
				{
					return BeanHelper.asString(context.get(ScheduleJobUnitService.this.getId() + "." + parameter));
				}
			};
			String cronExpression = cronExpressionBuilder.getCronExpression();
			
			// A null expression means the policy could not be turned into a cron expression; the
			// unit then returns an error result without scheduling anything.
			if(cronExpression != null)
			{
				try
				{
					Map actualParameters = new HashMap();
					for(Iterator i = inputParamNames.iterator(); i.hasNext();)
					{
						String inputParamName = (String)i.next();
						// Only parameters with a non-null value in the context are passed on. The
						// job receives them under their bare names, without the unit id prefix.
						Object value = context.get(getId() + '.' + inputParamName);
						if(value != null)
						{
							actualParameters.put(inputParamName, value);
						}
					}
					if(getLog().isDebugEnabled())
					{
						logDebug("Scheduling job " + this.jobId + " with Cron expression=" + cronExpression);
						for (Iterator i = actualParameters.entrySet().iterator(); i.hasNext();)
						{
							Map.Entry entry = (Map.Entry)i.next();
							logDebug(entry.getKey() + "=" + computeLogMessage(entry.getValue(), 300));
						}
					}
					
					String jobInstanceId = this.quartzService.scheduleRuntimeJob
									(this.jobId, cronExpression, actualParameters);
					
					logDebug("Job scheduled with name=" + jobInstanceId);
					bean.put("jobInstanceId", jobInstanceId);
					
					bean.setResultCode("success");
				}
				catch(RTXException e)
				{
					// A scheduling failure is logged and reported as an error result rather than
					// rethrown.
					logError("Error scheduling job: " + this.jobId, e);
					bean.setResultCode("error");
				}
			}
			else
			{
				logError("Invalid schedule policy: " + this.schedulePolicy, null);
				bean.setResultCode("error");
			}			

		}
		catch(IllegalArgumentException e)
		{
			// An IllegalArgumentException raised while building the expression or scheduling is
			// also turned into an error result.
			logError("Could not execute service", e);
			bean.setResultCode("error");
		}
		return bean;
	}

	public void dispose() 
	{}
	
	static Class quartzServiceClass;
}
