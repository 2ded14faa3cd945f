package com.cyderex.ide.model;

/**
 * The relationship role1: element <RelationshipRole1> of the web project model.
 */
public interface IRelationshipRole1 extends IRelationshipRole {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "RelationshipRole1";
}
