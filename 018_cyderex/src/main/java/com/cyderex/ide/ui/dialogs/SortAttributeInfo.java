/*
 * Holds one sort entry: a non-empty reference string, a required attribute and an order string
 * that is never null. The order can be set as text or as a position in ORDER_VALUES, and an empty
 * order means the entry does not sort. Two entries are equal when their ref, attribute and order
 * all match. Matching refs with different attributes is logged as an exception before returning
 * false.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IAttribute;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class SortAttributeInfo {
	
	/**
	 * Index 0, the empty string, means unsorted; getOrderIndex and setOrder(int) convert between
	 * these positions and the order strings.
	 */
	public static final String[] ORDER_VALUES = {"", "ascending", "descending" };

	public final IAttribute attribute;
	public final String ref;
	private String order;

	public SortAttributeInfo(String ref, IAttribute attribute, String order) {
		this.ref = ref;
		this.attribute = attribute;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.ref));
		Preconditions.checkNotNull(this.attribute);
		setOrder(order);
	}
	
	public SortAttributeInfo(SortAttributeInfo sortAttr) {
		this(sortAttr.ref, sortAttr.attribute, sortAttr.order);
	}
	
	public String getOrder() {
		return order;
	}
	
	/**
	 * Returns -1 for an order string that is not in ORDER_VALUES, such as "asc".
	 */
	public int getOrderIndex() {
		return ArrayUtils.indexOf(ORDER_VALUES, order);
	}
	
	public void setOrder(String order) {
		// Null becomes "", so equals and hasOrder can call methods on order without a null check.
		this.order = StringUtils.defaultString(order);
	}
	
	public void setOrder(int orderIndex) {
		setOrder(ORDER_VALUES[orderIndex]);
	}

	public boolean hasOrder() {
		return !"".equals(order);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SortAttributeInfo))
			return false;
		SortAttributeInfo info = (SortAttributeInfo)obj;
		if (!ref.equals(info.ref))
			return false;
		else if (!ObjectUtils.equals(attribute, info.attribute)) {
			WRUIStartupPlugin.logException(new RuntimeException("Invalid attributes!"), "com.cyderex.ide.ui");
			return false;
		} else if (!order.equals(info.order))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return super.toString() + "Ref='" + ref + "' order='" + getOrder() + "'";
	}
	
}
