/*
 * Condition section that is editable only when the base check passes and the element belongs to
 * the viewer model.
 */
package com.cyderex.ide.ui.properties;

public class CustomLocationConditionPropertySection
extends AbstractConditionPropertySection {

	@Override
	protected boolean valuateEditablePropertySection() {
		if (!super.valuateEditablePropertySection())
			return false;

		return belongToViewerModel();
	}
}
