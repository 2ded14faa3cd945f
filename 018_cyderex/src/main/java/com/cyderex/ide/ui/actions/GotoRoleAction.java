/*
 * Finds the role element that a unit or sub-unit refers to, for a go-to action that opens it in
 * the web project editor. computeTargetXPath reads the property holder of the unit's type and
 * tries the first REL_ROLE property, then the first REL_ROLE_CHAIN property. It returns an
 * id('...') XPath for the first candidate whose id exists in the model, and null in every other
 * case.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.SelectionExpressionHelper;

import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

public class GotoRoleAction extends GoToMFElementAction {
	public GotoRoleAction(IWorkbenchPart part) {
		super(part);
	}

	protected String computeTargetXPath(IMFElement model) {
		if (model instanceof IUnit || model instanceof ISubUnit) {
			IUnitPropertyHolder unitPropHolder = null;
			IUnit unit = null;
			ISubUnit subUnit = null;
			if (model instanceof IUnit) {
				unit = (IUnit) model;
				unitPropHolder = UnitHelper.getUnitType(unit);
			}
			// An element that is both a unit and a sub-unit ends up with the sub-unit type, since
			// this assignment runs second.
			if (model instanceof ISubUnit) {
				subUnit = (ISubUnit) model;
				unitPropHolder = UnitHelper.getSubUnitType(subUnit);
			}
			if (unitPropHolder != null) {
				List<IUnitProperty> roleProperty = unitPropHolder
						.getProperties(IUnitProperty.Type.REL_ROLE);
				if (!roleProperty.isEmpty()) {
					IUnitProperty property = roleProperty.get(0);
					// The property names the attribute that holds the role id. For example,
					// attributeName "role" with @role="r1" returns "id('r1')" when r1 resolves;
					// otherwise lookup falls through to the chain property.
					String attributeName = property.get("attributeName");
					String attributeValue = model.valueOf(new StringBuilder()
							.append("@").append(attributeName).toString());
					if (!attributeValue.equals("")
							&& model.getElementById(attributeValue) != null) {
						return new StringBuilder("id('").append(attributeValue)
								.append("')").toString();
					}
				}
				roleProperty = unitPropHolder
						.getProperties(IUnitProperty.Type.REL_ROLE_CHAIN);
				if (!roleProperty.isEmpty()) {
					IUnitProperty property = roleProperty.get(0);
					String attributeName = property.get("attributeName");
					String attributeValue = model.valueOf(new StringBuilder()
							.append("@").append(attributeName).toString());
					if (!attributeValue.equals("")) {
						// A chain value is reduced to a single id before the lookup, so only that
						// id is checked, not every role in the chain.
						attributeValue = SelectionExpressionHelper
								.getMostFarRoleId(attributeValue);
						if (model.getElementById(attributeValue) != null) {
							return new StringBuilder("id('")
									.append(attributeValue).append("')")
									.toString();
						}
					}
				}
			}
		}
		return null;
	}

	/** Web model elements open in the web project editor. */
	@Override
	protected String getEditorId() {
		return "com.cyderex.ide.ui.editors.WebProjectEditor"; //$NON-NLS-1$
	}
}
