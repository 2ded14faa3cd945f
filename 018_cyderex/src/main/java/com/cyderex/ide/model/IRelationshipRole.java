/*
 * Supertype of IRelationshipRole1 and IRelationshipRole2; a role reaches its join columns, its
 * relationship, both sibling roles, both end entities and the derived flag.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The relationship role: common part of several web project model elements.
 */
public interface IRelationshipRole extends IWebMLElement {

	List<IJoinColumn> getJoinColumnList();

	IRelationshipRole1 getRelationshipRole1();

	IRelationshipRole2 getRelationshipRole2();

	IRelationship getRelationship();

	IEntity getSourceEntity();

	IEntity getTargetEntity();

	boolean isDerived();
}
