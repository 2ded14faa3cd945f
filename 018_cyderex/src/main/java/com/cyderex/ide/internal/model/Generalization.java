/*
 * Wraps a Generalization element, the child of an Entity that names its supertype, and resolves
 * both ends. The source is the enclosing entity, and the target is the entity whose id the
 * superEntity attribute holds.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IGeneralization}.
 */
public class Generalization extends WebMLElement implements IGeneralization {

	public static final QName QNAME = getQName("Generalization");

	private static final Class<IGeneralization> PUBLIC_TYPE = IGeneralization.class;

	public Generalization(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IGeneralization> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IJoinColumn> getJoinColumnList() {
		return selectElements("db:JoinColumn");
	}

	public IEntity getSuperEntity() {
		return (IEntity) getElementById(valueOf("@superEntity"));
	}

	public IEntity getSourceEntity() {
		// The cast relies on the Generalization sitting directly inside an Entity, which is where
		// Entity.getGeneralization looks for it.
		return (IEntity) getParentElement();
	}

	public IEntity getTargetEntity() {
		return getSuperEntity();
	}
}
