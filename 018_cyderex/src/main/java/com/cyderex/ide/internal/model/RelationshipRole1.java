/*
 * Wraps the first role of a Relationship, whose parent element is that relationship. Everything
 * except the join columns and the derivation test is delegated upward: the sibling roles and both
 * entities are read from the parent, so the role stores no references of its own.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IRelationshipRole1}.
 */
public class RelationshipRole1 extends WebMLElement implements IRelationshipRole1 {

	public static final QName QNAME = getQName("RelationshipRole1");

	private static final Class<IRelationshipRole1> PUBLIC_TYPE = IRelationshipRole1.class;

	public RelationshipRole1(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IRelationshipRole1> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IJoinColumn> getJoinColumnList() {
		return selectElements("db:JoinColumn");
	}

	public IRelationshipRole1 getRelationshipRole1() {
		return getRelationship().getRelationshipRole1();
	}

	public IRelationshipRole2 getRelationshipRole2() {
		return getRelationship().getRelationshipRole2();
	}

	public IRelationship getRelationship() {
		// The cast assumes the role sits directly under a Relationship element.
		return (IRelationship) getParentElement();
	}

	public IEntity getSourceEntity() {
		// This object is an IRelationshipRole1, so the role's source is the relationship's source
		// entity. In the same way, getTargetEntity returns the relationship's target entity.
		return this instanceof IRelationshipRole1 ? getRelationship().getSourceEntity() : getRelationship().getTargetEntity();
	}

	public IEntity getTargetEntity() {
		return this instanceof IRelationshipRole1 ? getRelationship().getTargetEntity() : getRelationship().getSourceEntity();
	}

	public boolean isDerived() {
		return !"".equals(valueOf("@derivationQuery"));
	}
}
