/*
 * Root type of the web project model, both an IMFRootElement and an IWebMLElement, and the only
 * public root type WebMLModelInitializer registers. Its getters reach the web model, data model,
 * service data providers, running profiles, BPM resources, deployment configurations and plans,
 * and the three kinds of view.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Collection;
import java.util.List;

/**
 * The web project: element <WebProject> of the web project model.
 */
public interface IWebProject extends IMFRootElement, IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "WebProject";

	IWebModel getWebModel();

	IDataModel getDataModel();

	IServiceDataProviders getServiceDataProviders();

	IRunningProfiles getRunningProfiles();

	IBPMResources getBPMResources();

	List<IDeploymentConfiguration> getDeploymentConfigurationList();

	List<IDeploymentPlan> getDeploymentPlanList();

	List<ISiteView> getSiteViewList();

	List<IModuleView> getModuleViewList();

	List<IServiceView> getServiceViewList();

	Collection<IMFElement> getElementsWithId();
}
