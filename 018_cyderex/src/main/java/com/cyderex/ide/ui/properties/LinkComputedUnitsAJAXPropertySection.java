/*
 * Reduced AJAX section that holds only the computed units item, for links chosen by the
 * computed-units filter.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.ComputedUnitsItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class LinkComputedUnitsAJAXPropertySection extends AbstractWebMLPropertySection {

	private ComputedUnitsItem computedUnitsItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		int externalEditorsCount = 2;

		computedUnitsItem = new ComputedUnitsItem("ajaxComputedUnits", "Computed Units", externalEditorsCount);
		computedUnitsItem.createControls(gridComposite, this);

	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		computedUnitsItem.refresh(models, model, commonParent, null);
		// The item is enabled unless the link's type is "transport" or the link lies inside a
		// ContentModule; unlike the full section, no @ajaxEnabled check applies. For example, a
		// non-transport link outside any module gets an enabled item.
		computedUnitsItem.setEnabled(!model.valueOf("@type").equals("transport") 
				&& model.selectSingleElement("ancestor::ContentModule") == null);
			
		// setEditable is called only for a project that is not editable.
		if (!isEditableProject){
			computedUnitsItem.setEditable(false);
		}
		
	}

}
