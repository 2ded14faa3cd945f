package com.cyderex.ide.model;

/**
 * The relationship role2: element <RelationshipRole2> of the web project model.
 */
public interface IRelationshipRole2 extends IRelationshipRole {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "RelationshipRole2";
}
