/*
 * Wraps a Task element on top of AbstractTask. It exposes its simple-parameter groups and
 * business-object parameters separately and together, and installs a post-update strategy.
 * IParameter deletions elsewhere rely on that strategy to keep these children consistent.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.core.operations.TaskPostUpdateStrategy;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Task element (ITask).
 */
public class Task extends AbstractTask implements ITask {

	public static final QName QNAME = getQName("Task");

	private static final Class<ITask> PUBLIC_TYPE = ITask.class;

	public Task(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ITask> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IBusinessObjectParameter> getBusinessObjectParameterList() {
		return selectElements("BusinessObjectParameter");
	}

	public List<IBPMElement> getParameterList() {
		// An XPath union of two element names, so SimpleParameters groups and
		// BusinessObjectParameter elements come back in one list typed only as IBPMElement. The
		// two separate getters return each kind alone.
		return selectElements("SimpleParameters | BusinessObjectParameter");
	}

	/**
	 * Returns only the SimpleParameters groups; the individual SimpleParameter elements sit one
	 * level lower, under each group.
	 */
	public List<ISimpleParameters> getSimpleParametersList() {
		return selectElements("SimpleParameters");
	}

	/**
	 * After a change, the activity parameters that no longer match the process parameters are removed.
	 */
	@Override
	public IMFPostUpdateStrategy<? extends IMFElement> getPostUpdateStrategy() {
		// The same shared INSTANCE serves every task.
		return TaskPostUpdateStrategy.INSTANCE;
	}
}
