/*
 * Shows the order of an element's links and lets it be chosen through the superclass dialog. A
 * stored order attribute is handled by the superclass. When that attribute is blank, the ids of
 * the links matching the non-transport XPath are shown in document order. A content unit whose
 * type cannot place a layout unit shows an empty order.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class LinkOrderPropertyItem extends AbstractOrderPropertyItem {

	public LinkOrderPropertyItem(int externalEditorsCount) {
		super("linkOrder", "Link Order", "Link Order", "Link[@type != 'transport']",  externalEditorsCount);
	}

	@Override
	public boolean isValidElement(IMFElement element) {
		return element instanceof IGenericLink;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		if (model == null) {
			// With no model, the dialog prompt is cleared and the superclass shows the empty
			// state.
			setDescriptionDialog("");
			super.refresh(models, model, commonParent, data);
			return;
		}
		setDescriptionDialog("Choose link order for '"
				+ WebMLElementLabelProvider.INSTANCE.getText(model)
				+ "':");
		if (model instanceof IContentUnit) {
			IUnitType unitType = UnitHelper.getUnitType(model);
			if (unitType != null
					&& !unitType.canPlaceLayoutUnit()) {
				// An empty array is shown, so such units display no link order at all.
				refreshText(model, new String[]{});
				return;
			}
		}
		// A blank attribute means no order was saved, so each element matching baseXPath is listed
		// by id in the order selectElements returns. For example, links with ids l1 and l2 give
		// {l1, l2}.
		if (StringUtils.isBlank(model.valueOf("@" + this.attrName))) {
			List<String> idRefList = new ArrayList<String>();
			for (IMFElement availableElement : model.selectElements(baseXPath)) {
				idRefList.add(availableElement.valueOf("@id"));
			}
			String[] idRefs = idRefList.toArray(new String[] {});
			refreshText(model, idRefs);
		} else {
			super.refresh(models, model, commonParent, data);
		}
	}

	

}
