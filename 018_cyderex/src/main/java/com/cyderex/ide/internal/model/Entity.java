/*
 * Wraps an Entity element and ties it to the rest of the data model. Its attributes come from
 * child elements, its supertype comes from a Generalization child, and the relationships and
 * generalizations that point at it are found by id reference. getAllAttributeList climbs the
 * supertype chain recursively.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IRelationship;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IEntity}.
 */
public class Entity extends WebMLElement implements IEntity {

	public static final QName QNAME = getQName("Entity");

	private static final Class<IEntity> PUBLIC_TYPE = IEntity.class;

	public Entity(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEntity> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IAttribute> getAttributeList() {
		return selectElements("Attribute");
	}

	public IGeneralization getGeneralization() {
		return selectSingleElement("Generalization");
	}

	/**
	 * Inherited attributes come first. For C extending B extending A, the result is A's
	 * attributes, then B's, then C's own. The superEntity != this test stops a generalization that
	 * names its own entity.
	 */
	public List<IAttribute> getAllAttributeList() {
		List<IAttribute> list = new ArrayList<IAttribute>(getAttributeList());
		IGeneralization gen = getGeneralization();
		IEntity superEntity = gen != null ? gen.getSuperEntity() : null;
		if (superEntity != null && superEntity != this) {
			list.addAll(0, superEntity.getAllAttributeList());
		}
		return list;
	}

	public List<IAttribute> getGraphAttributeList() {
		// Only a gr:hideAttributes value of exactly "true" yields a fresh empty list. Any other
		// value returns the normal attribute list.
		return "true".equals(valueOf("@gr:hideAttributes")) ? new ArrayList<IAttribute>() : getAttributeList();
	}

	public List<IRelationship> getOutgoingRelationshipList() {
		// Outgoing and incoming lists differ only in which Relationship attribute must hold this
		// entity's id: sourceEntity or targetEntity.
		return selectByIdRef("Relationship", "sourceEntity");
	}

	public List<IRelationship> getIncomingRelationshipList() {
		return selectByIdRef("Relationship", "targetEntity");
	}

	public List<IGeneralization> getIncomingGeneralizationList() {
		return selectByIdRef("Generalization", "superEntity");
	}

	public boolean isDerived() {
		// Any derivationQuery value other than the empty string, even plain whitespace, marks the
		// entity as derived.
		return !"".equals(valueOf("@derivationQuery"));
	}

	public boolean isSubEntity() {
		return getGeneralization() != null;
	}
}
