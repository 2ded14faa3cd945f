/*
 * Wraps a Job element and lists its triggers, its operation groups and the operation units held
 * inside its OperationUnits container.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.ITrigger;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IJob}.
 */
public class Job extends WebMLElement implements IJob {

	public static final QName QNAME = getQName("Job");

	private static final Class<IJob> PUBLIC_TYPE = IJob.class;

	public Job(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IJob> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IOperationGroup> getOperationGroupList() {
		return selectElements("OperationGroup");
	}

	public List<IOperationUnit> getOperationUnitList() {
		// The wildcard returns every child of OperationUnits, whatever the unit's element name,
		// while groups and triggers are matched by exact child name.
		return selectElements("OperationUnits/*");
	}

	public List<ITrigger> getTriggerList() {
		return selectElements("Trigger");
	}
}
