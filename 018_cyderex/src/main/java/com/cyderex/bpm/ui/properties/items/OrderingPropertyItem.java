/*
 * Fixes the label provider of the ordering item to BPMElementLabelProvider and passes false as the
 * superclass's last argument. The attribute name, label, element expression and editor count are
 * forwarded unchanged.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.ui.properties.AbstractOrderingPropertyItem;

/**
 * Reorders the elements chosen by elementsExpr (pools of a process, lanes of a pool, parameters),
 * labelling them with the BPM label provider.
 */
public class OrderingPropertyItem extends AbstractOrderingPropertyItem {

	public OrderingPropertyItem(final String attrName, final String labelText,
									final String elementsExpr, int externalEditorsCount) {
		super(attrName, labelText, elementsExpr, externalEditorsCount,
				BPMElementLabelProvider.INSTANCE, false);
	}

}
