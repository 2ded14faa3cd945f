/*
 * Contract for model parts that render themselves as a dom4j Element.
 */
package com.cyderex.commons.mf.modeldoc.model;

import org.dom4j.Element;

public interface IModelDocElement {

	/*********************************************************************************************/
	Element createElement();

}
