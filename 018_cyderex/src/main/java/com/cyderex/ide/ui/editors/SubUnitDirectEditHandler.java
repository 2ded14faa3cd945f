/*
 * Name direct editing, turned off for sub-units whose sub-unit type is a selector; every other
 * model falls back to the inherited enablement rule.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;

public class SubUnitDirectEditHandler extends NameDirectEditHandler {

	@Override
	public boolean isEnabled(IMFElement model) {
		if (model instanceof ISubUnit) {
			ISubUnit subUnit=(ISubUnit)model;
			ISubUnitType subUnitType=UnitHelper.getSubUnitType(subUnit);
			if( subUnitType instanceof ISelector ) {
				return false;
			}
		}
		return super.isEnabled(model);
	}
}
