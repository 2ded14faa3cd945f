/*
 * A validation property whose allowed values come from getEnumItemList. The EmptyInheritedLabel
 * key names one extra model property it can carry.
 */
package com.cyderex.ide.components.core.model.validation;

import java.util.List;

import com.cyderex.mf.core.IModelProperty;

/**
 * A property whose values are listed.
 */
public interface IEnumProperty extends IValidationProperty {

	final class EmptyInheritedLabel implements IModelProperty {
		private EmptyInheritedLabel() {
		}
	}

	List<IEnumItem> getEnumItemList();
}
