/*
 * Typed view of a ModulePackage: it lists content, hybrid and operation modules and further module
 * packages, so packages nest the same way IModuleView holds them.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The module package: element <ModulePackage> of the web project model.
 */
public interface IModulePackage extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ModulePackage";

	List<IContentModule> getContentModuleList();

	List<IHybridModule> getHybridModuleList();

	List<IOperationModule> getOperationModuleList();

	List<IModulePackage> getModulePackageList();
}
