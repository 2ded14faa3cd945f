/*
 * Relationship element type, bound to class Relationship by WebMLModelInitializer, giving both
 * roles, both end entities and whether the relationship is derived.
 */
package com.cyderex.ide.model;

/**
 * The relationship: element <Relationship> of the web project model.
 */
public interface IRelationship extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Relationship";

	IRelationshipRole1 getRelationshipRole1();

	IRelationshipRole2 getRelationshipRole2();

	IEntity getSourceEntity();

	IEntity getTargetEntity();

	boolean isDerived();
}
