/*
 * Wraps a DeploymentPlan element and lists the DeploymentTask elements directly beneath it.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IDeploymentPlan}.
 */
public class DeploymentPlan extends WebMLElement implements IDeploymentPlan {

	public static final QName QNAME = getQName("DeploymentPlan");

	private static final Class<IDeploymentPlan> PUBLIC_TYPE = IDeploymentPlan.class;

	public DeploymentPlan(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDeploymentPlan> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Only direct DeploymentTask children are listed, and the DeploymentTask wrapper adds no
	 * accessors beyond its public type.
	 */
	public List<IDeploymentTask> getDeploymentTaskList() {
		return selectElements("DeploymentTask");
	}
}
