/*
 * Accepts a generalization when the inherited check passes for its super entity; every other
 * element type is rejected without calling check.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGeneralization;

public final class PersistentGeneralizationPropertySectionFilter extends
		AbstractPersistentPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		if (model instanceof IGeneralization) {
				IGeneralization gen = (IGeneralization) model;
				return check(gen.getSuperEntity());
		}
		return false;
	}

}
