/*
 * Typed view of a Package in the data model, holding entities, relationships and nested packages,
 * as IDataModel does.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The package: element <Package> of the web project model.
 */
public interface IPackage extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Package";

	List<IEntity> getEntityList();

	List<IPackage> getPackageList();

	List<IRelationship> getRelationshipList();
}
