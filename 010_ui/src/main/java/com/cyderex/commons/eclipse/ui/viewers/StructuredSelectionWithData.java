/*
 * A structured selection that also carries extra values under string keys; every constructor
 * mirrors a superclass one and starts with an empty map.
 */
package com.cyderex.commons.eclipse.ui.viewers;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.StructuredSelection;

public final class StructuredSelectionWithData extends StructuredSelection {

	private final Map<String, Object> data;

	public StructuredSelectionWithData() {
		this.data = Maps.newHashMap();
	}

	public StructuredSelectionWithData(Object[] elements) {
		super(elements);
		this.data = Maps.newHashMap();
	}

	public StructuredSelectionWithData(Object element) {
		super(element);
		this.data = Maps.newHashMap();
	}

	public StructuredSelectionWithData(List<?> elements) {
		super(elements);
		this.data = Maps.newHashMap();
	}

	public StructuredSelectionWithData(List<?> elements, IElementComparer comparer) {
		super(elements, comparer);
		this.data = Maps.newHashMap();
	}

	public void setData(String key, Object value) {
		// A null key is ignored, and getData returns null both for an absent key and for a stored
		// null value.
		if (key == null) {
			return;
		}
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

}
