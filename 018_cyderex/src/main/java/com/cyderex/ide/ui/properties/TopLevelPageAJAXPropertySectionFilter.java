/*
 * Decides whether the AJAX property section appears for a model, and turns every model down while
 * the AJAX plugin is disabled. Otherwise only a page qualifies, and only if it has a parent, is
 * not a content page, and its parent element is none of Alternative, Page, MasterPage or
 * ContentModule.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPage;

public class TopLevelPageAJAXPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		// don't create it if AJAX is not enabled
		if (!AJAXPropertyHelper.isAJAXPluginEnabled())
			return false;
		
		if (model instanceof IPage) {
			IPage page = (IPage) model;
			IMFElement parent = page.getParentElement();
			if (parent == null)
				return false;
			
			if (page.isContentPage())
				return false;
			
			String parentName = parent.getQName().getName();
			if (parentName.equals("Alternative")
					|| parentName.equals("Page")
					|| parentName.equals("MasterPage")
					|| parentName.equals("ContentModule") )
				  return false;
			
			return true;
		}
		return false;
	}

}
