/*
 * Typed view of a Generalization between entities, giving its join columns and its super, source
 * and target entities as separate accessors.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The generalization: element <Generalization> of the web project model.
 */
public interface IGeneralization extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Generalization";

	List<IJoinColumn> getJoinColumnList();

	IEntity getSuperEntity();

	IEntity getSourceEntity();

	IEntity getTargetEntity();
}
