/*
 * Wraps a WebModel element and exposes each kind of its child elements as a typed list. Each
 * getter hands one child name to the inherited selectElements, and getPublicType reports IWebModel
 * as the interface this object is seen through.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IUnitConfiguration;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebModel;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IWebModel}.
 */
public class WebModel extends WebMLElement implements IWebModel {

	public static final QName QNAME = getQName("WebModel");

	private static final Class<IWebModel> PUBLIC_TYPE = IWebModel.class;

	public WebModel(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IWebModel> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Names here are relative to this element, while WebProject selects the same kind of views
	 * from its side with the path WebModel/SiteView.
	 */
	public List<ISiteView> getSiteViewList() {
		return selectElements("SiteView");
	}

	public List<IModuleView> getModuleViewList() {
		return selectElements("ModuleView");
	}

	public List<IServiceView> getServiceViewList() {
		return selectElements("ServiceView");
	}

	public List<IConditionExpression> getConditionExpressionList() {
		return selectElements("ConditionExpression");
	}

	public List<IContextParameter> getContextParameterList() {
		return selectElements("ContextParameter");
	}

	public List<ILocale> getLocaleList() {
		return selectElements("Locale");
	}

	public List<IVariable> getVariableList() {
		return selectElements("Variable");
	}

	/**
	 * Unlike the other names here, this one keeps the layout: prefix, the same form the layout
	 * interfaces use in QUALIFIED_NAME, such as layout:Cell.
	 */
	public List<IUnitConfiguration> getUnitConfigurationList() {
		return selectElements("layout:UnitConfiguration");
	}
}
