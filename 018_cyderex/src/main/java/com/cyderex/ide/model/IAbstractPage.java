/*
 * Declares the child lists and the grid shared by page-like elements; IGenericPage and the
 * content, hybrid and operation module interfaces all extend it.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The abstract page: common part of several web project model elements.
 */
public interface IAbstractPage extends IWebMLElement {

	List<IPage> getPageList();

	List<IAlternative> getAlternativeList();

	List<IContentUnit> getContentUnitList();

	List<IVariable> getVariableList();

	List<IConditionExpression> getConditionExpressionList();

	List<ICustomLocation> getCustomLocationList();

	IGrid getGrid();
}
