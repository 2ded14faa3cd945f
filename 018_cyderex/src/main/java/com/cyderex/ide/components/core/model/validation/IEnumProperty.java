package com.cyderex.ide.components.core.model.validation;

import java.util.List;

/**
 * A property whose values are listed.
 */
public interface IEnumProperty extends IValidationProperty {

	List<IEnumItem> getEnumItemList();
}
