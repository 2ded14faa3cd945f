/*
 * Selects links for the computed-units AJAX section. The full AJAX section filter also calls its
 * static isEnable test, negated.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IUnit;

import org.apache.commons.lang.StringUtils;

public class LinkComputedUnitsAJAXPropertySectionFilter extends GenericLinkAJAXPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		
		if(!super.evaluateModel(model)){
			return false;
		}
			
		if (model instanceof ILink) {
			ILink link = (ILink)model;
			return isEnable(link);
		}	
		return false;
		
	}

	
	/**
	 * Tells whether the link, lying outside any content module, leaves a
	 * module instance unit whose module is a content module.
	 */
	public static final boolean isEnable(ILink link){
		// A link nested anywhere under a ContentModule never qualifies.
		boolean ctnModInternalLink = link.selectSingleElement("ancestor::ContentModule") != null;
		boolean srcCtnModUnit = false;
		// Only links whose direct parent is a unit are checked.
		if (!ctnModInternalLink && link.getParentElement() instanceof IUnit) {
			IUnit unit = (IUnit)link.getParentElement();
			if (unit.getQName().getQualifiedName().equals("ModuleInstanceUnit")) {
				String moduleId = unit.valueOf("@moduleId");
				// A null or empty @moduleId leaves the result false.
				if (!StringUtils.isEmpty(moduleId)) {
					// Resolves the id through the unit. For example, a ModuleInstanceUnit whose
					// moduleId names a content module yields true.
					srcCtnModUnit = unit.getElementById(moduleId) instanceof IContentModule;
				}
			}
		}	
		return srcCtnModUnit;
	}
}
