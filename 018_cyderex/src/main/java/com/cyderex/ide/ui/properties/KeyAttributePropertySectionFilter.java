/*
 * Accepts an attribute for the property sheet only when its @key value matches the configured
 * flag; attributes whose parent has duration "volatile" are always rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAttribute;

public class KeyAttributePropertySectionFilter extends WebMLBulkPropertySectionFilter {

	private boolean key;
	
	public KeyAttributePropertySectionFilter() {
		this(true);
	}
	public KeyAttributePropertySectionFilter(boolean key) {
		this.key = key;
	}
	
	@Override
	public final boolean evaluateModel(IMFElement model) {
		if (model instanceof IAttribute) {
			IAttribute elem = (IAttribute)model;
			if ("volatile".equals(elem.valueOf("../@duration"))) {
				return false;
			}
			// With key true, only an exact "true" passes; with key false, any other @key value
			// passes.
			if (elem.valueOf("@key").equals("true")==key) {
				return true;
			}
			
		}
		return false;
	}

}
