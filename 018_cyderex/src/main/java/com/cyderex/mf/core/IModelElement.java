/*
 * Model element contract: access to its document and parent, XPath selection of elements and
 * values, and string values of properties named by class.
 */
package com.cyderex.mf.core;

import java.util.List;

/**
 * An element of a model read from a descriptor: navigated by XPath, its properties read by the
 * property's class.
 */
public interface IModelElement {

	Class<? extends IModelElement> getPublicType();

	IModelDocument getDocument();

	IModelElement getParentElement();

	IModelElement selectSingle(String xpathExpr);

	List<IModelElement> select(String xpathExpr);

	String valueOf(String xpathExpr);

	String getStringValue(Class<? extends IModelProperty> prop);

	String getText();
}
