/*
 * A condition section for fields that limits the inherited condition editor to the FIELD and
 * FIELD_DISABLE types. It is editable only when the element belongs to the viewer's model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.operations.VisibilityConditionTypes;

import java.util.ArrayList;
import java.util.List;

public class FieldConditionPropertySection extends AbstractConditionPropertySection {
	
	/**
	 * The static block fills this list once and all instances share it. getAvailableTypes returns
	 * the list itself, so callers must treat it as read-only.
	 */
	private static final List<VisibilityConditionTypes.Type> AVAILABLE_TYPES = new ArrayList<VisibilityConditionTypes.Type>();
	static {
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.FIELD);
		AVAILABLE_TYPES.add(VisibilityConditionTypes.Type.FIELD_DISABLE);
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
