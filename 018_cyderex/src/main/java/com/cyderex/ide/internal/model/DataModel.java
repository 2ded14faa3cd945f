/*
 * Wraps a DataModel element and offers its entities, packages, relationships, subtypes and
 * db:Database children as typed lists.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.ISubType;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IDataModel}.
 */
public class DataModel extends WebMLElement implements IDataModel {

	public static final QName QNAME = getQName("DataModel");

	private static final Class<IDataModel> PUBLIC_TYPE = IDataModel.class;

	public DataModel(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDataModel> getPublicType() {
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

	/**
	 * getEntityList reads only direct children, but .//Entity matches Entity elements at any depth
	 * below this one, so entities inside a Package child are also included.
	 */
	public List<IEntity> getAllEntityList() {
		return selectElements(".//Entity");
	}

	/**
	 * Databases are matched under the db prefix, unlike the other unprefixed children here, using
	 * the same name Database.QNAME is built from.
	 */
	public List<IDatabase> getDatabaseList() {
		return selectElements("db:Database");
	}

	public List<ISubType> getSubTypeList() {
		return selectElements("SubType");
	}
}
