/*
 * Root of the model built from one descriptor. The constructor creates a fresh document registry,
 * registers the root element in it, stores the folder name and the workspace and bundle locations,
 * and then builds the whole element tree through readChildren. The name serves as the model name
 * for normalized prefixes and labels and as the string form.
 */
package com.cyderex.ide.components.internal.core;

import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.mf.core.IModelElement;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.core.resources.IFolder;

/**
 * A validation rule: the root element (ValidationRule) of the descriptor in the folder
 * ValidationRules/&lt;name&gt; of a components project. Its elements in the web model are named
 * after the folder.
 */
public final class ValidationRule extends ValidationContainer implements IValidationRule {

	private final String name;
	private final IComponentsProject project;
	private final IFolder workspaceFolder;
	private final BundleEntry bundleEntry;

	public ValidationRule(Element root, String name, IComponentsProject project, IFolder workspaceFolder,
			BundleEntry bundleEntry) {
		// A new Document for each rule keeps the element lookups of different rules apart. The
		// null parent marks this element as the root.
		super(root, null, new Document());
		this.name = name;
		this.project = project;
		this.workspaceFolder = workspaceFolder;
		this.bundleEntry = bundleEntry;
		// Called last, so name and the other fields are already set while the child elements are
		// created from the descriptor.
		readChildren(this);
	}

	String getModelName() {
		return name;
	}

	public Class<? extends IModelElement> getPublicType() {
		return IValidationRule.class;
	}

	public List<ISelector> getSelectorList() {
		return children(ISelector.class);
	}

	public String getType() {
		// The property class's simple name is Type, so this reads @type, or "" when it is absent.
		return getStringValue(IValidationRule.Type.class);
	}

	/** The unit types whose units may hold the rule, separated by blanks or commas; empty for all. */
	public String getUnitContexts() {
		return elem.attributeValue("unitContexts", "");
	}

	public IFolder getWorkspaceFolder() {
		return workspaceFolder;
	}

	public BundleEntry getBundleEntry() {
		return bundleEntry;
	}

	public String getName() {
		return name;
	}

	public IComponentsProject getProject() {
		return project;
	}

	public IValidationRule getValidationRule() {
		return this;
	}

	public String toString() {
		return name;
	}
}
