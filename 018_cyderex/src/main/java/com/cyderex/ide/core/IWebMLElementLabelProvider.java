package com.cyderex.ide.core;

/**
 * Labels of web model elements, as the core helpers need them to render expressions.
 */
public interface IWebMLElementLabelProvider {

	/**
	 * The label of a model element.
	 */
	String getText(Object element);
}
