/*
 * Wraps a Relationship element whose two roles are child elements and whose two entities are named
 * by id attributes and resolved through getElementById. The role classes call back into these
 * methods to find their own ends.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IRelationship}.
 */
public class Relationship extends WebMLElement implements IRelationship {

	public static final QName QNAME = getQName("Relationship");

	private static final Class<IRelationship> PUBLIC_TYPE = IRelationship.class;

	public Relationship(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IRelationship> getPublicType() {
		return PUBLIC_TYPE;
	}

	public IRelationshipRole1 getRelationshipRole1() {
		return selectSingleElement("RelationshipRole1");
	}

	public IRelationshipRole2 getRelationshipRole2() {
		return selectSingleElement("RelationshipRole2");
	}

	public IEntity getSourceEntity() {
		// The attribute must hold the id of an entity, because the element found is cast to
		// IEntity.
		return (IEntity) getElementById(valueOf("@sourceEntity"));
	}

	public IEntity getTargetEntity() {
		return (IEntity) getElementById(valueOf("@targetEntity"));
	}

	public boolean isDerived() {
		// A relationship is derived when either role has a non-empty derivationQuery. A missing
		// role or attribute reads as an empty string, so it does not count.
		return !"".equals(valueOf("RelationshipRole1/@derivationQuery")) || !"".equals(valueOf("RelationshipRole2/@derivationQuery"));
	}
}
