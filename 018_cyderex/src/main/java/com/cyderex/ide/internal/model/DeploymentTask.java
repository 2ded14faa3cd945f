/*
 * Wraps a DeploymentTask element, the item type of DeploymentPlan.getDeploymentTaskList, and
 * reports IDeploymentTask as its public type with no accessors of its own.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDeploymentTask;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IDeploymentTask}.
 */
public class DeploymentTask extends WebMLElement implements IDeploymentTask {

	public static final QName QNAME = getQName("DeploymentTask");

	private static final Class<IDeploymentTask> PUBLIC_TYPE = IDeploymentTask.class;

	public DeploymentTask(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDeploymentTask> getPublicType() {
		return PUBLIC_TYPE;
	}
}
