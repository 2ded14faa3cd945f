package com.cyderex.ide.components.core.model.validation;

import java.util.List;

import org.eclipse.core.resources.IFolder;

import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.ide.components.core.IComponentsProject;

/**
 * A validation rule, read from the ValidationRule.xml of its folder in a components project.
 */
public interface IValidationRule extends IValidationContainer {

	List<ISelector> getSelectorList();

	String getType();

	String getUnitContexts();

	/** The rule's folder in the workspace; null for a rule installed in a bundle. */
	IFolder getWorkspaceFolder();

	/** The rule's folder in its bundle; null for a workspace rule. */
	BundleEntry getBundleEntry();

	String getName();

	IComponentsProject getProject();
}
