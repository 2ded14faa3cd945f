/*
 * Layout section that shows a single label item in one grid and does nothing on refresh. It is
 * editable only when the base checks pass and the element belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class LayoutSubPagePropertySection extends AbstractLayoutPropertySection {

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);

		// The label item gets zero external editors, where the link sections pass 2.
		int externalEditorsCount = 0;
		createLabelPropertyItem(gridComposite, externalEditorsCount);

	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
		boolean isEditableProject, LayoutUtils layoutHelper) {
	}

	@Override
	protected boolean valuateEditablePropertySection() {
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
		return belongToViewerModel();
	}

}
