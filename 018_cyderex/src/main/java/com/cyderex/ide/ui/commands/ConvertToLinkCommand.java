/*
 * Converts a generic link into a plain link and sets its type attribute from the source and target
 * elements. This override does not call the default, so code and codeRef are not copied for this
 * target type.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.units.core.IUnitType;

public class ConvertToLinkCommand extends ConvertToGenerictLinkCommand {

	public ConvertToLinkCommand(IGenericLink link, ClipboardElementSet clipboardElementSet) {
		super(link,ILink.class, "Link", clipboardElementSet);
	}

	@Override
	protected void setExtraAttributes(IGenericLink newLink, IGenericLink oldLink, IMFElement sourceModel, IMFElement targetModel) {
		String type = "";
		if (sourceModel instanceof IUnit) {
			IUnitType unitType = UnitHelper.getUnitType(sourceModel);
			if (unitType!=null) {
				type = getLinkType(sourceModel, targetModel, unitType);
			}
		}
		// An empty result falls back to "normal". This covers a source that is not a unit, a unit
		// with no known unit type, and a unit type that returns an empty default.
		if (type.equals("")) {
			type = "normal";
		}
		setAttribute(newLink, "type", type);
	}

	/**
	 * Rules are checked in order. A source operation unit gives "transport". A target operation
	 * unit gives the unit type's default towards-operation type. A target content unit on the same
	 * top-level page gives the intra-page default. Anything else, including different pages or no
	 * page, gives "normal".
	 */
	private String getLinkType(IMFElement sourceModel, IMFElement targetModel,
			IUnitType unitType) {
		if (sourceModel instanceof IOperationUnit) {
			return "transport";
		} else if (targetModel instanceof IOperationUnit) {
			return unitType.getDefaultTowardsOperationLinkType();
		}
		else if (targetModel instanceof IContentUnit) {
			IAbstractPage page1 = WebModelHelper.getTopLevelAbstractPage(sourceModel);
			IAbstractPage page2 = WebModelHelper.getTopLevelAbstractPage(targetModel);
			// Pages are compared by identity, and a null top-level page never counts as the same
			// page.
			if (page1 != null && page1 == page2) {
				return unitType.getDefaultIntraPageLinkType();
			}
			else {
				return "normal";
			}
			
		}
		return "normal";
	}

}
