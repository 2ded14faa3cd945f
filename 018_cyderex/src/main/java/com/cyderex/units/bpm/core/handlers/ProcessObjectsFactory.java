package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;

public class ProcessObjectsFactory extends BPHelper {

	private final ExecutionContext executionCtx;

	protected ProcessObjectsFactory(ExecutionContext executionCtx)
			throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/**
	 * Creates and immediately persists a new {@code ProcessInstance} connected
	 * to the specified {@code process}. If {@code index != -1}, the related
	 * {@code processInstanceSubProcessIndex} attribute is setted to the
	 * specified {@code index}.
	 * 
	 * @param process
	 *            the {@code Process} object
	 * @param index
	 *            {@code index != -1} refers to a {@code subprocess}
	 *            execution
	 * @return a new {@code ProcessInstance} object.
	 * @throws RTXException 
	 * 
	 * @see #createActivityInstance(Object, Object)
	 */
	public Object createNewProcessInstance(Object process, int index) throws RTXException {
		// The process is printed only when debug logging is on.
		if (log.isDebugEnabled())
			log.debug(new StringBuffer(
					"Create a new process instance: ").append(process)
					.toString());
		Class clazz = ms.getEntityClass("ProcessInstance");
		Object processInstance = BeanHelper.newInstance(clazz, service);
		connect(processInstance, process, "processInstance2Process");
		// -1 marks a top-level instance and leaves the sub-process index unset. Any other value,
		// including other negatives, is stored.
		if (index != -1) {
			setAttributeValue(processInstance,
					"processInstanceSubProcessIndex",
					new Integer(index));
		}
		executionCtx.hbSession.save(processInstance);
		// Flushing right after save writes the instance before this method returns.
		executionCtx.hbSession.flush();
		return processInstance;
	}

	/**
	 * Creates and immediately persists a new {@code ActivityInstance} connected
	 * to the specified {@code activityType} and {@code processInstance}.
	 * 
	 * @param activityType
	 *            the {@code Activity} object
	 * @param processInstance
	 * @throws RTXException 
	 * 
	 * @see #createNewProcessInstance(Object, int)
	 */
	public Object createActivityInstance(Object activityType,
			Object processInstance) throws RTXException {
		// The process lookup in this message runs only when debug logging is on.
		if (log.isDebugEnabled())
			log.debug(new StringBuffer("Create a new activity instance:'").append(activityType)
					.append("' for process '").append(getProcessByProcessInstance(processInstance)).append(
					"'").toString());
		Class clazz = ms.getEntityClass("ActivityInstance");
		Object activityInstance = BeanHelper.newInstance(clazz, service);
		connect(activityInstance, activityType, "activityInstance2ActivityType");
		connect(activityInstance, processInstance, "activityInstance2ProcessInstance", true);
		executionCtx.hbSession.save(activityInstance);
		// As with process instances, the new row is written before the instance is returned.
		executionCtx.hbSession.flush();
		return activityInstance;
	}

}
