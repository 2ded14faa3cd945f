/*
 * A validation rule read from a components project. As a container it holds properties and
 * sub-elements, and it adds its selectors, its type and unit contexts, and where it lives. That is
 * a workspace folder or a bundle entry, with the other left null.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

import java.util.List;

import org.eclipse.core.resources.IFolder;

import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.ide.components.core.IComponentsProject;

/**
 * A validation rule, read from the ValidationRule.xml of its folder in a components project.
 */
public interface IValidationRule extends IValidationContainer {

	/** What the rule checks: one field, or the fields of its unit together. */
	final class Type implements IModelProperty {
		private Type() {
		}

		public enum Value {
			/**
			 * These strings are what ValidationSearchCriteria compares with getType() exactly;
			 * UNIT.get() gives "unit", and a rule whose type is "Unit" does not match.
			 */
			SINGLE_FIELD("singleField"), UNIT("unit");

			private final String value;

			private Value(String value) {
				this.value = value;
			}

			/** The value of the rule's type attribute. */
			public String get() {
				return value;
			}
		}
	}


	List<ISelector> getSelectorList();

	String getType();

	/**
	 * This is the raw text. ValidationSearchCriteria splits it on spaces, commas, tabs and line
	 * breaks, and treats null or empty as "every unit type".
	 */
	String getUnitContexts();

	/** The rule's folder in the workspace; null for a rule installed in a bundle. */
	IFolder getWorkspaceFolder();

	/** The rule's folder in its bundle; null for a workspace rule. */
	BundleEntry getBundleEntry();

	String getName();

	IComponentsProject getProject();
}
