/*
 * Shared base of exclusive and inclusive gateways that exposes simple and business object
 * parameters separately and through a general list typed as IBPMElement.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * Exclusive or inclusive gateway: its parameters decide the outgoing flow.
 */
public interface IChoiceGateway extends IGateway {

	public List<ISimpleParameters> getSimpleParametersList();

	public List<IBusinessObjectParameter> getBusinessObjectParameterList();

	public List<IBPMElement> getParameterList();
}
