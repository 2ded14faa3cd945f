package com.cyderex.units.content.rtx.beans;

import com.cyderex.rtx.validation.RTXNestedFormBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.list.GrowthList;
import org.apache.struts.action.ActionForm;

/**
 * This impelentation of a simple bean provides some services that make the bean
 * capable of understanding if it's empty and manipulating its content.
 *
 */
public class MultiEntryDataBean extends GrowthList {
	/**
	 * GrowthList is a commons-collections list whose add at an index beyond the end pads the gap
	 * with nulls, so it can hold null rows.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This method is overridden to obtain a growing
	 * list, that automatically extends its size to the added index, if it doesn't
	 * exist yet.
	 */
	public Object get(int index) {
		// Reading past the end grows the list. On an empty list, get(2) pads slots 0 and 1 with
		// null and puts a new row at 2, giving size 3.
		if (index >= size())
			addRow(index);
		else if (super.get(index) == null) {
			// The null slot is removed before inserting so the size and the positions of later
			// rows stay the same.
			remove(index);
			addRow(index);
		}
		// super.get is used so the read does not re-enter this overridden get.
		return super.get(index);
	}

	/**
	 * This method is used to get a row at a given
	 * index position in the list. It is useful in pages, to be able to access
	 * directly to the row properties in a synthetic way.
	 * If index is greater than the size of the list, it simply adds rows at the
	 * end of the list, until its size matches the index value.
	 *
	 * @param index The position of the bean row.
	 * @return The bean at (index+1)-th position.
	 */
	public MultiEntryRowBean getRowAt(int index) {
		return (MultiEntryRowBean) get(index);
	}

	/**
	 * Creates a new row to be added to the bean.
	 */
	public void addRow() {
		add(new MultiEntryRowBean());
	}

	/**
	 * Creates a new row in a given location.
	 *
	 * @param index
	 *            The position where to add the bean.
	 */
	public void addRow(int index) {
		add(index, new MultiEntryRowBean());
	}

	/**
	 * Truncates the original size of the list to the given one. If a size not
	 * less than the original one is given, it doesn't do anything. The truncation is
	 * performed from the last element backwards up to the (lastIndex+1)-th.
	 *
	 * @param lastIndex
	 *            The index at which to stop removal.
	 */
	public void truncate(int lastIndex) {
		// This leaves exactly lastIndex rows when lastIndex is zero or more. For example, size 5
		// and lastIndex 2 removes indices 4, 3 and 2.
		for (int i = size(); i > lastIndex; i--) {
			remove(i - 1);
		}
	}

	/**
	 * If a row bean, which is at index position, is simply a null value, this
	 * method will return true.
	 *
	 * @param index
	 *            The position of the row to check.
	 * @return true if the list at the given position is a null element, false
	 *         otherwise.
	 */
	public boolean isRowNull(int index) {
		// An index past the end reports false and does not grow the list.
		if (this.size() > index) {
			// super.get is needed here. The overridden get would replace the null with a new row
			// and always report false.
			if (super.get(index) == null)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Removes all null rows from the List
	 */
	public void removeNullRowBeans() {
		// Removing through the iterator avoids a ConcurrentModificationException during the scan.
		for (Iterator iter = iterator(); iter.hasNext();)
		{
			Object element = iter.next();
			if (element == null)
				iter.remove();
		}
	}

	/**
	 * This class is used to describe a row. It provides the basic services to
	 * dynamically add and remove properties (beans) from an underlying map, and
	 * it is very easy to use in pages, though allowing the creation of
	 * arbitrary beans.
	 *
	 */
	public static class MultiEntryRowBean extends ActionForm implements RTXNestedFormBean {
		private static final long	serialVersionUID	= 1L;
		private final Map			values				= new HashMap();

		/**
		 * @return True if this row is empty, false otherwise.
		 */
		public boolean isEmpty() {
			// An entry stored with a null value still makes the row non-empty.
			return values.isEmpty();
		}

		/**
		 * Stores the value of a bean into the map.
		 *
		 * @param name
		 *            The bean's name. This value is what can be used in a page
		 *            to get the bean
		 * @param value
		 *            The bean which will be stored underneath the name.
		 */
		public void setValue(String name, Object value) {
			values.put(name, value);
		}

		/**
		 * Returns a stored bean.
		 *
		 */
		public Object getValue(String name) {
			return values.get(name);
		}

		/**
		 * This returns the backing map itself, so edits through it change this row and what
		 * isEmpty reports.
		 */
		public Map getMap() {
			return values;
		}
		
		public String toString()
		{
			return values.toString();
		}
	}

}
