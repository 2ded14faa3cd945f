package com.cyderex.ide.components.core;

import java.util.List;

import org.eclipse.core.resources.IProject;

import com.cyderex.ide.components.core.model.validation.IValidationRule;

/**
 * A project that provides components (validation rules) to web projects.
 */
public interface IComponentsProject {

	String getName();

	/** The workspace project, or null for a project installed as a bundle. */
	IProject getWorkspaceProject();

	List<IValidationRule> getValidationRules();
}
