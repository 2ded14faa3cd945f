/*
 * Property section holding one computed-units item bound to the ajaxComputedUnits property.
 * refresh re-enables the item on every call and then turns editing off in non-editable projects. A
 * read-only project therefore shows the item enabled but not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.ComputedUnitsItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class AbstractResultLinkAJAXPropertySection extends AbstractWebMLPropertySection {
	private ComputedUnitsItem computedUnitsItem;

	public AbstractResultLinkAJAXPropertySection() {
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = this.getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 2;
		this.computedUnitsItem = new ComputedUnitsItem("ajaxComputedUnits", "Computed Units", externalEditorsCount);
		this.computedUnitsItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		this.computedUnitsItem.refresh(models, model, commonParent, null);
		// Enabled is forced to true after the item's own refresh, whatever state that refresh left
		// it in.
		this.computedUnitsItem.setEnabled(true);
		if(!isEditableProject) {
			this.computedUnitsItem.setEditable(false);
		}

	}
}
