/*
 * Typed view of an Attribute element, giving its db:JoinColumn elements and whether the attribute
 * is derived.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The attribute: element <Attribute> of the web project model.
 */
public interface IAttribute extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Attribute";

	List<IJoinColumn> getJoinColumnList();

	boolean isDerived();
}
