/*
 * Typed view of the DataModel that WebProject.getDataModel returns, listing entities, packages,
 * relationships, databases and sub-types; getEntityList and getAllEntityList are distinct
 * accessors.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The data model: element <DataModel> of the web project model.
 */
public interface IDataModel extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "DataModel";

	List<IEntity> getEntityList();

	List<IPackage> getPackageList();

	List<IRelationship> getRelationshipList();

	List<IEntity> getAllEntityList();

	List<IDatabase> getDatabaseList();

	List<ISubType> getSubTypeList();
}
