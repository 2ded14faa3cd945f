/*
 * Selects links for the full AJAX section when they pass the generic AJAX filter and fail the
 * computed-units test, so a link never gets both AJAX sections.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ILink;

public class LinkAJAXPropertySectionFilter extends GenericLinkAJAXPropertySectionFilter  {

	@Override
	public boolean evaluateModel(IMFElement model) {
		
		if(!super.evaluateModel(model)){
			return false;
		}
			
		if (model instanceof ILink) {
			ILink link = (ILink)model;
			return ! LinkComputedUnitsAJAXPropertySectionFilter.isEnable(link);
		}	
		return false;
		
	}
	
}
