/*
 * Typed view of a ModuleView, reached from WebModel or WebProject, listing its content, hybrid and
 * operation modules and its module packages.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The module view: element <ModuleView> of the web project model.
 */
public interface IModuleView extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ModuleView";

	List<IContentModule> getContentModuleList();

	List<IHybridModule> getHybridModuleList();

	List<IOperationModule> getOperationModuleList();

	List<IModulePackage> getModulePackageList();
}
