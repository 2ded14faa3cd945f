/*
 * Shows the AJAX section only for generic links, and only while the AJAX plugin is enabled;
 * otherwise it rejects every element.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGenericLink;

public class GenericLinkAJAXPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		if (!AJAXPropertyHelper.isAJAXPluginEnabled()) {
			return false;
		}
		return model instanceof IGenericLink;
	}

}
