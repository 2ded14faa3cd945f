/*
 * Wraps a list of row beans as a container list, creating one RTXFieldContainerImpl per row with
 * this list as its parent. Rows can be reached by index, by container, or by their bean.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.validation.RTXFieldContainer;
import com.cyderex.rtx.validation.RTXFieldContainerList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class manages a list of FieldContainers. Every fieldContainer in this list is identified by an index.
 * 
 */
class RTXFieldContainerListImpl extends RTXFormElementImpl implements RTXFieldContainerList {

	private List fieldContainers;

	/**
	 * Keyed by the row bean's own equals and hashCode, so two equal beans leave both rows in the
	 * list while the map keeps only the later one.
	 */
	private Map fieldContainerMap;

	RTXFieldContainerListImpl(List beanList, String id, ValidationContext validationCtx) {
		super(id, beanList, validationCtx);
		fieldContainers = new ArrayList();
		fieldContainerMap = new HashMap();
		int pos = 0;
		for (Iterator bi = beanList.iterator(); bi.hasNext(); pos++) {
			Object rowBean = bi.next();
			// A list with id "rows" and three beans gives rows with ids "rows[0]", "rows[1]" and
			// "rows[2]".
			String rowId = id + "[" + pos + "]";
			RTXFieldContainerImpl fieldContainer = new RTXFieldContainerImpl(rowId, rowBean, validationCtx);
			fieldContainers.add(fieldContainer);
			fieldContainer.setParent(this);
			fieldContainerMap.put(rowBean, fieldContainer);
		}
	}

	public int getSize() {
		return fieldContainers.size();
	}

	public RTXFieldContainer getFieldContainerAt(int index) {
		return (RTXFieldContainer) fieldContainers.get(index);
	}

	/**
	 * Containers here do not override equals, so the match is by identity; a container from
	 * another list gives -1.
	 */
	public int indexOf(RTXFieldContainer fieldContainer) {
		return fieldContainers.indexOf(fieldContainer);
	}

	RTXFieldContainer getFieldContainerForBean(Object rowBean) {
		return (RTXFieldContainer) fieldContainerMap.get(rowBean);
	}
}
