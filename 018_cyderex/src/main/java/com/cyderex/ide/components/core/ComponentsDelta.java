/*
 * An immutable record of one change to the components model. Its Type says whether the change is
 * about a project, a validation rule or a rule's file, and listeners read the matching subject
 * through the getters.
 */
package com.cyderex.ide.components.core;

import com.cyderex.ide.components.core.model.validation.IValidationRule;

import org.eclipse.core.resources.IFile;

/**
 * One change to the components model: a project, a validation rule or a file of a rule.
 */
public final class ComponentsDelta {

	public enum Type {
		PROJECT_ADDED, PROJECT_REMOVED, VALIDATION_RULE_ADDED, VALIDATION_RULE_CHANGED, VALIDATION_RULE_REMOVED,
		FILE_ADDED, FILE_CHANGED, FILE_REMOVED
	}

	private final Type type;
	private final IComponentsProject project;
	private final IValidationRule validationRule;
	private final IFile file;

	public ComponentsDelta(Type type, IComponentsProject project, IValidationRule validationRule, IFile file) {
		this.type = type;
		this.project = project;
		this.validationRule = validationRule;
		this.file = file;
	}

	public Type getType() {
		return type;
	}

	public IComponentsProject getProject() {
		return project;
	}

	/** The rule added, changed or removed; null for other changes. */
	public IValidationRule getValidationRule() {
		return validationRule;
	}

	/** The file added, changed or removed; null for other changes. */
	public IFile getFile() {
		return file;
	}

	public String toString() {
		// Prints the most specific subject that is set: the file's full path first, else the
		// rule's name, else the project. A FILE_REMOVED delta that also has a rule and a project
		// therefore prints only the file path.
		return type + " " + (file != null ? file.getFullPath() : validationRule != null ? validationRule.getName() : project);
	}
}
