/*
 * A read-only view of a project that supplies validation rules. It gives the project's name, its
 * workspace project if it has one, its parsed rules, and lazy access to its files by a path
 * relative to the project.
 */
package com.cyderex.ide.components.core;

import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IProject;

import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.google.common.io.InputSupplier;

/**
 * A project that provides components (validation rules) to web projects.
 */
public interface IComponentsProject {

	String getName();

	/** The workspace project, or null for a project installed as a bundle. */
	IProject getWorkspaceProject();

	List<IValidationRule> getValidationRules();

	/**
	 * The contents of a file of the project, by its path in the project (e.g.
	 * "ValidationRules/Mandatory/Layout/Bundle.xml"); null if there is no such file.
	 */
	InputSupplier<InputStream> getResourceInput(String path);
}
