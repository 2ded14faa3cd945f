/*
 * Selector condition on a relationship role chain. It is built through SubUnitType and adds only
 * its role-condition icon and descriptor.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IRelationshipRoleCondition;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitType;

import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class RelationshipRoleCondition extends SubUnitType implements
		IRelationshipRoleCondition {
	public RelationshipRoleCondition(Element elem, IUnitType unitType,
			IUnitModel unitModel, IUnitModelElement parent) {
		super(expand(elem), unitType, unitModel, parent);
	}

	/**
	 * Evaluated ahead of the super constructor so that a subclass could alter the definition
	 * before it is parsed; here it is returned as is.
	 */
	private static Element expand(Element elem) {
		return elem;
	}

	@Override
	public Image getIcon() {
		return UnitsImages.get(UnitsImages.Key.REL_ROLE_CONDITION);
	}

	@Override
	public ImageDescriptor getIconDescriptor() {
		return UnitsImages.getDescriptor(UnitsImages.Key.REL_ROLE_CONDITION);
	}
}
