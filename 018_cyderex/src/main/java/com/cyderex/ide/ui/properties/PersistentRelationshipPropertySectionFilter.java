/*
 * Accepts a relationship only when the inherited check passes for both its source and target
 * entities; the target is not checked once the source fails.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IRelationship;

public final class PersistentRelationshipPropertySectionFilter extends
		AbstractPersistentPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		if (model instanceof IRelationship) {
				IRelationship	rel = (IRelationship) model;
				return check(rel.getSourceEntity()) && check(rel.getTargetEntity());
		}
		return false;
	}

}
