/*
 * Condition section for links that offers only the LINK and LINK_DISABLE visibility types and is
 * editable only when the base checks pass and the element belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.operations.VisibilityConditionTypes;

import java.util.ArrayList;
import java.util.List;

public class LinkConditionPropertySection extends
		AbstractConditionPropertySection {
	
	/**
	 * Built once in the static initializer and returned by getAvailableTypes to every instance.
	 */
	private static final List<VisibilityConditionTypes.Type>	AVAILABLE_TYPES;
	static{
		AVAILABLE_TYPES = new ArrayList<VisibilityConditionTypes.Type>();
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.LINK);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.LINK_DISABLE);
	}
		
	
	
	@Override
	protected List<VisibilityConditionTypes.Type> getAvailableTypes() {
		return AVAILABLE_TYPES;
	}
	
	@Override
	protected boolean valuateEditablePropertySection() {
		if (!super.valuateEditablePropertySection()) {
			return false;
		}

		return belongToViewerModel();
	}

}
