/*
 * Wraps a Package element and returns its direct Entity, Package and Relationship children as
 * typed lists. Each query uses only the child axis, so the entities of nested packages are reached
 * by calling the same methods on each result of getPackageList.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IRelationship;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IPackage}.
 */
public class Package extends WebMLElement implements IPackage {

	public static final QName QNAME = getQName("Package");

	private static final Class<IPackage> PUBLIC_TYPE = IPackage.class;

	public Package(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IPackage> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IEntity> getEntityList() {
		return selectElements("Entity");
	}

	public List<IPackage> getPackageList() {
		return selectElements("Package");
	}

	public List<IRelationship> getRelationshipList() {
		return selectElements("Relationship");
	}
}
