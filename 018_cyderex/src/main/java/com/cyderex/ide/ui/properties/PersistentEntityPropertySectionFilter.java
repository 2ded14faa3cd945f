/*
 * Accepts entity elements whenever the inherited check passes for them; every non-entity element
 * is rejected without calling check.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IEntity;

public final class PersistentEntityPropertySectionFilter extends
		AbstractPersistentPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		if (model instanceof IEntity) {
				IEntity entity = (IEntity) model;
				return check(entity);
		}
		return false;
	}

}
