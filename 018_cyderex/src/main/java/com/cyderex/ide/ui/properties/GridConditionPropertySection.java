/*
 * Makes the condition section editable only when the base check passes and belongToViewerModel()
 * returns true.
 */
package com.cyderex.ide.ui.properties;

public class GridConditionPropertySection extends AbstractConditionPropertySection {
	
	@Override
	protected boolean valuateEditablePropertySection() {
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
		return belongToViewerModel();
	}
	
}
