/*
 * WebModel element, the one whose baseVersion, site views and control attribute
 * WebMLModelConverter reads and writes; it lists site, module and service views, condition
 * expressions, context parameters, locales, variables and unit configurations.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The web model: element <WebModel> of the web project model.
 */
public interface IWebModel extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "WebModel";

	List<ISiteView> getSiteViewList();

	List<IModuleView> getModuleViewList();

	List<IServiceView> getServiceViewList();

	List<IConditionExpression> getConditionExpressionList();

	List<IContextParameter> getContextParameterList();

	List<ILocale> getLocaleList();

	List<IVariable> getVariableList();

	List<IUnitConfiguration> getUnitConfigurationList();
}
