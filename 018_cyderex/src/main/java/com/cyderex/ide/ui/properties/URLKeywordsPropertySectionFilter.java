/*
 * Shows the URL keywords section only for web projects and deployment configurations, and only
 * while the MODELING_SHOW_URL_KEYWORDS preference is true; the preference is checked first, so
 * turning it off hides the section for every model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;

public class URLKeywordsPropertySectionFilter extends WebMLBulkPropertySectionFilter {

    @Override
    public boolean evaluateModel(IMFElement model) {
		if(!WRUIPlugin.getDefault().getPreferenceStore().getBoolean("MODELING_SHOW_URL_KEYWORDS"))
			return false;
		
		if (model instanceof IWebProject || model instanceof IDeploymentConfiguration) {
			return true;
		}

		return false;
	}

}
