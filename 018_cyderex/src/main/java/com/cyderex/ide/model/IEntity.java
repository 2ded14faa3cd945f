/*
 * Typed view of an Entity. Besides its own attributes it offers getAllAttributeList and
 * getGraphAttributeList, one generalization, relationships split by direction, incoming
 * generalizations, and derived and sub-entity flags.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The entity: element <Entity> of the web project model.
 */
public interface IEntity extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Entity";

	List<IAttribute> getAttributeList();

	IGeneralization getGeneralization();

	List<IAttribute> getAllAttributeList();

	List<IAttribute> getGraphAttributeList();

	List<IRelationship> getOutgoingRelationshipList();

	List<IRelationship> getIncomingRelationshipList();

	List<IGeneralization> getIncomingGeneralizationList();

	boolean isDerived();

	boolean isSubEntity();
}
