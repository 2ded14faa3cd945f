/*
 * Condition section that offers only the ATTRIBUTE visibility condition type and is editable only
 * for elements that belong to the viewer's model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.operations.VisibilityConditionTypes;

import java.util.ArrayList;
import java.util.List;

public class AttributeConditionPropertySection extends AbstractConditionPropertySection {
	/**
	 * Shared by every instance and returned as is, so callers must not modify it.
	 */
	private static final List<VisibilityConditionTypes.Type> AVAILABLE_TYPES = new ArrayList<VisibilityConditionTypes.Type>();
	static {
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.ATTRIBUTE);
	}
	/**
	 * @see com.cyderex.ide.ui.properties.AbstractConditionPropertySection#getAvailableTypes()
	 */
	@Override
	protected List<VisibilityConditionTypes.Type> getAvailableTypes() {
		return AVAILABLE_TYPES;
	}
	
	@Override
	protected boolean valuateEditablePropertySection() {
		// Both checks must pass: the superclass's rules first, then membership in the viewer's
		// model.
		if (!super.valuateEditablePropertySection()) 
			return false;
		return belongToViewerModel(); 
	}

}
