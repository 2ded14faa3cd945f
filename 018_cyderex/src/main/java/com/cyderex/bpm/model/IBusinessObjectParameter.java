/*
 * Parameter element whose content is a list of property parameters; choice gateways list it among
 * their parameters.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * BusinessObjectParameter element of a process model.
 */
public interface IBusinessObjectParameter extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "BusinessObjectParameter"; //$NON-NLS-1$

	public List<IPropertyParameter> getPropertyParameterList();
}
