/*
 * Orders the elements picked by an expression for the given attribute, labelling them with the
 * shared WebML label provider.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.ui.properties.AbstractOrderingPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class OrderingPropertyItem extends AbstractOrderingPropertyItem {

	public OrderingPropertyItem(final String attrName, final String labelText, 
									final String elementsExpr, int externalEditorsCount) {
		super(attrName, labelText, elementsExpr, externalEditorsCount, 
				WebMLElementLabelProvider.INSTANCE, false);
	}

}
