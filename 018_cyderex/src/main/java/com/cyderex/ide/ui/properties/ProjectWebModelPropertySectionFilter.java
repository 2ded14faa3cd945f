/*
 * Accepts an element only when it is an IWebProject whose getWebModel() is non-null; every other
 * element is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebProject;

/**
 * The project's sections that show and edit its web model (Layout, Conditions): only for a project
 * that has one, which the placeholder of a model that could not be opened has not.
 */
public class ProjectWebModelPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		return model instanceof IWebProject && ((IWebProject) model).getWebModel() != null;
	}
}
