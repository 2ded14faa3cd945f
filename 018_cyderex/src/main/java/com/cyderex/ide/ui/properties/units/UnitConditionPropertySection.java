/*
 * Offers six visibility condition types for units. Editing is allowed only when the parent section
 * is editable and belongToViewerModel returns true.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.ide.core.operations.VisibilityConditionTypes.Type;
import com.cyderex.ide.ui.properties.AbstractConditionPropertySection;

import java.util.ArrayList;
import java.util.List;

public class UnitConditionPropertySection extends
		AbstractConditionPropertySection {

	/**
	 * The list is built once in the static block. getAvailableTypes returns this same instance to
	 * every caller, so changing it would change it for every section.
	 */
	private static final List<Type> AVAILABLE_TYPES = new ArrayList<Type>();

	static {
		AVAILABLE_TYPES.add(Type.UNIT);
		AVAILABLE_TYPES.add(Type.ATTRIBUTE);
		AVAILABLE_TYPES.add(Type.FIELD);
		AVAILABLE_TYPES.add(Type.FIELD_DISABLE);
		AVAILABLE_TYPES.add(Type.LINK);
		AVAILABLE_TYPES.add(Type.LINK_DISABLE);
	}

	@Override
	protected List<Type> getAvailableTypes() {
		return AVAILABLE_TYPES;
	}

	@Override
	protected boolean valuateEditablePropertySection() {
    	//if the parent section is not editable no control should be editable
    	boolean parentEditable = super.valuateEditablePropertySection();
    	if (!parentEditable)
    		return false;
    	return belongToViewerModel();
    }

}
