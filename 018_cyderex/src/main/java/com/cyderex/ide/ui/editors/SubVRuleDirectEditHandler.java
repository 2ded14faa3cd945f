/*
 * Name direct editing, turned off for sub validation rules whose validation container is a
 * selector; other models use the inherited rule.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.ISubVRule;

public class SubVRuleDirectEditHandler extends NameDirectEditHandler {

	@Override
	public boolean isEnabled(IMFElement model) {
		if (model instanceof ISubVRule) {
			IAbstractVRuleElement subVRule=(IAbstractVRuleElement)model;
			// ISelector here is the validation selector type, not the units one that the sub-unit
			// handler tests against.
			if( VRuleHelper.getValidationContainer(subVRule) instanceof ISelector ) {
				return false;
			}
		}
		return super.isEnabled(model);
	}
}
