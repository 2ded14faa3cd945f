/*
 * Decides which selected elements get the container appearance section. An element qualifies if it
 * has a parent element and is a master page, area, operation group, port, job or alternative, or a
 * page that is top-level and not a content page. Any mix of qualifying elements is treated as
 * homogeneous.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPort;

/*
 * Selects pages, areas, etc.
 */
public final class ContainerAppearancePropertySectionFilter
	extends WebMLBulkPropertySectionFilter {
	@Override
	protected boolean areHomogeneous(IMFElement lastModel, IMFElement model, ISectionDescriptor descriptor) {
		// any mix of selected containers is accepted
		return true;
	}

	@Override
	public boolean evaluateModel(IMFElement model) {
		// A null model or one without a parent element is rejected before any type check.
		if(model != null && model.getParentElement() != null) {
			if(model instanceof IPage) {
				IPage page = (IPage)model;
				// Top-level pages except content ones
				if(!page.isContentPage() && page.isTopLevelPage()) {
					return true;
				}
			} else if(model instanceof IMasterPage) {
				return true;
			} else if(model instanceof IArea) {
				return true;
			} else if(model instanceof IOperationGroup) {
				return true;
			} else if(model instanceof IPort) {
				return true;
			} else if(model instanceof IJob) {
				return true;
			} else if(model instanceof IAlternative) {
				return true;
			}
		}
		return false;
	}
}
