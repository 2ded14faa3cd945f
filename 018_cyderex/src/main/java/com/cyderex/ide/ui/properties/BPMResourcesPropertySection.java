/*
 * Provides a section with no items of its own: createControls adds the base controls plus a main
 * grid composite that stays empty, and refresh has nothing to reload.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class BPMResourcesPropertySection extends AbstractWebMLPropertySection {

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		// The returned composite is not kept, since no items are placed in it.
		this.getWidgetHelper().createMainGridComposite(parent);

	}

	/**
	 * No items exist, so there is nothing to reload or lock.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
    }

}
